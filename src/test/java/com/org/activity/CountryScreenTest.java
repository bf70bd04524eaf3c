/*
 * These Robolectric tests drive CountryScreen as the launcher activity, against the stub server.
 * One launch runs the SDK setup, downloads the country list, loads the flags and filters the list
 * by search text. Other tests cover the refresh menu, the server-down toast, the top buttons and
 * the skip to My News when a subscription exists. Data is shared through DBManager's database and
 * the DATA_DOWNLOADED preferences, which the last test fills in before launching.
 */
package com.org.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.db.DBManager;
import com.entity.RSSEntity;
import com.melrerel.MelrerelManager;
import com.org.myworldnews.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start, and the country list of the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryScreenTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * Checks the condition, then sleeps and idles the main looper, for up to 200 rounds of 50 ms
	 * (about 10 s). A final check asserts the condition.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached", condition.call());
	}

	/**
	 * Starts the screen with the same MAIN and LAUNCHER intent a home screen would send, driven
	 * through create, start and resume.
	 */
	static CountryScreen launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(CountryScreen.class, launcher).setup().get();
	}

	/**
	 * Inflates every row anew (a null convertView) and reads its country name, in adapter order.
	 */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.country_tv)).getText().toString());
		}
		return names;
	}

	@Test
	public void startRunsTheSdkSetupAndOpensTheCountryScreen() throws Exception {
		CountryScreen screen = launch();
		// Launching the screen has given the SDK its context, which shows that setup ran.
		assertNotNull(MelrerelManager.getContext());
		assertNotNull(screen.findViewById(R.id.countrylistouter_rl));
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void firstLaunchListsCountriesWithFlagsAndSearchFilters() throws Exception {
		CountryScreen screen = launch();
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The four countries of the stub list appear sorted by name.
		assertEquals("[Brazil, France, India, Japan]", rows(list).toString());

		// Row 2 is India. Its flag is loaded in the background, so the test waits for a bitmap
		// before reading one pixel.
		final ImageView flag = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.countryflag_iv);
		waitFor(() -> flag.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) flag.getDrawable()).getBitmap();
		assertEquals(0xFFFF9933, bitmap.getPixel(1, 1));

		EditText search = (EditText) screen.findViewById(R.id.searchtext_et);
		// "fr" matches "France" even though the case differs, so the filter ignores case. Emptying
		// the search text brings all four rows back.
		search.setText("fr");
		assertEquals("[France]", rows(list).toString());
		search.setText("");
		assertEquals(4, list.getAdapter().getCount());

		// A tap on position 2 starts PublicationListScreen with that row's country name.
		list.performItemClick(null, 2, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PublicationListScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("India", next.getStringExtra("COUNTRY_NAME"));
	}

	@Test
	public void refreshDownloadsAgainAndAStoppedServiceShowsServerDown() throws Exception {
		final CountryScreen screen = launch();
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 4);

		// The stored list is emptied first, so the four rows after the refresh prove the data was
		// downloaded again.
		DBManager.setData(screen, new ArrayList<RSSEntity>());
		shadowOf(screen).clickMenuItem(0);
		waitFor(() -> ((ListView) screen.findViewById(R.id.listView1)).getAdapter().getCount() == 4);

		String port = System.getProperty("http.proxyPort");
		// With http.proxyPort set to 1, the refresh gets no data and the screen shows the
		// server-down toast. The old port is restored in finally.
		System.setProperty("http.proxyPort", "1");
		try {
			shadowOf(screen).clickMenuItem(0);
			waitFor(() -> "Server is Down.Try Again Later".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void topButtonsOpenSettingsMyNewsAndBookmarks() throws Exception {
		CountryScreen screen = launch();
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 4);
		screen.findViewById(R.id.settings_btn).performClick();
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.mynewslinebtn).performClick();
		assertEquals(MyNews.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.bookmarkbtn).performClick();
		assertEquals(BookmarkNewsListScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Opening Bookmarks finishes the country screen.
		assertTrue(screen.isFinishing());
	}

	/**
	 * A stored publication with a subscription and a true DATA_DOWNLOADED_STATUS send the launcher
	 * straight to MyNews, and it finishes itself.
	 */
	@Test
	public void withASubscriptionTheLauncherGoesStraightToMyNews() {
		DBManager.createDB(RuntimeEnvironment.getApplication());
		ArrayList<RSSEntity> list = new ArrayList<RSSEntity>();
		RSSEntity entity = new RSSEntity();
		entity.setID(7);
		entity.setCountryName("india");
		entity.setCountryFlagThumb("x");
		list.add(entity);
		DBManager.setData(RuntimeEnvironment.getApplication(), list);
		DBManager.setSubscription(RuntimeEnvironment.getApplication(), 7, 1);
		RuntimeEnvironment.getApplication().getSharedPreferences("DATA_DOWNLOADED", 0).edit().putBoolean("DATA_DOWNLOADED_STATUS", true).commit();

		CountryScreen screen = launch();
		assertEquals(MyNews.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
