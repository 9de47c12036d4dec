package com.weltetia.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, as Android and the game do it: launches the game's activity, makes a few of the
 * calls that the game's C# makes, and prints what comes back and what was sent to Unity.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		ActivityController<SFWelteTiaActivity> game = Robolectric.buildActivity(SFWelteTiaActivity.class).setup();

		SFWelteTiaActivity.MonitorPackageStatic("com.example.offer");
		System.out.println("GetPackageListStatic(MonitoredPackage) = \"" + SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false) + "\"");
		System.out.println("GetReferrer() = \"" + SFWelteTiaActivity.GetReferrer() + "\"");
		System.out.println("IsGooglePlayServicesInstalled() = " + SFWelteTiaActivity.IsGooglePlayServicesInstalled());

		game.pause().resume();
		ShadowLog.getLogsForTag("Unity").forEach(log -> System.out.println("sent to Unity: " + log.msg));
	}
}
