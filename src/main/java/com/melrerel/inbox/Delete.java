package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * Marks the message with the given id as deleted, then tells the inbox to reload.
 * The row stays in the table so the message is not loaded again.
 */
public class Delete extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		// Only the first id is used. It is widened to long to match the DAO's Long key.
		long messageId = params[0];
		try {
			Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			// An unknown id changes nothing, and the broadcast below is still sent.
			if (message != null) {
				message.setDeleted(true);
				MelrerelManager.getHelper().getMessageDao().update(message);
			}
		} catch (SQLException e) {
			Utils.Debug("Failed to delete message with ID " + messageId);
			Utils.DebugException(e);
		}
		// Sent after a failed update too, so the inbox reloads either way.
		MelrerelManager.getContext().sendBroadcast(new Intent(MelrerelManager.INBOX_UPDATED));
		return null;
	}
}
