/*
 * Stand-in for the Facebook Android SDK's session object (com.facebook.android.Facebook): sign-in and
 * the feed dialog complete at once through the listener, as if the user approved them; a session is
 * valid while its token is set and unexpired.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	/** How long a token from authorize lasts, in seconds. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60;

	private static int posts;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(appId + "|" + UUID.randomUUID());
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize never hands over to another activity here, so there is no result to take.
	}

	public String request(Bundle parameters) throws MalformedURLException, IOException {
		// The one call made is auth.expireSession. With no server behind this stand-in it answers
		// whether there was a session to end.
		return String.valueOf(isSessionValid());
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		synchronized (Facebook.class) {
			// The action and parameters are ignored and no dialog is shown, whereas the real SDK
			// opens a web dialog for them.
			values.putString("post_id", appId + "_" + (++posts));
		}
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
