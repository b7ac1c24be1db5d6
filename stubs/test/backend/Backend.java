/*
 * Stand-in for the hospital's backend server: every request the app makes is a form POST of bs_code and
 * reqData (JSON) to .../rmc/mobile/web on one of many hosts. Through the http.proxyHost/http.proxyPort
 * setting they all reach this server on 127.0.0.1, which answers by path and bs_code whatever the host,
 * from the seed data in seed.json beside it, kept in memory and changed by the requests.
 * Run on its own: java -cp target/test-classes:<gson> backend.Backend [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Backend {

	public final JsonObject db;
	/** Every request served, bs_code and reqData, for tests to look at. */
	public final List<String[]> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Function<JsonObject, JsonObject>> codes = new HashMap<>();
	/** Files uploaded in multipart requests, by the name the server gave them (served back at any path ending in it). */
	public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
	private HttpServer server;

	public Backend() throws IOException {
		db = new JsonObject();
		// seed.json and one seed-<part>.json for each part of the app: their tables are joined
		try (DirectoryStream<Path> seeds = Files.newDirectoryStream(Paths.get("stubs/test/backend"), "seed*.json")) {
			for (Path seed : seeds) {
				JsonObject part = new JsonParser().parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
				for (Map.Entry<String, JsonElement> table : part.entrySet()) {
					if (!db.has(table.getKey())) db.add(table.getKey(), new JsonArray());
					db.getAsJsonArray(table.getKey()).addAll(table.getValue().getAsJsonArray());
				}
			}
		}
		Codes.register(this);
	}

	public void on(String bsCode, Function<JsonObject, JsonObject> handler) {
		codes.put(bsCode, handler);
	}

	/** The handler a bs_code has so far (null if none), for a part that adds its own cases to a shared code. */
	public Function<JsonObject, JsonObject> handler(String bsCode) {
		return codes.get(bsCode);
	}

	/** For a code that several parts call: registers the handler unless a part registered earlier already has. */
	public void onIfAbsent(String bsCode, Function<JsonObject, JsonObject> handler) {
		codes.putIfAbsent(bsCode, handler);
	}

	/** Starts on 127.0.0.1 (port 0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Points the JVM's standard proxy properties, which the app passes to Ion, at this server. */
	public void proxyHere() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// plain HTTPS connections too (TestWXPay's unified order), so that they fail here and reach no real host
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getAddress().getPort()));
		IonWaker.start();
	}

	/**
	 * Ion's AsyncServer (androidasync 2.2.1) can miss the wakeup for a task posted while its selector is between
	 * two selects; the task, such as sending a request, then waits for the next network event, which may not come.
	 * A no-op posted to it every 50 ms wakes it again. (A class of its own, so that the server runs alone without
	 * the app's classes.)
	 */
	private static class IonWaker {
		private static Thread thread;

		static synchronized void start() {
			if (thread != null) return;
			final AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
			thread = new Thread(() -> {
				for (;;) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
					ion.post(() -> { });
				}
			}, "ion-waker");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = read(ex.getRequestBody());
		int status = 200;
		String answer;
		if (path.endsWith("/rmc/mobile/web")) {
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			String code = form.get("bs_code");
			String req = form.get("reqData");
			requests.add(new String[]{code, req});
			JsonObject reqData = req == null || req.isEmpty() ? new JsonObject() : new JsonParser().parse(req).getAsJsonObject();
			Function<JsonObject, JsonObject> h = codes.get(code);
			answer = String.valueOf(h == null ? fail("未知的业务代码 " + code) : h.apply(reqData));
		} else if (path.endsWith("/rmc/services/HealthCardService")) {
			String soap = new String(body, StandardCharsets.UTF_8);
			requests.add(new String[]{"HealthCardService", soap});
			answer = CardCodes.healthCard(this, soap);
		} else if (codes.containsKey(path.replaceFirst("^.*?/rmc/", "/rmc/"))) {
			// the app's own URLs without bs_code (e.g. /rmc/wz/send, registered under that path): reqData of a form
			// or a multipart body; an uploaded file is kept in files and its name put in reqData under the part's name
			String key = path.replaceFirst("^.*?/rmc/", "/rmc/");
			JsonObject reqData = reqData(ex.getRequestHeaders().getFirst("Content-Type"), body);
			requests.add(new String[]{key, reqData.toString()});
			answer = String.valueOf(codes.get(key).apply(reqData));
		} else if (files.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
			byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
			ex.sendResponseHeaders(200, file.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(file);
			}
			return;
		} else {
			status = 404;
			answer = "";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject reqData(String contentType, byte[] body) throws IOException {
		String req = null;
		JsonObject files = new JsonObject();
		if (contentType != null && contentType.startsWith("multipart/")) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + contentType.replaceFirst(".*boundary=", ""))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) continue;
				String head = part.substring(0, end), content = part.substring(end + 4, part.length() - 2);
				String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				if (head.contains("filename=\"")) {
					String file = System.nanoTime() + "-" + head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
					this.files.put(file, content.getBytes(StandardCharsets.ISO_8859_1));
					files.addProperty(name, file);
				} else if (name.equals("reqData")) {
					req = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				}
			}
		} else {
			req = form(new String(body, StandardCharsets.UTF_8)).get("reqData");
		}
		JsonObject o = req == null || req.isEmpty() ? new JsonObject() : new JsonParser().parse(req).getAsJsonObject();
		for (Map.Entry<String, JsonElement> f : files.entrySet()) o.add(f.getKey(), f.getValue());
		return o;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	// answers

	public static JsonObject ok(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("result", 1);
		o.addProperty("message", message);
		return o;
	}

	public static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("result", 0);
		o.addProperty("message", message);
		return o;
	}

	public static JsonObject data(JsonElement data) {
		JsonObject o = ok("成功");
		o.add("data", data);
		return o;
	}

	public static JsonObject list(JsonArray list) {
		JsonObject o = ok("成功");
		o.add("data_list", list);
		o.addProperty("c_page", 1);
		o.addProperty("total_pages", 1);
		return o;
	}

	/** The rows of a seed table whose fields equal the given ones (a null value matches anything). */
	public JsonArray where(String table, String... fieldValues) {
		JsonArray out = new JsonArray();
		if (!db.has(table)) return out;
		for (JsonElement e : db.getAsJsonArray(table)) {
			boolean match = true;
			for (int i = 0; i < fieldValues.length; i += 2) {
				String v = fieldValues[i + 1];
				JsonElement f = e.getAsJsonObject().get(fieldValues[i]);
				if (v != null && (f == null || !v.equals(f.getAsString()))) match = false;
			}
			if (match) out.add(e);
		}
		return out;
	}

	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = new Backend().start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("backend stand-in on 127.0.0.1:" + port);
	}
}
