// Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity): a plain
// Activity, so that the plug-in's CoreActivity can run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
