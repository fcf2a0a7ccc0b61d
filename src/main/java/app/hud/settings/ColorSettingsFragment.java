/*
 * Shows one swatch button per HUD element colour and lets the user recolour each element through a
 * colour picker dialog. onCreateView binds the eight buttons, paints them from the host activity's
 * colour strings through refreshColors, then gives each button a click listener that builds a
 * picker dialog. Applying a colour sends its four components to the activity under that element's
 * index and calls refreshColors again, so every swatch is repainted from what the activity
 * reports, not from the picked value. The activity and button fields are shared state filled in by
 * onCreateView, so refreshColors must not run before it.
 */
package app.hud.settings;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.aries.game.R;
import com.nvidia.devtech.NvEventQueueActivity;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

/**
 * Implements Refreshable through refreshColors, which any holder of the interface can call to
 * repaint every swatch; that call is only valid once onCreateView has set the fields.
 */
public class ColorSettingsFragment extends Fragment implements Refreshable {

    /**
     * Host activity, taken from getActivity in onCreateView. It is both the source of the colour
     * strings and the receiver of picked colours, and it is null until the view is created.
     */
    public NvEventQueueActivity activity = null;

    /**
     * Swatch buttons, one per editable element, looked up from the inflated layout. Each button's
     * background shows its element's current colour, and clicking it opens the picker for that
     * element's index.
     */
    public AppCompatButton
            hpButton,
            armourButton,
            moneyButton,
            wantedButton,
            hpTextButton,
            armourTextButton,
            radarButton,
            ammosButton;

    public static ColorSettingsFragment newInstance(String param1) {
        return new ColorSettingsFragment();
    }

    /**
     * Reads each element colour by index and paints its button. The index paired with each button
     * here must match the index that button's click listener passes to setNativeHudElementColor.
     * Color.parseColor accepts strings like #RRGGBB or #AARRGGBB; any other format throws
     * IllegalArgumentException, and the buttons after it stay unpainted.
     */
    @Override
    public void refreshColors() {
        String color;

        color = activity.getHudElementColor(0);
        hpButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(1);
        armourButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(2);
        moneyButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(3);
        wantedButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(4);
        hpTextButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(5);
        armourTextButton.setBackgroundColor(Color.parseColor(color));

        color = activity.getHudElementColor(6);
        radarButton.setBackgroundColor(Color.parseColor(color));

        // The index jumps from 6 to 9, and indices 7 and 8 are neither read nor written by this
        // fragment, so the ammo swatch pairs with 9 both here and in its listener.
        color = activity.getHudElementColor(9);
        ammosButton.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if any other activity type hosts the fragment; every
        // later getHudElementColor and setNativeHudElementColor call goes through this reference.
        activity = (NvEventQueueActivity) getActivity();

        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.dialog_settings_color, container, false);

        hpButton = view.findViewById(R.id.button_color_hp);
        armourButton = view.findViewById(R.id.button_color_armour);
        moneyButton = view.findViewById(R.id.button_color_money);
        wantedButton = view.findViewById(R.id.button_color_wanted);
        hpTextButton = view.findViewById(R.id.button_color_hp_text);
        armourTextButton = view.findViewById(R.id.button_color_armour_text);
        radarButton = view.findViewById(R.id.button_color_radar);
        ammosButton = view.findViewById(R.id.button_color_ammos);

        // Runs only after all eight findViewById calls, because refreshColors dereferences each
        // button. An id missing from the layout would leave a null button and throw
        // NullPointerException here.
        refreshColors();

        // The eight listeners below share one pattern and differ only in title, element index and,
        // for armourTextButton, bottom space. Changing an index in one listener without the
        // matching line in refreshColors leaves that swatch showing another element's colour.
        radarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh builder is made on every click, with the activity as its context so the
                // dialog opens over the host window.
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color6");
                // Only the positive button writes a colour; closing the dialog any other way
                // leaves the element unchanged.
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        // getArgb splits the selection into four components from 0 to 255, alpha
                        // first. With the alpha slider attached below, alpha can be anything from
                        // fully transparent to opaque.
                        int[] col = selection.getArgb();
                        // Index 6 must equal the one refreshColors reads for radarButton, or the
                        // swatch would show another element's colour after applying. The four
                        // components go in the order getArgb returns them.
                        activity.setNativeHudElementColor(6, col[0], col[1], col[2], col[3]);
                        // Repaints all eight swatches from the strings the activity reports, so
                        // the button shows the stored colour; if the activity still reports the
                        // old string, the swatch keeps the old colour.
                        refreshColors();
                    }
                });
                // Closing only dismisses the dialog, and nothing is sent to the activity.
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The alpha bar sets the first getArgb component, and the brightness bar adjusts
                // the wheel colour before it is delivered, so both widen the range of colours that
                // can be applied.
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                // The cast assumes the picker view sits in a FrameLayout; any other parent type
                // would throw ClassCastException before the dialog shows.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                // Shrinks the picker to a quarter of its laid-out size, truncating toward zero: a
                // height of 1000 px becomes 250 and 301 px becomes 75. Negative special values
                // such as -1 or -2 both become 0 after the multiply and cast.
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                // Margins are raw pixels, not density-scaled, so 10 px looks smaller on denser
                // screens.
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                // Setting the modified params back makes the view lay out again with the new size
                // and margins before the dialog is shown.
                builder.getColorPickerView().setLayoutParams(lp);
                // show builds and displays the dialog and returns at once; the positive listener
                // runs later, on the UI thread, when the user applies.
                builder.show();
            }
        });

        // Ammo swatch: writes index 9, matching the last read in refreshColors.
        ammosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color9");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(9, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // hpButton listener: writes index 0, the first read in refreshColors.
        hpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color0");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(0, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // armourButton listener: writes index 1, matching refreshColors.
        armourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color1");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(1, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // moneyButton listener: writes index 2, matching refreshColors.
        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color2");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(2, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // wantedButton listener: writes index 3, matching refreshColors.
        wantedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color3");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(3, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // hpTextButton listener: writes index 4, matching refreshColors.
        hpTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color4");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(4, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                builder.setBottomSpace(2);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // armourTextButton listener: writes index 5, matching refreshColors.
        armourTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
                builder.setTitle("color5");
                builder.setPositiveButton("Применить", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope selection, boolean positive) {
                        int[] col = selection.getArgb();
                        activity.setNativeHudElementColor(5, col[0], col[1], col[2], col[3]);
                        refreshColors();
                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.attachAlphaSlideBar(true);
                builder.attachBrightnessSlideBar(true);
                // The bottom space here is 0, while the other seven pickers use 2, so this dialog
                // gets a different gap under the picker.
                builder.setBottomSpace(0);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) builder.getColorPickerView().getLayoutParams();
                lp.height = (int) (lp.height * 0.25f);
                lp.width = (int) (lp.width * 0.25f);
                lp.topMargin = 10;
                lp.bottomMargin = 0;
                builder.getColorPickerView().setLayoutParams(lp);
                builder.show();
            }
        });

        // Returned with every listener attached. The fields keep pointing into this view hierarchy
        // until the next onCreateView reassigns them.
        return view;
    }

}
