package com.melrerel.connection;

import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.content.Context;

import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the push server: each call is a form POST to its own path under the base URL, sending
 * the app's SDK key and the device key, and the answer is a JSON object, mostly {"result": ...}.
 * Any failure to reach the server or to read its answer gives null (false for the boolean calls).
 */
public class MelrerelClient {

	/**
	 * The server's time format, in UTC, as getServerTime returns it and getDeviceMessages sends it.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private final String baseUrl;

	public MelrerelClient() {
		// The system property melrerel.url overrides the manager's URL. Paths are appended
		// directly, so the base needs its trailing separator.
		baseUrl = System.getProperty("melrerel.url", MelrerelManager.GetUrl());
	}

	/**
	 * The app's configuration object (AppID, mailboxTitle, RTL, moreAppsEnabled, feedbackEnabled,
	 * android.projectId), or null.
	 */
	public JSONObject getApplicationConfiguration() {
		return call("config");
	}

	/**
	 * The server's current time, or null. Also keeps the server's lead over the device clock in
	 * SERVER_DEVICE_TIME_DIFF, which the inbox uses to judge expiration.
	 */
	public String getServerTime() {
		String time = getStringResult(call("time"));
		if (time != null) {
			try {
				long serverTime = dateFormat().parse(time).getTime();
				// Positive when the server clock is ahead. For example, a server time of
				// 12:00:05.000 against a device time of 12:00:00.000 stores 5000.
				MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", serverTime - new Date().getTime());
			} catch (java.text.ParseException e) {
				Utils.DebugException(e);
				// An unparsable time is reported as null, and the stored difference keeps its
				// earlier value.
				time = null;
			}
		}
		return time;
	}

	/**
	 * Sends the device values reRegisterDevice compares, and on success stores them under the
	 * registration_values_* keys with the time of this registration.
	 */
	public boolean registerDevice(String regId) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("key", MelrerelManager.getDeviceID());
		values.put("pt", regId);
		values.put("apv", MelrerelManager.getAppVersion());
		values.put("apcv", MelrerelManager.getAppClientVersion());
		values.put("ht", android.os.Build.MODEL);
		values.put("onm", android.os.Build.VERSION.RELEASE);
		values.put("onu", android.os.Build.VERSION.SDK_INT);
		// The locale is in the form language_COUNTRY, for example en_US.
		values.put("cl", Locale.getDefault().toString());
		values.put("tzn", timezone.getID());
		// The offset is in seconds, and the DST savings are always added, whether or not DST is in
		// effect now. For example, UTC+1 with a one-hour DST gives 3600 + 3600 = 7200.
		values.put("tzs", timezone.getRawOffset() / 1000 + timezone.getDSTSavings() / 1000);
		values.put("platform", "Android");
		values.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
		values.put("density", metrics.densityDpi);

