/*
 * Stores the messaging app's users, chats, chat lines, chat participants and blocked contacts in a
 * local SQLite database, and reads them back as User, Chat and ChatLine objects. Each instance
 * holds a writable database obtained from DAL, opened in the constructor or later by openDB, and
 * kept open because closeDB does nothing. Messages live in ChatLines and are tied to chats only
 * through ChatLineConnection, and participants are tied to chats through ChatsUsers, so adding a
 * line writes two rows and reading a chat's lines joins two tables. Single-column reads and writes
 * go through generic get/set helpers keyed by a table's id column, and these return -1, null or
 * false when no row matches. User id 1 is treated as the device owner: it is left out of contact
 * lists and marked in chat summaries.
 */
package com.mirarix.zbaboIM.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mirarix.zbaboIM.chats.Chat;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.users.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are not cached: getInstance builds a new one on each call, and every instance reaches
 * the database through DAL.
 */
public class LocalDB {

	private static final String LOG_CAT_TAG = "Zbabo";

	// user id of the device owner
	private static final int OWNER_ID = 1;

	/**
	 * The writable handle used by every query. It stays null if the constructor's open attempt
	 * threw, and openDB then retries before most operations.
	 */
	private SQLiteDatabase db;
	/**
	 * Kept so that openDB can ask again for a writable database whenever db is still null.
	 */
	private DAL dbHelper;

	/**
	 * Type and clause fragments start with a space so they can be appended straight after a column
	 * name. For example, USER_ID + PRIMARY_KEY_INC gives "user_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT".
	 */
	private final static String TEXT = " TEXT";
	private final static String BLOB = " BLOB";
	private final static String DELETE_CASCADE = " ON DELETE CASCADE";
	private final static String INT = " INTEGER";
	private final static String PRIMARY_KEY_INC = " INTEGER PRIMARY KEY AUTOINCREMENT";
	/**
	 * These have no leading space because each one opens a table constraint and always follows a
	 * comma in the CREATE TABLE strings.
	 */
	private final static String PRIMARY_KEY = "PRIMARY KEY";
	private final static String FOREIGN_KEY = "FOREIGN KEY";
	private final static String REFERENCES = " REFERENCES ";
	private final static String AND = " AND ";
	private final static String NATURAL_JOIN = " NATURAL JOIN ";
	private final static String FROM = " FROM ";
	private final static String SELECT = "SELECT ";
	private final static String WHERE = " WHERE ";
	private final static String SELECT_ALL = "SELECT * FROM ";
	private final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
	private final static String DELETE_FROM = "DELETE FROM ";
	/**
	 * Table names. dropAllTables also drops SETTINGS_TABLE, which no create method in this class
	 * builds.
	 */
	private final static String USERS_TABLE = "Users";
	private final static String CHATS_USERS_TABLE = "ChatsUsers";
	private final static String CHATS_TABLE = "Chats";
	private final static String CHATS_LINES_TABLE = "ChatLines";
	private final static String CHATS_LINES_CONNECT_TABLE = "ChatLineConnection";
	private final static String BLOCKED_CONTACTS_TABLE = "BlockedContacts";
	private final static String SETTINGS_TABLE = "Settings";
	/**
	 * Names shared between tables matter. The NATURAL JOIN queries match ChatLineConnection to
	 * ChatLines on line_id and BlockedContacts to Users on user_id by name alone, so renaming a
	 * column on one side changes those joins.
	 */
	private final static String USER_ID = "user_id";
	private final static String NAME = "name";
	private final static String STATUS = "status";
	private final static String PHONE = "phone";
	private final static String PICTURE = "picture";
	private final static String IS_VERIFIED = "is_verified";
	private final static String CHAT_ID = "chat_id";
	private final static String GROUP_ID = "group_id";
	private final static String SENDER_ID = "sender_id";
	private final static String PARTICIPANT_ID = "participant_id";
	private final static String LAST_LINE = "last_line";
	/**
	 * The stored column name is last_line_file, which differs from the constant's name, so queries
	 * must always use the constant.
	 */
	private final static String IS_LAST_LINE_FILE = "last_line_file";
	private final static String IS_LAST_LINE_READ = "is_last_line_read";
	private final static String TIMESTAMP = "timestamp";
	private final static String LINE_ID = "line_id";
	private final static String LINE = "line";
	private final static String IS_READ = "is_read";
	private final static String IS_FILE = "is_file";
	private final static String IS_SEEN = "is_seen";
	/**
	 * The platform line separator, placed after each line of getChatSummary's text.
	 */
	private final static String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Returns a fresh object rather than a shared one, so each caller gets its own db field.
	 */
	public static LocalDB getInstance(Context ctx) {
		return new LocalDB(ctx);
	}

