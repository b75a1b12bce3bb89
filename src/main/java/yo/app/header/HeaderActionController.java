package yo.app.header;

/**
 * A header controller that HeaderResetAction resets later; its tasks are finished by
 * HeaderFinishAction.
 */
public interface HeaderActionController {
    void reset();

    interface Task {
        void finish();
    }
}
