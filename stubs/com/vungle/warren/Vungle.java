// Stand-in for the Vungle ad network SDK (com.vungle.warren.Vungle): no ads are fetched or shown.
// init succeeds later on the main looper; loadAd makes a placement playable; playAd plays it once
// to its end, after which it must be loaded again.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Vungle
{
    private static boolean initialized = false;
    private static final Set<String> loaded = new HashSet<String>();

    public static void init(String appId, Context context, final InitCallback callback)
    {
        initialized = false;
        loaded.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static boolean canPlayAd(String id)
    {
        return loaded.contains(id);
    }

    public static void loadAd(String id, LoadAdCallback callback)
    {
        if (!initialized || id == null || id.isEmpty())
        {
            callback.onError(id, new IllegalStateException("cannot load placement " + id));
            return;
        }
        loaded.add(id);
        callback.onAdLoad(id);
    }

    public static void playAd(String id, AdConfig config, PlayAdCallback callback)
    {
        if (!loaded.remove(id))
        {
            callback.onError(id, new IllegalStateException("placement not loaded " + id));
            return;
        }
        callback.onAdStart(id);
        callback.onAdEnd(id, true, false);
    }
}
