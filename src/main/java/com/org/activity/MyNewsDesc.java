/*
 * Shows a swipeable set of news stories, one page per entry in the list passed in the starting
 * Intent, and lets the user bookmark, email or share the story on the current page to Facebook or
 * Twitter. getPreviousIntentData builds every page and its button handlers once in onCreate.
 * onResume then applies the saved colour theme and creates fresh Facebook and Twitter clients.
 * mCurrentPosition is the shared state: the pager's switch listener updates it, and every share,
 * bookmark and "more" action reads the story at that index. Login flags, the Facebook token and
 * the theme all persist in SharedPreferences.
 */
package com.org.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.db.DBManager;
import com.entity.RSSFeedEntity;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.helper.BitlyAndroid;
import com.helper.HoriPager;
import com.helper.HoriPager.OnScreenSwitchListener;
import com.org.myworldnews.R;
import com.twitter.TwitterApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Each share or bookmark button is built once per page, but all of them act on the page currently
 * shown, not the page they were inflated into.
 */
public class MyNewsDesc extends Activity {

	/**
	 * Replaced with a new instance on every onResume, so any session must be restored from
	 * preferences each time.
	 */
	private Facebook facebook;

	/**
	 * Prefix for PNG names written by saveImageToSDCard, so the file for "42" becomes IMG_42.png.
	 */
	private static String mPrependFileName = "IMG_";

	/**
	 * Key names inside the KEY preferences file, which saveCredentials writes and
	 * restoreCredentials reads.
	 */
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	private TextView moreTV;

	private static String LOGIN = "YOUR_BITLY_LOGIN";

	private static String APIKEY = "YOUR_BITLY_API_KEY";

	private BitlyAndroid bitly;

	private String themeColor = "";

	private static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String twitter_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";

	// The TwitterApp
	private TwitterApp mTwitter;

	/**
	 * Replaced in getPreviousIntentData by the list from the Intent; its indexes match the pager's
	 * screen indexes and views.
	 */
	private ArrayList<RSSFeedEntity> mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();

	/**
	 * Index of the story on screen; every share, bookmark and "more" handler reads this rather
	 * than the index its page was built with.
	 */
	private int mCurrentPosition = 0;

	/**
	 * One inflated page per story, same index as mRSSFeedEntityList, so setBookmark can find the
	 * current page's bookmark icon.
	 */
	private View views[];

	/**
	 * Loop counter for page building, kept as a field after the loop ends.
	 */
	private int index;

	private final String mimeType = "text/html";

	private final String encoding = "UTF-8";

	@Override
	public void onStart() {
		super.onStart();

		// Starts analytics tracking for this screen; onStop makes the matching stop call.
		EasyTracker.getInstance().activityStart(MyNewsDesc.this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(MyNewsDesc.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the platform rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mynewsdesc_screen);

		// Pages and their handlers are built here once; the theme and the social clients are set
		// up later in onResume.
		getPreviousIntentData();// method call for getting previous intent data

		setButtonListeners();// mehtod call for setting button listeners

	}

	/**
	 * Restore the facebook credentials
	 * 
	 * @param facebook
	 */
	public boolean restoreCredentials(Facebook facebook) {
		// With nothing saved, the token is null and the expiry 0, so the returned session check
		// reports whether a usable stored session exists.
		SharedPreferences sharedPreferences = getApplicationContext()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}

	/**
	 * Wires the two top-bar buttons that exist whatever the launch source.
	 */
	private void setButtonListeners() {
		((Button) findViewById(R.id.settings_btn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(MyNewsDesc.this,
								Settings.class));
						// Settings replaces this screen instead of stacking on it.
						finish();
					}
				});

		((ImageView) findViewById(R.id.newslistbtn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(MyNewsDesc.this,
								CountryScreen.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				});
	}

