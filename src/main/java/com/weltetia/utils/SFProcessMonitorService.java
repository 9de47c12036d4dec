package com.weltetia.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SFProcessMonitorService extends Service {

	private boolean _isForeground = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Timer _timer = null; // timer for monitoring section

	void CheckProcesses() {

		SharedPreferences settings = this.getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE);
		long messageStamp = settings.getLong("MessageStamp", 0);
		if (messageStamp > 0) {
			long now = new Date().getTime();
			if (now - messageStamp > 8000) {
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("MessageStamp");
				editor.commit();
			
				Handler mainHandler = new Handler(Looper.getMainLooper());
				final SFProcessMonitorService service = this;
				Runnable myRunnable = new Runnable() {
					public void run() {
						String message = "Congratulations! The free coins were added to your balance.";
						SFWelteTiaActivity.ShowNotification(service, message, true, false);
					}
				};
				
				mainHandler.post(myRunnable);
			}
		}

		List<String> installedPackageList = SFWelteTiaActivity.ReadStringList(settings, "InstalledPackage");
		if (installedPackageList.size() == 0) {
			// all packages were already tested.
			return;
		}
		// all packages on the package list are installed by the store. check if any one of these is running.
		ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

		List<String> finished = new ArrayList<String>();

		String all = "";
		for (ActivityManager.RunningAppProcessInfo x : procInfos) {
			all = all + x.processName + ";";
		}

		// with fewer than 3 visible processes, all installed packages count as opened.
		if (procInfos.size() < 3) {
			finished.addAll(installedPackageList);
			installedPackageList.clear();
		}
		else {
			for (int i = 0; i < procInfos.size(); i++) {
				ActivityManager.RunningAppProcessInfo x = procInfos.get(i);
				boolean removed = installedPackageList.remove(x.processName);
				if (removed) {
					finished.add(x.processName); //this application was opened.
				}
			}
		}

		if (finished.size() > 0) {
			//whatever remained in finished was opened.
			List<String> openedPackages = SFWelteTiaActivity.ReadStringList(settings, "OpenedPackage");
			openedPackages.addAll(finished);

			SFWelteTiaActivity.WriteStringList(settings, "OpenedPackage", openedPackages);
			SFWelteTiaActivity.WriteStringList(settings,"InstalledPackage", installedPackageList);

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("MessageStamp", new Date().getTime());
			editor.commit();						
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null && _timer == null) {
	        _timer = new Timer();
	        
	    	TimerTask task = new TimerTask() {
	            @Override
	            public void run() {
      				CheckProcesses();               	
	            }
		    };	        
		    
			_timer.scheduleAtFixedRate(task, 3000, 5000);


		    
		    if (intent.getBooleanExtra("foreground", false) == true) {
		    	if (_isForeground == false) {
			    	_isForeground = true;
			    	String appName = "TheBait";
			    	String msg = "Click the install button to install the application.";
					int iconId = getResources().getIdentifier("@drawable/notification_icon", "drawable", "com.WelteTiaGames.TheBait");
							       
			        Notification notification = (new Notification.Builder(this))
			        .setSmallIcon(iconId)
			        .setContentTitle(appName)
			        .setContentText(msg) 
			        .setContentIntent(null)
			        .setPriority(Notification.PRIORITY_MIN)
			        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
			        .setAutoCancel(true)
			        .build();

		        startForeground(123, notification);
		    	}
		    }
	    	
	        
	        return START_STICKY;
    	}
    	else {
    		return START_NOT_STICKY;
    	}
    }
    @Override
    public void onDestroy() 
    {
        if (_timer != null) {
        	_timer.cancel();
        	_timer = null;
        }
        super.onDestroy();
        
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();

    }

}
