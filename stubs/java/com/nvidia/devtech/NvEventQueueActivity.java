/*
 * Settings pages write HUD colours, positions and scales through the setNative methods into maps
 * keyed by element index, and the getters read them back, returning copies of stored arrays and
 * {-1, -1} for an index never set; onCreate puts the pager's title strip on top, and
 * onSettingsWindowSave only counts its calls in settingsSaves.
 */
package com.nvidia.devtech;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.hud.settings.ColorSettingsFragment;
import app.hud.settings.HudSettingsFragment;
import app.hud.settings.TabPagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's activity (not rebuilt here). It keeps the HUD values that the
 * settings pages send, per element index, and shows the engine's in-game settings window: a pager
 * with the colour page and the layout page.
 */
public class NvEventQueueActivity extends AppCompatActivity {
    private final Map<Integer, Integer> hudColors = new HashMap<>();
    private final Map<Integer, int[]> hudPositions = new HashMap<>();
    private final Map<Integer, int[]> hudScales = new HashMap<>();
    public int settingsSaves = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        PagerTabStrip titles = new PagerTabStrip(this);
        ViewPager.LayoutParams titleParams = new ViewPager.LayoutParams();
        titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleParams.gravity = Gravity.TOP;
        pager.addView(titles, titleParams);
        root.addView(pager);
        setContentView(root);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment("Цвета", ColorSettingsFragment.newInstance("colors"));
        adapter.addFragment("Интерфейс", HudSettingsFragment.newInstance("hud").setContainer(root));
        pager.setAdapter(adapter);
    }

    /** Components in the order of ColorEnvelope.getArgb(): alpha, red, green, blue. */
    public void setNativeHudElementColor(int index, int alpha, int red, int green, int blue) {
        hudColors.put(index, Color.argb(alpha, red, green, blue));
    }

    /** "#AARRGGBB"; opaque white before any colour is set. */
    public String getHudElementColor(int index) {
        return String.format("#%08X", hudColors.getOrDefault(index, Color.WHITE));
    }

    public void setNativeHudElementPosition(int index, int x, int y) {
        hudPositions.put(index, new int[]{x, y});
    }

    public int[] getNativeHudElementPosition(int index) {
        return hudPositions.getOrDefault(index, new int[]{-1, -1}).clone();
    }

    public void setNativeHudElementScale(int index, int x, int y) {
        hudScales.put(index, new int[]{x, y});
    }

    public int[] getNativeHudElementScale(int index) {
        return hudScales.getOrDefault(index, new int[]{-1, -1}).clone();
    }

    public void onSettingsWindowSave() {
        settingsSaves++;
    }
}
