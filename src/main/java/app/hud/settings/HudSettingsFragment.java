/*
 * Hosts a settings page with X/Y position and width/height sliders for two HUD elements, numbered
 * 10 and 11, and keeps them in step with the native side. onCreateView stores the inflated view
 * and the activity, then refresh copies native values into the sliders and bindSliders attaches
 * one shared listener. Each later slider change pushes every slider value back through
 * sendHudLayoutToNative. While a slider is dragged, applyDim blanks the rest of the container so
 * the HUD shows through, and clearDim undoes this and asks the activity to save.
 */
package app.hud.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.aries.game.R;
import com.nvidia.devtech.NvEventQueueActivity;

import java.util.HashMap;
import java.util.Iterator;

public class HudSettingsFragment extends Fragment implements Refreshable{


    /**
     * Returns this so the call can be chained after newInstance. The container is the tree that
     * applyDim and clearDim walk, so it should be set before any slider drag.
     */
    public HudSettingsFragment setContainer(ViewGroup view){
        container = view;
        return this;
    }

    /**
     * Holds each ViewGroup's background as it was before dimming, so clearDim can put it back.
     * Only applyDim fills it, and each new drag replaces the map.
     */
    public HashMap<ViewGroup, Drawable> savedBackgrounds;

    public static HudSettingsFragment newInstance(String text) {
        return new HudSettingsFragment();
    }

    public ViewGroup container = null;
    public NvEventQueueActivity activity = null;
    public View rootView = null;


    // While false, slider changes are not sent to the native side
    public boolean listening = true;


    /**
     * Sends the full layout, not just the slider that moved: positions for elements 10 and 11
     * first, then their scales. Slider ids are built from the element number, so element 10 uses
     * hud_element_pos_x_10 and hud_element_pos_y_10.
     */
    public void sendHudLayoutToNative() {
        for (int i = 10; i < 12; i++) {
            String idNameX = "hud_element_pos_x_" + i;
            String idNameY = "hud_element_pos_y_" + i;
            int resourceIdX = activity.getResources().getIdentifier(idNameX, "id", activity.getPackageName());
            int resourceIdY = activity.getResources().getIdentifier(idNameY, "id", activity.getPackageName());
            SeekBar seekBarX = rootView.findViewById(resourceIdX);
            SeekBar seekBarY = rootView.findViewById(resourceIdY);
            // A slider missing from the layout is reported to the native side as -1 rather than
            // skipped.
            int progressX = seekBarX ==  null ? -1 : seekBarX.getProgress();
            int progressY = seekBarY == null ? -1 : seekBarY.getProgress();
            activity.setNativeHudElementPosition(i, progressX, progressY);
        }
        // Same lookup as the position loop, but uses the scale_x and scale_y ids and reports
        // through the scale setter.
        for (int i = 10; i < 12; i++) {
            String idNameWidth = "hud_element_scale_x_" + i;
            String idNameHeight = "hud_element_scale_y_" + i;
            int resourceIdWidth = activity.getResources().getIdentifier(idNameWidth, "id", activity.getPackageName());
            int resourceIdHeight = activity.getResources().getIdentifier(idNameHeight, "id", activity.getPackageName());
            SeekBar widthSeekBar = rootView.findViewById(resourceIdWidth);
            SeekBar heightSeekBar = rootView.findViewById(resourceIdHeight);
            int widthProgress = widthSeekBar == null ? -1 : widthSeekBar.getProgress();
            int heightProgress = heightSeekBar == null ? -1 : heightSeekBar.getProgress();
            activity.setNativeHudElementScale(i, widthProgress, heightProgress);
        }
    }

    // Triggered when the seekbars change value
    public SeekBar.OnSeekBarChangeListener sliderListener;

    /**
     * Needs rootView and activity from onCreateView. All four sliders of each element share one
     * listener instance, so any of them triggers the same full resend.
     */
    public final void bindSliders() {
        this.sliderListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // refresh clears this flag while it calls setProgress, so values loaded from the
                // native side are not sent straight back to it.
                if (!listening)
                    return;
                sendHudLayoutToNative();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dims everything except the slider being dragged, so the HUD behind the settings
                // stays visible while the user adjusts it.
                applyDim(container, seekBar, true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                clearDim(container, seekBar, true);
                // Restores the view first, then asks the activity to save once per drag instead of
                // on every progress step.
                activity.onSettingsWindowSave();
            }
        };

        // Attaches the listener to the position sliders; ids with no matching view are skipped.
        for (int i = 10; i < 12; i++) {

            String idNameX = "hud_element_pos_x_" + i;
            String idNameY = "hud_element_pos_y_" + i;
            int resourceIdX = activity.getResources().getIdentifier(idNameX, "id", activity.getPackageName());
            int resourceIdY = activity.getResources().getIdentifier(idNameY, "id", activity.getPackageName());
            SeekBar seekBarX = rootView.findViewById(resourceIdX);
            SeekBar seekBarY = rootView.findViewById(resourceIdY);
            if (seekBarX != null) {
                seekBarX.setOnSeekBarChangeListener(sliderListener);
            }
            if (seekBarY != null) {
                seekBarY.setOnSeekBarChangeListener(sliderListener);
            }
        }

