package com.org.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.db.DBManager;
import com.entity.RSSFeedEntity;
import com.helper.HoriPager;
import com.org.myworldnews.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The news detail opened from My News, its bookmark, mail and "more", and the bookmarks list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

	/**
	 * Runs once for the whole class, so it must be static; every test here starts with the server
	 * already started.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * %d is the item number, 1 to 5, so each link is distinct and assertions can rebuild it with
	 * String.format.
	 */
	private static final String LINK = "http://worldnews.example/news/1/%d.html";

	/** The items as My News hands them over: read back from the database, newest first. */
	static ArrayList<RSSFeedEntity> items() {
		ArrayList<RSSFeedEntity> list = new ArrayList<RSSFeedEntity>();
		for (int i = 1; i <= 5; i++) {
			RSSFeedEntity e = new RSSFeedEntity();
			e.setLink(String.format(LINK, i));
			e.setTitle("Item " + i);
			e.setDescription("<p>Body " + i + "</p>");
			// Item i is i hours and one minute old, stored as millisecond text: item 3 lies
			// 10,860,000 ms back and reads "3 hours".
			e.setPubdate(String.valueOf(System.currentTimeMillis() - i * 3600000L - 60000L));
			e.setPubName("The Daily Courier");
			list.add(e);
		}
		return list;
	}

	/**
	 * Runs what the main looper has queued first, so a start posted by a click handler gets
	 * recorded. Each call takes the next recorded intent off the queue, or null when none is left.
	 */
	static Intent next(android.app.Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Acts only on the latest dialog, so call it right after the tap that opens the question.
	 */
	static void clickYes() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.yes_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void detailSwipesBookmarksMailsAndBookmarksListDeletes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		// My News hands over its list and the tapped row; row 3 is the third item.
		Intent open = new Intent(context, MyNewsDesc.class).putExtra("mRSSFeedEntityList", items())
				.putExtra("PAPER", "The Hindu").putExtra("POSITION", 3);
		MyNewsDesc detail = Robolectric.buildActivity(MyNewsDesc.class, open).setup().get();
		HoriPager pager = (HoriPager) detail.findViewById(R.id.mynewsouter_ll);
		// Width is 0 until layout has run; 100 ms of looper time lets the pager lay out and scroll
		// to its opening page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int width = pager.getWidth();
		assertTrue(width > 0);
		// POSITION counts from 1: position 3 is child 2, two page widths from the left.
		assertEquals(2 * width, pager.getScrollX());
		View third = pager.getChildAt(2);
		assertEquals("Item 3", ((TextView) third.findViewById(R.id.title_tv)).getText().toString());
		assertEquals("3 hours", ((TextView) third.findViewById(R.id.agotime_tv)).getText().toString());
		assertEquals("The Daily Courier", ((TextView) third.findViewById(R.id.newspapr_tv)).getText().toString());
		assertTrue(shadowOf((WebView) third.findViewById(R.id.mynewsdesc_tv)).getLastLoadDataWithBaseURL().data
				.contains("<p>Body 3</p>"));

		// A swipe to the left settles on the next item.
		long t = SystemClock.uptimeMillis();
		// Down at x 300, three moves, up at 60: a 240 px drag to the left over 80 ms, with events
		// 20 ms apart.
		float[] xs = { 300, 260, 180, 80, 60 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 200, 0));
		}
		// Two seconds of looper time let the settling scroll finish before the offset is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3 * width, pager.getScrollX());
		View fourth = pager.getChildAt(3);

		// Mail offers the item's title, description and link through a chooser.
		fourth.findViewById(R.id.mail_iv).performClick();
		Intent chooser = next(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the title, a blank line and the description, with the link at the
		// end.
		assertTrue(text, text.startsWith("Item 4\n\n<p>Body 4</p>") && text.endsWith(String.format(LINK, 4)));

		// "more" opens the article in Subscriptions, titled NEWS.
		fourth.findViewById(R.id.more_tv).performClick();
		Intent more = next(detail);
		assertEquals(String.format(LINK, 4), more.getStringExtra("WEBVIEW_URL"));
		Subscriptions page = Robolectric.buildActivity(Subscriptions.class, more).setup().get();
		assertEquals("NEWS", ((TextView) page.findViewById(R.id.pagetitle)).getText().toString());

		// The bookmark asks first; Yes marks it, a second tap unmarks it, and it is marked again.
		View bookmark = fourth.findViewById(R.id.bookmark_iv);
		bookmark.performClick();
		clickYes();
		assertEquals(R.drawable.bookmarkbtnon, bookmark.getTag());
		assertTrue(DBManager.getBookmarkedNews(context, String.format(LINK, 4)));
		// Unmarking asks nothing, so no clickYes follows.
		bookmark.performClick();
		assertEquals(R.drawable.bookmarkbtnoff, bookmark.getTag());
		assertFalse(DBManager.getBookmarkedNews(context, String.format(LINK, 4)));
		// Marked again so Bookmarks finds exactly one entry.
		bookmark.performClick();
		clickYes();

		// Bookmarks lists it and opens it in the detail. Left and back again before the list loads,
		// it keeps no "Please wait..." dialog open.
		ActivityController<BookmarkNewsListScreen> controller;
		// Holding DBManager's class lock while the screen is created, paused and resumed keeps any
		// load that locks the same class from finishing in between.
		synchronized (DBManager.class) {
			controller = Robolectric.buildActivity(BookmarkNewsListScreen.class).setup();
			controller.pause().resume();
		}
		BookmarkNewsListScreen bookmarks = controller.get();
		ListView list = (ListView) bookmarks.findViewById(R.id.mynewssimple_lv);
		// The list fills from another thread. Each round runs the looper for 20 ms of clock and
		// sleeps 10 ms of real time, up to 200 rounds, until the one row is there.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != 1); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertEquals(1, list.getAdapter().getCount());
		// Every dialog ever shown must be closed, not just the latest, since the pause and resume
		// can each open one.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		// A null convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Item 4", ((TextView) row.findViewById(R.id.newshead_tv)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent reopen = next(bookmarks);
		assertTrue(reopen.getBooleanExtra("launchedfromBookmarklist", false));
		MyNewsDesc again = Robolectric.buildActivity(MyNewsDesc.class, reopen).setup().get();
		assertEquals("Bookmark", ((TextView) again.findViewById(R.id.heading_tv)).getText().toString());
		View screen = ((HoriPager) again.findViewById(R.id.mynewsouter_ll)).getChildAt(0);
		assertEquals("Item 4", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
		// Opened from Bookmarks, the detail has no bookmark button.
		assertNull(screen.findViewById(R.id.bookmark_iv));

		// A long press asks, without also opening the item, and Yes deletes it from the list and
		// the database.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
		assertEquals("Do you want to delete this bookmark?", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialogtext_tv)).getText().toString());
		clickYes();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DBManager.getBookmarkedData(context).size());
	}
}
