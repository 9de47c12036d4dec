/*
 * Unity activity that also exposes static entry points, which Unity reaches through the current
 * activity cast to this class. It keeps string lists in the private "TheBaitPrefs" file, and
 * MonitorPackage adds to the monitored list and starts a process monitor service that onDestroy
 * stops. Offer URLs open in a redirect-tracking web view that is created on the UI thread and then
 * reused. That view's listener callbacks report the outcome and stored click id to Unity's
 * "OfferManager". It also starts and cancels an app-update task, checks Play services and reads a
 * stored referrer.
 */
package com.weltetia.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SFWelteTiaActivity extends UnityPlayerActivity implements RedirectHistoryWebViewListener
{
	/** Preference name. */
	public static String GetPrefsName()
	{
		return "TheBaitPrefs";
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(_serviceIntent != null)
		{
			stopService(_serviceIntent);
			_serviceIntent = null;
		}
	}
	 

	// Static interface function to be used from unity.
	
	/** Get package list as string separated by semi colon. */
	public static String GetPackageListStatic(String list, boolean clear)
	{
		// Each static entry point casts the current Unity activity to this class, so it throws
		// ClassCastException if another activity is current.
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		return activity.GetPackageList(list, clear);
	}
		
	/** Add monitored package. */
	public static void MonitorPackageStatic(String packageName)
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		activity.MonitorPackage(packageName);
	}
	
	public static void Initialize()
	{
	}
	
	/**
	 * Joins the stored list with ";", so entries "a" and "b" give "a;b", and a missing or empty
	 * list gives "". With clear set, an empty list is written back, which resets the count to 0.
	 */
	public String GetPackageList(String list, boolean clear)
	{
		List<String> res = ReadStringList(getSharedPreferences(GetPrefsName(), MODE_PRIVATE), list);
		String packages = "";
		for(int i = 0; i < res.size(); i++)
		{
			if(i > 0)
				packages += ";";
			packages += res.get(i);
		}
		if(clear)
		{
			res.clear();
			WriteStringList(getSharedPreferences(GetPrefsName(), MODE_PRIVATE),list,res);
		}
		return packages;
	}
	
	public void MonitorPackage(String packageName)
	{
		List<String> installed = ReadStringList(getSharedPreferences(GetPrefsName(), MODE_PRIVATE),"InstalledPackage");
		List<String> packages = ReadStringList(getSharedPreferences(GetPrefsName(), MODE_PRIVATE),"MonitoredPackage");
		// A package that is already monitored or already in the "InstalledPackage" list is
		// skipped, so this method never adds a duplicate.
		if(!packages.contains(packageName) && !installed.contains(packageName))
		{
			packages.add(packageName);
			WriteStringList(getSharedPreferences(GetPrefsName(), MODE_PRIVATE),"MonitoredPackage",packages);
		}
		// The intent is kept so onDestroy can stop the same service, and later calls find it
		// non-null and do not start the service again.
		if(_serviceIntent == null)
		{
			_serviceIntent = new Intent(getBaseContext(), SFProcessMonitorService.class);
	  		_serviceIntent.putExtra("foreground", true);
	  		startService(_serviceIntent);
		}
	}
	
	public void onPause()
	{
		super.onPause();
	}
	@Override
	 public void onResume() 
	{
		super.onResume();
		// The first resume comes straight after creation and is skipped. Each later resume asks
		// Unity's OfferManager to check installed offers.
		if(!first)
		{
			UnityPlayer.UnitySendMessage("OfferManager", "CheckForInstalledOffers", "" );
		}
		first = false;
	}

	// static functions to read/write string lists to preferences
	public static List<String> ReadStringList(SharedPreferences settings, String listName)
	{
		List<String> res = new ArrayList<String>();
		
		// A list named X is stored as an int key "XCount" plus string keys "X0", "X1" and so on.
		// For example, two monitored packages give MonitoredPackageCount=2, MonitoredPackage0 and
		// MonitoredPackage1. A missing count reads as 0, giving an empty list.
		int count = settings.getInt(listName + "Count", 0);
		for(int i = 0; i < count; i++)
			res.add(settings.getString(listName + i, ""));
		
		return res;
	}
	public static void WriteStringList(SharedPreferences settings, String listName, List<String> list)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(listName + "Count", list.size());
		for(int i = 0; i < list.size(); i++)
			editor.putString(listName + i, list.get(i));
		// commit writes the count and every entry as one batch and returns only once the write has
		// finished.
		editor.commit();
	}

	public static void ShowNotification(Context context, String message, boolean showToast, boolean startAppOnClick)
	{
		String title = "The Bait"; 
		// getIdentifier returns 0 when that package has no such drawable.
		int iconId = context.getResources().getIdentifier("@drawable/notification_icon", "drawable", "com.WelteTiaGames.TheBait");
		
		PendingIntent pi = null;
		if(startAppOnClick)
		{
			Intent realIntent = new Intent(context, SFWelteTiaActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every call share one pending intent
			// for this activity.
			pi = PendingIntent.getActivity(context, 0, realIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Notification notification = new Notification.Builder(context) 
	        .setSmallIcon(iconId)
	        .setContentTitle(title)
	        .setContentText(message)
	        .setContentIntent(pi) 
	        .setPriority(Notification.PRIORITY_HIGH) 
	        .setVibrate(new long[] {1000, 1000, 1000}) 
	        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI) 
	        .setAutoCancel(true) 
	        .build();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notification);
		if(showToast)
			Toast.makeText(context, title + "\r\n" + message, Toast.LENGTH_LONG).show();
	}

	
	private Intent _serviceIntent = null;
	
	private boolean first = true;

	public static void OpenOfferUrlStatic(String url, String code)
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		activity.OpenOfferUrl(url, code);
	}
	public void OpenOfferUrl(final String url, String code)
	{
		final Map<String, String> headers = new HashMap<String, String>();
		// The code is sent as a bearer token on the initial request to the offer URL.
		headers.put("Authorization","Bearer " + code);
		// The click id is reset so a value from an earlier redirect is not reported for this one.
		_clickId = "";
		
		// The web view is built and loaded inside UI-thread runnables, because a WebView must be
		// created and used on that thread.
		if(_redirectHistoryWebView == null)
		{
			final SFWelteTiaActivity activity = this;
			Runnable runnable = new Runnable()
			{
		        @Override
		        public void run() 
		        {
		        	_redirectHistoryWebView = new RedirectHistoryWebView(activity);
		    		_redirectHistoryWebView.loadUrl(url, headers);
		        }
			};	
			runOnUiThread(runnable);
		}
		else
		{
			Runnable runnable = new Runnable()
			{
		        @Override
		        public void run() 
		        {
		    		_redirectHistoryWebView.loadUrl(url, headers);
		        }
			};	
			runOnUiThread(runnable);
		}
	}

	public void onMarketUrlLoaded(String url) 
	{
		NotifyMarketUrlCompleted(true);
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException anfe)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "https://play.google.com/store/apps/"))));
		}
		_redirectHistoryWebView.StopWebViewLoading();
	}
	/**
	 * Each of the two failure callbacks stops loading and then reports "" to Unity.
	 */
	public void onMarketUrlWithoutReferrer(String url)
	{
		_redirectHistoryWebView.StopWebViewLoading();
		NotifyMarketUrlCompleted(false);
	}
	public void onMarketUrlError(String url)
	{
		_redirectHistoryWebView.StopWebViewLoading();
		NotifyMarketUrlCompleted(false);
	}
	/**
	 * This only stores the click id. It is reported only if this callback runs before
	 * onMarketUrlLoaded.
	 */
	public void onMarkAppDetails(String url, String referrer, String clickId)
	{
		_clickId = clickId;
	}

	private void NotifyMarketUrlCompleted(boolean success)
	{
		// The click id is sent only on success; a failure or a null click id is sent as "", so Unity always gets a string.
		UnityPlayer.UnitySendMessage("OfferManager", "UrlRedirectCompleted", !success || _clickId == null ? "" : _clickId);
	}
	
	private RedirectHistoryWebView _redirectHistoryWebView = null;
	
	// To update the application from the given url
	public static void UpdateAppStatic(String url)
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		activity.UpdateApp(url);
	}
	/**
	 * Each call creates and starts a new updater and keeps only the latest one, which is the one
	 * StopUpdateApp cancels.
	 */
	public void UpdateApp(String url)
	{
		_appUpdater = new SFAppUpdater();
		_appUpdater.TheContext = this;
		_appUpdater.execute(url);	 
	}
	private SFAppUpdater _appUpdater = null;
	
	public static void StopUpdateAppStatic()
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		activity.StopUpdateApp();
	}
	public void StopUpdateApp()
	{
		if(_appUpdater != null)
		{
			// The reference is cleared after cancelling, so a second stop call does nothing.
			_appUpdater.cancel(true);
			_appUpdater = null;
		}
	}
	
	public static boolean IsGooglePlayServicesInstalled()
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		// Only the SUCCESS status returns true. Every other status code is logged with its number
		// and returns false.
		int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (googlePlayAvailable == ConnectionResult.SUCCESS) 
		{
			Log.d("UnityWelteTia", "google play services are available String");
			return true;
		} 
		else 
		{
			Log.e("UnityWelteTia", "Error connecting with Google Play services. Code: " + googlePlayAvailable);
			return false;
		}
	}
	
	private String _clickId = "";
	
	public static String GetReferrer()
	{
		SFWelteTiaActivity activity = (SFWelteTiaActivity)UnityPlayer.currentActivity;
		// This reads the default shared preferences, not the "TheBaitPrefs" file used for the
		// lists, and returns "" if no referrer was ever stored.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String referrer = pref.getString("Referrer", "");
		return referrer;
	}
}
