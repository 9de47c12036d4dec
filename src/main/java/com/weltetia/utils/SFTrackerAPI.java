/*
 * Static bridge that Unity calls to drive a tracker library: it initializes the library with the
 * current Unity activity, reports a purchase receipt and signature, and reports the first
 * completed level. Both report calls are posted to the UI thread before they reach the tracker
 * engine. The purchase result returns to Unity through a callback that messages a caller-named
 * object and method.
 */
package com.weltetia.utils;

import android.util.Log;

import app.mobile.tracker.listeners.PurchaseResultCallback;
import app.mobile.tracker.utils.TrackerEngine;
import app.mobile.tracker.utils.TrackerUtils;

import com.unity3d.player.UnityPlayer;

public class SFTrackerAPI {

	public static void InitTracker(){
		TrackerUtils.init(UnityPlayer.currentActivity);
	}

	public static void ReportPurchase(String receipt, String signature, final String unityObjectName, final String unityMethodName){
		final PurchaseResultCallback callback = new PurchaseResultCallback() {
                @Override
                public void onPurchaseResult(int result) {
                	Log.d("tracker", "purchase got result= " + result);
                	// The integer result is sent as its decimal string, because UnitySendMessage
                	// carries only a string argument.
                	UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, ""+result);
                }
        };
              
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable(){
				@Override
				public void run(){
			  		TrackerEngine.getInstance(UnityPlayer.currentActivity).sendPurchaseRequest(callback, receipt, signature);
			  	}
		});
  	}

	public static void ReportFirstLevelComplete(){
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable(){
				@Override
				public void run(){
			  		TrackerEngine.getInstance(UnityPlayer.currentActivity).sendFirstLevelCompleted();
			  	}
		});
  	}

}
