/*
 * Gson-mapped group as sent by the server: its id, premium flag, display name and list of
 * landscape entries.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerGroupModel {
    @SerializedName("id")
    public long id;
    @SerializedName("isPremium")
    public boolean isPremium;
    @SerializedName("landscapes")
    public List<ShowcaseLandscapeModel> landscapes;
    @SerializedName("name")
    public String name;
}
