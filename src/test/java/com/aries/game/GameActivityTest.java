/*
 * Checks the game entry path. com.aries.game.GTASA forwards its launch extras to
 * com.aries.core.GTASA and finishes. The core activity passes those extras to its native calls and
 * opens the two-page settings window. Native calls are observed by capturing System.out for each
 * test and keeping only the lines that start with setClient or isAPAK, so the order of those
 * prints is part of what is checked.
 */
package com.aries.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.hud.settings.ColorSettingsFragment;
import app.hud.settings.HudSettingsFragment;
import app.hud.settings.TabPagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void captureNatives() {
        console = System.out;
        // Replaces System.out for the whole test; restore puts the original stream back so later
        // tests print normally.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    /** What the native stand-in printed for the game activity's calls, in order. */
    private String[] nativeCalls() {
        // Decodes the captured bytes as UTF-8 and splits them into lines; the regex keeps a line
        // only when a word starting with setClient or isAPAK is followed by a space, so all other
        // output is dropped.
        return Arrays.stream(new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n"))
                .filter(line -> line.matches("(setClient|isAPAK)\\S* .*")).toArray(String[]::new);
    }

    /** The engine's settings window: a pager of the colour page and the layout page under their titles. */
    static ViewPager settingsWindow(android.app.Activity game) {
        // Relies on the window's first content child holding the pager as its own first child; any
        // change to that nesting breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewPager) root.getChildAt(0);
    }

    private static void assertEngineWindowOpen(com.aries.core.GTASA game) {
        // The cast and the two page checks tie the test to the tab order: colours first, interface
        // second.
        TabPagerAdapter pages = (TabPagerAdapter) settingsWindow(game).getAdapter();
        assertEquals(2, pages.getCount());
        assertEquals("Цвета", pages.getPageTitle(0));
        assertTrue(pages.getItem(0) instanceof ColorSettingsFragment);
        assertEquals("Интерфейс", pages.getPageTitle(1));
        assertTrue(pages.getItem(1) instanceof HudSettingsFragment);
    }

    @Test
    public void gameEntryForwardsEveryExtraAndFinishes() {
        Intent launch = new Intent().putExtra("address", "192.0.2.7").putExtra("port", 7010).putExtra("uuid", "u-1")
                .putExtra("nick", "Some_One");
        // The unqualified GTASA is the entry activity in this package; the activity it must start
        // is com.aries.core.GTASA.
        GTASA entry = Robolectric.buildActivity(GTASA.class, launch).setup().get();
        Intent game = shadowOf(entry).getNextStartedActivity();
        assertEquals(com.aries.core.GTASA.class.getName(), game.getComponent().getClassName());
        assertEquals("192.0.2.7", game.getStringExtra("address"));
        assertEquals(7010, game.getIntExtra("port", 0));
        assertEquals("u-1", game.getStringExtra("uuid"));
        assertEquals("Some_One", game.getStringExtra("nick"));
        // The entry activity finishes itself after forwarding, so it leaves no screen behind.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void launchExtrasReachTheNativeSide() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), com.aries.core.GTASA.class)
                .putExtra("address", "198.51.100.4").putExtra("port", 7100).putExtra("uuid", "Ёж-7")
                .putExtra("launcher_version", 3).putExtra("modpack_version", 5);
        com.aries.core.GTASA game = Robolectric.buildActivity(com.aries.core.GTASA.class, launch).setup().get();
        // The expected order is address, uuid, port, then launcher and modpack versions, then
        // major 4 and minor 0, which the intent does not set, and finally isAPAKAndLibSame 2. The
        // uuid's non-ASCII letters print as escaped bytes, so this line also checks the bytes
        // handed over.
        assertArrayEquals(new String[]{"setClientIp 198.51.100.4", "setClientUuid \\xA8\\xE6-7", "setClientPort 7100",
                "setClientLauncherVersion 3", "setClientModpackVersion 5", "setClientMajorVersion 4",
                "setClientMinorVersion 0", "isAPAKAndLibSame 2"}, nativeCalls());
        assertTrue(game.wantsMultitouch && game.wantsAccelerometer);
        assertEngineWindowOpen(game);
    }

    @Test
    public void withoutExtrasOnlyTheEmptyAddressIsSent() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), com.aries.core.GTASA.class).putExtra("port", 7100);
        com.aries.core.GTASA game = Robolectric.buildActivity(com.aries.core.GTASA.class, launch).setup().get();
        // Without address or uuid extras, only setClientIp is printed, with null, even though a
        // port was given; the settings window opens all the same.
        assertArrayEquals(new String[]{"setClientIp null"}, nativeCalls());
        assertEngineWindowOpen(game);
    }
}
