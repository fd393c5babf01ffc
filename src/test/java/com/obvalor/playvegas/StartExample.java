/*
 * Walks once through a game session under Robolectric, printing what each step returns instead of
 * asserting. It launches CoreActivity, then calls the Helper storage, checksum and JSON helpers,
 * the ad manager, and in-app purchase against a billing service whose catalogue holds two
 * products. Last it pauses the game, feeds a push and a token refresh, and prints the messages
 * Host gathered for Unity and each posted notification.
 */
package com.obvalor.playvegas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.obvalor.advertisement.ADManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: Android launches CoreActivity, then this plays Unity's scripts calling the plug-in,
 * and prints what reaches Unity and the notifications posted. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // Launching with the package's launch intent runs CoreActivity as the app's entry point;
        // setup() carries it to resumed.
        ActivityController<CoreActivity> game = Robolectric.buildActivity(CoreActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        CoreActivity activity = game.get();
        System.out.println("launched " + CoreActivity.instance.getLocalClassName());

        Helper.save("coins", "100");
        System.out.println("load(coins) = " + Helper.load("coins"));
        System.out.print("md5_checksum = " + Helper.md5_checksum(Collections.singletonMap("coins", "100")));
        System.out.println("jsonStringToHashMap = " + Helper.jsonStringToHashMap("{\"level\":3,\"items\":[\"gem\"]}"));

        ADManager ads = activity.create_ad_manager("example-app-id");
        ads.add_vungle_placement("REWARDED");
        // Runs callbacks posted to the main looper, as Vungle.init posts its success, so the SDK
        // counts as initialized before the rewarded video is loaded; Vungle.loadAd refuses a load
        // before that.
        shadowOf(Looper.getMainLooper()).idle();
        ads.create_rewarded_video();
        // Here playAd plays a loaded placement once to its end and reports it completed.
        System.out.println("show_rewarded_video = " + ads.show_rewarded_video() + ", reward key = " + activity._ad_reward_key);

        // The Play Store's part: its billing service, with a catalogue of two products.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingService(
                        "{\"productId\":\"coins_100\",\"price\":\"$0.99\",\"title\":\"100 coins\"}",
                        "{\"productId\":\"coins_500\",\"price\":\"$3.99\",\"title\":\"500 coins\"}"));
        InAppPurchase iap = activity.create_in_app_purchase("the game's public key");
        // Lets the queued service connection reach the purchase helper before product_info asks
        // for details.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("product_info(coins_500) = " + iap.product_info("coins_500"));
        // getBuyIntent answers RESULT_ERROR here and getPurchases returns empty lists, so neither
        // call yields an owned product.
        iap.purchase("coins_100");
        iap.query_purchased();
        Host.awaitUnity(4);

        // The push client's part, while the game is in the background.
        game.pause();
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Daily bonus");
        data.put("msg", "Your free spins are waiting");
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Host.runEnqueuedWork();
        // The refreshed token goes to the activity's _push_token while CoreActivity.instance is
        // set.
        Robolectric.buildService(FIIDService.class).create().get().onTokenRefresh();
        System.out.println("push token = " + activity._push_token);

        for (String message : Host.unity())
        {
            System.out.println("Unity got " + message);
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
        {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
