/*
 * Prepares launcher-wide state in AppConstants before the main screen opens: server ids,
 * addresses, ports and flags, the first server's player counts, and eleven URLs from the config.
 * The array, monitoring and config steps use blocking Retrofit execute calls, so they run one
 * after another on the worker thread that loadArrayFromNetwork or loadArrayFromCache starts. A
 * retry that comes back through the main looper starts a new thread before it calls a network
 * step. onCreate sets FileDownloader timeouts and asks for storage write permission, and the chain
 * starts only after a grant, or directly on older platforms.
 */
package com.welrovan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.launcher.config.AppConstants;
import app.net.ApiClient;
import app.net.model.GameServersResponse;
import app.net.model.ServerEntry;
import app.net.model.ServerInfo;
import app.net.model.UrlConfig;
import app.launcher.util.LocalStorage;

import com.aries.game.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import i.i.a.t_2;

import java.lang.reflect.Type;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;

import retrofit2.Response;

/**
 * Startup chain: server list, then monitoring of the first server, then config, then MainActivity.
 * A step whose network result is null or throws falls back to its cached JSON in LocalStorage. An
 * empty cache sends it back to the network after RETRY_DELAY_MS, on a new thread.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * 2000 ms, so each retry waits two seconds before going back to the network.
     */
    public static final int RETRY_DELAY_MS = 2000;

    /**
     * Set in onCreate before any load step runs; every network step gets its service from it.
     */
    public ApiClient services;
    public AlertDialog storageDialog = null;

    public void loadArrayFromNetwork() {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // execute blocks until the response arrives, which is why this runs on its own
                    // thread. An unsuccessful response has a null body and goes to the cache.
                    GameServersResponse mResult = services
                            .getArrayService()
                            .getAriesArray()
                            .execute().body();

                    if (mResult == null) {
                        loadArrayFromCache();
                        return;
                    }

                    if (getApplicationContext() != null) {
                        LocalStorage mLocalStorage = new LocalStorage();
                        // The response is stored as JSON under LOCAL_URL_ARRAY_ONLINE, the key
                        // that loadArrayFromCache reads back.
                        mLocalStorage.saveString(getApplicationContext(),
                                "LOCAL_URL_ARRAY_ONLINE",
                                new Gson().toJson(mResult));
                    }

                    // Four parallel arrays are sized to the server count and filled at the same
                    // index, so entry i of each describes the same server. With three servers,
                    // index 2 holds the last one's id, host, port and getTest value.
                    AppConstants.serverIds = new Integer[mResult.getAriesServers().size()];
                    AppConstants.serverAddresses = new String[mResult.getAriesServers().size()];
                    AppConstants.serverPorts = new Integer[mResult.getAriesServers().size()];
                    AppConstants.serverEnabled = new boolean[mResult.getAriesServers().size()];

                    int i = 0;
                    for (ServerEntry mEntry : mResult.getAriesServers()) {
                        AppConstants.serverIds[i] = mEntry.getServerId();
                        AppConstants.serverAddresses[i] = mEntry.getHost();
                        AppConstants.serverPorts[i] = mEntry.getPort();
                        AppConstants.serverEnabled[i] = mEntry.getTest();
                        i++;
                    }

                    // Length one: only the first server's player counts are kept, written by
                    // loadServerFromNetwork or loadServerFromCache.
                    AppConstants.serverOnline = new Integer[1];
                    AppConstants.serverMaxOnline = new Integer[1];

                    // Runs on this same thread, so the monitoring and config steps also block it.
                    loadServerFromNetwork();

                } catch (Exception e) {
                    e.printStackTrace();
                    loadArrayFromCache();
                }
            }
        };
        mThread.start();
    }

    /**
     * Fallback for the array step. With nothing cached, it calls the network step again after a
     * pause.
     */
    public void loadArrayFromCache() {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                // The cached JSON is decoded into the same model it was saved from and then fills
                // the same arrays as the network path.
                if (new LocalStorage().load(getApplicationContext(), "LOCAL_URL_ARRAY_ONLINE") != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<GameServersResponse>() {}.getType();

                    GameServersResponse mResult = gson.fromJson(new LocalStorage()
                            .load(getApplicationContext(), "LOCAL_URL_ARRAY_ONLINE"), type);

                    AppConstants.serverIds = new Integer[mResult.getAriesServers().size()];
                    AppConstants.serverAddresses = new String[mResult.getAriesServers().size()];
                    AppConstants.serverPorts = new Integer[mResult.getAriesServers().size()];
                    AppConstants.serverEnabled = new boolean[mResult.getAriesServers().size()];

                    int i = 0;
                    for (ServerEntry entry : mResult.getAriesServers()) {
                        AppConstants.serverIds[i] = entry.getServerId();
                        AppConstants.serverAddresses[i] = entry.getHost();
                        AppConstants.serverPorts[i] = entry.getPort();
                        AppConstants.serverEnabled[i] = entry.getTest();
                        i++;
                    }

                    AppConstants.serverOnline = new Integer[1];
                    AppConstants.serverMaxOnline = new Integer[1];

                    loadServerFromNetwork();
                } else {
                    // Nothing is cached. After RETRY_DELAY_MS the main looper calls
                    // loadArrayFromNetwork, which starts its own thread, so the retry does not run
                    // the blocking call on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(SplashActivity.this::loadArrayFromNetwork, RETRY_DELAY_MS);
                }
            }
        };
        mThread.start();
    }

    /**
     * Final network step. It blocks its caller's thread, and each caller here reaches it from a
     * worker thread. A null body or any exception goes to loadConfigFromCache.
     */
    public void loadConfigFromNetwork() {
        try {
            Response<UrlConfig> response = services.getConfigService().getConfig().execute();

            UrlConfig config = response.body();
            if (config == null) {
                loadConfigFromCache();
                return;
            }

            LocalStorage localStorage = new LocalStorage();
            // The config is stored as JSON under LOCAL_URL_CONFIG before its fields are copied, so
            // a later start without network can reuse it.
            localStorage.saveString(getApplicationContext(),
                    "LOCAL_URL_CONFIG", new Gson().toJson(config));

            // extrasUrl takes the config's data URL. The other ten fields map one to one, and the
            // cache path copies the same eleven.
            AppConstants.extrasUrl = config.getDataUrl();
            AppConstants.monitorJsonUrl = config.getMonitorJsonUrl();
            AppConstants.newsJsonUrl = config.getNewsJsonUrl();
            AppConstants.forumUrl = config.getAboutForumUrl();
            AppConstants.donateUrl = config.getAboutDonateUrl();
            AppConstants.groupVkUrl = config.getAboutGroupVkUrl();
            AppConstants.freeGroupVkUrl = config.getAboutFreeGroupVkUrl();
            AppConstants.siteUrl = config.getAboutSiteUrl();
            AppConstants.liteCacheUrl = config.getLiteCacheUrl();
            AppConstants.fullCacheUrl = config.getFullCacheUrl();
            AppConstants.clientUrl = config.getClientUrl();

            // This point is reached only after all three steps have either succeeded or used their
            // caches.
            openMainActivity();
        } catch (Exception e) {
            e.printStackTrace();
            loadConfigFromCache();
        }
    }

    /**
     * Cache side of the config step. With nothing stored, it goes back to the network after a
     * pause, on a new thread, so that the stack does not grow with each try.
     */
    public void loadConfigFromCache() {
        if (new LocalStorage().load(getApplicationContext(), "LOCAL_URL_CONFIG") != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<UrlConfig>() {}.getType();
            UrlConfig config = gson.fromJson(new LocalStorage()
                    .load(getApplicationContext(), "LOCAL_URL_CONFIG"), type);

            AppConstants.extrasUrl = config.getDataUrl();
            AppConstants.monitorJsonUrl = config.getMonitorJsonUrl();
            AppConstants.newsJsonUrl = config.getNewsJsonUrl();
            AppConstants.forumUrl = config.getAboutForumUrl();
            AppConstants.donateUrl = config.getAboutDonateUrl();
            AppConstants.groupVkUrl = config.getAboutGroupVkUrl();
            AppConstants.freeGroupVkUrl = config.getAboutFreeGroupVkUrl();
            AppConstants.siteUrl = config.getAboutSiteUrl();
            AppConstants.liteCacheUrl = config.getLiteCacheUrl();
            AppConstants.fullCacheUrl = config.getFullCacheUrl();
            AppConstants.clientUrl = config.getClientUrl();

            openMainActivity();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(this::loadConfigFromNetwork).start(), RETRY_DELAY_MS);
        }
    }

    /**
     * Asks the "servers/monitoring" endpoint about the first server only, at index 0 of the arrays
     * filled by the array step. With an empty server list that index throws, and the catch sends
     * control to loadServerFromCache.
     */
    public void loadServerFromNetwork() {
        try {
            Response<ServerInfo> response = services.getOnlineService()
                    .getNewOnline("servers/monitoring",
                            AppConstants.serverAddresses[0],
                            AppConstants.serverPorts[0]).execute();

            ServerInfo serverInfo = response.body();
            if (serverInfo == null) {
                loadServerFromCache();
                return;
            }

            if (getApplicationContext() != null) {
                LocalStorage mLocalStorage = new LocalStorage();
                // Saved under LOCAL_URL_ONLINE, the key that loadServerFromCache reads.
                mLocalStorage.saveString(getApplicationContext(),
                        "LOCAL_URL_ONLINE", new Gson().toJson(serverInfo));
            }

            AppConstants.serverOnline[0] = serverInfo.getNumPlayers();
            AppConstants.serverMaxOnline[0] = serverInfo.getMaxPlayers();

            loadConfigFromNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            loadServerFromCache();
        }
    }

    /**
     * Uses the last saved monitoring result. On success it still goes on to loadConfigFromNetwork,
     * not to the config cache.
     */
    public void loadServerFromCache() {
        if (new LocalStorage().load(getApplicationContext(), "LOCAL_URL_ONLINE") != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ServerInfo>() {}.getType();
            ServerInfo serverInfo = gson.fromJson(new LocalStorage().load(
                    getApplicationContext(), "LOCAL_URL_ONLINE"), type);

            AppConstants.serverOnline[0] = serverInfo.getNumPlayers();
            AppConstants.serverMaxOnline[0] = serverInfo.getMaxPlayers();

            loadConfigFromNetwork();
        } else {
            // The network step blocks, so the delayed retry starts it on a new thread instead of
            // running it on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(this::loadServerFromNetwork).start(), RETRY_DELAY_MS);
        }
    }

    /**
     * finish removes the splash screen, so pressing back in MainActivity does not return here.
     */
    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Called from onCreate before any load step. It registers a connection creator with connect
     * and read timeouts of 15_000 ms each, fifteen seconds, and commit applies the setup.
     */
    public final void configureNetwork() {
        DownloadMgrInitialParams.InitCustomMaker queue = FileDownloader.setupOnApplicationOnCreate(getApplication());
        FileDownloadUrlConnection.Configuration config = new FileDownloadUrlConnection.Configuration();
        config.connectTimeout(15_000);
        config.readTimeout(15_000);
        queue.connectionCreator(new FileDownloadUrlConnection.Creator(config));
        queue.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        services = ApiClient.getInstance(this);
        t_2.f(getApplication(), "YOUR_APP_KEY");
        configureNetwork();

        // Below Android 6.0 the permission is granted at install time, so the chain starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.storagePermissionRequestCode);
        } else {
            AppConstants.storagePermissionGranted = true;
            loadArrayFromNetwork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as after an interrupted request, or a refusal shows a dialog that
        // cannot be cancelled, and the load chain never starts.
        if (requestCode == AppConstants.storagePermissionRequestCode && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            loadArrayFromNetwork();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.no_storage, null);
            builder.setView(view);
            storageDialog = builder.create();

            storageDialog.getWindow()
                    .setBackgroundDrawableResource(android.R.color.transparent);
            storageDialog.setCancelable(false);
            storageDialog.show();
        }
    }
}
