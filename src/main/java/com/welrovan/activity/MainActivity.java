/*
 * Hosts the launcher's main screen. Three bottom icons swap ServersFragment, SettingsFragment and
 * AboutFragment into R.id.fragment_place, and a server dialog can start the game activity.
 * onCreate asks for storage write permission on Android 6.0 and newer, and only a grant, or an
 * older platform, leads to setupButtons. The dialog field is shared by the server dialog and the
 * no-permission dialog and holds whichever was created last.
 */
package com.welrovan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.launcher.config.AppConstants;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.ServersFragment;
import app.ui.fragment.SettingsFragment;
import app.net.ApiClient;
import app.launcher.util.NetworkChecker;

import com.aries.core.GTASA;
import com.aries.game.R;

import i.i.a.t_2;

public class MainActivity extends AppCompatActivity {

    public AlertDialog dialog = null;

    /**
     * Each tab method gives its own icon the selected drawable and resets the other two to their
     * nav drawables, so only one looks active. replace then drops whatever fragment was shown, and
     * a new fragment is created on every tap, even on the current tab.
     */
    private void showPlayTab(ImageView playButton, ImageView settingsButton, ImageView donateButton, View v) {
        playButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        playButton.setImageResource(R.drawable.play);
        settingsButton.setImageResource(R.drawable.setting_nav);
        donateButton.setImageResource(R.drawable.icon_nav);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_place, new ServersFragment());
        transaction.commit();
    }

    private void showSettingsTab(ImageView settingsButton, ImageView playButton, ImageView donateButton, View v) {
        settingsButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        playButton.setImageResource(R.drawable.play_nav);
        settingsButton.setImageResource(R.drawable.setting);
        donateButton.setImageResource(R.drawable.icon_nav);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_place, new SettingsFragment());
        transaction.commit();
    }

    private void showDonateTab(ImageView donateButton, ImageView playButton, ImageView settingsButton, View v) {
        donateButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
        playButton.setImageResource(R.drawable.play_nav);
        settingsButton.setImageResource(R.drawable.setting_nav);
        donateButton.setImageResource(R.drawable.icon);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_place, new AboutFragment());
        transaction.commit();
    }

    /**
     * Dismisses whichever dialog the field holds at the time of the click.
     */
    private void onDialogCancel(View view) {
        dialog.dismiss();
    }

    private void onDialogAccept(View view) {
        dialog.dismiss();
        // This Intent carries no extras, so GTASA.applyLaunchIntent finds no address and only
        // calls setClientIp with null.
        startActivity(new Intent(this, GTASA.class));
    }

    /**
     * Sets the initial icons and wires the tabs. Online, the server list is shown. Offline,
     * installType is set to 1 and LoadActivity opens on top, without finishing this screen.
     */
    public void setupButtons() {
        ImageView playButton = findViewById(R.id.play_button);
        ImageView settingsButton = findViewById(R.id.settings_button);
        ImageView donateButton = findViewById(R.id.donate_button);

        playButton.setImageResource(R.drawable.play);
        settingsButton.setImageResource(R.drawable.setting_nav);
        donateButton.setImageResource(R.drawable.icon_nav);

        // Each listener passes the icons in the order its handler expects, with the tapped icon
        // first.
        playButton.setOnClickListener(v -> showPlayTab(playButton, settingsButton, donateButton, v));
        settingsButton.setOnClickListener(v -> showSettingsTab(settingsButton, playButton, donateButton, v));
        donateButton.setOnClickListener(v -> showDonateTab(donateButton, playButton, settingsButton, v));

        NetworkChecker networkChecker = new NetworkChecker();
        // When online, the servers tab is shown at once, which matches the play icon set as
        // selected above.
        if (networkChecker.isOnline()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.fragment_place, new ServersFragment());
            transaction.commit();
        } else {
            // LoadActivity's initViews stores this value under "load" before it starts its worker.
            AppConstants.installType = 1;
            Intent intent = new Intent(this, LoadActivity.class);
            startActivity(intent);
        }
    }

    /**
     * text fills the OnlineB view. The dialog is not cancelable, so back presses and outside taps
     * leave it open, and each of its two buttons dismisses it.
     */
    public void showServerDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_server, null);

        Button cancelButton = view.findViewById(R.id.ServerBCancel);
        Button acceptButton = view.findViewById(R.id.ServerBAccept);
        TextView onlineText = view.findViewById(R.id.OnlineB);
        onlineText.setText(text);
        cancelButton.setOnClickListener(v -> onDialogCancel(v));
        acceptButton.setOnClickListener(v -> onDialogAccept(v));

        builder.setView(view);
        dialog = builder.create();
        // The window background is made transparent, so only the inflated view is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ApiClient.getInstance(this);
        t_2.f(getApplication(), "YOUR_APP_KEY");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 200 must equal the value checked in onRequestPermissionsResult, or a
            // grant would fall into the dialog branch.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        } else {
            // Below Android 6.0 the permission is granted at install time, so the flag is set and
            // the tabs are wired directly.
            AppConstants.storagePermissionGranted = true;
            setupButtons();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200 && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setupButtons();
        } else {
            // The no_storage dialog replaces the dialog field and cannot be cancelled. Nothing in
            // this class dismisses it, so the tabs stay unwired.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.no_storage, null);
            builder.setView(view);
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
