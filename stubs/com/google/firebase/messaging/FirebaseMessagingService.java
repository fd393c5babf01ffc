// Stand-in for the Firebase push client's messaging service: a plain Service whose
// onMessageReceived the push client calls with each data message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
