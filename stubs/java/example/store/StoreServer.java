/*
 * A stand-in for the store's server (hosts appstore.example, api.example, games.example and
 * downloads.example), which cannot be had. Every answer is computed from stubs/store/catalog.json;
 * images and APKs are served from stubs/store/files/. The app reaches it with no code change:
 * start() points the JVM's http.proxyHost/http.proxyPort at it, so every plain HTTP request
 * arrives here as a proxy request, and it is routed by its path alone.
 */
package example.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

	/** How many apps a get_top answers; game_list pages hold the rest of the same list. */
	public static final int TOP = 4;

	private static final String API = "/admin/index.php/App/Api/";
	private static final String[] FILE_ROOTS = { "/admin/Uploads/", "/newapp/apps/" };
	private static final String[] LIST_FIELDS = { "id", "title", "class_name", "size", "down_num",
			"logo", "apk_path", "sort", "summary", "tags_name" };
	private static final String[] DETAIL_FIELDS = { "version", "modify_time", "crack_intro",
			"introduct", "photo" };
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static HttpServer server;
	private static Path dir;
	private static JsonObject catalog;
	private static List<JsonObject> apps;

	/**
	 * Starts the server once per JVM on 127.0.0.1 and a free port, loads the catalog from the
	 * folder in the system property store.dir (default stubs/store) and sets http.proxyHost and
	 * http.proxyPort to it. A second call only returns the port.
	 */
	public static synchronized int start() {
		if (server == null) {
			try {
				dir = Paths.get(System.getProperty("store.dir", "stubs/store")).toAbsolutePath().normalize();
				load();
				// send headers and body without Nagle's delay (tens of ms per answer otherwise)
				if (System.getProperty("sun.net.httpserver.nodelay") == null) {
					System.setProperty("sun.net.httpserver.nodelay", "true");
				}
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				s.createContext("/", StoreServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "store-server");
					t.setDaemon(true);
					return t;
				}));
				// the dispatcher thread inherits the daemon flag of the thread that starts it
				Thread starter = new Thread(s::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				server = s;
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("store server did not start", e);
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** The port, or -1 before start(). */
	public static synchronized int port() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	/** Reloads the catalog, dropping the visits and downloads counted since the start. */
	public static synchronized void reset() {
		try {
			if (dir != null) {
				load();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The current download count of an app, or -1 for an unknown id. */
	public static synchronized long downNum(long id) {
		JsonObject app = find(id);
		return app == null ? -1 : app.get("down_num").getAsLong();
	}

	/** The current visits count of an app, or -1 for an unknown id. */
	public static synchronized long visits(long id) {
		JsonObject app = find(id);
		return app == null ? -1 : app.get("visits").getAsLong();
	}

	private static void load() throws IOException {
		try (Reader in = Files.newBufferedReader(dir.resolve("catalog.json"), StandardCharsets.UTF_8)) {
			catalog = GSON.fromJson(in, JsonObject.class);
		}
		apps = new ArrayList<JsonObject>();
		for (JsonElement e : catalog.getAsJsonArray("apps")) {
			apps.add(e.getAsJsonObject());
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			path = path == null ? "" : path.replaceAll("/+", "/");
			if (path.startsWith(API)) {
				String answer;
				synchronized (StoreServer.class) {
					answer = api(path.substring(API.length()).split("/"));
				}
				send(ex, answer);
				return;
			}
			for (String root : FILE_ROOTS) {
				if (path.startsWith(root)) {
					file(ex, path.substring(root.length()));
					return;
				}
			}
			send(ex, null);
		} catch (IOException e) {
			// the client went away, e.g. a paused download
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** Computes the JSON answer of an API path, null for 404. */
	private static String api(String[] seg) {
		Map<String, String> arg = new HashMap<String, String>();
		for (int i = 1; i + 1 < seg.length; i += 2) {
			arg.put(seg[i], seg[i + 1]);
		}
		String act = arg.get("act");
		switch (seg[0]) {
		case "get_top":
			if ("getIndexPic".equals(act)) {
				return GSON.toJson(catalog.get("pictures"));
			}
			List<JsonObject> top = list(act, arg.get("tid"));
			return top == null ? null : page(top, 0, Math.min(TOP, num(arg, "max", 10)), 0);
		case "game_list":
			List<JsonObject> rest = list(act, "getRankList".equals(act) ? arg.get("type") : arg.get("cid"));
			int page = num(arg, "page", 1);
			int max = num(arg, "max", 10);
			if (rest == null) {
				return null;
			}
			return page(page < 1 || max < 1 ? new ArrayList<JsonObject>() : rest, TOP + (page - 1) * max, max, page + 1);
		case "special":
			if (!"1".equals(arg.get("tid"))) {
				return null;
			}
			List<JsonObject> essential = new ArrayList<JsonObject>();
			for (JsonObject app : apps) {
				if (app.get("essential").getAsBoolean()) {
					essential.add(app);
				}
			}
			return page(essential, 0, essential.size(), 0);
		case "class_list":
			JsonArray son = new JsonArray();
			for (JsonElement e : catalog.getAsJsonArray("categories")) {
				JsonObject c = e.getAsJsonObject().deepCopy();
				c.addProperty("count", category(c.get("id").getAsLong()).size());
				son.add(c);
			}
			JsonObject group = new JsonObject();
			group.add("son", son);
			JsonArray groups = new JsonArray();
			groups.add(group);
			return GSON.toJson(groups);
		case "game_info":
			JsonObject app = find(num(arg, "id", -1));
			if (app == null) {
				return null;
			}
			app.addProperty("visits", app.get("visits").getAsLong() + 1);
			JsonObject info = item(app);
			for (String f : DETAIL_FIELDS) {
				info.add(f, app.get(f));
			}
			// The app decodes introduct twice (Html.fromHtml), so its HTML is sent entity-escaped.
			info.addProperty("introduct", app.get("introduct").getAsString().replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;"));
			return GSON.toJson(info);
		case "down_num":
			JsonObject down = find(num(arg, "id", -1));
			if (down == null) {
				return null;
			}
			down.addProperty("down_num", down.get("down_num").getAsLong() + 1);
			return "{\"status\":1}";
		default:
			return null;
		}
	}

	/** The whole list an act reads (hot list, a category, a ranking), null if unknown. */
	private static List<JsonObject> list(String act, String key) {
		if ("getIndexList".equals(act) || "getTopList".equals(act)) {
			List<JsonObject> hot = new ArrayList<JsonObject>();
			for (JsonObject app : apps) {
				if (app.get("hot").getAsBoolean()) {
					hot.add(app);
				}
			}
			hot.sort(by("sort", false));
			return hot;
		} else if ("getClassList".equals(act) || "getGameList".equals(act)) {
			try {
				return category(Long.parseLong(key));
			} catch (NumberFormatException e) {
				return null;
			}
		} else if ("getRankList".equals(act)) {
			// 1 most visited, 2 newest, 3 most downloaded
			String field = "1".equals(key) ? "visits" : "2".equals(key) ? "modify_time" : "3".equals(key) ? "down_num" : null;
			if (field == null) {
				return null;
			}
			List<JsonObject> ranked = new ArrayList<JsonObject>(apps);
			ranked.sort(by(field, true));
			return ranked;
		}
		return null;
	}

	private static List<JsonObject> category(long cid) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject app : apps) {
			if (app.get("cid").getAsLong() == cid) {
				list.add(app);
			}
		}
		list.sort(by("sort", false));
		return list;
	}

	private static Comparator<JsonObject> by(String field, boolean descending) {
		Comparator<JsonObject> c = Comparator.comparingLong(a -> a.get(field).getAsLong());
		return (descending ? c.reversed() : c).thenComparingLong(a -> a.get("id").getAsLong());
	}

	/**
	 * {"apps":[count items from index from]}, plus "page":{"next"} when next > 0 (game_list); a
	 * game_list page past the end has no "apps", which ends the callers' page walk.
	 */
	private static String page(List<JsonObject> list, int from, int count, int next) {
		JsonObject body = new JsonObject();
		if (next == 0 || from >= 0 && from < list.size()) {
			JsonArray array = new JsonArray();
			for (int i = from; i < Math.min(from + count, list.size()); i++) {
				array.add(item(list.get(i)));
			}
			body.add("apps", array);
		}
		if (next > 0) {
			JsonObject page = new JsonObject();
			page.addProperty("next", next);
			body.add("page", page);
		}
		return GSON.toJson(body);
	}

	private static JsonObject item(JsonObject app) {
		JsonObject item = new JsonObject();
		for (String f : LIST_FIELDS) {
			item.add(f, app.get(f));
		}
		return item;
	}

	private static JsonObject find(long id) {
		for (JsonObject app : apps) {
			if (app.get("id").getAsLong() == id) {
				return app;
			}
		}
		return null;
	}

	private static int num(Map<String, String> arg, String key, int def) {
		try {
			return Integer.parseInt(arg.get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		if (json == null) {
			byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(404, body.length);
			ex.getResponseBody().write(body);
			return;
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	/**
	 * Serves stubs/store/files/<rest>, honouring "Range: bytes=N-"; APKs go out in 4 KB chunks
	 * with a pause (system property store.delay, default 40 ms) so a download can be paused.
	 */
	private static void file(HttpExchange ex, String rest) throws IOException {
		Path root = dir.resolve("files");
		Path file = root.resolve(rest).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(ex, null);
			return;
		}
		String name = file.getFileName().toString();
		boolean apk = name.endsWith(".apk");
		long length = Files.size(file);
		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start >= length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", apk ? "application/vnd.android.package-archive"
				: name.endsWith(".png") ? "image/png" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, end - start + 1);
		long delay = apk ? Long.getLong("store.delay", 40L) : 0L;
		try (InputStream in = Files.newInputStream(file)) {
			in.skipNBytes(start);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[4096];
			long left = end - start + 1;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				out.flush();
				left -= n;
				if (delay > 0 && left > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
}
