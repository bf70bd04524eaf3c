/*
 * Keeps a news reader's local data in the SQLite database NewsAppDB: a catalogue of countries and
 * their publication feeds with a subscription flag, saved articles keyed by link, and recently
 * fetched feed items keyed by link. Each method except insertIntoDb opens the database into the
 * shared static handle, runs its SQL and closes it again, so createDB must run first to make the
 * three tables. The catalogue comes in through setData and is read back by country, by search
 * prefix or by subscription. Items downloaded for a publication go through sendPubData into
 * PublicationsData, which getPubData reads newest first and deletePubDataFiveDaysAgo trims.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.entity.RSSEntity;
import com.entity.RSSFeedEntity;
import com.entity.tempEntity;
import com.helper.TimeCheck;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DBManager
{
	private static DBManager dbInstance;

	// Every call opens and closes this one handle while the UI thread and the download tasks use the
	// database at the same time, so the calls are synchronized.
	private static SQLiteDatabase db;

	/**
	 * No instances are made; all state and behaviour are static.
	 */
	private DBManager()
	{
	}

	/**
	 * Tables are created only when absent, so calling this on every start keeps existing rows; a
	 * failure is swallowed, and the read methods then return empty results because they catch the
	 * same exception type.
	 */
	public static synchronized void createDB(Context context)
	{

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			// CREATE TABLE, If not existed
			db.execSQL("CREATE TABLE IF NOT EXISTS CountryInfo (id INTEGER PRIMARY KEY , CountryName VARCHAR, PublicationName VARCHAR, RSSLink VARCHAR, PublicationThumb VARCHAR, CountryFlagThumb VARCHAR, PublicationURL VARCHAR, Subscription INTEGER);");
			// BookmarkLink is the key, so one row exists per article link, which is why
			// setBookmarkedNews deletes before it inserts.
			db.execSQL("CREATE TABLE IF NOT EXISTS BookmarkTable(BookmarkLink VARCHAR PRIMARY KEY , Title VARCHAR, Author VARCHAR, Category VARCHAR, Description VARCHAR, Date VARCHAR, PublicationName VARCHAR, Bookmarked INTEGER);");
			// PubLink is the key, so storing a link twice fails and sendPubData skips that item;
			// PublicationDate holds a millisecond number, so date cutoffs compare numerically.
			db.execSQL("CREATE TABLE IF NOT EXISTS PublicationsData (PubLink VARCHAR PRIMARY KEY , Title VARCHAR, Author VARCHAR, Category VARCHAR, Description VARCHAR, PublicationDate LONG , PublicationName VARCHAR);");

			db.close();
		}
		catch (SQLException e)
		{

		}

	}

	/**
	 * Writes one CountryInfo row from seven strings in column order (id, country, publication, RSS
	 * link, publication thumb, flag thumb, publication URL), leaving Subscription null; it uses
	 * the shared handle as it stands and neither opens nor closes it.
	 */
	public static synchronized void insertIntoDb(Context context, ArrayList<String> data)
	{
		String query = "INSERT INTO CountryInfo(id, CountryName,  PublicationName, RSSLink , PublicationThumb,CountryFlagThumb,PublicationURL) Values (?,?,?,?,?,?,?);";

		db.execSQL(query, new Object[] { data.get(0), data.get(1), data.get(2), data.get(3),
				data.get(4), data.get(5), data.get(6) });

	}

	/**
	 * Replaces the whole catalogue, and every row is inserted with Subscription 0, so earlier
	 * subscriptions are reset.
	 */
	public static synchronized void setData(Context context, ArrayList<RSSEntity> mRSSEntityList)
	{
		db = context.openOrCreateDatabase("NewsAppDB",
				Context.MODE_PRIVATE, null);

		try
		{
			db.execSQL("Delete table CountryInfo");
		}
		catch (Exception e)
		{
		}

		try
		{
			// Clearing the rows rather than dropping the table keeps the definition made by
			// createDB.
			db.execSQL("DELETE FROM CountryInfo");

			for (int j = 0; j < mRSSEntityList.size(); j++)
			{
				String query = "INSERT INTO CountryInfo(id, CountryName ,  PublicationName , RSSLink , PublicationThumb , CountryFlagThumb  , PublicationURL , Subscription) Values (?,?,?,?,?,?,?,0);";
				// Upper-cases the first character and then trims, e.g. "india " becomes "India"; a
				// leading space is upper-cased unchanged and then trimmed away, so " india" stays
				// "india". The name must have at least one character.
				String countryName = (String.valueOf(mRSSEntityList
						.get(j).getCountryName().charAt(0))
						.toUpperCase()
						+ mRSSEntityList.get(j).getCountryName()
								.substring(1)).trim();
				db.execSQL(query, new Object[] {
						mRSSEntityList.get(j).getID(),
						countryName,
						mRSSEntityList.get(j).getPublicationName(),
						mRSSEntityList.get(j).getRSSLink(),
						mRSSEntityList.get(j).getPublicationThumb(),
						mRSSEntityList.get(j).getCountryFlagThumb().trim(),
						mRSSEntityList.get(j).getPublicationURL() });
			}
			db.close();
		} catch (SQLException e)
		{

		}

	}

	/**
	 * Returns distinct countries with their flags, keyed 0, 1, 2… in row order. An empty search
	 * lists all of them sorted by name, otherwise a prefix LIKE match is used, e.g. "in" becomes
	 * "in%" and matches India and Indonesia. searchedText must not be null.
	 */
	public static synchronized HashMap<Integer, tempEntity> getCountryandFlag(
			Context context, String searchedText)
	{
		HashMap<Integer, tempEntity> mCountryList = new HashMap<Integer, tempEntity>();
		ArrayList<String> mTempList = new ArrayList<String>();
		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);
			String query;
			String[] args;

			if (searchedText.length() == 0)
			{
				query = "Select distinct CountryName, CountryFlagThumb from CountryInfo ORDER BY CountryName";
				args = null;
			}
			else
			{
				query = "Select distinct CountryName , CountryFlagThumb from CountryInfo where CountryName like ?;";
				args = new String[] { searchedText + "%" };
			}

			Cursor cursor = db.rawQuery(query, args);
			cursor.moveToFirst();
			int countr = 0;

			// On an empty result moveToFirst fails, isFirst is false and the loop is skipped, so
			// the map comes back empty.
			if (cursor != null && cursor.isFirst())
			{
				do
				{
					tempEntity mtempEntity = new tempEntity();

					mtempEntity.setCountryName(cursor.getString(0).trim());
					mtempEntity.setCountryFlag(cursor.getString(1).trim());

					// DISTINCT applies to name and flag together, so a country stored with two
					// flag URLs would appear twice; this check keeps the first pair per name and
					// drops blank names, and countr advances only on add, so the keys stay
					// contiguous.
					if (!mTempList.contains(mtempEntity.getCountryName())
							&& mtempEntity.getCountryName().length() != 0)
					{
						mCountryList.put(countr, mtempEntity);
						countr++;
						mTempList.add(mtempEntity.getCountryName());
					}

				} while (cursor.moveToNext());

			}
			cursor.close();
			db.close();

		}

		catch (SQLException e)
		{
		}

		return mCountryList;
	}

	/**
	 * Scans every catalogue row and keeps those whose country matches ignoring case and outer
	 * spaces, keyed 0..n-1. Column indexes follow the CountryInfo create order, from 0 (id) to 7
	 * (Subscription).
	 */
	public static synchronized HashMap<Integer, RSSEntity> getPublicationData(
			Context context, String countryName)
	{
		HashMap<Integer, RSSEntity> mPubMap = new HashMap<Integer, RSSEntity>();

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Select * from CountryInfo";

			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			int countr = 0;
			if (cursor != null && cursor.isFirst())
			{
				do
				{
					// The match is done in Java so that trimming and case folding apply to both
					// the stored name and the argument.
					if (cursor.getString(1).trim()
							.equalsIgnoreCase(countryName.trim()))
					{
						RSSEntity mRSSEntity = new RSSEntity();

						mRSSEntity.setID(cursor.getInt(0));
						mRSSEntity.setCountryName(countryName);
						mRSSEntity.setPublicationName(cursor.getString(2));
						mRSSEntity.setRSSLink(cursor.getString(3));
						mRSSEntity.setPublicationThumb(cursor.getString(4));
						mRSSEntity.setCountryFlagThumb(cursor.getString(5));
						mRSSEntity.setPublicationURL(cursor.getString(6));
						mRSSEntity.setSubscription(cursor.getInt(7));

						mPubMap.put(countr, mRSSEntity);
						countr++;
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		catch (SQLException e)
		{

		}

		return mPubMap;

	}

	/**
	 * The status is stored as given, and getSubscribedRSS treats only 1 as subscribed; the id is
	 * an int, so only digits reach the where clause.
	 */
	public static synchronized void setSubscription(Context context, int id,
			int status)
	{
		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			ContentValues cv = new ContentValues();
			cv.put("Subscription", status);
			db.update("CountryInfo", cv, "id=" + id, null);
			db.close();
		}

		catch (SQLException e)
		{
		}

	}

	/**
	 * Returns true only when a row for the link exists with Bookmarked 1. The link gets the same
	 * apostrophe-to-"@@" substitution used when saving, so it matches its stored form.
	 */
	public static synchronized boolean getBookmarkedNews(Context context, String mLink)
	{
		boolean isbookmarked = false;
		HashMap<Integer, RSSEntity> mPubMap = new HashMap<Integer, RSSEntity>();

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Select Bookmarked from BookmarkTable where BookmarkLink = ?";

			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(mLink).replace("'", "@@") });
			cursor.moveToFirst();

			// The count is checked before getInt because reading a value from an empty cursor
			// would throw.
			if (cursor.getCount() != 0)
			{
				if (cursor.getInt(0) == 1)
					isbookmarked = true;
				else
					isbookmarked = false;

				cursor.close();
				db.close();
			}
			else
			{
				cursor.close();
				db.close();
			}

		}

		catch (SQLException e)
		{

		}

		return isbookmarked;

	}

	/**
	 * Acts as an upsert: any row for the link is removed and a fresh one is inserted with status
	 * as Bookmarked, so 0 keeps the row but hides it from getBookmarkedData. Every field has
	 * apostrophes replaced except the publication name.
	 */
	public static synchronized void setBookmarkedNews(Context context,
			RSSFeedEntity mFeedEntity, int status)
	{
		try
		{		
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			// A failed delete is ignored so that the insert is still tried.
			try
			{
				String query = "Delete from BookmarkTable where BookmarkLink = ?";

				db.execSQL(query, new Object[] { mFeedEntity.getLink().replace("'", "@@") });
			} catch (SQLException e)
			{

			}

			String query = "INSERT INTO BookmarkTable(BookmarkLink , Title ,  Author , Category , Description , Date , PublicationName , Bookmarked) Values (?,?,?,?,?,?,?,?);";

			db.execSQL(query, new Object[] {
					mFeedEntity.getLink().replace("'", "@@"),
					mFeedEntity.getTitle().replace("'", "@@"),
					mFeedEntity.getAuthor().replace("'", "@@"),
					mFeedEntity.getCategory().replace("'", "@@"),
					mFeedEntity.getdescription().replace("'", "@@"),
					mFeedEntity.getpubdate().replace("'", "@@"),
					mFeedEntity.getPubName(), status });
			db.close();
		}

		catch (SQLException e)
		{

		}

	}

	/**
	 * Rows written by insertIntoDb have a null Subscription, and NULL = 1 is not true in SQL, so
	 * those rows are never returned.
	 */
	public static synchronized ArrayList<RSSEntity> getSubscribedRSS(
			Context context)
	{
		ArrayList<RSSEntity> mList = new ArrayList<RSSEntity>();

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Select * from CountryInfo where Subscription = 1";

			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			if (cursor != null && cursor.isFirst())
			{
				do
				{

					RSSEntity mRSSEntity = new RSSEntity();

					mRSSEntity.setID(cursor.getInt(0));
					mRSSEntity.setCountryName(cursor.getString(1));
					mRSSEntity.setPublicationName(cursor.getString(2));
					mRSSEntity.setRSSLink(cursor.getString(3));
					mRSSEntity.setPublicationThumb(cursor.getString(4));
					mRSSEntity.setCountryFlagThumb(cursor.getString(5));
					mRSSEntity.setPublicationURL(cursor.getString(6));
					mRSSEntity.setSubscription(cursor.getInt(7));

					mList.add(mRSSEntity);

				}

				while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		catch (SQLException e)
		{

		}

		return mList;
	}

	/**
	 * Stores only items dated within the last five days. The cutoff is 1000*60*60*24*5 =
	 * 432,000,000 ms before now, e.g. now 1,000,000,000,000 gives 999,568,000,000. The value from
	 * TimeCheck.getSeconds is compared against that and is stored as PublicationDate.
	 */
	public static synchronized void sendPubData(Context context,
			ArrayList<RSSFeedEntity> mRSSFeedEntityList, String pubName)
			throws ParseException
	{
		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

		} catch (Exception e)
		{
		}

		try
		{
			for (int j = 0; j < mRSSFeedEntityList.size(); j++)
			{
				try
				{
					// An item with a null date or field throws NullPointerException inside this
					// loop body, so only that item is skipped.
					long sec = TimeCheck.getSeconds(mRSSFeedEntityList.get(j)
							.getpubdate().trim());

					if (sec > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 5))
					{
						String query = "INSERT INTO PublicationsData(PubLink , Title ,  Author , Category , Description , PublicationDate , PublicationName) Values (?,?,?,?,?,?,?);";

						db.execSQL(query, new Object[] {
								mRSSFeedEntityList.get(j).getLink()
										.replace("'", "@@"),
								mRSSFeedEntityList.get(j).getTitle()
										.replace("'", "@@"),
								mRSSFeedEntityList.get(j).getAuthor()
										.replace("'", "@@"),
								mRSSFeedEntityList.get(j).getCategory()
										.replace("'", "@@"),
								mRSSFeedEntityList.get(j).getdescription()
										.replace("'", "@@"),
								sec,
								pubName.replace("'", "@@") });
					}
				} catch (NullPointerException e)
				{
				} catch (SQLException e)
				{
					// A link already stored is skipped, and the other items are still saved.
				}

			}
			db.close();
		} catch (SQLException e)
		{
		}

	}

	/**
	 * Removes every stored item whose publication name equals pubName exactly.
	 */
	public static synchronized void deletePubData(Context context, String pubName)
	{
		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Delete from PublicationsData where PublicationName = ?";

			db.execSQL(query, new Object[] { pubName });
			db.close();

		} catch (Exception e)
		{
		}
	}

	/**
	 * Returns all stored items, newest first. getString(5) gives the stored number as text, so
	 * pubdate holds the millisecond value, not the feed's date string, and text fields still
	 * contain "@@" where apostrophes were.
	 */
	public static synchronized ArrayList<RSSFeedEntity> getPubData(Context context)
	{
		ArrayList<RSSFeedEntity> mList = new ArrayList<RSSFeedEntity>();

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Select * from PublicationsData order by PublicationDate DESC";

			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			if (cursor != null && cursor.isFirst())
			{
				do
				{

					RSSFeedEntity mRSSFeedEntity = new RSSFeedEntity();

					mRSSFeedEntity.setLink(cursor.getString(0));
					mRSSFeedEntity.setTitle(cursor.getString(1));
					mRSSFeedEntity.setAuthor(cursor.getString(2));
					mRSSFeedEntity.setCategory(cursor.getString(3));
					mRSSFeedEntity.setDescription(cursor.getString(4));
					mRSSFeedEntity.setPubdate(cursor.getString(5));
					mRSSFeedEntity.setPubName(cursor.getString(6));

					mList.add(mRSSFeedEntity);

				}

				while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		catch (SQLException e)
		{

		}

		return mList;
	}

	/**
	 * Unlike getPubData, the Date column here holds the item's original date text with the "@@"
	 * substitution.
	 */
	public static synchronized ArrayList<RSSFeedEntity> getBookmarkedData(
			Context context)
	{
		ArrayList<RSSFeedEntity> mList = new ArrayList<RSSFeedEntity>();

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Select * from BookmarkTable where Bookmarked = 1";

			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			if (cursor != null && cursor.isFirst())
			{
				do
				{

					RSSFeedEntity mRSSFeedEntity = new RSSFeedEntity();

					mRSSFeedEntity.setLink(cursor.getString(0));
					mRSSFeedEntity.setTitle(cursor.getString(1));
					mRSSFeedEntity.setAuthor(cursor.getString(2));
					mRSSFeedEntity.setCategory(cursor.getString(3));
					mRSSFeedEntity.setDescription(cursor.getString(4));
					mRSSFeedEntity.setPubdate(cursor.getString(5));
					mRSSFeedEntity.setPubName(cursor.getString(6));

					mList.add(mRSSFeedEntity);

				}

				while (cursor.moveToNext());

			}

			cursor.close();
			db.close();
		}

		catch (SQLException e)
		{

		}

		return mList;
	}

	public static synchronized void deletePubDataFiveDaysAgo(Context context)
	{

		Date date = new Date();
		date.setTime(System.currentTimeMillis()
				- (1000 * 60 * 60 * 24 * 5));

		@SuppressWarnings("unused")
		SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");

		// 432,000,000 fits in an int, so the product is computed without overflow before it is
		// subtracted from the long time; the result is written into the SQL as a plain numeral.
		long time = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 5);

		try
		{
			db = context.openOrCreateDatabase("NewsAppDB",
					Context.MODE_PRIVATE, null);

			String query = "Delete from PublicationsData where PublicationDate < "
					+ time;
			db.execSQL(query);
			db.close();

		} catch (Exception e)
		{
		}
	}

}
