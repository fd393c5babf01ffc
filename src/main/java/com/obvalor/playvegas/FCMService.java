/*
 * Turns each incoming Firebase data message into a local notification. It copies the payload into
 * an Intent and hands that Intent to LocalNotificationJobIntentService, which builds and posts the
 * notification.
 */
package com.obvalor.playvegas;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> params = remoteMessage.getData();

        Intent intent = new Intent(this, LocalNotificationJobIntentService.class)
                .putExtra("title", params.get("title").toString())
                .putExtra("msg", params.get("msg").toString());
    
        // img and act are optional. When either key is absent, its extra stays unset, hasExtra is
        // false in the job service, and the notification has no picture or action.
        if(params.containsKey("img"))
        {
            intent.putExtra("img", params.get("img").toString());
        }
        if(params.containsKey("act"))
        {
            intent.putExtra("act", params.get("act").toString());
        }
        LocalNotificationJobIntentService.enqueueWork(this, intent);
    }
}
