/*
 * Shows the user's bookmarked news items in a list coloured by the saved theme. onCreate sets up
 * the layout, the tab icons and the navigation buttons. Each onResume reads the theme colour from
 * shared preferences, applies it, shows a blocking progress dialog and starts BookmarkTask. That
 * task loads the bookmarks from DBManager off the UI thread, then binds the adapter, the tap and
 * long-press handlers, and closes the dialog. The themeColor and mRSSFeedEntityList fields are
 * shared by the theme code, the task, the adapter and the click handlers.
 */
package com.org.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.MyNewsAdapter;
import com.db.DBManager;
import com.entity.RSSFeedEntity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.org.myworldnews.R;

import java.util.ArrayList;

public class BookmarkNewsListScreen extends Activity {

	/**
	 * Stays empty until the first onResume sets it, so setUI and the adapter must run only after
	 * that point.
	 */
	private String themeColor = "";

	/**
	 * Each BookmarkTask replaces this list. The adapter, the detail intent and the delete handler
	 * all read it, so a deletion must update this same list for the rows and positions to stay in
	 * step.
	 */
	private ArrayList<RSSFeedEntity> mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();
	private ProgressDialog mLoading;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mynews_screen);
		setUIElements();
		setBtnListeners();						
	}	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees the screen only while it is
        // visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	/**
	 * Drops the top bar spinner and sets the heading. It also gives the bookmark tab its selected
	 * icon and the newsline tab its plain one, since this screen reuses the My News layout.
	 */
	private void setUIElements() {

		(((RelativeLayout)findViewById(R.id.topbar_rl))).removeView(findViewById(R.id.progressBar1));

		((TextView)findViewById(R.id.heading_tv)).setText("Bookmark");

		((ImageView)findViewById(R.id.mynewslinebtn)).setImageResource(R.drawable.newslineicon);
		((ImageView)findViewById(R.id.bookmarkbtn)).setImageResource(R.drawable.bookmarkiconclk);

	}

	private void setBtnListeners() {

		((Button)findViewById(R.id.settings_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BookmarkNewsListScreen.this,Settings.class));
				// Finishing here keeps this screen off the back stack, so Back from the next
				// screen does not return to it.
				finish();
			}
		});
		((ImageView)findViewById(R.id.newslistbtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing CountryScreen
				// instead of stacking a new copy. The LaunchedFromActivity extra is set to true.
				startActivity(new Intent(BookmarkNewsListScreen.this,CountryScreen.class).putExtra("LaunchedFromActivity", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();

			}
		});

		((ImageView)findViewById(R.id.mynewslinebtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BookmarkNewsListScreen.this,MyNews.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();

			}
		});
	}

	/**
	 * Builds a banner AdView inside the imageView1 layout and adds this phone's device id as a
	 * test device on the request. It hides progressBar1 once an ad arrives. The other listener
	 * callbacks do nothing.
	 */
	private void setAddView() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.imageView1);
		final ProgressBar pb= (ProgressBar)findViewById(R.id.progressBar1);
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");

		// Put the ad in the layout

		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();

		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		request.addTestDevice(tManager.getDeviceId());
		adView.loadAd(request);
		adView.setAdListener(new AdListener() {	

			@Override
			public void onDismissScreen(Ad ad) {

			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

			}

			@Override
			public void onLeaveApplication(Ad ad) {

			}

			@Override
			public void onPresentScreen(Ad ad) {

			}

			@Override
			public void onReceiveAd(Ad m) {
				pb.setVisibility(View.GONE);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();

		// getThemeColor returns "NOTHING" when no colour has been stored. On a first run, RED is
		// written back, so later reads of the preference get RED instead of the default.
		if(getThemeColor().equalsIgnoreCase("NOTHING")){
			setThemeColor("RED");
			themeColor = "RED";
		}else{
			themeColor = getThemeColor();
		}

		setUI();
		// A new non-cancelable dialog and a new task are created on every resume, so the bookmark
		// list is reloaded each time the screen returns to the front. A dialog still open from an
		// earlier resume is closed first, since the tasks dismiss only the latest one.
		if (mLoading != null)
			mLoading.dismiss();
		// Non-cancelable, so the user cannot touch the list until onPostExecute has bound it.
		mLoading = new ProgressDialog(this);
		mLoading.setMessage("Please wait...");
		mLoading.setCancelable(false);
		mLoading.show();

		new BookmarkTask().execute();
	} 

	private void setUI(){
		// Matching ignores case, so "green" and "GREEN" give the same theme. Any other value
		// leaves the layout's own backgrounds in place.
		if(themeColor.equalsIgnoreCase("GREEN")){

			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.bargreen);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bggreen);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtngreen);

		}else if(themeColor.equalsIgnoreCase("RED")){

			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barmaroon);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgred);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnmaroon);

		}else if(themeColor.equalsIgnoreCase("ORANGE")){

			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barorange);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgorange);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnorange);

		}else if(themeColor.equalsIgnoreCase("PURPLE")){


			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpurple);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgpurple);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpurple);

		}else if(themeColor.equalsIgnoreCase("PINK")){


			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpink);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgpink);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpink);

		}else if(themeColor.equalsIgnoreCase("BLUE")){

			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barblue);
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgblue);
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnblue);

		}
	}

	private class BookmarkTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Void doInBackground(Void... params) {

			mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();
			// Runs on a worker thread. AsyncTask publishes the result before onPostExecute reads
			// the field on the UI thread.
			mRSSFeedEntityList = DBManager.getBookmarkedData(getApplicationContext());
			for(int i=0;i<mRSSFeedEntityList.size();i++){
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.v("onPostExecute", "RSS postexecute");

			ListView lv = (ListView)findViewById(R.id.mynewssimple_lv);
			// A new adapter is built on each call, so calling onPostExecute again after a delete
			// redraws every row from the current list.
			lv.setAdapter(new MyNewsAdapter(getApplicationContext(),R.layout.mynews_row, mRSSFeedEntityList, themeColor));

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent intent = new Intent(BookmarkNewsListScreen.this,MyNewsDesc.class); 
					// The detail screen gets the whole list plus the tapped index rather than a
					// single entry. The list goes in as a Serializable, so every RSSFeedEntity in
					// it must be serializable when the intent is sent.
					intent.putExtra("mRSSFeedEntityList",mRSSFeedEntityList);
					intent.putExtra("PAPER", "The Hindu");
					intent.putExtra("POSITION",position);
					intent.putExtra("launchedfromBookmarklist",true);
					Toast.makeText(getApplicationContext(), "Please Wait...", Toast.LENGTH_SHORT).show();
					startActivity(intent);
				}
			});

			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
					// A new dialog is built on each long press. It captures the final position so
					// the yes button acts on the row that was pressed.
					final Dialog mDialog = new Dialog(BookmarkNewsListScreen.this);
					mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDialog.setContentView(R.layout.dialog_delete);
					((TextView)mDialog.findViewById(R.id.dialogtext_tv)).setText("Do you want to delete this bookmark?");
					mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					((LinearLayout)mDialog.findViewById(R.id.dialog_ll)).setBackgroundResource(R.drawable.popimage);				
					((Button)mDialog.findViewById(R.id.yes_btn)).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							// The database entry is changed before the item is removed from
							// memory. After remove(position), get(position) would return the next
							// bookmark, or throw for the last row.
							DBManager.setBookmarkedNews(getApplicationContext(), mRSSFeedEntityList.get(position), 0);

							mRSSFeedEntityList.remove(position);
							// Rebuild the list with the remaining bookmarks
							onPostExecute(null);
							mDialog.dismiss();

						}
					});
					((Button)mDialog.findViewById(R.id.no_btn)).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							mDialog.dismiss();
						}
					});
					mDialog.show();
					// The long press is consumed, so it does not also open the item as a click.
					return true;
				}				
			});


			// Closed only after the adapter and listeners are in place. After a delete this runs
			// again on a dialog that is already dismissed.
			mLoading.dismiss();
		}
	}

	/**
	 * commit writes synchronously, so getThemeColor sees the new value right away in the same
	 * onResume.
	 */
	private void setThemeColor(String themeColor){
		SharedPreferences mSharedPrefforType=getSharedPreferences("CURRENT_COLOR_THEME", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor= mSharedPrefforType.edit();
		prefEditor.putString("CURRENT_COLOR", themeColor);
		prefEditor.commit();
	}

	/**
	 * Reads the same preferences file and key that setThemeColor writes. The "NOTHING" default
	 * marks that no colour has been saved yet.
	 */
	private String getThemeColor(){
		SharedPreferences mSharedPrefforType=getSharedPreferences("CURRENT_COLOR_THEME", MODE_PRIVATE);
		return mSharedPrefforType.getString("CURRENT_COLOR", "NOTHING");

	}
}
