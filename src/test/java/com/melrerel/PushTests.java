package com.melrerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrerel.connection.MelrerelClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Shared steps of the push tests (not a test).
 */
final class PushTests {

	/**
	 * ok() may throw, and waitFor passes the exception on.
	 */
	interface Check { boolean ok() throws Exception; }

	/** Idles the main looper until the check holds (10 s at most). */
	static void waitFor(String what, Check check) throws Exception {
		// 200 rounds of 50 ms is about 10 s. The check runs once more after the loop so the
		// assertion sees the final state.
		for (int i = 0; i < 200 && !check.ok(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, check.ok());
	}

	/**
	 * Each test has a fresh app and files: drops the inbox database helper cached by an earlier
	 * test, then waits until the app's own start (Setup, GCM, device registration, the first inbox
	 * update) has finished.
	 */
	static void started() throws Exception {
		// The helper is a private static field. It outlives a test's fresh app, so it is reached
		// by reflection and released.
		Field helper = MelrerelManager.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			OpenHelperManager.releaseHelper();
			helper.set(null, null);
		}
		waitFor("device registration", new Check() { public boolean ok() {
			return MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);
		}});
		waitFor("first inbox update", new Check() { public boolean ok() {
			return MelrerelManager.getSharedPreferences().getString("latestMessageDate", null) != null;
		}});
		waitFor("ready", new Check() { public boolean ok() { return MelrerelManager.mReady; } });
	}

	/** A client of a push server that is down (a loopback port nobody listens on). */
	static MelrerelClient deadClient() throws Exception {
		// Port 0 takes a free port. Closing the socket leaves nothing listening, so connections to
		// it are refused.
		ServerSocket socket = new ServerSocket(0);
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
		socket.close();
		// The client takes melrerel.url while it is constructed. The live value is put back right
		// after.
		String live = System.getProperty("melrerel.url");
		System.setProperty("melrerel.url", url);
		try {
			return new MelrerelClient();
		} finally {
			System.setProperty("melrerel.url", live);
		}
	}

	/** The app owner's console call: sends a message to the app's devices, answers id and push. */
	static JSONObject send(String... fields) throws Exception {
		// fields are name and value pairs. The values are URL-encoded into the form body.
		StringBuilder form = new StringBuilder("app=YOUR_APP_SDK_KEY");
		for (int i = 0; i < fields.length; i += 2)
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("melrerel.url") + "send").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// The "\\A" delimiter reads the whole response body as one token.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
