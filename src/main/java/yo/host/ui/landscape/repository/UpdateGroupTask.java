/*
 * Background task that passes one edited GroupModel to the showcase repository's update call;
 * updateGroup starts it after changing the group's local flags.
 */
package yo.host.ui.landscape.repository;

import rs.lib.mp.support.BackgroundTask;

import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.repository.YoRepository;

public final class UpdateGroupTask extends BackgroundTask<Object> {
    final GroupModel model;

    UpdateGroupTask(GroupModel model) {
        this.model = model;
    }

    protected void doRun() {
        YoRepository.INSTANCE.getShowcaseRepository().update(this.model);
    }
}
