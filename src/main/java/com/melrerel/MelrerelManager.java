/*
 * Static hub shared by the SDK. It holds the app Context, the Configuration, the network client,
 * the database helper and a cache of resolved resource ids. Settings are kept in a private
 * SharedPreferences file named after the package: setConfiguration writes them and the getters
 * read them back with defaults. Resource ids are found by name, preferring custom-prefixed over
 * default-prefixed resources. It also posts notifications, reports time in app from stored start
 * and stop timestamps, and decides whether to re-register by comparing stored registration values
 * with the device's current state. mContext must be set, for example through
 * getSharedPreferences(Context), before the no-argument methods are used, and setClient must be
 * called before getClient.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class MelrerelManager 
{
	/**
	 * Start and stop times of the previous session, loaded by getOldTimeInApp before T0 is
	 * overwritten.
	 */
	private static long mOldTimeInAppT0, mOldTimeInAppT1;
	static Context mContext;
	private static DatabaseHelper databaseHelper;
	static Configuration mConfiguration;
	private static boolean DEBUG=false; 
	/**
	 * Maps a bare resource name such as "icon" to its resolved id; filled by getIdentifier and
	 * getSimpleIdentifier.
	 */
	static HashMap<String,Integer> layoutResources = new HashMap<String, Integer>();
	private static Melrerel mApi;
	private static MelrerelClient client;
	
	public static boolean isDebug() {
		return DEBUG;
	}

	/**
	 * Returns the previous value so a caller can restore it later.
	 */
	public static boolean setDebug(boolean debug) {
		boolean debug_old = DEBUG;
		DEBUG = debug;
		return debug_old;
	}

	public static Melrerel getApi() {
		return mApi;
	}
	
	private static String baseUrl = "https://iosapi.melrerel.com/";
	private static String feedbackUrl=baseUrl + "AppBoxWebClient/feedback/feedback.aspx";
	private static String moreAppsUrl=baseUrl + "MoreApps/";
	private static String url = "https://api.melrerel.com/api/";

	/**
	 * Created lazily from OpenHelperManager with the current mContext; later calls reuse the same
	 * instance.
	 */
	public static DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper =
					OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	/**
	 * Returns "" when no project id has been stored yet; the value is written by
	 * Configuration.getServerConfiguration.
	 */
	public static String getSenderId() 
	{
		String id = null;
		if (getSharedPreferences() != null)
			id = getSharedPreferences().getString(Configuration.PROJECT_ID, "");
		Utils.Debug("DEBUG - getSenderId1 = " + id);
		return id;
	}


	/**
	 * Also replaces the shared mContext with the given context, through
	 * getSharedPreferences(Context).
	 */
	public static String getSenderId(Context context) {
		String id = getSharedPreferences(context).getString(Configuration.PROJECT_ID, "");
		Utils.Debug("DEBUG - getSenderId2 = " + id);
		return id;
	}


	/**
	 * Side effect: the given context becomes the shared mContext that every no-argument method
	 * relies on.
	 */
	public static SharedPreferences getSharedPreferences(Context c) 
	{			
		mContext=c;
		return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences() 
	{			
		return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	public static Context getContext() 
	{
		return mContext;
	}
	
	public static String getFeedbackUrl() 
	{
		return feedbackUrl;
	}

	public static String getMoreAppsUrl() 
	{
		return moreAppsUrl;
	}

	public static long getAppInboxMessageTimeout() 
	{
		return Configuration.GetAppInboxMessageTimeout();
	}

	public static String getAppSDKId() 
	{
		return Configuration.GetAppSDKKey();
	}

	public static String getAppVersion() 
	{
		return Configuration.GetAppVersion();
	}

	public static String getAppClientVersion() 
	{
		return Configuration.GetAppClientVersion();
	}

	public static int getInboxListItemView() 
	{
		return getResourceId("inbox_list_item_view");
	}
	
	/**
	 * Builds a notification whose tap opens the given intent with OPENED_FROM_NOTIFICATION set. If
	 * tickerText is null, the message text is used as the ticker.
	 */
	@SuppressLint("DefaultLocale") public static void SendNotification(long messageId, String title,
			String tickerText, String messageText, String soundFile, Intent intent) 
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		int icon = getResourceId("icon");
		long when = System.currentTimeMillis();
		if(tickerText ==null)
			tickerText=messageText;
		Notification notification = new Notification(icon, tickerText, when);

		Context context = mContext.getApplicationContext();
		
		// PendingIntent matching compares the action, so a unique action per call keeps
		// FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's intent that
		// uses the same request code 0.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION",true);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, messageText, contentIntent);

		// The notification is removed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Maps a file name to a raw resource, e.g. "Alert.MP3" becomes "alert" and the path
		// ".../raw/alert". Only the text after the last dot is dropped.
		if(soundFile!=null){
			// Remove the suffix from the sound file name = R.raw options
			String lowerSoundFile = soundFile.toLowerCase();
			if (lowerSoundFile.contains(".")) { // ".mp3" as an example
				lowerSoundFile = lowerSoundFile.substring(0,
						lowerSoundFile.lastIndexOf('.')).toLowerCase();
			}
			soundFile = lowerSoundFile;
			String uriString = "android.resource://" + MelrerelManager.getContext()
					.getPackageName() + "/raw/" + soundFile;
			Uri soundUri = Uri.parse(uriString);
			notification.sound = soundUri;
		}

		// The id is the low 32 bits of messageId; a second notification with the same id replaces
		// the first.
		mNotificationManager.notify((int) messageId, notification);
	}

	public static String getmAppSecret() 
	{
		return Configuration.GetAppSecretKey();
	}

	public static String GetUrl() 
	{
		return url;
	}

	public static boolean getServerApplicationConfiguration() throws MelrerelClientException 
	{
		// Requires mConfiguration to be set; the result and exceptions come straight from
		// Configuration.getServerConfiguration.
		return mConfiguration.getServerConfiguration();
	}

	/**
	 * Accepts String, Boolean, Integer, Long, and ArrayList (stored as a serialized string). Any
	 * other type, or a serialization failure, returns false and nothing is written. Otherwise the
	 * result of the synchronous commit is returned. A primitive long such as the app id is
	 * autoboxed to Long, so it is stored with putLong.
	 */
	public static boolean setConfiguration(String name, Object value) 
	{
		boolean state = true;
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof String)
			editor.putString(name, (String) value);
		else if (value instanceof Boolean)
			editor.putBoolean(name, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(name, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(name, (Long) value);
		else if (value instanceof ArrayList<?>) 
		{
			String stateStr;
			try {
				stateStr = ObjectSerializer.serialize((ArrayList) value);
				editor.putString(name, stateStr);
			} catch (IOException e) {
				Utils.Log("Failed saving ArrayList in setConfiguration");
				state = false;
			}

		}
		else state = false;
		if (state)
			state = editor.commit();
		return state;
	}

	/**
	 * Returns the commit result; removing a key that does not exist still commits.
	 */
	public static boolean removeConfiguration(String name) 
	{
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(name);
		return editor.commit();
	}

	/**
	 * Returns 0 until the server configuration has been stored.
	 */
	public static Long getAppId() 
	{
		return getSharedPreferences().getLong(Configuration.APP_ID, 0);
	}


	public static String getInboxTitle() 
	{
		return getSharedPreferences().getString(Configuration.MAILBOX_TITLE, "");
	}

	public static boolean isFeedbackEnabled() 
	{
		return getSharedPreferences().getBoolean(Configuration.FEEDBACK_ENABLED, false);
	}

	public static boolean isMoreAppsEnabled() 
	{
		return getSharedPreferences().getBoolean(Configuration.MORE_APPS_ENABLED, false);
	}

	/**
	 * A null ANDROID_ID becomes "", so the string comparisons in reRegisterDevice never receive
	 * null.
	 */
	public static String getDeviceID() 
	{
		String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) id = "";
		return id;
	}
	static boolean mReady=false;
	public static void setReady(Boolean a){
		mReady = a;
	}
	public static void setTimeInAppT0() 
	{
		setTimeInApp("TimeInAppT0");
		Utils.Debug("Set start time to " + getSharedPreferences().getLong("TimeInAppT0", 0));
	}

	public static void setTimeInAppT1() 
	{
		setTimeInApp("TimeInAppT1");
		Utils.Debug("Set stop time to " + getSharedPreferences().getLong("TimeInAppT1", 0));
	}

	/**
	 * Stores the current epoch milliseconds under the given key.
	 */
	public static void setTimeInApp(String key) 
	{
		Date date = new Date();
		setConfiguration(key, date.getTime());
	}

	public static void getOldTimeInApp() 
	{
		mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0);
		mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0);
		Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = " + mOldTimeInAppT1);
	}

	public static String getAppName() 
	{
		return getContext().getResources().getString(getResourceId("app_name"));
	}

	/**
	 * Order matters: the previous T0 and T1 are loaded before T0 is overwritten with now. With T0
	 * = 1000 and T1 = 61000 the reported time is 60000. It is reported as 0 if either stamp was
	 * never stored or if T1 precedes T0.
	 */
	public static boolean reportApplicationActive() throws MelrerelClientException 
	{
		getOldTimeInApp();
		setTimeInAppT0();
		long timeInApp= mOldTimeInAppT1 - mOldTimeInAppT0;
		Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + mOldTimeInAppT0 + ", timeInApp = " + timeInApp);
		if ((mOldTimeInAppT1 == 0) || (mOldTimeInAppT0 == 0) || (timeInApp < 0)) timeInApp = 0;
		return getClient().reportApplicationActive(timeInApp);
	}

	/**
	 * Resolves every required resource and caches each id; 32 names use the prefixed lookup and 6
	 * the plain one. The first missing name throws, stops the remaining lookups and makes the
	 * method return false; ids resolved before it stay cached.
	 */
	protected static boolean getLayoutIds()
	{
		boolean success=true;
		try{
			getIdentifier("inbox_list_item_view","layout");
			getIdentifier("feedback_layout","layout");
			getIdentifier("feedback_progress_bar","id");
			getIdentifier("feedback_webview","id");
			getIdentifier("feedback_error_message","id");
			getIdentifier("moreapps_layout","layout");
			getIdentifier("moreapps_progress_bar","id");
			getIdentifier("moreapps_webview","id");
			getIdentifier("moreapps_error_message","id");
			getIdentifier("inbox_message","layout");
			getIdentifier("inbox_message_progress_bar","id");
			getIdentifier("inbox_message_error_message","id");
			getIdentifier("inbox_message_webview","id");
			getIdentifier("inbox_layout","layout");
			getIdentifier("inbox_list","id");
			getIdentifier("delete_button", "id");
			getIdentifier("inbox_title","id");
			getIdentifier("inbox_message_date","id");
			getIdentifier("inbox_message_title","id");
			getIdentifier("inbox_message_description","id");
			getIdentifier("inbox_message_layout","id");
			getIdentifier("inbox_message_read_color","color");
			getIdentifier("inbox_message_read_backgound_color","color");
			getIdentifier("inbox_message_content_read_color","color");
			getIdentifier("inbox_message_unread_color","color");
			getIdentifier("inbox_message_unread_backgound_color","color");
			getIdentifier("inbox_message_content_unread_color","color");
			getIdentifier("inbox_message_pressed_color","color");
			getIdentifier("inbox_message_pressed_backgound_color","color");
			getIdentifier("inbox_message_content_pressed_color","color");
			getIdentifier("empty_inbox", "id");
			getIdentifier("icon","drawable");
			
			// These names are looked up exactly as given, without the melrerel prefix.
			getSimpleIdentifier("app_name", "string");
			getSimpleIdentifier("inbox_buttons", "id");
			getSimpleIdentifier("separator", "id");
			getSimpleIdentifier("feedback_button", "id");
			getSimpleIdentifier("moreapps_button", "id");
			getSimpleIdentifier("pressed", "color");
		}
		catch(IdentifierNotFoundException e)
		{
			Utils.Log("Melrerel layout problem. Could not find resource from type "+e.type+" named "+e.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			success = false;
		}
		return success;
	}

	private static int getSimpleIdentifier(String suffix, String defType) throws IdentifierNotFoundException
	{
		Resources res = getContext().getResources();

		int id = res.getIdentifier(suffix, defType, getContext().getPackageName());

		// getIdentifier returns 0 when no resource matches the name and type.
		if(id==0)
			throw new IdentifierNotFoundException("Identifier not found",defType,suffix);
		layoutResources.put(suffix, id);
		return id;
	}

	/**
	 * For example, "icon" first tries melrerel_custom_icon and then melrerel_default_icon. The map
	 * is keyed by the bare suffix.
	 */
	private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException
	{
		String defaultString= MelrerelManager.LAYOUT_PREFIX + "_" +
				MelrerelManager.LAYOUT_DEFAULT_PREFIX + "_" + suffix;
		String customString= MelrerelManager.LAYOUT_PREFIX + "_" +
				MelrerelManager.LAYOUT_CUSTOM_PREFIX + "_" + suffix;
		Resources res = getContext().getResources();

		// A custom resource takes precedence over the default one
		int id = res.getIdentifier(customString, defType, getContext().getPackageName());

		if(id==0)
			id = res.getIdentifier(defaultString, defType, getContext().getPackageName());

		// The exception carries the type and bare suffix, which getLayoutIds includes in its log
		// message.
		if(id==0)
			throw new IdentifierNotFoundException("Identifier not found",defType,suffix);
		layoutResources.put(suffix, id);
		return id;
	}

	/**
	 * A cache hit is returned directly. A miss triggers a full getLayoutIds rescan and a second
	 * lookup, and null is returned if the name is still absent.
	 */
	public static Integer getResourceId(String id)
	{
		Integer result=null;
		if((layoutResources.containsKey(id)==false || layoutResources.get(id)==null))
		{
			getLayoutIds();
			if((layoutResources.containsKey(id)==false || layoutResources.get(id)==null))
			{
				result = null;
			}
			else
			{
				result = layoutResources.get(id);
			}
		}
		else
		{
			result = layoutResources.get(id);
		}
		return result;
	}

	/**
	 * Acts only when REGISTERED_ON_MELREREL is set; otherwise it returns true without contacting
	 * the server. Re-registration happens when no registration timestamp exists, when the
	 * installed package file is newer than that timestamp, or when any stored
	 * registration_values_* value differs from the current value.
	 */
	public static boolean reRegisterDevice() throws MelrerelClientException
	{
		boolean res=true;
		// prepare data for registration
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		SharedPreferences pref = getSharedPreferences();

		//check if we already registered on Melrerel
		if(pref.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false))
		{
			String key = pref.getString("registration_values_key", "");
			String pt = pref.getString("registration_values_pt", "");
			String apv = pref.getString("registration_values_apv", "");
			String apcv = pref.getString("registration_values_apcv", "");
			String ht = pref.getString("registration_values_ht", "");
			String onm = pref.getString("registration_values_onm", "");
			Integer onu = pref.getInt("registration_values_onu", 0);
			String cl = pref.getString("registration_values_cl", "");
			String tzn = pref.getString("registration_values_tzn", "");
			Integer tzs = pref.getInt("registration_values_tzs", 0);
			String platform = pref.getString("registration_values_platform", "");
			String resolution = pref.getString("registration_values_resolution", "");
			Integer density = pref.getInt("registration_values_density", 0);

			String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
			// Formatted as width x height in pixels, e.g. "1080x1920".
			String newResolution = Integer.toString(metrics.widthPixels) + "x" +Integer.toString(metrics.heightPixels);

			// check if files were updated since last registration
			long lastRegistrationTime = MelrerelManager.getSharedPreferences().getLong("registration_values_timestamp", 0);
			long lastFilesUpdateTime = 0;
			PackageManager pm  = MelrerelManager.getContext().getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(MelrerelManager.getContext().getPackageName(), 0);
				String appFile = appInfo.sourceDir;
				// The installed package file's modification time; a newer file means the app was
				// updated after the last registration.
				lastFilesUpdateTime = new File(appFile).lastModified();
			}
			catch (PackageManager.NameNotFoundException e) 
			{			
				// will cause re-registration
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				// Setting the timestamp to 0 makes the first condition below true.
				lastRegistrationTime = 0;
			}

			if((lastRegistrationTime == 0) || (lastFilesUpdateTime > lastRegistrationTime) || 
					(!key.equals(MelrerelManager.getDeviceID()))|| //1. check key equals to new key
					(!pt.equals(regId)) ||//2. check registration id equals to pt
					(!apv.equals(MelrerelManager.getAppVersion())) ||//3. check AppVersion equals to new apv
					(!apcv.equals(MelrerelManager.getAppClientVersion())) ||//4. check AppClientVersion equals to new apcv
					(!ht.equals(android.os.Build.MODEL)) ||//5. check Model equals to ht
					(!onm.equals(android.os.Build.VERSION.RELEASE)) ||//6. check androidVersion equals to onm
					(!(android.os.Build.VERSION.SDK_INT == onu)) ||//7. check SDK_INT equals to onu
					(!cl.equals(locale.toString())) ||//8. check Locale VALUE equals to cl   
					(!tzn.equals(timezone.getID())) ||//check TIME ZONE (as text) equals to tzn
					((((timezone.getRawOffset() / 1000) + (timezone.getDSTSavings() / 1000)) != tzs) || //check TIME ZONE (in seconds, raw offset + daylight saving offset) equals to tzs
							!("Android".equals(platform)) || // check if platform is 'Android'
							!(newResolution.equals(resolution)) || // check if resolution equals
							!(metrics.densityDpi == density))) // check if density equals    
					{
						// either update files time stamp or application values changed - register
						// Set to false, just in case registerDevice will fail on exception and break us out of here
						res=false;
						Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
						if (getClient() != null)
								res = getClient().registerDevice(regId);
					}
		}
		return res;
	}
	
	/**
	 * The limit is 12 × 60 × 60 × 1000 = 43,200,000 ms. If no timestamp was ever stored,
	 * lastUpdate is 0 and the result is true.
	 */
	public static boolean timeToUpdateConfiguration()
	{
		boolean result = false;
		long today = new Date().getTime();
		long lastUpdate = MelrerelManager.getSharedPreferences().getLong("configuration_values_timestamp", 0);
		if (today - lastUpdate > 12 * 60 * 60 * 1000)
		{
			// Will update configuration
			result = true;
		}
		return result;
	}
	
	/**
	 * Throws instead of returning null, so setClient must run first.
	 */
	public static MelrerelClient getClient() throws MelrerelClientException 
	{
		if (client == null){
			throw new MelrerelClientException();
		}
			return client;
		
	}

	public static void setClient(MelrerelClient client) 
	{
		MelrerelManager.client = client;
	}
	
	/**
	 * Exposed only through the getters below.
	 */
	private static final int MESSAGE_LOAD_TRY_NUMBER = 3;
	private static final int MESSAGE_LOAD_TRY_WAIT = 1000;
	private static final int CONNECTION_TIMEOUT = 10000;

	public static int getConnectionTimeout()
	{
		return CONNECTION_TIMEOUT;
	}
	
	public static int getMessageLoadTries()
	{
		return MESSAGE_LOAD_TRY_NUMBER;
	}
	
	public static int getMessageLoadWait()
	{
		return MESSAGE_LOAD_TRY_WAIT;
	}
	
	/**
	 * SharedPreferences flag that reRegisterDevice checks before comparing registration values.
	 */
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";
	/**
	 * Resource names are built as melrerel_custom_<name> or melrerel_default_<name>.
	 */
	public static final String LAYOUT_PREFIX = "melrerel";
	/**
	 * The default prefix is tried after the custom one, so a host app can override any resource by
	 * providing the custom name.
	 */
	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";

}
