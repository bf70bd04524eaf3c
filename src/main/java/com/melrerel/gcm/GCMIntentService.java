/*
 * Handles Google Cloud Messaging callbacks for the app. The framework first asks for the sender
 * ID, which comes from MelrerelManager. When registration succeeds, the new ID is passed to the
 * Melrerel server, and a success flag is recorded in the configuration. An incoming push is turned
 * into a notification: its extras give the message ID, title, description, alert and sound, and an
 * intent that opens com.melrerel.InboxMessage is passed to MelrerelManager.SendNotification.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
		

	@Override
	protected String[] getSenderIds(Context context) {
		// The result is a one-element array holding the single sender ID from MelrerelManager.
		String senderIds[] = {MelrerelManager.getSenderId(context)};
		return senderIds;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id "+registrationId);
		try {
			// A client failure is only logged, so REGISTERED_ON_MELREREL stays unset.
			registerOnSite(registrationId);
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}
	}

	private void registerOnSite(String registrationId) throws MelrerelClientException {
		Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");

		boolean result = MelrerelManager.getClient().registerDevice(registrationId);
		Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result="+result);
		// The flag is set only when the server reports a true result.
		if (result){
		 	MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);
		}
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		Utils.Log("Unregistered : " + registrationId);
	}

	@Override
	public void onError(Context context, String errorId) {
		Utils.Error("Got error : " + errorId);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			boolean hasMessage = false;
			String alert = extras.getString("alert");
			String sound = extras.getString("sound");
			String messageIdString = null;
			
			long messageId = 0;
			
			if (extras.containsKey("apbcd")) {
				//got full message
				try{
					messageIdString = extras.getString("apbcd");
					messageId = Long.parseLong(messageIdString);
				}catch(NumberFormatException nfe){
					Utils.Log("onMessage error: cannot parse message id="+messageIdString);
					Utils.DebugException(nfe);
				}catch (Exception e) {
					Utils.DebugException(e);
				}

				// This runs after the try block, so hasMessage is true even when the ID cannot be
				// parsed.
				hasMessage = true;
			}else if (extras.containsKey("p")) {
				//got message-less notification
				try{
					messageIdString = extras.getString("p");
					messageId = Long.parseLong(messageIdString);
				}catch(NumberFormatException nfe){
					Utils.Log("onMessage error: cannot parse message p= "+messageIdString);
					Utils.DebugException(nfe);
				}catch (Exception e) {
					Utils.DebugException(e);
				}
			}
			
			// Zero means the ID is missing, unparseable or literally "0". For example, "p"="abc"
			// logs a NumberFormatException, and the notification then gets a random and possibly
			// negative int.
			if (messageId == 0) messageId = new Random().nextInt();
			
			String push_description = null;
			if (extras.containsKey("push_description")) {
				push_description = extras.getString("push_description");
			}
			
			// The app name is the title unless push_title is present.
			String title = MelrerelManager.getAppName();
			if (extras.containsKey("push_title")){
				title = extras.getString("push_title");
			}
			
			Intent notificationIntent = new Intent();
			String notificationIntentClass = "com.melrerel.InboxMessage";
			notificationIntent.setClassName(context, notificationIntentClass);
			notificationIntent.putExtra("messageId", messageId);
			notificationIntent.putExtra("hasMessage", hasMessage);
			Utils.Log("GCM: got new message:" + messageId + ", message=" + alert);
			Utils.Debug("GCM: notification class name:"+notificationIntentClass);
			Utils.Debug("GCM: has message ? "+hasMessage);
			
			MelrerelManager.SendNotification(messageId, title, push_description, alert,
					sound, notificationIntent);
			
		}
	}

}
