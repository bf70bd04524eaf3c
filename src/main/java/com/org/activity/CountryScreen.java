/*
 * Shows a searchable, theme-coloured list of countries read from a local database, and opens a
 * country's publications when a row is tapped. On first launch onCreate creates the database and
 * starts DataDownloader, which fetches and parses publication XML on a background thread, saves it
 * through setData, then refreshes the list on the UI thread. Users who already have subscriptions
 * are sent to MyNews unless the intent asks to show this screen. The theme name in shared
 * preferences picks the drawables in setUI and is passed to the list adapter, and mHandler lets
 * the background work show a toast on the UI thread.
 */
package com.org.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adapter.CountryAdapter;
import com.melrerel.Melrerel;
import com.db.DBManager;
import com.entity.RSSEntity;
import com.entity.tempEntity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorrarix.RSSHandler;
import com.org.myworldnews.R;
import com.parser.ReadXML;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryScreen extends Activity {

	/**
	 * Parsed publication entries, replaced in onPreExecute and again by the handler's result in
	 * doInBackground before setData writes them to the database.
	 */
	ArrayList<RSSEntity> mRSSEntityList = new ArrayList<RSSEntity>();
	
	/**
	 * Collects parsed entries; onPreExecute creates it on the UI thread before doInBackground
	 * parses into it.
	 */
	private RSSHandler mRSSHandler;

	private String themeColor = "";
	
	/**
	 * Set to true by each navigation button, so onResume reloads the list from the database.
	 */
	private boolean flag = false;

	/**
	 * Maps a list position to a country entry; setAdapter replaces it together with the adapter so
	 * a clicked position looks up the same data the row shows.
	 */
	private HashMap<Integer, tempEntity> mCountryFlagMap = new HashMap<Integer, tempEntity>();

	/**
	 * Dismissed either by onPostExecute or by handler message 1.
	 */
	private ProgressDialog mLoading;
	
	/**
	 * Holds the RSS link of the last entry whose country name equals INDIA, ignoring case; stays
	 * empty if none match.
	 */
	private String RSSLink = "";

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_screen);
		// The preference reads false until setDownloadedDataPref runs, so only the first launch
		// creates the database and downloads.
		if (!getDownloadedDataPref()) {
			DBManager.createDB(this);
			// false keeps the lists and skips setUIElements here, because the check below builds
			// the UI.
			downloadData(false);
		}
		// With zero subscriptions, or when the caller sets LaunchedFromActivity to true, the
		// country list is shown; otherwise control passes to MyNews and this screen closes.
		if (getSubscriptions() == 0 || getIntent().getBooleanExtra("LaunchedFromActivity", false)) {
			setUIElements();
		} else {
			startActivity(new Intent(CountryScreen.this,MyNews.class));
			finish();
		}
	}

	/**
	 * Returns how many subscribed feeds the database holds; 0 means none.
	 */
	private int getSubscriptions() {
		ArrayList<RSSEntity> mSubscribedRSS = DBManager.getSubscribedRSS(this);
		for (int i = 0; i < mSubscribedRSS.size(); i++) {
			
		}
		return mSubscribedRSS.size();
	}

	/**
	 * true is the Refresh path from the menu: it clears the in-memory list and map and rebuilds
	 * the UI after starting the task; false is the first-launch path.
	 */
	private void downloadData(boolean flag) {
		if (flag) {
			mRSSEntityList = new ArrayList<RSSEntity>();
			mCountryFlagMap = new HashMap<Integer, tempEntity>();
		}
		String mDataPath = "http://worldnews.example/WorldNewsApp/webservices/svcgetpublications.asmx/GetPublications";
		mLoading = new ProgressDialog(CountryScreen.this);
		mLoading.setMessage("Downloading Data");
		mLoading.setCancelable(false);
		mLoading.show();
		// execute returns at once and the work runs on a background thread, so the lines after
		// this run before any data arrives; a failure to start posts message 1, which shows a
		// toast and closes the dialog.
		try {
			DataDownloader mDataDownloader = new DataDownloader();
			mDataDownloader.execute(mDataPath);
		} catch (Exception e) {
			mHandler.sendEmptyMessage(1);
		}
		// Written as soon as the task is launched, so the next onCreate skips the download however
		// the task ends.
		setDownloadedDataPref();
		if (flag) {
			setUIElements();
		}
	}

	/**
	 * NOTHING is the default getThemeColor returns when no theme is saved, so a first run stores
	 * RED; an empty search lists every country, and each button opens another screen and finishes
	 * this one.
	 */
	private void setUIElements() {
		if (getThemeColor().equalsIgnoreCase("NOTHING")) {
			setThemeColor("RED");
			themeColor = "RED";
		} else {
			themeColor = getThemeColor();
		}
		setAdapter("");
		((Button)findViewById(R.id.settings_btn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flag = true;
				startActivity(new Intent(CountryScreen.this,Settings.class));
				finish();
			}
		});
		((ImageView)findViewById(R.id.mynewslinebtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flag = true;
				startActivity(new Intent(CountryScreen.this,MyNews.class));
				finish();
			}
		});
		((ImageView)findViewById(R.id.bookmarkbtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flag = true;
				startActivity(new Intent(CountryScreen.this,BookmarkNewsListScreen.class));
				finish();
			}
		});
		searchText();
	}

	/**
	 * commit writes the preference synchronously before returning.
	 */
	private void setDownloadedDataPref() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"DATA_DOWNLOADED", MODE_PRIVATE);
		Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putBoolean("DATA_DOWNLOADED_STATUS", true);
		prefEditor.commit();
	}

	private Boolean getDownloadedDataPref() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"DATA_DOWNLOADED", MODE_PRIVATE);
		return mSharedPrefforType.getBoolean("DATA_DOWNLOADED_STATUS", false);
	}

	/**
	 * Runs on the background thread from doInBackground; the loop checks every entry so a later
	 * match overwrites an earlier one, then the whole list goes to the database that
	 * getCountryandFlag reads.
	 */
	private void setData() {
		for (int i = 0; i < mRSSEntityList.size(); i++) {
			if (mRSSEntityList.get(i).getCountryName().equalsIgnoreCase("INDIA")) {
				RSSLink = mRSSEntityList.get(i).getRSSLink();
			}
		}
		DBManager.setData(this, mRSSEntityList);
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and can show a toast and touch the
	 * dialog; only what equal to 1 has a case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(),
						"Server is Down.Try Again Later", Toast.LENGTH_SHORT)
						.show();
				mLoading.dismiss();
				break;
			}
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground between them; the URL
	 * is passed as url[0].
	 */
	public class DataDownloader extends
			AsyncTask<String, Void, RSSHandler> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRSSHandler = new RSSHandler();
			mRSSEntityList = new ArrayList<RSSEntity>();

		}

		@Override
		protected RSSHandler doInBackground(String... url) {
			// A fetch or parse failure posts message 1 but execution continues, so whatever the
			// handler collected is still read and saved below.
			try {
				ReadXML readXML = new ReadXML();
				readXML.readXmlFile(url[0]);
				readXML.parseXML(mRSSHandler);
			} catch (Exception saxException) {
				mHandler.sendEmptyMessage(1);
				saxException.printStackTrace();
			}
			mRSSEntityList = mRSSHandler.getParsedCategoryData();
			if (mRSSEntityList.size() == 0) {
				mHandler.sendEmptyMessage(0);
			}
			setData();
			return mRSSHandler;
		}

		@Override
		protected void onPostExecute(RSSHandler result) {
			super.onPostExecute(result);
			mLoading.dismiss();
			// Reloads all countries once the downloaded data is in the database.
			setAdapter("");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Melrerel.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Melrerel.onStart();
		// Re-reads the saved theme each time the screen becomes visible, storing RED when none is
		// saved, so setUI uses the current choice.
		if (getThemeColor().equalsIgnoreCase("NOTHING")) {
			setThemeColor("RED");
			themeColor = "RED";
		} else {
			themeColor = getThemeColor();
		}
		setUI();
		// Only reloads the list when a navigation button set the flag.
		if (flag) {
			setAdapter("");
		}
	}

	/**
	 * Each known theme name sets four backgrounds; a name outside these six leaves the layout's
	 * own backgrounds unchanged.
	 */
	private void setUI() {
		if (themeColor.equalsIgnoreCase("GREEN")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.bargreen);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bggreen);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtngreen);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchicongreen);
		} else if (themeColor.equalsIgnoreCase("RED")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barmaroon);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bgred);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnmaroon);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchiconmaroon);
		} else if (themeColor.equalsIgnoreCase("ORANGE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barorange);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bgorange);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnorange);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchiconorange);
		} else if (themeColor.equalsIgnoreCase("PURPLE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barpurple);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bgpurple);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnpurple);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchiconpurple);
		} else if (themeColor.equalsIgnoreCase("PINK")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barpink);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bgpink);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnpink);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchiconpink);
		} else if (themeColor.equalsIgnoreCase("BLUE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barblue);
			((RelativeLayout) findViewById(R.id.countrylistouter_rl))
					.setBackgroundResource(R.drawable.bgblue);
			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnblue);
			((Button) findViewById(R.id.search_btn))
					.setBackgroundResource(R.drawable.searchiconblue);
		}
	}

	private void setThemeColor(String color) {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"CURRENT_COLOR_THEME", MODE_PRIVATE);
		Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putString("CURRENT_COLOR", color);
		prefEditor.commit();
	}

	/**
	 * Returns NOTHING when no theme was ever saved, which callers treat as unset.
	 */
	private String getThemeColor() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"CURRENT_COLOR_THEME", MODE_PRIVATE);
		return mSharedPrefforType.getString("CURRENT_COLOR", "NOTHING");
	}

	private void searchText() {
		final EditText search_text = (EditText) findViewById(R.id.searchtext_et);
		// afterTextChanged fires after every edit, so typing ind queries the database three times,
		// for i, in and ind.
		search_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setAdapter(search_text.getText().toString());
			}
		});

	}
	
	/**
	 * Leading and trailing spaces are dropped, so "  ind " searches for ind; a new adapter is
	 * built each call with the current theme.
	 */
	private void setAdapter(String searchedText) {
		mCountryFlagMap = DBManager.getCountryandFlag(this,searchedText.trim());
		((ListView) findViewById(R.id.listView1))
				.setAdapter(new CountryAdapter(this, R.layout.country_row,
						mCountryFlagMap, getThemeColor()));
		((ListView) findViewById(R.id.listView1))
		.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads mCountryFlagMap at click time, so it uses the map from the latest search;
				// this screen stays open, so back returns here.
				startActivity(new Intent(CountryScreen.this, PublicationListScreen.class).putExtra("COUNTRY_NAME", mCountryFlagMap.get(position).getCountryName()));
			}
		});
	}
	
	/**
	 * Adds a banner to the container, marks this device as a test device by its telephony ID, and
	 * hides the progress bar once an ad arrives.
	 */
	private void setAddView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.imageView1);
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        layout.addView(adView);
        AdRequest request = new AdRequest();
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        request.addTestDevice(tManager.getDeviceId());
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onDismissScreen(Ad arg0) {
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
            }

            @Override
            public void onLeaveApplication(Ad arg0) {
            }

            @Override
            public void onPresentScreen(Ad arg0) {
            }

            @Override
            public void onReceiveAd(Ad arg0) {
                pb.setVisibility(View.GONE);
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the id onMenuItemSelected matches to start a refresh.
		menu.add(Menu.NONE, 0, Menu.NONE, "Refresh");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == 0) {
			// true clears the cached lists and rebuilds the UI after starting the download.
			downloadData(true);
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
