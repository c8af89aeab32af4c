package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * Local inbox database holding the Message table. Made by OpenHelperManager.getHelper
 * (MelrerelManager.getHelper), which needs the public (Context) constructor.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this value makes onUpgrade drop and recreate the message table, so every stored row
	 * is lost, including local read and deleted flags.
	 */
	private static final String DATABASE_NAME = "melrerel.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<Message, Long> messageDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.Error("DatabaseHelper could not create the message table");
			// Rethrown unchecked so that opening the database fails instead of going on without a
			// message table.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The inbox is a copy of the server's messages, so an upgrade drops the table and makes it
	 * anew; the next sync fills it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Message.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Utils.Error("DatabaseHelper could not upgrade the message table");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Callers use this without a try block, so a failure to make the Dao is thrown unchecked.
	 */
	public Dao<Message, Long> getMessageDao() {
		// The Dao is made on the first call and kept in the helper; later calls return that same
		// instance.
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
