/*
 * Shows download progress for a background LoadWork job and moves on to MainActivity once the
 * worker reports the game installed. onCreate asks for storage write permission on Android 6.0 and
 * newer. A grant, or an older platform, leads to initViews, which stores installType and calls
 * startLoadWork. The work's LiveData feeds onWorkProgress on the main thread, which updates the
 * bar and status text and clears the AppConstants load flags when an install flag arrives. A
 * refused permission leaves a dialog that cannot be cancelled.
 */
package com.welrovan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateCenteredRoundCornerProgressBar;
import com.aries.game.R;
import com.welrovan.work.LoadWork;

import h.h.e.k_2;

import app.launcher.config.AppConstants;
import app.launcher.util.LocalStorage;

public class LoadActivity extends AppCompatActivity {

    public RoundCornerProgressBar progressBar = null;
    public TextView statusText = null;
    public TextView messageText = null;
    public AlertDialog storageDialog = null;

    /**
     * Called on each WorkInfo change. Keys the worker has not set read as 0, false or null. A failed
     * load hands its error message on in the same keys, as its output.
     */
    private void onWorkProgress(WorkInfo info) {
        if (info == null) return;

        // getProgress only carries data while the work is running, which is why a failed run is
        // read from its output instead.
        Data progress = info.getState() == WorkInfo.State.FAILED ? info.getOutputData() : info.getProgress();
        int downloadProgress = progress.getInt("progress", 0);
        String downloadMsg = progress.getString("message");
        progress.getString("megabyte");
        boolean progressUnzip = progress.getBoolean("progress_unzip", false);
        boolean progressInstalledGame = progress.getBoolean("install_call_game", false);
        boolean progressInstalledLauncher = progress.getBoolean("install_call_launcher", false);

        // While unzipping, the bar is hidden but keeps its space, and the message is shown without
        // a percentage. Otherwise the percent is appended with no separator, so a message
        // "Downloading " with progress 42 shows "Downloading 42%".
        if (progressUnzip) {
            progressBar.setVisibility(View.INVISIBLE);
            if (downloadMsg != null) statusText.setText(downloadMsg);
        } else {
            progressBar.setProgress(downloadProgress);
            if (downloadMsg != null)
                statusText.setText(downloadMsg + downloadProgress + "%");
        }

        // The two install flags are checked separately, so if both are set, both handlers run.
        if (progressInstalledGame) {
            AppConstants.loadFinished = true;
            AppConstants.loadInProgress = false;
            openMainActivity();
        }

        if (progressInstalledLauncher) {
            AppConstants.loadFinished = true;
            AppConstants.loadInProgress = false;
            onLauncherInstalled();
        }
    }

    public void initViews() {
        statusText = findViewById(R.id.status);
        progressBar = findViewById(R.id.progress);
        IndeterminateCenteredRoundCornerProgressBar progressUnzip = findViewById(R.id.progressBarUnzip);

        messageText = findViewById(R.id.textLoad);
        messageText.setText(Html.fromHtml(
                "<font color='#f43360'>Example Project</font> - " +
                        "это проект открытых возможностей, " +
                        "с уникальными системами в игровом моде, " +
                        "опытными разработчиками " +
                        "и вежливыми Администраторами!"
        ));

        LocalStorage localStorage = new LocalStorage();
        // Stores the current installType under "load" before the worker is started.
        localStorage.saveInt(this, "load", AppConstants.installType);

        startLoadWork();
    }

    public void startLoadWork() {
        // Both flags are set before the request is enqueued, so any reader of AppConstants sees a
        // load in progress from this point on.
        AppConstants.loadInProgress = true;
        AppConstants.loadFinished = false;

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LoadWork.class).build();
        WorkManager.getInstance(this).enqueue(workRequest);
        // With this activity as the lifecycle owner, updates arrive only while it is started, and
        // the observer is dropped when it is destroyed. Each call enqueues a separate request.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(workRequest.getId())
                .observe(this, this::onWorkProgress);
    }

    /**
     * Left empty, so a launcher-installed report only clears the load flags.
     */
    public void onLauncherInstalled() {}

    /**
     * finish removes this screen, so pressing back in MainActivity does not return to the loader.
     */
    public void openMainActivity() {
        k_2.b(this).a();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // Below Android 6.0 the permission is granted at install time, so initViews runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.storagePermissionRequestCode);
        else {
            AppConstants.storagePermissionGranted = true;
            initViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted. That case, like a refusal,
        // shows the blocking dialog.
        if (requestCode == AppConstants.storagePermissionRequestCode && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            initViews();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.no_storage, null);
            builder.setView(view);
            storageDialog = builder.create();
            storageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            storageDialog.setCancelable(false);
            storageDialog.show();
        }
    }
}
