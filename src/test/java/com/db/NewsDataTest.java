/*
 * Checks under Robolectric how DBManager keeps feed items for My News and Bookmarks. Items older
 * than five days are not stored, and reads come back newest first across papers. Quotes in titles
 * are stored as @@, the five-day prune drops only aged rows, and marking a bookmark twice replaces
 * the row. The helpers build items whose description is About plus the title, with dates in the
 * RFC 822 layout a given number of hours before now.
 */
package com.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.entity.RSSFeedEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The rules My News and Bookmarks rest on: the five-day window, the order of stored items and
 * the bookmark flag.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsDataTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * One hour in milliseconds, the unit the stored dates use.
	 */
	private static final long HOUR = 3600000L;

	static RSSFeedEntity item(String link, String title, String pubDate) {
		RSSFeedEntity e = new RSSFeedEntity();
		e.setLink(link);
		e.setTitle(title);
		e.setDescription("About " + title);
		e.setPubdate(pubDate);
		return e;
	}

	/**
	 * English names in Locale.US let the text parse on any device language; for example, 30 gives
	 * a date thirty hours before now.
	 */
	static String rfc822(long hoursAgo) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - hoursAgo * HOUR));
	}

	@Test
	public void onlyTheLastFiveDaysAreKeptNewestFirst() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		ArrayList<RSSFeedEntity> a = new ArrayList<RSSFeedEntity>();
		a.add(item("http://a/1", "Older", rfc822(30)));
		// Six days old, past the five-day window, so it is not stored and three items remain.
		a.add(item("http://a/2", "Too old", rfc822(6 * 24)));
		a.add(item("http://a/3", "Paper's news", rfc822(3)));
		DBManager.sendPubData(context, a, "Paper A");
		ArrayList<RSSFeedEntity> b = new ArrayList<RSSFeedEntity>();
		b.add(item("http://b/1", "Newest", rfc822(1)));
		DBManager.sendPubData(context, b, "Paper B");

		ArrayList<RSSFeedEntity> stored = DBManager.getPubData(context);
		assertEquals(3, stored.size());
		assertEquals("Newest", stored.get(0).getTitle());
		// Items of both papers come back in one list ordered by date, newest first.
		assertEquals("Paper B", stored.get(0).getPubName());
		// Quotes are stored as @@, which the screens turn back.
		assertEquals("Paper@@s news", stored.get(1).getTitle());
		assertEquals("Older", stored.get(2).getTitle());
		// Dates are stored as epoch millisecond text, so the thirty-hour item reads back about
		// thirty hours old; the one-hour range allows for time passing and for the text date's
		// whole seconds.
		long age = System.currentTimeMillis() - Long.parseLong(stored.get(2).getpubdate());
		assertTrue(age >= 30 * HOUR && age < 31 * HOUR);

		// A row that has aged past five days is pruned; the others stay.
		SQLiteDatabase db = context.openOrCreateDatabase("NewsAppDB", Context.MODE_PRIVATE, null);
		// Sets the first item's date to five days and one hour ago directly in the table, since
		// sendPubData would not store an item that old.
		db.execSQL("UPDATE PublicationsData SET PublicationDate = ? WHERE PubLink = ?",
				new Object[] { System.currentTimeMillis() - 5 * 24 * HOUR - HOUR, "http://a/1" });
		db.close();
		// Only that row is past the cutoff, so the three-hour and one-hour items stay.
		DBManager.deletePubDataFiveDaysAgo(context);
		stored = DBManager.getPubData(context);
		assertEquals(2, stored.size());
		assertEquals("Newest", stored.get(0).getTitle());
		assertEquals("Paper@@s news", stored.get(1).getTitle());
	}

	@Test
	public void bookmarkFlagIsSetListedAndCleared() {
		Context context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		// Dates given as millisecond text, which come back unchanged below.
		RSSFeedEntity first = item("http://a/1", "First", "1420452000000");
		first.setPubName("Paper A");
		RSSFeedEntity second = item("http://a/2", "Second", "1420455600000");
		assertFalse(DBManager.getBookmarkedNews(context, "http://a/1"));

		// Flag 1 marks the item; second has no publication name set.
		DBManager.setBookmarkedNews(context, first, 1);
		DBManager.setBookmarkedNews(context, second, 1);
		assertTrue(DBManager.getBookmarkedNews(context, "http://a/1"));
		ArrayList<RSSFeedEntity> marked = DBManager.getBookmarkedData(context);
		assertEquals(2, marked.size());
		assertEquals("First", marked.get(0).getTitle());
		assertEquals("About First", marked.get(0).getdescription());
		assertEquals("1420452000000", marked.get(0).getpubdate());
		// The bookmarked row keeps every field it was saved with, publication name included.
		assertEquals("Paper A", marked.get(0).getPubName());

		// Marking again replaces the row rather than adding one; 0 clears it.
		DBManager.setBookmarkedNews(context, first, 1);
		assertEquals(2, DBManager.getBookmarkedData(context).size());
		// 0 clears only this link, so Second stays listed.
		DBManager.setBookmarkedNews(context, first, 0);
		assertFalse(DBManager.getBookmarkedNews(context, "http://a/1"));
		marked = DBManager.getBookmarkedData(context);
		assertEquals(1, marked.size());
		assertEquals("Second", marked.get(0).getTitle());
	}
}
