/*
 * Runs the settings screen, where the user connects to or disconnects from Facebook and Twitter
 * and picks one of six color themes. onCreate builds both clients and shows a tick image for each
 * network whose session is live. It loads the stored theme and then calls setUI and setListeners.
 * Tapping a login row either asks whether to log out or starts authorization, and the outcome
 * arrives through DialogListener, TwDialogListener and onActivityResult. Each outcome updates the
 * tick and the login flags in the "Check_Login" preferences. Choosing a theme writes
 * "CURRENT_COLOR" and repaints through setUI, which reads the themeColor field that setThemeColor
 * keeps in step with the stored value.
 */
package com.org.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.org.myworldnews.R;
import com.twitter.TwitterApp;
import com.twitter.TwitterApp.TwDialogListener;

import java.io.IOException;
import java.net.MalformedURLException;

public class Settings extends Activity{
	/**
	 * Tick shown beside the Facebook row while a session is valid. It is toggled by onCreate, the
	 * row click, the loginFb callbacks and FBLogout.
	 */
	private ImageView fb_tick;
	private static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String twitter_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * Twitter client. The login branch replaces it with a fresh instance before each attempt, so
	 * the login listener has to be attached again every time.
	 */
	private TwitterApp mTwitter;
	/**
	 * Facebook client whose token and expiry are copied to and from preferences by saveCredentials
	 * and restoreCredentials.
	 */
	public Facebook facebook;
	/**
	 * Name of the private preferences file that holds the Facebook token under TOKEN and its
	 * expiry under EXPIRES.
	 */
	private static final String KEY = "facebook-credentials";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private ImageView tw_tick;
	public SharedPreferences prefs;

	private static final String[] PERMISSIONS = new String[] {
	    "read_stream", 
	    "publish_stream", 
	    "photo_upload",
	    "user_status",
	    "friends_status",
	    "email",
	    "publish_checkins"
	};

	/**
	 * Current theme name, read by setUI and updated by setThemeColor together with the stored
	 * value. It starts empty, which matches no branch of setUI, so onCreate must assign it before
	 * calling setUI.
	 */
	private String themeColor = "";


	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics start and stop are paired with onStart and onStop, so a visit to this screen is
	  // counted from visible to hidden.
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// On Android, requestWindowFeature must run before setContentView, or the window throws;
		// that is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_screen);
		// Kept for loginFb, whose authorize call needs an Activity.
		mActivity = this;

