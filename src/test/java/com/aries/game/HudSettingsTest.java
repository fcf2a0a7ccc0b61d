/*
 * Drives the game's settings window through its two pages. open builds GTASA only as far as
 * onCreate and lets the test preset engine values through the callback. It then runs start, resume
 * and visible, so the pages read those values when they appear, and returns the first fragment of
 * the requested class. The colour test maps eight swatch buttons to engine HUD indexes through the
 * parallel SWATCHES and INDEXES arrays. The slider test checks what the sliders show, what they
 * send back, and the dimming while one is dragged.
 */
package com.aries.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.hud.settings.ColorSettingsFragment;
import app.hud.settings.HudSettingsFragment;

import com.aries.core.GTASA;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HudSettingsTest {
    private static final int[] SWATCHES = {R.id.button_color_hp, R.id.button_color_armour, R.id.button_color_money,
            R.id.button_color_wanted, R.id.button_color_hp_text, R.id.button_color_armour_text, R.id.button_color_radar,
            R.id.button_color_ammos};
    /**
     * INDEXES[i] is the engine index of SWATCHES[i]; indexes 7 and 8 have no swatch, so of the ten
     * colours set only these eight are checked.
     */
    private static final int[] INDEXES = {0, 1, 2, 3, 4, 5, 6, 9};

    private GTASA game;

    /** Opens the game's settings window after the engine holds the given values. */
    private <T extends Fragment> T open(Class<T> page, java.util.function.Consumer<GTASA> engine) {
        ActivityController<GTASA> controller = Robolectric.buildActivity(GTASA.class).create();
        game = controller.get();
        engine.accept(game);
        controller.start().resume().visible();
        // Only fragments attached directly to the activity's manager are searched; a page nested
        // in a child manager would not be found.
        for (Fragment fragment : game.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    private static int swatch(View page, int id) {
        // The swatch background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) page.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void swatchesShowAndSendTheEngineColours() {
        View page = open(ColorSettingsFragment.class, engine -> {
            for (int i = 0; i < 10; i++) {
                // Engine index i gets argb 255, 10×i, 20, 200, so each swatch's expected red is
                // ten times its index; e.g. the ammos swatch at index 9 shows red 90.
                engine.setNativeHudElementColor(i, 255, 10 * i, 20, 200);
            }
        }).getView();
        for (int i = 0; i < SWATCHES.length; i++) {
            assertEquals(Color.argb(255, 10 * INDEXES[i], 20, 200), swatch(page, SWATCHES[i]));
        }

        for (int i = 0; i < SWATCHES.length; i++) {
            page.findViewById(SWATCHES[i]).performClick();
            Host.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ColorPickerView picker = dialog.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView);
            // The shrunk size is compared with a fresh Builder's picker, so the check follows the
            // library's own default; e.g. a 400 by 400 default must become (int)(400×0.25) = 100
            // by 100.
            FrameLayout.LayoutParams shrunk = (FrameLayout.LayoutParams) picker.getLayoutParams();
            ViewGroup.LayoutParams full = new ColorPickerDialog.Builder(game).getColorPickerView().getLayoutParams();
            assertEquals((int) (full.height * 0.25f), shrunk.height);
            assertEquals((int) (full.width * 0.25f), shrunk.width);
            assertEquals(10, shrunk.topMargin);
            assertEquals(0, shrunk.bottomMargin);
            assertNotNull(dialog.findViewById(com.skydoves.colorpickerview.R.id.alphaSlideBar));
            assertNotNull(dialog.findViewById(com.skydoves.colorpickerview.R.id.brightnessSlideBar));

            // The picker's slide bars fold their own positions into the colour it reports as picked.
            picker.fireColorListener(Color.argb(128, 1, 2, i), true);
            int picked = picker.getColorEnvelope().getColor();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            // The engine receives the colour as upper-case #AARRGGBB hex, e.g. opaque red as
            // #FFFF0000, and the swatch repaints with the same int.
            assertEquals(String.format("#%08X", picked), game.getHudElementColor(INDEXES[i]));
            assertEquals(picked, swatch(page, SWATCHES[i]));
        }

        // Cancel path: after the negative button the dialog must be closed, and the final check
        // requires the engine and the hp swatch to agree.
        page.findViewById(R.id.button_color_hp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) dialog.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView)).fireColorListener(Color.RED, true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(String.format("#%08X", swatch(page, R.id.button_color_hp)), game.getHudElementColor(0));
    }

    private static SeekBar slider(View page, String name) {
        // Slider ids are looked up by name at run time; e.g. pos_y_11 becomes the id
        // hud_element_pos_y_11. getIdentifier returns 0 for an unknown name, and findViewById then
        // yields null.
        return page.findViewById(page.getResources().getIdentifier("hud_element_" + name, "id", "com.aries.game"));
    }

    private static void collectLeaves(View view, List<View> leaves) {
        // A depth-first walk that keeps only views that are not groups, so the alpha checks below
        // see each drawn leaf but not its containers.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLeaves(((ViewGroup) view).getChildAt(i), leaves);
            }
        } else {
            leaves.add(view);
        }
    }

    @Test
    public void slidersLoadSendAndDimTheWindowWhileDragged() {
        HudSettingsFragment fragment = open(HudSettingsFragment.class, engine -> {
            // Element 10 gets a full position and scale; element 11 gets position x 50 with y -1,
            // and no scale at all.
            engine.setNativeHudElementPosition(10, 30, 40);
            engine.setNativeHudElementPosition(11, 50, -1);
            engine.setNativeHudElementScale(10, 60, 70);
        });
        View page = fragment.getView();
        String[] names = {"pos_x_10", "pos_y_10", "pos_x_11", "pos_y_11", "scale_x_10", "scale_y_10", "scale_x_11", "scale_y_11"};
        // Element 11's -1 y and its unset scale both show as 1 on the sliders, while the engine
        // still holds -1 until a slider moves.
        int[] shown = {30, 40, 50, 1, 60, 70, 1, 1};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], shown[i], slider(page, names[i]).getProgress());
        }
        assertArrayEquals(new int[]{50, -1}, game.getNativeHudElementPosition(11));
        assertArrayEquals(new int[]{-1, -1}, game.getNativeHudElementScale(11));

        SeekBar moved = slider(page, "scale_y_11");
        moved.setProgress(80);
        // Moving one slider writes every slider's shown value back: element 11's position changes
        // from 50,-1 to 50,1 although only its scale y moved, and its scale becomes 1,80.
        assertArrayEquals(new int[]{30, 40}, game.getNativeHudElementPosition(10));
        assertArrayEquals(new int[]{50, 1}, game.getNativeHudElementPosition(11));
        assertArrayEquals(new int[]{60, 70}, game.getNativeHudElementScale(10));
        assertArrayEquals(new int[]{1, 80}, game.getNativeHudElementScale(11));

        List<View> leaves = new ArrayList<>();
        collectLeaves(fragment.container, leaves);
        // Calls the drag callbacks directly instead of sending touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(moved).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(moved);
        for (View leaf : leaves) {
            // While dragging, only the dragged slider stays opaque and every other leaf in the
            // container is fully transparent; after release, all of them return to 1.
            assertEquals(leaf == moved ? 1f : 0f, leaf.getAlpha(), 0f);
        }
        drag.onStopTrackingTouch(moved);
        for (View leaf : leaves) {
            assertEquals(1f, leaf.getAlpha(), 0f);
        }
        // Exactly one settings save is counted across the programmatic move and the drag.
        assertEquals(1, game.settingsSaves);
    }
}
