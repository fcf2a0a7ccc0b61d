/*
 * Probes the launcher API by opening and closing a plain TCP socket to the host and port parsed
 * from AppConstants.apiBaseUrl; no HTTP request is sent, so any listener on that port counts as
 * online.
 */
package app.launcher.util;

import app.launcher.config.AppConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import okhttp3.HttpUrl;

/**
 * Tells whether the launcher API server can be reached.
 */
public class NetworkChecker {
    public static final int TIMEOUT_MS = 1500;

    /**
     * True when a TCP connection to the host and port of AppConstants.apiBaseUrl opens within
     * TIMEOUT_MS. The connection is made on its own thread, since callers may be on the main one.
     */
    public boolean isOnline() {
        FutureTask<Boolean> check = new FutureTask<>(this::connects);
        new Thread(check).start();
        try {
            // Blocks the calling thread until the probe thread ends; any exception from get,
            // interruption included, reads as offline.
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean connects() {
        // HttpUrl.get fills in the scheme's default port when the URL names none, e.g. 80 for an
        // http URL; a malformed URL throws here, FutureTask wraps it, and isOnline returns false.
        HttpUrl url = HttpUrl.get(AppConstants.apiBaseUrl);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.host(), url.port()), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
