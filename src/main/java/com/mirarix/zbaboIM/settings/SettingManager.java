/*
 * Keeps the app's settings and usage counters in one private SharedPreferences file, with a fixed
 * string key for each. Every setter goes through setInt, setString or setBoolean, which put one
 * value and commit it at once, so each call is its own write. Getters read straight from the
 * preferences and fall back to a default for each key; some defaults come from string resources
 * through the stored Context. Timestamps are saved as text with Timestamp.toString and parsed back
 * with Timestamp.valueOf. addSettingsDefaults overwrites every key in a single commit, and the
 * nested enum mirrors the key names so callers can use ordinals.
 */
package com.mirarix.zbaboIM.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mirarix.zbaboIM.R;

import java.sql.Timestamp;

public class SettingManager {
	
    /**
     * Used only to log a stored timestamp string that fails to parse.
     */
    private static final String LOG_CAT_TAG = "Zbabo";
	private static final String PREFS_FILE = "PREFS_FILE";
	private static final String SHOW_ALL_CONTACTS = "SHOW_ALL_CONTACTS";
	private static final String MESSAGES_SENT = "MESSAGES_SENT";
	private static final String MESSAGES_RECEIVED = "MESSAGES_RECEIVED";
	private static final String MEDIA_BYTES_SENT  = "MEDIA_BYTES_SENT";
	private static final String MEDIA_BYTES_RECEIVED = "MEDIA_BYTES_RECEIVED";
	private static final String MESSAGE_BYTES_SENT = "MESSAGE_BYTES_SENT";
	private static final String MESSAGE_BYTES_RECEIVED = "MESSAGE_BYTES_RECEIVED";
	private static final String TOTAL_BYTES_SENT = "TOTAL_BYTES_SENT";
	private static final String TOTAL_BYTES_RECEIVED = "TOTAL_BYTES_RECEIVED";
	private static final String LAST_STATISTICS_RESET = "LAST_STATISTICS_RESET";
	private static final String ENTER_IS_SEND = "ENTER_IS_SEND";
	private static final String FONT_SIZE = "FONT_SIZE";
	private static final String WALLPAPER = "WALLPAPER";
	private static final String LAST_CONVERSATION_BACKUP = "LAST_CONVERSATION_BACKUP";
	private static final String CONVERSATION_TONES = "CONVERSATION_TONES";
	private static final String NOTIFICATION_TONE = "NOTIFICATION_TONE";
	private static final String CONTACT_RINGTONE = "CONTACT_RINGTONE";
	private static final String CONTACT_VIBRATE = "CONTACT_VIBRATE";
	private static final String CONTACT_POPUP = "CONTACT_POPUP";
	private static final String CONTACT_LIGHT = "CONTACT_LIGHT";
	private static final String GROUP_NOTIFICATION_TONE = "GROUP_NOTIFICATION_TONE";
	private static final String GROUP_CONTACT_VIBRATE = "GROUP_CONTACT_VIBRATE";
	private static final String GROUP_CONTACT_POPUP = "GROUP_CONTACT_POPUP";
	private static final String GROUP_CONTACT_LIGHT = "GROUP_CONTACT_LIGHT";
	private static final String BROADCAST_NOTIFICATION_TONE = "BROADCAST_NOTIFICATION_TONE";
	private static final String BROADCAST_CONTACT_VIBRATE = "BROADCAST_CONTACT_VIBRATE";
	private static final String BROADCAST_CONTACT_POPUP = "BROADCAST_CONTACT_POPUP";
	private static final String BROADCAST_CONTACT_LIGHT = "BROADCAST_CONTACT_LIGHT";
	private static final String EXISTING_PHONES_LOADED = "EXISTING_PHONES_LOADED";
	private static final String WAITING_FOR_MSG = "WAITING_FOR_MSG";
	private static final String MAX_CONTACT_ID = "MAX_CONTACT_ID";
	private static final String CC = "CC";
	private static final String IS_LEGAL_CONSENT = "IS_LEGAL_CONSENT";
	private static final String REFERRER = "REFERRER";
	
