package com.weltetia.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class PostInstallationPixelTask extends AsyncTask<Void, Void, Void> {

	private String deviceId;
	private String referrer;
	private String carrierId;
	private String countryId;
	private String packageName;
	protected String pid = "287";
	public PostInstallationPixelTask(Context context, String referrer) {

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
		{
			deviceId = tm.getDeviceId();
			countryId = tm.getNetworkCountryIso();
			carrierId = tm.getNetworkOperator();
		}
		catch (Exception ex) 
		{}

		this.referrer = referrer;
		packageName = context.getPackageName();
		Log.d("UnityGameUtils", "Post installation pixel task package name="
				+ context.getPackageName());

	}

	@Override
	protected Void doInBackground(Void... params) {

		
		if (deviceId == null) {
			return null;
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Log.d("UnityGameUtils", "sending");

		if (countryId != null)
			countryId = countryId.toUpperCase();

		if (carrierId != null)
			carrierId = carrierId.toUpperCase();

		StringBuilder postURL = new StringBuilder(
				"https://tracking.lp.example/pixel.aspx?pid=" + pid
						+ "&tid=" + deviceId + "*" + countryId + "&carid="
						+ carrierId + "&sid=" + referrer);

		if (packageName.toLowerCase().contains("weltetia.goo")) {
			pid = "441";
			postURL = new StringBuilder(
					"https://kpi-tracker.example/pixel.aspx?pid=" + pid
							+ "&tid=" + deviceId + "*" + countryId + "&carid="
							+ carrierId + "&sid=" + referrer);
		}

		Log.d("UnityGameUtils", "sending installation post "
				+ postURL.toString());
		try {

			URL url = new URL(postURL.toString());
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();
			int status = urlConnection.getResponseCode();
			Log.d("UnityGameUtils", "post isntallation task http post response code="
					+ status);
			urlConnection.disconnect();

		} catch (Exception e) {

			Log.e("UnityGameUtils",
					"post installation task . exception while posting "
							+ e.toString());

		}

		return null;
	}

}
