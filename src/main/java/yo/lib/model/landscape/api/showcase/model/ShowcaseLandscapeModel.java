/*
 * Gson-mapped landscape entry inside a server group. Its int id is the short id that ShowcaseModel
 * uses as a map key. isPremium is boxed, so it is null when absent.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

public class ShowcaseLandscapeModel {
    @SerializedName("downloads")
    public long downloads;
    @SerializedName("id")
    public int id;
    @SerializedName("isPremium")
    public Boolean isPremium;
    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public int version;
    @SerializedName("views")
    public String[] views;
}
