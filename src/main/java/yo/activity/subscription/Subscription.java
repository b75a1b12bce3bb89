package yo.activity.subscription;

/**
 * A running subscription to the full version, as the store reports it.
 */
public class Subscription {
}
