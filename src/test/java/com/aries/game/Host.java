/*
 * Plays Android's part for the launcher under Robolectric. serve and write prepare ApiServer data
 * and repoint the app, and startServices recreates WorkManager and FileDownloader as they exist at
 * process start. start builds an activity and answers its permission prompt, while waitFor,
 * nextStarted, tapWord and idle run the main looper so that queued work and requests to start
 * activities come through. LauncherStart and LoadActivityTest call serve first, then
 * startServices, then start activities.
 */
package com.aries.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import app.launcher.config.AppConstants;
import app.net.ApiClient;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import stub.server.ApiServer;

/**
 * Does the Android host's part for the tests and the start: what Android would create from the
 * manifest, the user's answer to the storage permission, and the start of each activity that the
 * app asks for.
 */
public final class Host {
    private Host() {
    }

    /** Points the app at a stand-in API server serving dataDir; a fresh ApiClient picks it up. */
    public static ApiServer serve(File dataDir) throws Exception {
        ApiServer server = new ApiServer(dataDir);
        AppConstants.apiBaseUrl = server.baseUrl();
        // Clearing the cached client and its three services makes the next ApiClient use build
        // them against the new base URL; otherwise a client left from an earlier test would keep
        // calling the old port.
        ApiClient.instance = null;
        ApiClient.arrayService = null;
        ApiClient.configService = null;
        ApiClient.onlineModernService = null;
        return server;
    }

    /** Writes one data file of a stand-in server's folder. */
    public static void write(File dataDir, String path, String content) throws Exception {
        File file = new File(dataDir, path);
        // mkdirs creates any nested folders in a path with slashes; the content is written as
        // UTF-8 and replaces any file already there.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** WorkManager's start-up provider and FileDownloader's download service, as Android creates them. */
    public static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager and AppInitializer keep static singletons; nulling them lets the provider
        // below initialise afresh for this test's application instead of reusing one bound to an
        // earlier application.
        reset(WorkManagerImpl.class, "sDelegatedInstance");
        reset(WorkManagerImpl.class, "sDefaultInstance");
        reset(AppInitializer.class, "sInstance");
        // androidx startup's provider authority is the package name followed by .androidx-startup;
        // setting it up runs the initialisers, WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.aries.game.androidx-startup");
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // The download service is created in-process, and its binder is registered so that
        // bindService calls for that component connect straight to it.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind)
                .create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
        for (File dir : new File[]{Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null),
                app.getFilesDir(), app.getCacheDir()}) {
            // Registers free space for each storage root so space checks find room; the arguments
            // are block count, free blocks and available blocks.
            ShadowStatFs.registerStats(dir, 1_000_000, 500_000, 500_000);
        }
    }

    /** The load screen's indeterminate bar animates on every frame; frames are held while it shows. */
    public static void holdFrames(boolean hold) {
        // While the Choreographer is paused, frame callbacks do not run, so idle and waitFor are
        // not kept busy by the endless animation.
        ShadowChoreographer.setPaused(hold);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setting with a null
        // target requires the field to be static.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The user's answer to the storage permission that the activity asked for in onCreate. */
    public static void answerPermission(Activity activity, boolean allow) {
        // Reads back the request code the activity used, so the answer goes to the request it
        // actually made; this throws if the activity asked for nothing.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Starts an activity as Android does and answers its permission request with allow. */
    public static <T extends Activity> T start(Class<T> type, Intent intent, boolean allow) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            shadowOf(controller.get()).getNextStartedActivity(); // the permission dialog
            answerPermission(controller.get(), allow);
        }
        // Runs whatever onCreate or the permission answer queued before the caller looks at the
        // screen.
        idle();
        return controller.get();
    }

    /** Waits, running the main looper, until the activity asks for another one to start; returns its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda; getNextStartedActivity
        // removes it from the shadow's queue, so each started intent is handed out once.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20);
        return next[0];
    }

    /** Runs the main looper in short steps until the condition holds; fails after the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        // The timeout counts wall-clock time, while each step moves the main looper's clock 20 ms
        // ahead, so delayed main-thread tasks fall due even when little real time passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Taps as a finger does, with a touch event sent to the window at the middle of the word drawn
     * over a button (the button's sibling in its frame); returns that word.
     */
    public static String tapWord(View button) {
        View root = button.getRootView();
        // Lays the whole window out at 720 by 1280 so views get real positions and sizes; without
        // this, every location and size would be 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // The word must be the second child of the button's parent; touching the word's centre
        // lets the window's own hit-testing decide which view takes the tap.
        TextView word = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        float x = at[0] + word.getWidth() / 2f;
        float y = at[1] + word.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // DOWN and UP share one time and one point, so the pair reads as a tap rather than a drag
        // or a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return word.getText().toString();
    }

    public static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
