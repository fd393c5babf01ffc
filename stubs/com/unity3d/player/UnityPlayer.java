// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs what it gets under the tag
// "Unity" as "gameObject.method(message)" instead of calling a C# script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
