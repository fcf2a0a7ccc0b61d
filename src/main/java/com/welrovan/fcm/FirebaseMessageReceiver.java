/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications that open MainActivity
 * when tapped. onMessageReceived reads both the data payload and the notification payload. For
 * each one it finds, it calls either showImageNotification or showTextNotification.
 * showImageNotification builds a custom layout whose icon is a bitmap fetched through Glide by
 * loadBitmap, and showTextNotification uses the standard title and text. Both show paths use the
 * channel id "web_app_channel", create that channel on Android O and later before posting, and
 * post under notification id 0, so each new push replaces the one shown before it.
 */
package com.welrovan.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.aries.game.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovan.activity.MainActivity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class FirebaseMessageReceiver  extends FirebaseMessagingService {
     @Override
     public void onMessageReceived(RemoteMessage remoteMessage) {
            // A data payload always takes the image path, even without an "image" key; in that
            // case imageUri is null and that null is what loadBitmap receives.
            if (remoteMessage.getData().size() > 0) {
                String title = remoteMessage.getData().get("title");
                String text = remoteMessage.getData().get("message");
                String imageUri = remoteMessage.getData().get("image");
                showImageNotification(title, text, imageUri);
            }
            // This is not an else branch, so a message carrying both a data and a notification
            // payload is shown twice. Because both posts use id 0, the second one replaces the
            // first.
            if (remoteMessage.getNotification() != null) {

                // Only a notification payload with an image URL gets the custom layout; otherwise
                // its title and body go to the plain text notification.
                if (remoteMessage.getNotification().getImageUrl() != null) {
                    showImageNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getImageUrl().toString()  );
                } else {
                    showTextNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody() );
                }

            }

     }
    /**
     * Fetches the image synchronously: submit starts a Glide load, and future.get blocks the
     * calling thread until the load ends. On interruption or a failed load the exception is
     * printed and null is returned, so callers must cope with a null bitmap.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try  {
            RequestBuilder<Bitmap> builder = Glide.with(this)
                    .asBitmap()
            ;
            builder.load(url);
            Future<Bitmap> future = builder.submit();
            bitmap = future.get();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Fills R.layout.notification with the title, the message and the bitmap from loadBitmap, so
     * building these views blocks until the image fetch finishes or fails.
     */
    public final RemoteViews createRemoteViews(String title, String text, String image) {
        RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
        notificationView.setTextViewText(R.id.title, title);
        notificationView.setTextViewText(R.id.message, text);
        notificationView.setImageViewBitmap(R.id.icon, loadBitmap(image));
        return notificationView;
    }
    public void showImageNotification(String title, String message, String image   ) {
        // CLEAR_TOP brings an existing MainActivity forward and drops activities above it instead
        // of stacking a new copy. FLAG_ONE_SHOT lets the pending intent be sent only once. Both
        // show methods use request code 0 with the same intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "web_app_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound( notificationSoundURI )
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        // JELLY_BEAN and later get the custom RemoteViews content; older releases fall back to the
        // standard title and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setContent( createRemoteViews(title, message , image  ) ) ;
        } else {
            notificationBuilder.setContentTitle( title );
            notificationBuilder.setContentText( message  );
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later a notification posted to a channel that does not exist is not shown.
        // Creating the channel again with the same id on every push keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("web_app_channel", "web_app", NotificationManager.IMPORTANCE_HIGH );
            // On O and later the channel's sound, not the builder's setSound, decides what plays,
            // so both are set to the default notification sound.
            channel.setSound( notificationSoundURI , null);
            notificationManager.createNotificationChannel( channel );
        }

        // Id 0 is shared with showTextNotification, so any notification from this class replaces
        // the one currently shown.
        notificationManager.notify(0, notificationBuilder.build());
    }




    /**
     * Uses the same intent, builder settings and channel as showImageNotification, but always the
     * standard title and text and no image fetch, so it never blocks on the network.
     */
    public void showTextNotification(String title, String message    ) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "web_app_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound( notificationSoundURI )
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                ;
        notificationBuilder.setContentTitle( title );
        notificationBuilder.setContentText( message  );
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("web_app_channel", "web_app", NotificationManager.IMPORTANCE_HIGH );
            channel.setSound( notificationSoundURI , null);
            notificationManager.createNotificationChannel( channel );
        }

        notificationManager.notify(0, notificationBuilder.build());
    }
}
