package yo.host.skin;

import rs.lib.mp.task.Task2;

/**
 * The skin a landscape controller owns; disposing the controller disposes it.
 */
public abstract class Skin extends SkinHost {
    public String name;

    public void startTask(Task2 task, boolean fromRun) {
        watchTask(task, fromRun);
    }

    public abstract void dispose();
}
