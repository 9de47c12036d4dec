package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ReferrerReceiver extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			referrer="";
		}
		
		Log.d("UnityGameUtils", "got install referrer=" + referrer);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("InstallReferrer", referrer);
		editor.commit();
		
		ReportEvent(context, 496);

	}
	public static void ReportEvent(int pid) {
		ReportEvent(UnityPlayer.currentActivity,pid);
		
	}
	
	public static void ReportEvent(Context context, int pid) {
		
		new PostReferrerTask(context, pid).execute();
		
	}
	
	public static boolean IsConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

}
