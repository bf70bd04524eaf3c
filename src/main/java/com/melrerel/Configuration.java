/*
 * Holds process-wide SDK settings in static fields: the trimmed SDK and secret keys, the app and
 * client versions, an inbox on/off switch, a default activity class name and an inbox message
 * timeout. Its one instance method fetches the application configuration from the client
 * registered in MelrerelManager. Each configuration field is then written into shared preferences
 * through MelrerelManager.setConfiguration. The time of that save is also stored, so
 * MelrerelManager can tell when the configuration is older than twelve hours.
 */
package com.melrerel;

import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Configuration {
		/**
		 * These names serve both as field names in the server's JSON reply and as
		 * SharedPreferences keys, so stored values are read back with the same constants.
		 */
		public static final String APP_ID = "AppID";
		public static final String PROJECT_ID = "projectId";
		public static final String MAILBOX_TITLE = "mailboxTitle";
		public static final String FEEDBACK_ENABLED = "feedbackEnabled";
		public static final String MORE_APPS_ENABLED = "moreAppsEnabled";	
		/**
		 * Returned by GetAppClientVersion and compared with the stored apcv value in
		 * reRegisterDevice, so changing it triggers a new registration.
		 */
		public static final String AppClientVersion = "1.17";
		public static final String RTL = "RTL";
		private static String AppSDKKey;
		private static String AppSecretKey;
		protected static String AppVersion;
		private static boolean MelrerelInboxEnable=true;
		private static String AppDefaultActivityClass;
		
		/**
		 * Defaults to 1000 and is read through GetAppInboxMessageTimeout; it is protected so
		 * subclasses can change it.
		 */
		protected static long AppInboxMessageTimeout=1000;

		public static long GetAppInboxMessageTimeout() 
		{
			return AppInboxMessageTimeout;
		}
		
		public static String GetAppSDKKey() 
		{
			return AppSDKKey;
		}

		public static String GetAppSecretKey() 
		{
			return AppSecretKey;
		}

		/**
		 * A null key is only logged and the previous value is kept; otherwise surrounding
		 * whitespace is removed, so " abc " becomes "abc".
		 */
		public static void SetAppSDKKey(String appKey) 
		{
			if(appKey!=null)
				AppSDKKey = appKey.trim();
			else
				Utils.Log("Invalid SetAppSDKKey");
		}

		public static void SetAppSecretKey(String appSecret) 
		{
			if(appSecret !=null)
				AppSecretKey = appSecret.trim();
			else
				Utils.Log("Invalid SetAppSecretKey");
		}

		public static String GetAppVersion() 
		{
			return AppVersion;
		}

		public static String GetAppClientVersion() 
		{
			return AppClientVersion;
		}

		public static String GetAppDefaultActivityClass()
		{
			return AppDefaultActivityClass;
		}
		
		public static void SetAppDefaultActivityClass(String activityName)
		{
			AppDefaultActivityClass = activityName;
		}
		
		/**
		 * Inverted view of MelrerelInboxEnable; both pairs of accessors share that one flag.
		 */
		public static boolean GetAppNoInbox() 
		{
			return (!MelrerelInboxEnable);
		}
		
		/**
		 * SetAppNoInbox(true) stores MelrerelInboxEnable = false.
		 */
		public static void SetAppNoInbox(boolean AppNoInbox) 
		{
			SetMelrerelInboxEnable(!AppNoInbox);
		}
		
		public static boolean GetMelrerelInboxEnable() 
		{
			return MelrerelInboxEnable;
		}
		
		public static void SetMelrerelInboxEnable(boolean MelrerelInboxEnable) 
		{
			Configuration.MelrerelInboxEnable = MelrerelInboxEnable;
		}

		/**
		 * All seven values are read before any is stored, so a missing or mistyped field throws
		 * JSONException before anything is written, and false is returned. A null reply also
		 * returns false, but without logging. A MelrerelClientException from getClient propagates
		 * to the caller.
		 */
		public boolean getServerConfiguration() throws MelrerelClientException
		{
			boolean res = false;
			try 
			{
				JSONObject appConfig = null;
				appConfig = MelrerelManager.getClient().getApplicationConfiguration();
				if(appConfig != null)
				{
					long AppID = appConfig.getLong(APP_ID);
					String mailboxTitle = appConfig.getString(MAILBOX_TITLE);
					boolean rtl = appConfig.getBoolean(RTL);
					boolean moreAppsEnabled = appConfig.getBoolean(MORE_APPS_ENABLED);
					boolean feedbackEnabled = appConfig.getBoolean(FEEDBACK_ENABLED);
					// The project id is nested inside an "android" object rather than at the top
					// level.
					JSONObject androidConfig = appConfig.getJSONObject("android");
					String projectId = androidConfig.getString(PROJECT_ID);
					MelrerelManager.setConfiguration(APP_ID, AppID);
					MelrerelManager.setConfiguration(MAILBOX_TITLE, mailboxTitle);
					MelrerelManager.setConfiguration(RTL, rtl);
					MelrerelManager.setConfiguration(MORE_APPS_ENABLED, moreAppsEnabled);
					MelrerelManager.setConfiguration(FEEDBACK_ENABLED, feedbackEnabled);
					MelrerelManager.setConfiguration(PROJECT_ID, projectId);
					res = true;
					// Save as configuration timestamp
					long today = new Date().getTime();
					// Read by MelrerelManager.timeToUpdateConfiguration to decide whether another
					// fetch is due.
					MelrerelManager.setConfiguration("configuration_values_timestamp", today);
				}
			} 
			catch (JSONException e)
			{
				Utils.Debug("getServerConfiguration error - using default values");
				Utils.DebugException(e);
			}
			return res;
		}

		/**
		 * Stores the version code as a decimal string, e.g. 17 becomes "17", which
		 * reRegisterDevice compares with the stored apv string.
		 */
		public void setAppVersion(int versionCode)
		{
			AppVersion = String.valueOf(versionCode);
		}

	}
