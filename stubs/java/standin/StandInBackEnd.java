// Stand-in for the SDK's back end (the Melrerel server), which cannot be had here: a small HTTP
// server on this machine speaking the SDK's device protocol, one JSON request of actions per PUT
// and one JSON answer of "metadata" and "payload". It answers the PUT requests on
// /api/v3/device from each device's record, kept in memory and built from what the SDK sends, and
// serves the GET pages the screens load (message pages, feedback, more apps). The app's settings,
// its tags and its inbox messages come from standin-app.json on the class path, where every
// "${address}" is replaced by the running server's host:port (e.g. 127.0.0.1:5454).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StandInBackEnd {

	private static final String HOST = "127.0.0.1";
	private static final Map<Integer, StandInBackEnd> RUNNING = new HashMap<Integer, StandInBackEnd>();

	private final int requestedPort;
	private final HttpServer server;
	private final String address;
	private final JSONObject app;
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();

	private StandInBackEnd(int port) throws IOException, JSONException {
		requestedPort = port;
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		address = HOST + ":" + server.getAddress().getPort();
		app = new JSONObject(read(StandInBackEnd.class.getResourceAsStream("/standin-app.json"))
				.replace("${address}", address));
		JSONArray list = app.getJSONArray("messages");
		for (int i = 0; i < list.length(); i++) {
			messages.add(list.getJSONObject(i));
		}
		server.createContext("/", this::handle);
		server.start();
	}

	// Starts a server on the port (0 = any free one), or returns the one this process already runs there.
	public static synchronized StandInBackEnd start(int port) throws IOException {
		StandInBackEnd running = RUNNING.get(port);
		if (running == null) {
			try {
				running = new StandInBackEnd(port);
			} catch (JSONException e) {
				throw new IOException("standin-app.json: " + e.getMessage(), e);
			}
			if (port != 0) {
				RUNNING.put(port, running);
			}
		}
		return running;
	}

	// The server on the port of system property standin.port (default 5454), as config.properties expects.
	public static StandInBackEnd startOnce() throws IOException {
		return start(Integer.parseInt(System.getProperty("standin.port", "5454")));
	}

	public void stop() {
		synchronized (StandInBackEnd.class) {
			RUNNING.remove(requestedPort);
		}
		server.stop(0);
	}

	// host:port the server listens on, as its api_link and message links carry it.
	public String address() {
		return address;
	}

	// The stored record of a device (null if the key never came), the live object.
	public synchronized JSONObject device(String key) {
		return devices.get(key);
	}

	// Adds an inbox message (keys id, postDate, title, description, link, deleted).
	public synchronized void addMessage(JSONObject message) {
		messages.add(message);
	}

	public static void main(String[] args) throws IOException {
		StandInBackEnd backEnd = args.length > 0 ? start(Integer.parseInt(args[0])) : startOnce();
		System.out.println("stand-in back end on http://" + backEnd.address());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		String type = "text/html; charset=utf-8";
		try {
			if (path.equals("/api/v3/device")) {
				body = answer(read(exchange.getRequestBody())).toString();
				type = "application/json; charset=utf-8";
			} else if (path.startsWith("/page/")) {
				JSONObject message = message(Long.parseLong(path.substring(6)));
				if (message != null) {
					body = page(message.optString("title"), message.optString("description"));
				}
			} else if (path.equals("/AppBoxWebClient/feedback/feedback.aspx")) {
				body = page("Feedback", "<form><textarea name=\"text\"></textarea></form>"
						+ "<a href=\"melrerel://closeWindow\">Close</a>");
			} else if (path.startsWith("/MoreApps/")) {
				body = page("More apps", "More apps of app " + path.substring(10));
			}
		} catch (NumberFormatException e) {
			body = null;
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// One request {"key":K,"actions":{...}} -> one line of JSON.
	private synchronized JSONObject answer(String text) {
		try {
			JSONObject request = new JSONObject(text);
			JSONObject actions = request.getJSONObject("actions");
			String key = request.getString("key");
			JSONObject device = devices.get(key);
			if (device == null) {
				device = new JSONObject();
				devices.put(key, device);
			}
			JSONObject payload = new JSONObject();
			for (Iterator<String> it = actions.keys(); it.hasNext();) {
				String action = it.next();
				Object argument = actions.get(action);
				if (action.equals("app_conf") || action.equals("default_values")) {
					payload.put(action, app.getJSONObject(action));
				} else if (action.equals("app_tags")) {
					payload.put(action, app.getJSONArray(action));
				} else if (action.equals("time")) {
					payload.put(action, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
				} else if (action.equals("register")) {
					JSONObject register = (JSONObject) argument;
					merge(device, register);
					JSONObject custom = register.optJSONObject("customFields");
					if (custom != null) {
						merge(device, custom);
					}
				} else if (action.equals("set")) {
					merge(device, (JSONObject) argument);
				} else if (action.equals("unset")) {
					for (Iterator<String> names = ((JSONObject) argument).keys(); names.hasNext();) {
						device.remove(names.next());
					}
				} else if (action.equals("inc")) {
					JSONObject inc = (JSONObject) argument;
					for (Iterator<String> names = inc.keys(); names.hasNext();) {
						String name = names.next();
						double sum = device.optDouble(name, 0) + inc.getDouble(name);
						if (sum == Math.rint(sum)) {
							device.put(name, (long) sum);
						} else {
							device.put(name, sum);
						}
					}
				} else if (action.equals("tags")) {
					JSONArray tags = list(device, "tags");
					JSONArray add = ((JSONObject) argument).optJSONArray("set");
					JSONArray remove = ((JSONObject) argument).optJSONArray("remove");
					for (int i = 0; add != null && i < add.length(); i++) {
						if (indexOf(app.getJSONArray("app_tags"), add.getString(i)) < 0) {
							return failure(); // a tag the app does not have
						}
					}
					for (int i = 0; add != null && i < add.length(); i++) {
						if (indexOf(tags, add.getString(i)) < 0) {
							tags.put(add.getString(i));
						}
					}
					for (int i = 0; remove != null && i < remove.length(); i++) {
						int index = indexOf(tags, remove.getString(i));
						if (index >= 0) {
							tags.remove(index);
						}
					}
				} else if (action.equals("get")) {
					payload.put(action, get(device, (JSONArray) argument));
				} else if (action.equals("activation")) {
					list(device, "activations").put(argument);
				} else if (action.equals("messages")) {
					payload.put(action, messagesAfter(((JSONObject) argument).optString("last_id")));
				} else if (action.equals("rich_open")) {
					list(device, "read").put(((JSONObject) argument).getLong("id"));
				} else if (action.equals("push_open")) {
					list(device, "push_opens").put(argument);
				} else {
					return failure();
				}
			}
			return new JSONObject().put("metadata", new JSONObject().put("error", false)).put("payload", payload);
		} catch (JSONException | ClassCastException e) {
			return failure();
		}
	}

	// ["tags"] -> {"tags":[...]}; [name, ...] -> "{"name":value},..." (the SDK splits at ",").
	private Object get(JSONObject device, JSONArray names) throws JSONException {
		if (names.length() == 1 && names.getString(0).equals("tags")) {
			return new JSONObject().put("tags", list(device, "tags"));
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < names.length(); i++) {
			String name = names.getString(i);
			Object value = device.opt(name);
			if (value == null && name.equals("countryCode")) {
				String locale = device.optString("locale");
				value = locale.substring(locale.indexOf('_') + 1);
			} else if (value == null && (name.equals("money_spent") || name.equals("num_of_purchases"))) {
				value = 0;
			}
			text.append(i > 0 ? "," : "").append(new JSONObject().put(name, value == null ? "" : value));
		}
		return text.toString();
	}

	// Messages above last_id ("" or not a number = none known), ascending by id.
	private JSONArray messagesAfter(String lastId) {
		long last;
		try {
			last = Long.parseLong(lastId);
		} catch (NumberFormatException e) {
			last = 0;
		}
		List<JSONObject> after = new ArrayList<JSONObject>();
		for (JSONObject message : messages) {
			if (message.optLong("id") > last) {
				after.add(message);
			}
		}
		after.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
		return new JSONArray(after);
	}

	private synchronized JSONObject message(long id) {
		for (JSONObject message : messages) {
			if (message.optLong("id") == id) {
				return message;
			}
		}
		return null;
	}

	private static JSONObject failure() {
		try {
			return new JSONObject().put("metadata", new JSONObject().put("error", true));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (Iterator<String> names = from.keys(); names.hasNext();) {
			String name = names.next();
			into.put(name, from.get(name));
		}
	}

	private static JSONArray list(JSONObject device, String name) throws JSONException {
		JSONArray list = device.optJSONArray(name);
		if (list == null) {
			list = new JSONArray();
			device.put(name, list);
		}
		return list;
	}

	private static int indexOf(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return i;
			}
		}
		return -1;
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ body + "</body></html>";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
