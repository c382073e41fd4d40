/*
 * Stand-in for the ad server (an ad service, not part of this SDK), for the example and the tests.
 * It listens on 127.0.0.1 and start() points the JVM's HTTP proxy settings at it, so the SDK's own
 * URLs reach it unchanged. What it serves comes from one folder:
 * - a GET with a "c" parameter (the config request) gets the folder's <c>.json, else 404;
 * - a GET of a name ending in .zip (a creative's resource) gets that file of the folder, else 404;
 * - a POST (the log upload) is answered "OK";
 * - any other GET (a track ping) is answered with an empty page.
 * Each request is printed and kept in requests, a POST with its body.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdServer {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File folder;
	private final HttpServer server;

	private AdServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves folder and makes this server the JVM's HTTP proxy. */
	public static AdServer start(File folder) throws IOException {
		AdServer adServer = new AdServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(adServer.server.getAddress().getPort()));
		return adServer;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String request = exchange.getRequestMethod() + " " + uri;
		byte[] body = exchange.getRequestBody().readAllBytes();
		File file = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			request += " " + new String(body, StandardCharsets.UTF_8);
			body = "OK".getBytes(StandardCharsets.UTF_8);
		} else {
			String cid = parameter(uri.getRawQuery(), "c");
			String name = new File(uri.getPath()).getName();
			if (cid != null) {
				file = new File(folder, new File(cid).getName() + ".json");
			} else if (name.endsWith(".zip")) {
				file = new File(folder, name);
			}
			body = new byte[0];
		}
		System.out.println("[ad server] " + request);
		requests.add(request);

		int status = 200;
		if (file != null) {
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String parameter(String query, String key) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
