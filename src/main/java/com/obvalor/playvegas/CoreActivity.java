package com.obvalor.playvegas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obvalor.advertisement.ADManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's main activity. Unity's scripts call its public members and get answers back as
 * UnitySendMessage calls to the plug-in's game object.
 */
public class CoreActivity extends UnityPlayerActivity
{
    public static CoreActivity instance = null;

    /**
     * True whenever the activity is not resumed, also before it was ever created, so notifications
     * show only while the game is not in front.
     */
    public static boolean _in_background = true;

    public static int _playvegas_notification_id = 1;
    public static String _playvegas_notification_cahnnel_id = "notification_channel";

    private static final String UNITY_GAME_OBJECT = "AndroidPlugin";
    private static final String TAG = "CoreActivity";

    public boolean isDebug = false;

    /**
     * Unity reads the reward key when it handles rewarded_video_on_closed, and the push token
     * whenever it needs it.
     */
    public String _ad_reward_key = null;
    public String _push_token = null;

    private InAppPurchase _in_app_purchase = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        Helper.init_shared_preferences(getPreferences(Context.MODE_PRIVATE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(_playvegas_notification_cahnnel_id, "Notifications", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _in_background = false;
    }

    @Override
    protected void onPause()
    {
        _in_background = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_in_app_purchase == null || !_in_app_purchase.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (_in_app_purchase != null)
        {
            _in_app_purchase.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Unity calls add_vungle_placement, set_admob_ad_unit_id, create_rewarded_video,
     * is_loaded_rewarded_video and show_rewarded_video on the object it gets.
     */
    public ADManager create_ad_manager(String vungle_app_id)
    {
        return new ADManager(this, vungle_app_id);
    }

    /**
     * Unity calls purchase, query_purchased, peek_purchased, consume_purchased and product_info on
     * the object it gets.
     */
    public InAppPurchase create_in_app_purchase(String public_key)
    {
        _in_app_purchase = new IapPlayStore(public_key);
        return _in_app_purchase;
    }

    public void UnitySendMessage(String method, String msg)
    {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, msg);
    }

    public void SetAdRewardKey(String key)
    {
        _ad_reward_key = key;
    }

    public void SetPushToken(String token)
    {
        _push_token = token;
    }

    public void _Log(String msg)
    {
        if (isDebug)
        {
            Log.d(TAG, msg);
        }
    }
}
