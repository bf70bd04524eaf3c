/*
 * Signs a user in to Twitter with OAuth through twitter4j and posts status updates. authorize
 * fetches a request token on a background thread, then shows the authorization page in a WebView
 * dialog on the main thread. When that page heads for the callback link, the verifier is traded
 * for an access token on another thread. The token is stored in the default preferences and
 * reported to the listener on the main thread. The request token is kept in a field between those
 * steps, so authorize must run before the callback arrives, and updateStatus reads the stored
 * token afresh on each call.
 */
package com.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * Twitter sign-in through the authorization page in a dialog, and status updates, with twitter4j.
 * The access token is kept in the default preferences under the keys TwitterUtils reads.
 */
public class TwitterApp {
	private static final String CALLBACK_URL = "myworldnews://twitter";
	private static final String TOKEN = "oauth_token";
	private static final String SECRET = "oauth_token_secret";
	private static final String NAME = "screen_name";

	private final Activity mActivity;
	private final SharedPreferences mPrefs;
	private final Twitter mTwitter;
	/**
	 * Moves the dialog and every listener call onto the main thread, since the network steps run
	 * on plain threads.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the authorize thread and read when the verifier comes back, so it links the two
	 * steps.
	 */
	private RequestToken mRequestToken;
	private TwDialogListener mListener;

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
		mActivity = activity;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token key is checked, though getAccessToken writes all three keys in one
		// commit.
		return mPrefs.getString(TOKEN, null) != null;
	}

	public void resetAccessToken() {
		// commit writes synchronously, so hasAccessToken already returns false when this returns.
		mPrefs.edit().remove(TOKEN).remove(SECRET).remove(NAME).commit();
	}

	public String getUsername() {
		return mPrefs.getString(NAME, "");
	}

	/**
	 * Posts status with the stored access token.
	 */
	public void updateStatus(String status) throws Exception {
		// The token is set again on each call, so a token stored or reset since construction is
		// used; with nothing stored, both parts are empty strings.
		mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.getString(TOKEN, ""), mPrefs.getString(SECRET, "")));
		mTwitter.updateStatus(status);
	}

	/**
	 * Gets a request token, then shows the authorization page; when the page goes to the callback
	 * link, trades its verifier for the access token.
	 */
	public void authorize() {
		new Thread() {
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					mHandler.post(new Runnable() {
						public void run() {
							showDialog(url);
						}
					});
				} catch (Exception e) {
					failed(e);
				}
			}
		}.start();
	}

	private void showDialog(String url) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(mActivity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other link, such as the sign-in form's own pages, loads in the WebView as
				// usual.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				// The verifier is read from the callback link's query; for example, a query of
				// oauth_verifier=abc gives abc.
				getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	private void getAccessToken(final String verifier) {
		new Thread() {
			public void run() {
				try {
					final AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					// All three values go in one commit, and these are the keys hasAccessToken and
					// getUsername read.
					mPrefs.edit().putString(TOKEN, token.getToken()).putString(SECRET, token.getTokenSecret())
							.putString(NAME, token.getScreenName()).commit();
					mHandler.post(new Runnable() {
						public void run() {
							mListener.onComplete(token.getScreenName());
						}
					});
				} catch (Exception e) {
					failed(e);
				}
			}
		}.start();
	}

	private void failed(final Exception e) {
		mHandler.post(new Runnable() {
			public void run() {
				// valueOf turns a null message into the text null, so the listener never gets a
				// null string.
				mListener.onError(String.valueOf(e.getMessage()));
			}
		});
	}
}
