package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

/**
 * Hands the completer of the worker's future to the worker, which completes it when its check ends.
 */
public final class WorkerCheckNewLandscapesAdapter implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    private final CheckNewLandscapesWorker worker;

    public WorkerCheckNewLandscapesAdapter(CheckNewLandscapesWorker worker) {
        this.worker = worker;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        return worker.attachCompleter(completer);
    }
}
