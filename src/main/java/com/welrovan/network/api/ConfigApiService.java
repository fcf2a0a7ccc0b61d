/*
 * Retrofit endpoint that fetches the launcher's UrlConfig from a fixed path and query.
 */
package com.welrovan.network.api;

import app.net.model.UrlConfig;

import retrofit2.Call;

import retrofit2.http.GET;

public interface ConfigApiService {
    @GET("/launcher/data?project=aries")
    Call<UrlConfig> getConfig();
}
