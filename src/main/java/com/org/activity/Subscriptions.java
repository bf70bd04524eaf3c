/*
 * Shows a web page named by the launching intent in a WebView under a title bar whose colors come
 * from a stored theme. When the ADDTAG extra matches the add icon's drawable id, a hidden add
 * button is wired up: the first drag over the page reveals it, and a click stores a subscription
 * for ADDID through DBManager and removes the button. A launch flagged as coming from a news
 * description then turns all of that off. The options menu moves the WebView back, forward or
 * reloads it, and onResume reads the stored color, writing RED when none is stored, before setUI
 * paints the bar and settings button.
 */
package com.org.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.db.DBManager;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.org.myworldnews.R;

public class Subscriptions extends Activity {
	
	/**
	 * Kept as a field so onOptionsItemSelected can navigate the same WebView that onCreate loaded.
	 */
	private WebView mSubscriptions_wv;
	/**
	 * Set in onResume before setUI runs; setUI reads only this field, not the preferences.
	 */
	private String themeColor="";

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records the span while this screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, which is why the layout is set
		// after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subscriptions_screen);
		
		final String webview_url = getIntent().getStringExtra("WEBVIEW_URL");
		// ADDID falls back to 0 when absent; it is the id handed to DBManager when the add button
		// is clicked.
		final int id = getIntent().getIntExtra("ADDID", 0);
		Toast.makeText(getApplicationContext(),"Please wait while page loads...",Toast.LENGTH_SHORT).show();
		
		
		mSubscriptions_wv = (WebView) findViewById(R.id.subscriptions_wv);
		mSubscriptions_wv.loadUrl(webview_url);
		mSubscriptions_wv.getSettings().setBuiltInZoomControls(true);
		
		
	
