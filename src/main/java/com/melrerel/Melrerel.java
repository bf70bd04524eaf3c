package com.melrerel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Message;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONObject;

public class Melrerel {

	private static MelrerelClient mClient = null;

	/**
	 * This is the first method you need to invoke to setup the SDK.
	 * 
	 * You can't use the SDK before doing this!
	 * 
	 * Sample usage:
	 *      MelrerelConfiguration config = new MelrerelConfiguration();
	 *      config.SetMelrerelInboxEnable(true);
	 *		Melrerel.Setup(this, config);
	 *
	 * This method sets the app version value, applies default settings when
	 * no app id is stored yet, sets up the logger and starts the setup task.
	 *
	 * @param context
	 * 		pointer to your app stage (i.e. 'this' within the app main activity)
	 *
	 * @param config
	 * 		any of the App settings that you have changed in the MelrerelConfiguration
	 */
	public static void Setup(Context context, Configuration config) {
		// The context and configuration must be stored before setAppVersion runs, since it reads
		// both of them.
		MelrerelManager.mContext = context;
		MelrerelManager.mConfiguration = config;
		Melrerel.setAppVersion();
		// A zero app id stands for no stored id, and only then are these inbox defaults written.
		if (MelrerelManager.getAppId() == 0)
		{
			MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
			MelrerelManager.setConfiguration("RTL", true);
			MelrerelManager.setConfiguration("moreAppsEnabled", false);
			MelrerelManager.setConfiguration("feedbackEnabled", false);
		}				
		Utils.setupLogger();		
		// Setup runs asynchronously, so isReady() can still be false right after this method
		// returns.
		Setup mSetup = new Setup();
		mSetup.execute();
	}

	/**
	 * Sets the app version from the package info if not already set.
	 */
	private static void setAppVersion() {
		// A version that is already set is kept, and the package version code is read only when it
		// is missing.
		if (Configuration.AppVersion == null)
		{			
			try {
				PackageInfo pinfo = MelrerelManager.mContext.getPackageManager().getPackageInfo(MelrerelManager.mContext.getPackageName(), 0);
				int versionCode= pinfo.versionCode;
				MelrerelManager.mConfiguration.setAppVersion(versionCode);							
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Utils.Log("Failed to get version code from Manifest.xml");
				// If the package cannot be found, version 1 is used so a version value is still
				// set.
				MelrerelManager.mConfiguration.setAppVersion(1);
			}
		}		
	}

	/**
	 * This function will return true only if the SDK is ready.
	 * 
	 * If this method returns false you can't use MelrerelManager/Melrerel methods.
	 * 
	 * Sample usage:
	 * 		if (Melrerel.isReady()) {
	 * 			// .. perform Melrerel Actions here..
	 * 		}
	 */
	public static boolean isReady() {
		if (MelrerelManager.mReady == false) {
			Utils.Debug("Melrerel is not ready yet!");		
		}
		return MelrerelManager.mReady;
	}
	
