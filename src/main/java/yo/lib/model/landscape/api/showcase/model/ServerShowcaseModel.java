/*
 * Gson-mapped top-level showcase response: the group list, the server's total group count and a
 * version timestamp string. groupMap indexes the groups by id, so ShowcaseModel.read can match
 * each stored group record with a single lookup.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerShowcaseModel {
    @SerializedName("groups")
    public List<? extends ServerGroupModel> groups;
    @SerializedName("totalGroupCount")
    private int totalGroupCount;
    @SerializedName("versionTimestamp")
    private String versionTimestamp;

    public ServerShowcaseModel() {
    }

    /**
     * Unchecked cast of the field itself, so callers get the same list object the model holds.
     */
    public final List<ServerGroupModel> getGroups() {
        return (List<ServerGroupModel>) this.groups;
    }

    public final int getTotalGroupCount() {
        return this.totalGroupCount;
    }

    public final String getVersionTimestamp() {
        return this.versionTimestamp;
    }

    /**
     * Builds a fresh map on every call, and a later group with the same id replaces an earlier
     * one. groups must be set first, or size() throws. Example: groups with ids 3, 8, 3 give two
     * keys, and key 3 maps to the third group.
     */
    public final Map<Long, ServerGroupModel> groupMap() {
        Map<Long, ServerGroupModel> hashMap = new HashMap<>();
        int size = this.groups.size();
        for (int i = 0; i < size; i++) {
            ServerGroupModel serverGroupModel = this.groups.get(i);
            hashMap.put(serverGroupModel.id, serverGroupModel);
        }
        return hashMap;
    }

    public final void setGroups(List<? extends ServerGroupModel> groups) {
        this.groups = groups;
    }

    public final void setTotalGroupCount(int totalGroupCount) {
        this.totalGroupCount = totalGroupCount;
    }

    public final void setVersionTimestamp(String versionTimestamp) {
        this.versionTimestamp = versionTimestamp;
    }
}
