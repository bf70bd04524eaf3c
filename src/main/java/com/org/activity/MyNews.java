/*
 * Shows a pull-to-refresh list of news items from the user's subscribed RSS feeds, kept in a local
 * database through DBManager. Each onResume reloads the theme and the subscription list, and
 * SavedRSSData then shows the stored rows and starts RSSXML for the first subscription. Each
 * RSSXML run parses one feed off the main thread, stores its items, rereads the stored list and
 * rebuilds the adapter. Scrolling to the bottom fetches the next subscription, one at a time,
 * while a pull refresh chains tasks through every subscription from index 0. publicationCounter
 * and the boolean flags are shared by the listeners and both tasks, and decide which fetch may
 * start.
 */
package com.org.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adapter.MyNewsAdapter;
import com.db.DBManager;
import com.entity.RSSEntity;
import com.entity.RSSFeedEntity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorrarix.RSSFeedHandler;
import com.helper.PullToRefreshListView;
import com.org.myworldnews.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MyNews extends Activity {
	private View footerview;
	private MyNewsAdapter mMyNewsAdapter;
	/**
	 * endoflistFlag allows a scroll-triggered fetch and is re-armed in RSSXML.onPostExecute;
	 * mLoadingFlag is true while the blocking download dialog exists; taskCancelFlag turns false
	 * in onPause; reLoadFlag allows the old-data purge; onRefreshLisFlag marks a pull-refresh
	 * chain. All are reset in onResume.
	 */
	private boolean endoflistFlag, flag, mLoadingFlag, taskCancelFlag,
			reLoadFlag, onRefreshLisFlag;
	private PullToRefreshListView PullListView;
	private RSSXML mRssxml;
	private ProgressDialog mLoading;
	private String themeColor = "";
	/**
	 * Rows the adapter shows; the whole list is handed to MyNewsDesc when a row is tapped.
	 */
	private ArrayList<RSSFeedEntity> mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();
	private ArrayList<RSSEntity> mSubscribedRSS = new ArrayList<RSSEntity>();
	/**
	 * publicationCounter is the index into mSubscribedRSS of the feed being fetched; selection is
	 * the list position restored after the adapter is replaced.
	 */
	private int publicationCounter = 0, selection = 0;

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop, so each visible period is
		// reported as one session.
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
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the layout is set here; lists, listeners and tasks are built in onResume, so they
		// are rebuilt each time the activity returns to the foreground.
		setContentView(R.layout.activity_mynews_screen);
	}

	/**
	 * Wires the two bottom buttons; each finishes this activity after starting the next screen, so
	 * Back does not return here.
	 */
	private void setUIElements(boolean cancelFlag) {

		((ImageView) findViewById(R.id.newslistbtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						flag = true;
						// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
						// CountryScreen in the task instead of stacking a new one.
						startActivity(new Intent(MyNews.this,
								CountryScreen.class)
								.putExtra("LaunchedFromActivity", true)
								.setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					}
				});

		((ImageView) findViewById(R.id.bookmarkbtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyNews.this,
								BookmarkNewsListScreen.class));
						finish();
					}
				});
	}

	private void getSubscriptions() {
		// publicationCounter indexes this list, so it must be loaded before any RSSXML task is
		// started.
		mSubscribedRSS = DBManager.getSubscribedRSS(MyNews.this);

		for (int i = 0; i < mSubscribedRSS.size(); i++) {

		}
	}

	/**
	 * A count of 2 installs the footer, refresh and scroll listeners once a feed has loaded; any
	 * count below 2 installs only the row click handler.
	 */
	private void setListeners(int listenerscount) {
		if (listenerscount == 2) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			footerview = inflater.inflate(
					com.org.myworldnews.R.layout.footerview, null);
			// The footer stays only while a later subscription remains: with 3 subscriptions it is
			// added at counter 0 or 1 and left off at counter 2.
			if (publicationCounter != mSubscribedRSS.size() - 1) {
				PullListView.addFooterView(footerview);
			}
			PullListView
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						// A pull restarts from the first subscription; RSSXML then advances the
						// counter and chains itself until every subscription has been fetched.
						public void onRefresh() {
							onRefreshLisFlag = true;
							publicationCounter = 0;
							mRssxml = new RSSXML(mSubscribedRSS.get(
									publicationCounter).getRSSLink());
							mRssxml.execute();

						}
					});
			PullListView.setOnScrollListener(new OnScrollListener() {

				public void onScrollStateChanged(AbsListView arg0, int arg1) {

				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Example: first visible 10 and 6 visible give 16, which equals a total of 16,
					// so the list is at its bottom.
					int LastItem = firstVisibleItem + visibleItemCount;

					if (LastItem == totalItemCount) {
						Log.i("TAG", "End");
						if (totalItemCount != 0) {
							if (haveNetworkConnection()) {
								if (!onRefreshLisFlag
										&& publicationCounter != mSubscribedRSS
												.size() - 1) {
									// Clearing endoflistFlag stops the repeated scroll events from
									// starting more tasks until onPostExecute sets it back;
									// clearing reLoadFlag skips the old-data purge for these
									// follow-up feeds.
									if (endoflistFlag == true) {
										endoflistFlag = false;
										reLoadFlag = false;
										publicationCounter = publicationCounter + 1;
										mRssxml = new MyNews.RSSXML(
												mSubscribedRSS.get(
														publicationCounter)
														.getRSSLink());
										mRssxml.execute();
									}
								}
							} else {
								Toast.makeText(
										getApplicationContext(),
										"Network connection not available",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}

			});

		}
		if (listenerscount < 2) {
			PullListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {

							// The full list and the tapped position are passed so the detail
							// screen can show the item in its place in the list.
							Intent intent = new Intent(MyNews.this,
									MyNewsDesc.class);
							intent.putExtra("mRSSFeedEntityList",
									mRSSFeedEntityList);
							intent.putExtra("PAPER", "The Hindu");
							intent.putExtra("POSITION", position);
							Toast.makeText(getApplicationContext(),
									"Please Wait...", Toast.LENGTH_SHORT)
									.show();
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * True only if a network whose type name is WIFI or MOBILE, in any letter case, is connected;
	 * other types count as offline.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	private void setAddView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.imageView1);
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		// The banner is added to the layout before its request is loaded.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		layout.addView(adView);

		AdRequest request = new AdRequest();

		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device's own ID is added as a test device on the request.
		request.addTestDevice(tManager.getDeviceId());
		adView.loadAd(request);
		adView.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad arg0) {

			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

			}

			@Override
			public void onLeaveApplication(Ad arg0) {

			}

			@Override
			public void onPresentScreen(Ad arg0) {

			}

			@Override
			public void onReceiveAd(Ad arg0) {
				// The top-bar spinner is hidden once an ad arrives.
				pb.setVisibility(View.GONE);

			}

		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling marks the task so that its doInBackground skips the database write; onResume
		// sets the flag back to true. A cancelled task never reaches onPostExecute, so the blocking
		// dialog is closed here; onResume shows a new one while nothing is stored.
		if (mRssxml != null) {
			mRssxml.cancel(true);
			taskCancelFlag = false;
			if (mLoadingFlag)
				mLoading.dismiss();
			// progressBar1 is removed from the top bar in several paths, after which findViewById
			// returns null; the catch absorbs the resulting exception.
			try {
				((ProgressBar) findViewById(R.id.progressBar1))
						.setVisibility(View.INVISIBLE);
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onResume() {
		// Flags are reset before anything else so the listeners and tasks created below start from
		// a fresh state.
		flag = false;
		endoflistFlag = true;
		mLoadingFlag = false;
		taskCancelFlag = true;
		reLoadFlag = true;
		onRefreshLisFlag = false;
		super.onResume();

		publicationCounter = 0;
		// NOTHING is the default when no theme was ever saved; RED is then stored so later reads
		// find it.
		if (getThemeColor().equalsIgnoreCase("NOTHING")) {

			setThemeColor("RED");
			themeColor = "RED";
		} else {
			themeColor = getThemeColor();
		}

		setUI();
		getSubscriptions();

		((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
				.removeView(findViewById(R.id.mynewssimple_lv));

		// With no subscriptions nothing can be fetched, so the spinner is removed and only the
		// bottom buttons are wired.
		if (mSubscribedRSS.size() == 0) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.removeView(findViewById(R.id.progressBar1));
			Toast.makeText(getApplicationContext(), "No subscriptions yet",
					Toast.LENGTH_SHORT).show();
			setUIElements(false);

		} else {
			setUIElements(false);
			new SavedRSSData().execute();
			PullListView = (PullToRefreshListView) findViewById(R.id.mynews_lv);
			PullListView.setSmoothScrollbarEnabled(true);
			// Position 1 matches the selection RSSXML uses for the first subscription.
			PullListView.setSelection(1);
			// Until the first feed loads and setListeners(2) replaces this listener, a pull only
			// closes the refresh indicator.
			PullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {

					PullListView.onRefreshComplete();
				}
			});

			((Button) findViewById(R.id.settings_btn))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							flag = true;
							startActivity(new Intent(MyNews.this,
									Settings.class));
							finish();
						}
					});
		}
	}

	/**
	 * Matches the theme name in any letter case; an unknown name leaves the layout's own
	 * backgrounds unchanged.
	 */
	private void setUI() {

		if (themeColor.equalsIgnoreCase("GREEN")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.bargreen);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bggreen);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtngreen);
		} else if (themeColor.equalsIgnoreCase("RED")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barmaroon);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bgred);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnmaroon);
		} else if (themeColor.equalsIgnoreCase("ORANGE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barorange);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bgorange);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnorange);
		} else if (themeColor.equalsIgnoreCase("PURPLE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barpurple);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bgpurple);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnpurple);
		} else if (themeColor.equalsIgnoreCase("PINK")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barpink);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bgpink);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnpink);
		} else if (themeColor.equalsIgnoreCase("BLUE")) {
			((RelativeLayout) findViewById(R.id.topbar_rl))
					.setBackgroundResource(R.drawable.barblue);

			((RelativeLayout) findViewById(R.id.publicationlistouter_rl))
					.setBackgroundResource(R.drawable.bgblue);

			((Button) findViewById(R.id.settings_btn))
					.setBackgroundResource(R.drawable.settingbtnblue);
		}
	}

	private void setThemeColor(String color) {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putString("CURRENT_COLOR", color);
		// commit writes synchronously, so the following getThemeColor call sees the new value.
		prefEditor.commit();
	}

	private String getThemeColor() {
		SharedPreferences sharedPref = MyNews.this.getSharedPreferences(
				"CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		return sharedPref.getString("CURRENT_COLOR",
				"NOTHING");
	}

	/**
	 * Fetches one subscription's feed into the database, rereads the stored rows and shows them;
	 * onPostExecute may start the next task during a refresh.
	 */
	private class RSSXML extends AsyncTask<Void, Void, Void> {

		RSSFeedHandler myXMLHandler;
		String tempLink;
		// The task's own list: the rows and their click handler keep mRSSFeedEntityList until
		// onPostExecute shows this one.
		ArrayList<RSSFeedEntity> items;

		RSSXML(String tempLink_) {
			this.tempLink = tempLink_;
		}

		protected void onPreExecute() {
		}

		protected Void doInBackground(Void... arg0) {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// RSSFeedHandler matches on localName, which only a namespace-aware parser reports
			spf.setNamespaceAware(true);
			SAXParser sp = null;
			XMLReader xr = null;
			try {
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				// Feeds come from the network; do not resolve external entities
				xr.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				xr.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (ParserConfigurationException e1) {
				Log.e("1", "");
				e1.printStackTrace();
			} catch (SAXException e1) {
				Log.e("5", "");
				e1.printStackTrace();
			}

			/* Create a new ContentHandler and apply it to the XML-Reader */
			myXMLHandler = new RSSFeedHandler();
			// The handler gathers the parsed items that getItemArray returns after the parse.
			xr.setContentHandler(myXMLHandler);
			URL sourceUrl1 = null;
			try {
				sourceUrl1 = new URL(tempLink);
				Log.i("rss link :", sourceUrl1.toString());

				/* Parse the xml-data from our URL. */
				InputSource is = new InputSource(sourceUrl1.openStream());
				// The byte stream is decoded as UTF-8.
				is.setEncoding("UTF-8");
				xr.parse(is);

			} catch (IOException e) {
				Log.e("3", "");
				e.printStackTrace();
			} catch (SAXException e) {
				Log.e("4", "");
				e.printStackTrace();
			}

			// Example: loading a later feed while position 14 is first visible restores 14; the
			// first subscription always restores 1.
			selection = PullListView.getFirstVisiblePosition();
			if (publicationCounter == 0) {
				selection = 1;

			}
			// The handler's parsed items are stored unless the task was cancelled by onPause or no
			// network is present.
			items = myXMLHandler.getItemArray();
			try {
				if (haveNetworkConnection() && taskCancelFlag == true) {

					// Old data is purged only on a load that starts from onResume, not after a
					// scroll-triggered load has cleared reLoadFlag.
					if (reLoadFlag) {
						DBManager
								.deletePubDataFiveDaysAgo(getApplicationContext());
					}
					DBManager.sendPubData(getApplicationContext(),
							items, mSubscribedRSS.get(
									publicationCounter).getPublicationName());

				}
			} catch (Exception e) {

			}

			// The list shown is whatever getPubData returns from the database, not only this
			// feed's items.
			items = DBManager.getPubData(getApplicationContext());
			// During a refresh the counter advances here so onPostExecute can chain: with 3
			// subscriptions tasks run for 0, 1 and 2, and the counter stops at 3.
			if (onRefreshLisFlag
					&& !(publicationCounter == mSubscribedRSS.size())) {
				publicationCounter++;

			}
			return null;

		}

		protected void onPostExecute(Void result) {
			Log.v("onPostExecute", "RSS postexecute");
			// The list is replaced only on the main thread, so the adapter and click handler keep
			// their list until now.
			mRSSFeedEntityList = items;
			if (mLoadingFlag) {
				mLoading.dismiss();
			}
			endoflistFlag = true;
			// The empty message is skipped during a refresh, where one feed may be empty while
			// others follow.
			if (!onRefreshLisFlag && mRSSFeedEntityList.size() == 0) {
				Toast.makeText(getApplicationContext(), "No NEWS available",
						Toast.LENGTH_SHORT).show();
			}

			adapterRefresh();
			if (onRefreshLisFlag) {
				// The chain ends once the counter equals the subscription count; the footer is
				// then dropped and the refresh indicator closed.
				if (publicationCounter != mSubscribedRSS.size()) {
					mRssxml = new RSSXML(mSubscribedRSS.get(publicationCounter)
							.getRSSLink());
					mRssxml.execute();
				} else {
					try {
						PullListView.removeFooterView(footerview);
					} catch (Exception e) {

					}
					PullListView.onRefreshComplete();
					PullListView.removeFooterView(footerview);
					Toast.makeText(getApplicationContext(), "Refreshing Done",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		/**
		 * A new adapter is built on each load and the scroll position is restored from selection.
		 */
		private void adapterRefresh() {
			mMyNewsAdapter = new MyNewsAdapter(getApplicationContext(),
					R.layout.mynews_row, mRSSFeedEntityList, themeColor);

			PullListView.setAdapter(mMyNewsAdapter);
			try {
				PullListView.setSelection(selection);
			} catch (Exception e) {
				selection = 0;
			}
			// The footer currently attached is removed before setListeners(2) inflates a new one
			// and decides again whether to add it.
			PullListView.removeFooterView(footerview);
			setUIElements(true);
			// On the first subscription without the download dialog the spinner goes now; the
			// dialog path already removed it in SavedRSSData.
			if (publicationCounter == 0) {
				if (!mLoadingFlag) {
					((RelativeLayout) findViewById(R.id.topbar_rl))
							.removeView(findViewById(R.id.progressBar1));
				}
			}
			setListeners(2);
		}
	}

	/**
	 * Shows the stored rows at once, before any network fetch finishes.
	 */
	private class SavedRSSData extends AsyncTask<Void, Void, Void> {
		SavedRSSData() {
		}

		protected void onPreExecute() {
		}

		protected Void doInBackground(Void... arg0) {
			mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();

			// getPubData runs in the background so the database read does not block the UI thread.
			mRSSFeedEntityList = DBManager.getPubData(getApplicationContext());

			return null;

		}

		protected void onPostExecute(Void result) {
			Log.v("onPostExecute", "RSS postexecute");

			mMyNewsAdapter = new MyNewsAdapter(getApplicationContext(),
					R.layout.mynews_row, mRSSFeedEntityList, themeColor);
			// With nothing stored the list would be empty, so a non-cancelable dialog covers the
			// first download; mLoadingFlag lets RSSXML and onPause dismiss it.
			if (mRSSFeedEntityList.size() == 0) {
				mLoading = new ProgressDialog(MyNews.this);
				mLoading.setMessage("Downloading Data");
				mLoading.setCancelable(false);
				mLoading.show();
				((RelativeLayout) findViewById(R.id.topbar_rl))
						.removeView(findViewById(R.id.progressBar1));

				mLoadingFlag = true;

			}
			PullListView.setAdapter(mMyNewsAdapter);
			PullListView.setSelection(1);
			// Only the row click handler is set now; the scroll and refresh listeners wait for
			// setListeners(2) after the first feed loads.
			setListeners(1);
			// The first feed is fetched only when a network is present; otherwise the cached list
			// stays as it is, and the spinner and any download dialog are removed.
			if (haveNetworkConnection()) {
				// publicationCounter is 0 here, as onResume has just reset it.
				mRssxml = new RSSXML(mSubscribedRSS.get(publicationCounter)
						.getRSSLink());
				mRssxml.execute();
			} else {
				((RelativeLayout) findViewById(R.id.topbar_rl))
						.removeView(findViewById(R.id.progressBar1));
				setUIElements(true);
				if (mLoadingFlag)
					mLoading.dismiss();
			}

		}
	}

}
