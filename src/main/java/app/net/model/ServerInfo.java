/*
 * Gson model of one monitoring record: name, connect string, status flags, ping, player counts,
 * password flag, map and project.
 */
package app.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerInfo {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("connect")
    private String connect;

    @Expose
    @SerializedName("online")
    private Boolean online;

    @Expose
    @SerializedName("ok")
    private Boolean ok;

    @Expose
    @SerializedName("ping")
    private Integer ping;

    @Expose
    @SerializedName("numplayers")
    private Integer numPlayers;

    @Expose
    @SerializedName("maxplayers")
    private Integer maxPlayers;

    /**
     * A Boolean mapped from the key "password", so it holds whether one is required, not any
     * password text.
     */
    @Expose
    @SerializedName("password")
    private Boolean hasPassword;

    @Expose
    @SerializedName("map")
    private String map;

    @Expose
    @SerializedName("project")
    private String project;

    /**
     * Returns null when the key is absent, so unboxing to int in a caller throws
     * NullPointerException.
     */
    public Integer getMaxPlayers() {
        return maxPlayers;
    }

    public Integer getNumPlayers() {
        return numPlayers;
    }
}
