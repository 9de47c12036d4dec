/*
 * Robolectric tests of SFWelteTiaActivity's static entry points and the receivers around it:
 * resume messages, offer monitoring, package lists, the boot reminder and the tracker. The helpers
 * here are shared with the other test classes: unityMessages reads what the 'Unity' log tag
 * recorded, and lastNotification and text inspect posted notifications.
 */
package com.weltetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SFWelteTiaActivityTest {
	private ActivityController<SFWelteTiaActivity> controller;
	private SFWelteTiaActivity activity;

	@Before
	public void launch() {
		// Cleared before setup, so messages from an earlier test don't count while launch-time
		// messages do.
		ShadowLog.clear();
		controller = Robolectric.buildActivity(SFWelteTiaActivity.class).setup();
		activity = controller.get();
	}

	/** What the game's objects received, as the Unity stand-in logs it. */
	static List<String> unityMessages() {
		// Keeps only the message texts, in order, so tests compare lists of strings.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	static Notification lastNotification(Context context) {
		// Uses the shadow's record of all notifications posted through the manager.
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Throws if nothing has been posted, so callers must expect at least one.
		return all.get(all.size() - 1);
	}

	static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void comingBackToTheGameAsksUnityToCheckOffersButTheFirstResumeDoesNot() {
		assertTrue(unityMessages().isEmpty());
		// Setup already resumed once with no message; only the second resume sends one.
		controller.pause().resume();
		assertEquals(List.of("OfferManager.CheckForInstalledOffers()"), unityMessages());
	}

	@Test
	public void monitoredOfferIsMovedToInstalledAndNotifiedWhenAndroidAddsIt() {
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.a");
		// Monitoring starts the process monitor service with the foreground extra.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(SFProcessMonitorService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("foreground", false));

		// A package-added broadcast for the monitored package moves it to installed and announces
		// it both as a notification and as a toast.
		new SFInstallReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.a")));

		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		assertEquals("com.offer.a", SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		assertTrue(text(lastNotification(activity)).startsWith("Well done."));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Bait\r\nWell done."));
	}

	@Test
	public void monitoringSkipsDuplicatesInstalledPackagesAndUnmonitoredInstalls() {
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.a");
		// Duplicates are ignored, an installed package is not monitored again, and an install of
		// an unmonitored package is ignored.
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.a");
		new SFInstallReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.a")));
		new SFInstallReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.a");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.b");

		assertEquals("com.offer.b", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		assertEquals("com.offer.a", SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
	}

	@Test
	public void packageListIsJoinedBySemicolonsAndEmptiedOnlyWhenAsked() {
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.a");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.b");

		assertEquals("com.offer.a;com.offer.b", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		// Passing true returns the list and then empties it.
		assertEquals("com.offer.a;com.offer.b", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", true));
		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
	}

	@Test
	public void playServicesAreReportedMissingWhereThePlayStoreIsAbsent() {
		// The test name ties the false result to the Play Store being absent.
		assertFalse(SFWelteTiaActivity.IsGooglePlayServicesInstalled());
	}

	@Test
	public void bootReminderOpensTheGame() throws Exception {
		new SFBootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));

		Notification reminder = lastNotification(activity);
		assertEquals("Dont forget to play the bait", text(reminder));
		// The reminder's tap intent opens SFWelteTiaActivity.
		assertEquals(SFWelteTiaActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void trackerAnswersAPurchaseToTheNamedUnityObjectAndTakesEvents() {
		SFTrackerAPI.InitTracker();
		SFTrackerAPI.ReportPurchase("receipt", "signature", "Shop", "OnPurchaseVerified");
		SFTrackerAPI.ReportFirstLevelComplete();

		// The reply goes to object Shop, method OnPurchaseVerified, with 0 as its argument.
		assertEquals(List.of("Shop.OnPurchaseVerified(0)"), unityMessages());
		// The other report only logs under the 'tracker' tag.
		assertTrue(ShadowLog.getLogsForTag("tracker").stream().anyMatch(log -> log.msg.equals("first level completed")));
	}
}