	/**
	 * This method should be called whenever your app UI becomes foreground.
	 * It reports the application as active in the background, waiting up to
	 * five times 5 seconds for the SDK to become ready.
	 * 
	 * Sample usage:
	 * 		Melrerel.onStart();
	 */
	public static void onStart() {
		Utils.Debug("onStart is called");
		// The readiness wait runs off the calling thread, so this method returns at once.
		new AsyncTask<Void, Void, Void> ()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				int i;
				// The SDK is polled up to five times with 5 seconds between tries, so it waits for
				// about 25 seconds in all.
				for (i = 0; i < 5; i++)
				{
					if (Melrerel.isReady())
					{
						try
						{
							MelrerelManager.reportApplicationActive();
						}
						catch (MelrerelClientException e)
						{
							Utils.DebugException(e);
						}
						// Leaving the loop after a report keeps i below 5, so the failure message
						// below is skipped.
						break;
					}
					else
					{
						try {Thread.sleep(5000);}
						catch (InterruptedException e)
						{
	            			Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
	            			Utils.DebugException(e);
	            		}
					}
				}
				// The counter reaches 5 only when every poll found the SDK not ready.
				if (i >= 5)
				{
        			Utils.Debug("reportApplicationActive error: failed to notify even after 5 times");					
				}
				return null;
			}
		}.execute();
	}

	/**
	 * This method should be called whenever your app UI loses foreground.
	 * Same rules apply as for onStart() method.
	 * 
	 * Sample usage:
	 * 		Melrerel.onStop();
	 */
	public static void onStop() {
		Utils.Debug("onStop is called");
		if (isReady())
		{		
			MelrerelManager.setTimeInAppT1();
		}
	}

	/**
	 * This method lets to set the device alias.
	 * The alias is only sent when it differs from the locally cached one.
	 * 
	 * Sample usage:
	 * 		if (!Melrerel.setDeviceAlias("myalias")) {
	 * 			Utils.Log("ERROR: failed to set alias");
	 * 		}
	 * 
	 * @param alias
	 *            The new alias for the device
	 *            
	 * @return true on success, false on failure
	 */
	public static boolean setDeviceAlias(String alias) {		
		boolean result = true;
		String aliasprefs = MelrerelManager.getSharedPreferences().getString("alias", null);
		// When the cached alias equals the new one, no request is sent and true is returned even
		// if the SDK is not ready.
		if (aliasprefs == null || !aliasprefs.equals(alias))
		{
			if (isReady())
			{
				final JSONObject response = mClient.alias("set", alias);
				result = mClient.getBooleanResult(response);
				if (result) {
					// The alias is cached only after the server accepts it, so a failed request is
					// sent again on the next call.
					result = MelrerelManager.setConfiguration("alias", alias);
				}
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
     * This method lets you unset the device's alias.
     * 
     * Sample usage:
     *      if (!Melrerel.removeDeviceAlias()) {
     *          Utils.Log("ERROR: failed to remove alias");
     *      }
     * 
     * @return true on success, false on failure
     */
	public static boolean removeDeviceAlias() {
		boolean result = false;
		if (isReady())
		{
			final JSONObject response = mClient.alias("remove", null);
			result = mClient.getBooleanResult(response);
			if (result)
			{
				MelrerelManager.removeConfiguration("alias");
			}
		}
		return result;
	}

	/**
     * This method lets you get the current alias set for your device.
     * 
     * Sample usage:
     *      String alias = Melrerel.getDeviceAlias();
     * 
     * @return the alias of the device or null if it couldn't be retrieved
     */
	public static String getDeviceAlias() {
		String result = null;
		if (isReady())
		{
			final JSONObject response = mClient.alias("get", null);
			result = mClient.getStringResult(response);	
		}
		return result;
	}

	/**
     * This method clears the locally cached alias value.
     *      
     * @return true on success, false on failure
     */
	public static boolean cleanAliasCache() {
		return MelrerelManager.removeConfiguration("alias");
	}

	/**
     * This method will add tags to your device.
     * The tags are only sent when they differ from the locally cached ones.
     * 
     * Sample usage:
     *      ArrayList<String> tags = new ArrayList<String> ();
     *      tags.add("tag1");
     *      tags.add("tag2");
     *      tags.add("tag3");
     *      if (!Melrerel.addTagsToDevice(tags)) {
     *          Utils.Log("ERROR: failed to add device tags");
     *      }
     * 
     * @return true on success, false on failure
     */
	public static boolean addTagsToDevice(ArrayList<String> tags) {
		boolean result = true;
		String tagsprefs = MelrerelManager.getSharedPreferences().getString("tags", null);
		ArrayList<String> tagsarr = null;
		// If the cache is missing or cannot be read, the value is treated as absent, which forces
		// the tags to be sent.
		try { tagsarr = (ArrayList<String>) ObjectSerializer.deserialize(tagsprefs);} catch (Exception e) { tagsarr = null; }
		// Tag lists are compared by hashCode, which depends on order, so the same tags in a
		// different order are sent again.
		if (tagsarr == null || tagsarr.hashCode() != tags.hashCode())
		{
			if (isReady())
			{
				final JSONObject response = mClient.tag("set", tags);
				result = mClient.getBooleanResult(response);
				if (result) {
					result = MelrerelManager.setConfiguration("tags", tags);
				}
			}
			else
			{
				result = false;
			}			
		}
		return result;
	}

	/**
     * This method will remove tags from your device.
     * 
     * Sample usage:
     *      ArrayList<String> tags = new ArrayList<String> ();
     *      tags.add("tag1");
     *      tags.add("tag2");
     *      if (!Melrerel.removeTagsFromDevice(tags)) {
     *          Utils.Log("ERROR: failed to remove device tags");
     *      }
     * 
     * @return true on success, false on failure
     */
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		boolean result = false;
		if (isReady())
		{
			final JSONObject response = mClient.tag("remove", tags);		
			result = mClient.getBooleanResult(response);
			if (result)
			{
				MelrerelManager.removeConfiguration("tags");
			}
		}
		return result;
	}

	/**
     * This method will allow you to retrieve the current device tags.
     *      
     * Sample usage:
     *      ArrayList<String> remotetags= Melrerel.getDeviceTags();
     * 
     * 
     * @return an array of tag strings or null on error
     */
	public static ArrayList<String> getDeviceTags() {
		ArrayList<String> result = null;
		if (isReady())
		{
			final JSONObject response = mClient.tag("get");
			if (response != null)
			{
				result = mClient.getArrayResult(response);
			}
		}
		return result;
	}

	/**
     * This method will return a list of all the available tags on this app
     *      
     * Sample usage:
     *      ArrayList<String> appoxeetags= Melrerel.getTagList();
     * 
     * 
     * @return an array of tag strings or null on error
     */
	public static ArrayList<String> getTagList() {
		ArrayList<String> result = null;
		if (isReady())
		{
			final JSONObject response = mClient.tag("tagList");
			if (response != null)
			{
				result = mClient.getArrayResult(response);
			}
		}
		return result;
	}

	/**
     * This method will clean the device tags cache.
     * 
     * Use this if you want the next addTagsToDevice() call to reach the server
     * even with unchanged tags.
     *      
     * @return true on success, false on failure
     */
	public static boolean cleanTagCache() {
		return MelrerelManager.removeConfiguration("tags");
	}
	
	/**
     * This method will return the current device OS name.
     *      
     * Sample usage:
     *      String osname = Melrerel.getDeviceOsName();
     * 
     * @return the name of the OS or null if it couldn't be retrieved
     */
	public static String getDeviceOsName() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("osName");
		}
		return result;
	}

	/**
     * This method will return the current device OS version.
     *      
     * Sample usage:
     *      String osversion = Melrerel.getDeviceOsNumber();
     * 
     * 
     * @return the version of the OS or null if it couldn't be retrieved
     */
	public static String getDeviceOsNumber() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("osNumber");
		}
		return result;
	}

	/**
     * This method will return the current device hardware type.
     *      
     * Sample usage:
     *      String hardwaretype = Melrerel.getHardwareType();
     * 
     * 
     * @return the type of hardware or null if it couldn't be retrieved
     */
	public static String getHardwareType() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("hardwareType");
		}
		return result;

	}

	/**
     * This method will return the current device locale.
     *      
     * Sample usage:
     *      String locale = Melrerel.getDeviceLocale();
     * 
     * 
     * @return the locale for the device or null if it couldn't be retrieved
     */
	public static String getDeviceLocale() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("locale");
		}
		return result;

	}

	/**
     * This method will return the current device country.
     *      
     * Sample usage:
     *      String country = Melrerel.getDeviceCountry();
     * 
     * 
     * @return the country of the device or null if it couldn't be retrieved
     */
	public static String getDeviceCountry() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("countryCode");
		}
		return result;

	}

	/**
     * This method will return the current device platform.
     *      
     * Sample usage:
     *      String platform = Melrerel.getDevicePlatform();
     * 
     * 
     * @return the platform of the device or null if it couldn't be retrieved
     */
	public static String getDevicePlatform() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("platform");
		}
		return result;

	}

	/**
     * This method will return the current device sdk version.
     *      
     * Sample usage:
     *      String sdkversion = Melrerel.getDeviceSdkVersion();
     * 
     * 
     * @return the sdk client version on the device
     */
	public static String getDeviceSdkVersion() {
		return MelrerelManager.getAppClientVersion();
	}

	/**
     * This method will return the current device resolution.
     *      
     * Sample usage:
     *      String resolution = Melrerel.getDeviceResolution();
     * 
     * 
     * @return the resolution of device's screen or null if it couldn't be retrieved
     */
	public static String getDeviceResolution() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("resolution");
		}
		return result;

	}

	/**
     * This method will return the current pixel density of the device.
     *      
     * Sample usage:
     *      String density = Melrerel.getDeviceDensity();
     * 
     * @return the current density of the device or null if it couldn't be retrieved
     */
	public static String getDeviceDensity() {
		String result = null;
		if (isReady())
		{
			result = mClient.getStringAttribute("density");
		}
		return result;

	}
	
	/**
     * This method enables you to increase a total $ value for the in-app payment amount
     * the current device user has spent.
     * 
     * Sample usage:
     *      if (!Melrerel.increaseInAppPayment(2.50f)) {
     *          Utils.Log("ERROR: failed to increate in-app payment");
     *      }
     * 
     * @return true on success, false on failure
     */
	public static boolean increaseInAppPayment(float pay) {
		boolean result = false;
		if (isReady())
		{
			result = mClient.assignAttribute("increase", "payment", pay);
		}
		return result;
	}

	/**
     * This method enables you to increase the total number of product the current device user
     * has purchased using in-app purchase.
     * 
     * Sample usage:
     *      if (!Melrerel.increaseNumProductPurchased(7)) {
     *          Utils.Log("ERROR: failed to increase number of product purchased");
     *      }
     * 
     * @return true on success, false on failure
     */
	public static boolean increaseNumProductPurchased(int num) {
		boolean result = false;
		if (isReady())
		{
			result = mClient.assignAttribute("increase", "numProductPurchased", num);
			
		}
		return result;
	}

	/**
     * This method will allow you to retrieve the current in-app payment of a device.
     * 
     * Sample usage:
     *      Double payment = Melrerel.getInAppPayment();
     * 
     * @return the in-app payment value on success or null on failure
     */
	public static Double getInAppPayment() {
		Double result = null;
		if (isReady())
		{
			// The value must already be a Double; a Float or Integer from the client is logged and
			// null is returned.
			Object value = mClient.getAttribute("payment");
			if (value == null)
			{
				Utils.Log("getInAppPayment: attribute value is null");
			}
			else
			{
				if (value instanceof Double)
				{
					result = (Double)value;
				}
				else
				{
					Utils.Log("getInAppPayment: " + value + " is not a valid float number");
				}				
			}
		}
		return result;
	}

	/**
     * This method will allow you to retrieve the current count of in-app purchase of a product on a device,
     * 
     * Sample usage:
     *      Integer purchased = Melrerel.getNumProductPurchased();
     * 
     * @return the number of in-app product purchased or null on failure
     */
	public static Integer getNumProductPurchased() {
		Integer result = null;
		if (isReady())
		{
			Object value = mClient.getAttribute("numProductPurchased");
			if (value == null)
			{
				Utils.Log("getNumProductPurchased: attribute value is null");
			}
			else
			{
				if (value instanceof Integer)
				{
					result = (Integer)value;
				}
				else
				{
					Utils.Log("getNumProductPurchased: " + value + " is not a valid Integer number");
				}				
			}
		}
		return result;
	}
	
	/**
	 * The client used by every remote call is set only here, and it stays null until this is
	 * called.
	 */
	public static void setClient(MelrerelClient client) {
		Melrerel.mClient = client;
	}

	/**
	 * This method will return the number of unread massages from Melrerel messaging.
	 * 
	 * Sample usage:
     *      int num = Melrerel.getUnreadMessages();
     * 
     * @return the number of unread massages
	 */
	public static int getUnreadMessages()
	{
		return countReadMessages(false);
	}
	
	/**
	 * This method will return the number of massages from Melrerel messaging that were already read.
	 * 
	 * Sample usage:
     *      int num = Melrerel.getReadMessages();
     * 
     * @return the number of read massages
	 */
	public static int getReadMessages()
	{
		return countReadMessages(true);
	}

	/**
	 * The count comes from the size of a cursor over the _id column of messages with a matching
	 * read flag.
	 */
	private static int countReadMessages(boolean read) {
		Cursor cursor = null;
		int count = 0;
		try {
			QueryBuilder<Message, Long> qb = MelrerelManager.getHelper().getMessageDao().queryBuilder();
			PreparedQuery <Message> preparestmt;
			preparestmt = qb.selectColumns("_id").where().eq("read", read).prepare();
			// The compiled statement is cast to the Android type because only that type exposes
			// the Cursor used to count rows.
			AndroidCompiledStatement stmt = (AndroidCompiledStatement)preparestmt.compile(MelrerelManager.getHelper().getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
			cursor = stmt.getCursor();
			// On any query failure the count stays 0, so an error and an empty inbox look the same
			// to the caller.
			count = cursor.getCount();
		}
		catch(SQLException sqle){
			Utils.Debug("countReadMessages API: problem: " + sqle.getMessage());
			Utils.DebugException(sqle);
		}
		catch (IllegalArgumentException e)
		{
			Utils.Debug("countReadMessages problem -IllegalArgumentException:" + e.getMessage());
			Utils.DebugException(e);
		}
		catch (Exception e)
		{
			Utils.Debug("countReadMessages problem :" + e.getMessage());
			Utils.DebugException(e);
		}
		finally
		{
			// The cursor is closed on both success and failure, but only when it was opened.
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
}