		ArrayList<String> params = new ArrayList<String>();
		// Flattened to name, value, name, value, as call expects. HashMap order is arbitrary,
		// which a form does not mind.
		for (String name : values.keySet()) {
			params.add(name);
			params.add(String.valueOf(values.get(name)));
		}
		boolean result = getBooleanResult(call("register", params.toArray(new String[params.size()])));
		if (result) {
			for (String name : values.keySet())
				MelrerelManager.setConfiguration("registration_values_" + name, values.get(name));
			// Milliseconds since the epoch.
			MelrerelManager.setConfiguration("registration_values_timestamp", new Date().getTime());
		}
		return result;
	}

	public boolean reportApplicationActive(long timeInApp) {
		return getBooleanResult(call("active", "timeInApp", Long.toString(timeInApp)));
	}

	/**
	 * op is "set", "remove" or "get".
	 */
	public JSONObject alias(String op, String alias) {
		return call("alias", "op", op, "alias", alias);
	}

	/**
	 * op is "set" (adds the tags) or "remove".
	 */
	public JSONObject tag(String op, ArrayList<String> tags) {
		return call("tag", "op", op, "tags", new JSONArray(tags).toString());
	}

	/**
	 * op is "get" (the device's tags) or "tagList" (every tag of the app).
	 */
	public JSONObject tag(String op) {
		return call("tag", "op", op);
	}

	public boolean getBooleanResult(JSONObject response) {
		// A missing or non-boolean result counts as false.
		return response != null && response.optBoolean("result", false);
	}

	public String getStringResult(JSONObject response) {
		// A JSON null result gives null rather than the text "null" that optString would return.
		if (response == null || response.isNull("result"))
			return null;
		return response.optString("result");
	}

	public ArrayList<String> getArrayResult(JSONObject response) {
		// Unlike the other result helpers, this one needs a non-null response.
		JSONArray array = response.optJSONArray("result");
		if (array == null)
			return null;
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			result.add(array.optString(i));
		return result;
	}

	public String getStringAttribute(String name) {
		return getStringResult(call("attribute", "name", name));
	}

	/**
	 * The attribute as the server's JSON gives it: a Double for payment, an Integer for counts,
	 * or null.
	 */
	public Object getAttribute(String name) {
		JSONObject response = call("attribute", "name", name);
		if (response == null || response.isNull("result"))
			return null;
		// opt keeps the JSON type, so callers must check the type of what they get.
		return response.opt("result");
	}

	/**
	 * op is "increase" (adds value to the attribute) or "set".
	 */
	public boolean assignAttribute(String op, String name, Object value) {
		// The value is sent as text, for example 2.5 becomes "2.5".
		return getBooleanResult(call("assign", "op", op, "name", name, "value", String.valueOf(value)));
	}

	/**
	 * The app's messages posted after sinceDate (a server time), keyed by id, or null when the
	 * server cannot be reached.
	 */
	public HashMap<Long, Message> getDeviceMessages(String sinceDate, String queryType) throws JSONException {
		JSONObject response = call("messages", "since", sinceDate, "queryType", queryType);
		if (response == null)
			return null;
		// A reachable server whose answer has no result array throws JSONException to the caller
		// instead of giving null.
		JSONArray list = response.getJSONArray("result");
		HashMap<Long, Message> messages = new HashMap<Long, Message>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			// A later item with the same id replaces the earlier one.
			long id = m.getLong("id");
			messages.put(id, new Message(id, m.getString("title"), m.getString("description"),
					m.getString("link"), new Date(m.getLong("postDate")), new Date(m.getLong("expiration"))));
		}
		return messages;
	}

	/**
	 * A new format is built on every call because SimpleDateFormat must not be shared between
	 * threads.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		// UTC, so the parsed server time and the device clock are compared in one zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * POSTs the name/value pairs (a null value is left out) with the app and device keys to
	 * baseUrl + path and returns the JSON answer, or null on any failure.
	 */
	private JSONObject call(String path, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			form.append("app=").append(encode(MelrerelManager.getAppSDKId()));
			form.append("&device=").append(encode(MelrerelManager.getDeviceID()));
			// Pairs are read two at a time, and an odd trailing name is ignored. Names are not
			// encoded, so they must already be safe in a form.
			for (int i = 0; i + 1 < params.length; i += 2) {
				// A null value leaves out the whole pair; for example, a null alias sends no alias
				// field.
				if (params[i + 1] != null)
					form.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
			connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			connection.setConnectTimeout(MelrerelManager.getConnectionTimeout());
			connection.setReadTimeout(MelrerelManager.getConnectionTimeout());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any answer other than 200, even another 2xx, counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utils.Debug("Melrerel server: " + path + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until the stream ends, then parses the whole body.
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Utils.Debug("Melrerel server: " + path + " failed: " + e);
			Utils.DebugException(e);
			return null;
		} finally {
			// Runs on every path, including the early return and failures.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String encode(String value) throws java.io.UnsupportedEncodingException {
		// A null value is sent as an empty string; this also covers a missing app or device key.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
