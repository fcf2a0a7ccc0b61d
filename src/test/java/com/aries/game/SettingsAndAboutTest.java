/*
 * Exercises the settings and about tabs of MainActivity under Robolectric against a local
 * ApiServer, covering install, reinstall, settings.ini edits and the about links. setUp starts
 * MainActivity with permission granted and one server showing 1 of 2 online. tab taps a nav button
 * and returns whatever fragment then sits in R.id.fragment_place. The data and settings fields
 * point at the app's external data folder and its SAMP settings.ini. writeSettings fills that file
 * with a client section, so reset and rename have something to edit.
 */
package com.aries.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.launcher.config.AppConstants;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.SettingsFragment;

import com.welrovan.activity.LoadActivity;
import com.welrovan.activity.MainActivity;
import com.welrovan.activity.SplashActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ini4j.Wini;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MainActivity main;
    /**
     * The package folder under Android/data. The reinstall test expects it to be removed while a
     * sibling package's folder is kept.
     */
    private final File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.aries.game");
    private final File settings = new File(data, "files/SAMP/settings.ini");

    @Before
    public void setUp() throws Exception {
        server = Host.serve(folder.newFolder());
        AppConstants.serverOnline = new Integer[]{1};
        AppConstants.serverMaxOnline = new Integer[]{2};
        main = Host.start(MainActivity.class, null, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment tab(int button) {
        Host.tapWord(main.findViewById(button));
        // Returns whatever fragment the tap left in the container, and callers cast it to the tab
        // they expect.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private void writeSettings() throws Exception {
        // Creates files/SAMP under the data folder. The file holds name=Old_Name and fps=90, so
        // the tests can tell a rewritten name from an untouched key.
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "[client]\nname=Old_Name\nfps=90\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void installStartsTheLoadScreenForExtras() {
        assertEquals("Установить", Host.tapWord(tab(R.id.settings_button).getView().findViewById(R.id.installBt)));
        // Install sets installType to 3 and starts LoadActivity.
        assertEquals(3, AppConstants.installType);
        assertEquals(LoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reinstallDeletesDataAndObbThenStartsOver() throws Exception {
        writeSettings();
        // An OBB file for the same package, whose whole folder reinstall must remove.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.aries.game/main.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        // A file belonging to another package that must survive, which shows the deletion stays
        // inside com.aries.game.
        File other = new File(Environment.getExternalStorageDirectory(), "Android/data/other.app/keep");
        other.getParentFile().mkdirs();
        other.createNewFile();

        // WatchedSettings is put in place directly with commitNow, so the click reaches the
        // subclass that records which thread deletes.
        WatchedSettings settingsTab = new WatchedSettings();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, settingsTab).commitNow();
        settingsTab.getView().findViewById(R.id.reinstallBt).performClick();
        // The folder checks run only after the SplashActivity start has been observed, so this
        // test requires that start to come after the deletes have finished.
        assertEquals(SplashActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
        assertFalse(data.exists());
        assertFalse(obb.getParentFile().exists());
        assertTrue(other.exists());
        // The folders may be large: they are deleted off the main thread, which runs this test.
        assertNotSame(Thread.currentThread(), settingsTab.deletedOn);
    }

    /** The settings tab, noting the thread that deletes. */
    public static class WatchedSettings extends SettingsFragment {
        /**
         * The field is volatile because it is written on the deleting thread and read on the test
         * thread.
         */
        volatile Thread deletedOn;

        @Override
        public void deleteRecursively(File dir) {
            // The thread is recorded before delegating, and the super call does the real deletion
            // unchanged.
            deletedOn = Thread.currentThread();
            super.deleteRecursively(dir);
        }
    }

    @Test
    public void resetAndRenameWriteTheNameIntoSettingsIni() throws Exception {
        writeSettings();
        Fragment settingsTab = tab(R.id.settings_button);
        // Reset rewrites only name, to Name_Surname. fps stays 90, which shows the file is edited
        // key by key rather than replaced.
        settingsTab.getView().findViewById(R.id.resetBt).performClick();
        Wini ini = new Wini(settings);
        assertEquals("Name_Surname", ini.get("client", "name"));
        assertEquals("90", ini.get("client", "fps"));
        assertEquals("Настройки сброшены!", ShadowToast.getTextOfLatestToast());

        // Rename shows nickDialog. Pressing next saves the typed nick and dismisses the dialog,
        // with a confirmation toast.
        settingsTab.getView().findViewById(R.id.renameBt).performClick();
        SettingsFragment fragment = (SettingsFragment) settingsTab;
        assertTrue(fragment.nickDialog.isShowing());
        ((EditText) fragment.nickDialog.findViewById(R.id.editTextNickName)).setText("Ivan_Petrov");
        fragment.nickDialog.findViewById(R.id.next).performClick();
        assertFalse(fragment.nickDialog.isShowing());
        assertEquals("Ivan_Petrov", new Wini(settings).get("client", "name"));
        assertEquals("Ник сохранён!", ShadowToast.getTextOfLatestToast());

        settingsTab.getView().findViewById(R.id.renameBt).performClick();
        assertTrue(fragment.nickDialog.isShowing());
        // Cancel closes the dialog without writing, so the name is still the nick saved above.
        fragment.nickDialog.findViewById(R.id.cancel).performClick();
        assertFalse(fragment.nickDialog.isShowing());
        assertEquals("Ivan_Petrov", new Wini(settings).get("client", "name"));
    }

    @Test
    public void withoutSettingsIniNothingIsWrittenAndNoToastShows() {
        Fragment settingsTab = tab(R.id.settings_button);
        // With no settings.ini present, neither reset nor a confirmed rename may create the file
        // or show a toast.
        settingsTab.getView().findViewById(R.id.resetBt).performClick();
        settingsTab.getView().findViewById(R.id.renameBt).performClick();
        ((SettingsFragment) settingsTab).nickDialog.findViewById(R.id.next).performClick();
        assertFalse(settings.exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutButtonsOpenTheConfigUrls() {
        // The URLs are set before the tab opens. Each button must start an ACTION_VIEW intent for
        // its matching URL, in button order.
        AppConstants.forumUrl = "https://forum.example/a";
        AppConstants.donateUrl = "https://pay.example/b";
        AppConstants.groupVkUrl = "https://vk.example/c";
        AppConstants.freeGroupVkUrl = "https://vk.example/d";
        AppConstants.siteUrl = "https://site.example/e";
        Fragment about = tab(R.id.donate_button);
        int[] buttons = {R.id.forumBt, R.id.donateBt, R.id.groupvkBt, R.id.freegroupvkBt, R.id.siteBt};
        String[] words = {"Форум", "Донат", "Группа ВК", "Бесплатная группа ВК", "Сайт"};
        String[] urls = {"https://forum.example/a", "https://pay.example/b", "https://vk.example/c",
                "https://vk.example/d", "https://site.example/e"};
        assertTrue(about instanceof AboutFragment);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(words[i], Host.tapWord(about.getView().findViewById(buttons[i])));
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        // After the five taps no further activity is queued, so each tap started exactly one.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
