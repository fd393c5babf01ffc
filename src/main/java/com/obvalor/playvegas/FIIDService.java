/*
 * Passes a refreshed Firebase instance ID token to the running CoreActivity. When no activity
 * instance exists, this method does not pass the token on.
 */
package com.obvalor.playvegas;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FIIDService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh() 
    {
        String token = FirebaseInstanceId.getInstance().getToken();

        if(CoreActivity.instance != null)
        {
            CoreActivity.instance.SetPushToken(token);
        }
    }
}
