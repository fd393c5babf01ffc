/*
 * Drives the plug-in's push, local-notification and token services under Robolectric and checks
 * what reaches the NotificationManager shadow. Each test starts from a launched CoreActivity and a
 * local HTTP server that makes PNG pictures of any requested size, counting requests in downloads.
 * Tests pause the activity before expecting a notification, because a resumed activity gets none.
 * push feeds a data map to a fresh FCMService and then runs the enqueued work, so the assertions
 * that follow see the posted result.
 */
package com.obvalor.playvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private Context app;
    private NotificationManager manager;
    private ActivityController<CoreActivity> controller;
    private HttpServer server;
    /**
     * Bumped on the server's dispatcher thread and read on the test thread, hence atomic; every
     * request adds one, a cut one too.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    @Before
    public void launch() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // setup() takes the activity through create, start and resume, so it counts as in the
        // foreground until a test pauses it.
        controller = Robolectric.buildActivity(CoreActivity.class).setup();

        // Serves /W/H as a PNG picture of W x H pixels; /W/H/cut breaks off after half of it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Path /720/350 splits into "", "720", "350", so size[1] and size[2] are width and height;
        // a fourth part such as "cut" picks the broken reply.
        server.createContext("/", exchange -> {
            String[] size = exchange.getRequestURI().getPath().split("/");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(size[1]), Integer.parseInt(size[2]), BufferedImage.TYPE_INT_RGB), "png", png);
            downloads.incrementAndGet();
            if (size.length > 3)
            {
                // A length of 0 sends the body chunked, so the headers don't reveal that only half
                // arrives; the thrown exception then leaves the reply unfinished.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(png.toByteArray(), 0, png.size() / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Takes alternating keys and values, e.g. push("title", "Bonus", "msg", "Spin now") gives
     * {title=Bonus, msg=Spin now}; an odd count throws on the last key.
     */
    private void push(String... keysAndValues)
    {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Host.runEnqueuedWork();
    }

    private String url(int width, int height)
    {
        // Reads the real port, since the server was bound to port 0 and was given a free one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + width + "/" + height;
    }

    @Test
    public void pushMessageNotifiesOnlyInBackground()
    {
        // The activity is still resumed here, so this push must post nothing.
        push("title", "Bonus", "msg", "Spin now");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        controller.pause();
        push("title", "Bonus", "msg", "Spin now");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Bonus", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CoreActivity._playvegas_notification_cahnnel_id, posted.get(0).getChannelId());
    }

    @Test
    public void pictureIsCachedAndPicksItsStyle() throws Exception
    {
        controller.pause();
        push("title", "Jackpot", "msg", "Wide", "img", url(720, 350));
        // Same URL twice: the second push must read the picture from the cache file named by the
        // URL's hash key, leaving the download count at 1.
        push("title", "Jackpot", "msg", "Wide", "img", url(720, 350));
        assertEquals(1, downloads.get());
        assertTrue(new File(app.getExternalCacheDir(), "tex/" + Helper.GetHashKeyByUniqueValue(url(720, 350))).exists());
        List<Notification> wide = shadowOf(manager).getAllNotifications();
        assertEquals(2, wide.size());
        for (Notification picture : wide)
        {
            // 720 x 350 is wider than tall and is shown as a big picture.
            assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        }

        // Clearing first makes the tall notification the only one, at index 0.
        manager.cancelAll();
        push("title", "Jackpot", "msg", "Tall", "img", url(100, 200));
        Notification tall = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.layout.notify_layout, tall.contentView.getLayoutId());
        // Inflating the RemoteViews shows the custom layout carries title, message and the
        // 200-pixel-high picture from the 100 x 200 download.
        View view = tall.contentView.apply(app, new FrameLayout(app));
        assertEquals("Jackpot", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Tall", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(200, ((ImageView) view.findViewById(R.id.bgimage)).getDrawable().getIntrinsicHeight());

        String cut = url(720, 350) + "/cut";
        // The cut reply delivers half a PNG and then fails, so the load gives null and must not
        // leave a partial file in the cache.
        assertNull(Helper.LoadFromCacheOrDownload(app, cut));
        assertFalse(new File(app.getExternalCacheDir(), "tex/" + Helper.GetHashKeyByUniqueValue(cut)).exists());
    }

    @Test
    public void broadcastAndIdNotify()
    {
        controller.pause();
        app.sendBroadcast(new Intent(app, LocalNotificationService.class).putExtra("title", "Daily").putExtra("msg", "Come back"));
        // Delivers the broadcast queued on the main looper before the work it enqueues is run.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runEnqueuedWork();
        assertEquals("Daily", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With an id extra the notification is posted under that id, so it is fetched by 42.
        LocalNotificationJobIntentService.enqueueWork(app, new Intent().putExtra("id", 42).putExtra("title", "Gift").putExtra("msg", "Open it"));
        Host.runEnqueuedWork();
        assertEquals("Gift", shadowOf(manager).getNotification(42).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tokenRefreshReachesTheActivityWhenThereIsOne()
    {
        Robolectric.buildService(FIIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, controller.get()._push_token);

        // With no activity, the refresh must neither throw nor bring an instance back.
        CoreActivity.instance = null;
        Robolectric.buildService(FIIDService.class).create().get().onTokenRefresh();
        assertNull(CoreActivity.instance);
    }
}
