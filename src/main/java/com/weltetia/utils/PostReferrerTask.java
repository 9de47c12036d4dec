/*
 * Posts the tracking pixel for the event id pid, and hands the parent pixel task the install
 * referrer read from default preferences and URL-encoded.
 */
package com.weltetia.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Posts the tracking pixel of an event (pid) with the install referrer that ReferrerReceiver keeps.
 */
public class PostReferrerTask extends PostInstallationPixelTask {

	public PostReferrerTask(Context context, int pid) {
		super(context, EncodedInstallReferrer(context));
		this.pid = String.valueOf(pid);
	}

	/**
	 * A missing referrer gives an empty string; for example, 'utm_source=bait' encodes to
	 * 'utm_source%3Dbait'.
	 */
	private static String EncodedInstallReferrer(Context context) {
		String referrer = PreferenceManager.getDefaultSharedPreferences(context).getString("InstallReferrer", "");
		try {
			return URLEncoder.encode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("UnityGameUtils", "failed to encode install referrer");
			return "";
		}
	}
}
