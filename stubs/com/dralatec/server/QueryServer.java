// Plain stand-in for Query's server (its maker's, not served): an HTTP server on 127.0.0.1 that
// knows which user ids play the game and answers, for each requested friend id, whether it plays.
package com.dralatec.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class QueryServer {
	private final HttpServer server;

	/** Starts the server on a free loopback port. */
	public QueryServer(Set<String> players) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/query/friendsStates", exchange -> {
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONArray ids = request.getJSONArray("friendsIds");
				JSONArray states = new JSONArray();
				for (int i = 0; i < ids.length(); i++)
					states.put(new JSONObject().put("id", ids.getString(i)).put("playing", players.contains(ids.getString(i))));
				byte[] answer = new JSONObject().put("providerId", request.getInt("providerId")).put("friendsStates", states)
						.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		});
		server.start();
	}

	/** @return the URL to set as "highway.url". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
