/*
 * Plain stand-in of the app's own web server, for running and testing the app without it: the "connector"
 * API of server/ServerClient.java, the application config (/application-config.json) and the images it names.
 * It starts from stubs/data/seed.json (read relative to the working directory, the project root) and keeps
 * everything added (places, comments, feedback, photos) in memory. Listens on 127.0.0.1:8095.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

	public static final int PORT = 8095;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;
	private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static HttpServer server;
	/** When set (by a test), served as the application config instead of the seed's, e.g. invalid JSON. */
	public static volatile String configText;

	private final JsonObject config;
	private final JsonArray localities;
	private final List<JsonObject> places = new ArrayList<JsonObject>();
	private final List<JsonObject> feedback = new ArrayList<JsonObject>();
	/** Served files by path without the leading slash: placeholder icons, seed photos and uploads. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Ids of the next added place (1000, 1001, ...) and of the next comment, photo or feedback (5000, ...). */
	private long nextPlaceId = 1000;
	private long nextId = 5000;

	public static void main(String[] gArgs) throws InterruptedException {
		ensureRunning();
		System.out.println("Stub server at " + BASE_URL + " (Ctrl+C stops it)");
		Thread.currentThread().join();
	}

	/**
	 * Starts the server in this JVM unless something already answers on the port. Its threads are daemon
	 * threads (the JDK's dispatcher thread takes that from the thread that starts it).
	 */
	public static synchronized void ensureRunning() {
		if (server != null) {
			return;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
			return;
		} catch (IOException e) {
			// nothing answers: start it
		}
		final StubServer handler = new StubServer(new File("stubs/data/seed.json"));
		final IOException[] failure = new IOException[1];
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
					s.createContext("/", handler);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stubserver");
						t.setDaemon(true);
						return t;
					}));
					s.start();
					server = s;
				} catch (BindException e) {
					// started meanwhile by another process
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new UncheckedIOException(failure[0]);
		}
	}

	public StubServer(File gSeed) {
		JsonObject seed;
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(gSeed), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException("Stub server: can't read " + gSeed.getAbsolutePath(), e);
		}
		config = seed.getAsJsonObject("config");
		localities = seed.getAsJsonArray("localities");
		for (JsonElement p : seed.getAsJsonArray("places")) {
			places.add(p.getAsJsonObject());
			for (JsonElement g : p.getAsJsonObject().getAsJsonArray("gallery")) {
				String path = g.getAsJsonObject().get("image").getAsString();
				files.put(path, image("jpg", path));
				files.put(path + ".thumb.jpg", files.get(path));
			}
		}
		JsonObject global = config.getAsJsonObject("global");
		JsonObject url = global.getAsJsonObject("url");
		String categories = "android/" + url.get("category_images").getAsString() + "/";
		for (JsonElement c : global.getAsJsonArray("poi_category")) {
			for (String key : new String[] { "image_list", "image_map" }) {
				String path = categories + c.getAsJsonObject().get(key).getAsString();
				files.put(path, image("png", path));
			}
		}
		for (JsonElement p : global.getAsJsonArray("poi_param")) {
			if (p.getAsJsonObject().has("image")) {
				String path = "android/" + url.get("attribute_images").getAsString() + "/" + p.getAsJsonObject().get("image").getAsString();
				files.put(path, image("png", path));
			}
		}
		String logo = "android/" + url.get("core_images").getAsString() + "/" + config.getAsJsonObject("about").get("logo_image").getAsString();
		files.put(logo, image("png", logo));
	}

	public void handle(HttpExchange gExchange) throws IOException {
		try {
			String path = gExchange.getRequestURI().getPath();
			if (path.equals("/connector")) {
				Map<String, String> query = new HashMap<String, String>();
				parse(gExchange.getRequestURI().getRawQuery(), query);
				JsonElement answer = connector(query, "POST".equals(gExchange.getRequestMethod()) ? form(gExchange) : new HashMap<String, Object>());
				send(gExchange, 200, "application/json; charset=utf-8", json(answer));
			} else if (path.equals("/application-config.json")) {
				send(gExchange, 200, "application/json; charset=utf-8", configText != null ? configText.getBytes(StandardCharsets.UTF_8) : json(config));
			} else if (path.equals("/")) {
				send(gExchange, 200, "text/plain; charset=utf-8", "Stub web server of the app\n".getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring(1));
				}
				if (file == null) {
					send(gExchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
				} else {
					send(gExchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
				}
			}
		} catch (RuntimeException e) {
			JsonObject error = new JsonObject();
			error.addProperty("error", e.toString());
			send(gExchange, 500, "application/json; charset=utf-8", json(error));
		}
	}

	private synchronized JsonElement connector(Map<String, String> gQuery, Map<String, Object> gForm) {
		String cmd = gQuery.containsKey("cmd") ? gQuery.get("cmd") : text(gForm, "cmd");
		if ("locations".equals(cmd) && gQuery.containsKey("detail")) {
			JsonArray result = new JsonArray();
			JsonObject place = place(gQuery.get("detail"));
			if (place != null) {
				result.add(place);
			}
			return result;
		} else if ("locations".equals(cmd) && gQuery.containsKey("zoom")) {
			return map(gQuery);
		} else if ("locations".equals(cmd)) {
			double[] around = point(gQuery.get("around"));
			if (gQuery.containsKey("search")) {
				String search = fold(gQuery.get("search"));
				JsonArray found = new JsonArray();
				for (JsonObject p : nearest(around)) {
					if (fold(p.get("title").getAsString()).contains(search)) {
						found.add(brief(p));
					}
				}
				JsonArray foundLocalities = new JsonArray();
				for (JsonElement l : localities) {
					if (fold(l.getAsJsonObject().get("description").getAsString()).contains(search)) {
						JsonObject locality = new JsonObject();
						locality.add("reference", l.getAsJsonObject().get("reference"));
						locality.add("description", l.getAsJsonObject().get("description"));
						foundLocalities.add(locality);
					}
				}
				JsonObject result = new JsonObject();
				result.add("fulltext", found);
				result.add("places", foundLocalities);
				return result;
			}
			JsonArray result = new JsonArray();
			for (JsonObject p : nearest(around)) {
				if (passes(p, gQuery)) {
					result.add(brief(p));
				}
			}
			return result;
		} else if ("gmap_place".equals(cmd)) {
			for (JsonElement l : localities) {
				if (l.getAsJsonObject().get("reference").getAsString().equals(gQuery.get("ref"))) {
					JsonObject result = new JsonObject();
					result.add("lat", l.getAsJsonObject().get("lat"));
					result.add("lng", l.getAsJsonObject().get("lng"));
					return result;
				}
			}
			return answer("error", "Unknown locality: " + gQuery.get("ref"), null);
		} else if ("add_comment".equals(cmd) || "add_feedback".equals(cmd) || "add_image".equals(cmd)) {
			JsonObject place = place(text(gForm, "place-id"));
			if (place == null) {
				return answer("error", "Unknown place: " + text(gForm, "place-id"), null);
			}
			if ("add_image".equals(cmd)) {
				if (!(gForm.get("place-image") instanceof byte[])) {
					return answer("error", "No image sent", null);
				}
				JsonObject data = new JsonObject();
				data.addProperty("uploaded_image", BASE_URL + "/" + addPhoto(place, (byte[]) gForm.get("place-image"), text(gForm, "place-image-text"), text(gForm, "user-name")));
				return answer("ok", "Image uploaded", data);
			}
			boolean comment = "add_comment".equals(cmd);
			String message = text(gForm, comment ? "place-comment-text" : "place-feedback");
			if (message.trim().isEmpty() && !(comment && number(text(gForm, "place-rating")) >= 1)) {
				return answer("error", comment ? "Neither text nor a rating" : "The text is empty", null);
			}
			JsonObject item = new JsonObject();
			item.addProperty("id", nextId++);
			item.addProperty("author_name", text(gForm, "user-name"));
			item.addProperty("created_ts", System.currentTimeMillis() / 1000);
			item.addProperty("text", message);
			if (comment) {
				item.addProperty("rating", number(text(gForm, "place-rating")));
				item.addProperty("avatar", "");
				place.getAsJsonArray("comments").add(item);
			} else {
				item.add("place_id", place.get("id"));
				item.addProperty("user_email", text(gForm, "user-email"));
				feedback.add(item);
			}
			return answer("ok", comment ? "Comment added" : "Feedback sent", item);
		} else if ("add".equals(cmd)) {
			String title = text(gForm, "title");
			String description = text(gForm, "description");
			String gps = text(gForm, "gps");
			if (title.trim().isEmpty() || description.trim().isEmpty() || !gps.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
				return answer("error", "Title, description and gps are required", null);
			}
			double[] coordinate = point(gps);
			JsonObject place = new JsonObject();
			place.addProperty("id", nextPlaceId++);
			place.addProperty("title", title.trim());
			place.addProperty("description", description.trim());
			place.addProperty("lat", coordinate[0]);
			place.addProperty("lng", coordinate[1]);
			place.addProperty("type_id", number(text(gForm, "type")));
			place.addProperty("rating", number(text(gForm, "rating")));
			for (JsonElement param : config.getAsJsonObject("global").getAsJsonArray("poi_param")) {
				String ids = param.getAsJsonObject().get("ids").getAsString();
				if (!text(gForm, ids).isEmpty()) {
					place.addProperty(ids, text(gForm, ids));
				}
			}
			place.addProperty("author_name", text(gForm, "author_name"));
			place.add("comments", new JsonArray());
			place.add("gallery", new JsonArray());
			if (gForm.get("place-image") instanceof byte[]) {
				addPhoto(place, (byte[]) gForm.get("place-image"), text(gForm, "place-image-text"), text(gForm, "author_name"));
			}
			places.add(place);
			return answer("ok", "Place added", brief(place));
		}
		return answer("error", "Unknown cmd: " + cmd, null);
	}

	/** The places inside the tl/br box that pass the filters, those in one grid cell of the zoom merged. */
	private JsonObject map(Map<String, String> gQuery) {
		double[] tl = point(gQuery.get("tl"));
		double[] br = point(gQuery.get("br"));
		double cell = 360 / Math.pow(2, number(gQuery.get("zoom"))) * 64 / 256;
		Map<String, List<JsonObject>> cells = new LinkedHashMap<String, List<JsonObject>>();
		for (JsonObject p : places) {
			double lat = p.get("lat").getAsDouble();
			double lng = p.get("lng").getAsDouble();
			if (passes(p, gQuery) && lat >= Math.min(tl[0], br[0]) && lat <= Math.max(tl[0], br[0])
					&& lng >= Math.min(tl[1], br[1]) && lng <= Math.max(tl[1], br[1])) {
				String key = Math.floor(lat / cell) + ":" + Math.floor(lng / cell);
				if (!cells.containsKey(key)) {
					cells.put(key, new ArrayList<JsonObject>());
				}
				cells.get(key).add(p);
			}
		}
		JsonArray placeArray = new JsonArray();
		JsonArray clusterArray = new JsonArray();
		for (List<JsonObject> members : cells.values()) {
			if (members.size() == 1) {
				placeArray.add(brief(members.get(0)));
				continue;
			}
			double[] min = { 90, 180 };
			double[] max = { -90, -180 };
			double[] sum = { 0, 0 };
			for (JsonObject p : members) {
				double[] c = { p.get("lat").getAsDouble(), p.get("lng").getAsDouble() };
				for (int i = 0; i < 2; i++) {
					min[i] = Math.min(min[i], c[i]);
					max[i] = Math.max(max[i], c[i]);
					sum[i] += c[i];
				}
			}
			JsonObject cluster = new JsonObject();
			cluster.addProperty("lat", sum[0] / members.size());
			cluster.addProperty("lng", sum[1] / members.size());
			cluster.addProperty("count", members.size());
			cluster.addProperty("diameter", Math.max(Math.max(max[0] - min[0], max[1] - min[1]), cell / 4));
			clusterArray.add(cluster);
		}
		JsonObject result = new JsonObject();
		result.add("place", placeArray);
		result.add("cluster", clusterArray);
		return result;
	}

	/** The type filter ("1|3", ids from the category list) and the minimum rating, as ServerClient sends them. */
	private static boolean passes(JsonObject gPlace, Map<String, String> gQuery) {
		String types = gQuery.get("filter_type_id");
		if (types != null && !Arrays.asList(types.split("\\|")).contains(gPlace.get("type_id").getAsString())) {
			return false;
		}
		return gPlace.get("rating").getAsInt() >= number(gQuery.get("filter_min_rating"));
	}

	private List<JsonObject> nearest(final double[] gPoint) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(places);
		final double cos = Math.cos(Math.toRadians(gPoint[0]));
		sorted.sort(Comparator.comparingDouble(p -> Math.hypot(p.get("lat").getAsDouble() - gPoint[0], (p.get("lng").getAsDouble() - gPoint[1]) * cos)));
		return sorted;
	}

	private JsonObject place(String gId) {
		for (JsonObject p : places) {
			if (p.get("id").getAsString().equals(gId)) {
				return p;
			}
		}
		return null;
	}

	/** A place without its comments and gallery, as lists and the map get it. */
	private static JsonObject brief(JsonObject gPlace) {
		JsonObject copy = gPlace.deepCopy();
		copy.remove("comments");
		copy.remove("gallery");
		return copy;
	}

	private String addPhoto(JsonObject gPlace, byte[] gImage, String gTitle, String gAuthor) {
		long id = nextId++;
		String path = "photos/" + gPlace.get("id").getAsString() + "-" + id + ".jpg";
		files.put(path, gImage);
		files.put(path + ".thumb.jpg", gImage);
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("image", path);
		item.addProperty("image_title", gTitle);
		item.addProperty("author_name", gAuthor);
		item.addProperty("image_created_ts", System.currentTimeMillis() / 1000);
		gPlace.getAsJsonArray("gallery").add(item);
		return path;
	}

	private static JsonObject answer(String gKey, String gMessage, JsonObject gData) {
		JsonObject result = new JsonObject();
		result.addProperty(gKey, gMessage);
		if (gData != null) {
			result.add("data", gData);
		}
		return result;
	}

	/** "LAT,LNG" as {lat, lng}. */
	private static double[] point(String gValue) {
		String[] parts = gValue.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	private static int number(String gValue) {
		try {
			return (int) Double.parseDouble(gValue.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String text(Map<String, Object> gForm, String gName) {
		Object value = gForm.get(gName);
		return value instanceof String && !"null".equals(value) ? (String) value : "";
	}

	/** Lower case without accents, for the search. */
	private static String fold(String gText) {
		return Normalizer.normalize(gText, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static void parse(String gEncoded, Map<String, ? super String> gResult) {
		if (gEncoded == null) {
			return;
		}
		try {
			for (String pair : gEncoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					gResult.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A posted form, url-encoded or multipart: text fields as String, files as byte[]. */
	private static Map<String, Object> form(HttpExchange gExchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = gExchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		String type = String.valueOf(gExchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/")) {
			parse(new String(body.toByteArray(), StandardCharsets.UTF_8), result);
			return result;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 keeps every byte as one char, so the file parts come back unchanged.
		for (String part : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = FIELD_NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
			if (name.find()) {
				String data = part.substring(headEnd + 4);
				byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
				result.put(name.group(1), part.substring(0, headEnd).contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** JSON with every non-ASCII character escaped, so any reader charset gets the same text. */
	private static byte[] json(JsonElement gJson) {
		StringBuilder result = new StringBuilder();
		for (char c : gJson.toString().toCharArray()) {
			result.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A plain placeholder: a 32 x 32 square of one colour taken from the name. */
	private static byte[] image(String gFormat, String gName) {
		BufferedImage square = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int colour = 0x404040 | (gName.hashCode() & 0xbfbfbf);
		for (int i = 0; i < 32 * 32; i++) {
			square.setRGB(i % 32, i / 32, colour);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(square, gFormat, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange gExchange, int gCode, String gType, byte[] gBody) throws IOException {
		gExchange.getResponseHeaders().set("Content-Type", gType);
		gExchange.sendResponseHeaders(gCode, gBody.length);
		gExchange.getResponseBody().write(gBody);
		gExchange.close();
	}
}
