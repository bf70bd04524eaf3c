/*
 * Shows the publications stored for the country named in the launching intent, themed in one of
 * six colours that are kept in shared preferences. Each resume re-reads the theme, restyles the
 * screen through setUI and rebuilds the list through setAdapter. The inner adapter draws one row
 * per publication and toggles its subscription in memory and in the database. Tapping a row's name
 * opens the Subscriptions screen, and the header buttons open Settings, MyNews and bookmarks.
 */
package com.org.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.DBManager;
import com.entity.RSSEntity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.org.myworldnews.R;

import java.util.HashMap;

public class PublicationListScreen extends Activity{

	/**
	 * Theme name read from preferences in onCreate and onResume; setUI reads it, and setAdapter
	 * passes it to the adapter.
	 */
	private String themeColor = "";
	
	private boolean flag = false;
	
	@Override
	public void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop, so analytics tracks the period this screen is
        // visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_publicationlist_screen);

		// getThemeColor returns the sentinel "NOTHING" when no theme is stored, so the first
		// launch stores and uses RED.
		if(getThemeColor().equalsIgnoreCase("NOTHING"))
		{
			setThemeColor("RED");
			themeColor = "RED";
		}
		else
		{
			themeColor = getThemeColor();
		}

		((Button)findViewById(R.id.settings_btn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() closes this screen after Settings opens, so Back from Settings does not
				// return here.
				startActivity(new Intent(PublicationListScreen.this,Settings.class));
				finish();
			}
		});
		
		((ImageView)findViewById(R.id.mynewslinebtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// CLEAR_TOP removes any activities above an existing MyNews instance; this screen
				// is not finished here, unlike the other two buttons.
				startActivity(new Intent(PublicationListScreen.this,MyNews.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			}
		});
		
		((ImageView)findViewById(R.id.bookmarkbtn)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PublicationListScreen.this,BookmarkNewsListScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();

			}
		});

		
	}//end of method
	
	@Override
	protected void onResume() {
		super.onResume();

		// onCreate has already stored RED when the preference was missing, so this GREEN default
		// applies only if the preference is still absent at resume.
		if(getThemeColor().equalsIgnoreCase("NOTHING"))
		{
			setThemeColor("GREEN");
			themeColor = "GREEN";
		}
		else
		{
			themeColor = getThemeColor();
		}
		
		// Both run on every resume, so theme or subscription changes made on other screens show
		// when the user returns.
		setUI();
		setAdapter();

	}//end of method
	
	/**
	 * @method setAdapter
	 * @return void
	 * @purpose Set the Publication Adapter with data
	 */
	private void setAdapter()
	{
		// The empty map is replaced at once by the query result. Appending "" turns a missing
		// COUNTRY_NAME extra into the string "null" instead of passing null.
		HashMap<Integer, RSSEntity> mPubMap = new HashMap<Integer, RSSEntity>();
		mPubMap = DBManager.getPublicationData(PublicationListScreen.this,getIntent().getStringExtra("COUNTRY_NAME")+"");
		
		((ListView)findViewById(R.id.publication_lv)).setAdapter(new PublicationListAdapter(PublicationListScreen.this,R.layout.country_row,mPubMap,themeColor));

	}//end of method
	
	/**
	 * @method setUI
	 * @return void
	 * @purpose to apply the color theme to the UI components
	 */
	private void setUI()
	{

		// Names match case-insensitively; any value outside these six leaves the layout's default
		// backgrounds in place.
		if(themeColor.equalsIgnoreCase("GREEN"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.bargreen);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bggreen);
			
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtngreen);
		}
		else if(themeColor.equalsIgnoreCase("RED"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barmaroon);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgred);
			
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnmaroon);

		}
		else if(themeColor.equalsIgnoreCase("ORANGE"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barorange);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgorange);
			
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnorange);

		}
		else if(themeColor.equalsIgnoreCase("PURPLE"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpurple);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgpurple);
		
			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpurple);

		}
		else if(themeColor.equalsIgnoreCase("PINK"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barpink);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgpink);

			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnpink);

		}
		else if(themeColor.equalsIgnoreCase("BLUE"))
		{
			((RelativeLayout)findViewById(R.id.topbar_rl)).setBackgroundResource(R.drawable.barblue);;
			((RelativeLayout)findViewById(R.id.publicationlistouter_rl)).setBackgroundResource(R.drawable.bgblue);

			((Button)findViewById(R.id.settings_btn)).setBackgroundResource(R.drawable.settingbtnblue);

		}
		
	}//end of method
	
	/**
	 * @method setThemeColor
	 * @return void
	 * @purpose to store the current color theme
	 */
	private void setThemeColor(String type)
	{
		// commit() writes synchronously, so the next getThemeColor call in this activity sees the
		// new value.
		SharedPreferences mSharedPrefforType = getSharedPreferences("CURRENT_COLOR_THEME", MODE_PRIVATE);
		SharedPreferences.Editor  prefEditor = mSharedPrefforType.edit();
		prefEditor.putString("CURRENT_COLOR",type);
		prefEditor.commit();

	}//end of method
	
	/**
	 * @method getThemeColor
	 * @return String
	 * @purpose to get the current color theme
	 */
	private String getThemeColor()
	{
		// "NOTHING" is the sentinel callers test for; it is returned whenever the CURRENT_COLOR
		// key is unset.
		return getSharedPreferences("CURRENT_COLOR_THEME", MODE_PRIVATE).getString("CURRENT_COLOR","NOTHING");
	}//end of method
	
	/**
	 * Uses the map's keys as list positions: getCount is the map size, and getView looks rows up
	 * with get(position), so keys must be 0 to size-1. A gap makes get return null and getView
	 * throw.
	 */
	public class PublicationListAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater mInflater;
		private HashMap<Integer, RSSEntity> mPubMap = new HashMap<Integer, RSSEntity>();
		private String themeColor = "";
		
		public PublicationListAdapter(Context context, int textViewResourceId, HashMap<Integer, RSSEntity> mPubMap, String theme) {
			this.context  = context;
            mInflater = LayoutInflater.from(this.context);
    		this.mPubMap = mPubMap;
    		this.themeColor = theme;
        }
		
		 class Holder 
		 {
			 TextView mName ;
			 LinearLayout mPlus;
			 RelativeLayout mLayout;
	     }

		
		
		@Override
		public int getCount() {
			return mPubMap.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so no state carries
			// over between rows.
			convertView = mInflater.inflate(R.layout.country_row, null);
            final Holder lHolder = new Holder();
            
			lHolder.mName = (TextView) convertView.findViewById(R.id.country_tv);
			lHolder.mLayout = (RelativeLayout) convertView.findViewById(R.id.countryrow_rl);

			// Uses the same six theme names as setUI; any other name keeps the row layout's own
			// background.
			if(themeColor.equalsIgnoreCase("GREEN"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedgreen);
			}
			else if(themeColor.equalsIgnoreCase("RED"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedmaroon);

			}
			else if(themeColor.equalsIgnoreCase("ORANGE"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedorange);

			}
			else if(themeColor.equalsIgnoreCase("PURPLE"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedpurple);

			}
			else if(themeColor.equalsIgnoreCase("PINK"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedpink);
			}
			else if(themeColor.equalsIgnoreCase("BLUE"))
			{
				lHolder.mLayout.setBackgroundResource(R.drawable.rowselectedblue);
			}
			
			// The entity at this position must exist and have a non-null name; trim() removes
			// surrounding whitespace before display.
			lHolder.mName.setText(mPubMap.get(position).getPublicationName().trim());

			//change the plus icon
			lHolder.mPlus = (LinearLayout) convertView.findViewById(R.id.countryflag_ll);
			// The row layout's progress bar is taken out, so the container shows only the add or
			// remove background.
			lHolder.mPlus.removeView(convertView.findViewById(R.id.progressBar1));
			// A subscription of 0 shows the add icon, and any other value shows remove. The tag
			// stores the drawable id, and the click handler below reads it as the row's current
			// state.
			if(mPubMap.get(position).getSubscription().intValue() == 0)
			{
				lHolder.mPlus.setBackgroundResource(R.drawable.add);
				lHolder.mPlus.setTag(R.drawable.add);
			}
			else{
				lHolder.mPlus.setBackgroundResource(R.drawable.remove);
				lHolder.mPlus.setTag(R.drawable.remove);
			}
			
			lHolder.mPlus.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Subscribing needs no confirmation. The entity and the database are both set
					// to 1, so the row and later queries agree.
					if(((Integer)lHolder.mPlus.getTag()).intValue() == R.drawable.add)
					{
						lHolder.mPlus.setBackgroundResource(R.drawable.remove);
						lHolder.mPlus.setTag(R.drawable.remove);
						mPubMap.get(position).setSubscription(1);
						DBManager.setSubscription(PublicationListScreen.this.getApplicationContext(), mPubMap.get(position).getID(), 1);
						
					}
					else if(((Integer)lHolder.mPlus.getTag()).intValue() == R.drawable.remove)
					{
						
						// Unsubscribing goes through a confirmation dialog, and nothing changes
						// until the yes button is pressed.
						final Dialog deleteDialog = new Dialog(PublicationListScreen.this);
						
						deleteDialog.setContentView(R.layout.dialog_delete);
						
						((TextView)deleteDialog.findViewById(R.id.dialogtext_tv)).setText("Do you want to delete this subscription?");

						deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						
						((LinearLayout)deleteDialog.findViewById(R.id.dialog_ll)).setBackgroundResource(R.drawable.popimage);
						
						((Button)deleteDialog.findViewById(R.id.yes_btn)).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								lHolder.mPlus.setBackgroundResource(R.drawable.add);
								lHolder.mPlus.setTag(R.drawable.add);
								// Order: switch the icon and tag, clear the in-memory flag,
								// persist 0 by ID, then delete the stored data for this
								// publication name.
								mPubMap.get(position).setSubscription(0);

								DBManager.setSubscription(PublicationListScreen.this.getApplicationContext(), mPubMap.get(position).getID(), 0);
								DBManager.deletePubData(PublicationListScreen.this,mPubMap.get(position).getPublicationName());
								deleteDialog.dismiss();
								
							}
						});

						((Button)deleteDialog.findViewById(R.id.no_btn)).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// Dismisses the dialog without changing the icon, the tag or the
								// database.
								deleteDialog.dismiss();
							}
						});

						deleteDialog.show();
						
					}
				}
			});
			
			lHolder.mName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the trimmed URL, the current tag (the add or remove drawable id) and
					// the entity's ID to Subscriptions.
					startActivity(new Intent(PublicationListScreen.this,Subscriptions.class).putExtra("WEBVIEW_URL", mPubMap.get(position).getPublicationURL().trim())
							.putExtra("ADDTAG", ((Integer)lHolder.mPlus.getTag()))
							.putExtra("ADDID", mPubMap.get(position).getID()));
					
				}
			});
			
			return convertView;
		}

		
	}
	
	/**
	 * Adds a banner AdView into the imageView1 container and hides progressBar1 once an ad has
	 * been received.
	 */
	private void setAddView() {
		


		LinearLayout layout = (LinearLayout)findViewById(R.id.imageView1);


		final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		layout.addView(adView);


		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();

		// Add device number for test
		TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Registers this device as a test device by its telephony device id before the request is
		// loaded.
		request.addTestDevice(tManager.getDeviceId());


		adView.loadAd(request);

		// onReceiveAd is the only callback that acts. If no ad arrives, the progress bar stays
		// visible.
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


}//end of class
