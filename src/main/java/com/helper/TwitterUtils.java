/*
 * Uses the twitter4j client with an OAuth token pair kept in SharedPreferences to check whether
 * the stored credentials still work and to post a status. Both methods build a fresh Twitter
 * instance with the same consumer credentials and the token read under the keys oauth_token and
 * oauth_token_secret; nothing is cached between calls.
 */
package com.helper;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterUtils {

    public static boolean isAuthenticated(SharedPreferences prefs) {

        // Missing keys read as empty strings; no local check is made, and the remote call alone
        // decides the result.
        String token = prefs.getString("oauth_token", "");
        String secret = prefs.getString("oauth_token_secret", "");

        AccessToken a = new AccessToken(token, secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(a);

        boolean authenticated = false;

        try {
            // The returned settings are discarded; only whether the call succeeds matters.
            twitter.getAccountSettings();
            authenticated = true;
        } catch (TwitterException te) {
            // Any failure counts as not authenticated
        }

        return authenticated;
    }

    public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {

        String token = prefs.getString("oauth_token", "");
        String secret = prefs.getString("oauth_token_secret", "");

        AccessToken a = new AccessToken(token, secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(a);

        // A TwitterException from posting reaches the caller through the throws clause.
        twitter.updateStatus(msg);

    }

}
