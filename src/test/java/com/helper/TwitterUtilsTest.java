/*
 * Checks TwitterUtils against the stub server under Robolectric. isAuthenticated must accept only
 * an access token the service issued, and sendTweet must post as the stored user or fail. Before
 * each test the server is started and the default preferences are taken, the store TwitterApp
 * writes to. signIn runs the whole OAuth flow, approving the page through SettingsTest.approve,
 * and stores the resulting token pair.
 */
package com.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.org.activity.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * TwitterUtils against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterUtilsTest {

	private SharedPreferences prefs;
	/**
	 * The last request token, kept so a test can store it in place of an access token.
	 */
	private RequestToken request;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void isAuthenticatedOnlyWithATokenTheServiceIssued() throws Exception {
		assertFalse(TwitterUtils.isAuthenticated(prefs));
		signIn();
		assertTrue(TwitterUtils.isAuthenticated(prefs));

		// A real token with a wrong secret must fail, so the check has to ask the service rather
		// than only find a stored value.
		prefs.edit().putString("oauth_token_secret", "guessed").commit();
		assertFalse(TwitterUtils.isAuthenticated(prefs));
		prefs.edit().putString("oauth_token", request.getToken()).putString("oauth_token_secret", request.getTokenSecret()).commit();
		// A request token pair is also rejected, even though both values came from the service.
		assertFalse("a request token is no access token", TwitterUtils.isAuthenticated(prefs));
	}

	@Test
	public void sendTweetPostsAsTheSignedInUserOrThrows() throws Exception {
		String status = "Top stories of the hour " + System.nanoTime();
		try {
			TwitterUtils.sendTweet(prefs, status);
			fail("posted without a signed-in user");
		} catch (TwitterException e) {
			// 401 means no signed-in user; the failure comes from the service as a
			// TwitterException.
			assertEquals(401, e.getStatusCode());
		}
		Twitter twitter = signIn();
		TwitterUtils.sendTweet(prefs, status);
		try {
			// Posting the same text again from the same account is refused with 403, which shows
			// sendTweet already posted it as that user.
			twitter.updateStatus(status);
			fail("the status was not posted to the signed-in user's account");
		} catch (TwitterException e) {
			assertEquals(403, e.getStatusCode());
		}
	}

	/** A user signs in to the app's consumer through the OAuth flow and its page; the app stores the token. */
	private Twitter signIn() throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// Same callback scheme as TwitterApp, so the approved page returns there with the verifier
		// in its query.
		request = twitter.getOAuthRequestToken("myworldnews://twitter");
		String callback = SettingsTest.approve(request.getAuthorizationURL(), "worldreader", "reader-pass");
		String verifier = Uri.parse(callback).getQueryParameter("oauth_verifier");
		AccessToken token = twitter.getOAuthAccessToken(request, verifier);
		// Only the token pair is stored here, under the keys TwitterApp writes; no screen name is
		// stored.
		prefs.edit().putString("oauth_token", token.getToken()).putString("oauth_token_secret", token.getTokenSecret()).commit();
		return twitter;
	}
}
