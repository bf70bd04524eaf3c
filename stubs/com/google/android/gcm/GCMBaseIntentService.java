/*
 * Stand-in for the GCM client library's GCMBaseIntentService: the app's service that GCM
 * registrations and messages are handed to. Since a started service is not run on this host,
 * runIntentInService creates the manifest's service that extends this class itself, with the
 * application context, and handles the intent on a worker thread as an IntentService would.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("sender id not set on constructor");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else {
				// Every answer without an id counts as an error here; the real library also passes
				// unregistrations to onUnregistered and retries SERVICE_NOT_AVAILABLE.
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	static void runIntentInService(final Context context, final Intent intent) {
		final GCMBaseIntentService service = create(context);
		new Thread(new Runnable() {
			public void run() {
				service.onHandleIntent(intent);
			}
		}, "GCMIntentService").start();
	}

	private static GCMBaseIntentService create(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo service : info.services) {
				Class<?> type = Class.forName(service.name);
				if (GCMBaseIntentService.class.isAssignableFrom(type)) {
					GCMBaseIntentService instance = (GCMBaseIntentService) type.newInstance();
					instance.attachBaseContext(context);
					return instance;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot create the app's GCM service", e);
		}
		throw new IllegalStateException("no service extending GCMBaseIntentService in the manifest");
	}
}