	/**
	 * Reads the story list and starting position, inflates and fills one pager page per story, and
	 * wires each page's buttons. A bookmark-list launch changes the heading, the left button, the
	 * starting index and strips each page's bookmark controls.
	 */
	private void getPreviousIntentData() {

		Intent previousIntent = getIntent();
		// With no POSITION extra the value is 0, which on a non-bookmark launch becomes -1 after
		// the offset below.
		int mPosition = previousIntent.getIntExtra("POSITION", 0);

		// A launch from the bookmark list turns the left button into a way back to MyNews.
		if (previousIntent.getBooleanExtra("launchedfromBookmarklist", false)) {
			((TextView) findViewById(R.id.heading_tv))
					.setText("Bookmark");
			((ImageView) findViewById(R.id.mynewslinebtn))
					.setImageResource(R.drawable.newslineicon);
			((ImageView) findViewById(R.id.mynewslinebtn))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(MyNewsDesc.this,
									MyNews.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					});

		}

		// The list extra must be present; its size sets how many pages the pager gets.
		mRSSFeedEntityList = (ArrayList<RSSFeedEntity>) previousIntent
				.getSerializableExtra("mRSSFeedEntityList");

		views = new View[mRSSFeedEntityList.size()];

		for (index = 0; index < mRSSFeedEntityList.size(); index++) {

			// Each story gets its own inflated page, added to the pager in list order so screen n
			// shows story n.
			views[index] = LayoutInflater.from(MyNewsDesc.this)
					.inflate(R.layout.mynewsinner, null);

			((HoriPager) findViewById(R.id.mynewsouter_ll))
					.addView(views[index]);

			// Pages opened from the bookmark list lose linearLayout3 and imageView2, and the
			// bookmark toggle below is never wired.
			if (previousIntent.getBooleanExtra("launchedfromBookmarklist",
					false)) {
				((LinearLayout) views[index].findViewById(R.id.linearLayout2))
						.removeView(views[index]
								.findViewById(R.id.linearLayout3));
				((LinearLayout) views[index].findViewById(R.id.linearLayout2))
						.removeView(views[index]
								.findViewById(R.id.imageView2));
			}

			((TextView) views[index].findViewById(R.id.title_tv))
					.setText(mRSSFeedEntityList.get(index).getTitle()
							.replace("@@", "'"));

			((TextView) views[index].findViewById(R.id.agotime_tv))
					.setText(getTime(mRSSFeedEntityList.get(index).getpubdate()));

			((TextView) views[index].findViewById(R.id.newspapr_tv))
					.setText(mRSSFeedEntityList.get(index).getPubName());

			((WebView) views[index].findViewById(R.id.mynewsdesc_tv))
					.loadDataWithBaseURL(
							null,
							"<html>"
									+ mRSSFeedEntityList.get(index)
											.getdescription()
											.replace("@@", "'") + "</html>",
							"text/html", "UTF-8", null);
			((WebView) views[index].findViewById(R.id.mynewsdesc_tv))
					.setBackgroundColor(Color.TRANSPARENT);

			// Overwritten each pass; every page's "more" link shares the single
			// newsDescriptionPage listener.
			moreTV = (TextView) views[index].findViewById(R.id.more_tv);

			moreTV.setOnClickListener(newsDescriptionPage);

			// The icon's tag holds the drawable id it shows, since setBookmark reads the tag to
			// tell on from off.
			if (!previousIntent.getBooleanExtra("launchedfromBookmarklist",
					false)) {
				((ImageView) views[index].findViewById(R.id.bookmark_iv))
						.setTag(R.drawable.bookmarkbtnoff);

				((ImageView) views[index].findViewById(R.id.bookmark_iv))
						.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								setBookmark();
							}
						});

				// Starting icon state comes from the database, looked up by the story's link.
				if (DBManager.getBookmarkedNews(MyNewsDesc.this,
						mRSSFeedEntityList.get(index).getLink()) == true) {
					((ImageView) views[index].findViewById(R.id.bookmark_iv))
							.setImageResource(R.drawable.bookmarkbtnon);
					((ImageView) views[index].findViewById(R.id.bookmark_iv))
							.setTag(R.drawable.bookmarkbtnon);
				} else {
					((ImageView) views[index].findViewById(R.id.bookmark_iv))
							.setImageResource(R.drawable.bookmarkbtnoff);
					((ImageView) views[index].findViewById(R.id.bookmark_iv))
							.setTag(R.drawable.bookmarkbtnoff);

				}

			}

			((ImageView) views[index].findViewById(R.id.fb_iv))
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// A live session posts straight away; otherwise loginFb authorizes and
							// posts from its completion callback.
							if (facebook.isSessionValid()) {
								postToWall("My World NEWS");
							} else {
								loginFb();
							}

						}
					});

			((ImageView) views[index].findViewById(R.id.twitter_iv))
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {

							// Posting needs both the client's token and the saved TwLogin_Status
							// flag; otherwise authorize runs and mTwLoginDialogListener sends the
							// tweet after login succeeds.
							if (mTwitter.hasAccessToken()
									&& getTwitterLoginStatus() == true) {
								postToTwitter = true;
								// The link is shortened and posted off the main thread.
								new TweetPosting().execute(mRSSFeedEntityList
										.get(mCurrentPosition).getTitle()
										.replace("@@", "'").trim());

							} else {
								loginTwitter();
							}
						}
					});

			((ImageView) views[index].findViewById(R.id.mail_iv))
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// Body is title, description, a promotional line and the link, with
							// blank lines between them; the chooser lets the user pick the sending
							// app.
							Intent Email = new Intent(Intent.ACTION_SEND);
							Email.setType("plain/text");
							Email.putExtra(android.content.Intent.EXTRA_SUBJECT,
									"A message from News App...(My World NEWS)");
							Email.putExtra(android.content.Intent.EXTRA_TEXT,
									mRSSFeedEntityList.get(mCurrentPosition)
											.getTitle().replace("@@", "'")
											.trim()
											+ "\n\n"
											+ mRSSFeedEntityList
													.get(mCurrentPosition)
													.getdescription()
													.replace("@@", "'")
											+ "\n\n"
											+ "Get your world news here " 
											+ "\n\n"
											+ mRSSFeedEntityList.get(
													mCurrentPosition).getLink()
													.trim());

							startActivity(Intent.createChooser(Email,
									"Send mail..."));

						}
					});

		}

		// A bookmark-list launch treats POSITION as the page index itself; any other launch treats
		// it as one higher, so POSITION 3 opens page 2.
		if (previousIntent.getBooleanExtra("launchedfromBookmarklist", false)) {

			((HoriPager) findViewById(R.id.mynewsouter_ll))
					.setCurrentScreen(mPosition, false);
			mCurrentPosition = mPosition;

		} else {
			((HoriPager) findViewById(R.id.mynewsouter_ll))
					.setCurrentScreen(mPosition - 1, false);
			mCurrentPosition = mPosition - 1;

		}

		((HoriPager) findViewById(R.id.mynewsouter_ll))
				.setOnScreenSwitchListener(new OnScreenSwitchListener() {

					public void onScreenSwitched(int screen) {

						// Keeps the shared index in step with swipes, so handlers built for other
						// pages still act on the visible story.
						mCurrentPosition = screen;
					}
				});

		// Only a non-bookmark launch wires the top button that opens the bookmark list.
		if (!previousIntent.getBooleanExtra("launchedfromBookmarklist", false)) {
			((ImageView) findViewById(R.id.bookmarkbtn))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(MyNewsDesc.this,
									BookmarkNewsListScreen.class));
						}
					});
		}

	}

	/**
	 * Sets the static service choice and builds a new client on each call. On any exception the
	 * original URL is returned, so a tweet still carries the full link. It makes a network request
	 * and is called from TweetPosting's background work.
	 */
	protected String getshortenUrl(String Url) {
		BitlyAndroid.service = BitlyAndroid.BitlyService.BITLY;
		bitly = new BitlyAndroid(LOGIN, APIKEY);
		// Without a short link the tweet carries the full one.
		String shortUrl = Url;
		try {
			shortUrl = bitly.getShortUrl(Url);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return shortUrl;

	}

	// Login to twitter
	private void loginTwitter() {
		mTwitter.authorize();
	}

	/**
	 * Authorizes with an empty permission list. Success saves the token, sets the FBLogin_Status
	 * flag and posts the current story. Failure or cancel shows a toast and closes this screen.
	 */
	private void loginFb() {
		facebook.authorize(this, new String[] {}, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				saveCredentials(facebook);

				if (getFBLoginStatus() == false) {
					CheckFBLogin(true);
				}
				postToWall("My World NEWS");
			}

			public void onFacebookError(FacebookError e) {
				showToast("Authentication with Facebook failed!");
				finish();
			}

			public void onError(DialogError e) {
				showToast("Authentication with Facebook failed!");
				finish();
			}

			public void onCancel() {
				showToast("Authentication with Facebook cancelled!");
				finish();
			}
		});
	}

	/**
	 * Thread to send tweet to twitter timeline
	 * 
	 * @param message
	 *            message to tweet
	 */
	protected void postToTwitter(final String message) {

		// Posts the given text without a link on a plain thread; the outcome goes to mHandler as
		// what 0 for success or 1 for failure, so the toast is shown on the main thread.
		new Thread() {
			public void run() {
				int what = 0;

				try {
					mTwitter.updateStatus(message);
				} catch (Exception e) {
					what = 1;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	/**
	 * Post message on facebook wall
	 * 
	 * @param message
	 *            to post on a facebook wall.
	 */

	protected void postToWall(String message) {
		// Opens the feed dialog for the story on screen, with title, trimmed link and description,
		// "@@" turned back into apostrophes; WallPostDialogListener handles the outcome.
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("name", mRSSFeedEntityList.get(mCurrentPosition)
				.getTitle().replace("@@", "'").trim());
		parameters
				.putString("link", mRSSFeedEntityList.get(mCurrentPosition)
						.getLink().trim());
		parameters.putString("description", mRSSFeedEntityList
				.get(mCurrentPosition).getdescription().replace("@@", "'"));
		facebook.dialog(this, "feed", parameters, new WallPostDialogListener());
	}

	// elapsed time since a millisecond timestamp, as readable text
	private String getTime(String timestamp) {
		// An unparsable or zero timestamp stays "Unknown time".
		Long pubTimestamp = 0l;
		try {
			pubTimestamp = Long.parseLong(timestamp);
		} catch (Exception ef) {
			pubTimestamp = 0l;
		}

		String timeAgoValue = "Unknown time";

		if (pubTimestamp != 0l) {
			try {
				timeAgoValue = System.currentTimeMillis() - pubTimestamp + "";
			} catch (Exception ex) {

			}

			// The elapsed milliseconds are cut to seconds, then the largest whole unit is used:
			// days, then hours, then minutes, then seconds.
			if (!timeAgoValue.equalsIgnoreCase("Unknown time")) {
				pubTimestamp = (System.currentTimeMillis() - pubTimestamp)
						/ 1000;
				// For example 7,500,000 ms ago gives 7500 seconds, 0 days, 2 hours, so "2 hours";
				// 90,000 seconds gives "1 days".
				int daysAgo = (int) (pubTimestamp / 86400);
				if (daysAgo == 0) {
					int hrsAgo = (int) (pubTimestamp / 3600);
					if (hrsAgo == 0) {
						int minutesAgo = (int) (pubTimestamp / 60);
						if (minutesAgo == 0) {
							timeAgoValue = pubTimestamp + " secs";
						} else {
							timeAgoValue = minutesAgo + " mins";
						}
					} else {
						timeAgoValue = hrsAgo + " hours";
					}
				} else {
					timeAgoValue = daysAgo + " days";
				}
			}
		}
		return timeAgoValue;

	}

	// set bookmark of news
	private void setBookmark() {

		// An off icon asks for confirmation before bookmarking, while an on icon is cleared at
		// once; in both cases the icon's tag and the database flag (1 or 0) are updated together.
		if ((Integer) ((ImageView) views[mCurrentPosition]
				.findViewById(R.id.bookmark_iv)).getTag() == R.drawable.bookmarkbtnoff) {

			final Dialog mDialog = new Dialog(MyNewsDesc.this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.dialog_delete);

			((TextView) mDialog.findViewById(R.id.dialogtext_tv))
					.setText("");
			mDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			((LinearLayout) mDialog.findViewById(R.id.dialog_ll))
					.setBackgroundResource(R.drawable.bookmarkpopup);

			((Button) mDialog.findViewById(R.id.yes_btn))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							((ImageView) views[mCurrentPosition]
									.findViewById(R.id.bookmark_iv))
									.setImageResource(R.drawable.bookmarkbtnon);
							((ImageView) views[mCurrentPosition]
									.findViewById(R.id.bookmark_iv))
									.setTag(R.drawable.bookmarkbtnon);
							// Saves the whole story entry with flag 1, so the bookmark list can
							// show it without the original feed.
							DBManager.setBookmarkedNews(
									getApplicationContext(),
									mRSSFeedEntityList.get(mCurrentPosition), 1);
							mDialog.dismiss();
						}
					});
			((Button) mDialog.findViewById(R.id.no_btn))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							mDialog.dismiss();
						}
					});
			mDialog.show();

		} else {
			((ImageView) views[mCurrentPosition]
					.findViewById(R.id.bookmark_iv))
					.setImageResource(R.drawable.bookmarkbtnoff);
			((ImageView) views[mCurrentPosition]
					.findViewById(R.id.bookmark_iv))
					.setTag(R.drawable.bookmarkbtnoff);
			// Flag 0 marks the story as no longer bookmarked.
			DBManager.setBookmarkedNews(getApplicationContext(),
					mRSSFeedEntityList.get(mCurrentPosition), 0);

		}

	}

	// admob ads view setting
	private void setAddView() {
		// Adds a banner ad to the imageView1 layout and hides progressBar1 once an ad arrives.
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.imageView1);
		final ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		mLayout.addView(adView);
		AdRequest adrequest = new AdRequest();
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registers this device's id as a test device on the ad request.
		adrequest.addTestDevice(tManager.getDeviceId());
		adView.loadAd(adrequest);

		adView.setAdListener(new AdListener() {

			public void onDismissScreen(Ad arg0) {

			}

			public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
			}

			public void onLeaveApplication(Ad arg0) {

			}

			public void onPresentScreen(Ad arg0) {

			}

			// The spinner hides only when an ad is received; a failed load leaves it showing.
			public void onReceiveAd(Ad arg0) {
				progressBar1.setVisibility(View.GONE);
			}

		});
	}

	// run when activity is resuming
	@Override
	protected void onResume() {
		super.onResume();
		// With no saved theme, RED is written to preferences so later screens read the same value.
		if (getThemeColor().equalsIgnoreCase("NOTHING")) {
			setThemeColor("RED");
			themeColor = "RED";
		} else {
			themeColor = getThemeColor();
		}

		setUI();// method call for set user interface elements

		// New clients are made on each resume, and the Twitter login listener is attached again
		// every time.
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		mTwitter = new TwitterApp(this, twitter_consumer_key,
				twitter_secret_key);

		mTwitter.setListener(mTwLoginDialogListener);

		// The stored Facebook token is loaded only once a login has been recorded by CheckFBLogin.
		if (getFBLoginStatus() == true) {
			restoreCredentials(facebook);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// method to set user interface elements
	private void setUI() {

		// Picks the top bar, page background and settings button drawables for the theme name,
		// ignoring case; an unknown name leaves the layout's defaults.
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

	/**
	 * A post_id in the result marks a real post; every outcome closes this screen.
	 */
	class WallPostDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			String postId = values.getString("post_id");
			if (postId != null) {
				showToast("Message posted to your facebook wall!");
			} else {
				showToast("Wall post cancelled!");
			}
			finish();
		}

		public void onFacebookError(FacebookError e) {
			showToast("Failed to post to wall!");
			e.printStackTrace();
			finish();
		}

		public void onError(DialogError e) {
			showToast("Failed to post to wall!");
			e.printStackTrace();
			finish();
		}

		public void onCancel() {
			showToast("Wall post cancelled!");
			finish();
		}
	}

	/**
	 * Writes the theme name to the CURRENT_COLOR_THEME file, which getThemeColor reads back.
	 */
	private void setThemeColor(String color) {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putString("CURRENT_COLOR", color);
		prefEditor.commit();
	}

	/**
	 * "NOTHING" means no theme was ever saved; onResume replaces it with RED.
	 */
	private String getThemeColor() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"CURRENT_COLOR_THEME", Context.MODE_PRIVATE);
		return mSharedPrefforType.getString("CURRENT_COLOR", "NOTHING");
	}

	/**
	 * The two login flags share the Check_Login preferences file and default to false.
	 */
	private boolean getFBLoginStatus() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"Check_Login", Context.MODE_PRIVATE);
		return mSharedPrefforType.getBoolean("FBLogin_Status", false);
	}

	private boolean getTwitterLoginStatus() {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"Check_Login", Context.MODE_PRIVATE);
		return mSharedPrefforType.getBoolean("TwLogin_Status", false);
	}

	// show toast
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}


	/**
	 * Set to true before each tweet from the Twitter button.
	 */
	private boolean postToTwitter = false;

	/**
	 * Writes the bitmap as PNG at quality 100 into a "Viewer" folder on external storage,
	 * overwriting any file of the same name. It returns null when the bitmap is null, storage
	 * can't be written or any step throws.
	 */
	public static File saveImageToSDCard(Bitmap b, String appendFileName) {
		File imageFile = null;
		if (b != null) {
			try {
				File externalStorageDirectory = Environment
						.getExternalStorageDirectory();
				// When storage can't be written, imageFile is still null, so the return after the
				// log message gives null.
				if (externalStorageDirectory.canWrite()) {
					File viewerDirFile = new File(externalStorageDirectory, "Viewer");
					viewerDirFile.mkdirs();

					imageFile = new File(viewerDirFile,
							mPrependFileName + appendFileName + ".png");
					FileOutputStream fos = new FileOutputStream(imageFile);
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} else {
					Log.e("MyNewsDesc",
							"IOUtility - Cannot write to SD Card");
				}
				return imageFile;
			} catch (Exception ex) {
				Log.e("MyNewsDesc", "IOUtility - Error - " + ex);
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Save the facebook credentials
	 * 
	 * @param facebook
	 */
	public boolean saveCredentials(Facebook facebook) {
		// Stores the token and its expiry in the KEY file; the result is whether the commit
		// succeeded.
		Editor editor = this
				.getApplicationContext()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Sets the flag that makes onResume restore the Facebook token and lets the button post
	 * without logging in again.
	 */
	private void CheckFBLogin(boolean checkStatus) {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"Check_Login", Context.MODE_PRIVATE);
		Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putBoolean("FBLogin_Status", checkStatus);
		prefEditor.commit();
	}

	/**
	 * Sets the flag that, together with the client's token, lets the Twitter button post directly.
	 */
	private void CheckTwitterLogin(boolean checkStatus) {
		SharedPreferences mSharedPrefforType = getSharedPreferences(
				"Check_Login", Context.MODE_PRIVATE);
		Editor prefEditor = mSharedPrefforType.edit();
		prefEditor.putBoolean("TwLogin_Status", checkStatus);
		prefEditor.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on to the Facebook client, which needs them to finish an authorization
		// started through another activity.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Same outcome as the inline listener in loginFb: save credentials, set the flag, post, or
	 * toast and close on failure.
	 */
	class LoginDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			saveCredentials(facebook);

			if (getFBLoginStatus() == false) {
				CheckFBLogin(true);
			}
			postToWall("My World NEWS");

		}

		public void onFacebookError(FacebookError e) {
			showToast("Authentication with Facebook failed!");
			finish();
		}

		public void onError(DialogError e) {
			showToast("Authentication with Facebook failed!");
			finish();
		}

		public void onCancel() {
			showToast("Authentication with Facebook cancelled!");
			finish();
		}
	}

	// AsyncTask for tweet posting
	private class TweetPosting extends AsyncTask<String, Void, String> {
		/**
		 * Shows a non-cancellable progress dialog while the tweet is sent, then dismisses it in
		 * onPostExecute.
		 */
		ProgressDialog mLoadingBar = new ProgressDialog(MyNewsDesc.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingBar.setMessage("Tweet Posting...");
			mLoadingBar.setCancelable(false);
			mLoadingBar.show();
		}

		@Override
		protected String doInBackground(String... params) {
			int what = 0;

			try {
				// Tweet text is the given title, a space, then the current story's link, shortened
				// when possible.
				mTwitter.updateStatus(params[0]
						+ " "
						+ getshortenUrl(mRSSFeedEntityList
								.get(mCurrentPosition).getLink()
								.replace("@@", "'").trim()));
			} catch (Exception e) {
				what = 1;
			}

			// Outcome goes through mHandler (0 success, 1 failure), so the toast appears on the
			// main thread.
			mHandler.sendMessage(mHandler.obtainMessage(what));

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mLoadingBar.dismiss();
		}
	}

	// Twitter handler
	private Handler mHandler = new Handler() {
		// Made when the activity is built, so its messages, including those from TweetPosting and
		// the posting thread, show their toast on the main thread.
		@Override
		public void handleMessage(Message msg) {
			String text = "";
			if (msg.what == 0) {
				text = "Posted to Twitter";
			} else {
				text = "Post to Twitter failed";

			}
			Toast.makeText(MyNewsDesc.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	// Twitter Login Dialog Listener
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		public void onComplete(String value) {

			String username = mTwitter.getUsername();

			// An empty username is shown as "No Name" in the toast.
			username = (username.equals("")) ? "No Name" : username;

			// Recording the login lets later taps on the Twitter button post directly.
			if (getTwitterLoginStatus() == false) {
				CheckTwitterLogin(true);
			}
			Toast.makeText(MyNewsDesc.this,
					"Connected to Twitter as " + username, Toast.LENGTH_SHORT)
					.show();

			// Once connected, the current story's title is tweeted at once, so the user's original
			// tap still results in a post.
			String tweetmessage = mRSSFeedEntityList.get(mCurrentPosition)
					.getTitle().replace("@@", "'").trim();

			TweetPosting tweetPosting = new TweetPosting();
			tweetPosting.execute(tweetmessage);

		}

		@Override
		public void onError(String value) {
			// Resets the Twitter client's access token before reporting the failed connection.
			mTwitter.resetAccessToken();
			Toast.makeText(MyNewsDesc.this, "Twitter connection failed",
					Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * Opens the current story's full link in Subscriptions and marks that it came from this
	 * screen.
	 */
	OnClickListener newsDescriptionPage = new OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MyNewsDesc.this, Subscriptions.class)
					.putExtra(
							"WEBVIEW_URL",
							mRSSFeedEntityList.get(mCurrentPosition).getLink()
									.trim())
					.putExtra("isLauncedFromNewsDesc", true));

		}
	};

}
