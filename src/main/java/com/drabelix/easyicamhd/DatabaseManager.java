/*
 * Keeps cameras in one SQLite table, device, inside device.db at schema version 1, and onCreate
 * builds that table the first time the file is opened. addDevice and updateDeviceInfoByDBID both
 * write the full column set built by values(), and each closes the helper right after its write.
 * getDevices leaves the database open for the cursor it returns, so the caller must close both
 * afterwards.
 */
package com.drabelix.easyicamhd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table of cameras. getDevices() returns its columns in this order: _id, dev_nickname,
 * dev_uid, view_acc, view_pwd, event_notification, camera_channel.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String TABLE_DEVICE = "device";

	public DatabaseManager(Context context) {
		super(context, "device.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is AUTOINCREMENT, so a deleted row's id is not handed out again. dev_name and
		// dev_pwd are stored here but are not selected by getDevices.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT, "
				+ "view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private ContentValues values(String nickname, String uid, String name, String pwd,
			String viewAccount, String viewPassword, int eventNotification, int channel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", nickname);
		values.put("dev_uid", uid);
		values.put("dev_name", name);
		values.put("dev_pwd", pwd);
		values.put("view_acc", viewAccount);
		values.put("view_pwd", viewPassword);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", channel);
		return values;
	}

	public long addDevice(String nickname, String uid, String name, String pwd,
			String viewAccount, String viewPassword, int eventNotification, int channel) {
		SQLiteDatabase db = getWritableDatabase();
		// insert returns the new row's _id, or -1 when the insert fails, and addDevice passes that
		// value straight back to the caller.
		long id = db.insert(TABLE_DEVICE, null, values(nickname, uid, name, pwd,
				viewAccount, viewPassword, eventNotification, channel));
		close();
		return id;
	}

	public void updateDeviceInfoByDBID(long dbid, String uid, String nickname, String name,
			String pwd, String viewAccount, String viewPassword, int eventNotification,
			int channel) {
		SQLiteDatabase db = getWritableDatabase();
		// Every column is overwritten, so callers must pass all current values, not only the
		// changed ones. A dbid that matches no row updates nothing.
		db.update(TABLE_DEVICE, values(nickname, uid, name, pwd, viewAccount, viewPassword,
				eventNotification, channel), "_id = ?", new String[] { String.valueOf(dbid) });
		close();
	}

	/**
	 * The caller closes the cursor and then this manager.
	 */
	public Cursor getDevices() {
		// Rows come back sorted by _id, which is insertion order, so the camera list keeps the
		// order in which cameras were added.
		return getReadableDatabase().query(TABLE_DEVICE, new String[] { "_id", "dev_nickname",
				"dev_uid", "view_acc", "view_pwd", "event_notification", "camera_channel" },
				null, null, null, null, "_id");
	}
}
