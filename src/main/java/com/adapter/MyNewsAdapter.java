package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.RSSFeedEntity;
import com.org.myworldnews.R;

import java.util.ArrayList;

/**
 * The Class MyNewsAdapter display NEWS data elements in list view .
 */
public class MyNewsAdapter extends BaseAdapter
{
	
	/** The m inflater. */
	private LayoutInflater mInflater;
	
	/** The m rss feed entity list. */
	ArrayList<RSSFeedEntity> mRSSFeedEntityList = new ArrayList<RSSFeedEntity>();
	
	/** The context. */
	private Context context;

	/** The theme color. */
	private String themeColor = "";
	
	/**
	 * Instantiates a new my news adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param objects the objects
	 * @param theme the theme
	 */
	public MyNewsAdapter(Context context, int textViewResourceId, ArrayList<RSSFeedEntity> objects,String theme) 
	{
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		mRSSFeedEntityList = objects;
		themeColor= theme;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder lHolder = null;
		// a fresh row is inflated every time, convertView is not reused
		View vi = LayoutInflater.from(context).inflate(R.layout.mynews_row, null);
		lHolder = new Holder();
		lHolder.mNews = (TextView)vi.findViewById(R.id.newshead_tv);
		lHolder.mNewsSite = (TextView)vi.findViewById(R.id.newspapr_tv);
		lHolder.mTime= (TextView)vi.findViewById(R.id.agotime_tv);
		lHolder.mLayout = (RelativeLayout)vi.findViewById(R.id.mynewsouter_rl);
		if(themeColor.equalsIgnoreCase("GREEN"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellgreen);
		}
		else if(themeColor.equalsIgnoreCase("RED"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellred);
		}
		else if(themeColor.equalsIgnoreCase("ORANGE"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellorange);
		}
		else if(themeColor.equalsIgnoreCase("PURPLE"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellpurple);
		}
		else if(themeColor.equalsIgnoreCase("PINK"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellpink);
		}
		else if(themeColor.equalsIgnoreCase("BLUE"))
		{
			lHolder.mLayout.setBackgroundResource(R.drawable.cellblue);
		}
		
		// The title is trimmed and "@@" is turned into an apostrophe before it is measured, so the
		// 50-character limit applies to the text as shown.
		if (mRSSFeedEntityList.get(position).getTitle().trim().replace("@@", "'").length() > 50)
		{
			// Titles over 50 characters are cut to their first 50 and "..." is added, so a
			// 60-character title shows as 53 characters.
			lHolder.mNews.setText(mRSSFeedEntityList.get(position).getTitle().trim().replace("@@", "'").substring(0, 50)+"...");
		}
		else
		{
			lHolder.mNews.setText(mRSSFeedEntityList.get(position).getTitle().trim().replace("@@", "'"));
		}
		lHolder.mNewsSite.setText(mRSSFeedEntityList.get(position).getPubName());
		
		// The publish date must be a string of epoch milliseconds; text that is not a number makes
		// parseLong throw from getView.
		String date = getTime(mRSSFeedEntityList.get(position).getpubdate());
		lHolder.mTime.setText(date);
		
		return vi;
	}

	/**
	 * The Class Holder.
	 */
	class Holder
	{
		
		/** The m news. */
		TextView mNews;
		
		/** The m news site. */
		TextView mNewsSite;
		
		/** The m time. */
		TextView mTime;
		
		/** The m plus. */
		LinearLayout mPlus;
		
		/** The m layout. */
		RelativeLayout mLayout;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		// A null list is caught here and reported as zero rows instead of throwing.
		int count = 0;
		try
		{
			count = mRSSFeedEntityList.size();
		}
		catch (Exception e)
		{
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Gets the time elapsed since the given timestamp as readable text.
	 *
	 * @param timestamp the timestamp in milliseconds
	 * @return the elapsed time, or "Unknown time" for a zero timestamp
	 */
	private String getTime(String timestamp)
	{
		String timeAgo = "Unknown time";
		// Only "0" takes the "Unknown time" path; null or text that is not a number throws
		// NumberFormatException to the caller.
		long mSeconds = Long.parseLong(timestamp);
		if (mSeconds != 0)
		{
			try
			{
				timeAgo = ((System.currentTimeMillis() - mSeconds) + "");
			}
			catch (Exception e)	{}
			
			// Subtracting two longs cannot throw, so for any nonzero input this branch always
			// runs.
			if (!timeAgo.equalsIgnoreCase("Unknown time"))
			{
				// The elapsed time is measured a second time and truncated to whole seconds; a
				// timestamp in the future gives a negative count.
				mSeconds = ((System.currentTimeMillis() - mSeconds) / 1000);
				// Only the largest whole unit is shown: 90061 seconds is 1 day, 7200 seconds is 2
				// hours, and 59 seconds is "59 secs".
				int days = (int) (mSeconds / (24 * 60 * 60));
				if (days == 0)
				{
					int hours = (int) (mSeconds / (60 * 60));
					if (hours == 0)
					{
						int mins = (int) mSeconds / 60;
						if (mins == 0)
						{
							timeAgo = mSeconds + " secs";
						}
						else if (mins == 1)
						{
							timeAgo = mins + " min";
						}
						else
						{
							timeAgo = mins + " mins";
						}

					}
					else
					{
						if (hours == 1)
						{
							timeAgo = hours + " hour";
						}
						else
						{
							timeAgo = hours + " hours";
						}
					}
				}
				else
				{
					if (days == 1)
					{
						timeAgo = days + " day";
					}
					else
					{
						timeAgo = days + " days";
					}

				}
			}
		}
		return timeAgo;
	}
}
