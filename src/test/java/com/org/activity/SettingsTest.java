/*
 * Runs Settings and the news detail through Robolectric as a user would: choosing a theme colour,
 * signing in to and out of Facebook and Twitter, and sharing a news item to both. State kept by
 * one activity is checked by building a new one, as tick() and the second Settings in the theme
 * test do. Work that finishes on background threads is awaited with waitFor, which runs the main
 * looper and sleeps between checks. For Twitter, signIn finds the authorization WebView in the
 * latest dialog, submits the login form through approve and passes the callback link it gets back
 * to the WebView's client.
 */
package com.org.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.db.DBManager;
import com.entity.RSSFeedEntity;
import com.helper.BitlyAndroid;
import com.org.myworldnews.R;
import com.twitter.TwitterApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Settings (theme, Facebook and Twitter sign-in) and sharing a news item, as a new user does them
 * against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Title of the second item, which the detail opens on; the duplicate check at the end rebuilds
	 * the shared status from it.
	 */
	private static final String TITLE = "City council approves a new metro line";
	private static final String LINK = "http://worldnews.example/news/1/2.html";

	/**
	 * Started before every test rather than once per class.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void themeColourRecoloursSettingsAtOnceAndOtherScreensWhenShown() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(R.drawable.bgred, background(settings, R.id.settingsouter_rl));
		// Settings starts on red; choosing gr1 closes the colour dialog and recolours the
		// background, the bar and the rows straight away.
		settings.findViewById(R.id.theme_tv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.gr1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(R.drawable.bggreen, background(settings, R.id.settingsouter_rl));
		assertEquals(R.drawable.bargreen, background(settings, R.id.topbar_rl));
		assertEquals(R.drawable.rowselectedgreen, background(settings, R.id.twlogin_tv));

		// Detail and Settings screens built after the choice also come up green, so the colour is
		// kept beyond the Settings instance that set it.
		Activity desc = Robolectric.buildActivity(MyNewsDesc.class, newsIntent()).setup().get();
		assertEquals(R.drawable.bargreen, background(desc, R.id.topbar_rl));
		assertEquals(R.drawable.settingbtngreen, background(desc, R.id.settings_btn));
		Activity again = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(R.drawable.bggreen, background(again, R.id.settingsouter_rl));
	}

	@Test
	public void facebookLoginKeepsItsTickUntilLogoutOrExpiry() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		View tick = settings.findViewById(R.id.fb_tick);
		assertEquals(View.INVISIBLE, tick.getVisibility());
		settings.findViewById(R.id.fblogin_tv).performClick();
		assertEquals(View.VISIBLE, tick.getVisibility());
		// A newly built Settings also shows the tick, so the sign-in outlives the activity.
		assertEquals(View.VISIBLE, tick(R.id.fb_tick));

		// The session found on reopening ends when its token expires; a tap signs in afresh.
		long expires = settings.getSharedPreferences("facebook-credentials", 0).getLong("expires_in", 0);
		// The expiry is stored as epoch milliseconds; setting it one millisecond in the past makes
		// the next Settings treat the saved session as gone.
		assertTrue(expires > System.currentTimeMillis());
		settings.getSharedPreferences("facebook-credentials", 0).edit().putLong("expires_in", System.currentTimeMillis() - 1).commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.fb_tick).getVisibility());
		settings.findViewById(R.id.fblogin_tv).performClick();
		View tick2 = settings.findViewById(R.id.fb_tick);
		assertEquals(View.VISIBLE, tick2.getVisibility());

		// Tapping while signed in asks to log out instead; the tick is cleared off the click's own
		// path, so the test polls for it.
		settings.findViewById(R.id.fblogin_tv).performClick();
		answer("Do you want to logout from Facebook ?", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> tick2.getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, tick(R.id.fb_tick));
	}

	@Test
	public void twitterLoginThroughTheAuthorizationPageAndLogout() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		View tick = settings.findViewById(R.id.tw_tick);

		// A callback whose verifier the service did not issue is refused: no login.
		settings.findViewById(R.id.twlogin_tv).performClick();
		signIn("worldreader", "reader-pass", true);
		// The refused callback shows the failure toast and leaves the tick hidden.
		waitForToast("Twitter connection failed");
		assertEquals(View.INVISIBLE, tick.getVisibility());

		settings.findViewById(R.id.twlogin_tv).performClick();
		signIn("worldreader", "reader-pass", false);
		waitForToast("Connected to Twitter as worldreader");
		assertEquals(View.VISIBLE, tick.getVisibility());
		assertEquals(View.VISIBLE, tick(R.id.tw_tick));

		// Unlike Facebook, the Twitter logout has hidden the tick by the time the dialog answer
		// returns.
		settings.findViewById(R.id.twlogin_tv).performClick();
		answer("Do you want to logout from Twitter ?", AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, tick.getVisibility());
		assertEquals(View.INVISIBLE, tick(R.id.tw_tick));
	}

	@Test
	public void sharingANewsItemToFacebookAndTwitter() throws Exception {
		MyNewsDesc desc = Robolectric.buildActivity(MyNewsDesc.class, newsIntent()).setup().get();
		// A successful Facebook post shows its toast and closes the detail.
		item(desc).findViewById(R.id.fb_iv).performClick();
		assertEquals("Message posted to your facebook wall!", ShadowToast.getTextOfLatestToast());
		assertTrue(desc.isFinishing());

		// Not signed in to Twitter: the first tap signs in, then posts the item's title and short link.
		desc = Robolectric.buildActivity(MyNewsDesc.class, newsIntent()).setup().get();
		item(desc).findViewById(R.id.twitter_iv).performClick();
		signIn("worldreader", "reader-pass", false);
		waitForToast("Posted to Twitter");
		// The connect toast is checked among every toast shown, since the post's toast replaced it
		// as the latest.
		assertTrue(ShadowToast.showedToast("Connected to Twitter as worldreader"));

		// Sharing it again is refused by Twitter as a duplicate. The platform refuses network
		// access from the main thread, so the link is shortened off it.
		final ProxySelector proxies = ProxySelector.getDefault();
		// Every URL connection consults the default selector; this one throws for a connection
		// opened on the main thread and otherwise defers to the saved selector, which finally
		// restores for later code.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					throw new IllegalStateException("network on the main thread: " + uri);
				return proxies.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			item(desc).findViewById(R.id.twitter_iv).performClick();
			waitForToast("Post to Twitter failed");
		} finally {
			ProxySelector.setDefault(proxies);
		}
		// Posting the title and the short link directly is refused with 403 as a duplicate, which
		// shows the second tap sent exactly that status; any other text would be accepted and
		// reach fail.
		String shortUrl = new BitlyAndroid("YOUR_BITLY_LOGIN", "YOUR_BITLY_API_KEY").getShortUrl(LINK);
		assertTrue(shortUrl, shortUrl.startsWith("http://bit.ly/"));
		try {
			new TwitterApp(desc, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET").updateStatus(TITLE + " " + shortUrl);
			fail("the shared status was not the title with its short link");
		} catch (twitter4j.TwitterException e) {
			assertEquals(403, e.getStatusCode());
		}
	}

	/** Two items of a feed, opened on the second as My News opens a tapped row. */
	static Intent newsIntent() {
		// Both items are dated now, and POSITION 2 counts from 1, so the detail opens on the
		// second item, the child at index 1 that item() returns.
		DBManager.createDB(RuntimeEnvironment.getApplication());
		ArrayList<RSSFeedEntity> items = new ArrayList<RSSFeedEntity>();
		String[] titles = { "Monsoon arrives early", TITLE };
		for (int i = 1; i <= 2; i++) {
			RSSFeedEntity e = new RSSFeedEntity();
			e.setTitle(titles[i - 1]);
			e.setLink("http://worldnews.example/news/1/" + i + ".html");
			e.setDescription("<p>" + titles[i - 1] + ".</p>");
			e.setPubdate(String.valueOf(System.currentTimeMillis()));
			e.setPubName("The Daily Courier");
			items.add(e);
		}
		return new Intent(RuntimeEnvironment.getApplication(), MyNewsDesc.class).putExtra("mRSSFeedEntityList", items).putExtra("POSITION", 2);
	}

	static View item(MyNewsDesc desc) {
		return ((ViewGroup) desc.findViewById(R.id.mynewsouter_ll)).getChildAt(1);
	}

	/** The tick a newly opened Settings shows. */
	static int tick(int id) {
		return Robolectric.buildActivity(Settings.class).setup().get().findViewById(id).getVisibility();
	}

	/**
	 * Gives the drawable resource the view's background was created from, so colours are compared
	 * by resource id.
	 */
	static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void answer(String question, int button) {
		// Checks the latest alert asks the expected question, clicks the given button, then idles
		// so work the click posted to the main looper runs.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(alert).getMessage().toString());
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the Twitter authorization dialog, signs in on its page as the user and lets the page
	 * go to the callback link it answers with (its verifier forged, if asked).
	 */
	static void signIn(String account, String password, boolean forge) throws Exception {
		// A one-element array lets the polling lambda hand the found WebView back out.
		WebView[] web = new WebView[1];
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The dialog's WebView is the first child of its content view; it is found only while
			// the dialog is showing.
			View v = d == null || !d.isShowing() ? null : ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
			return (web[0] = v instanceof WebView ? (WebView) v : null) != null;
		});
		String page = shadowOf(web[0]).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://api.twitter.com/oauth/authorize?oauth_token="));
		String callback = approve(page, account, password);
		if (forge)
			callback = callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=forged");
		// The client must claim the callback link and close the dialog itself.
		assertTrue(shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], callback));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Signs in on the authorization page and approves the app; returns the callback link it answers with. */
	public static String approve(String page, String account, String password) throws Exception {
		// Redirects are not followed, so the 302 and its Location header, the callback link, can
		// be read; the body carries the page's query with the token, followed by the URL-encoded
		// login fields.
		HttpURLConnection form = (HttpURLConnection) new URL("http://api.twitter.com/oauth/authorize").openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		form.getOutputStream().write((page.substring(page.indexOf('?') + 1) + "&session%5Busername_or_email%5D=" + account
				+ "&session%5Bpassword%5D=" + password).getBytes("UTF-8"));
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location");
	}

	static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper, letting background threads go on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of 10 ms each, about five seconds plus looper time; if the condition
		// still fails, the closing assert fails the test.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
