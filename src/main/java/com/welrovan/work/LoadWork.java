/*
 * Runs a WorkManager job that downloads and unpacks game files as a chain of numbered stages,
 * chosen by AppConstants.installType 1, 2 or 3. doWork starts stage 0. Each stage then starts the
 * next by calling the same start method with stage + 1: the download listener does this when a
 * file completes, and the extraction thread does it when 7z returns 0. Progress, the stage
 * message, byte counts and the final install request reach observers through setProgressAsync,
 * while a notification with id 1002 shows the current stage. doWork spins until
 * AppConstants.loadFinished becomes true; in this class that happens on a download error, a failed
 * unpack, or onStopped.
 */
package com.welrovan.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.archive.ArchiveCommand;
import app.launcher.config.AppConstants;

import com.hzy.libp7zip.P7ZipApi;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.text.DecimalFormat;

public class LoadWork extends Worker {

    /**
     * Kept for building notifications, resolving the download directory and creating intents.
     */
    public Context context;
    public PendingIntent pendingIntent;
    public Intent intent;
    /**
     * Created lazily by showProgressNotification; buildForegroundInfo uses it without a null
     * check, so a stage notification must have been shown first.
     */
    public NotificationManager notificationManager = null;
    /**
     * Index of the current stage in the chain for the active installType; the completed callback
     * and the extraction thread read it to start stage + 1.
     */
    public int stage = 0;
    /**
     * Id returned by the most recently started download task; onStopped pauses it.
     */
    public int downloadId = 0;
    /**
     * Replaced on every showProgressNotification call. buildForegroundInfo only changes its
     * progress, so the title stays the current stage's message.
     */
    public NotificationCompat.Builder notificationBuilder;
    // Set by a failed download or unpack, which ends the load; doWork hands it to the load screen.
    public String errorMessage = null;

