package com.obvalor.playvegas;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The parts that Android and Unity play around the plug-in under Robolectric: what reached Unity,
 * and the OS running the work that was enqueued for the job service.
 */
public class Host
{
    /** Robolectric's JobScheduler drops the work of an enqueued job; this one keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        static final List<Intent> work = new ArrayList<Intent>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item)
        {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** Runs the enqueued work in the job service, as the OS would. */
    public static void runEnqueuedWork()
    {
        LocalNotificationJobIntentService service = Robolectric.buildService(LocalNotificationJobIntentService.class).create().get();
        while (!RecordingJobScheduler.work.isEmpty())
        {
            service.onHandleWork(RecordingJobScheduler.work.remove(0));
        }
    }

    /** The UnitySendMessage calls so far, as "gameObject.method(message)". */
    public static List<String> unity()
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets the main looper run until done holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run until Unity has got count messages. */
    public static List<String> awaitUnity(int count) throws InterruptedException
    {
        idleUntil(() -> unity().size() >= count);
        return unity();
    }
}
