package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.tempEntity;
import com.helper.ImageLoader;
import com.org.myworldnews.R;

import java.util.HashMap;

/**
 * The Class CountryAdapter.
 */
public class CountryAdapter extends BaseAdapter
{
	
	/** The m country list. */
	private HashMap<Integer, tempEntity> mCountryList = new HashMap<Integer, tempEntity>();
		
	/** The context. */
	private Context context;
	
	/** The m inflater. */
	private LayoutInflater mInflater;
	
	/** The theme color. */
	private  String themeColor="";
	
	/**
	 * CountryAdapter Constructor.
	 *
	 * @param context
	 *            : The context the list is shown in.
	 * @param textViewResourceId
	 *            : not used
	 * @param countryLists
	 *            : Countries to display, keyed by row position.
	 * @param color
	 *            : Theme color name used for the row background.
	 */
	public CountryAdapter(Context context,int  textViewResourceId, HashMap<Integer, tempEntity> countryLists, String color)
	{
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		mCountryList = countryLists;
		themeColor = color;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is ignored, so no row view is ever
		// reused and the Holder lives only for this call.
		View vi = mInflater.inflate(R.layout.country_row, null);
		Holder lHolder = new Holder();
		lHolder.mCountryName= (TextView)vi.findViewById(R.id.country_tv);
		lHolder.mLayout= (RelativeLayout)vi.findViewById(R.id.countryrow_rl);
		// Theme names are matched case-insensitively; any other value, including an empty string,
		// leaves the layout's own background in place.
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
		// The map is looked up by row position, so it must hold every key from 0 to size()-1; a
		// missing key yields null and this line throws.
		lHolder.mCountryName.setText(mCountryList.get(position).getCountryName().trim());
		
		lHolder.mCountryFlag =(LinearLayout) vi.findViewById(R.id.countryflag_ll);
		// A separate ImageLoader is created for each row rather than shared across rows.
		ImageLoader mImageLoader = new ImageLoader(context);
		lHolder.mCountryFlagIv = (ImageView)vi.findViewById(R.id.countryflag_iv);
		// The flag source is stored as the view tag before loading starts, so it is set whenever
		// displayImage runs.
		lHolder.mCountryFlagIv.setTag(mCountryList.get(position).getCountryFlag());
		mImageLoader.displayImage(mCountryList.get(position).getCountryFlag(), lHolder.mCountryFlagIv,lHolder.mCountryFlag,(ProgressBar)vi.findViewById(R.id.progressBar1));

		
		return vi;
	}
	
	
	/**
	 * The Class Holder.
	 */
	class Holder
	{
		
		/** The m country name. */
		TextView mCountryName;
		
		/** The m country flag. */
		LinearLayout mCountryFlag;
		
		/** The m country flag iv. */
		ImageView mCountryFlagIv;
		
		/** The m layout. */
		RelativeLayout mLayout;
		
		
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		// The row count is the map size, not the highest key, so keys with gaps leave some
		// positions without an entry.
		return mCountryList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		// Items are not exposed through the adapter; callers must read the map they passed in.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		return 0;
	}
}
