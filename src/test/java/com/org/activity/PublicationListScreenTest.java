/*
 * Drives one country's publication list through Robolectric against a database that is recreated
 * and filled with three publications before each test. The first test opens India, subscribes and
 * unsubscribes through the row buttons, and checks each tap against both the row's tag and what
 * DBManager reads back. It then follows a publication name into Subscriptions to check the page,
 * its add button and its menu. The second test opens France and follows the three top buttons.
 */
package com.org.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.db.DBManager;
import com.entity.RSSEntity;
import com.entity.RSSFeedEntity;
import com.org.myworldnews.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * A country's publications, subscribe and unsubscribe, and the publication's page.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationListScreenTest {

	/**
	 * Set by stored() before each test, so every helper and test sees the same application
	 * context.
	 */
	private Context context;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * Publications 1 and 2 both belong to India but are stored as "india" and "India"; publication
	 * 3 is the only French one.
	 */
	@Before
	public void stored() {
		context = RuntimeEnvironment.getApplication();
		DBManager.createDB(context);
		ArrayList<RSSEntity> list = new ArrayList<RSSEntity>();
		list.add(entity(1, "india", "The Daily Courier"));
		list.add(entity(2, "India", "Morning Ledger"));
		list.add(entity(3, "France", "Le Quotidien"));
		DBManager.setData(context, list);
	}

	/**
	 * The feed, flag and page links are all built from the id, so id 2 gives ".../papers/2.html",
	 * which the page test later expects in the intent and the WebView.
	 */
	static RSSEntity entity(int id, String country, String paper) {
		RSSEntity entity = new RSSEntity();
		entity.setID(id);
		entity.setCountryName(country);
		entity.setPublicationName(paper);
		entity.setRSSLink("http://worldnews.example/feeds/" + id + ".xml");
		entity.setCountryFlagThumb(" http://worldnews.example/flags/x.png ");
		entity.setPublicationURL("http://worldnews.example/papers/" + id + ".html");
		return entity;
	}

	/**
	 * Asks the adapter for a freshly built view of the row, with no view to reuse, so it does not
	 * depend on which rows the list has laid out.
	 */
	private View row(PublicationListScreen screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.publication_lv);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void subscribeUnsubscribeAndOpenThePage() throws Exception {
		// Publication 2 is subscribed before the screen opens, so its row starts on the remove tag
		// while publication 1 starts on add.
		DBManager.setSubscription(context, 2, 1);
		PublicationListScreen screen = Robolectric.buildActivity(PublicationListScreen.class,
				new Intent(context, PublicationListScreen.class).putExtra("COUNTRY_NAME", "India")).setup().get();
		// Two rows for India means the entry stored in lower case is listed too.
		assertEquals(2, ((ListView) screen.findViewById(R.id.publication_lv)).getAdapter().getCount());

		View first = row(screen, 0);
		assertEquals("The Daily Courier", ((TextView) first.findViewById(R.id.country_tv)).getText().toString());
		View plus = first.findViewById(R.id.countryflag_ll);
		assertEquals(R.drawable.add, plus.getTag());
		// One tap subscribes at once with no dialog: the tag flips to remove and the subscribed
		// count goes from 1 to 2.
		plus.performClick();
		assertEquals(R.drawable.remove, plus.getTag());
		assertEquals(2, DBManager.getSubscribedRSS(context).size());

		View second = row(screen, 1);
		View minus = second.findViewById(R.id.countryflag_ll);
		assertEquals(R.drawable.remove, minus.getTag());
		// One stored item under "Morning Ledger" lets the test see that unsubscribing also clears
		// that publication's items, taking the count from 1 to 0.
		RSSFeedEntity item = new RSSFeedEntity();
		item.setLink("http://worldnews.example/news/2/1.html");
		item.setPubdate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
		ArrayList<RSSFeedEntity> items = new ArrayList<RSSFeedEntity>();
		items.add(item);
		DBManager.sendPubData(context, items, "Morning Ledger");
		assertEquals(1, DBManager.getPubData(context).size());

		minus.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Do you want to delete this subscription?", ((TextView) dialog.findViewById(R.id.dialogtext_tv)).getText().toString());
		// No closes the question and leaves the subscription, so the count stays at 2.
		dialog.findViewById(R.id.no_btn).performClick();
		assertEquals(2, DBManager.getSubscribedRSS(context).size());
		minus.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		assertEquals(R.drawable.add, minus.getTag());
		assertEquals(1, DBManager.getSubscribedRSS(context).size());
		assertEquals(0, DBManager.getPubData(context).size());

		// Tapping the name opens the page with ADDTAG set to add, because publication 2 was just
		// unsubscribed, and ADDID set to its id.
		second.findViewById(R.id.country_tv).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Subscriptions.class.getName(), page.getComponent().getClassName());
		assertEquals("http://worldnews.example/papers/2.html", page.getStringExtra("WEBVIEW_URL"));
		assertEquals(R.drawable.add, page.getIntExtra("ADDTAG", 0));
		assertEquals(2, page.getIntExtra("ADDID", 0));

		Subscriptions subscriptions = Robolectric.buildActivity(Subscriptions.class, page).setup().get();
		WebView web = (WebView) subscriptions.findViewById(R.id.subscriptions_wv);
		assertEquals("http://worldnews.example/papers/2.html", shadowOf(web).getLastLoadedUrl());
		View add = subscriptions.findViewById(R.id.add_btn);
		// The add button stays hidden until the page is dragged.
		assertEquals(View.INVISIBLE, add.getVisibility());
		long now = SystemClock.uptimeMillis();
		MotionEvent drag = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0);
		// A drag shows the button and still reaches the page, which scrolls and follows links.
		assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, drag));
		assertEquals(View.VISIBLE, add.getVisibility());
		// Add removes the button from the layout and subscribes again; the drag sent afterwards
		// must cope with the missing button, and the count stays at 2.
		add.performClick();
		assertNull(subscriptions.findViewById(R.id.add_btn));
		web.dispatchTouchEvent(drag);
		assertEquals(2, DBManager.getSubscribedRSS(context).size());

		// The client loads a followed link in the same WebView rather than handing it off.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://worldnews.example/papers/3.html");
		assertEquals("http://worldnews.example/papers/3.html", shadowOf(web).getLastLoadedUrl());
		// Two history entries give back and forward somewhere to go; the three menu items are
		// clicked once each, and the asserts check that back, reload and forward were each called
		// once.
		shadowOf(web).pushEntryToHistory("http://worldnews.example/papers/2.html");
		shadowOf(web).pushEntryToHistory("http://worldnews.example/papers/3.html");
		shadowOf(subscriptions).clickMenuItem(1);
		shadowOf(subscriptions).clickMenuItem(3);
		shadowOf(subscriptions).clickMenuItem(2);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
	}

	@Test
	public void topButtonsReachSettingsMyNewsAndBookmarks() {
		// Each started intent is taken off the queue by getNextStartedActivity, so the three
		// asserts see the three starts in click order.
		PublicationListScreen screen = Robolectric.buildActivity(PublicationListScreen.class,
				new Intent(context, PublicationListScreen.class).putExtra("COUNTRY_NAME", "France")).setup().get();
		screen.findViewById(R.id.settings_btn).performClick();
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.mynewslinebtn).performClick();
		assertEquals(MyNews.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.bookmarkbtn).performClick();
		assertEquals(BookmarkNewsListScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
