/*
 * Starts the local stub servers, opens CountryScreen as Android does from the launcher under
 * Robolectric, waits up to about ten seconds for its country list to fill, and prints each country
 * name.
 */
package com.org.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.org.myworldnews.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start: brings up the stub servers, opens the launcher screen as Android does and prints
 * what it lists. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Runs once before the test. StubServer.start points the HTTP proxy properties at the local
	 * server, so it has to run before the activity makes any request.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.org.myworldnews", CountryScreen.class.getName());
		CountryScreen screen = Robolectric.buildActivity(CountryScreen.class, launcher).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Polls up to 100 times, 100 ms apart, so about 10 s in all, and stops once the list has
		// rows. Idling the main looper runs the work posted to the main thread, which the list
		// needs before it can fill.
		for (int i = 0; i < 100 && list.getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("My World News - countries:");
		// If the wait ran out with no rows, the count is 0 and only the heading is printed.
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a new row for each position, and the name
			// is read from that row's country_tv.
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.country_tv);
			System.out.println("  " + name.getText());
		}
	}
}
