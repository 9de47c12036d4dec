/*
 * Robolectric tests of SFProcessMonitorService's process check against offer packages stored in
 * the activity's preferences. running() sets the processes the ActivityManager reports. Each
 * CheckProcesses call moves installed offers to the opened list, stamps the time, and later shows
 * a congratulation toast.
 */
package com.weltetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SFProcessMonitorServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the activity uses, so the lists the service writes are read back
	 * here.
	 */
	private final SharedPreferences settings = context.getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE);

	@Before
	public void installOffers() {
		SFWelteTiaActivity.WriteStringList(settings, "InstalledPackage", List.of("com.offer.a", "com.offer.b"));
	}

	private void running(String... processNames) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		for (String name : processNames) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			process.processName = name;
			processes.add(process);
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	@Test
	public void runningOfferIsMovedToOpenedAndCongratulatedSomeSecondsLater() {
		// The foreground extra makes the service show a foreground notification.
		Intent start = new Intent(context, SFProcessMonitorService.class).putExtra("foreground", true);
		ServiceController<SFProcessMonitorService> controller = Robolectric.buildService(SFProcessMonitorService.class, start).create().startCommand(0, 1);
		SFProcessMonitorService service = controller.get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// CheckProcesses is then called directly on the destroyed instance, not through its own
		// schedule.
		controller.destroy();

		// With three processes reported, only offers actually running count as opened.
		running("system", "com.launcher", "com.offer.a");
		service.CheckProcesses();
		assertEquals(List.of("com.offer.a"), SFWelteTiaActivity.ReadStringList(settings, "OpenedPackage"));
		assertEquals(List.of("com.offer.b"), SFWelteTiaActivity.ReadStringList(settings, "InstalledPackage"));
		long stamp = settings.getLong("MessageStamp", 0);
		assertTrue(stamp > 0);

		// A second check right away shows no toast, as the stamp is too recent.
		service.CheckProcesses();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		// Moving the stamp 8001 back makes the next check show the toast and reset the stamp to 0.
		settings.edit().putLong("MessageStamp", stamp - 8001).commit();
		service.CheckProcesses();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Bait\r\nCongratulations!"));
		assertEquals(0, settings.getLong("MessageStamp", 0));
	}

	@Test
	public void fewerThanThreeProcessesCountEveryInstalledOfferAsOpened() {
		// With only two processes reported, every installed offer is counted as opened, whether
		// running or not.
		running("system", "com.launcher");
		Robolectric.setupService(SFProcessMonitorService.class).CheckProcesses();

		assertEquals(List.of("com.offer.a", "com.offer.b"), SFWelteTiaActivity.ReadStringList(settings, "OpenedPackage"));
		assertEquals(List.of(), SFWelteTiaActivity.ReadStringList(settings, "InstalledPackage"));
	}
}
