/*
 * Gson-mapped per-device flags for one group: whether it is new, whether it was notified, and when
 * it was marked.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

public class LocalGroupModel {
    @SerializedName("isNew")
    public boolean isNew;
    @SerializedName("isNotified")
    public boolean isNotified = true;
    @SerializedName("timestamp")
    public long timestamp = 0;
}
