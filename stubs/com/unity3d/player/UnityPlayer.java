// Stand-in for the Unity engine's UnityPlayer, which no registry serves: the one who plays the host
// sets currentActivity, and each message to the game is written to the Android log under "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Only logs; Unity's own UnitySendMessage delivers the message to the named GameObject.
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