	// private strings
	private static final String NONE = "None";
    
	/**
	 * Content URI string used as the default for all three notification tone keys, both in the
	 * getters and in addSettingsDefaults, so the two stay in step.
	 */
	final String DEFAULT_RINGTONE = "content://settings/system/ringtone";
	
    String json_requester_info = null;
    
	/**
	 * Opened once in the constructor; every read and write in this class goes through this handle.
	 */
	SharedPreferences settings = null;
	/**
	 * Also needed after construction, because several getters and addSettingsDefaults resolve
	 * their default strings from resources through it.
	 */
	Context context = null;
		
	/**
	 * The preferences handle is created here, so no getter or setter works on an instance before
	 * this has run.
	 */
	public SettingManager(Context context, String json_requester_info) {
		super();
		this.context = context;
		this.json_requester_info = json_requester_info;
		// Every instance opens the same "PREFS_FILE", so renaming it or any key string leaves
		// earlier stored values unread.
		this.settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only replaces the held string; nothing is written to the preferences.
	 */
	public void updateRequester(String json_requester_info) {
		this.json_requester_info = json_requester_info;
	}	
	
	
	/**
	 * Gives 1 with the current enum order, since SHOW_ALL_CONTACTS comes before MESSAGES_SENT at
	 * position 0.
	 */
	public int getMessagesSentOrdinal() {
		return SettingsEnum.MESSAGES_SENT.ordinal();
	}
	

    /**
     * commit() writes synchronously and blocks the caller until the file is written; its boolean
     * success result is dropped.
     */
    private void setInt(String key, int value) {
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(key, value);
    	// Commit the edits!
    	editor.commit();    	
    }

    /**
     * Per the Android editor contract, putting a null string is the same as removing the key, so
     * the next read returns the getter's default.
     */
    private void setString(String key, String value) {
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString(key, value);
    	// Commit the edits!
    	editor.commit();    	
    }

	/**
	 * Like the other two helpers, this opens a fresh editor for each call, so values are saved one
	 * commit at a time.
	 */
	private void setBoolean(String key, boolean value) {
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(key, value);
    	// Commit the edits!
    	editor.commit();
    }
    

	/**
	 * Returns null in three cases: the key is missing, the key was stored as null (which removes
	 * it), or the text is not in the "yyyy-mm-dd hh:mm:ss[.fffffffff]" form that valueOf accepts.
	 * A parse failure is logged, not thrown. getString itself sits outside the try, so a key
	 * holding a non-string value throws ClassCastException to the caller.
	 */
	public Timestamp getTimestampValue(String key) {
		Timestamp timestamp = null;
		String timestamp_str = settings.getString(key, null);
		if (timestamp_str != null) {
			try {
				timestamp = java.sql.Timestamp.valueOf(timestamp_str);
			}
			catch(Exception e) {
				Log.e(LOG_CAT_TAG, e.toString());
			}
		}
		return timestamp;
	}
	

	/**
	 * A null timestamp passes null to setString, which removes the key; otherwise toString gives
	 * the very format getTimestampValue parses, so the value reads back the same.
	 */
	public void setTimestampValue(String key, Timestamp timestamp) {

		String timestamp_str = null;
		if(timestamp != null)
			timestamp_str = timestamp.toString();
	    setString(key, timestamp_str);
	}


	public int getMessagesSent() {
		return settings.getInt(MESSAGES_SENT, 0);
	}


	/**
	 * A missing key counts as 0, so the first call stores 1. An int at Integer.MAX_VALUE wraps to
	 * Integer.MIN_VALUE on the next call.
	 */
	public void incMessagesSent() {
		int current_value = settings.getInt(MESSAGES_SENT, 0) + 1;
		setInt(MESSAGES_SENT, current_value);
	}


	/**
	 * Stores an explicit 0 instead of removing the key; a getter sees no difference. It does not
	 * update LAST_STATISTICS_RESET.
	 */
	public void resetMessagesSent() {
		setInt(MESSAGES_SENT, 0);
	}


	public int getMessagesReceived() {
		return settings.getInt(MESSAGES_RECEIVED, 0);
	}


	public void incMessagesReceived() {
		int current_value = settings.getInt(MESSAGES_RECEIVED, 0) + 1;
		setInt(MESSAGES_RECEIVED, current_value);
	}


	public void resetMessagesReceived() {
		setInt(MESSAGES_RECEIVED, 0);
	}


	public int getMediaBytesSent() {
		return settings.getInt(MEDIA_BYTES_SENT, 0);
	}


	/**
	 * Like every inc method here, this adds exactly one to the stored int per call and takes no
	 * amount argument.
	 */
	public void incMediaBytesSent() {
		int current_value = settings.getInt(MEDIA_BYTES_SENT, 0) + 1;
		setInt(MEDIA_BYTES_SENT, current_value);
	}

	
	public void resetMediaBytesSent() {
		setInt(MEDIA_BYTES_SENT, 0);
	}

	
	public int getMediaBytesReceived() {
		return settings.getInt(MEDIA_BYTES_RECEIVED, 0);
	}


	public void incMediaBytesReceived() {
		int current_value = settings.getInt(MEDIA_BYTES_RECEIVED, 0) + 1;
		setInt(MEDIA_BYTES_RECEIVED, current_value);
	}
	
	
	public void resetMediaBytesReceived() {
		setInt(MEDIA_BYTES_RECEIVED, 0);
	}
	

	public int getMessageBytesSent() {
		return settings.getInt(MESSAGE_BYTES_SENT, 0);
	}



	public void incMessageBytesSent() {
		int current_value = settings.getInt(MESSAGE_BYTES_SENT, 0) + 1;
		setInt(MESSAGE_BYTES_SENT, current_value);
	}

	
	public void resetMessageBytesSent() {
		setInt(MESSAGE_BYTES_SENT, 0);
	}
	

	public int getMessageBytesReceived() {
		return settings.getInt(MESSAGE_BYTES_RECEIVED, 0);
	}


	public void incMessageBytesReceived() {
		int current_value = settings.getInt(MESSAGE_BYTES_RECEIVED, 0) + 1;
		setInt(MESSAGE_BYTES_RECEIVED, current_value);
	}
	
	
	public void resetMessageBytesReceived() {
		setInt(MESSAGE_BYTES_RECEIVED, 0);
	}

	
	public int getTotalBytesSent() {
		return settings.getInt(TOTAL_BYTES_SENT, 0);
	}



	public void incTotalBytesSent() {
		int current_value = settings.getInt(TOTAL_BYTES_SENT, 0) + 1;
		setInt(TOTAL_BYTES_SENT, current_value);
	}

	
	public void resetTotalBytesSent() {
		setInt(TOTAL_BYTES_SENT, 0);
	}
	

	public int getTotalBytesReceived() {
		return settings.getInt(TOTAL_BYTES_RECEIVED, 0);
	}


	public void incTotalBytesReceived() {
		int current_value = settings.getInt(TOTAL_BYTES_RECEIVED, 0) + 1;
		setInt(TOTAL_BYTES_RECEIVED, current_value);
	}
	
	
	public void resetTotalBytesReceived() {
		setInt(TOTAL_BYTES_RECEIVED, 0);
	}

	
	/**
	 * Null until setLastStatisticsReset has been called; none of the reset methods set it
	 * themselves.
	 */
	public Timestamp getLastStatisticsReset() {
		return getTimestampValue(LAST_STATISTICS_RESET);
	}

	
	public void setLastStatisticsReset(Timestamp timestamp) {
		setTimestampValue(LAST_STATISTICS_RESET, timestamp);
	}
	

	public boolean getEnterIsSend() {
		return settings.getBoolean(ENTER_IS_SEND, false);
	}


	public void setEnterIsSend(boolean enter_is_send) {
		setBoolean(ENTER_IS_SEND, enter_is_send);
	}
	

	/**
	 * The default is looked up on each call in the current resource configuration, while a stored
	 * value stays exactly the string that was saved.
	 */
	public String getFontSize() {
		return settings.getString(FONT_SIZE, context.getString(R.string.font_small));
	}


	public void setFontSize(String font_size) {
		setString(FONT_SIZE, font_size);
	}


	/**
	 * The value is an int whose meaning is left to callers; 0 when it was never set.
	 */
	public int getWallpaper() {
		return settings.getInt(WALLPAPER, 0);
	}


	public void setWallpaper(int wallpaper) {
		setInt(WALLPAPER, wallpaper);
	}	

	public Timestamp getLastConversationBackup() {
		return getTimestampValue(LAST_CONVERSATION_BACKUP);
	}
	
	
	public void setLastConversationBackup(Timestamp last_conversation_backup) {
		setTimestampValue(LAST_CONVERSATION_BACKUP, last_conversation_backup);
	}
	
	
	/**
	 * Defaults to true, so tones are on until they are turned off.
	 */
	public boolean getConversationTones() {
		return settings.getBoolean(CONVERSATION_TONES, true);
	}


	public void setConversationTones(boolean conversation_tones) {
		setBoolean(CONVERSATION_TONES, conversation_tones);
	}


	/**
	 * Falls back to DEFAULT_RINGTONE, a string, not a Uri; callers parse it themselves.
	 */
	public String getNotificationTone() {
		return settings.getString(NOTIFICATION_TONE, DEFAULT_RINGTONE);
	}


	public void setNotificationTone(String notification_tone) {
		setString(NOTIFICATION_TONE, notification_tone);
	}
	

	public boolean getContactRingtone() {
		return settings.getBoolean(CONTACT_RINGTONE, true);
	}


	public void setContactRingtone(boolean contact_ringtone) {
		setBoolean(CONTACT_RINGTONE, contact_ringtone);
	}
	

	/**
	 * Reads the individual-contact key; the group and broadcast variants below use keys of their
	 * own, so each scope is set on its own.
	 */
	public String getVibrate() {
		return settings.getString(CONTACT_VIBRATE, context.getString(R.string.vibrate_short));
	}


	public void setVibrate(String vibrate) {
		setString(CONTACT_VIBRATE, vibrate);
	}

	
	public String getPopup() {
		return settings.getString(CONTACT_POPUP, context.getString(R.string.popup_no));
	}


	public void setPopup(String popup) {
		setString(CONTACT_POPUP, popup);
	}


	public String getLight() {
		return settings.getString(CONTACT_LIGHT, context.getString(R.string.light_white));
	}


	public void setLight(String light) {
		setString(CONTACT_LIGHT, light);
	}
	
	
	public String getGroupNotificationTone() {
		return settings.getString(GROUP_NOTIFICATION_TONE, DEFAULT_RINGTONE);
	}


	public void setGroupNotificationTone(String group_notification_tone) {
		setString(GROUP_NOTIFICATION_TONE, group_notification_tone);
	}
	

	public String getGroupVibrate() {
		return settings.getString(GROUP_CONTACT_VIBRATE, context.getString(R.string.vibrate_short));
	}


	public void setGroupVibrate(String group_vibrate) {
		setString(GROUP_CONTACT_VIBRATE, group_vibrate);
	}

	
	public String getGroupPopup() {
		return settings.getString(GROUP_CONTACT_POPUP, context.getString(R.string.popup_no));
	}


	public void setGroupPopup(String group_popup) {
		setString(GROUP_CONTACT_POPUP, group_popup);
	}


	public String getGroupLight() {
		return settings.getString(GROUP_CONTACT_LIGHT, context.getString(R.string.light_white));
	}


	public void setGroupLight(String group_light) {
		setString(GROUP_CONTACT_LIGHT, group_light);
	}

	
	
	public String getBroadcastNotificationTone() {
		return settings.getString(BROADCAST_NOTIFICATION_TONE, DEFAULT_RINGTONE);
	}


	public void setBroadcastNotificationTone(String broadcast_notification_tone) {
		setString(BROADCAST_NOTIFICATION_TONE, broadcast_notification_tone);
	}
	

	/**
	 * Broadcast defaults differ from the contact and group ones: vibrate_off here and light_none
	 * for the light, where the others use vibrate_short and light_white.
	 */
	public String getBroadcastVibrate() {
		return settings.getString(BROADCAST_CONTACT_VIBRATE, context.getString(R.string.vibrate_off));
	}


	public void setBroadcastVibrate(String broadcast_vibrate) {
		setString(BROADCAST_CONTACT_VIBRATE, broadcast_vibrate);
	}

	
	public String getBroadcastPopup() {
		return settings.getString(BROADCAST_CONTACT_POPUP, context.getString(R.string.popup_no));
	}


	public void setBroadcastPopup(String broadcast_popup) {
		setString(BROADCAST_CONTACT_POPUP, broadcast_popup);
	}


	public String getBroadcastLight() {
		return settings.getString(BROADCAST_CONTACT_LIGHT, context.getString(R.string.light_none));
	}


	public void setBroadcastLight(String broadcast_light) {
		setString(BROADCAST_CONTACT_LIGHT, broadcast_light);
	}
	
	
	/**
	 * False on a fresh file and after addSettingsDefaults, so any check on it starts out unset.
	 */
	public boolean getExistingPhonesLoaded() {
		return settings.getBoolean(EXISTING_PHONES_LOADED, false);
	}


	public void setExistingPhonesLoaded(boolean existing_phones_loaded) {
		setBoolean(EXISTING_PHONES_LOADED, existing_phones_loaded);
	}
	
	
	public boolean getWaitingForMsg() {
		return settings.getBoolean(WAITING_FOR_MSG, false);
	}


	public void setWaitingForMsg(boolean waiting_for_msg) {
		setBoolean(WAITING_FOR_MSG, waiting_for_msg);
	}

	
	/**
	 * Stored as a plain int and only replaced by the setter, never incremented here; 0 when unset.
	 */
	public int getMaxContactId() {
		return settings.getInt(MAX_CONTACT_ID, 0);
	}

	
	public void setMaxContactId(int max_contact_id) {
		setInt(MAX_CONTACT_ID, max_contact_id);
	}
	
	
	/**
	 * Returns null when the key was never set or was cleared by addSettingsDefaults.
	 */
	public String getCC() {
		return settings.getString(CC, null);
	}


	public void setCC(String cc) {
		setString(CC, cc);
	}


	public boolean getIsLegalConsent() {
		return settings.getBoolean(IS_LEGAL_CONSENT, false);
	}


	public void setIsLegalConsent(boolean is_legal_consent) {
		setBoolean(IS_LEGAL_CONSENT, is_legal_consent);
	}
	

	/**
	 * Null when unset; setting null removes the key.
	 */
	public String getReferrer() {
		return settings.getString(REFERRER, null);
	}


	public void setReferrer(String referrer) {
		setString(REFERRER, referrer);
	}


	

	/**
	 * Overwrites every key listed, including the counters, user choices and legal consent, so
	 * calling it on existing data discards all of them. Apart from the nulls, which remove their
	 * keys, the values match the getters' fallbacks, so reads afterwards give the same results as
	 * on an empty file.
	 */
	public void addSettingsDefaults() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(MESSAGES_SENT, 0);
		editor.putInt(SHOW_ALL_CONTACTS, 0);

		editor.putInt(MESSAGES_SENT, 0);
		editor.putInt(MESSAGES_RECEIVED, 0);
		editor.putInt(MEDIA_BYTES_SENT, 0);
		editor.putInt(MEDIA_BYTES_RECEIVED, 0);
		editor.putInt(MESSAGE_BYTES_SENT, 0);
		editor.putInt(MESSAGE_BYTES_RECEIVED, 0);
		editor.putInt(TOTAL_BYTES_SENT, 0);
		editor.putInt(TOTAL_BYTES_RECEIVED, 0);
		// A null put removes the key, so getLastStatisticsReset then returns null.
		editor.putString(LAST_STATISTICS_RESET, null);
		editor.putBoolean(ENTER_IS_SEND, false);
		editor.putString(FONT_SIZE, context.getString(R.string.font_small));
		editor.putInt(WALLPAPER, 0);
		editor.putString(LAST_CONVERSATION_BACKUP, null);
		editor.putBoolean(CONVERSATION_TONES, true);
		editor.putBoolean(CONTACT_RINGTONE, true);
		editor.putString(NOTIFICATION_TONE, DEFAULT_RINGTONE);
		editor.putString(CONTACT_VIBRATE, context.getString(R.string.vibrate_short));
		editor.putString(CONTACT_POPUP, context.getString(R.string.popup_no));
		editor.putString(CONTACT_LIGHT, context.getString(R.string.light_white));
		editor.putString(GROUP_NOTIFICATION_TONE, DEFAULT_RINGTONE);
		editor.putString(GROUP_CONTACT_VIBRATE, context.getString(R.string.vibrate_short));
		editor.putString(GROUP_CONTACT_POPUP, context.getString(R.string.popup_no));
		editor.putString(GROUP_CONTACT_LIGHT, context.getString(R.string.light_white));
		editor.putString(BROADCAST_NOTIFICATION_TONE, DEFAULT_RINGTONE);
		editor.putString(BROADCAST_CONTACT_VIBRATE, context.getString(R.string.vibrate_off));
		editor.putString(BROADCAST_CONTACT_POPUP, context.getString(R.string.popup_no));
		editor.putString(BROADCAST_CONTACT_LIGHT, context.getString(R.string.light_none));
		
		editor.putBoolean(EXISTING_PHONES_LOADED, false);
		editor.putBoolean(WAITING_FOR_MSG, false);
		editor.putInt(MAX_CONTACT_ID, 0);
		
		// legal settings
		editor.putString(CC, null);		
		// After this runs, getIsLegalConsent reads false until setIsLegalConsent(true) is called
		// again.
		editor.putBoolean(IS_LEGAL_CONSENT, false);
		editor.putString(REFERRER, null);
		// A single commit applies all of the puts above together, with one synchronous write.
		editor.commit();
	}
	
	
	/**
	 * Constant order fixes each ordinal, and getMessagesSentOrdinal() depends on it. The names match the key
	 * strings above.
	 */
	public enum SettingsEnum {
		/**
		 * Ordinal 0; a constant added above MESSAGES_SENT would shift its ordinal and what
		 * getMessagesSentOrdinal returns.
		 */
		SHOW_ALL_CONTACTS,
		MESSAGES_SENT,
		MESSAGES_RECEIVED,
		MEDIA_BYTES_SENT,
		MEDIA_BYTES_RECEIVED,
		MESSAGE_BYTES_SENT,
		MESSAGE_BYTES_RECEIVED,
		TOTAL_BYTES_SENT,
		TOTAL_BYTES_RECEIVED,
		LAST_STATISTICS_RESET,
		ENTER_IS_SEND,
		FONT_SIZE,
		WALLPAPER,
		LAST_CONVERSATION_BACKUP,
		CONVERSATION_TONES,
		NOTIFICATION_TONE,
		CONTACT_RINGTONE,
		CONTACT_VIBRATE,
		CONTACT_POPUP,
		CONTACT_LIGHT,
		GROUP_NOTIFICATION_TONE,
		GROUP_CONTACT_VIBRATE,
		GROUP_CONTACT_POPUP,
		GROUP_CONTACT_LIGHT,
		BROADCAST_NOTIFICATION_TONE,
		BROADCAST_CONTACT_VIBRATE,
		BROADCAST_CONTACT_POPUP,
		BROADCAST_CONTACT_LIGHT,
		EXISTING_PHONES_LOADED,
		WAITING_FOR_MSG,
		MAX_CONTACT_ID,
		CC, 
		IS_LEGAL_CONSENT,
		/**
		 * Ordinal 33 as the last of 34 constants; new constants added after it leave every earlier
		 * ordinal unchanged.
		 */
		REFERRER
	}


}
