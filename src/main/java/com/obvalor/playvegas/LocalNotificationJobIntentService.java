/*
 * Builds and posts notifications on a background thread from Intents queued by the Firebase
 * message service and the local notification receiver. onHandleWork reads the optional extras and
 * chooses one of three NotificationGenerator calls depending on which extras are present.
 */
package com.obvalor.playvegas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.JobIntentService;

public class LocalNotificationJobIntentService extends JobIntentService
{
    /**
     * One job ID for every enqueue of this service class, as JobIntentService requires.
     */
    private static final int JOB_ID = 130203;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, LocalNotificationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        // -1 marks that no id extra was given. An id extra selects the id-based notification, and
        // any image is skipped.
        int notification_id = -1;
        if(intent.hasExtra("id") == true)
        {
            notification_id = intent.getIntExtra("id", 0);
        }

        String title = null;
        if(intent.hasExtra("title") == true)
        {
            title = intent.getStringExtra("title");
        }

        String msg = null;
        if(intent.hasExtra("msg") == true)
        {
            msg = intent.getStringExtra("msg");
        }

        String url_img = null;
        if (intent.hasExtra("img") == true)
        {
            url_img = intent.getStringExtra("img");
        }

        String action = null;
        if (intent.hasExtra("act") == true)
        {
            action = intent.getStringExtra("act");
        }

        Bitmap big_picture = null;

        // An explicit id wins, then an image URL, then a plain notification. The image download
        // runs on the job's background thread, and a null bitmap from a failed download is still
        // passed on.
        if(notification_id != -1)
        {
            NotificationGenerator.create_notification(this, notification_id, title, msg, action);
        }
        else if(url_img != null)
        {
            big_picture = Helper.LoadFromCacheOrDownload(this, url_img);
        
            NotificationGenerator.create_notification(this, title, msg, big_picture, action);
        }
        else
        {
            NotificationGenerator.create_notification(this, title, msg, null, action);
        }
    }
}
