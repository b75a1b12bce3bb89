package yo.alarm;

/**
 * The host's alarm clock controller, made once the host's model is loaded.
 */
public class AlarmController {
}
