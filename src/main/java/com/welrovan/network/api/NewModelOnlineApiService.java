/*
 * Retrofit endpoint that asks a caller-given path for the ServerInfo of one server, sending its
 * host and port as query parameters.
 */
package com.welrovan.network.api;

import app.net.model.ServerInfo;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NewModelOnlineApiService {
    /**
     * With encoded = true the url value is inserted into the path as given, so a multi-segment
     * path keeps its slashes.
     */
    @GET("{url}")
    Call<ServerInfo> getNewOnline(@Path(value = "url", encoded = true) String url, @Query("host") String host, @Query("port") int port );
}