    public LoadWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

    }

    /**
     * Sets a determinate progress out of 100 on the shared builder, reposts the notification under
     * id 1002, and wraps that same notification for setForegroundAsync, so the foreground entry
     * and the posted one coincide. It needs showProgressNotification to have run, since both
     * notificationBuilder and notificationManager are null before then.
     */
    public final ForegroundInfo buildForegroundInfo(int progress   ){
        notificationBuilder.setProgress(100, progress, false);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(1002, notification);
        return new ForegroundInfo(1002, notification);
    }
    /**
     * Builds a fresh ongoing notification titled with message and posts it under id 1002,
     * replacing whatever the previous stage showed.
     */
    public void showProgressNotification(String message) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        String channelId = "my_package_channel_1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =  notificationManager.getNotificationChannel(channelId);
            // The channel is only created when missing; an existing channel keeps its current
            // settings and is not reconfigured here.
            if(channel == null)
            {
                // The user-visible name of the channel.
                CharSequence name = "my_package_channel";
                // The user-visible description of the channel.
                String description = "my_package_first_channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(channelId, name, importance);
                // Configure the notification channel.
                channel.setDescription(description);
                channel.enableVibration(false);
                channel.setLightColor(Color.GREEN);
                // This overrides the HIGH importance passed to the constructor, so the channel is
                // created with DEFAULT importance.
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                channel.setVibrationPattern(new long[]{0});
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context,channelId);
            //Set Intention
            intent = new Intent(context, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            notificationBuilder.setContentTitle(  message )
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setVibrate(new long[]{0})
                    .setContentText("")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker( message )
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
            ;
        }else{
            // Before O there are no channels, so the builder takes no channel id and the priority
            // is set on the notification itself.
            notificationBuilder = new NotificationCompat.Builder(context);

            //Set Intention
            intent = new Intent(context, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            notificationBuilder.setContentTitle(  message )
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setVibrate(new long[]{0})
                    .setContentText("")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker( message )
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            ;
        }

        Notification notification = notificationBuilder.build();
        notificationManager.notify(1002, notification);
    }
    /**
     * Scans the units from TB down to B and formats with the first unit the size reaches. For
     * example, 1,572,864 bytes is below 1 << 30 but not below 1 << 20, so it is divided by
     * 1,048,576 and becomes "1.5 MB". Sizes below 1 throw; any size of 1 or more reaches at least
     * the B unit, so the result is never null.
     */
    public static String formatFileSize(long fileSize) {
        long[] fileSizeUnits = {
                1L << 40,
                1L << 30,
                1L << 20,
                1L << 10,
                1L
        };

        String[] fileSizeUnitNames = {
                "TB",
                "GB",
                "MB",
                "KB",
                "B"
        };

        if (fileSize < 1) {
            throw new IllegalArgumentException("Invalid file size: " + fileSize);
        }

        String result = null;
        for (int unitIndex = 0; unitIndex < fileSizeUnits.length; unitIndex++) {
            if (fileSize >= fileSizeUnits[unitIndex]) {
                long unit = fileSizeUnits[unitIndex];
                String unitName = fileSizeUnitNames[unitIndex];
                result = formatSize(fileSize, unit, unitName);
                break;
            }
        }
        return result;
    }

    /**
     * For unit 1 the byte count is used as is. The pattern gives grouping and at most one decimal:
     * 1536 with unit 1024 gives "1.5 KB", and 512 with unit 1 gives "512 B". Separator characters
     * follow the default locale.
     */
    public static String formatSize(long fileSize, long unit, String unitName) {
        double fileSizeInUnits = fileSize;

        if (unit > 1) {
            fileSizeInUnits = fileSize / (double) unit;
        }

        return new DecimalFormat("#,##0.#").format(fileSizeInUnits) + " " + unitName;
    }

    @Override
    public Result doWork() {
        // With loadInProgress false nothing starts and the worker returns at once; errorMessage is
        // still null then, so the result is success.
        if(AppConstants.loadInProgress) {
            // Every run starts the chain from its first stage and forgets the previous task id.
            stage = 0;
            downloadId = 0;
            setProgressAsync(new Data.Builder().putString("message", "Подготовка к загрузке...").build());

            // An installType other than 1, 2 or 3 starts no stage, and the loop below still waits
            // for loadFinished.
            if (AppConstants.installType == 1) //Lite
            { startLiteDownload(stage); }
            else if (AppConstants.installType == 2) //Full
            { startFullDownload(stage); }
            else if( (AppConstants.installType == 3) )
            { //Extras
                startExtrasDownload(stage);
            }
            // Keep the worker alive until the download is stopped
            while (!AppConstants.loadFinished) { }
        }
        // An error from either a download or an unpack becomes a failure Result whose output holds
        // the message and progress_unzip set to true.
        if (errorMessage != null) {
            return Result.failure(new Data.Builder().putString("message", errorMessage).putBoolean("progress_unzip", true).build());
        }
        return Result.success();
    }
    /**
     * Builds, but does not start, a task that saves fromUrl to toFile; the listener connects the
     * task to this worker's progress reports and to the stage chain.
     */
    public final BaseDownloadTask createDownloadTask(String fromUrl, String toFile, String msgNotification) {
        BaseDownloadTask task = FileDownloader.getImpl().create(fromUrl);
        task.setPath(toFile, false);
        task.setCallbackProgressTimes( 300 );//300
        task.setMinIntervalUpdateSpeed( 400 );//400
        task.setListener(new FileDownloadSampleListener() {
            @Override
            public void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.pending(task, soFarBytes, totalBytes);
            }

            @Override
            public void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                // Callbacks with no bytes yet or an unknown total are skipped, which also keeps
                // formatFileSize from throwing on 0.
                if (soFarBytes > 0 && totalBytes > 0) {
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. The int cast truncates, so
                    // 99.9% reports 99.
                    int progressPercentage = (int) (((double) soFarBytes / totalBytes) * 100);
                    setForegroundAsync( buildForegroundInfo(progressPercentage));
                    setProgressAsync(new Data.Builder()
                            .putInt("progress", progressPercentage)
                            .putString("message", msgNotification)
                            .putString("megabyte", formatFileSize(soFarBytes) + " из " + formatFileSize(totalBytes))
                            .build()
                    );
                }
            }

            @Override
            public void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);
            }

            @Override
            public void completed(final BaseDownloadTask task) {
                super.completed(task);
                // Here stage still holds the stage whose download just finished, so the chain
                // moves to the next stage of the same installType.
                if (AppConstants.installType == 1) //Lite
                    { startLiteDownload(stage + 1); }
                else
                if (AppConstants.installType == 2) //Full
                    { startFullDownload(stage + 1); }
                else
                if( (AppConstants.installType == 3) )//Extras
                    { startExtrasDownload(stage + 1); }
            }

            @Override
            public void error(final BaseDownloadTask task, final Throwable e) {
                super.error(task, e);
                // Stores the message and sets loadFinished, so doWork's loop ends with a failure
                // and no later stage starts.
                errorMessage = "ERROR: " + e.getMessage();
                AppConstants.loadFinished = true;
            }

            @Override
            public void connected(final BaseDownloadTask task, final String etag, final boolean isContinue, final int soFarBytes, final int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            public void warn(final BaseDownloadTask task) {
                super.warn(task);

            }
        });
        return task;
    }
    /**
     * Shows the new stage's notification first, then starts the task unless the worker was
     * stopped. start returns the id kept in downloadId for onStopped.
     */
    public void downloadFile(String fromUrl , String toFile , String msgNotification ) {
        showProgressNotification(msgNotification);
        if (!isStopped() ) {
            downloadId = createDownloadTask(fromUrl , toFile , msgNotification).start();
        }
    }
    @Override
    public void onStopped() {
        super.onStopped();
        // Pauses the tracked task and then every other running download, and sets loadFinished so
        // doWork's loop exits.
        FileDownloader.getImpl().pause(downloadId);
        FileDownloader.getImpl().pauseAll();
        AppConstants.loadFinished = true;
        AppConstants.loadInProgress = false;
    }


    /**
     * Reports 0% with progress_unzip true, then runs the 7z command on a new thread so this call
     * returns at once. A nonzero exit code stores an error naming archiveName and ends the load;
     * an exit code of 0 starts stage + 1.
     */
    public final void extractArchive(String archivePath, String destinationPath, String message,String archiveName) {
        setProgressAsync(new Data.Builder()
                .putInt("progress", 0)
                .putString("message", message)
                .putBoolean("progress_unzip", true)
                .build()
        );
        showProgressNotification(message);
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (P7ZipApi.executeCommand(ArchiveCommand.buildExtractCommand(archivePath, destinationPath)) != 0) {
                    errorMessage = "ERROR: " + archiveName;
                    AppConstants.loadFinished = true;
                    return;
                }
                if (AppConstants.installType == 1)
                {
                    startLiteDownload(stage + 1);
                } else
                if (AppConstants.installType == 2) {
                    startFullDownload(stage + 1);
                }else
                if( (AppConstants.installType == 3) ){
                    startExtrasDownload(stage + 1);
                }
            }
        };
        thread.start();
    }

    /**
     * Extras chain: stage 0 downloads samp-extras.7z into the app's downloads directory, stage 1
     * unpacks it under the external storage Android directory, and stage 2 asks observers to
     * install. Any other stage does nothing.
     */
    public final void startExtrasDownload(int stage) {
        this.stage=stage;
        switch (stage) {
            case 0:
                String url = AppConstants.extrasUrl;
                String myFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String msg = "Скачивание доп.файлов ";
                downloadFile(url,myFile,msg);
                break;
            case 1:
                //Extract extras
                String extraPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String resPathRoot = Environment.getExternalStorageDirectory() + "/Android/";
                String extrasInstallMsg = "Распаковка доп.файлов ";
                extractArchive( extraPath, resPathRoot, extrasInstallMsg,"samp-extras.7z"  );
                break;
            case 2:
                // A stopped worker sends no install request.
                if (!isStopped()) {
                    //Install Game
                    setProgressAsync(new Data.Builder()
                            .putBoolean("install_call_game", true)
                            .putBoolean("progress_unzip", true)
                            .build()
                    );
                }
                break;
        }
    }

    /**
     * Full chain: client.apk, the full cache and the extras are downloaded in stages 0 to 2, then
     * the cache and the extras are unpacked in stages 3 and 4, and stage 5 asks observers to
     * install. Every download ends before the first unpack, so all files must fit in storage at
     * once.
     */
    public final void startFullDownload(int stage) {
        this.stage=stage;
        switch (stage) {
            case 0:
                //Client full
                String url = AppConstants.clientUrl;
                String myFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk";
                String msg = "Скачивание клиента ";
                downloadFile(url,myFile,msg);
                break;
            case 1:
                //Cache Pack Full
                String urlFull = AppConstants.fullCacheUrl;
                String myFileFull = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-full.7z";
                String msgFull = "Скачивание кэша ";
                downloadFile(urlFull,myFileFull,msgFull);
                break;
            case 2:
                //Extras
                String urlExtras = AppConstants.extrasUrl;
                String myFileExtras = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String msgExtras = "Скачивание доп.файлов ";
                downloadFile(urlExtras,myFileExtras,msgExtras);
                break;
            case 3:
                //Extract cache
                String extractPathFull = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-full.7z";
                String resPathRootFull = Environment.getExternalStorageDirectory() + "/Android/";
                String extractMsgFull = "Распаковка кэша[1/2]";
                extractArchive( extractPathFull, resPathRootFull, extractMsgFull,"samp-cache-full.7z");
                break;
            case 4:
                //Extract extras
                String extraPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String resPathRoot = Environment.getExternalStorageDirectory() + "/Android/";
                String extrasInstallMsg = "Распаковка доп.файлов[2/2]";
                extractArchive( extraPath, resPathRoot, extrasInstallMsg,"samp-extras.7z");
                break;
            case 5:
                if (!isStopped()) {
                    //Install Game
                    setProgressAsync(new Data.Builder()
                            .putBoolean("install_call_game", true)
                            .putBoolean("progress_unzip", true)
                            .build()
                    );
                }
                break;
        }
    }

    /**
     * Lite chain: the lite cache and the extras are downloaded in stages 0 and 1, unpacked in
     * stages 2 and 3, and stage 4 asks observers to install.
     */
    public final void startLiteDownload( int stage   ) {
        this.stage=stage;
        switch (stage) {
            case 0:
                //Cache Pack Lite
                String urlLite = AppConstants.liteCacheUrl;
                String myFileLite = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-lite.7z";
                String msgLite = "Скачивание кэша ";
                downloadFile(urlLite,myFileLite,msgLite);
                break;
            case 1://Extras
                String url = AppConstants.extrasUrl;
                String myFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String msg = "Скачивание доп.файлов ";
                downloadFile(url,myFile,msg);
                break;
            case 2:
                //Extract cache
                String extractPathLite = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-lite.7z";
                String resPathRootLite = Environment.getExternalStorageDirectory() + "/Android/";
                String extractMsgLite = "Распаковка кэша[1/2]";
                extractArchive( extractPathLite, resPathRootLite, extractMsgLite,"samp-cache-lite.7z");
                break;
            case 3:
                //Extract extras
                String extraPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                String resPathRoot = Environment.getExternalStorageDirectory() + "/Android/";
                String extrasInstallMsg = "Распаковка доп.файлов[2/2]";
                extractArchive( extraPath, resPathRoot, extrasInstallMsg,"samp-extras.7z");
                break;
            case 4:
                // As in the other chains, nothing is requested once the worker has been stopped.
                if (!isStopped()) {
                    //Install Game
                    setProgressAsync(new Data.Builder()
                            .putBoolean("install_call_game", true)
                            .putBoolean("progress_unzip", true)
                            .build()
                    );
                }
        }
    }
}
