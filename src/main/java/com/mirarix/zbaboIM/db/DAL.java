/*
 * A singleton SQLite open helper for the "ZbaboDB" database. Its onCreate defines no tables. Its
 * upgrade steps write settings through SettingManager, and the first step reads them from an
 * existing Settings table. onUpgrade runs the steps as a cumulative chain, each gated by the
 * stored version, so an old database passes through every later step in order.
 */
package com.mirarix.zbaboIM.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirarix.zbaboIM.settings.SettingManager;

public class DAL extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ZbaboDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Shared process-wide and created lazily by getInstance.
	 */
	private static DAL mInstance = null;
	Context context;

	public DAL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Overwrites both vibrate settings, whatever their current values are.
	 */
	public void handleUpdateV3(SQLiteDatabase db) {
		SettingManager SM = new SettingManager(context, null);
		SM.setVibrate("Short");
		SM.setGroupVibrate("Short");

	}

	public void handleUpdateV2(SQLiteDatabase db) {
		SettingManager SM = new SettingManager(context, null);
		SM.setVibrate("On");
		SM.setGroupVibrate("On");
		SM.setLight("White");

		SM.setGroupLight("White");
	}

	// Moves the legal consent and existing-phones flags from the Settings table into SettingManager
	public void handleUpdateV1(SQLiteDatabase db) {
		SettingManager SM = new SettingManager(context, null);
		Cursor legal_cursor;
		String setting_value = null;

		legal_cursor = db.query("Settings", new String[] { "setting_key",
				"setting_value" }, "setting_key=?",
				new String[] { "28" },
				null, null, null, null);

		if (legal_cursor != null && legal_cursor.moveToFirst()) {
			// Index 1 is setting_value; a missing row leaves it null.
			setting_value = legal_cursor.getString(1);
		}
		legal_cursor.close();

		// A missing row and any value other than "1" both give false.
		if (setting_value == null) {
			SM.setIsLegalConsent(false);
		} else if (setting_value.equals("1")) {
			SM.setIsLegalConsent(true);
		} else {
			SM.setIsLegalConsent(false);
		}
		setting_value = null;
		Cursor existing_phones_cursor = db.query("Settings", new String[] {
				"setting_key", "setting_value" }, "setting_key=?",
				new String[] { "24" },
				null, null, null, null);
		if (existing_phones_cursor != null
				&& existing_phones_cursor.moveToFirst()) {
			setting_value = existing_phones_cursor.getString(1);
		}
		existing_phones_cursor.close();
		if (setting_value == null) {
			SM.setExistingPhonesLoaded(false);
		} else if (setting_value.equals("1")) {
			SM.setExistingPhonesLoaded(true);
		} else {
			SM.setExistingPhonesLoaded(false);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// execute migration
		if ((oldVersion == 1) && (newVersion > 1)) {
			handleUpdateV1(db);
		}

		if ((oldVersion <= 2) && (newVersion > 2)) {
			handleUpdateV2(db);
		}
		
		if ((oldVersion <= 3) && (newVersion > 3)) {
			handleUpdateV3(db);
		}
		// onCreate is empty, so this call adds nothing to the schema.
		onCreate(db);
	}

	/**
	 * Returns the same instance on every call; the instance holds the application context rather
	 * than the caller's.
	 */
	public static DAL getInstance(Context ctx) {
		if (ctx == null) {
			Log.e("ZbaboDB", "context is null");
		}
		if (mInstance == null) {
			mInstance = new DAL(ctx.getApplicationContext());
		}
		return mInstance;
	}

}
