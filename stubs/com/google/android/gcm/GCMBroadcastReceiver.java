/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver: passes GCM's REGISTRATION and
 * RECEIVE broadcasts to the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context.getApplicationContext(), intent);
	}
}
