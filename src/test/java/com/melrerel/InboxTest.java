/*
 * These Robolectric tests cover the push inbox. Messages go out through the stub server's send
 * call and reach the app as GCM receive broadcasts or direct onMessage calls. The tests then check
 * what appears in the shadow notification manager, in the started-activity queue of the shadow
 * application, in the inbox rows and in the message table. Each test starts only after
 * PushTests.started has seen the app's own start finish, so registration and a first inbox update
 * have already run. The stub server is started once per class, before any test.
 */
package com.melrerel;

import static com.melrerel.PushTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.gcm.GCMIntentService;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	/**
	 * Set again for each test in start(); this is the Robolectric application that the activities
	 * and broadcasts use.
	 */
	private Application app;
	/**
	 * Shadow of the system notification manager. The tests look notifications up by id, and those
	 * ids are message ids cast to int.
	 */
	private ShadowNotificationManager notifications;

	/**
	 * Runs once before the tests of this class. The server has to be up before start() waits for
	 * device registration and the first inbox update.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * PushTests.started drops any database helper left by an earlier test, then waits until
	 * registration, the first inbox update and the ready flag are all in place; only after that
	 * are the application and the notification shadow taken.
	 */
	@Before
	public void start() throws Exception {
		PushTests.started();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Resolves a resource named with the "melrerel_default_" prefix, so id("inbox_list", "id")
	 * looks up melrerel_default_inbox_list. getIdentifier answers 0 when no such resource exists.
	 */
	private int id(String name, String type) {
		return app.getResources().getIdentifier("melrerel_default_" + name, type, app.getPackageName());
	}

	/**
	 * Takes the next intent out of the application's started-activity queue, so each call uses up
	 * one entry. It returns null when nothing was started, and the button test relies on that.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * setup() drives the activity through create, start and resume with the given intent, so its
	 * views exist when this returns.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Builds the intent that GCM delivery would bring. Each key of the push object becomes a
	 * string extra, and the intent is aimed at the app's own package before it is broadcast.
	 */
	private void push(JSONObject extras) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, extras.getString(key));
		}
		app.sendBroadcast(intent);
	}

	@Test
	public void pushOpensTheMessageAndTheInboxListsIt() throws Exception {
		// Sent after the app's own start, with the inbox never opened.
		long first = PushTests.send("title", "Election results", "description", "All the counts", "content", "Full story").getLong("id");
		// push_title sets the notification title, while title stays the message's own title, as
		// the row and notification assertions below show.
		JSONObject second = PushTests.send("title", "Storm warning", "description", "Coasts alerted", "push_title", "Breaking news");
		final long secondId = second.getLong("id");
		// Only the "push" object of the server's answer is delivered, as broadcast extras.
		push(second.getJSONObject("push"));
		// The notification is posted off the test thread, so the main looper is idled until one
		// exists under the message id.
		waitFor("notification", new PushTests.Check() { public boolean ok() { return notifications.getNotification((int) secondId) != null; } });
		Notification n = notifications.getNotification((int) secondId);
		assertEquals("Breaking news", shadowOf(n).getContentTitle().toString());

		// The notification's pending intent is opened as the activity would be when the user taps
		// it.
		final InboxMessage page = open(InboxMessage.class, shadowOf(n.contentIntent).getSavedIntent());
		// The message page loads its URL asynchronously, so the test waits until the web view has
		// loaded something.
		waitFor("message page", new PushTests.Check() { public boolean ok() {
			return shadowOf(page.webView).getLastLoadedUrl() != null;
		}});
		assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("/api/message?id=" + secondId));
		// Opening the pushed message makes it read; the message that was only sent counts as the
		// one unread message.
		assertEquals(1, Melrerel.getReadMessages());
		assertEquals(1, Melrerel.getUnreadMessages());

		// Back from a message page opened through a notification starts the Inbox rather than
		// simply closing.
		page.onBackPressed();
		Intent back = nextStarted();
		assertEquals(Inbox.class.getName(), back.getComponent().getClassName());
		final Inbox inbox = open(Inbox.class, back);
		final ListView list = (ListView) inbox.findViewById(id("inbox_list", "id"));
		waitFor("two rows", new PushTests.Check() { public boolean ok() { return list.getCount() == 2; } });
		assertEquals(View.GONE, inbox.findViewById(id("empty_inbox", "id")).getVisibility());
		// Row 0 is the newest message. Read messages use a normal typeface, and unread ones are
		// bold.
		View newest = list.getAdapter().getView(0, null, list);
		TextView title = (TextView) newest.findViewById(id("inbox_message_title", "id"));
		assertEquals("Storm warning", title.getText().toString());
		// A view with no typeface set returns null, which counts as normal here.
		assertTrue(title.getTypeface() == null || title.getTypeface().getStyle() == Typeface.NORMAL);
		TextView older = (TextView) list.getAdapter().getView(1, null, list).findViewById(id("inbox_message_title", "id"));
		assertEquals("Election results", older.getText().toString());
		assertEquals(Typeface.BOLD, older.getTypeface().getStyle());

		// The delete button stays hidden until the row is long-pressed. The listener is called
		// directly with position 0 and that row's item id.
		View deleteButton = newest.findViewById(id("delete_button", "id"));
		assertEquals(View.GONE, deleteButton.getVisibility());
		list.getOnItemLongClickListener().onItemLongClick(list, newest, 0, list.getAdapter().getItemId(0));
		assertEquals(View.VISIBLE, deleteButton.getVisibility());
		deleteButton.performClick();
		waitFor("row deleted", new PushTests.Check() { public boolean ok() { return list.getCount() == 1; } });
		// Adapter item ids are message ids, so after the delete the one row left must be the first
		// message.
		assertEquals(first, list.getAdapter().getItemId(0));

		// These ids carry no prefix, so R_id is used instead of id().
		inbox.findViewById(R_id("feedback_button")).performClick();
		Feedback feedback = open(Feedback.class, nextStarted());
		// The feedback URL is given the app id 4021 as its appID query parameter, the same id
		// PushSetupTest reads from the configuration.
		assertTrue(shadowOf(feedback.webView).getLastLoadedUrl().startsWith(MelrerelManager.getFeedbackUrl() + "?appID=4021"));
		// Closing Feedback or More Apps starts the Inbox again; the test checks that instead of
		// the activity just finishing.
		feedback.findViewById(R_id("feedback_close")).performClick();
		assertEquals(Inbox.class.getName(), nextStarted().getComponent().getClassName());
		inbox.findViewById(R_id("moreapps_button")).performClick();
		MoreApps more = open(MoreApps.class, nextStarted());
		assertTrue(shadowOf(more.webView).getLastLoadedUrl().startsWith(MelrerelManager.getMoreAppsUrl()));
		more.findViewById(R_id("moreapps_close")).performClick();
		assertEquals(Inbox.class.getName(), nextStarted().getComponent().getClassName());

		// This inbox came from a notification, so back starts the app's CountryScreen and finishes
		// the inbox. An inbox opened directly starts nothing, as the next test shows.
		inbox.onBackPressed();
		assertEquals("com.org.activity.CountryScreen", nextStarted().getComponent().getClassName());
		assertTrue(inbox.isFinishing());
	}

	/**
	 * Looks up a view id by its bare name in the app package; it answers 0 when the name is
	 * unknown.
	 */
	private int R_id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	@Test
	public void buttonsShowOnlyWhenTheConfigurationEnablesThem() throws Exception {
		// Each pair is {feedbackEnabled, moreAppsEnabled}. The both-enabled case is the start
		// configuration that the first test already uses.
		boolean[][] cases = {{true, false}, {false, true}, {false, false}};
		for (boolean[] c : cases) {
			MelrerelManager.setConfiguration("feedbackEnabled", c[0]);
			MelrerelManager.setConfiguration("moreAppsEnabled", c[1]);
			Inbox inbox = open(Inbox.class, new Intent(app, Inbox.class));
			assertEquals(c[0] ? View.VISIBLE : View.GONE, inbox.findViewById(R_id("feedback_button")).getVisibility());
			assertEquals(c[1] ? View.VISIBLE : View.GONE, inbox.findViewById(R_id("moreapps_button")).getVisibility());
			// The button bar shows when either button does, so it is gone only in the {false,
			// false} case.
			assertEquals(c[0] || c[1] ? View.VISIBLE : View.GONE, inbox.findViewById(R_id("inbox_buttons")).getVisibility());
			assertEquals(View.GONE, inbox.findViewById(R_id("separator")).getVisibility());
			// Back from an inbox the user opened goes nowhere else.
			inbox.onBackPressed();
			// An inbox opened with a plain intent starts no activity on back.
			assertNull(nextStarted());
		}
	}

	@Test
	public void updateStartsFromTheServerTimeAndKeepsTheDateOnFailure() throws Exception {
		Dao<Message, Long> dao = MelrerelManager.getHelper().getMessageDao();
		// With no stored date, the next update behaves like a first run.
		MelrerelManager.removeConfiguration("latestMessageDate");
		long before = PushTests.send("title", "Sent before the first update").getLong("id");
		// A first update with no stored date fetches nothing and stores the server's current time
		// as latestMessageDate. That is why the message sent just before it never reaches the
		// table.
		assertEquals(0, (int) new Update().LoadDeviceMessages("Regular"));
		String date = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);
		assertTrue(date != null);
		assertNull(dao.queryForId(before));

		long after = PushTests.send("title", "Sent after it").getLong("id");
		// A later update fetches only what was sent after the stored date, here exactly one
		// message.
		assertEquals(1, (int) new Update().LoadDeviceMessages("Regular"));
		assertEquals("Sent after it", dao.queryForId(after).getTitle());
		assertNull(dao.queryForId(before));
		String next = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);
		// The stored dates are compared as strings, so the later date has to sort higher as text.
		assertTrue(next.compareTo(date) > 0);

		// Against a server that is down the update answers 0 and leaves the stored date alone.
		// Even with the date removed, it then stores none.
		MelrerelManager.setClient(PushTests.deadClient());
		assertEquals(0, (int) new Update().LoadDeviceMessages("Regular"));
		assertEquals(next, MelrerelManager.getSharedPreferences().getString("latestMessageDate", null));
		MelrerelManager.removeConfiguration("latestMessageDate");
		assertEquals(0, (int) new Update().LoadDeviceMessages("Regular"));
		assertNull(MelrerelManager.getSharedPreferences().getString("latestMessageDate", null));
	}

	/**
	 * Runs the inbox loader on the calling thread and collects the _id column in cursor order.
	 * moveToPosition fails past the last row, which ends the loop, and the cursor is closed before
	 * the list is returned.
	 */
	private List<Long> listed() {
		Cursor cursor = new Inbox.InboxCursorLoader(app, MelrerelManager.getHelper()).loadInBackground();
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; cursor.moveToPosition(i); i++)
			ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
		cursor.close();
		return ids;
	}

	@Test
	public void inboxHidesDeletedAndExpiredMessagesByServerTime() throws Exception {
		Dao<Message, Long> dao = MelrerelManager.getHelper().getMessageDao();
		long now = System.currentTimeMillis(), minute = 60 * 1000;
		// An expiry of Date(0) means the message never expires, as the ids listed below show.
		dao.create(new Message(1, "never expires", "", "", new Date(now), new Date(0)));
		dao.create(new Message(2, "expires in an hour", "", "", new Date(now), new Date(now + 60 * minute)));
		dao.create(new Message(3, "expired", "", "", new Date(now), new Date(now - minute)));
		Message deleted = new Message(4, "deleted", "", "", new Date(now), new Date(0));
		deleted.setDeleted(true);
		dao.create(deleted);
		dao.create(new Message(5, "expires in ten minutes", "", "", new Date(now), new Date(now + 10 * minute)));
		MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", 0L);
		// With no clock difference, 3 expired a minute ago and 4 is marked deleted, so only 5, 2
		// and 1 are listed.
		assertEquals(java.util.Arrays.asList(5L, 2L, 1L), listed());
		// The server's clock is 30 minutes ahead of the device's.
		MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", 30 * minute);
		// Server time is now plus 30 minutes. Message 5, which expires at now plus 10, counts as
		// expired; 2 (now plus 60) and 1 (never) stay.
		assertEquals(java.util.Arrays.asList(2L, 1L), listed());
	}

	@Test
	public void pushChoosesIdTitleAndWhetherItCarriesAMessage() throws Exception {
		// Each row holds extra name and value pairs. Expected results: 77 gets the push_title and
		// a message, 88 gets the default title and no message, 79 wins over 89 when both keys are
		// present, and a non-numeric id posts nothing under id 0.
		String[][] pushes = {
				{"apbcd", "77", "push_title", "Headline"},
				{"p", "88"},
				{"apbcd", "79", "p", "89"},
				{"apbcd", "not-a-number"},
		};
		for (String[] extras : pushes) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (int i = 0; i < extras.length; i += 2)
				push.putExtra(extras[i], extras[i + 1]);
			// onMessage is called directly on a new service, without going through a broadcast.
			new GCMIntentService().onMessage(app, push);
			// Each notification's intent is told apart by the millisecond it was made in.
			Thread.sleep(2);
		}
		// An intent with no extras at all is also delivered. The five deliveries together leave
		// four notifications.
		new GCMIntentService().onMessage(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
		assertEquals(4, notifications.size());

		assertEquals("Headline", shadowOf(notifications.getNotification(77)).getContentTitle().toString());
		Intent opens = shadowOf(notifications.getNotification(77).contentIntent).getSavedIntent();
		assertEquals(InboxMessage.class.getName(), opens.getComponent().getClassName());
		assertEquals(77, opens.getLongExtra("messageId", 0));
		assertTrue(opens.getBooleanExtra("hasMessage", false) && opens.getBooleanExtra("OPENED_FROM_NOTIFICATION", false));

		Notification plain = notifications.getNotification(88);
		// With no push_title the notification falls back to the app's name as its title.
		assertEquals("My World News", shadowOf(plain).getContentTitle().toString());
		assertFalse(shadowOf(plain.contentIntent).getSavedIntent().getBooleanExtra("hasMessage", true));
		assertTrue(shadowOf(notifications.getNotification(79).contentIntent).getSavedIntent().getBooleanExtra("hasMessage", false));
		assertNull(notifications.getNotification(89));
		assertNull(notifications.getNotification(0));

		// A message-less notification opens the inbox, which then leads back to the app.
		open(InboxMessage.class, shadowOf(plain.contentIntent).getSavedIntent());
		// The message page does not show an empty message; it starts the Inbox and passes
		// OPENED_FROM_NOTIFICATION on, which is what later sends back to CountryScreen.
		Intent inbox = nextStarted();
		assertEquals(Inbox.class.getName(), inbox.getComponent().getClassName());
		assertTrue(inbox.getBooleanExtra("OPENED_FROM_NOTIFICATION", false));
	}
}
