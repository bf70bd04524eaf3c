package com.melrerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.SimpleCursorLoader;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Inbox View - displays user messages
 */
public class Inbox extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private InboxCursorAdapter mAdapter;

	private boolean mOpenedFromNotification = false;

	/**
	 * Message loading process:
	 * 
	 * 1. Inflate the layout and link the ListView with the adapter.
	 * 
	 * 2. Init the loader that reads the messages from the database into the
	 *    ListView, and (unless opened from a notification) start an update
	 *    of the message data.
	 * 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// get the opened from notification flag
		Bundle bundle = getIntent().getExtras();
		// Launches without extras keep the default false, so the inbox behaves as opened normally
		// and starts an update.
		if (bundle != null) {
			mOpenedFromNotification = bundle.getBoolean("OPENED_FROM_NOTIFICATION");
		}
				
		// load the base layout
		LayoutInflater mInflater = getLayoutInflater();
		// Must run before setContentView, or the platform throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout layout = (RelativeLayout) mInflater.inflate(MelrerelManager.getResourceId("inbox_layout"), null);

		// set the title of the inbox and buttons
		setInboxTitle(layout);
		setButtons(layout);
		
		// show the inbox
		setContentView(layout);
		
		
		// link the ListView with the content of the Inbox AA
		mAdapter = new InboxCursorAdapter(this, null, true);
		ListView listView = (ListView) findViewById(MelrerelManager
				.getResourceId("inbox_list"));

		listView.setAdapter(mAdapter);
		
		// init the loader that will read the data from the database into the ListView
		getSupportLoaderManager().initLoader(0, null, this);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				view.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_pressed_backgound_color"));

				TextView title = (TextView) view.findViewById(MelrerelManager
						.getResourceId("inbox_message_title"));
				TextView description = (TextView) view
						.findViewById(MelrerelManager
								.getResourceId("inbox_message_description"));
				TextView date = (TextView) view.findViewById(MelrerelManager
						.getResourceId("inbox_message_date"));

				title.setTextColor(getResources().getColor(MelrerelManager
						.getResourceId("inbox_message_pressed_color")));
				description.setTextColor(getResources().getColor(
						MelrerelManager
								.getResourceId("inbox_message_content_pressed_color")));
				date.setTextColor(getResources().getColor(
						MelrerelManager
								.getResourceId("inbox_message_content_pressed_color")));

				openInboxItem(position);
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				showDeleteButton(view, position);
				return true;
			}
		});

		// process the data: download it (only when not opened from notification!), sync, etc
		if (!mOpenedFromNotification) {
			new Update().execute("Regular");
		}
	}

	public void openInboxItem(int position) {
		Cursor cursor = mAdapter.getCursor();
		// The position comes from the list and indexes the adapter's current cursor; this assumes
		// the cursor has not been swapped since the row was clicked.
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, InboxMessage.class);
		intent.putExtra("url",
				cursor.getString(cursor.getColumnIndex("link")));
		intent.putExtra("messageId",
				cursor.getLong(cursor.getColumnIndex("_id")));
		intent.putExtra("hasMessage", true);
		startActivity(intent);
	}

	private void showDeleteButton(View view, int position) {

		Button delete = (Button) view.findViewById(MelrerelManager
				.getResourceId("delete_button"));

		if (delete.getVisibility() == View.VISIBLE) {
			delete.setVisibility(View.GONE);
		} else {
			delete.setVisibility(View.VISIBLE);
			// The row position is stored on the button so deleteItem, wired as the button's click
			// handler, can find the message's _id.
			delete.setTag(position);
		}
	}

	public void deleteItem(View view) {

		Object tag = view.getTag();

		// A null tag means the button was shown without going through showDeleteButton, so there
		// is no row to delete; the button is still hidden below.
		if (tag == null) {
			Utils.Debug("Error: DELETE button was visible without information about the current row. Note: the DELETE Button visibility in the XML must be set to GONE by default");
		}

		else {
			int position = (Integer) tag;

			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			// The _id is narrowed to int because Delete takes an int; ids above Integer.MAX_VALUE
			// would wrap.
			int id = (int) cursor.getLong(cursor
					.getColumnIndex("_id"));

			Delete delete = new Delete();
			delete.execute(id);
		}

		view.setVisibility(View.GONE);
	}

	private void setInboxTitle(RelativeLayout layout) {

		TextView title = (TextView) layout.findViewById(MelrerelManager
				.getResourceId("inbox_title"));

		if (title != null) {
			String titleText = MelrerelManager.getInboxTitle();

			// An empty or null configured title leaves the layout's default text.
			if (null != titleText && !"".equals(titleText)) {
				title.setText(titleText);
			}
		}
	}

	private void setButtons(RelativeLayout layout) {
		RelativeLayout buttons = (RelativeLayout) layout.findViewById(MelrerelManager.getResourceId("inbox_buttons"));
		ImageView separator = (ImageView) layout.findViewById(MelrerelManager.getResourceId("separator"));

		if (buttons != null) {
			// The button bar is hidden only when both feedback and more-apps are off; when only
			// one is on, the bar stays at its layout gravity and no separator is shown.
			if (!MelrerelManager.isFeedbackEnabled() && !MelrerelManager.isMoreAppsEnabled()) {
				// make the buttons invisible:
				buttons.setVisibility(View.GONE);
			}
			else {
				buttons.setVisibility(View.VISIBLE);
				if (MelrerelManager.isFeedbackEnabled() && MelrerelManager.isMoreAppsEnabled()) {
					buttons.setGravity(Gravity.TOP | Gravity.LEFT);
					// make the separator visible (if there is one):
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// Each button's own visibility and click handler are set here whatever the bar's state; a
		// missing view id is skipped.
		setFeedbackButton(layout);
		setMoreAppsButton(layout);
	}

	private void setFeedbackButton(RelativeLayout layout) {

		View feedbackButton = layout.findViewById(MelrerelManager.getResourceId("feedback_button"));

		if (feedbackButton != null) {
			if (MelrerelManager.isFeedbackEnabled()) {
				feedbackButton.setVisibility(View.VISIBLE);
				feedbackButton
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View view) {
								((TextView) view)
										.setTextColor(getResources()
												.getColor(
														MelrerelManager
																.getResourceId("pressed")));
								openFeedback();
							}
						});
			} else {
				feedbackButton.setVisibility(View.GONE);
			}
		}
	}

	private void setMoreAppsButton(RelativeLayout layout) {

		View moreAppsButton = layout.findViewById(MelrerelManager.getResourceId("moreapps_button"));

		if (moreAppsButton != null) {
			if (MelrerelManager.isMoreAppsEnabled()) {
				moreAppsButton.setVisibility(View.VISIBLE);
				moreAppsButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						((TextView) view)
								.setTextColor(getResources().getColor(
										MelrerelManager
												.getResourceId("pressed")));
						openMoreApps();
					}
				});
			} else {
				moreAppsButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Pop up feedback window
	 */

	public void openFeedback() {

		Intent intent = new Intent(Inbox.this, Feedback.class);

		startActivity(intent);
	}

	/**
	 * Pop up moreapps window
	 */

	public void openMoreApps() {

		Intent intent = new Intent(Inbox.this, MoreApps.class);

		startActivity(intent);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new InboxCursorLoader(this, MelrerelManager.getHelper());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				
				// reload the inbox data
				getSupportLoaderManager().restartLoader(0, null, Inbox.this);
				
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Register update inbox UI
		registerReceiver(broadcastReceiver, new IntentFilter(
				"MELREREL_INBOX_UPDATE"));

		registerReceiver(loaderBroadcast, new IntentFilter("MELREREL_INBOX_STATUS"));
		
		// Re-broadcasts the current cursor's count so the empty-inbox view matches data that may
		// have loaded while the receiver was unregistered.
		if (null != mAdapter) {
			if (null != mAdapter.getCursor()) {
				Intent statusIntent = new Intent("MELREREL_INBOX_STATUS");
				statusIntent.putExtra("count", mAdapter.getCursor().getCount());
				MelrerelManager.getContext().sendBroadcast(
						statusIntent);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(loaderBroadcast);
	}

	@Override
	public void onBackPressed() {
		// Back goes through close so a notification-opened inbox can still start the app's default
		// activity before finishing.
		close(null);
	}

	private BroadcastReceiver loaderBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				// A broadcast without extras throws here and is only logged; a missing "count"
				// reads as 0 and shows the empty view.
				int count = intent.getExtras().getInt("count");
				
				RelativeLayout emptyInboxView = (RelativeLayout) findViewById(MelrerelManager
						.getResourceId("empty_inbox"));
				
				if (emptyInboxView != null) {
					// Negative counts change nothing; only 0 shows the empty view and only
					// positive counts hide it.
					if (count == 0) {
						if (emptyInboxView.getVisibility() != View.VISIBLE) {
							emptyInboxView.setVisibility(View.VISIBLE);
						}
					}
					else if (count > 0) {
						if (emptyInboxView.getVisibility() != View.GONE) {
							emptyInboxView.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {
				Utils.DebugException(e);
			}

		}
	};

	public void close(View view) {
		Utils.Debug("Inbox: closing, openedFromNotification is  " + mOpenedFromNotification);
		
		// if Inbox was opened from notification and there is a default activity for the app, open it now
		if (mOpenedFromNotification) {
			if (Configuration.GetAppDefaultActivityClass() != null) {
				Utils.Debug("Inbox: openning activity class " + Configuration.GetAppDefaultActivityClass());
				Intent intent = new Intent();
				intent.setClassName(this, Configuration.GetAppDefaultActivityClass());
				startActivity(intent);
			}
		}
		// close self
		finish();
	}

	// =================================================================================================================
	// ========================================== CONTENT =============================================================
	// =================================================================================================================
	
	public final class InboxCursorAdapter extends CursorAdapter {
		private Context mContext;

		public InboxCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mContext = context;
		}

		public InboxCursorAdapter(Context context, Cursor c, boolean autorequery) {
			super(context, c, autorequery);
			mContext = context;
		}

		/**
		 * inflates the row layout and returns it
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated against the parent with attachToRoot false so the row's layout params apply
			// while the ListView still adds the view itself.
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(MelrerelManager.getInboxListItemView(), parent, false);
			ViewHolder holder = new ViewHolder();
			holder.messageDate = (TextView) view.findViewById(MelrerelManager
					.getResourceId("inbox_message_date"));
			holder.messageTitle = (TextView) view
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_title"));
			holder.messageDescription = (TextView) view
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_description"));
			holder.messageLayout = (RelativeLayout) view
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_layout"));

			// The holder caches the row's child views so bindView avoids repeated findViewById
			// calls on recycled rows.
			view.setTag(holder);

			return view;
		}

		/**
		 * binds the row view with the cursor data
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Each row reloads its Message by id through the DAO; if that lookup throws, the row
			// keeps whatever text and colours the recycled view last had.
			long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

			try {
				Message message = MelrerelManager.getHelper().getMessageDao()
						.queryForId(messageId);

				Date postDate = message.getPostDate();

				String formatedDate = getDateText(postDate);

				holder.messageDate.setText(formatedDate);
				holder.messageTitle.setText(message.getTitle());
				holder.messageDescription.setText(message.getDescription());

				if (message.isRead()) {
					holder.messageTitle.setTextColor(getResources().getColor(
							MelrerelManager
									.getResourceId("inbox_message_read_color")));
					holder.messageTitle.setTypeface(null, Typeface.NORMAL);
					holder.messageDescription
							.setTextColor(getResources()
									.getColor(MelrerelManager
											.getResourceId("inbox_message_content_read_color")));
					holder.messageDescription.setTypeface(null,
							Typeface.NORMAL);
					holder.messageDate
							.setTextColor(getResources()
									.getColor(MelrerelManager
											.getResourceId("inbox_message_read_color")));
					holder.messageLayout.setBackgroundResource(
							MelrerelManager.getResourceId("inbox_message_read_backgound_color"));
				} else {
					holder.messageTitle
							.setTextColor(getResources()
									.getColor(MelrerelManager
											.getResourceId("inbox_message_unread_color")));
					holder.messageTitle.setTypeface(null, Typeface.BOLD);
					holder.messageDescription
							.setTextColor(getResources()
									.getColor(MelrerelManager
											.getResourceId("inbox_message_unread_color")));
					holder.messageDescription.setTypeface(null, Typeface.BOLD);
					holder.messageDate
							.setTextColor(getResources()
									.getColor(MelrerelManager
											.getResourceId("inbox_message_unread_color")));
					holder.messageLayout.setBackgroundResource(
							MelrerelManager.getResourceId("inbox_message_unread_backgound_color"));

				}
			} catch (SQLException e) {
				Utils.Debug("Inbox failure, failed to load message with ID " + messageId);
				Utils.DebugException(e);
			}
		}

		private String getDateText(Date postDate) {

			DateFormat formatterTo = android.text.format.DateFormat
					.getDateFormat(MelrerelManager.getContext());

			String formatedDate = "";

			Date date = new Date();

			// Dates in the current calendar year show only day and month, e.g. "05/03"; older ones
			// use the device's locale date format with the year.
			if (postDate.getYear() == date.getYear())
				formatedDate = android.text.format.DateFormat.format("dd/MM",
						postDate).toString();
			else
				formatedDate = formatterTo.format(postDate);

			return formatedDate;
		}

		public class ViewHolder {
			TextView messageDate;
			TextView messageTitle;
			TextView messageDescription;
			RelativeLayout messageLayout;
		}
	}

	/**
	 * Query InboxMessages.
	 */
	public static final class InboxCursorLoader extends SimpleCursorLoader {
		private DatabaseHelper mHelper;

		public InboxCursorLoader(Context context, DatabaseHelper helper) {
			super(context);
			mHelper = helper;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			QueryBuilder<Message, Long> queryBuilder = mHelper.getMessageDao()
					.queryBuilder();

			SharedPreferences sp = MelrerelManager.getSharedPreferences();
			long serverTimeDiff = sp.getLong("SERVER_DEVICE_TIME_DIFF", 0);

			Date dateCorrection = new Date();
			// A stored delta of exactly 0 means no correction, so device time is used as is; a
			// positive delta moves "now" forward, e.g. 60000 makes messages that expired within
			// the last minute drop out.
			if (serverTimeDiff != 0) {
				// Apply the server-device time delta to the device time.
				dateCorrection = new Date(dateCorrection.getTime()
						+ serverTimeDiff);
			}

			try {

				// Visible rows are those not flagged deleted whose expiration is either the epoch
				// (new Date(0), read as "never expires") or not yet past the corrected time.
				Where<Message, Long> where = queryBuilder.where();
				where.and(where.ne("deleted", Boolean.TRUE),

				where.or(where.eq("expiration", new Date(0)),
						where.ge("expiration", dateCorrection)));
				// Newest first, by descending _id; the adapter and click handlers map list
				// positions to this order.
				queryBuilder.orderBy("_id", false);

				try {
					PreparedQuery<Message> preparedQuery = queryBuilder
							.prepare();

					// The query is compiled straight to an Android cursor so the CursorAdapter can
					// read the "_id" and "link" columns without mapping rows to objects.
					AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) preparedQuery
							.compile(mHelper.getConnectionSource()
									.getReadOnlyConnection(),
									StatementBuilder.StatementType.SELECT);

					cursor = compiledStatement.getCursor();

					// pass the number of records
					Intent statusIntent = new Intent("MELREREL_INBOX_STATUS");
					statusIntent.putExtra("count", cursor.getCount());
					MelrerelManager.getContext().sendBroadcast(statusIntent);

				} catch (SQLException e) {
					Utils.DebugException(e);
				}

			} catch (SQLException e) {
				Utils.Debug("Inbox messages query problem - bad SQL query");
				Utils.DebugException(e);
			}

			// Returns null when preparing or running the query fails; onLoadFinished then swaps in
			// a null cursor and the list shows nothing.
			return cursor;
		}

	}
}
