/*
 * Checks that the manifest launches CoreActivity and that its life cycle sets the shared instance,
 * the notification channel and the background flag.
 */
package com.obvalor.playvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest
{
    @Test
    public void launchSetsInstanceChannelAndBackgroundState()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent has to resolve to CoreActivity, which shows the manifest points at
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CoreActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class, launch);
        // create alone is enough to set instance and to register the channel.
        CoreActivity activity = controller.create().get();
        assertSame(activity, CoreActivity.instance);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(CoreActivity._playvegas_notification_cahnnel_id));

        // The flag turns false on resume and back to true on pause.
        controller.start().resume();
        assertFalse(CoreActivity._in_background);
        controller.pause();
        assertTrue(CoreActivity._in_background);
    }
}
