// Stand-in for Unity's player, which is not rebuilt here: it holds the current activity and logs
// each UnitySendMessage under the tag "Unity" so a run shows it. The game's Unity build brings the
// real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
