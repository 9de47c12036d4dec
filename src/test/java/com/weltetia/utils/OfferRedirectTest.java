/*
 * Robolectric tests of how the activity's offer web view follows redirects. Each test opens an
 * offer URL with an access code, then feeds URLs straight to the view's WebViewClient. It then
 * checks the started activities and the messages logged under the 'Unity' tag, which unityMessages
 * from SFWelteTiaActivityTest collects.
 */
package com.weltetia.utils;

import static com.weltetia.utils.SFWelteTiaActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfferRedirectTest {
	private SFWelteTiaActivity activity;
	private RedirectHistoryWebView webView;
	private WebViewClient client;

	@Before
	public void openOffer() {
		activity = Robolectric.buildActivity(SFWelteTiaActivity.class).setup().get();
		// Clears the launch logs so that unityMessages shows only this offer's messages.
		ShadowLog.clear();
		SFWelteTiaActivity.OpenOfferUrlStatic("https://offers.example/click", "code1");
		// Read by reflection from the activity's private field.
		webView = ReflectionHelpers.getField(activity, "_redirectHistoryWebView");
		client = shadowOf(webView).getWebViewClient();
		// Reported as started by hand, as a real page load would be.
		client.onPageStarted(webView, "https://offers.example/click", null);
	}

	@Test
	public void playStoreLinkWithReferrerOpensTheMarketAndReportsTheClickId() {
		assertEquals("https://offers.example/click", shadowOf(webView).getLastLoadedUrl());
		// The access code travels as a bearer token header.
		assertEquals(Map.of("Authorization", "Bearer code1"), shadowOf(webView).getLastAdditionalHttpHeaders());

		client.shouldOverrideUrlLoading(webView, "https://track.example/r?clickid=C42");
		client.shouldOverrideUrlLoading(webView, "https://track.example/r?clickid=C43");
		// Only the first clickid, C42, is reported; C43 is dropped.
		client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.offer.a&referrer=utm_source%3Dbait");

		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The Play Store web link is rewritten to a market URI, keeping the id and the
		// still-encoded referrer.
		assertEquals("market://details?id=com.offer.a&referrer=utm_source%3Dbait", market.getDataString());
		// Idling 21 seconds lets any delayed completion message run.
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		assertEquals(List.of("OfferManager.UrlRedirectCompleted(C42)"), unityMessages());
	}

	@Test
	public void withoutAStoreAppTheLinkOpensOnTheStoreWebsite() {
		String web = "https://play.google.com/store/apps/details?id=com.offer.a&referrer=r";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "com.browser.Main";
		// Registers a browser for the web URL, and with checkActivities the unresolvable market
		// URI fails to start, so the code must fall back to the web link.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);

		client.shouldOverrideUrlLoading(webView, web);

		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		// With no clickid captured, the completion message has empty brackets.
		assertEquals(List.of("OfferManager.UrlRedirectCompleted()"), unityMessages());
	}

	@Test
	public void playStoreLinkWithoutReferrerOnlyReportsCompletion() {
		client.shouldOverrideUrlLoading(webView, "market://details?id=com.offer.a");
		client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/search?q=bait");

		// Neither a market link without a referrer nor a store search page starts any activity,
		// yet each still reports completion.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		assertEquals(List.of("OfferManager.UrlRedirectCompleted()", "OfferManager.UrlRedirectCompleted()"), unityMessages());
	}

	@Test
	public void redirectThatNeverReachesTheStoreIsReportedAfterTwentySeconds() {
		client.shouldOverrideUrlLoading(webView, "https://track.example/r?clickid=C42");

		// Nothing has arrived after 19 seconds; 21 seconds in total passes the 20-second timeout
		// the test name gives.
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
		assertEquals(List.of(), unityMessages());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(List.of("OfferManager.UrlRedirectCompleted()"), unityMessages());
	}
}
