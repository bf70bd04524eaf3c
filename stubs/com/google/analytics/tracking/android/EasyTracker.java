/*
 * Plain stand-in for the analytics library's EasyTracker: it counts the screens that are shown
 * and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	private int activeActivities;

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
		activeActivities++;
	}

	public void activityStop(Activity activity) {
		activeActivities--;
	}
}
