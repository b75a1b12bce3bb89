package yo.host.boot;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import yo.lib.mp.model.location.LocationRepository;

/**
 * Lets the location loader see the home as it was last written: while the location repository
 * still writes (its completion task runs), the load waits for that write to finish.
 */
public class HomeSetupTask extends Task2 {
    private final LocationRepository repository;

    public HomeSetupTask(LocationRepository repository) {
        this.repository = repository;
    }

    @Override
    protected boolean doNeed() {
        return repository.getCompletion().isRunning();
    }

    @Override
    protected void doStart() {
        Task2 completion = repository.getCompletion();
        if (!completion.isRunning()) {
            done();
            return;
        }
        completion.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                done();
            }
        };
    }
}
