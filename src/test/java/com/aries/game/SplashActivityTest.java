/*
 * Runs SplashActivity under Robolectric against a local ApiServer that serves JSON files from a
 * temporary folder: the server list, the monitoring counts and the launcher config. setUp writes
 * all three files and clears AppConstants.serverIds. Each test reads the loaded values back from
 * the statics in AppConstants after the splash has started MainActivity and finished. Deleting or
 * rewriting a file between runs changes what the server answers. This lets the tests check that a
 * failed step falls back to its LocalStorage cache and that, with no cache, each step asks again
 * after SplashActivity.RETRY_DELAY_MS.
 */
package com.aries.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.launcher.config.AppConstants;
import app.launcher.util.LocalStorage;
import app.net.ApiClient;

import com.welrovan.activity.MainActivity;
import com.welrovan.activity.SplashActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // Two servers with different ids, hosts, ports and test flags, so every parsed array can
        // be checked by position.
        Host.write(data, "servers/list.json", "{\"aries\":[{\"id\":4,\"host\":\"alpha.test\",\"port\":7001,\"test\":true},"
                + "{\"id\":9,\"host\":\"game.example\",\"port\":7002,\"test\":false}]}");
        Host.write(data, "servers/monitoring.json", "{\"numplayers\":12,\"maxplayers\":100}");
        // {base} in URL_DATA and URL_CLIENT is expected back as the server's baseUrl, so
        // {base}x.7z becomes baseUrl() + "x.7z". There is no donate key, so donateUrl stays null.
        Host.write(data, "launcher/data.json", "{\"URL_DATA\":\"{base}x.7z\",\"URL_ABOUT_FORUM\":\"https://forum.test/\","
                + "\"URL_ABOUT_SITE\":\"https://site.test/\",\"URL_CLIENT\":\"{base}c.apk\",\"URL_NEWS_JSON\":\"n\"}");
        server = Host.serve(data);
        // serverIds is a static that can outlive earlier tests. Clearing it lets the
        // refused-permission test show that nothing was loaded.
        AppConstants.serverIds = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SplashActivity runSplash() {
        SplashActivity splash = Host.start(SplashActivity.class, null, true);
        // Fails unless the splash starts MainActivity, then waits, with a limit of 5, until the
        // splash is finishing.
        Intent next = Host.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Host.waitFor(splash::isFinishing, 5);
        return splash;
    }

    @Test
    public void loadsServersMonitoringAndConfigThenOpensMain() {
        runSplash();
        assertArrayEquals(new Integer[]{4, 9}, AppConstants.serverIds);
        assertArrayEquals(new String[]{"alpha.test", "game.example"}, AppConstants.serverAddresses);
        assertArrayEquals(new Integer[]{7001, 7002}, AppConstants.serverPorts);
        // Each server's test flag becomes its serverEnabled value: true for id 4 and false for id
        // 9.
        assertArrayEquals(new boolean[]{true, false}, AppConstants.serverEnabled);
        assertEquals(12, (int) AppConstants.serverOnline[0]);
        assertEquals(100, (int) AppConstants.serverMaxOnline[0]);
        assertEquals(server.baseUrl() + "x.7z", AppConstants.extrasUrl);
        assertEquals("https://forum.test/", AppConstants.forumUrl);
        assertEquals("https://site.test/", AppConstants.siteUrl);
        assertEquals(server.baseUrl() + "c.apk", AppConstants.clientUrl);
        assertEquals("n", AppConstants.newsJsonUrl);
        assertNull(AppConstants.donateUrl);
        LocalStorage storage = new LocalStorage();
        // Each successful step stores its answer in LocalStorage under one of these keys, and
        // failedStepsTakeTheirCache depends on them.
        for (String key : new String[]{"LOCAL_URL_ARRAY_ONLINE", "LOCAL_URL_ONLINE", "LOCAL_URL_CONFIG"}) {
            assertNotNull(key, storage.load(RuntimeEnvironment.getApplication(), key));
        }
    }

    @Test
    public void failedStepsTakeTheirCache() throws Exception {
        runSplash();
        // The server now answers the monitoring and config steps with other values, then not at all.
        Host.write(data, "servers/monitoring.json", "{\"numplayers\":55,\"maxplayers\":60}");
        new File(data, "launcher/data.json").delete();
        AppConstants.forumUrl = null;
        runSplash();
        assertEquals(55, (int) AppConstants.serverOnline[0]);
        assertEquals("https://forum.test/", AppConstants.forumUrl);

        // In the second round the list and monitoring requests fail as well, so serverIds and the
        // 55/60 counts cached by the previous run must be restored.
        new File(data, "servers/list.json").delete();
        new File(data, "servers/monitoring.json").delete();
        AppConstants.serverIds = null;
        runSplash();
        assertArrayEquals(new Integer[]{4, 9}, AppConstants.serverIds);
        assertEquals(55, (int) AppConstants.serverOnline[0]);
        assertEquals(60, (int) AppConstants.serverMaxOnline[0]);
    }

    /**
     * With no network answer and nothing cached, each step asks again only after a pause (not at
     * once, endlessly, nor deeper on one thread's stack), and the chain goes on once it is answered.
     */
    @Test
    public void withoutAnswerOrCacheEachStepWaitsThenAsksAgain() throws Exception {
        String[] files = {"servers/list.json", "servers/monitoring.json", "launcher/data.json"};
        String[] contents = new String[files.length];
        // Each file's contents are kept in memory and the file is deleted, so every step fails
        // until the test writes its file back.
        for (int i = 0; i < files.length; i++) {
            File file = new File(data, files[i]);
            contents[i] = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            file.delete();
        }
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        // An OkHttp interceptor records each request path before passing the request on, so the
        // test can count how often each step has asked.
        client.retrofit = client.retrofit.newBuilder().client(new OkHttpClient.Builder().addInterceptor(chain -> {
            asked.add(chain.request().url().encodedPath());
            return chain.proceed(chain.request());
        }).build()).build();
        SplashActivity splash = Host.start(SplashActivity.class, null, true);
        for (int i = 0; i < files.length; i++) {
            // For example, servers/list.json is requested as /servers/list.
            String path = "/" + files[i].replace(".json", "");
            Host.waitFor(() -> asked.contains(path), 5);
            // RETRY_DELAY_MS / 40 steps of 20 ms spend half the pause both in real time and on the
            // main looper. If the pause were 1000 ms, that would be 25 steps, or 500 ms.
            for (int step = 0; step < SplashActivity.RETRY_DELAY_MS / 40; step++) { // half the pause, real and on the looper
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // Within that half pause the path must have been asked exactly once; a count of 2 or
            // more would mean a retry came too early.
            assertEquals(path, 1, Collections.frequency(new ArrayList<>(asked), path));
            assertFalse(splash.isFinishing());
            // Restoring the file lets the next retry succeed, after which the chain moves on to
            // the next step.
            Host.write(data, files[i], contents[i]);
        }
        // Once all three steps are answered, the splash starts MainActivity with the values
        // served.
        assertEquals(MainActivity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());
        assertEquals(12, (int) AppConstants.serverOnline[0]);
        assertEquals("https://forum.test/", AppConstants.forumUrl);
    }

    @Test
    public void refusedPermissionShowsNoStorageAndLoadsNothing() {
        // Passing false takes the refused-permission branch: the latest AlertDialog is
        // storageDialog with a custom view, nothing is started, and serverIds stays null.
        SplashActivity splash = Host.start(SplashActivity.class, null, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shadowOf(dialog).getView());
        assertEquals(splash.storageDialog, dialog);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(AppConstants.serverIds);
    }
}
