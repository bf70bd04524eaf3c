/*
 * At process start, builds a default MelrerelConfiguration and passes it, along with the
 * application, to Melrerel.Setup.
 */
package com.org.myworldnews;

import android.app.Application;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelConfiguration;

public class News extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MelrerelConfiguration config = new MelrerelConfiguration();

		Melrerel.Setup(this, config);
	}
}
