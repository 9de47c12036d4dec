/*
 * Robolectric tests of install-referrer handling. The campaign broadcast's first referrer posts an
 * install pixel, and an 'ac*' referrer is kept for the game. The referrer broadcast stores its
 * value and attaches it to every later event pixel. Each expected pixel is the method and full URL
 * the proxy recorded, built from the fake device id, the country in capitals and the operator
 * code.
 */
package com.weltetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Tracking pixels go over TLS through a proxy listener on 127.0.0.1. It ends each tunnel with a
 * certificate for the pixel host, made by keytool and trusted by these tests alone, and records the
 * request. The JDK's TLS serves the test, as it does not start with Conscrypt installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferrerTest {
	/**
	 * Prefix of every recorded pixel; the tests append the pid and the rest of the query.
	 */
	private static final String PIXEL = "POST https://tracking.lp.example/pixel.aspx?pid=";
	private static SSLContext tls;

	private final BlockingQueue<String> pixels = new LinkedBlockingQueue<>();
	private SSLSocketFactory defaultFactory;
	private ServerSocket proxy;
	private SFWelteTiaActivity activity;

	@BeforeClass
	public static void makeCertificate() throws Exception {
		// keytool from the running JDK makes a fresh key pair for the pixel host on each run; the
		// old store is deleted first because genkeypair refuses an existing alias.
		File store = new File("target/pixel-host.p12");
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storepass", "pixel1", "-alias", "pixel", "-keyalg", "RSA", "-dname", "CN=tracking.lp.example",
				"-ext", "SAN=dns:tracking.lp.example").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "pixel1".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "pixel1".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so clients using tls accept only this certificate.
		trust.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
	}

	@Before
	public void startProxyAndDevice() throws Exception {
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Serves one connection at a time until proxy.close makes accept throw, which ends the
		// thread.
		new Thread(() -> {
			while (true) {
				try (Socket client = proxy.accept()) {
					// First reads the plain CONNECT request, whose second word is host:port.
					String connect = head(client.getInputStream());
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Wraps the already-connected socket in server-mode TLS, and the client's
					// handshake then happens inside the tunnel.
					SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
					tunnel.setUseClientMode(false);
					String[] request = head(tunnel.getInputStream()).split(" ");
					pixels.add(request[0] + " https://" + connect.split(" ")[1].replace(":443", "") + request[1]);
					tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					tunnel.close();
				} catch (IOException closed) {
					return;
				}
			}
		}).start();
		// Saved so that stopProxy can restore the JVM-wide default.
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// Proxy settings are JVM-wide system properties, so they are cleared after each test.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

		activity = Robolectric.buildActivity(SFWelteTiaActivity.class).setup().get();
		// The permission and the faked device id, country and operator are what the pixel's tid
		// and carid carry, for example tid=D1*DE.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("D1");
		telephony.setNetworkCountryIso("de");
		telephony.setNetworkOperator("26201");
	}

	/** Reads a request's line and headers, up to the empty line, byte by byte. */
	private static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		// Stops as soon as the blank line arrives, so no body byte is consumed; end of stream also
		// stops the loop.
		for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; )
			head.append((char) b);
		return head.toString();
	}

	@After
	public void stopProxy() throws IOException {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		proxy.close();
	}

	private void campaign(String referrer) {
		new CampaignReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
	}

	@Test
	public void firstCampaignReferrerPostsTheInstallPixelAndLaterOnesAreIgnored() throws Exception {
		// 'x y' is encoded as x+y, and the later 'ac*later' is ignored since only the first
		// campaign referrer counts, so GetReferrer stays empty.
		campaign("x y");
		campaign("ac*later");

		assertEquals(PIXEL + "287&tid=D1*DE&carid=26201&sid=x+y", pixels.poll(10, TimeUnit.SECONDS));
		assertEquals("", SFWelteTiaActivity.GetReferrer());
	}

	@Test
	public void campaignReferrerMarkedAcIsKeptForTheGameUnlessEmpty() {
		// An empty referrer is skipped rather than consumed, so ac*abc is kept with its marker
		// removed and ac*other is ignored.
		campaign("");
		campaign("ac*abc");
		campaign("ac*other");

		assertEquals("abc", SFWelteTiaActivity.GetReferrer());
	}

	@Test
	public void installReferrerIsKeptAndSentWithEveryEvent() throws Exception {
		new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=bait"));
		// The stored referrer arrives encoded as utm_source%3Dbait.
		assertEquals(PIXEL + "496&tid=D1*DE&carid=26201&sid=utm_source%3Dbait", pixels.poll(10, TimeUnit.SECONDS));

		// A later event reuses the stored referrer with its own pid.
		ReferrerReceiver.ReportEvent(12);
		assertEquals(PIXEL + "12&tid=D1*DE&carid=26201&sid=utm_source%3Dbait", pixels.poll(10, TimeUnit.SECONDS));
		assertTrue(ReferrerReceiver.IsConnected());
	}
}
