package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class SFInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String installedPackage = intent.getData().getSchemeSpecificPart();

		SharedPreferences settings = context.getSharedPreferences(
				SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE);
		List<String> monitoredPackages = SFWelteTiaActivity.ReadStringList(settings, "MonitoredPackage");

		if (monitoredPackages.contains(installedPackage)) {
			// remove from the monitored list and add to the installed list.
			monitoredPackages.remove(installedPackage);

			String message = "Well done. You are almost there. Now open the application to receive your free coins.";

			Log.d("UnityGameUtils", "android build version sdk=" + Build.VERSION.SDK + " version sdkint=" + Build.VERSION.SDK_INT);

			List<String> installedPackageList = SFWelteTiaActivity.ReadStringList(settings, "InstalledPackage");
			if (!installedPackageList.contains(installedPackage)) {
				installedPackageList.add(installedPackage);
			}
			SFWelteTiaActivity.WriteStringList(settings, "InstalledPackage", installedPackageList);

			SFWelteTiaActivity.WriteStringList(settings, "MonitoredPackage", monitoredPackages);
			SFWelteTiaActivity.ShowNotification(context, message, true, false);
		}
	}

}
