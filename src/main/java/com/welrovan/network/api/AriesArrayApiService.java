/*
 * Retrofit endpoint that fetches the server list as a GameServersResponse from GET /servers/list.
 */
package com.welrovan.network.api;

import app.net.model.GameServersResponse;

import retrofit2.Call;

import retrofit2.http.GET;

public interface AriesArrayApiService {
    @GET("/servers/list")
    Call<GameServersResponse> getAriesArray();
}
