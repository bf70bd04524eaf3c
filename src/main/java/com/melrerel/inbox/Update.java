/*
 * Fetches device messages newer than a stored timestamp, saves them in the local database and
 * broadcasts how many arrived. It runs as an AsyncTask whose first parameter is the query type. It
 * returns the count, or 0 on any failure.
 */
package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;

public class Update extends AsyncTask<String, Void, Integer>{
	 
	@Override
	protected Integer doInBackground(String... params) {
		// At least one parameter is required, or this line throws.
		String queryType = params[0];
		return LoadDeviceMessages(queryType);
	}

	public Integer LoadDeviceMessages(String queryType) {
		int newMessages = 0;
		try {
			String latestMessageDate = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);

			String latestMessageDateServer = MelrerelManager.getClient().getServerTime();
			// On the first run the current server time is used, so only messages from then on are
			// fetched.
			if (latestMessageDate==null) // first time execution
				latestMessageDate=latestMessageDateServer;

			if (latestMessageDate!= null){
				HashMap<Long, Message> messages = MelrerelManager.getClient().getDeviceMessages(latestMessageDate, queryType);
				if ((messages != null) && (messages.size() > 0)) {
					// update db
					for (Message m: messages.values()){
						// A failed insert is logged and the loop moves on to the other messages.
						try {
							MelrerelManager.getHelper().getMessageDao().create(m);
						} catch (SQLException e) {
							Utils.Debug("Failed to create new message in the SQL server. ID="+m.getId());
							Utils.DebugException(e);
						}
					}
					
					// This counts every fetched message, including any whose insert failed.
					newMessages = messages.size();
					Intent inboxUpdate = new Intent("MELREREL_INBOX_UPDATE");
					inboxUpdate.putExtra("numberOfMessage", newMessages);
					MelrerelManager.getContext().sendBroadcast(inboxUpdate);
					MelrerelManager.setConfiguration("FirstTimeExecution", false);
				}else{
					Utils.Debug("No new messages arrived.");
				}
				// The timestamp moves to the server time read before the fetch, even when no
				// messages arrived. This keeps the next query from asking for the same window
				// again.
				MelrerelManager.setConfiguration("latestMessageDate", latestMessageDateServer);
			}else{
				Utils.Debug("Not loading messages, because can't get server time.");
			}
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.DebugException(e);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
		return newMessages;
	}
}
