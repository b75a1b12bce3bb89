/*
 * Pairs one server-sent group with its per-device local state. read fills it from a stored
 * LandscapeGroup record: it parses the record's local JSON with Gson into a LocalGroupModel and
 * attaches the given server group. The setters let ShowcaseModel build a group directly from a
 * fresh server response instead.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.Gson;

import app.landscape.LandscapeGroup;

import rs.lib.mp.util.SystemUtils;

public final class GroupModel {
    private long groupId;
    /**
     * Default instance, so a group built without read still has local flags that
     * updateWithServerJson can set in place.
     */
    private LocalGroupModel localModel = new LocalGroupModel();
    public ServerGroupModel serverModel;

    public GroupModel() {
    }

    public final long getGroupId() {
        return this.groupId;
    }

    public final LocalGroupModel getLocalModel() {
        return this.localModel;
    }

    public final ServerGroupModel getServerModel() {
        return this.serverModel;
    }

    public final void read(ServerGroupModel serverGroupModel, LandscapeGroup landscapeGroup) {
        SystemUtils.processQueue();
        Gson gson = new Gson();
        String localJson = landscapeGroup.getLocalJson();
        // Replaces the whole local model with what the stored JSON holds, discarding the default
        // instance.
        this.localModel = gson.fromJson(localJson, LocalGroupModel.class);
        this.groupId = landscapeGroup.getGroupId();
        this.serverModel = serverGroupModel;
    }

    public final void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public final void setLocalModel(LocalGroupModel localGroupModel) {
        this.localModel = localGroupModel;
    }

    public final void setServerModel(ServerGroupModel serverGroupModel) {
        this.serverModel = serverGroupModel;
    }
}
