/*
 * Runs the launcher's whole start chain against ApiServer serving stubs/server-data and prints
 * each screen's visible texts to System.out. The loop takes each activity intent the current
 * screen starts, builds that class through Host.start with the permission allowed, and keeps going
 * until MainActivity starts nothing more.
 */
package com.aries.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.activity.LoadActivity;
import com.welrovan.activity.MainActivity;
import com.welrovan.activity.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.ApiServer;

/**
 * The app's start under Robolectric (README: the start command), not a test. It does the Android
 * host's part: points the app at the stand-in API server serving stubs/server-data, creates what
 * Android creates from the manifest, starts the launcher activity, allows the storage permission,
 * starts each activity that the app asks for, and prints each screen's visible texts, until the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        ApiServer server = Host.serve(new File("stubs/server-data"));
        Host.startServices();
        Activity screen = Host.start(SplashActivity.class, null, true);
        print(screen);
        Intent next = Host.nextStarted(screen);
        while (next != null) {
            // Frames are held only while LoadActivity shows; every other screen runs frames
            // normally.
            Host.holdFrames(next.getComponent().getClassName().equals(LoadActivity.class.getName()));
            screen = Host.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next, true);
            print(screen);
            // On MainActivity the check does not wait, so the loop ends as soon as the main screen
            // starts nothing; every earlier screen must start another within 20 seconds, or
            // nextStarted fails.
            next = screen instanceof MainActivity ? shadowOf(screen).getNextStartedActivity() : Host.nextStarted(screen);
        }
        server.stop();
    }

    private static void print(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // A 1080 by 1920 layout gives views real sizes before their texts are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + screen.getClass().getSimpleName());
        texts(screen.findViewById(android.R.id.content));
    }

    private static void texts(View view) {
        // Hidden views are skipped together with all their children; a TextView with text is
        // printed, button labels included, and empty ones print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
