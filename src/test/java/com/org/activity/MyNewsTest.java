/*
 * These tests show My News as a new user sees it, with two publications of the news stub
 * subscribed. subscribe and network set up the stored publication list and the device's
 * connectivity before the activity is built. The activity loads feeds on background tasks, so the
 * tests advance the main looper in loops until the list reaches a row count. Some steps are done
 * while holding the DBManager class lock. Any static synchronized DBManager method called from
 * another thread waits until the lock is released, which keeps those steps in a fixed order
 * against the background loads.
 */
package com.org.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.db.DBManager;
import com.entity.RSSEntity;
import com.entity.RSSFeedEntity;
import com.helper.PullToRefreshListView;
import com.org.myworldnews.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * My News as a new user sees it with two subscribed publications of the news stub.
 */
@RunWith(RobolectricTestRunner.class)
public class MyNewsTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		// The stub server is started before every test, ahead of any feed load.
		StubServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Stores the publication list and subscribes, as the country and publication screens do. */
	static void subscribe(Context context, int... ids) {
		String[] names = { "The Daily Courier", "Morning Ledger" };
		ArrayList<RSSEntity> list = new ArrayList<RSSEntity>();
		for (int i = 1; i <= names.length; i++) {
			RSSEntity e = new RSSEntity();
			e.setID(i);
			e.setCountryName("India");
			e.setPublicationName(names[i - 1]);
			e.setRSSLink("http://worldnews.example/feeds/" + i + ".xml");
			e.setPublicationThumb("http://worldnews.example/flags/india.png");
			e.setCountryFlagThumb("http://worldnews.example/flags/india.png");
			e.setPublicationURL("http://worldnews.example/papers/" + i + ".html");
			list.add(e);
		}
		DBManager.createDB(context);
		DBManager.setData(context, list);
		for (int id : ids) {
			DBManager.setSubscription(context, id, 1);
		}
	}

	/** Models the device's WIFI and MOBILE networks, both connected or both not. */
	static void network(Context context, boolean connected) {
		// Network types 0 and 1 are ConnectivityManager's TYPE_MOBILE and TYPE_WIFI. Their type
		// names are set by reflection so that code reading names sees MOBILE and WIFI.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		String[] names = { "MOBILE", "WIFI" };
		for (int type = 0; type < 2; type++) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
					connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", names[type]);
			cm.setNetworkInfo(type, info);
		}
	}

	/** Runs the main looper while background tasks go on, until the list holds rows. */
	static void waitForRows(PullToRefreshListView list, int rows) throws InterruptedException {
		// Each round advances the main looper's clock by 20 ms and sleeps 10 ms, for up to 500
		// rounds, then asserts the count.
		for (int i = 0; i < 500 && rows(list) != rows; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertEquals(rows, rows(list));
	}

	static int rows(PullToRefreshListView list) {
		ListAdapter adapter = list.getAdapter();
		// Counts data rows only, leaving out the pull-to-refresh header and any footer. Without an
		// adapter it answers -1, which never equals a wanted count.
		return adapter == null ? -1 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String row(PullToRefreshListView list, int position) {
		// Positions include the header at 0, so the first data row is position 1.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.newshead_tv)).getText() + " | "
				+ ((TextView) v.findViewById(R.id.newspapr_tv)).getText() + " | "
				+ ((TextView) v.findViewById(R.id.agotime_tv)).getText();
	}

	/** A short screen, so that the first feed's three items do not all fit. */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void listsFeedsPagesOnAndRefreshes() throws Exception {
		subscribe(context, 1, 2);
		network(context, true);
		// With nothing stored a dialog waits for the first feed; leaving and coming back while the
		// feed loads closes it.
		ActivityController<MyNews> controller;
		// The activity is built under the DBManager lock, before any background load can touch the
		// database.
		synchronized (DBManager.class) {
			controller = Robolectric.buildActivity(MyNews.class).setup();
		}
		MyNews activity = controller.get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.mynews_lv);
		Dialog loading = null;
		// The loop polls for the loading dialog. As soon as it shows, pause and resume are run
		// while the lock is still held, so they happen before the first feed is stored.
		for (int i = 0; i < 500 && loading == null; i++) {
			Thread.sleep(5);
			synchronized (DBManager.class) {
				shadowOf(Looper.getMainLooper()).idle();
				if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
					loading = ShadowDialog.getLatestDialog();
					controller.pause().resume();
				}
			}
		}
		// The first feed comes in newest first.
		waitForRows(list, 3);
		assertFalse(loading.isShowing());
		// A 2 hour old item appears above the 5 and 9 hour ones, so the first feed is listed
		// newest first.
		assertEquals("Monsoon arrives early over the southern coast | The Daily Courier | 2 hours", row(list, 1));
		assertTrue(row(list, 2).endsWith("| The Daily Courier | 5 hours"));
		assertTrue(row(list, 3).endsWith("| The Daily Courier | 9 hours"));
		// A further second of idling adds no rows: the second publication is loaded only by
		// scrolling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, rows(list));
		// Scrolling to the end pages in the second publication. Tapping row 3 while it loads opens
		// the detail of the item that row shows.
		synchronized (DBManager.class) {
			// Selecting the last row starts the page load. The click on row 3 then happens while
			// that load runs, inside the lock.
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(1000);
			list.performItemClick(null, 3, 0);
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyNewsDesc.class.getName(), intent.getComponent().getClassName());
		// POSITION keeps the list position 3, while the entity list is indexed from 0, so the
		// clicked item is at index 2.
		assertEquals(3, intent.getIntExtra("POSITION", 0));
		ArrayList<RSSFeedEntity> items = (ArrayList<RSSFeedEntity>) intent.getSerializableExtra("mRSSFeedEntityList");
		assertEquals("National cricket team names its squad for the winter series", items.get(2).getTitle());
		assertTrue(row(list, 3).startsWith("National cricket team"));
		// After paging, both publications' items are merged and sorted by date across
		// publications.
		waitForRows(list, 6);
		assertEquals("Markets close higher on strong export figures | Morning Ledger | 1 hour", row(list, 1));
		assertTrue(row(list, 2).startsWith("Monsoon arrives early"));
		assertEquals("Film festival opens with a restored classic | Morning Ledger | 1 day", row(list, 6));

		// Dragging the list down to its header and pulling on past it reloads every subscription.
		DBManager.deletePubData(context, "The Daily Courier");
		DBManager.deletePubData(context, "Morning Ledger");
		long t = SystemClock.uptimeMillis();
		// The touch events pull from y=10 to y=610 in steps of 20, each timed y ms after t, and
		// end with an UP at 610.
		for (int y = 10; y <= 610; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 10 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
		for (int i = 0; i < 200 && !"Refreshing Done".equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertEquals("Refreshing Done", ShadowToast.getTextOfLatestToast());
		assertEquals(6, DBManager.getPubData(context).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After the refresh the header is scrolled out of view again, leaving data row 1 first.
		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals(6, rows(list));
	}

	@Test
	public void keepsStoredListWithoutNetworkAndSaysWhenNothingIsSubscribed() throws Exception {
		// With no subscription, only the toast is shown.
		subscribe(context);
		Robolectric.buildActivity(MyNews.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No subscriptions yet", ShadowToast.getTextOfLatestToast());

		// Offline with nothing stored, no dialog is left waiting for a download.
		subscribe(context, 1);
		network(context, false);
		Robolectric.buildActivity(MyNews.class).setup();
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Offline with nothing stored, any dialog that was opened has been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ArrayList<RSSFeedEntity> stored = new ArrayList<RSSFeedEntity>();
		RSSFeedEntity item = new RSSFeedEntity();
		item.setLink("http://worldnews.example/news/1/9.html");
		item.setTitle("Stored before");
		// The item is stored with a date 4 hours back, in the RSS date format, so its age reads "4
		// hours".
		item.setPubdate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 4 * 3600000L)));
		stored.add(item);
		DBManager.sendPubData(context, stored, "The Daily Courier");
		network(context, false);

		// Offline, the activity lists what is stored rather than downloading anything.
		MyNews activity = Robolectric.buildActivity(MyNews.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.mynews_lv);
		waitForRows(list, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, rows(list));
		assertEquals("Stored before | The Daily Courier | 4 hours", row(list, 1));
	}
}
