/*
 * Gson target for the server list response: the "aries" array becomes ServerEntry objects, the
 * "rave" array stays as raw parsed values.
 */
package app.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameServersResponse {

    @Expose
    @SerializedName("aries")
    private List<ServerEntry> ariesServers = null;

    @Expose
    @SerializedName("rave")
    private List<Object> raveServers = null;

    public List<ServerEntry> getAriesServers() {
        return ariesServers;
    }
}
