// Stand-in for Unity's player, the engine that hosts this plug-in and is not rebuilt here. Each
// message sent to the game is written as one line in the Android log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Unity delivers this to the named object's method; this stub only logs it.
        Log.i(LOG_TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
