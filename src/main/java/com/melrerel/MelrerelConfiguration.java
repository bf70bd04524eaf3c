package com.melrerel;

public class MelrerelConfiguration extends Configuration {
	
	/**
	 * Configuration settings constructor for Melrerel SDK.
	 * You can change the default SDK settings by changing the parameters in this constructor.
	 */
	public MelrerelConfiguration() {			
		
		// Set To the Security App SDK key.
		SetAppSDKKey("YOUR_APP_SDK_KEY");

		// Set to the Security App Secret key.
		SetAppSecretKey("YOUR_APP_SECRET_KEY");		

 		// change to true if you want to enable the Melrerel notifications settings UI in your application
 		SetMelrerelInboxEnable(true);

		// Set to the default class you want to be activated when the application receive a push notification event
		this.SetAppDefaultActivityClass("com.org.activity.CountryScreen");	
	}
}
