/*
 * These tests cover SDK setup, device registration and the server calls behind the Melrerel and
 * MelrerelManager statics. They run against the stub server, a client whose port has no listener,
 * and a fake client. Device values such as locale or density are cached in shared preferences
 * under registration_values_* keys, and re-registration compares them and rewrites
 * registration_values_timestamp. Alias and tags are cached in preferences too and are sent only
 * when they change. Each test begins after PushTests.started has seen the app's own start finish.
 */
package com.melrerel;

import static com.melrerel.PushTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.ObjectSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {

	/**
	 * Taken from MelrerelManager after the start has finished; the tests read and write the SDK's
	 * cached values through it.
	 */
	private SharedPreferences prefs;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void start() throws Exception {
		PushTests.started();
		prefs = MelrerelManager.getSharedPreferences();
	}

	/**
	 * The ready flag is cleared before Setup runs, so that waiting on mReady sees this setup
	 * finish and not the one before it.
	 */
	private void setupAgain() throws Exception {
		MelrerelManager.setReady(false);
		Melrerel.Setup(RuntimeEnvironment.getApplication(), new MelrerelConfiguration());
		waitFor("ready", new PushTests.Check() { public boolean ok() { return MelrerelManager.mReady; } });
	}

	/**
	 * Reads the time-in-app attribute back from the server through the client. It comes back as a
	 * Number, since the JSON value may arrive as an Integer or a Long.
	 */
	private static long timeInApp() throws Exception {
		return ((Number) MelrerelManager.getClient().getAttribute("timeInApp")).longValue();
	}

	@Test
	public void startRegistersOnceAndCallsReachTheServer() throws Exception {
		// These values come from the configuration the start fetched from the stub server.
		assertEquals(4021L, (long) MelrerelManager.getAppId());
		assertEquals("World News Inbox", MelrerelManager.getInboxTitle());
		assertTrue(MelrerelManager.isFeedbackEnabled() && MelrerelManager.isMoreAppsEnabled());
		assertEquals("731846452907", MelrerelManager.getSenderId());

		long registered = prefs.getLong("registration_values_timestamp", 0);
		// The 5 ms pause makes sure a new registration would store a different timestamp.
		Thread.sleep(5);
		// Setup with unchanged device values does not register again, so the timestamp stays the
		// same.
		setupAgain();
		assertEquals(registered, prefs.getLong("registration_values_timestamp", 0));
		Locale locale = Locale.getDefault();
		try {
			// A changed locale changes the registration values, so setup registers anew. The
			// default locale is restored in finally so that later tests see the usual one.
			Locale.setDefault(Locale.CANADA_FRENCH);
			setupAgain();
			assertNotEquals(registered, prefs.getLong("registration_values_timestamp", 0));
			assertEquals("fr_CA", Melrerel.getDeviceLocale());
			assertEquals("CA", Melrerel.getDeviceCountry());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("Android", Melrerel.getDevicePlatform());
		assertEquals(Build.MODEL, Melrerel.getHardwareType());
		assertEquals(Build.VERSION.RELEASE, Melrerel.getDeviceOsName());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), Melrerel.getDeviceOsNumber());
		assertTrue(Melrerel.getDeviceResolution().matches("\\d+x\\d+"));

		// The nanoTime suffix makes the alias differ from anything already cached; an unchanged
		// alias is not sent again.
		String alias = "reader" + System.nanoTime();
		assertTrue(Melrerel.setDeviceAlias(alias));
		assertEquals(alias, Melrerel.getDeviceAlias());
		// Not ready: nothing is sent, and the alias stays.
		MelrerelManager.setReady(false);
		assertFalse(Melrerel.removeDeviceAlias());
		MelrerelManager.setReady(true);
		assertEquals(alias, Melrerel.getDeviceAlias());
		assertTrue(Melrerel.removeDeviceAlias());
		assertNull(Melrerel.getDeviceAlias());

		String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
		assertTrue(Melrerel.addTagsToDevice(new ArrayList<String>(Arrays.asList(a, b))));
		assertTrue(Melrerel.getDeviceTags().containsAll(Arrays.asList(a, b)));
		// The server's tag list holds its own "breaking" tag next to the tags just added.
		assertTrue(Melrerel.getTagList().containsAll(Arrays.asList("breaking", a, b)));
		assertTrue(Melrerel.removeTagsFromDevice(new ArrayList<String>(Arrays.asList(a))));
		assertFalse(Melrerel.getDeviceTags().contains(a));
		assertTrue(Melrerel.getDeviceTags().contains(b));

		double paid = Melrerel.getInAppPayment();
		assertTrue(Melrerel.increaseInAppPayment(2.5f));
		// The payment is compared with a 1e-9 tolerance because the float 2.5 is added to a double
		// total.
		assertEquals(paid + 2.5, Melrerel.getInAppPayment(), 1e-9);
		int bought = Melrerel.getNumProductPurchased();
		assertTrue(Melrerel.increaseNumProductPurchased(7));
		assertEquals(bought + 7, (int) Melrerel.getNumProductPurchased());

		// The first onStart starts the clock; onStop then onStart reports the time between them.
		final long before = timeInApp();
		Melrerel.onStart();
		// onStart saves its start time in TimeInAppT0 off the test thread, so the test waits until
		// that is stored before timing.
		waitFor("start time", new PushTests.Check() { public boolean ok() { return prefs.getLong("TimeInAppT0", 0) != 0; } });
		Thread.sleep(300);
		Melrerel.onStop();
		Melrerel.onStart();
		waitFor("time in app", new PushTests.Check() { public boolean ok() throws Exception { return timeInApp() >= before + 300; } });
		assertTrue(timeInApp() < before + 5000);
	}

	@Test
	public void serverDownGivesFalseOrNullAndCachesStay() throws Exception {
		String alias = "cached" + System.nanoTime();
		ArrayList<String> tags = new ArrayList<String>(Arrays.asList("x" + alias, "y" + alias));
		assertTrue(Melrerel.setDeviceAlias(alias));
		assertTrue(Melrerel.addTagsToDevice(tags));
		assertEquals(alias, prefs.getString("alias", null));

		MelrerelClient dead = PushTests.deadClient();
		// Melrerel and MelrerelManager each get the dead client, since both are given one through
		// their own setClient.
		Melrerel.setClient(dead);
		MelrerelManager.setClient(dead);
		// Unchanged alias and tags are not sent again.
		assertTrue(Melrerel.setDeviceAlias(alias));
		assertTrue(Melrerel.addTagsToDevice(tags));
		// Changed ones are, and a refusal leaves the cache as it was; the same tags in another
		// order count as changed.
		assertFalse(Melrerel.setDeviceAlias("other"));
		assertEquals(alias, prefs.getString("alias", null));
		assertFalse(Melrerel.addTagsToDevice(new ArrayList<String>(Arrays.asList(tags.get(1), tags.get(0)))));
		// The cached tags still deserialize to the original list in the original order.
		assertEquals(tags, ObjectSerializer.deserialize(prefs.getString("tags", null)));

		// With the server down, getters answer null, senders answer false, and the update fetches
		// nothing.
		assertNull(Melrerel.getDeviceAlias());
		assertFalse(Melrerel.removeDeviceAlias());
		assertNull(Melrerel.getDeviceTags());
		assertNull(Melrerel.getTagList());
		assertFalse(Melrerel.removeTagsFromDevice(tags));
		assertNull(Melrerel.getDeviceLocale());
		assertNull(Melrerel.getInAppPayment());
		assertFalse(Melrerel.increaseInAppPayment(1f));
		assertNull(Melrerel.getNumProductPurchased());
		assertFalse(Melrerel.increaseNumProductPurchased(1));
		assertFalse(MelrerelManager.reportApplicationActive());
		assertFalse(MelrerelManager.getServerApplicationConfiguration());
		// The app id is still read from preferences, so it survives the server being down.
		assertEquals(4021L, (long) MelrerelManager.getAppId());
		assertEquals(0, (int) new Update().LoadDeviceMessages("Regular"));
		prefs.edit().putString("registration_values_cl", "xx").commit();
		assertFalse(MelrerelManager.reRegisterDevice());
	}

	@Test
	public void serverConfigurationIsStoredAllOrNothing() throws Exception {
		// One array cell holds the JSON text the fake client answers with. null stands for no
		// answer, and the anonymous class can read each new value the test sets.
		final String[] answer = {null};
		MelrerelManager.setClient(new MelrerelClient() {
			@Override
			public JSONObject getApplicationConfiguration() {
				try { return answer[0] == null ? null : new JSONObject(answer[0]); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		prefs.edit().clear().commit();
		assertFalse(MelrerelManager.getServerApplicationConfiguration());
		// The android object has no projectId, so the whole configuration is refused and none of
		// its other fields are kept.
		answer[0] = "{AppID:7,mailboxTitle:'Mail',RTL:true,moreAppsEnabled:true,feedbackEnabled:true,android:{}}";
		assertFalse(MelrerelManager.getServerApplicationConfiguration());
		assertEquals(0, prefs.getAll().size());

		answer[0] = "{AppID:7,mailboxTitle:'Mail',RTL:true,moreAppsEnabled:false,feedbackEnabled:true,android:{projectId:'99'}}";
		assertTrue(MelrerelManager.getServerApplicationConfiguration());
		assertEquals(7L, (long) MelrerelManager.getAppId());
		assertEquals("Mail", MelrerelManager.getInboxTitle());
		assertTrue(prefs.getBoolean("RTL", false) && MelrerelManager.isFeedbackEnabled());
		assertFalse(MelrerelManager.isMoreAppsEnabled());
		assertEquals("99", MelrerelManager.getSenderId());
		// A configuration stored just now is not due. One stored 12 hours and 1 second ago is due,
		// so the update interval is at most that long.
		assertFalse(MelrerelManager.timeToUpdateConfiguration());
		prefs.edit().putLong("configuration_values_timestamp", System.currentTimeMillis() - 12 * 3600 * 1000 - 1000).commit();
		assertTrue(MelrerelManager.timeToUpdateConfiguration());
	}

	@Test
	public void setConfigurationKeepsTheTypesItKnows() throws Exception {
		// String, Boolean, Integer and Long values and ArrayLists are accepted; an ArrayList is
		// stored as a serialized string.
		assertTrue(MelrerelManager.setConfiguration("s", "text"));
		assertTrue(MelrerelManager.setConfiguration("b", true));
		assertTrue(MelrerelManager.setConfiguration("i", 5));
		assertTrue(MelrerelManager.setConfiguration("l", 5000000000L));
		assertTrue(MelrerelManager.setConfiguration("list", new ArrayList<String>(Arrays.asList("p", "q"))));
		assertEquals("text", prefs.getString("s", null));
		assertTrue(prefs.getBoolean("b", false));
		assertEquals(5, prefs.getInt("i", 0));
		assertEquals(5000000000L, prefs.getLong("l", 0));
		assertEquals(Arrays.asList("p", "q"), ObjectSerializer.deserialize(prefs.getString("list", null)));
		// A Float or a null value is refused with false and leaves no key behind.
		assertFalse(MelrerelManager.setConfiguration("f", 1.5f));
		assertFalse(MelrerelManager.setConfiguration("n", null));
		assertFalse(prefs.contains("f") || prefs.contains("n"));
	}

	@Test
	public void reRegisterOnlyWhenRegisteredAndSomethingChanged() throws Exception {
		long registered = prefs.getLong("registration_values_timestamp", 0);
		Thread.sleep(5);
		// Nothing has changed since the start, so the device is not registered again and the
		// timestamp stays.
		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals(registered, prefs.getLong("registration_values_timestamp", 0));

		// Each of these cached registration values is set to a stale value. reRegisterDevice must
		// notice the difference, register, and store the current value again.
		String[][] changes = {{"registration_values_resolution", "1x1"}, {"registration_values_pt", "old-id"},
				{"registration_values_apv", "0"}};
		for (String[] change : changes) {
			prefs.edit().putString(change[0], change[1]).commit();
			assertTrue(MelrerelManager.reRegisterDevice());
			assertNotEquals(change[0], change[1], prefs.getString(change[0], null));
		}
		// Density is cached as an int rather than a string and is compared in the same way.
		prefs.edit().putInt("registration_values_density", 1).commit();
		assertTrue(MelrerelManager.reRegisterDevice());
		assertNotEquals(1, prefs.getInt("registration_values_density", 1));
		// With no registration timestamp stored, the device registers again and a newer timestamp
		// is written.
		prefs.edit().remove("registration_values_timestamp").commit();
		assertTrue(MelrerelManager.reRegisterDevice());
		assertTrue(prefs.getLong("registration_values_timestamp", 0) > registered);

		// Not registered: nothing is compared or sent.
		registered = prefs.getLong("registration_values_timestamp", 0);
		// When REGISTERED_ON_MELREREL is false, even a changed value is neither compared nor sent.
		prefs.edit().putBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false).putString("registration_values_cl", "xx").commit();
		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals(registered, prefs.getLong("registration_values_timestamp", 0));
	}

	@Test
	public void reportedTimeInAppIsStopMinusStartOrZero() throws Exception {
		// Each row is {T0, T1, expected increase}. For example, start 1000 and stop 61000 report
		// 60000. A stop before the start, or a zero in either value, reports 0.
		long[][] cases = {{1000, 61000, 60000}, {61000, 1000, 0}, {0, 61000, 0}, {1000, 0, 0}};
		for (long[] c : cases) {
			long before = timeInApp();
			prefs.edit().putLong("TimeInAppT0", c[0]).putLong("TimeInAppT1", c[1]).commit();
			long now = System.currentTimeMillis();
			assertTrue(MelrerelManager.reportApplicationActive());
			assertEquals(c[2], timeInApp() - before);
			// Each report restarts the clock by setting TimeInAppT0 to the current time.
			assertTrue(prefs.getLong("TimeInAppT0", 0) >= now);
		}
	}
}
