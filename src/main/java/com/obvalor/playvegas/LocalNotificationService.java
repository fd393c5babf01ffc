/*
 * Broadcast receiver that copies title, msg and the optional img and act extras into a new intent
 * for LocalNotificationJobIntentService and enqueues it. No id extra is copied, so these
 * notifications always take the paths that do not use an id.
 */
package com.obvalor.playvegas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationService extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, LocalNotificationJobIntentService.class)
                .putExtra("title", intent.getStringExtra("title"))
                .putExtra("msg", intent.getStringExtra("msg"));

        if (intent.hasExtra("img") == true)
        {
            serviceIntent.putExtra("img", intent.getStringExtra("img"));
        }

        if (intent.hasExtra("act") == true)
        {
            serviceIntent.putExtra("act", intent.getStringExtra("act"));
        }

        LocalNotificationJobIntentService.enqueueWork(context, serviceIntent);
    }
}
