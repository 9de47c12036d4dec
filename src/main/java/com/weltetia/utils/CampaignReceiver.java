package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CampaignReceiver extends BroadcastReceiver {
	final static String TAG = CampaignReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {

		
		String referrerEncoded;
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0) {
			Log.e("UnityGameUtils","referrer is null");
			return;
		}
		
		
		String[] refs = referrer.split("\\*");
		if (refs == null || refs.length == 0)
			return;
		int actionType = 1;
		if (refs.length == 1)
			referrer = refs[0];
		else if (refs.length >= 2) {
			if (refs[0].equals("ac"))
				actionType = 2;

			referrer = refs[1];
		}

		
		try {
			referrerEncoded = URLEncoder.encode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("UnityGameUtils", "failed to encode referrer");
			e.printStackTrace();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("firstTime", true)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("firstTime", false);
					editor.commit();
					
			    if (actionType == 1) {
				new PostInstallationPixelTask(context,
						referrerEncoded).execute();

					} else if (actionType == 2) {
						// keep the referrer in the prefs for later use.
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putString("Referrer", referrerEncoded);
						editor2.commit();
					}
			}

		
	Log.d("UnityGameUtils", "installation received actionType=" + actionType + " referrer=" + referrer);
	 
	}
	
}
