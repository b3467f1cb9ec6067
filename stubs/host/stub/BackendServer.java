/*
 * Stand-in for the FARIK VPN backend API (the real server can't be had), on loopback. It serves
 * what the run gives it in one JSON object: "app_update" (the app-update answer) and "tokens"
 * (each known api_token with its notification items). Registrations are kept.
 *   GET  /api/mobile/app-update/android
 *   GET  /api/mobile/notifications?limit=N   (401 for a token it doesn't know)
 *   POST /api/mobile/push/register           (answers a new binding_id)
 * Standalone: java -cp <test class path> stub.BackendServer PORT DATA.json
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
	public final JSONObject data;
	public final List<JSONObject> registrations = new ArrayList<>();
	private final HttpServer server;

	public BackendServer(int port, JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(Integer.parseInt(args[0]), new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
		System.out.println("FARIK backend stand-in at " + server.baseUrl());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if ("GET".equals(method) && "/api/mobile/app-update/android".equals(path)) {
				JSONObject update = data.optJSONObject("app_update");
				reply(exchange, update == null ? 404 : 200, update == null ? new JSONObject() : update);
				return;
			}
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
			JSONObject tokens = data.optJSONObject("tokens");
			JSONArray items = tokens == null ? null : tokens.optJSONArray(token);
			if ("GET".equals(method) && "/api/mobile/notifications".equals(path)) {
				if (items == null) {
					reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
					return;
				}
				int limit = Integer.parseInt(query(exchange, "limit", "50"));
				JSONArray page = new JSONArray();
				for (int i = 0; i < items.length() && i < limit; i++) page.put(items.get(i));
				reply(exchange, 200, new JSONObject().put("notifications", page));
			} else if ("POST".equals(method) && "/api/mobile/push/register".equals(path)) {
				if (items == null) {
					reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
					return;
				}
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String bindingId = UUID.randomUUID().toString();
				registrations.add(body.put("binding_id", bindingId));
				reply(exchange, 200, new JSONObject().put("binding_id", bindingId));
			} else {
				reply(exchange, 404, new JSONObject().put("error", "not found"));
			}
		} catch (Exception e) {
			reply(exchange, 400, new JSONObject());
		}
	}

	private static String query(HttpExchange exchange, String name, String fallback) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) return fallback;
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return fallback;
	}

	private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
