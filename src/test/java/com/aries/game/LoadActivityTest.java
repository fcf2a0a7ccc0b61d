/*
 * Runs LoadActivity and its LoadWork worker end to end on real downloads. setUp builds three
 * uncompressed 7z archives and a client file, each about DOWNLOAD_SIZE bytes, in a temporary
 * folder. It serves them through ApiServer behind a throttling relay and points the AppConstants
 * download URLs at the relay, so each download lasts long enough for a percentage to show. install
 * and failedInstall set AppConstants.installType, start the screen, and poll its status text,
 * progress bar, WorkManager states and the worker's notification. startOver deletes what an
 * install left so the next type starts clean.
 */
package com.aries.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.launcher.config.AppConstants;
import app.ui.fragment.SettingsFragment;

import com.welrovan.activity.LoadActivity;
import com.welrovan.activity.MainActivity;
import com.welrovan.activity.SplashActivity;
import com.welrovan.work.LoadWork;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private HttpServer relay;
    private File data;
    /** Each download is this large and comes through the slow relay, so that its percentage shows. */
    private static final int DOWNLOAD_SIZE = 3_000_000;
    /**
     * A text of DOWNLOAD_SIZE spaces, added to each archive as an extra entry so that the archive
     * is about that large.
     */
    private static final String PADDING = " ".repeat(DOWNLOAD_SIZE);
    /**
     * Installs land under external storage's Android folder; read and startOver work relative to
     * it.
     */
    private final File android = new File(Environment.getExternalStorageDirectory(), "Android");

    /** A 7z archive that stores the given name/content pairs uncompressed. */
    private static void sevenZ(File file, String... entries) throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            // COPY stores entries as they are, so the padding is not compressed away and the
            // archive size follows the content size.
            out.setContentCompression(SevenZMethod.COPY);
            for (int i = 0; i < entries.length; i += 2) {
                // Entries come as name and content pairs, with contents encoded as UTF-8.
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(entries[i]);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Relays each request, with its Range header, to the stand-in server and sends the answer back in
     * small pieces with pauses between them, as a slow network does.
     */
    private static HttpServer slowRelay(String target) throws IOException {
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            // Maps the relay path onto the target base URL by dropping the leading slash, e.g.
            // /lite.7z becomes the target plus lite.7z; query strings are not carried over.
            HttpURLConnection from = (HttpURLConnection) new URL(target + exchange.getRequestURI().getPath().substring(1)).openConnection();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                from.setRequestProperty("Range", range);
            }
            // getHeaderField connects and reads the upstream response, so Range must be set before
            // it; Content-Range is copied so that a resumed download sees the offset it asked for.
            if (from.getHeaderField("Content-Range") != null) {
                exchange.getResponseHeaders().set("Content-Range", from.getHeaderField("Content-Range"));
            }
            // Passing on the upstream length lets the client know the total size and compute a
            // percentage.
            exchange.sendResponseHeaders(from.getResponseCode(), from.getContentLengthLong());
            try (InputStream in = from.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                // Pieces of 32 KiB with a 20 ms pause after each give about 1.6 MB per second, so
                // a 3,000,000-byte file takes about 92 pieces, or roughly 1.8 seconds.
                byte[] piece = new byte[32 * 1024];
                for (int n; (n = in.read(piece)) > 0; LockSupport.parkNanos(20_000_000)) {
                    out.write(piece, 0, n);
                    out.flush();
                }
            }
        });
        // A cached pool lets several downloads be relayed at once instead of each waiting behind
        // one slow transfer.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.start();
        return relay;
    }

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // Entry paths mirror the layout under the Android folder; e.g. the lite text file is later
        // read back at data/com.aries.game/files/texdb/lite.txt.
        sevenZ(new File(data, "lite.7z"), "data/com.aries.game/files/texdb/lite.txt", "lite", "padding", PADDING);
        sevenZ(new File(data, "full.7z"), "obb/com.aries.game/main.obb", "full obb", "padding", PADDING);
        sevenZ(new File(data, "extras.7z"), "data/com.aries.game/files/SAMP/settings.ini", "[client]\nname=A_B\n", "padding", PADDING);
        // The client is a plain file of DOWNLOAD_SIZE zero bytes, later checked only by its
        // length.
        Files.write(new File(data, "client.apk").toPath(), new byte[DOWNLOAD_SIZE]);
        server = Host.serve(data);
        relay = slowRelay(server.baseUrl());
        // Port 0 at creation let the system choose a free port; the slow base URL is built from
        // the address and port the relay actually bound.
        String slow = "http://" + relay.getAddress().getAddress().getHostAddress() + ":" + relay.getAddress().getPort() + "/";
        AppConstants.liteCacheUrl = slow + "lite.7z";
        AppConstants.fullCacheUrl = slow + "full.7z";
        AppConstants.extrasUrl = slow + "extras.7z";
        AppConstants.clientUrl = slow + "client.apk";
        Host.startServices();
        // Frames stay held for the whole test, because the load screen is what every test here
        // shows.
        Host.holdFrames(true);
        Robolectric.buildActivity(SplashActivity.class).create(); // sets up FileDownloader
    }

    @After
    public void tearDown() throws Exception {
        // Cancels all work and waits until the cancel completes, so that no worker from this test
        // runs on into the next; only then do both servers stop.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        server.stop();
        relay.stop(0);
    }

    /**
     * Runs the load screen for an install type to the main screen, checking each status text it
     * shows on the way and that each download shows its message with a percentage above 0. Progress
     * reaches the screen through LiveData, which may skip quick steps such as a small unpack; the
     * notification is posted by the worker itself, so it holds the last stage's message.
     */
    private void install(int type, String lastMessage, String... downloads) throws Exception {
        AppConstants.installType = type;
        // With the permission allowed, the screen goes on to enqueue the work.
        LoadActivity load = Host.start(LoadActivity.class, null, true);
        Set<String> shown = new HashSet<>();
        Host.waitFor(() -> {
            String status = load.statusText.getText().toString();
            // A download shows "message N%" with the bar at N; unpacking hides the bar.
            if (status.endsWith("%")) {
                assertTrue(status, status.matches("(Подготовка к загрузке...|Скачивание .+ )\\d+%"));
                // The status digits must equal the bar's progress, e.g. a status ending in 42%
                // with the bar at 42.
                assertEquals(status.replaceAll("\\D", ""), String.valueOf((int) load.progressBar.getProgress()));
                if (load.progressBar.getProgress() > 0) {
                    // Stores the message without its number, e.g. "Скачивание кэша 42%" becomes
                    // "Скачивание кэша " with the trailing space kept, matching the expected
                    // strings.
                    shown.add(status.replaceAll("\\d+%$", ""));
                }
            } else {
                // Any other status must be empty or an unpacking message; && binds tighter than
                // ||, so the hidden-bar check applies only to unpacking.
                assertTrue(status, status.isEmpty() || status.startsWith("Распаковка") && load.progressBar.getVisibility() == View.INVISIBLE);
            }
            // The poll ends when the screen finishes itself, with a 60-second limit.
            return load.isFinishing();
        }, 60);
        // Every expected download must have shown above 0 percent at least once, and no other
        // download message may have.
        assertEquals(Set.of(downloads), shown);
        assertEquals(View.INVISIBLE, load.progressBar.getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppConstants.loadFinished);
        assertFalse(AppConstants.loadInProgress);
        WorkManager work = WorkManager.getInstance(load);
        // A finished screen does not mean the worker has returned; this waits up to 10 seconds for
        // every LoadWork job to succeed before the final notification is read.
        Host.waitFor(() -> {
            try {
                return work.getWorkInfosByTag(LoadWork.class.getName()).get().stream()
                        .allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10);
        NotificationManager notifications = (NotificationManager) load.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1002 is posted by the worker; types 1 and 2 end with the [2/2] unpacking
        // message and type 3 with an unpacking message that has no such suffix.
        assertEquals(lastMessage, shadowOf(notifications).getNotification(1002).extras.getString("android.title"));
    }

    private String read(String path) throws Exception {
        // Reads an installed file as UTF-8, relative to the Android folder.
        return new String(Files.readAllBytes(new File(android, path).toPath()), StandardCharsets.UTF_8);
    }

    private File downloaded(String name) {
        // Downloads are kept in the app's external Downloads folder; downloaded("") is that folder
        // itself.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Clears what an install left, downloads included, as the reinstall button does on a device. */
    private void startOver() {
        // Both trees are deleted through SettingsFragment's own deleteRecursively.
        new SettingsFragment().deleteRecursively(android);
        new SettingsFragment().deleteRecursively(downloaded(""));
    }

    /**
     * The three install types, then a download that fails and an archive that does not unpack, run
     * one after another in one test: FileDownloader's threads live for the whole process, as on a
     * device, and do not survive the end of a test.
     */
    @Test
    public void eachInstallTypeOpensMainAndAFailedStepShowsItsError() throws Exception {
        // Type 3 fetches only the extras, so no cache archive is left among the downloads.
        install(3, "Распаковка доп.файлов ", "Скачивание доп.файлов ");
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));
        assertFalse(downloaded("samp-cache-lite.7z").exists());

        startOver();
        // Type 1 downloads the lite cache and the extras, and the cache archive stays in downloads
        // afterwards.
        install(1, "Распаковка доп.файлов[2/2]", "Скачивание кэша ", "Скачивание доп.файлов ");
        assertTrue(downloaded("samp-cache-lite.7z").isFile());
        assertEquals("lite", read("data/com.aries.game/files/texdb/lite.txt"));
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));

        startOver();
        // Type 2 also downloads the client and unpacks the full archive instead of the lite one,
        // so the lite file is absent.
        install(2, "Распаковка доп.файлов[2/2]", "Скачивание клиента ", "Скачивание кэша ", "Скачивание доп.файлов ");
        assertEquals(DOWNLOAD_SIZE, downloaded("client.apk").length());
        assertEquals("full obb", read("obb/com.aries.game/main.obb"));
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));
        assertFalse(new File(android, "data/com.aries.game/files/texdb/lite.txt").exists());

        startOver();
        // This URL bypasses the relay; the missing file makes the download fail, and the error
        // text carries the HTTP status.
        AppConstants.extrasUrl = server.baseUrl() + "missing.7z";
        assertTrue(failedInstall(3).contains("404"));
        // The second failure downloads fine but cannot unpack, and the error names the local
        // archive file instead of the URL; nothing from it reaches the data folder.
        Files.write(new File(data, "broken.7z").toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        AppConstants.extrasUrl = server.baseUrl() + "broken.7z";
        assertEquals("ERROR: samp-extras.7z", failedInstall(3));
        assertFalse(new File(android, "data/com.aries.game/files/SAMP/settings.ini").exists());
        // The two broken installs are the only FAILED LoadWork jobs; the three earlier ones were
        // already checked as succeeded.
        assertEquals(2, WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(LoadWork.class.getName())
                .get().stream().filter(info -> info.getState() == WorkInfo.State.FAILED).count());
    }

    /** Runs the load screen for an install type until it shows an error; returns that error. */
    private String failedInstall(int type) {
        AppConstants.installType = type;
        LoadActivity load = Host.start(LoadActivity.class, null, true);
        // Waits up to 20 seconds for a status starting with "ERROR: "; on failure the bar hides
        // and the screen stays open instead of moving to the main screen.
        Host.waitFor(() -> load.statusText.getText().toString().startsWith("ERROR: "), 20);
        assertEquals(View.INVISIBLE, load.progressBar.getVisibility());
        assertFalse(load.isFinishing());
        return load.statusText.getText().toString();
    }

    @Test
    public void refusedPermissionShowsNoStorageAndEnqueuesNothing() throws Exception {
        AppConstants.installType = 1;
        LoadActivity load = Host.start(LoadActivity.class, null, false);
        // A denied permission leaves the storage dialog as the latest alert, statusText never
        // assigned, and no LoadWork enqueued.
        assertEquals(load.storageDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(load.storageDialog.isShowing());
        assertNull(load.statusText);
        assertTrue(WorkManager.getInstance(load).getWorkInfosByTag(LoadWork.class.getName()).get().isEmpty());
    }

    @Test
    public void formatFileSizeUsesTheLargestWholeUnit() {
        // Each unit is 1024 of the unit below, so 1023 bytes prints as "1,023 B" with a grouping
        // comma and 1536 bytes as "1.5 KB"; zero and negative sizes throw
        // IllegalArgumentException.
        assertEquals("1 B", LoadWork.formatFileSize(1));
        assertEquals("1,023 B", LoadWork.formatFileSize(1023));
        assertEquals("1 KB", LoadWork.formatFileSize(1024));
        assertEquals("1.5 KB", LoadWork.formatFileSize(1536));
        assertEquals("1 MB", LoadWork.formatFileSize(1L << 20));
        assertEquals("1 GB", LoadWork.formatFileSize(1L << 30));
        assertEquals("2 TB", LoadWork.formatFileSize(2L << 40));
        assertThrows(IllegalArgumentException.class, () -> LoadWork.formatFileSize(0));
        assertThrows(IllegalArgumentException.class, () -> LoadWork.formatFileSize(-5));
    }
}
