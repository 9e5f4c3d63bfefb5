// Stand-in for the Unity engine, which hosts the plug-in in a real game: only what the plug-in
// calls. UnitySendMessage logs each message instead of delivering it to a C# object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/**
	 * Null until the host sets it. Unity sets it itself.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
