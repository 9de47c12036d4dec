// Small working replacement for the Highway library (its maker's, not served), with only the
// members that Query calls: an HTTP JSON client to the server named by the system property
// "highway.url", over plain HTTP: Android's own org.apache.http.conn.ssl classes hide those that
// HttpClient's TLS set-up needs. The one-letter names are those that the callers use.
package com.dralatec.highway;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class e {
	/** Handles one request: fills its body, then gets its answer or its failure. */
	public interface a {
		/** A failure: no connection (response null) or a status other than 200. */
		void a(String message, HttpResponse response);

		/** The server's answer on status 200. */
		void a(JSONObject responseBody);

		/** Fills the request's body. */
		void b(JSONObject requestBody) throws JSONException;
	}

	/** @return true when a Highway server is set. */
	public static boolean b() {
		return System.getProperty("highway.url") != null;
	}

	/** POSTs the body that the callback fills to the server's path and hands the callback the answer. */
	public static void a(String path, a callback) {
		Registry<ConnectionSocketFactory> http = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		try (CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(http))) {
			JSONObject body = new JSONObject();
			callback.b(body);
			HttpPost post = new HttpPost(System.getProperty("highway.url") + path);
			post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
			HttpResponse response = client.execute(post);
			String answer = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200)
				callback.a(new JSONObject(answer));
			else
				callback.a("Server answered " + response.getStatusLine(), response);
		} catch (IOException | JSONException ex) {
			callback.a(ex.toString(), null);
		}
	}
}
