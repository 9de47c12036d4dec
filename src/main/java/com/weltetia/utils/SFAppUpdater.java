/*
 * AsyncTask that downloads the APK at the first URL into 'update.apk' in the external cache folder
 * on a background thread. Then, on the main thread, it opens Android's package installer on that
 * file. TheContext must be set before execute, since it supplies both the folder and the activity
 * start.
 */
package com.weltetia.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the application's new APK into the external cache folder and opens Android's installer on it.
 */
public class SFAppUpdater extends AsyncTask<String, Void, File> {

	public Context TheContext;

	@Override
	protected File doInBackground(String... urls) {
		File apk = new File(TheContext.getExternalCacheDir(), "update.apk");
		boolean downloaded = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("http status " + status);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buffer = new byte[8192];
				int count;
				// Checking isCancelled before each chunk lets a cancel stop the copy mid-stream.
				while (!isCancelled() && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			// A cancel that comes after the last chunk still counts as not downloaded.
			downloaded = !isCancelled();
		} catch (IOException e) {
			Log.e("UnityWelteTia", "app update download failed: " + e);
		}
		// Any failure or cancel deletes the partial file, so no incomplete APK stays in the cache.
		if (!downloaded)
			apk.delete();
		return downloaded ? apk : null;
	}

	@Override
	protected void onPostExecute(File apk) {
		if (apk == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TheContext.startActivity(intent);
	}
}
