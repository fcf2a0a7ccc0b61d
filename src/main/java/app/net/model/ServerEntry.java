/*
 * One server from the "aries" array, filled by Gson through the @SerializedName keys; the boxed
 * fields stay null when their key is missing from the JSON.
 */
package app.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerEntry {

    @Expose
    @SerializedName("host")
    private String host;

    @Expose
    @SerializedName("port")
    private Integer port;

    @Expose
    @SerializedName("test")
    private Boolean test;

    @Expose
    @SerializedName("id")
    private Integer serverId;

    public String getHost() {
        return host;
    }

    public Integer getServerId() {
        return serverId;
    }

    public Integer getPort() {
        return port;
    }

    public Boolean getTest() {
        return test;
    }
}
