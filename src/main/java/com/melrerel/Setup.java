package com.melrerel;

import android.content.Context;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Started by Melrerel.Setup: creates the client, refreshes the server configuration when it is
 * due, registers with GCM (or, with a GCM id, on the push server), updates the inbox once, so
 * that every message sent from now on is found when its notification is opened, and then marks
 * the SDK ready.
 * GCMIntentService carries on the numbering of the debug lines once GCM answers.
 */
public class Setup extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		Context context = MelrerelManager.getContext();
		// Both holders get the same client before anything else, since getClient below depends on
		// it.
		MelrerelClient client = new MelrerelClient();
		Melrerel.setClient(client);
		MelrerelManager.setClient(client);
		try {
			if (MelrerelManager.timeToUpdateConfiguration()) {
				Utils.Debug("Setup DEBUG: 1/5 - loading configuration from melrerel server");
				MelrerelManager.getServerApplicationConfiguration();
			}
			String regId = GCMRegistrar.getRegistrationId(context);
			// An empty id means the device has no GCM registration yet.
			if (regId.equals("")) {
				// GCMIntentService.onRegistered registers the device on the server once GCM
				// answers.
				Utils.Debug("Setup DEBUG: 2/5 - registering in GCM, sender " + MelrerelManager.getSenderId());
				GCMRegistrar.register(context, MelrerelManager.getSenderId());
			} else if (!MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false)) {
				Utils.Debug("Setup DEBUG: 2/5 - already registered in GCM, registering on melrerel server");
				if (MelrerelManager.getClient().registerDevice(regId)) {
					MelrerelManager.setConfiguration(MelrerelManager.REGISTERED_ON_MELREREL, true);
				}
			} else {
				Utils.Debug("Setup DEBUG: 2/5 - already registered, checking registration values");
				MelrerelManager.reRegisterDevice();
			}
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}
		// Runs even when configuration or registration failed.
		new Update().LoadDeviceMessages("Regular");
		MelrerelManager.setReady(true);
		return null;
	}
}
