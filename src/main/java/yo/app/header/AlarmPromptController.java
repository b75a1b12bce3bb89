package yo.app.header;

/**
 * The screen's prompt about the alarm clock; the alarm clock tip is a guide step
 * (AlarmClockTutorialStep), so the screens make none.
 */
public class AlarmPromptController {
}
