// Stand-in for the Vungle ad network SDK's load callback.
package com.vungle.warren;

public interface LoadAdCallback
{
    void onAdLoad(String id);

    void onError(String id, Throwable throwable);
}
