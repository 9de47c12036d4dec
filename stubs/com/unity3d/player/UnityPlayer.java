// Stand-in for Unity's player (the Unity engine is a host, not rebuilt here): it holds the current
// activity and logs, under the tag "Unity", each message that the game object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
