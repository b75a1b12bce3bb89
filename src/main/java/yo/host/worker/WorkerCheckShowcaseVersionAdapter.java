package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

/**
 * Hands the completer of the worker's future to the worker, which completes it when its check ends.
 */
public final class WorkerCheckShowcaseVersionAdapter implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    private final CheckShowcaseVersionWorker worker;

    public WorkerCheckShowcaseVersionAdapter(CheckShowcaseVersionWorker worker) {
        this.worker = worker;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        return worker.attachCompleter(completer);
    }
}
