/*
 * Drives ADManager through a fresh CoreActivity in each test and checks the exact UnitySendMessage
 * calls that Host.unity() recorded, in the form "AndroidPlugin.method(argument)".
 */
package com.obvalor.advertisement;

import static com.obvalor.playvegas.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvalor.playvegas.CoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ADManagerTest
{
    private ActivityController<CoreActivity> controller;
    private ADManager ads;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(CoreActivity.class).setup();
        ads = controller.get().create_ad_manager("app-id");
    }

    @Test
    public void rewardedVideoLoadsPlaysAndRewards()
    {
        // Before the main looper has run, loading fails with -1024 and nothing can be shown.
        ads.add_vungle_placement("REWARDED");
        ads.create_rewarded_video();
        assertEquals(Collections.singletonList("AndroidPlugin.rewarded_video_failed_to_load(-1024)"), unity());
        assertFalse(ads.show_rewarded_video());

        // After the looper runs, the next load reports loaded once per placement added, which is
        // twice here.
        shadowOf(Looper.getMainLooper()).idle();
        ads.add_vungle_placement("BONUS");
        ads.create_rewarded_video();
        assertEquals(Arrays.asList("AndroidPlugin.rewarded_video_failed_to_load(-1024)",
                "AndroidPlugin.rewarded_video_on_loaded()", "AndroidPlugin.rewarded_video_on_loaded()"), unity());
        assertTrue(ads.is_loaded_rewarded_video());

        assertTrue(ads.show_rewarded_video());
        // The closed message comes fourth, after the three above.
        assertEquals("AndroidPlugin.rewarded_video_on_closed()", unity().get(3));
        // Showing leaves the key "rewarded" on the activity and the video no longer loaded.
        assertEquals("rewarded", controller.get()._ad_reward_key);
        assertFalse(ads.is_loaded_rewarded_video());
    }

    @Test
    public void missingPlacementAndFailedLoadReportCodes()
    {
        // Loading with no placement reports -1024, and with an empty placement name -1023.
        shadowOf(Looper.getMainLooper()).idle();
        ads.create_rewarded_video();
        ads.add_vungle_placement("");
        ads.create_rewarded_video();
        assertEquals(Arrays.asList("AndroidPlugin.rewarded_video_failed_to_load(-1024)",
                "AndroidPlugin.rewarded_video_failed_to_load(-1023)"), unity());
    }

    @Test
    public void loadedMessageIsNotSentInBackground()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // A paused activity counts as being in the background, so the loaded message is held back
        // even though the video does load.
        controller.pause();
        ads.add_vungle_placement("REWARDED");
        ads.create_rewarded_video();
        assertTrue(unity().isEmpty());
        assertTrue(ads.is_loaded_rewarded_video());
    }
}
