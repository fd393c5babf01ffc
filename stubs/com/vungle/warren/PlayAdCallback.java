// Stand-in for the Vungle ad network SDK's play callback.
package com.vungle.warren;

public interface PlayAdCallback
{
    void onAdStart(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onError(String id, Throwable throwable);
}