		mTwitter = new TwitterApp(this, twitter_consumer_key,
				twitter_secret_key);
		// The listener is attached before any authorize call, so completion or failure of a
		// Twitter login always reaches mTwLoginDialogListener.
		mTwitter.setListener(mTwLoginDialogListener);
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The saved Facebook token and expiry are loaded into the session only when the stored
		// FBLogin_Status flag says the user is logged in.
		if(getFBLoginStatus()){
		restoreCredentials(facebook);}
		fb_tick=(ImageView)findViewById(R.id.fb_tick);
		// The tick follows isSessionValid. With no restored token the session is invalid, so the
		// tick starts hidden.
		if(!facebook.isSessionValid()){
			fb_tick.setVisibility(View.INVISIBLE);
		}
		else{
			fb_tick.setVisibility(View.VISIBLE);
		}	
		tw_tick=(ImageView)findViewById(R.id.tw_tick);
		if (mTwitter.hasAccessToken())
			tw_tick.setVisibility(View.VISIBLE);
		else
			tw_tick.setVisibility(View.INVISIBLE);
				
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getThemeColor returns "NOTHING" when no color was ever stored. On first launch RED is
		// saved, so later launches read "RED" and take the else branch.
		if(getThemeColor().equalsIgnoreCase("NOTHING")){
			setThemeColor("RED");
			themeColor = "RED";
		}
		else{
			themeColor = getThemeColor();
		}
		setUI();
		setListeners();
	}

	/**
	 * Paints the outer layout, top bar and three rows with the drawables of the current theme. The
	 * match ignores case, so "green" also selects the GREEN set; any other value leaves the views
	 * as they are.
	 */
	private void setUI(){
		if(themeColor.equalsIgnoreCase("GREEN")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bggreen);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.bargreen);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedgreen);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedgreen);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedgreen);
		}
		else if(themeColor.equalsIgnoreCase("RED")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bgred);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barmaroon);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedred);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedred);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedred);
		}
		else if(themeColor.equalsIgnoreCase("ORANGE")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bgorange);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barorange);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedorange);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedorange);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedorange);
		}
		else if(themeColor.equalsIgnoreCase("PURPLE")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bgpurple);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpurple);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedpurple);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedpurple);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedpurple);
		}
		else if(themeColor.equalsIgnoreCase("PINK")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bgpink);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpink);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedpink);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedpink);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedpink);
		}
		else if(themeColor.equalsIgnoreCase("BLUE")){
			((RelativeLayout)findViewById(R.id.settingsouter_rl)).setBackgroundResource(R.drawable.bgblue);
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barblue);
			((TextView)findViewById(R.id.fblogin_tv)).setBackgroundResource(R.drawable.rowselectedblue);
			((TextView)findViewById(R.id.twlogin_tv)).setBackgroundResource(R.drawable.rowselectedblue);
			((TextView)findViewById(R.id.theme_tv)).setBackgroundResource(R.drawable.rowselectedblue);
		}
	}
	
	private Activity mActivity = null; 

	/**
	 * Each of the three navigation buttons starts another screen and then calls finish, so
	 * Settings is removed rather than left under it.
	 */
	private void setListeners(){
		((ImageView)findViewById(R.id.mynewslinebtn)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this,MyNews.class));
				Settings.this.finish();
			}
		});
		((ImageView)findViewById(R.id.newslistbtn)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing CountryScreen to the front and closes
				// activities above it instead of stacking a second copy. The
				// "LaunchedFromActivity" extra is set to true.
				startActivity(new Intent(Settings.this,CountryScreen.class).putExtra("LaunchedFromActivity", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				Settings.this.finish();
			}
		});
		
		((ImageView)findViewById(R.id.bookmarkbtn)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this,BookmarkNewsListScreen.class));
				Settings.this.finish();
			}
		});
	
		((TextView)findViewById(R.id.theme_tv)).setOnClickListener(changeThemeListener);

		
	((TextView)findViewById(R.id.fblogin_tv)).setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// Logout is offered only when the session is valid and the tick is visible; if either
	    	// is false, the tap starts a new Facebook login.
	    	if(facebook.isSessionValid() && fb_tick.getVisibility() == View.VISIBLE){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setMessage("Do you want to logout from Facebook ?")
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				                FBLogout fbLogout = new FBLogout();
				                fbLogout.execute();
				        		// The stored flag is cleared as soon as the logout task starts,
				        		// not when it finishes.
				        		CheckFBLogin(false);
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                fb_tick.setVisibility(View.VISIBLE);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
		}
		else{
			// The tick stays hidden until loginFb's onComplete confirms the login.
			fb_tick.setVisibility(View.INVISIBLE);
			loginFb();
		}
	    }
	});
	
	((TextView)findViewById(R.id.twlogin_tv)).setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
	    	// The choice depends only on whether TwitterApp holds an access token, not on the
	    	// stored TwLogin_Status flag.
	    	if (mTwitter.hasAccessToken()){
	           	AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setMessage("Do you want to logout from Twitter ?")
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Token, stored flag and tick are all cleared together, so the next
				        	   // tap goes to the login branch.
				        	   mTwitter.resetAccessToken();
				        	   CheckTwitterLogin(false);
				        	   tw_tick.setVisibility(View.INVISIBLE);
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                tw_tick.setVisibility(View.VISIBLE);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
	    	}
	    	else{
	    		tw_tick.setVisibility(View.INVISIBLE);
				// A new client needs the listener set again before authorize, or the login result
				// would have nowhere to go.
				mTwitter = new TwitterApp(Settings.this, twitter_consumer_key,
						twitter_secret_key);
				mTwitter.setListener(mTwLoginDialogListener);

	    		loginTwitter();
	    	}
	    }
	});
	}

	/**
	 * Each tap builds a new dialog. Each of the six swatches stores its color, repaints and
	 * dismisses; the cross dismisses without any change.
	 */
	View.OnClickListener changeThemeListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			final Dialog mDialog = new Dialog(Settings.this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.dialog_change_theme);
			// A transparent window background means only the layout's own drawing appears around
			// the swatches.
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			((ImageView)mDialog.findViewById(R.id.gr1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// setThemeColor must run before setUI because it updates the themeColor field
					// that setUI reads.
					setThemeColor("GREEN");
					setUI();
					mDialog.dismiss();
				}				
			});
			
			((ImageView)mDialog.findViewById(R.id.re1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setThemeColor("RED");
					setUI();
					mDialog.dismiss();
				}				
			});
			
			((ImageView)mDialog.findViewById(R.id.or1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setThemeColor("ORANGE");
					setUI();
					mDialog.dismiss();
				}				
			});

			((ImageView)mDialog.findViewById(R.id.pu1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setThemeColor("PURPLE");
					setUI();
					mDialog.dismiss();
				}				
			});
			
			((ImageView)mDialog.findViewById(R.id.pk1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setThemeColor("PINK");
					setUI();
					mDialog.dismiss();
				}				
			});
			
			((ImageView)mDialog.findViewById(R.id.bl1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setThemeColor("BLUE");
					setUI();
					mDialog.dismiss();
				}				
			});
			
			((ImageView)mDialog.findViewById(R.id.cross)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}				
			});
			
			mDialog.show();
		}
	};
	
	private void loginTwitter() {
		mTwitter.authorize();
	}

	private void loginFb() {
		// Passes an empty permission array, so no extra permissions are requested. On error or
		// cancel, the callbacks show a toast and also finish this screen.
		facebook.authorize(mActivity, new String[0],new DialogListener()
		{  
	        public void onComplete(Bundle values){
	        		saveCredentials(facebook);
	        		fb_tick.setVisibility(View.VISIBLE);
	        		// The flag is written only when it is not already true, which avoids a second
	        		// commit on repeat logins.
	        		if(!getFBLoginStatus()){
						CheckFBLogin(true);
					}
	        }
	        public void onFacebookError(FacebookError error) 
	        {
	        	showToast("Authentication with Facebook failed!");
	        	finish();
	        }
	        public void onError(DialogError error) 
	        {
	        	showToast("Authentication with Facebook failed!");
	            finish();
	        }
	        public void onCancel() 
	        {
	        	showToast("Authentication with Facebook cancelled!");
	            finish();
	        }

		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  super.onActivityResult(requestCode, resultCode, data);
	  // Hands the activity result to the Facebook client, so an authorization that completes in
	  // another activity can reach the DialogListener given in loginFb.
	  facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Logs out off the UI thread while a progress dialog is shown. doInBackground clears cookies,
	 * sends the auth.expireSession request and clears the token and expiry. Network errors are
	 * only printed, so the local clearing still happens. The returned value is null and
	 * onPostExecute does not use it.
	 */
	private class FBLogout extends AsyncTask<Boolean, Void, Boolean>{
		ProgressDialog mLoadingBar = new ProgressDialog(Settings.this);

		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingBar.setMessage("Please Wait ...While Logging out");
			mLoadingBar.show();
		};
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			Util.clearCookies(Settings.this);

		    Bundle b = new Bundle();
	        b.putString("method", "auth.expireSession");
	        try {
				facebook.request(b);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();  
			}
	        
	        // Token and expiry are cleared after the request whatever its outcome, so
	        // isSessionValid becomes false.
	        facebook.setAccessToken(null);
	        facebook.setAccessExpires(0);
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground, so it may touch views: it hides the tick and
		 * closes the progress dialog.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			restoreCredentials(facebook);
			fb_tick.setVisibility(View.INVISIBLE);
				mLoadingBar.dismiss();
		};
	}
	
	/**
	 * Receives Twitter login results. On success it shows the tick, sets the stored flag if it is
	 * not set yet, and names the account in a toast.
	 */
	private final TwDialogListener mTwLoginDialogListener = new TwDialogListener() {

		@Override
		public void onComplete(String value) {
			String username = mTwitter.getUsername();
			// An empty username is shown as a placeholder, e.g. "" gives "Connected to Twitter as
			// No Name".
			username = (username.equals("")) ? "No Name" : username;
			tw_tick.setVisibility(View.VISIBLE);
			if(!getTwitterLoginStatus()){
			CheckTwitterLogin(true);
			}
			Toast.makeText(Settings.this, "Connected to Twitter as " + username,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(String value) {
			// Resetting the token on failure makes hasAccessToken false, so the next tap on the
			// row tries to log in again.
			mTwitter.resetAccessToken();
			Toast.makeText(Settings.this, "Twitter connection failed",
					Toast.LENGTH_SHORT).show();
		}

	};
	
	/**
	 * Updates the field and saves the color under "CURRENT_COLOR" in the "CURRENT_COLOR_THEME"
	 * file. commit writes synchronously before returning.
	 */
	private void setThemeColor(String color){
		SharedPreferences mSharedPrefforType =  getSharedPreferences ("CURRENT_COLOR_THEME",MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mSharedPrefforType.edit();
		themeColor = color;
		prefEditor.putString("CURRENT_COLOR",color); 
		prefEditor.commit();
	}
	
	/**
	 * Returns "NOTHING" when no color is stored; onCreate treats that as first use.
	 */
	private String getThemeColor(){
		SharedPreferences  mSharedPrefforType =  getSharedPreferences ("CURRENT_COLOR_THEME",Context.MODE_PRIVATE);
		return mSharedPrefforType.getString("CURRENT_COLOR","NOTHING");
	}
	
	/**
	 * Saves the Facebook login flag. onCreate reads it to decide whether to load the saved token.
	 */
	private void CheckFBLogin(boolean status){
		SharedPreferences mSharedPrefforType =  getSharedPreferences ("Check_Login",MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putBoolean("FBLogin_Status",status); 
		prefEditor.commit();
		
	}
	private boolean getFBLoginStatus(){
		SharedPreferences  mSharedPrefforType =  getSharedPreferences ("Check_Login",MODE_PRIVATE);
		return mSharedPrefforType.getBoolean("FBLogin_Status",false);	
		
	}

	/**
	 * Saves the Twitter login flag. The tick in onCreate is driven by hasAccessToken, not by this
	 * flag.
	 */
	private void CheckTwitterLogin(boolean status){
		SharedPreferences mSharedPrefforType =  getSharedPreferences ("Check_Login",MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putBoolean("TwLogin_Status",status); 
		prefEditor.commit();
		
	}
	private boolean getTwitterLoginStatus(){
		SharedPreferences  mSharedPrefforType =  getSharedPreferences ("Check_Login",MODE_PRIVATE);
		return mSharedPrefforType.getBoolean("TwLogin_Status",false);	
		
	}
	
    /**
     * Saves the current token and expiry and returns commit's result, which is true when the write
     * reached storage.
     */
    public boolean saveCredentials(Facebook facebook) {
        Editor editor = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
      }
    
    /**
     * Uses the application context rather than the activity, because the Facebook failure
     * callbacks call finish right after showing a toast.
     */
    public void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}
    
    /**
     * Loads the stored token (null if absent) and expiry (0 if absent) into the client and reports
     * whether that makes a valid session; with nothing stored, the result is false.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
      }
}
