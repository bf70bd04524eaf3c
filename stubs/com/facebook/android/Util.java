/*
 * Stand-in for the Facebook Android SDK's helpers (com.facebook.android.Util): clearing the web
 * login's cookies.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {

	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}
}
