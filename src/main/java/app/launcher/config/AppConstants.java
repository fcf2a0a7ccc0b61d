/*
 * Process-wide mutable statics that the launcher screens, the start-up chain and the background
 * load work read and write directly instead of passing values along. Nothing here is final, so
 * tests and the start-up code may repoint apiBaseUrl or the download URLs before the code that
 * reads them runs. The server arrays stay null until something fills them.
 */
package app.launcher.config;

/**
 * Values shared by the screens, the start-up chain and LoadWork. SplashActivity fills the server
 * arrays and the config's URLs; installType picks what LoadWork installs.
 */
public class AppConstants {
    // Base URL of the launcher API; Retrofit needs it to end in "/".
    public static String apiBaseUrl = "http://localhost:8080/";

    /**
     * The request code goes with the storage permission request so its answer can be matched to
     * it; the granted flag starts false.
     */
    public static int storagePermissionRequestCode = 100;
    public static boolean storagePermissionGranted = false;

    // Parallel arrays, one index per server of /servers/list.
    public static Integer[] serverIds;
    public static String[] serverAddresses;
    public static Integer[] serverPorts;
    public static boolean[] serverEnabled;

    // Players of the first server, from /servers/monitoring.
    public static Integer[] serverOnline;
    public static Integer[] serverMaxOnline;

    // The launcher config, /launcher/data.
    public static String extrasUrl;
    public static String monitorJsonUrl;
    public static String newsJsonUrl;
    public static String forumUrl;
    public static String donateUrl;
    public static String groupVkUrl;
    public static String freeGroupVkUrl;
    public static String siteUrl;
    public static String liteCacheUrl;
    public static String fullCacheUrl;
    public static String clientUrl;

    // 1 lite, 2 full, 3 extras.
    public static volatile int installType;
    // Written by the load screen and LoadWork's callbacks while LoadWork's loop reads them.
    public static volatile boolean loadInProgress;
    public static volatile boolean loadFinished;
}
