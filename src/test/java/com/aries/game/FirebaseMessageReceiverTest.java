/*
 * Checks that FirebaseMessageReceiver turns both data messages and notification messages into a
 * posted notification. With an image URL it posts a custom layout holding the title, the message
 * and the downloaded image; without one it posts a plain text notification. Each test serves the
 * launcher icon from a temporary folder through ApiServer and builds the message as an Intent
 * whose extras are alternating key and value strings. It then runs handleIntent on its own thread
 * and reads notification 0 through Robolectric's NotificationManager shadow.
 */
package com.aries.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.welrovan.activity.MainActivity;
import com.welrovan.fcm.FirebaseMessageReceiver;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer images;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        File dir = folder.newFolder();
        // Gives the server a real PNG to hand out as push.png; missing.png is never written, so
        // requests for it fail.
        Files.copy(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath(), new File(dir, "push.png").toPath());
        images = new ApiServer(dir);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp; each test gets a fresh one on a new folder.
        images.stop();
    }

    /** Hands the service a message as the messaging client does: on a background thread. */
    private Notification deliver(String... extras) {
        FirebaseMessageReceiver service = Robolectric.buildService(FirebaseMessageReceiver.class).create().get();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in pairs, key then value, so an odd count would read past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // waitFor keeps running the main looper meanwhile, so anything the receiver posts to the
        // main thread still runs; the wait gives up after 20 seconds.
        Thread client = new Thread(() -> service.handleIntent(intent));
        client.start();
        Host.waitFor(() -> !client.isAlive(), 20);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver must post under id 0; otherwise getNotification returns null and the checks
        // below throw.
        Notification notification = shadowOf(manager).getNotification(0);
        // Every kind of message must use the same channel and the launcher's small icon, and must
        // carry a content intent that opens MainActivity.
        assertEquals("web_app_channel", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    /** The image notification's own layout, as the system draws it: title, message and bitmap. */
    private static View content(Notification notification) {
        // apply inflates the remote layout into a throwaway FrameLayout, so the test reads real
        // views as they would be drawn.
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dataMessagePostsAnImageNotification() {
        // Data messages use the plain keys title, message and image.
        View view = content(deliver("title", "Турнир", "message", "Сегодня в 20:00", "image", images.baseUrl() + "push.png"));
        assertEquals("Турнир", text(view, R.id.title));
        assertEquals("Сегодня в 20:00", text(view, R.id.message));
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable();
        // The width ties the shown bitmap to the served PNG itself, not just to some bitmap.
        assertEquals(48, icon.getBitmap().getWidth());
    }

    @Test
    public void notificationWithImagePostsAnImageNotification() {
        // The gcm.n. keys, with gcm.n.e set to 1, are how the messaging library packs a
        // notification message into the Intent, so this covers the receiver's other path.
        View view = content(deliver("gcm.n.e", "1", "gcm.n.title", "Обновление", "gcm.n.body", "Версия 2",
                "gcm.n.image", images.baseUrl() + "push.png"));
        assertEquals("Обновление", text(view, R.id.title));
        assertEquals("Версия 2", text(view, R.id.message));
        assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getBitmap());
    }

    @Test
    public void imageThatCannotLoadStillPostsTheNotification() {
        // The download fails because missing.png was never written; the layout is still posted,
        // and its drawable holds no bitmap.
        View view = content(deliver("title", "Без картинки", "message", "текст", "image", images.baseUrl() + "missing.png"));
        assertEquals("Без картинки", text(view, R.id.title));
        assertNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getBitmap());
    }

    @Test
    public void notificationWithoutImagePostsATextNotification() {
        Notification notification = deliver("gcm.n.e", "1", "gcm.n.title", "Сервер", "gcm.n.body", "Перезапуск");
        // With no image there is no custom content view; the title and text sit in the standard
        // notification extras instead.
        assertNull(notification.contentView);
        assertEquals("Сервер", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Перезапуск", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
