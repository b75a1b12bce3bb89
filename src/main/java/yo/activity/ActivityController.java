package yo.activity;

/**
 * A controller that FlagCallback updates with its flag.
 */
public interface ActivityController {
    void update(boolean flag);
}
