/*
 * Opens the inbox SQLite database through OrmLite and creates the messages table from the Message
 * mapping on first open. On upgrade it rebuilds that table empty. It hands out one DAO for that
 * table, built on first request.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrerel.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The inbox database, created through OpenHelperManager.getHelper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrerel_inbox.db";
	/**
	 * Raising this number makes the open helper call onUpgrade on existing installs, which drops
	 * every stored message.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<Message, Long> messageDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.Error("Failed to create the messages table");
			// Rethrown unchecked because the override cannot throw SQLException, so the code
			// opening the database gets the failure.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The messages are only a copy of the server's, so an upgrade starts the table afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so a table that is already missing does not stop
			// the rebuild.
			TableUtils.dropTable(connectionSource, Message.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	public Dao<Message, Long> getMessageDao() {
		// Built on the first call and kept, so later calls return the same DAO.
		if (messageDao == null) {
			try {
				messageDao = getDao(Message.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return messageDao;
	}
}
