/*
 * Runs when a showcase cache task finishes. It asks the shared showcase repository for a load task
 * and appends it to the composite load task. The results already built from the in-memory model
 * are therefore shown first, and a fresh load follows within the same composite run.
 */
package yo.host.ui.landscape.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.x.Event;
import rs.lib.mp.task.CompositeTask;

import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LoadShowcaseTask;

final class CacheCallback extends Lambda implements Function1 {
    final LandscapeShowcaseRepository repository;
    final CompositeTask loadMoreTask;

    CacheCallback(LandscapeShowcaseRepository repository, CompositeTask loadMoreTask) {
        super(1);
        this.repository = repository;
        this.loadMoreTask = loadMoreTask;
    }

    @Override
    public Object invoke(Object o) {
        invoke((Event) o);
        return Unit.INSTANCE;
    }

    public final void invoke(Event it) {
        // Cached results are out, now request a fresh showcase load
        LoadShowcaseTask task = repository.requestLoadShowcaseTask();
        loadMoreTask.add(task, false, "successive");
    }
}
