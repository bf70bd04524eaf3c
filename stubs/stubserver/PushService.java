/*
 * Stand-in for the push server the SDK (com.melrerel) talks to, on host 127.0.0.1 under /api/.
 * Apps come from stubs/data/push/apps.json (their configuration and tag list); devices, their
 * registration values, alias, tags and attributes, and the messages sent through "send" (as the
 * app owner's console would) are kept in memory. Calls are form POSTs carrying the app key
 * ("app") and device key ("device"); answers are JSON, mostly {"result": ...}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushService implements HttpHandler
{
	private static final String DATA = "stubs/data/push/apps.json";

	private static class App
	{
		JSONObject config;
		LinkedHashSet<String> tags = new LinkedHashSet<String>();
		List<Message> messages = new ArrayList<Message>();
	}

	private static class Device
	{
		Map<String, String> values = new HashMap<String, String>();
		String alias;
		LinkedHashSet<String> tags = new LinkedHashSet<String>();
		double payment;
		int numProductPurchased;
		long timeInApp;
	}

	private static class Message
	{
		long id;
		String title, description, content;
		long postDate;
	}

	private final Map<String, App> apps = new HashMap<String, App>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private long lastMessageId;

	static void register(StubServer server) throws IOException
	{
		server.route("127.0.0.1", new PushService());
	}

	private PushService() throws IOException
	{
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
			for (java.util.Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				App app = new App();
				app.config = data.getJSONObject(key).getJSONObject("config");
				JSONArray tags = data.getJSONObject(key).getJSONArray("tags");
				for (int i = 0; i < tags.length(); i++)
					app.tags.add(tags.getString(i));
				apps.put(key, app);
			}
		} catch (JSONException e) {
			throw new IOException(DATA + ": " + e);
		}
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith("/api/")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		Map<String, String> q = StubServer.query(ex);
		String call = path.substring("/api/".length());
		String answer;
		synchronized (this) {
			if (call.equals("message")) {
				answer = messagePage(q.get("id"));
				if (answer != null) {
					StubServer.send(ex, 200, "text/html; charset=utf-8", answer);
					return;
				}
			} else {
				App app = apps.get(q.get("app"));
				answer = app == null ? null : answer(ex, call, app, q);
			}
		}
		if (answer == null)
			StubServer.send(ex, 404, "application/json", "{\"error\":\"unknown app, device or call\"}");
		else
			StubServer.send(ex, 200, "application/json", answer);
	}

	/**
	 * The JSON answer to a call of an app, or null for an unknown call or an unregistered device.
	 */
	private String answer(HttpExchange ex, String call, App app, Map<String, String> q)
	{
		if (call.equals("config"))
			return app.config.toString();
		if (call.equals("time"))
			return result(quote(format(System.currentTimeMillis())));
		if (call.equals("send"))
			return send(ex, app, q);
		if (call.equals("messages"))
			return messages(ex, app, q.get("since"));
		if (call.equals("tag") && "tagList".equals(q.get("op")))
			return result(array(app.tags));

		String deviceKey = q.get("app") + "/" + q.get("device");
		if (call.equals("register")) {
			Device device = devices.get(deviceKey);
			if (device == null)
				devices.put(deviceKey, device = new Device());
			device.values.putAll(q);
			return result("true");
		}
		Device device = devices.get(deviceKey);
		if (device == null)
			return null;
		String op = q.get("op");
		if (call.equals("active")) {
			device.timeInApp += Long.parseLong(q.get("timeInApp"));
			return result("true");
		}
		if (call.equals("alias")) {
			if (op.equals("get"))
				return result(quote(device.alias));
			device.alias = op.equals("set") ? q.get("alias") : null;
			return result("true");
		}
		if (call.equals("tag")) {
			if (op.equals("get"))
				return result(array(device.tags));
			List<String> tags = list(q.get("tags"));
			if (op.equals("set")) {
				device.tags.addAll(tags);
				app.tags.addAll(tags);
			} else {
				device.tags.removeAll(tags);
			}
			return result("true");
		}
		if (call.equals("attribute"))
			return result(attribute(device, q.get("name")));
		if (call.equals("assign")) {
			String name = q.get("name");
			boolean increase = "increase".equals(op);
			if (name.equals("payment"))
				device.payment = (increase ? device.payment : 0) + Double.parseDouble(q.get("value"));
			else if (name.equals("numProductPurchased"))
				device.numProductPurchased = (increase ? device.numProductPurchased : 0) + Integer.parseInt(q.get("value"));
			else
				return result("false");
			return result("true");
		}
		return null;
	}

	/**
	 * A device attribute as a JSON value: payment always with a fraction (so it reads as a
	 * double), counts as integers, the rest from the registration values.
	 */
	private static String attribute(Device device, String name)
	{
		Map<String, String> v = device.values;
		if (name.equals("payment"))
			return Double.toString(device.payment);
		if (name.equals("numProductPurchased"))
			return Integer.toString(device.numProductPurchased);
		if (name.equals("timeInApp"))
			return Long.toString(device.timeInApp);
		String locale = v.get("cl");
		String[] registered = {"osName", "onm", "osNumber", "onu", "hardwareType", "ht", "locale", "cl",
				"platform", "platform", "resolution", "resolution", "density", "density"};
		for (int i = 0; i < registered.length; i += 2)
			if (registered[i].equals(name))
				return quote(v.get(registered[i + 1]));
		if (name.equals("countryCode"))
			return quote(locale != null && locale.indexOf('_') > 0 ? locale.substring(locale.indexOf('_') + 1) : null);
		return "null";
	}

	/**
	 * The console's send call: stores the message for every device of the app and answers with
	 * its id and the push payload GCM would carry to the devices.
	 */
	private String send(HttpExchange ex, App app, Map<String, String> q)
	{
		Message m = new Message();
		m.id = ++lastMessageId;
		m.title = q.get("title");
		m.description = q.containsKey("description") ? q.get("description") : "";
		m.content = q.containsKey("content") ? q.get("content") : "";
		m.postDate = System.currentTimeMillis();
		app.messages.add(m);
		Map<String, String> push = new LinkedHashMap<String, String>();
		push.put("apbcd", Long.toString(m.id));
		push.put("alert", q.containsKey("alert") ? q.get("alert") : m.title);
		if (q.containsKey("push_title"))
			push.put("push_title", q.get("push_title"));
		if (q.containsKey("push_description"))
			push.put("push_description", q.get("push_description"));
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, String> e : push.entrySet())
			json.append(json.length() == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		return "{\"id\":" + m.id + ",\"push\":{" + json + "}}";
	}

	private String messages(HttpExchange ex, App app, String since)
	{
		long after;
		try {
			after = dateFormat().parse(since).getTime();
		} catch (ParseException e) {
			return null;
		}
		StringBuilder json = new StringBuilder();
		for (Message m : app.messages) {
			if (m.postDate <= after)
				continue;
			json.append(json.length() == 0 ? "" : ",");
			json.append("{\"id\":").append(m.id).append(",\"title\":").append(quote(m.title))
				.append(",\"description\":").append(quote(m.description))
				.append(",\"link\":").append(quote("http://" + ex.getRequestHeaders().getFirst("Host") + "/api/message?id=" + m.id))
				.append(",\"postDate\":").append(m.postDate).append(",\"expiration\":0}");
		}
		return result("[" + json + "]");
	}

	private String messagePage(String id)
	{
		for (App app : apps.values())
			for (Message m : app.messages)
				if (Long.toString(m.id).equals(id))
					return "<html><body><h1>" + m.title + "</h1><p>" + m.content + "</p></body></html>";
		return null;
	}

	private static String result(String json)
	{
		return "{\"result\":" + json + "}";
	}

	private static String quote(String s)
	{
		return s == null ? "null" : JSONObject.quote(s);
	}

	private static String array(Iterable<String> values)
	{
		JSONArray array = new JSONArray();
		for (String v : values)
			array.put(v);
		return array.toString();
	}

	private static List<String> list(String json)
	{
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
			throw new IllegalArgumentException("tags: " + json);
		}
		return list;
	}

	private static String format(long time)
	{
		return dateFormat().format(new java.util.Date(time));
	}

	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
