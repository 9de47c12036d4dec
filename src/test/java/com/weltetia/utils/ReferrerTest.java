package com.weltetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Tracking pixels go through a proxy listener on 127.0.0.1, which records each request. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
	private static final String PIXEL = "POST http://tracking.lp.example/pixel.aspx?pid=";

	private final BlockingQueue<String> pixels = new LinkedBlockingQueue<>();
	private HttpServer proxy;
	private SFWelteTiaActivity activity;

	@Before
	public void startProxyAndDevice() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			pixels.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));

		activity = Robolectric.buildActivity(SFWelteTiaActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("D1");
		telephony.setNetworkCountryIso("de");
		telephony.setNetworkOperator("26201");
	}

	@After
	public void stopProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		proxy.stop(0);
	}

	private void campaign(String referrer) {
		new CampaignReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
	}

	@Test
	public void firstCampaignReferrerPostsTheInstallPixelAndLaterOnesAreIgnored() throws Exception {
		campaign("x y");
		campaign("ac*later");

		assertEquals(PIXEL + "287&tid=D1*DE&carid=26201&sid=x+y", pixels.poll(10, TimeUnit.SECONDS));
		assertEquals("", SFWelteTiaActivity.GetReferrer());
	}

	@Test
	public void campaignReferrerMarkedAcIsKeptForTheGameUnlessEmpty() {
		campaign("");
		campaign("ac*abc");
		campaign("ac*other");

		assertEquals("abc", SFWelteTiaActivity.GetReferrer());
	}

	@Test
	public void installReferrerIsKeptAndSentWithEveryEvent() throws Exception {
		new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=bait"));
		assertEquals(PIXEL + "496&tid=D1*DE&carid=26201&sid=utm_source%3Dbait", pixels.poll(10, TimeUnit.SECONDS));

		ReferrerReceiver.ReportEvent(12);
		assertEquals(PIXEL + "12&tid=D1*DE&carid=26201&sid=utm_source%3Dbait", pixels.poll(10, TimeUnit.SECONDS));
		assertTrue(ReferrerReceiver.IsConnected());
	}
}