		// ADDTAG is compared with a drawable resource id, so a caller asks for the add button by
		// passing the add icon's id; any other value, including the default 0, takes the else
		// branch and only hides the button.
		if(getIntent().getIntExtra("ADDTAG", 0)==R.drawable.add)
		{
			((Button) findViewById(R.id.add_btn)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores 1 for this id, then removes the button from the layout so it cannot
					// be clicked a second time.
					DBManager.setSubscription(getApplicationContext(),id, 1);
					((RelativeLayout)findViewById(R.id.subscriptions_rl)).removeView(findViewById(R.id.add_btn));
				}
			});
			
			((Button) findViewById(R.id.add_btn)).setVisibility(View.INVISIBLE);

			// The add button only appears once the user starts moving over the page
			mSubscriptions_wv.setOnTouchListener(new OnTouchListener() {
				
				// Returning false leaves every touch to the WebView, so the page still scrolls and
				// follows links. Once the button is clicked it is gone and a drag shows nothing.
				public boolean onTouch(View v, MotionEvent event) {
					Button add = (Button) findViewById(R.id.add_btn);
					// Only ACTION_MOVE reveals the button, so a plain tap on a link leaves it
					// hidden; the null check covers the case where a click has already removed it.
					if (event.getAction() == MotionEvent.ACTION_MOVE && add != null) {
						add.setVisibility(View.VISIBLE);
						 
			   		  } 
			   		  return false;
				}
			});
	
		}
		else
		{
			((Button) findViewById(R.id.add_btn)).setVisibility(View.INVISIBLE);
		}
		// Links followed inside the page load in this WebView rather than being passed to another
		// app.
		mSubscriptions_wv.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
		
		
		
		// When opened from a news description, the title becomes NEWS and the add button is
		// removed from layout along with its click handler and the touch that reveals it. This
		// runs after the ADDTAG branch, so it overrides that branch.
		if(getIntent().getBooleanExtra("isLauncedFromNewsDesc", false))
		{
			((TextView)findViewById(R.id.pagetitle)).setText("NEWS");
			((Button) findViewById(R.id.add_btn)).setVisibility(View.GONE);
			(((Button) findViewById(R.id.add_btn))).setOnClickListener(null);
			// Without clearing the listener, a drag would set the GONE button back to VISIBLE.
			mSubscriptions_wv.setOnTouchListener(null);
		}
		
		
		((Button) findViewById(R.id.settings_btn)).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(Subscriptions.this, Settings.class));
				// Finishing removes this page from the back stack, so leaving Settings does not
				// return here.
				finish();
			}
		});
		((ImageView) findViewById(R.id.mynewslinebtn)).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// CLEAR_TOP closes the activities above an existing MyNews in the task, this one
				// included, instead of stacking a new copy on top.
				startActivity(new Intent(Subscriptions.this, MyNews.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1, 2 and 3 are the ones matched in onOptionsItemSelected; a change in one place
		// needs the same change in the other.
		menu.add(0, 1, 0, "Back");
		menu.add(0, 2, 0, "Refresh");
		menu.add(0, 3, 0, "Forward");
			return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean response;
	    // Handled ids return true; any other id returns false so the item is left unconsumed.
	    switch( item.getItemId() ) {  
	 	     case 1:
	 		  mSubscriptions_wv.goBack();
	          response = true;    
	          break;
	 	     case 2:
	 	    	mSubscriptions_wv.reload();
	          response = true;    
	          break;
	 	     case 3:
	 	    	mSubscriptions_wv.goForward();
	 	    	response = true;    
	 	    	break;
		    default:
	    	 response = false;
	    }
	    return response;
	}
	
	@Override
	protected void onResume() {
		
		// "NOTHING" is the default getThemeColor returns when no color is stored. On a fresh
		// install the read gives "NOTHING", RED is written and used, and setUI picks the maroon
		// drawables.
		if(getThemeColor().equalsIgnoreCase("NOTHING"))
		{
			setThemeColor("RED");
		themeColor="RED";
		}
		else
			themeColor = getThemeColor();
		
		// Runs on every resume, so a color chosen in Settings takes effect when this screen is
		// shown again.
		setUI();
		
		super.onResume();
	}
	 private void setUI()
	    {
	    	// Matching ignores case; a stored value outside these six names leaves the layout's
	    	// own backgrounds in place.
	    	if(themeColor.equalsIgnoreCase("GREEN"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.bargreen);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtngreen);
	    	}
	    	else if(themeColor.equalsIgnoreCase("RED"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barmaroon);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnmaroon);
	    	}
	    	else if(themeColor.equalsIgnoreCase("ORANGE"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barorange);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnorange);
	    	}
	    	else if(themeColor.equalsIgnoreCase("PURPLE"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpurple);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpurple);
	    	}
	    	else if(themeColor.equalsIgnoreCase("PINK"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpink);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpink);
	    	}
	    	else if(themeColor.equalsIgnoreCase("BLUE"))
	    	{
	    		((RelativeLayout) findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barblue);
	    		((Button) findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnblue);
	    	}
		}
	 
	 
	 
		private void setThemeColor(String color)
		{
		    // Same file and key as getThemeColor; the two must be kept in step.
		    SharedPreferences mSharedPrefforType = getSharedPreferences("CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		   
		    SharedPreferences.Editor prefEditor = mSharedPrefforType.edit();
		    prefEditor.putString("CURRENT_COLOR", color);
		    // commit writes synchronously, so the value is stored before onResume carries on.
		    prefEditor.commit();
		   
		}
		
		private String getThemeColor()
		{
		    SharedPreferences mSharedPrefforType = getSharedPreferences("CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		    // Returns the "NOTHING" sentinel when no color has been saved yet.
		    return mSharedPrefforType.getString("CURRENT_COLOR", "NOTHING");
		}

	/* Set Ads*/
	private void setAddView()
	{
		LinearLayout bannerIn_rLayout = (LinearLayout) findViewById(R.id.imageView1);
		final ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar1);
      	AdView bannerEvents_adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
      	// Add the adView to it
      	bannerIn_rLayout.addView(bannerEvents_adView);

      	AdRequest request = new AdRequest();
      	TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		String id = manager.getDeviceId();
      	request.addTestDevice(id);

      	// Initiate a generic request to load it with an ad
      	bannerEvents_adView.loadAd(request);
      	
      	
      	bannerEvents_adView.setAdListener(new AdListener() {
			
			public void onReceiveAd(Ad arg0) {
				pb.setVisibility(View.GONE);
			}
			
			public void onPresentScreen(Ad arg0) {
			}
			
			public void onLeaveApplication(Ad arg0) {
			}
			
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			}
			
			public void onDismissScreen(Ad arg0) {
			}
		});
	}



}