	/**
	 * Opens the database at once. A failure is only logged and leaves db null, so the first later
	 * openDB call tries again.
	 */
	public LocalDB(Context context) {
		Log.d(LOG_CAT_TAG, "LocalDB-ctor");
		dbHelper = DAL.getInstance(context);
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "LocalDB-ctor-getWritableDatabase-" + e.toString());
		}
	}

	/**
	 * Runs a statement that returns no rows, such as CREATE, DROP or DELETE. SQL errors reach the
	 * caller as SQLException from execSQL.
	 */
	private void executeNonQuery(String query) {
		openDB();
		db.execSQL(query);
		closeDB();
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a constraint
	 * violation. Callers cast this value to int.
	 */
	private long insertValues(String table_name, ContentValues values) {
		openDB();
		long row_id = db.insert(table_name, null, values);
		closeDB();
		return row_id;
	}

	/**
	 * Updates every row whose id column equals table_id_value and returns how many rows changed,
	 * which is 0 when no row matches. The null checks only log, and a null db is then opened by
	 * openDB.
	 */
	private int updateValuesById(String table_name, ContentValues values, String table_id_name, int table_id_value) {
		Log.e(LOG_CAT_TAG, "updateValuesById-table_name=" + table_name + ",table_id_name=" + table_id_name + ",table_id_value="
				+ table_id_value);
		if (db == null)
			Log.e(LOG_CAT_TAG, "db null");
		if (values == null)
			Log.e(LOG_CAT_TAG, "values null");
		openDB();
		int rows_updated = db.update(table_name, values, table_id_name + "=?",
				new String[] { String.valueOf(table_id_value) });
		closeDB();
		return rows_updated;
	}

	/**
	 * is_equal picks the operator. true deletes the rows whose id equals the value, and false
	 * deletes all other rows, so passing false with id 1 would empty the table except row 1.
	 * Returns the number of rows deleted.
	 */
	private int deleteValuesById(String table_name, String table_id_name, boolean is_equal, int table_id_value) {
		String s = (is_equal ? "=?" : "!=?");
		openDB();
		int rows_updated = db.delete(table_name, table_id_name + s, new String[] { String.valueOf(table_id_value) });
		closeDB();
		return rows_updated;
	}

	/**
	 * Selects both the id and the wanted column, so the value sits at cursor index 1. Returns the
	 * first matching row's text, or null when no row matches or the stored value is NULL.
	 */
	private String getStringFromTable(String table_name, String table_id_name, int table_id, String column_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-getStringFromTable");
		String string_value = null;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(table_name, new String[] { table_id_name, column_name }, table_id_name + "=?",
					new String[] { String.valueOf(table_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				string_value = cursor.getString(1);
		} finally {
			if (cursor != null) {
				cursor.close();
				closeDB();
			}
		}
		return string_value;
	}

	/**
	 * Returns true when at least one row was updated. false also means that no row had that id.
	 */
	private boolean setStringToTable(String table_name, String table_id_name, int table_id, String column_name, String value) {
		Log.d(LOG_CAT_TAG, "LocalDB-setStringToTable");
		ContentValues values = new ContentValues();
		values.put(column_name, value);
		int rows_updated = updateValuesById(table_name, values, table_id_name, table_id);
		return rows_updated > 0;
	}

	/**
	 * Works like getStringFromTable but returns -1 when no row matches. Callers such as
	 * getChatIsLastLineFile log that -1 and then read it as false.
	 */
	private int getIntFromTable(String table_name, String table_id_name, int table_id, String column_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-getIntFromTable");
		int int_value = -1;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(table_name, new String[] { table_id_name, column_name }, table_id_name + "=?",
					new String[] { String.valueOf(table_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				int_value = cursor.getInt(1);
		} finally {
			if (cursor != null) {
				cursor.close();
				closeDB();
			}
		}
		return int_value;
	}

	private boolean setIntToTable(String table_name, String table_id_name, int table_id_value, String column_name, int value) {
		Log.d(LOG_CAT_TAG, "LocalDB-setIntToTable");
		ContentValues values = new ContentValues();
		values.put(column_name, value);
		int rows_updated = updateValuesById(table_name, values, table_id_name, table_id_value);
		return rows_updated > 0;
	}

	/**
	 * Returns null when no row matches; otherwise returns the raw bytes of the column at cursor
	 * index 1.
	 */
	private byte[] getBlobFromTable(String table_name, String table_id_name, int table_id, String column_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-getBlobFromTable");
		byte[] blob_value = null;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(table_name, new String[] { table_id_name, column_name }, table_id_name + "=?",
					new String[] { String.valueOf(table_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				blob_value = cursor.getBlob(1);
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return blob_value;
	}

	private boolean setBlobToTable(String table_name, String table_id_name, int table_id_value, String column_name,
			byte[] value) {
		Log.d(LOG_CAT_TAG, "LocalDB-setBlobToTable");
		ContentValues values = new ContentValues();
		values.put(column_name, value);
		int rows_updated = updateValuesById(table_name, values, table_id_name, table_id_value);
		return rows_updated > 0;
	}

	/**
	 * Reopens only when db is null and otherwise reuses the existing handle. An SQLException from
	 * the helper reaches the caller.
	 */
	public void openDB() throws SQLException {
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Every helper calls this after its work, so the handle stays open for the whole life of the
	 * object.
	 */
	public void closeDB() {
		// do not close db
	}

	/**
	 * Counts the rows of sqlite_master whose tbl_name equals table_name; one or more means the
	 * table exists. The name is bound as a parameter, so it must match the created name exactly.
	 */
	public boolean isTableExists(String table_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-checkIfTableExists");
		boolean is_exist = false;
		Cursor cursor = null;
		try {
			openDB();
			String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
			cursor = db.rawQuery(query, new String[] { String.valueOf(table_name) });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					is_exist = true;
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return is_exist;
	}

	/**
	 * Each create uses IF NOT EXISTS, so calling this again leaves existing tables and their rows
	 * unchanged.
	 */
	public void createAllTables() {
		createUsersTable();
		createChatsUsersTable();
		createChatsTable();
		createChatLinesTable();
		createChatLinesConnectTable();
		createBlockedContactsTable();
	}

	/**
	 * Users uses an AUTOINCREMENT key, so ids of deleted users are never handed out again.
	 * is_verified holds 1 or 0.
	 */
	public void createUsersTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createUsersTable");
		String user_id_def = USER_ID + PRIMARY_KEY_INC;
		String name_def = NAME + TEXT;
		String status_def = STATUS + TEXT;
		String phone_def = PHONE + TEXT;
		String picture_def = PICTURE + BLOB;
		String is_verified = IS_VERIFIED + INT;
		String query = CREATE_TABLE + USERS_TABLE + "(" + user_id_def + "," + name_def + "," + status_def + "," + phone_def + "," + picture_def + "," + is_verified + ");";
		executeNonQuery(query);

	}

	/**
	 * Links users to chats. The (user_id, chat_id) primary key rejects a second row for the same
	 * pair, so adding a participant twice still leaves one row.
	 */
	public void createChatsUsersTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createUserChatsTable");
		String user_id_def = USER_ID + INT;
		String chat_id_def = CHAT_ID + INT;
		String user_fk = FOREIGN_KEY + "(" + USER_ID + ")" + REFERENCES + USERS_TABLE + "(" + USER_ID + ")" + DELETE_CASCADE;
		String chat_fk = FOREIGN_KEY + "(" + CHAT_ID + ")" + REFERENCES + CHATS_TABLE + "(" + CHAT_ID + ")" + DELETE_CASCADE;
		String primary_key = PRIMARY_KEY + "(" + USER_ID + "," + CHAT_ID + ")";
		String unique_ids = " UNIQUE (" + USER_ID + "," + CHAT_ID + ")";
		String query = CREATE_TABLE + CHATS_USERS_TABLE + "(" + user_id_def + "," + chat_id_def + "," + user_fk + "," + chat_fk + ","
				+ primary_key + "," + unique_ids + ")";
		executeNonQuery(query);
	}

	/**
	 * group_id may be NULL, and getChatIdByUserId treats a NULL group_id as a one-to-one chat.
	 * timestamp is stored as Timestamp.toString text.
	 */
	public void createChatsTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createChatsTable");
		String chat_id_def = CHAT_ID + PRIMARY_KEY_INC;
		String group_id_def = GROUP_ID + TEXT;
		String name_def = NAME + TEXT;
		String picture_def = PICTURE + BLOB;
		String timestamp_def = TIMESTAMP + TEXT;
		String last_line_def = LAST_LINE + TEXT;
		String is_last_line_file_def = IS_LAST_LINE_FILE + INT;
		String is_last_line_read_def = IS_LAST_LINE_READ + INT;
		String query = CREATE_TABLE + CHATS_TABLE + "(" + chat_id_def + "," + group_id_def + "," + name_def + "," + picture_def
				+ "," + timestamp_def + "," + last_line_def + "," + is_last_line_file_def + "," + is_last_line_read_def + ")";
		executeNonQuery(query);
	}

	/**
	 * Holds the messages themselves, while each message's chat is recorded separately in
	 * ChatLineConnection. The three flags are stored as 1 or 0.
	 */
	public void createChatLinesTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createChatLinesTable");
		String line_id_def = LINE_ID + PRIMARY_KEY_INC;
		String sender_id_def = SENDER_ID + INT;
		String timestamp = TIMESTAMP + TEXT;
		String line_def = LINE + TEXT;
		String is_read_def = IS_READ + INT;
		String is_file_def = IS_FILE + INT;
		String is_seen_def = IS_SEEN + INT;
		String foreign_key = FOREIGN_KEY + "(" + SENDER_ID + ")" + REFERENCES + USERS_TABLE + "(" + USER_ID + ")"
				+ DELETE_CASCADE;
		String query = CREATE_TABLE + CHATS_LINES_TABLE + "(" + line_id_def + "," + sender_id_def + "," + timestamp + "," + line_def
				+ "," + is_read_def + "," + is_file_def + "," + is_seen_def + "," + foreign_key + ")";
		executeNonQuery(query);
	}

	/**
	 * Maps line ids to chat ids. The table has no key of its own, so the same pair can be inserted
	 * more than once.
	 */
	public void createChatLinesConnectTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createChatLinesConnectTable");
		String chat_id_def = CHAT_ID + INT;
		String line_id_def = LINE_ID + INT;
		String chat_fk = FOREIGN_KEY + "(" + CHAT_ID + ")" + REFERENCES + CHATS_TABLE + "(" + CHAT_ID + ")" + DELETE_CASCADE;
		String line_fk = FOREIGN_KEY + "(" + LINE_ID + ")" + REFERENCES + CHATS_LINES_TABLE + "(" + LINE_ID + ")" + DELETE_CASCADE;
		String query = CREATE_TABLE + CHATS_LINES_CONNECT_TABLE + "(" + chat_id_def + "," + line_id_def + "," + chat_fk + ","
				+ line_fk + ")";
		executeNonQuery(query);
	}

	/**
	 * Has only a user_id column and no key, so blocking the same user twice stores two rows.
	 */
	public void createBlockedContactsTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-createBlockedContactsTable");
		String user_id_def = USER_ID + INT;
		String user_id_fk = FOREIGN_KEY + "(" + USER_ID + ")" + REFERENCES + USERS_TABLE + "(" + USER_ID + ")" + DELETE_CASCADE;
		String query = CREATE_TABLE + BLOCKED_CONTACTS_TABLE + "(" + user_id_def + "," + user_id_fk + ")";
		executeNonQuery(query);
	}

	/**
	 * table_name is placed into the SQL text as given. IF EXISTS makes dropping an absent table do
	 * nothing.
	 */
	public void dropTable(String table_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-dropTable");
		String query = "DROP TABLE IF EXISTS " + table_name;
		executeNonQuery(query);
	}

	/**
	 * Drops all seven tables, Settings included, so createAllTables must run again before the
	 * other methods are used.
	 */
	public void dropAllTables() {
		dropTable(USERS_TABLE);
		dropTable(CHATS_USERS_TABLE);
		dropTable(CHATS_TABLE);
		dropTable(CHATS_LINES_TABLE);
		dropTable(CHATS_LINES_CONNECT_TABLE);
		dropTable(BLOCKED_CONTACTS_TABLE);
		dropTable(SETTINGS_TABLE);
	}

	public void dropUsersTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropUsersTable");
		dropTable(USERS_TABLE);
	}

	public void dropChatsUsersTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropUserChatsTable");
		dropTable(CHATS_USERS_TABLE);
	}

	public void dropChatsTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropChatsTable");
		dropTable(CHATS_TABLE);
	}

	public void dropChatLinesTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropChatLinesTable");
		dropTable(CHATS_LINES_TABLE);
	}

	public void dropChatLinesConnectTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropChatLinesConnectTable");
		dropTable(CHATS_LINES_CONNECT_TABLE);
	}

	public void dropBlockedContactsTable() {
		Log.d(LOG_CAT_TAG, "LocalDB-dropBlockedContactsTable");
		dropTable(BLOCKED_CONTACTS_TABLE);
	}

	/**
	 * Deletes all rows but keeps the table. AUTOINCREMENT ids carry on from their last value after
	 * this.
	 */
	public void clearTable(String table_name) {
		Log.d(LOG_CAT_TAG, "LocalDB-dropTable");
		String query = DELETE_FROM + table_name;
		executeNonQuery(query);
	}

	/**
	 * Empties the six tables that createAllTables builds and leaves Settings alone.
	 */
	public void clearAllTables() {
		clearTable(USERS_TABLE);
		clearTable(CHATS_USERS_TABLE);
		clearTable(CHATS_TABLE);
		clearTable(CHATS_LINES_TABLE);
		clearTable(CHATS_LINES_CONNECT_TABLE);
		clearTable(BLOCKED_CONTACTS_TABLE);
	}

	public void clearAllChats() {
		Log.d(LOG_CAT_TAG, "LocalDB-deleteAllChats");
		clearTable(CHATS_TABLE);
	}

	public void clearAllChatLines() {
		Log.d(LOG_CAT_TAG, "LocalDB-clearAllChats");
		clearTable(CHATS_LINES_TABLE);
	}

	/**
	 * -1 is the value other methods here return for a missing chat, so it is ignored. Lines are
	 * found through ChatLineConnection and deleted one by one from ChatLines only; their link rows
	 * stay.
	 */
	public void clearChatLines(int chat_id) {
		if (chat_id == -1)
			return;
		List<Integer> chat_line_ids = getAllChatLineIds(chat_id);
		if (chat_line_ids != null && chat_line_ids.size() > 0) {
			for (int line_id : chat_line_ids) {
				deleteValuesById(CHATS_LINES_TABLE, LINE_ID, true, line_id);
			}
		}
	}

	/**
	 * Deduplicates users by cleaned phone. If a user with the same digits already exists, that id
	 * is returned and the name, status, picture and flag are not updated. For example, "+12 34-56"
	 * and "123456" both clean to "123456" and map to a single row.
	 */
	public int addUser(String name, String status, String phone, byte[] picture, boolean is_verified) {
		Log.d(LOG_CAT_TAG, "LocalDB-addUser");
		int user_id = -1;
		String clean_phone = cleanPhone(phone);
		// A null phone cleans to null and getUserIdByPhone throws. The exception is logged,
		// user_id stays -1, and a new user is inserted with a NULL phone.
		try {
			user_id = getUserIdByPhone(clean_phone);
		} catch (NullPointerException e) {
			Log.e(LOG_CAT_TAG, "Error-" + e.toString());
		}
		if (user_id == -1) {
			ContentValues values = new ContentValues();
			values.put(NAME, name);
			values.put(STATUS, status);
			values.put(PHONE, clean_phone);
			values.put(PICTURE, picture);
			values.put(IS_VERIFIED, is_verified ? 1 : 0);
			// Holds -1 when the insert fails.
			user_id = (int) insertValues(USERS_TABLE, values);
		}
		return user_id;
	}

	/**
	 * The insert result is not checked. A pair that is already present is rejected by the table's
	 * primary key, and the method returns without a sign of it.
	 */
	public void addChatParticipant(int chat_id, int participant_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-addChatParticipant");
		ContentValues values = new ContentValues();
		values.put(USER_ID, participant_id);
		values.put(CHAT_ID, chat_id);
		insertValues(CHATS_USERS_TABLE, values);
	}

	/**
	 * A null list adds nobody, and each id is inserted as a separate row.
	 */
	public void addChatParticipants(int chat_id, List<Integer> participantsIDs) {
		Log.d(LOG_CAT_TAG, "LocalDB-addChatParticipants-participants:" + participantsIDs);
		if (participantsIDs != null) {
			for (int participant_id : participantsIDs) {
				addChatParticipant(chat_id, participant_id);
			}
		}
	}
	
	/**
	 * Creates only the Chats row, with an empty last line and both last-line flags set to 0, and
	 * returns its id or -1. A null timestamp is stored as NULL.
	 */
	private int addBasicChat(String group_id, String name, byte[] picture, Timestamp timestamp) {
		ContentValues values = new ContentValues();
		values.put(GROUP_ID, group_id);
		values.put(NAME, name);
		values.put(PICTURE, picture);
		String timestamp_str = null;
		if (timestamp != null)
			try {
				timestamp_str = timestamp.toString();
			} catch (Exception e) {
				Log.e(LOG_CAT_TAG, "LocalDB-addChat-converting timestamp-" + e.toString());
			}
		values.put(TIMESTAMP, timestamp_str);
		values.put(LAST_LINE, "");
		values.put(IS_LAST_LINE_FILE, 0);
		values.put(IS_LAST_LINE_READ, 0);
		int chat_id = (int) insertValues(CHATS_TABLE, values);
		return chat_id;
	}
	
	/**
	 * Participants are added only when the chat row was created. When the id is -1, nothing else
	 * is written and -1 is returned.
	 */
	public int addChat(String group_id, String name, byte[] picture, Timestamp timestamp, List<Integer> participantsIDs) {
		Log.d(LOG_CAT_TAG, "LocalDB-addChat1");
		int chat_id = addBasicChat(group_id, name, picture, timestamp);
		if (chat_id == -1)
			chat_id = -1;
		else
			addChatParticipants(chat_id, participantsIDs);
		return chat_id;
	}

	/**
	 * Same flow as the list version, but for a single participant.
	 */
	public int addChat(String group_id, String name, byte[] picture, Timestamp timestamp, int participantsID) {
		Log.d(LOG_CAT_TAG, "LocalDB-addChat2");
		int chat_id = addBasicChat(group_id, name, picture, timestamp);
		if (chat_id == -1)
			chat_id = -1;
		else
			addChatParticipant(chat_id, participantsID);
		return chat_id;
	}

	/**
	 * Writes the message to ChatLines and then links it to chat_id in ChatLineConnection. Both
	 * steps are needed, because the chat line queries find lines only through the link. timestamp
	 * must not be null, since toString is called on it.
	 */
	public int addChatLine(int chat_id, int sender_id, Timestamp timestamp, String line, boolean is_read, boolean is_file,
			boolean is_seen) {
		Log.d(LOG_CAT_TAG, "LocalDB-addChatLine");
		ContentValues values = new ContentValues();
		values.put(SENDER_ID, sender_id);
		values.put(TIMESTAMP, timestamp.toString());
		values.put(LINE, line);
		values.put(IS_READ, is_read ? 1 : 0);
		values.put(IS_FILE, is_file ? 1 : 0);
		values.put(IS_SEEN, is_seen ? 1 : 0);
		int line_id = (int) insertValues(CHATS_LINES_TABLE, values);
		if (line_id == -1) {
			Log.d(LOG_CAT_TAG,
					"LocalDB-addChatLine-Error-Line is:" + sender_id + "|" + timestamp + "|" + line + "|" + is_read
							+ "|" + is_file + "|" + is_seen);
		}
		Log.d(LOG_CAT_TAG, "LocalDB-addChatLine-Inserting LineToChat-" + chat_id + "|" + line_id);
		addLineToChat(chat_id, line_id);
		return line_id;
	}

	/**
	 * Writes only the link row. The line and the chat should already exist for the join queries to
	 * return it.
	 */
	public void addLineToChat(int chat_id, int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-addLineToChat");
		ContentValues values = new ContentValues();
		values.put(CHAT_ID, chat_id);
		values.put(LINE_ID, line_id);
		insertValues(CHATS_LINES_CONNECT_TABLE, values);
	}

	/**
	 * No duplicate check is made, and the table has no key to reject one.
	 */
	public void addBlockedContact(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-addBlockedContact");
		ContentValues values = new ContentValues();
		values.put(USER_ID, user_id);
		insertValues(BLOCKED_CONTACTS_TABLE, values);
	}

	/**
	 * Reads db directly without calling openDB, so db must already be open. Returns -1 only when
	 * the cursor has no row; otherwise returns the highest line id stored.
	 */
	public int getLastChatLineId() {
		String query = (SELECT + "MAX(" + LINE_ID + ")" + FROM + CHATS_LINES_TABLE);
		Cursor cursor = db.rawQuery(query, null);
		int line_id = -1;
		if (cursor != null && cursor.moveToFirst()) {
			line_id = cursor.getInt(0);
			cursor.close();
		}
		return line_id;
	}

	/**
	 * Deletes only the Users row with this id.
	 */
	public void removeUser(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeUser");
		deleteValuesById(USERS_TABLE, USER_ID, true, user_id);
	}

	public void removeUserChat(int user_id, int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeUserChat");
	}

	/**
	 * Deletes the single link for this user and chat. The bind order follows the clause:
	 * participant first, then chat.
	 */
	public void removeChatParticipant(int chat_id, int participant_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeChatParticipant");
		openDB();
		db.delete(CHATS_USERS_TABLE, USER_ID + "=?" + AND + CHAT_ID + "=?",
				new String[] { String.valueOf(participant_id), String.valueOf(chat_id) });
		closeDB();
	}

	/**
	 * Deletes the chat row and its participant links. The chat's ChatLineConnection and ChatLines
	 * rows are not touched here.
	 */
	public void removeChat(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeChat");
		deleteValuesById(CHATS_TABLE, CHAT_ID, true, chat_id);
		deleteValuesById(CHATS_USERS_TABLE, CHAT_ID, true, chat_id);
	}

	/**
	 * Removes both the line and its link, so no connection row is left pointing at the deleted
	 * line.
	 */
	public void removeChatLine(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeChatLine");
		deleteValuesById(CHATS_LINES_TABLE, LINE_ID, true, line_id);
		deleteValuesById(CHATS_LINES_CONNECT_TABLE, LINE_ID, true, line_id);
	}

	public void removeBlockedContact(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-removeBlockedContact");
		deleteValuesById(BLOCKED_CONTACTS_TABLE, USER_ID, true, user_id);
	}

	/**
	 * Returns null when no user has that id. The verified flag is true only when the stored value
	 * is 1.
	 */
	public User getUser(int user_id) throws Exception {
		Log.d(LOG_CAT_TAG, "LocalDB-getUser userid=" + user_id);
		User user = null;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, NAME, STATUS, PHONE, PICTURE, IS_VERIFIED }, USER_ID + "=?",
					new String[] { String.valueOf(user_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				user = new User(user_id);
				user.setName(cursor.getString(1));
				user.setStatus(cursor.getString(2));
				user.setPhone(cursor.getString(3));
				user.setPicture(cursor.getBlob(4));
				user.setIsVerified(cursor.getInt(5) == 1);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return user;
	}

	/**
	 * Overwrites every column of the user, so null arguments store NULL. The phone is cleaned to
	 * digits, as in addUser, so getUserIdByPhone can still match it.
	 */
	public void setUser(int user_id, String name, String status, String phone, byte[] picture, boolean is_verified) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUser");
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		values.put(STATUS, status);
		values.put(PHONE, cleanPhone(phone));
		values.put(PICTURE, picture);
		values.put(IS_VERIFIED, is_verified ? 1 : 0);
		updateValuesById(USERS_TABLE, values, USER_ID, user_id);
	}

	/**
	 * Expects the columns in the order user_id, name, status, phone, picture, is_verified. A row
	 * is added only when objStatus() on the built user returns true, and a row whose read throws
	 * IllegalStateException is logged and skipped. The caller owns the cursor and closes it.
	 */
	public ArrayList<User> getUsers(Cursor cursor) {
		ArrayList<User> users = new ArrayList<User>();
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(LOG_CAT_TAG, "LocalDB-getUsers..run");
			do {
				try {
					User user = new User(cursor.getInt(0));
					user.setName(cursor.getString(1));
					user.setStatus(cursor.getString(2));
					user.setPhone(cursor.getString(3));
					user.setPicture(cursor.getBlob(4));
					user.setIsVerified(cursor.getInt(5) == 1);
					if (user.objStatus())
						users.add(user);
				} catch (IllegalStateException e) {
					Log.d(LOG_CAT_TAG, "LocalDB-getUsers1" + e.toString());
				}
			} while (cursor.moveToNext());
		}
		return users;
	}

	/**
	 * Includes the owner's id. The list follows the order the query returns.
	 */
	public List<Integer> getUserIds() {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserIds");
		List<Integer> user_ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID }, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (cursor.getColumnCount() > 0) {
						int user_id = cursor.getInt(0);
						if (user_id != -1)
							user_ids.add(user_id);
						else
							Log.e(LOG_CAT_TAG, "System error: empty chat id was not added to chat ids");
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return user_ids;
	}

	/**
	 * Includes the owner. Returns an empty list when the table is empty.
	 */
	public ArrayList<User> getUsers() {
		Log.d(LOG_CAT_TAG, "LocalDB-getUsers");
		ArrayList<User> users = new ArrayList<User>();
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, NAME, STATUS, PHONE, PICTURE, IS_VERIFIED }, null, null,
					null, null, null, null);
			Log.d(LOG_CAT_TAG, "LocalDB-getUsers...");
			users = getUsers(cursor);
		} finally {
			if (cursor != null) {
				cursor.moveToPrevious();
				cursor.close();
			}
			closeDB();
		}
		users.trimToSize();
		return users;
	}

	/**
	 * Same as getUsers but leaves out OWNER_ID. Returns null rather than an empty list if the
	 * query throws SQLException before getUsers runs.
	 */
	public List<User> getUsersWithoutOwner() {
		Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner");
		List<User> users = null;
		Cursor cursor = null;
		try {
			try {
				Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner1");
				openDB();
				Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner2");
				cursor = db.query(USERS_TABLE, new String[] { USER_ID, NAME, STATUS, PHONE, PICTURE, IS_VERIFIED },
						USER_ID + "!=?", new String[] { String.valueOf(OWNER_ID) }, null, null, null, null);
				Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner3");
				users = getUsers(cursor);
			} catch (SQLException e) {
				Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner-exception" + e.toString());
			}
		} finally {
			Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner4" + cursor);
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToPrevious();
				cursor.close();
			}
			closeDB();
		}
		Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner5");
		return users;
	}

	/**
	 * Phones of all users except the owner, in the digits-only form that addUser and setUser
	 * store.
	 */
	public List<String> getUserPhonesWithoutOwner() {
		Log.d(LOG_CAT_TAG, "LocalDB-getUsersWithoutOwner");
		List<String> phones = new ArrayList<String>();
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, PHONE }, USER_ID + "!=?",
					new String[] { String.valueOf(OWNER_ID) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					phones.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return phones;
	}

	public String getUserName(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserName");
		return getStringFromTable(USERS_TABLE, USER_ID, user_id, NAME);
	}

	public void setUserName(int user_id, String name) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUserName");
		setStringToTable(USERS_TABLE, USER_ID, user_id, NAME, name);
	}

	public String getUserStatus(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserStatus");
		return getStringFromTable(USERS_TABLE, USER_ID, user_id, STATUS);
	}

	public void setUserStatus(int user_id, String status) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUserStatus");
		setStringToTable(USERS_TABLE, USER_ID, user_id, STATUS, status);
	}

	public String getUserPhone(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserPhone");
		return getStringFromTable(USERS_TABLE, USER_ID, user_id, PHONE);
	}

	/**
	 * Cleaned to digits before storing, so getUserIdByPhone matches it.
	 */
	public void setUserPhone(int user_id, String phone) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUserPhone");
		setStringToTable(USERS_TABLE, USER_ID, user_id, PHONE, cleanPhone(phone));
	}

	public byte[] getUserPicture(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserPicture");
		return getBlobFromTable(USERS_TABLE, USER_ID, user_id, PICTURE);
	}

	/**
	 * Returns true when the user row exists and was updated.
	 */
	public boolean setUserPicture(int user_id, byte[] picture) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUserPicture");
		return setBlobToTable(USERS_TABLE, USER_ID, user_id, PICTURE, picture);
	}

	/**
	 * Returns false both when the flag is 0 and when no user has that id.
	 */
	public boolean getIsUserVerified(int user_id) throws Exception {
		Log.d(LOG_CAT_TAG, "LocalDB-getIsUserVerified");
		boolean is_user_verified = false;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, IS_VERIFIED }, USER_ID + "=?",
					new String[] { String.valueOf(user_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getInt(1) == 1)
					is_user_verified = true;
				else
					is_user_verified = false;
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return is_user_verified;
	}

	/**
	 * Returns true when a user row with this id was updated.
	 */
	public boolean setIsUserVerified(int user_id, boolean is_verified) {
		Log.d(LOG_CAT_TAG, "LocalDB-setUserPicture");
		return setIntToTable(USERS_TABLE, USER_ID, user_id, IS_VERIFIED, is_verified ? 1 : 0);
	}

	/**
	 * The ids come from ChatsUsers in the order the query returns them. An unknown chat gives an
	 * empty list.
	 */
	public List<Integer> getChatParticipantIds(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatParticipants");
		List<Integer> participants = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(CHATS_USERS_TABLE, new String[] { USER_ID, CHAT_ID }, CHAT_ID + "=?",
					new String[] { String.valueOf(chat_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (cursor.getColumnCount() > 0) {
						int participant_id = cursor.getInt(0);
						participants.add(participant_id);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return participants;
	}

	/**
	 * A chat_id of -1 returns null without a query. Timestamp text that fails Timestamp.valueOf is
	 * logged, and the chat is then left without a timestamp.
	 */
	public Chat getChat(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChat");
		Chat chat = null;
		if (chat_id == -1) {
			chat = null;
		} else {
			Cursor cursor = null;
			try {
				openDB();
				cursor = db.query(CHATS_TABLE, new String[] { CHAT_ID, GROUP_ID, NAME, PICTURE, TIMESTAMP, LAST_LINE,
						IS_LAST_LINE_FILE, IS_LAST_LINE_READ }, CHAT_ID + "=?",
						new String[] { String.valueOf(chat_id) }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					chat = new Chat(chat_id);
					chat.setGroupId(cursor.getString(1));
					chat.setName(cursor.getString(2));
					chat.setPicture(cursor.getBlob(3));
					String timestamp_str = cursor.getString(4);
					Timestamp timestamp = null;
					if (timestamp_str != null) {
						try {
							timestamp = Timestamp.valueOf(timestamp_str);
						} catch (Exception e) {
							Log.e(LOG_CAT_TAG, "LocalDB-getChat-Timestamp Convert-" + e.toString());
						}
					}
					if (timestamp != null)
						chat.setTimestamp(timestamp);
					String last_line = cursor.getString(5);
					if (last_line != null)
						chat.setLastLine(last_line);
					// The flags are parsed from their text form. addBasicChat writes 0 to both, so
					// rows it created always hold a number here.
					boolean is_last_line_file = Integer.valueOf(cursor.getString(6)) == 1 ? true : false;
					chat.setIsLastLineFile(is_last_line_file);
					chat.setIsLastLineRead(Integer.valueOf(cursor.getString(7)) == 1 ? true : false);
					// Participants come from a second query on ChatsUsers, made while this cursor
					// is still open.
					chat.addParticipants(getChatParticipantIds(chat_id));
				}
			} finally {
				if (cursor != null)
					cursor.close();
				closeDB();
			}
		}
		return chat;
	}

	/**
	 * Reads chat_id from every row of Chats; the query has no filter on user_id.
	 */
	public List<Integer> getChatIds(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatIds");
		List<Integer> chat_ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(CHATS_TABLE, new String[] { CHAT_ID }, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (cursor.getColumnCount() > 0) {
						int chat_id = cursor.getInt(0);
						if (chat_id != -1)
							chat_ids.add(chat_id);
						else
							Log.e(LOG_CAT_TAG, "System error: empty chat id was not added to chat ids");
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return chat_ids;
	}

	/**
	 * Compares the stored text exactly. Pass a phone cleaned the same way as addUser, setUser and
	 * setUserPhone (digits only) to match their rows. Returns the first match, or -1 when there is
	 * none.
	 */
	public int getUserIdByPhone(String phone) {
		Log.d(LOG_CAT_TAG, "LocalDB-getIdFromPhone");
		// addUser relies on this exception: it catches it and goes on to insert.
		if (phone == null)
			throw new NullPointerException("getUserIdByPhone received a null argument");
		int user_id = -1;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, PHONE }, PHONE + "=?", new String[] { phone }, null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getColumnCount() > 0)
					user_id = cursor.getInt(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return user_id;
	}

	/**
	 * Unknown phones are logged and skipped, so the result can be shorter than the input and its
	 * positions may not line up with it. A null list or a null entry throws NullPointerException.
	 */
	public List<Integer> getIdsFromPhones(List<String> phones) {
		Log.d(LOG_CAT_TAG, "LocalDB-getIdsFromPhones");
		List<Integer> user_ids = new ArrayList<Integer>();
		for (String phone : phones) {
			int user_id = getUserIdByPhone(phone);
			if (user_id != -1)
				user_ids.add(user_id);
			else
				Log.e(LOG_CAT_TAG, "System error: could not find user_id for this phone number:" + phone);
		}
		return user_ids;
	}

	/**
	 * Returns the same value as getUserPhone, or null when no user has that id.
	 */
	public String getUserPhoneById(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getPhoneById");
		String phone = null;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(USERS_TABLE, new String[] { USER_ID, PHONE }, USER_ID + "=?",
					new String[] { String.valueOf(user_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getColumnCount() > 0)
					phone = cursor.getString(1);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return phone;
	}

	public String getChatGroupId(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getGroupId");
		return getStringFromTable(CHATS_TABLE, CHAT_ID, chat_id, GROUP_ID);
	}

	public void setChatGroupId(int chat_id, String group_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-setGroupId");
		setStringToTable(CHATS_TABLE, CHAT_ID, chat_id, GROUP_ID, group_id);
	}

	public String getChatName(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatName");
		return getStringFromTable(CHATS_TABLE, CHAT_ID, chat_id, NAME);
	}

	public void setChatName(int chat_id, String name) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatName");
		setStringToTable(CHATS_TABLE, CHAT_ID, chat_id, NAME, name);
	}

	public byte[] getChatPicture(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatPicture");
		return getBlobFromTable(CHATS_TABLE, CHAT_ID, chat_id, PICTURE);
	}

	public void setChatPicture(int chat_id, byte[] picture) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatPicture");
		setBlobToTable(CHATS_TABLE, CHAT_ID, chat_id, PICTURE, picture);
	}

	/**
	 * Null or blank stored text gives null. Any other text must be in Timestamp.valueOf form, or
	 * IllegalArgumentException is thrown.
	 */
	public Timestamp getChatTimestamp(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatTimestamp");
		String timestamp = getStringFromTable(CHATS_TABLE, CHAT_ID, chat_id, TIMESTAMP);
		return timestamp == null ? null : timestamp == null || timestamp.trim().length() <= 0 ? null : Timestamp
				.valueOf(timestamp);
	}

	/**
	 * timestamp must not be null, since it is stored as its toString text.
	 */
	public void setChatTimestamp(int chat_id, Timestamp timestamp) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatTimestamp");
		setStringToTable(CHATS_TABLE, CHAT_ID, chat_id, TIMESTAMP, timestamp.toString());
	}

	public String getChatLastLine(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLastLine");
		return getStringFromTable(CHATS_TABLE, CHAT_ID, chat_id, LAST_LINE);
	}

	public void setChatLastLine(int chat_id, String last_line) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLastLine");
		setStringToTable(CHATS_TABLE, CHAT_ID, chat_id, LAST_LINE, last_line);
	}

	/**
	 * getIntFromTable returns -1 when no chat has that id. That -1 is logged and read as false,
	 * like any value other than 1.
	 */
	public boolean getChatIsLastLineFile(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatIsLastLineFile");
		int int_value = getIntFromTable(CHATS_TABLE, CHAT_ID, chat_id, IS_LAST_LINE_FILE);
		if (int_value == -1)
			Log.e(LOG_CAT_TAG, "System error: there is a IS_LAST_LINE_FILE that is -1 in the database");
		return int_value == 1 ? true : false;
	}

	public void setChatIsLastLineFile(int chat_id, boolean is_last_line_file) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatIsLastLineFile");
		setIntToTable(CHATS_TABLE, CHAT_ID, chat_id, IS_LAST_LINE_FILE, is_last_line_file ? 1 : 0);
	}

	public boolean getChatIsLastLineRead(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatIsLastLineRead");
		int int_value = getIntFromTable(CHATS_TABLE, CHAT_ID, chat_id, IS_LAST_LINE_READ);
		if (int_value == -1)
			Log.e(LOG_CAT_TAG, "System error: there is a IS_LAST_LINE_READ that is -1 in the database");
		return int_value == 1 ? true : false;
	}

	public void setChatIsLastLineRead(int chat_id, boolean is_last_line_read) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatIsLastLineRead");
		setIntToTable(CHATS_TABLE, CHAT_ID, chat_id, IS_LAST_LINE_READ, is_last_line_read ? 1 : 0);
	}

	// the algorithm-
	// 1. get all chats where this user is a chat participant
	// 2. test all chat ids that were found if this is a non group chat:
	// 2.1 check if the group_id is null
	// 2.2 if so return the chat_id
	// 2.3 if no such id was found return -1
	public int getChatIdByUserId(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatIdWithUser");
		Cursor cursor = null;
		List<Integer> possibleChatIds = new ArrayList<Integer>();
		try {
			openDB();
			// 1.
			cursor = db.query(CHATS_USERS_TABLE, new String[] { USER_ID, CHAT_ID }, USER_ID + "=?",
					new String[] { String.valueOf(user_id) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int chat_id = cursor.getInt(1);
					possibleChatIds.add(chat_id);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		Log.d(LOG_CAT_TAG, "LocalDB-getChatIdWithUser-possibleIds?" + possibleChatIds);
		// Example: a user in chat 4 (group_id "g1") and chat 7 (group_id NULL) gives the list [4,
		// 7]. Chat 4 is skipped and 7 is returned. The single-id branch gives the same result the
		// loop would.
		int num_of_ids = possibleChatIds.size();
		// 2.
		if (num_of_ids == 0) { // the user takes part in no chat
			return -1;
		} else if(num_of_ids == 1) // the user takes part in a single chat
		{
			int chat_id = possibleChatIds.get(0);			
			if(getChatGroupId(chat_id)==null) // it's a non group chat
				return chat_id;
			else // it's a group chat
				return -1;				
		}else { // num_of_ids > 1
			for (int chat_id : possibleChatIds) {
				// 2.1
				if (getChatGroupId(chat_id) == null) {
					return chat_id;
				}
			}
			return -1;
		}
	}

	/**
	 * Returns the first chat with this group_id, or -1 when there is none.
	 */
	public int getChatIdByGroupId(String group_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatId");
		int chat_id = -1;
		Cursor cursor = null;
		try {
			openDB();
			cursor = db.query(CHATS_TABLE, new String[] { CHAT_ID, GROUP_ID }, GROUP_ID + "=?",
					new String[] { group_id }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				chat_id = cursor.getInt(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			closeDB();
		}
		return chat_id;
	}

	/**
	 * Lines whose timestamp is from "from" to "to", both included. Timestamps are stored in
	 * Timestamp.toString form, whose text sorts in time order.
	 */
	public List<ChatLine> getChatLines(int chat_id, Timestamp from, Timestamp to) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLines");
		// from and to are bound as their toString text, so both must be non-null. chat_id is bound
		// to the first placeholder.
		String query = (SELECT_ALL + CHATS_LINES_CONNECT_TABLE + NATURAL_JOIN + CHATS_LINES_TABLE + WHERE + CHAT_ID + "=?"
				+ AND + TIMESTAMP + ">=?" + AND + TIMESTAMP + "<=?");
		return getChatLines(chat_id, query, String.valueOf(chat_id), from.toString(), to.toString());
	}

	/**
	 * SELECT * over ChatLineConnection NATURAL JOIN ChatLines shows the shared line_id only once.
	 * The columns are therefore chat_id, line_id, sender_id, timestamp, line, is_read, is_file,
	 * is_seen, which are the indexes that getChatLines reads.
	 */
	public List<ChatLine> getAllChatLines(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getAllChatLines");
		String query = (SELECT_ALL + CHATS_LINES_CONNECT_TABLE + NATURAL_JOIN + CHATS_LINES_TABLE + WHERE + CHAT_ID + "="
				+ chat_id);
		return getChatLines(chat_id, query);
	}

	/**
	 * Uses the same join as getAllChatLines but keeps only the line ids.
	 */
	public List<Integer> getAllChatLineIds(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getAllChatLineIds");
		String query = (SELECT_ALL + CHATS_LINES_CONNECT_TABLE + NATURAL_JOIN + CHATS_LINES_TABLE + WHERE + CHAT_ID + "="
				+ chat_id);
		return getChatLineIds(chat_id, query);
	}

	/**
	 * Runs the query on db directly without calling openDB, so db must already be open. Column 1
	 * of the result must be line_id.
	 */
	public List<Integer> getChatLineIds(int chat_id, String query) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineIds");
		List<Integer> chat_line_ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// skip chat_id(column 0)
					int line_id = cursor.getInt(1);
					chat_line_ids.add(line_id);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chat_line_ids;
	}

	/**
	 * args fill the query's ? placeholders in order and may be empty. Each row's timestamp must be
	 * valid Timestamp.valueOf text, or IllegalArgumentException stops the read. Flags are true for
	 * any nonzero value. chat_id is passed into each ChatLine rather than read from column 0.
	 */
	public List<ChatLine> getChatLines(int chat_id, String query, String... args) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLines");
		List<ChatLine> chat_lines = new ArrayList<ChatLine>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, args);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// skip chat_id(column 0)
					int line_id = cursor.getInt(1);
					int sender_id = cursor.getInt(2);
					Timestamp timestamp = Timestamp.valueOf(cursor.getString(3));
					String line = cursor.getString(4);
					boolean is_read = cursor.getInt(5) != 0;
					boolean is_file = cursor.getInt(6) != 0;
					boolean is_seen = cursor.getInt(7) != 0;
					Log.d(LOG_CAT_TAG, "LocalDB-getChatLines-Line Is:" + line_id + "|" + sender_id + "|" + line + "|"
							+ is_read + "|" + is_file + "|" + is_seen);
					ChatLine chat_line = new ChatLine(chat_id, line_id, sender_id, timestamp, line, is_read, is_file,
							is_seen);
					chat_lines.add(chat_line);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chat_lines;
	}

	/**
	 * Chat ids this user takes part in, read from ChatsUsers. chat_id is the first selected
	 * column, hence index 0.
	 */
	public List<Integer> getUsersChats(int user_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUsersChats");
		List<Integer> chat_ids = new ArrayList<Integer>();
		String query = (SELECT + CHAT_ID + "," + USER_ID + FROM + CHATS_USERS_TABLE + WHERE + USER_ID + "=" + user_id);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int chat_id = cursor.getInt(0);
					chat_ids.add(chat_id);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chat_ids;
	}

	/**
	 * Returns only lines whose is_read is exactly 0. The table aliases do not change the column
	 * order that getChatLines expects.
	 */
	public List<ChatLine> getUnreadChatLines(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUnreadChatLines");
		int is_read = 0;
		String query = (SELECT_ALL + CHATS_LINES_CONNECT_TABLE + " AS A" + NATURAL_JOIN + CHATS_LINES_TABLE + " AS B" + WHERE
				+ IS_READ + "=" + is_read + " AND " + CHAT_ID + "=?");
		return getChatLines(chat_id, query, String.valueOf(chat_id));
	}

	/**
	 * Returns -1 when no line has that id.
	 */
	public int getChatLineSenderId(int line_id) {
		return getIntFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, SENDER_ID);
	}

	public void setChatLineSenderId(int line_id, int sender_id) {
		setIntToTable(CHATS_LINES_TABLE, LINE_ID, line_id, SENDER_ID, sender_id);
	}

	public Timestamp getChatLineTimestamp(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineTimestamp");
		String timestamp = getStringFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, TIMESTAMP);
		// Returns null when no line matches. Malformed text throws from Timestamp.valueOf.
		return timestamp == null ? null : Timestamp.valueOf(timestamp);
	}

	public void setChatLineTimestamp(int line_id, Timestamp timestamp) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLineTimestamp");
		setStringToTable(CHATS_LINES_TABLE, LINE_ID, line_id, TIMESTAMP, timestamp.toString());
	}

	public String getChatLineLine(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineText");
		return getStringFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, LINE);
	}

	public void setChatLineLine(int line_id, String line) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLineText");
		setStringToTable(CHATS_LINES_TABLE, LINE_ID, line_id, LINE, line);
	}

	/**
	 * Returns false both when no line has that id (logged as -1) and for any stored value other
	 * than 1.
	 */
	public boolean getChatLineIsRead(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineIsRead");
		int int_value = getIntFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_READ);
		if (int_value == -1)
			Log.e(LOG_CAT_TAG, "System error: there is a IS_READ that is -1 in the database");
		return int_value == 1 ? true : false;
	}

	public void setChatLineIsRead(int line_id, boolean is_read) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLineIsRead");
		setIntToTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_READ, is_read ? 1 : 0);
	}

	public boolean getChatLineIsFile(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineIsRead");
		int int_value = getIntFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_FILE);
		if (int_value == -1)
			Log.e(LOG_CAT_TAG, "System error: there is a IS_FILE that is -1 in the database");
		return int_value == 1 ? true : false;
	}

	public void setChatLineIsFile(int line_id, boolean is_file) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLineIsRead");
		setIntToTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_FILE, is_file ? 1 : 0);
	}

	public boolean getChatLineIsSeen(int line_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getChatLineIsRead");
		int int_value = getIntFromTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_SEEN);
		if (int_value == -1)
			Log.e(LOG_CAT_TAG, "System error: there is a IS_SEEN that is -1 in the database");
		return int_value == 1 ? true : false;
	}

	public void setChatLineIsSeen(int line_id, boolean is_seen) {
		Log.d(LOG_CAT_TAG, "LocalDB-setChatLineIsRead");
		setIntToTable(CHATS_LINES_TABLE, LINE_ID, line_id, IS_SEEN, is_seen ? 1 : 0);
	}

	public void getMyProfile() {
		Log.d(LOG_CAT_TAG, "LocalDB-getMyProfile");
	}

	/**
	 * Lines of the chat whose is_file is 1, in the same column layout as getAllChatLines.
	 */
	public List<ChatLine> getMediaChatLines(int chat_id) {
		Log.d(LOG_CAT_TAG, "LocalDB-getMediaChatLines");
		String query = (SELECT_ALL + CHATS_LINES_CONNECT_TABLE + NATURAL_JOIN + CHATS_LINES_TABLE + WHERE + CHAT_ID + "="
				+ chat_id + AND + IS_FILE + "=1");
		return getChatLines(chat_id, query);
	}

	public List<User> getBlockedContacts() {
		Log.d(LOG_CAT_TAG, "LocalDB-getBlockedContacts");
		// Joining on user_id puts Users' remaining columns after user_id, so indexes 0 to 4 line
		// up with getUserList. A user blocked twice appears twice.
		String query = SELECT_ALL + BLOCKED_CONTACTS_TABLE + NATURAL_JOIN + USERS_TABLE;
		return getUserList(query);
	}

	/**
	 * Reads user_id, name, status, phone and picture by index. setIsVerified is never called for
	 * these users.
	 */
	private List<User> getUserList(String query) {
		Log.d(LOG_CAT_TAG, "LocalDB-getUserList");
		List<User> users = new ArrayList<User>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int user_id = cursor.getInt(0);
					String name = cursor.getString(1);
					String status = cursor.getString(2);
					String phone = cursor.getString(3);
					byte[] picture = cursor.getBlob(4);
					User user = new User(user_id);
					user.setName(name);
					user.setStatus(status);
					user.setPhone(phone);
					user.setPicture(picture);
					users.add(user);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * Builds plain text: a chat-name line, a participant line with names separated by commas, and
	 * one line per message. Each participant and sender name costs a separate query. For example,
	 * an owner named Me and a user named Sam give "Me(you) <= hi" and then "Sam => yo".
	 */
	public String getChatSummary(int chat_id) {
		String conversations = "";
		String chat_name = getChatName(chat_id);
		conversations += ("Chat Name:" + chat_name + LINE_SEPARATOR);
		List<Integer> participant_ids = getChatParticipantIds(chat_id);
		if (participant_ids != null) {
			conversations += "Participants: ";
			for (int participant_id : participant_ids) {
				String participant_name = getUserName(participant_id);
				conversations += (participant_name + ",");
			}
			conversations += ("\b\b\b\b\b\b\b\b\b" + LINE_SEPARATOR);
		}
		List<ChatLine> chat_lines = getAllChatLines(chat_id);
		if (chat_lines != null) {
			for (ChatLine chat_line : chat_lines) {
				int sender_id = chat_line.getSenderId();
				String sender = getUserName(sender_id);
				// Only messages sent by OWNER_ID get the "(you)" mark and the left-pointing arrow.
				if (sender_id == OWNER_ID)
					conversations += (sender + "(you)" + " <= " + chat_line.getLine() + LINE_SEPARATOR);
				else
					conversations += (sender + " => " + chat_line.getLine() + LINE_SEPARATOR);
			}
		}
		return conversations;
	}

	/**
	 * Keeps digits only, because "\D" matches any non-digit: "+12 (34) 56" becomes "123456", and
	 * null stays null.
	 */
	private String cleanPhone(String phone) {
		return phone == null ? null : phone.replaceAll("\\D", "");
	}
}
