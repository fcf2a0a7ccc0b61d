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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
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
    private static final int CLIENT_SIZE = 3_000_000;
    private final File android = new File(Environment.getExternalStorageDirectory(), "Android");

    /** A 7z archive of the given name/content pairs. */
    private static void sevenZ(File file, String... entries) throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(entries[i]);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder();
        sevenZ(new File(data, "lite.7z"), "data/com.aries.game/files/texdb/lite.txt", "lite");
        sevenZ(new File(data, "full.7z"), "obb/com.aries.game/main.obb", "full obb");
        sevenZ(new File(data, "extras.7z"), "data/com.aries.game/files/SAMP/settings.ini", "[client]\nname=A_B\n");
        Files.write(new File(data, "client.apk").toPath(), new byte[CLIENT_SIZE]);
        server = Host.serve(data);
        AppConstants.liteCacheUrl = server.baseUrl() + "lite.7z";
        AppConstants.fullCacheUrl = server.baseUrl() + "full.7z";
        AppConstants.extrasUrl = server.baseUrl() + "extras.7z";
        AppConstants.clientUrl = server.baseUrl() + "client.apk";
        Host.startServices();
        Host.holdFrames(true);
        Robolectric.buildActivity(SplashActivity.class).create(); // sets up FileDownloader
    }

    @After
    public void tearDown() throws Exception {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        server.stop();
    }

    /**
     * Runs the load screen for an install type to the main screen, checking each status text it
     * shows on the way. Progress reaches the screen through LiveData, which may skip quick steps; the
     * notification is posted by the worker itself, so it holds the last stage's message.
     */
    private void install(int type, String lastMessage) throws Exception {
        AppConstants.installType = type;
        LoadActivity load = Host.start(LoadActivity.class, null, true);
        Host.waitFor(() -> {
            String status = load.statusText.getText().toString();
            // A download shows "message N%" with the bar at N; unpacking hides the bar.
            if (status.endsWith("%")) {
                assertTrue(status, status.matches("(Подготовка к загрузке...|Скачивание .+ )\\d+%"));
                assertEquals(status.replaceAll("\\D", ""), String.valueOf((int) load.progressBar.getProgress()));
            } else {
                assertTrue(status, status.isEmpty() || status.startsWith("Распаковка") && load.progressBar.getVisibility() == View.INVISIBLE);
            }
            return load.isFinishing();
        }, 60);
        assertEquals(View.INVISIBLE, load.progressBar.getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppConstants.loadFinished);
        assertFalse(AppConstants.loadInProgress);
        WorkManager work = WorkManager.getInstance(load);
        Host.waitFor(() -> {
            try {
                return work.getWorkInfosByTag(LoadWork.class.getName()).get().stream()
                        .allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10);
        NotificationManager notifications = (NotificationManager) load.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(lastMessage, shadowOf(notifications).getNotification(1002).extras.getString("android.title"));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(android, path).toPath()), StandardCharsets.UTF_8);
    }

    private File downloaded(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * The three install types run one after another in one test: FileDownloader's threads live for
     * the whole process, as on a device, and do not survive the end of a test.
     */
    @Test
    public void eachInstallTypeDownloadsAndUnpacksItsFilesThenOpensMain() throws Exception {
        install(3, "Распаковка доп.файлов ");
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));
        assertFalse(downloaded("samp-cache-lite.7z").exists());

        new SettingsFragment().deleteRecursively(android);
        install(1, "Распаковка доп.файлов[2/2]");
        assertTrue(downloaded("samp-cache-lite.7z").isFile());
        assertEquals("lite", read("data/com.aries.game/files/texdb/lite.txt"));
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));

        new SettingsFragment().deleteRecursively(android);
        install(2, "Распаковка доп.файлов[2/2]");
        assertEquals(CLIENT_SIZE, downloaded("client.apk").length());
        assertEquals("full obb", read("obb/com.aries.game/main.obb"));
        assertEquals("[client]\nname=A_B\n", read("data/com.aries.game/files/SAMP/settings.ini"));
        assertFalse(new File(android, "data/com.aries.game/files/texdb/lite.txt").exists());
    }

    @Test
    public void refusedPermissionShowsNoStorageAndEnqueuesNothing() throws Exception {
        AppConstants.installType = 1;
        LoadActivity load = Host.start(LoadActivity.class, null, false);
        assertEquals(load.storageDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(load.storageDialog.isShowing());
        assertNull(load.statusText);
        assertTrue(WorkManager.getInstance(load).getWorkInfosByTag(LoadWork.class.getName()).get().isEmpty());
    }

    @Test
    public void formatFileSizeUsesTheLargestWholeUnit() {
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
