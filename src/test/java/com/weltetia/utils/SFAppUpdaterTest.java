/*
 * Robolectric tests of the app updater, started through SFWelteTiaActivity's static calls and
 * served by a local HTTP server. The download runs on a real background thread, while its result
 * is delivered on the main looper, which the test must idle, so await polls a condition while
 * idling it. The tests cover a full download, a 404, and a cancel in mid-stream.
 */
package com.weltetia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SFAppUpdaterTest {
	/**
	 * Any bytes will do, since the test only compares them with the saved file.
	 */
	private static final byte[] APK = "PK new version".getBytes();

	private final CountDownLatch cancelled = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private SFWelteTiaActivity activity;

	@Before
	public void serveUpdates() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			// A fixed length, so the client reaches end of stream after these bytes.
			exchange.sendResponseHeaders(200, APK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK);
			}
		});
		server.createContext("/slow.apk", exchange -> {
			// A length of 0 means chunked output: the first chunk arrives, then the handler waits
			// for the cancel before writing more.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK);
				out.flush();
				// Holding the response open keeps the client inside its read loop when the cancel
				// comes.
				cancelled.await(5, TimeUnit.SECONDS);
				out.write(APK);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(SFWelteTiaActivity.class).setup().get();
		ShadowLog.clear();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Lets the download's thread and the main looper run until the condition holds, for five seconds at most. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 50 ms make the five seconds.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 100);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File apk() {
		return new File(activity.getExternalCacheDir(), "update.apk");
	}

	@Test
	public void downloadedApkIsHandedToTheInstaller() throws Exception {
		SFWelteTiaActivity.UpdateAppStatic(url + "/app.apk");

		Intent[] installer = new Intent[1];
		// The array lets the lambda keep the intent it polled.
		await(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer[0].getFlags());
		// The installer gets a file URI that points at the downloaded copy.
		assertEquals("file", installer[0].getData().getScheme());
		assertArrayEquals(APK, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
	}

	@Test
	public void failedDownloadOpensNothing() throws Exception {
		SFWelteTiaActivity.UpdateAppStatic(url + "/missing.apk");

		// /missing.apk matches no context, so the server answers 404 and the updater logs the
		// failure.
		await(() -> ShadowLog.getLogsForTag("UnityWelteTia").stream().anyMatch(log -> log.msg.contains("download failed")));
		// One more idle runs anything still posted to the main thread before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(apk().exists());
	}

	@Test
	public void cancelledDownloadDropsTheFileAndOpensNothing() throws Exception {
		SFWelteTiaActivity.UpdateAppStatic(url + "/slow.apk");
		// A non-empty file shows that the first chunk was written.
		await(() -> apk().length() > 0);

		SFWelteTiaActivity.StopUpdateAppStatic();
		cancelled.countDown();

		await(() -> !apk().exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