        for (int i = 10; i < 12; i++) {

            String idNameWidth = "hud_element_scale_x_" + i;
            String idNameHeight = "hud_element_scale_y_" + i;
            int resourceIdWidth = activity.getResources().getIdentifier(idNameWidth, "id", activity.getPackageName());
            int resourceIdHeight = activity.getResources().getIdentifier(idNameHeight, "id", activity.getPackageName());
            SeekBar widthSeekBar = rootView.findViewById(resourceIdWidth);
            SeekBar heightSeekBar = rootView.findViewById(resourceIdHeight);
            if (widthSeekBar != null) {
                widthSeekBar.setOnSeekBarChangeListener(sliderListener);
            }
            if (heightSeekBar != null) {
                heightSeekBar.setOnSeekBarChangeListener(sliderListener);
            }
        }

    }

    /**
     * Loads the current hud positions and scales from the native side into the sliders
     */
    @Override
    public void refresh() {
        // Stays false until every slider has been set below, so no slider triggers a resend
        // part-way through.
        listening = false;

        for (int i = 10; i < 12; i++) {
            String idNameX = "hud_element_pos_x_" + i;
            String idNameY = "hud_element_pos_y_" + i;
            int resourceIdX = activity.getResources().getIdentifier(idNameX, "id", activity.getPackageName());
            int resourceIdY = activity.getResources().getIdentifier(idNameY, "id", activity.getPackageName());
            SeekBar seekBarX = rootView.findViewById(resourceIdX);
            SeekBar seekBarY = rootView.findViewById(resourceIdY);
            // Returns X in index 0 and Y in index 1.
            int[] positions = activity.getNativeHudElementPosition(i);
            // A -1 from the native side is shown as progress 1 instead. For example, native values
            // {-1, 40} set the X slider to 1 and the Y slider to 40.
            if (positions[0] == -1) positions[0] = 1;
            if (positions[1] == -1) positions[1] = 1;
            if (seekBarX != null) {
                seekBarX.setProgress(positions[0]);
            }
            if (seekBarY != null) {
                seekBarY.setProgress(positions[1]);
            }
        }

        for (int i = 10; i < 12; i++) {

            String idNameWidth = "hud_element_scale_x_" + i;
            String idNameHeight = "hud_element_scale_y_" + i;
            int resourceIdWidth = activity.getResources().getIdentifier(idNameWidth, "id", activity.getPackageName());
            int resourceIdHeight = activity.getResources().getIdentifier(idNameHeight, "id", activity.getPackageName());
            SeekBar widthSeekBar = rootView.findViewById(resourceIdWidth);
            SeekBar heightSeekBar = rootView.findViewById(resourceIdHeight);
            // Same substitution as for positions: index 0 drives the width slider and index 1 the
            // height slider.
            int scales[] = activity.getNativeHudElementScale(i);
            if (scales[0] == -1) scales[0] = 1;
            if (scales[1] == -1) scales[1] = 1;
            if (widthSeekBar != null && scales[0] != -1) {
                widthSeekBar.setProgress(scales[0]);
            }
            if (heightSeekBar != null && scales[1] != -1) {
                heightSeekBar.setProgress(scales[1]);
            }
        }

        listening = true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without attaching it to viewGroup, because the fragment manager
        // adds the returned view itself.
        rootView  = layoutInflater.inflate(R.layout.dialog_settings_fps, viewGroup, false);
        activity = (NvEventQueueActivity) getActivity();

        // refresh runs before bindSliders, so the first setProgress calls happen while no listener
        // is attached.
        refresh();
        bindSliders();
        return rootView;
    }

    /**
     * Recursively hides all views except the view given as parameter
     */
    public final void applyDim(final ViewGroup parent, View keep, boolean first) {
        if (first) {
            // On the outer call a new map is created and the top container's background is saved,
            // then replaced with a transparent one.
            savedBackgrounds = new HashMap<>();

            savedBackgrounds.put(parent, parent.getBackground());
            parent.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }

        if (parent == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Nested groups are not faded themselves: the method recurses into them and clears
            // their background, so the kept slider inside them can still show. Their old
            // background is stored for clearDim.
            if (child instanceof ViewGroup) {
                ViewGroup childContainer = (ViewGroup) child;
                applyDim(childContainer, keep, false);
                savedBackgrounds.put(childContainer, childContainer.getBackground());
                child.setBackground(new ColorDrawable(Color.TRANSPARENT));
            }else if (child != keep) {
                child.setAlpha(0f);
            }
        }
    }

    /**
     * Recursively display all views in the container tree
     */
    public final void clearDim(final ViewGroup parent, View keep, boolean first) {
        if(first){

            // Puts back every background that applyDim saved, so it relies on applyDim having run
            // for this drag.
            for (Iterator<ViewGroup> iterator = savedBackgrounds.keySet().iterator(); iterator.hasNext(); ) {
                ViewGroup viewGroup = iterator.next();
                viewGroup.setBackground(savedBackgrounds.get(viewGroup));
            }
        }

        if (parent == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recurses to set alpha back to 1 on every leaf view except the kept slider, which
                // applyDim never changed.
                clearDim((ViewGroup) child, keep, false);
            }else if (child != keep) {
                child.setAlpha(1f);
            }
        }
    }

}
