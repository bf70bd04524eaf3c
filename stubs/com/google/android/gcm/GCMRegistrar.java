/*
 * Stand-in for the GCM client library's GCMRegistrar (push registration). There is no GCM
 * service here: register makes a local registration id and hands it to the app as GCM would,
 * through a REGISTRATION broadcast to the app's GCMBroadcastReceiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// There is no app-version check here; the real registrar treats the id as unset once the
		// app version changes.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Answers with a new local id, or, as GCM does for a missing sender id, with an error.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			intent.putExtra("error", "INVALID_SENDER");
		else
			intent.putExtra(EXTRA_REGISTRATION_ID, "local-" + senderIds[0] + "-" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
