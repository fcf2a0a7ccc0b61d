/*
 * Drives MainActivity under Robolectric against a local ApiServer that each test starts in a
 * temporary folder. The tests cover the bottom tab buttons, the offline path, the
 * refused-permission dialog and the server list row. setUp seeds the static online counts and
 * install type in AppConstants before each launch, because the activity reads them as shared
 * global state. tearDown stops the server after every test. The helpers shown, icon and
 * assertIcons let each tab step check both which fragment sits in R.id.fragment_place and which
 * drawable each nav button was built from.
 */
package com.aries.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.launcher.config.AppConstants;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.ServersFragment;
import app.ui.fragment.SettingsFragment;

import com.welrovan.activity.LoadActivity;
import com.welrovan.activity.MainActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test hands a fresh empty folder to Host.serve and keeps the returned server, so
        // that tearDown and the offline test can stop it.
        server = Host.serve(folder.newFolder());
        // One entry in each array describes a single server with 12 of 100 players online, set
        // before any activity starts because the activity reads these statics.
        AppConstants.serverOnline = new Integer[]{12};
        AppConstants.serverMaxOnline = new Integer[]{100};
        // installType starts at 0 so the offline test can see it change to 1.
        AppConstants.installType = 0;
    }

    @After
    public void tearDown() {
        // This runs after every test, including the offline test, which has already stopped the
        // server itself.
        server.stop();
    }

    private static Fragment shown(MainActivity main) {
        // Idling first applies any fragment transaction started by a tap before the lookup; null
        // means no fragment was ever placed.
        Host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private static int icon(MainActivity main, int id) {
        // Reads, through Robolectric's bitmap shadow, which drawable resource the button's bitmap
        // was decoded from. The cast throws ClassCastException if the drawable is not a
        // BitmapDrawable.
        return shadowOf(((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static void assertIcons(MainActivity main, int play, int settings, int donate) {
        assertEquals(play, icon(main, R.id.play_button));
        assertEquals(settings, icon(main, R.id.settings_button));
        assertEquals(donate, icon(main, R.id.donate_button));
    }

    @Test
    public void tabsSwapFragmentAndIcons() {
        // The third argument is true here and false in the refused-permission test, which expects
        // the no-storage dialog instead of a tab.
        MainActivity main = Host.start(MainActivity.class, null, true);
        assertTrue(shown(main) instanceof ServersFragment);
        // The selected tab shows its plain drawable, for example play, and the others show their
        // _nav variant. Each tap below moves the plain drawable to the tapped button.
        assertIcons(main, R.drawable.play, R.drawable.setting_nav, R.drawable.icon_nav);

        // The string returned by tapWord is compared with the button's label before the fragment
        // and icons are checked.
        assertEquals("Настройки", Host.tapWord(main.findViewById(R.id.settings_button)));
        assertTrue(shown(main) instanceof SettingsFragment);
        assertIcons(main, R.drawable.play_nav, R.drawable.setting, R.drawable.icon_nav);

        assertEquals("О проекте", Host.tapWord(main.findViewById(R.id.donate_button)));
        assertTrue(shown(main) instanceof AboutFragment);
        assertIcons(main, R.drawable.play_nav, R.drawable.setting_nav, R.drawable.icon);

        assertEquals("Играть", Host.tapWord(main.findViewById(R.id.play_button)));
        assertTrue(shown(main) instanceof ServersFragment);
        assertIcons(main, R.drawable.play, R.drawable.setting_nav, R.drawable.icon_nav);
    }

    @Test
    public void offlineOpensTheLoadScreenForTheLiteInstall() {
        // Stopping the server before launch makes the activity's requests fail, which is the
        // offline case.
        server.stop();
        MainActivity main = Host.start(MainActivity.class, null, true);
        // Offline, installType changes from 0 to 1 and LoadActivity is started, while MainActivity
        // stays alive and places no fragment.
        assertEquals(1, AppConstants.installType);
        assertEquals(LoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shown(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedPermissionShowsNoStorage() {
        // Passing false takes the refused-permission branch: main.dialog is shown, it is the
        // latest AlertDialog, and no tab fragment is placed.
        MainActivity main = Host.start(MainActivity.class, null, false);
        assertTrue(main.dialog.isShowing());
        assertEquals(main.dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shown(main));
    }

    @Test
    public void serverRowRefreshesAndOpensTheServerDialog() throws Exception {
        // Distinct counts are used so the row text "37 / 500" can only come from these values.
        AppConstants.serverOnline = new Integer[]{37};
        AppConstants.serverMaxOnline = new Integer[]{500};
        MainActivity main = Host.start(MainActivity.class, null, true);
        RecyclerView list = main.findViewById(R.id.rvServers);
        // Measuring and laying out at 1000x1000 makes the RecyclerView bind and attach its row;
        // without this, getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        android.view.View row = list.getChildAt(0);
        assertEquals("37 / 500", ((TextView) row.findViewById(R.id.online)).getText().toString());

        // A pull shows the spinner and calls the layout's refresh listener.
        SwipeRefreshLayout refresh = main.findViewById(R.id.contentView);
        refresh.setRefreshing(true);
        // The refresh listener is read from the private field mListener by reflection, so this
        // depends on the library's field name. After the looper idles, the listener must have
        // cleared the spinner.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(refresh)).onRefresh();
        Host.idle();
        assertFalse(refresh.isRefreshing());

        // The row's play button opens main.dialog showing the same counts as the row.
        assertEquals("Играть", Host.tapWord(row.findViewById(R.id.play)));
        AlertDialog dialog = main.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Онлайн: 37 / 500", ((TextView) dialog.findViewById(R.id.OnlineB)).getText().toString());

        dialog.findViewById(R.id.ServerBCancel).performClick();
        assertFalse(dialog.isShowing());

        // Opening the dialog again and accepting it dismisses it and starts the GTASA activity
        // with an intent that carries no extras.
        row.findViewById(R.id.play).performClick();
        main.dialog.findViewById(R.id.ServerBAccept).performClick();
        assertFalse(main.dialog.isShowing());
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(com.aries.core.GTASA.class.getName(), game.getComponent().getClassName());
        assertNull(game.getExtras());
    }
}
