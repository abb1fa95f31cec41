/*
 * Manages the app's users by combining a local store (LocalDB) with an asynchronous server client
 * (ServerDB). Most server calls follow one pattern: take a request id from server_db, store the
 * public handler method named xxxRespond in method_map and the caller's UIEventListener in
 * listener_map under that id, then send. ServerDB reports back through onEventCompleted, which
 * removes both entries and invokes the handler reflectively. The handler turns the raw response
 * into a boolean, string, timestamp, byte array or string array for the listener. Local-only
 * methods delegate straight to LocalDB, where the owner is the user with id 1.
 */
package com.mirarix.zbaboIM.users;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.db.LocalDB;
import com.mirarix.zbaboIM.db.MyEventListener;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Implements MyEventListener so that ServerDB can pass every reply back here; the three
 * ConcurrentHashMaps below hold per-request state between sending a request and receiving its
 * reply.
 */
public class UserManager implements MyEventListener {
	private static final String KEY = "key";
	private static final String CC = "cc";
	private static final String CN = "cn";
	private static final String PHONE = "phone";
	private static final String NAME = "name";
	private static final String REFERRER = "referrer";
	private static final String STATUS = "status";
	private static final String VERSION = "version";
	private static final String VERSION_NAME = "zbabo";
	private static final String PICTURE = "picture";
	private static final String FILENAME = "filename";
	private static final String SESSION_ID = "session_id";
	private static final String REG_ID = "reg_id";
	private static final String JPG_SUFFIX = ".jpg";
	private static final String LOG_CAT_TAG = "Zbabo";
	/**
	 * Evaluated once when the class loads; downloaded pictures are staged under this directory
	 * before being read into memory.
	 */
	private static final String ATTACH_PATH = Environment
			.getExternalStorageDirectory() + "/Zbabo/Attachments";
	private static final String APP_PREFIX = "zbabo";
	private static final String LAST_LOGIN = "last_login";
	private static final String MCC = "mcc";
	private static final String COUNTRY = "country";

	/**
	 * Also read by autoVerify, which sends it as APP_PREFIX_<code>; for example, a versionCode of
	 * 12 is sent as zbabo_12.
	 */
	public static int VERSION_CODE = 0;

	LocalDB local_db;
	ServerDB server_db;
	/**
	 * Maps a picture request id to the temporary file path created for it; getUserPictureRespond
	 * removes the entry when the reply arrives.
	 */
	ConcurrentHashMap<Integer, String> request_files = new ConcurrentHashMap<Integer, String>();
	/**
	 * Starts as the version and empty device number built in the constructor; updateRequester
	 * replaces it with a map holding only device_phone_number, so the version key is not in the
	 * updated value.
	 */
	String json_requester_info;

	/**
	 * Becomes true only in updateRequester once the owner has a non-blank phone; nothing here sets
	 * it back to false.
	 */
	boolean is_requester = false;
	final String COMPLAINT = "complaint";
	/**
	 * Used with String.split, which takes a regular expression, but none of these characters is
	 * special there, so the separator is matched literally.
	 */
	final String SERVER_LINE_SEPERATOR = "!@!";
	/**
	 * This map and method_map share request ids as keys; onEventCompleted removes from both, so a
	 * reply is dispatched at most once per id.
	 */
	ConcurrentHashMap<Integer, UIEventListener> listener_map = new ConcurrentHashMap<Integer, UIEventListener>();
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	/**
	 * Every owner query (phone, existence, verification) reads the local user with this id.
	 */
	private static final int OWNER_ID = 1;
	Context context;

	/**
	 * Uses the LocalDB singleton but creates a new ServerDB for each manager, seeded with the
	 * requester JSON built below.
	 */
	public UserManager(Context context) {
		this.context = context;
		local_db = LocalDB.getInstance(context);
		Map<String, Object> phone_map = new HashMap<String, Object>();
		try {
			// VERSION_CODE is static and holds the app's versionCode. Each new
			// instance overwrites it, and it stays 0 if the package lookup fails.
			VERSION_CODE = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// With VERSION_CODE 12 the serialized requester info is
		// {"version":"zbabo_12","device_phone_number":""} (key order may vary with HashMap).
		phone_map.put(VERSION, "zbabo_" + VERSION_CODE);
		phone_map.put("device_phone_number", "");
		json_requester_info = new Gson().toJson(phone_map);
		server_db = new ServerDB(json_requester_info, context);
		// An activated owner is named in its own requests and in those of every manager built
		// from getOwnerRequesterInfo.
		if (isOwnerVerified()) {
			updateRequester();
		}
	}

	/**
	 * Registers the handler before sending, then returns the request id so the caller can match
	 * the listener callback that carries it.
	 */
	public int isServerConnected(UIEventListener listener) {
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			// getMethod finds only public methods, so every xxxRespond handler must stay public
			// with exactly (int, UIEventListener, String); if the lookup fails, the request is
			// still sent but its reply reaches no listener.
			method = UserManager.class.getMethod("isServerConnectedRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-isServerConnected-NoSuchMethod-"
					+ e.toString());
		}
		server_db.isConnected(request_id, this);
		return request_id;
	}

	public void isServerConnectedRespond(int request_id, UIEventListener listener,
			String server_response) {
		Log.e(LOG_CAT_TAG, "getting if server connected-end");
		// Only the exact string "1" counts as connected; a null response throws here, invoke wraps
		// the exception, and onEventCompleted logs it without notifying the listener.
		listener.onEventCompleted(request_id, server_response.equals("1"));
	}

	public boolean isRequester() {
		return is_requester;
	}

	/**
	 * Returns the new requester JSON, or null when the owner has no phone or only whitespace, in
	 * which case the previous requester info and is_requester are left untouched.
	 */
	public String updateRequester() {
		String owner_phone = getOwnerPhone();
		Map<String, Object> phone_map = new HashMap<String, Object>();
		if (owner_phone != null && owner_phone.trim().length() != 0) {
			is_requester = true;
			phone_map.put("device_phone_number", owner_phone);
			json_requester_info = new Gson().toJson(phone_map);
			server_db.setJsonRequesterInfo(json_requester_info);
			return json_requester_info;
		}
		return null;
	}

	public void createAllDbTables() {
		local_db.createAllTables();
	}

	/**
	 * Asks the server to add the contact with this phone; the reply goes to addUserRespond, which
	 * reports only success.
	 */
	public int addUser(UIEventListener listener, String phone) {
		String phone_json = getPhoneJson(phone);
		int request_id = server_db.getNewRequestId();
		server_db.addUser(request_id, this, phone_json);
		Method method;
		try {
			method = UserManager.class.getMethod("addUserRespond", int.class,
					UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-addUser-NoSuchMethod-"
					+ e.toString());
		}
		return request_id;
	}

	/**
	 * Sends the Facebook id together with the owner's phone and returns whatever sendUserId
	 * returns; no handler is registered, so no listener is notified.
	 */
	public int SaveFacebookID(String facebook_id) {
		int request_id = server_db.getNewRequestId();
		Map<String, Object> userData = new HashMap<String, Object>();
		getOwnerPhone();
		userData.put("facebook_id", facebook_id);
		userData.put(PHONE, getOwnerPhone());
		String data_json = new Gson().toJson(userData);
		return server_db.sendUserId(request_id,this,data_json);
	}
	
	/**
	 * The listener is called only on success; a null response or a status of -1 returns silently,
	 * so callers waiting for a failure callback get none.
	 */
	public void addUserRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null
				|| server_db.getStatus(server_response) == -1) {
			return;
		}
		listener.onEventCompleted(request_id, true);
	}

	public String getOwnerPhone() {
		return getUserPhone(OWNER_ID);
	}

	public String getOwnerRequesterInfo() {
		return json_requester_info;
	}

	/**
	 * If reading the owner throws, all local tables are created and false is returned, so the next
	 * lookup runs against existing tables.
	 */
	public boolean isOwnerExist() {
		User user = null;
		try {
			user = getUserById(OWNER_ID);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-isOwnerExist-" + e.toString());
			local_db.createAllTables();
		}
		return user == null ? false : true;
	}

	/**
	 * Half verified means the owner row has a name but no phone yet; for example, name "A" with
	 * phone null gives true, and any stored phone gives false.
	 */
	public boolean isOwnerHalfVerified() {
		User user = null;
		try {
			user = getUserById(OWNER_ID);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-isOwnerHalfVerified-"
					+ e.toString());
		}
		return (user != null && user.getName() != null && user.getPhone() == null) ? true
				: false;
	}

	/**
	 * Any exception from the local store is logged and treated as not verified.
	 */
	public boolean isOwnerVerified() {
		boolean is_verified = false;
		try {
			is_verified = local_db.getIsUserVerified(OWNER_ID);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getIsUserVerified-" + e.toString());
		}
		return is_verified;
	}

	public void setIsUserVerified(int user_id, boolean value) {
		local_db.setIsUserVerified(user_id, value);
	}

	/**
	 * Relies on getUserIdByPhone returning -1 both when no user matches and when the lookup
	 * throws.
	 */
	public boolean isUserExist(String phone) {
		return (getUserIdByPhone(phone) == -1) ? false : true;
	}

	/**
	 * Sends the fixed VERSION_NAME as the version, unlike autoVerify, which sends the numbered
	 * version; the reply is reduced to a boolean by authenticateUserRespond.
	 */
	public int authenticateUser(UIEventListener listener, String cc, String cn,
			String phone, String referrer) {
		Map<String, Object> cc_cn_phone_map = new HashMap<String, Object>();
		cc_cn_phone_map.put(CC, cc);
		cc_cn_phone_map.put(CN, cn);
		cc_cn_phone_map.put(PHONE, phone);
		cc_cn_phone_map.put(VERSION, VERSION_NAME);
		Log.e("campaign-verify-referrer", "campaign-verify-referrer-"
				+ referrer);
		cc_cn_phone_map.put(REFERRER, referrer);
		String map_json = new Gson().toJson(cc_cn_phone_map);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("authenticateUserRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-verifyUser-NoSuchMethod-"
					+ e.toString());
		}
		server_db.authenticateUser(request_id, this, map_json);
		return request_id;
	}

	public void authenticateUserRespond(int request_id, UIEventListener listener,
			String server_response) {
		Log.d(LOG_CAT_TAG, "UserManager-authenticateUser-afterServer-serverResponse-"
				+ server_response);
		int status = server_db.getStatus(server_response);
		Log.d(LOG_CAT_TAG, "UserManager-authenticateUser-status-" + status);
		// Only status 0 means failure here; any other value, including -1, is reported to the
		// listener as true.
		if (status == 0)
			listener.onEventCompleted(request_id, false);
		else
			listener.onEventCompleted(request_id, true);
	}

	/**
	 * Resumes verification from a session id; the reply is passed to the listener as the raw
	 * string, without parsing.
	 */
	public int autoVerify(UIEventListener listener, String session_id) {
		Map<String, Object> session_map = new HashMap<String, Object>();
		session_map.put(VERSION, APP_PREFIX + "_" + VERSION_CODE);
		session_map.put(SESSION_ID, session_id);
		String session_json = new Gson().toJson(session_map);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("autoVerifyRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-autoVerify-NoSuchMethod-"
					+ e.toString());
		}
		server_db.autoVerify(request_id, this, session_json);
		return request_id;
	}

	public void autoVerifyRespond(int request_id, UIEventListener listener,
			String server_response) {
		listener.onEventCompleted(request_id, server_response);
	}

	/**
	 * Sends the verification key with the phone and country fields; verifyUserRespond reports true
	 * only when the status is exactly 1.
	 */
	public int verifyUser(UIEventListener listener, String key, String cc,
			String cn, String phone, String referrer) {
		Map<String, Object> phone_key_map = new HashMap<String, Object>();
		phone_key_map.put(PHONE, phone);
		phone_key_map.put(KEY, key);
		phone_key_map.put(CC, cc);
		phone_key_map.put(CN, cn);
		phone_key_map.put(VERSION, VERSION_NAME);
		phone_key_map.put(REFERRER, referrer);
		String phone_key_json = new Gson().toJson(phone_key_map);
		Log.d(LOG_CAT_TAG, "UserManager-verifyUser-beforeServer-");
		int request_id = server_db.getNewRequestId();
		Log.d(LOG_CAT_TAG, "UserManager-verifyUser-afterServer-" + request_id);
		Method method;
		try {
			method = UserManager.class.getMethod("verifyUserRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-verifyUser-NoSuchMethod-"
					+ e.toString());
		}
		server_db.verifyUser(request_id, this, phone_key_json);
		return request_id;
	}

	public void verifyUserRespond(int request_id, UIEventListener listener,
			String server_response) {
		Log.d(LOG_CAT_TAG, "UserManager-verifyUser-afterServer-serverResponse-"
				+ server_response);
		int status = server_db.getStatus(server_response);
		Log.d(LOG_CAT_TAG, "UserManager-verifyUser-status-" + status);
		// Status 0 and every other non-1 status, such as -1, both yield false, so the listener
		// cannot tell a rejection from an error.
		if (status == 1) {
			listener.onEventCompleted(request_id, true);
		} else if (status == 0) {
			listener.onEventCompleted(request_id, false);
		} else
			listener.onEventCompleted(request_id, false);
	}

	public void setUserProfile(String name, String status, String phone,
			byte[] picture) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(NAME, name);
		map.put(STATUS, status);
		map.put(PHONE, phone);
		map.put(PICTURE, picture);
		new Gson().toJson(map);
	}

	/**
	 * Nothing is registered for this request id, so a reply routed to onEventCompleted finds no
	 * method and is only logged.
	 */
	public void setUserStatus(String status) {
		Map<String, String> status_map = new HashMap<String, String>();
		status_map.put(STATUS, status);
		String status_json = new Gson().toJson(status_map);
		int request_id = server_db.getNewRequestId();
		server_db.setUserStatus(request_id, this, status_json);
	}

	public User getUserProfile(String phone) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PHONE, phone);
		String encoded_request = new Gson().toJson(map);
		int request_id = server_db.getNewRequestId();
		server_db.getUserProfile(request_id, this, encoded_request);
		return null;
	}

	/**
	 * The reply is parsed by getUserLastLoginRespond into a java.sql.Timestamp, or null when no
	 * time can be read.
	 */
	public int getUserLastLogin(UIEventListener listener, String phone) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PHONE, phone);
		String encoded_request = new Gson().toJson(map);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getUserLastLoginRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserLastLogin-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getUserLastLogin(request_id, this, encoded_request);
		return request_id;
	}

	/**
	 * Null, blank, and "-1" all mean no data; a body that is not JSON, or that lacks a last_login
	 * key, also yields null, because getString throws.
	 */
	public void getUserLastLoginRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		String last_login_received = null;
		try {
			JSONObject json = new JSONObject(server_response);
			last_login_received = json.getString(LAST_LOGIN);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserLastLogin-" + e.toString());
			listener.onEventCompleted(request_id, null);
			return;
		}
		Timestamp timestamp_received = null;
		if (last_login_received != null) {
			// Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; any other
			// format throws outside the try, so that case is only logged by onEventCompleted and
			// the listener is not called.
			timestamp_received = Timestamp.valueOf(last_login_received);
		}
		listener.onEventCompleted(request_id, timestamp_received);
	}

	/**
	 * Fire-and-forget: only the request id is passed, with no payload and no handler.
	 */
	public void setUserOnline() {
		int request_id = server_db.getNewRequestId();
		server_db.setUserOnline(request_id, this);
	}

	public void setUserOffline() {
		int request_id = server_db.getNewRequestId();
		server_db.setUserOffline(request_id, this);
	}

	/**
	 * The reply is reduced by getIsUserOnlineRespond to true only for status 1.
	 */
	public int getIsUserOnline(UIEventListener listener, String phone)
			throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PHONE, phone);
		String encoded_request = new Gson().toJson(map);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getIsUserOnlineRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getIsUserOnline-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getIsUserOnline(request_id, this, encoded_request);
		return request_id;
	}

	public void getIsUserOnlineRespond(int request_id, UIEventListener listener,
			String server_response) {
		int status = server_db.getStatus(server_response);
		if (status == 1) {
			listener.onEventCompleted(request_id, true);
		} else if (status == 0) {
			listener.onEventCompleted(request_id, false);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	public void setUserAccess() {
		int request_id = server_db.getNewRequestId();
		server_db.userAccess(request_id, this);
	}

	public void sendComplaint(String complaint) {
		Map<String, Object> complaint_map = new HashMap<String, Object>();
		complaint_map.put(COMPLAINT, complaint);
		String complaint_json = new Gson().toJson(complaint_map);
		int request_id = server_db.getNewRequestId();
		server_db.sendComplaint(request_id, this, complaint_json);
	}

	/**
	 * Local-only overload: writes the user to LocalDB and returns the id that LocalDB assigns,
	 * with no server call.
	 */
	public int addUser(String name, String status, String phone, byte[] avatar,
			boolean is_verified) {
		return local_db.addUser(name, status, phone, avatar, is_verified);
	}

	public void removeUser(int user_id) {
		local_db.removeUser(user_id);
	}

	public void setUser(int user_id, String name, String status, String phone,
			byte[] avatar, boolean is_verified) {
		local_db.setUser(user_id, name, status, phone, avatar, is_verified);
	}

	/**
	 * Returns -1 when no user matches and also when the local lookup throws, so callers treat both
	 * cases as not found.
	 */
	public int getUserIdByPhone(String phone) {
		int user_id = -1;
		try {
			user_id = local_db.getUserIdByPhone(phone);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserIdByPhone-failed-"
					+ e.toString());
		}
		return user_id;
	}

	public User getUserById(int user_id) throws Exception {
		return local_db.getUser(user_id);
	}

	public List<Integer> getUserIds() {
		return local_db.getUserIds();
	}

	/**
	 * Keys users by their phone reduced to digits; for example, "+12 345-678" becomes "12345678".
	 * Users with a null or empty phone are skipped, and when two phones reduce to the same digits,
	 * the later user replaces the earlier one.
	 */
	public HashMap<String, User> getUsers() {
		ArrayList<User> users = local_db.getUsers();
		users.trimToSize();
		HashMap<String, User> userList = new HashMap<String, User>(
				users.size());
		for (User db_user : users) {
			String phone = db_user.getPhone();
			if (phone == null || phone.length() <= 0)
				continue;
			userList.put(phone.replaceAll("[^0-9]", "").trim(), db_user);
		}
		return userList;
	}

	public List<User> getUsersWithoutOwner() {
		return local_db.getUsersWithoutOwner();
	}

	/**
	 * Resolves the user's phone from the local store first, so the server request names the user
	 * by phone, not by local id.
	 */
	private String getPhoneJson(int user_id) {
		String phone = getUserPhone(user_id);
		return getPhoneJson(phone);
	}

	private String getPhoneJson(String phone) {
		Map<String, Object> phone_map = new HashMap<String, Object>();
		phone_map.put(PHONE, phone);
		return new Gson().toJson(phone_map);
	}

	public String getUserLocalName(int user_id) {
		Log.d("UserManager", "getUserName");
		return local_db.getUserName(user_id);
	}

	public void setUserLocalName(int user_id, String name) {
		Log.d("UserManager", "setUserName-user_id=" + user_id + ", name="
				+ name);
		local_db.setUserName(user_id, name);
	}

	/**
	 * Looks up the user's name on the server by phone; the reply is parsed from the name field of
	 * the JSON.
	 */
	public int getUserName(UIEventListener listener, int user_id) {
		String phone_json = getPhoneJson(user_id);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getUserNameRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserName-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getUserName(request_id, this, phone_json);
		return request_id;
	}

	/**
	 * Null, blank, and "-1" responses, a body that is not JSON, and JSON without a name key all
	 * give the listener null.
	 */
	public void getUserNameRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		String name_received = null;
		try {
			JSONObject json = new JSONObject(server_response);
			name_received = json.getString(NAME);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserName-" + e.toString());
			listener.onEventCompleted(request_id, null);
			return;
		}
		listener.onEventCompleted(request_id, name_received);
	}

	/**
	 * Sends the user's local phone with the new name; there is no handler, so the result is not
	 * reported.
	 */
	public void setUserName(int user_id, String name) {
		String phone = getUserPhone(user_id);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PHONE, phone);
		map.put(NAME, name);
		String json_str = new Gson().toJson(map);
		int request_id = server_db.getNewRequestId();
		server_db.setUserName(request_id, this, json_str);
	}

	public String getUserLocalStatus(int user_id) {
		Log.d("UserManager", "getUserStatus");
		return local_db.getUserStatus(user_id);
	}

	public void setUserLocalStatus(int user_id, String status) {
		Log.d("UserManager", "setUserStatus");
		local_db.setUserStatus(user_id, status);
	}

	/**
	 * Looks up the user's status on the server by phone; the reply is parsed from the status field
	 * of the JSON.
	 */
	public int getUserStatus(UIEventListener listener, int user_id) {
		String phone_json = getPhoneJson(user_id);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getUserStatusRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserStatus-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getUserStatus(request_id, this, phone_json);
		return request_id;
	}

	/**
	 * Same rules as getUserNameRespond, but the value is read from the status key.
	 */
	public void getUserStatusRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		String status_received = null;
		try {
			JSONObject json = new JSONObject(server_response);
			status_received = json.getString(STATUS);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserStatus-" + e.toString());
			listener.onEventCompleted(request_id, null);
			return;
		}
		listener.onEventCompleted(request_id, status_received);
	}

	public void setUserStatus(int user_id, String status) {
		Map<String, Object> status_map = new HashMap<String, Object>();
		status_map.put(STATUS, status);
		String status_json = new Gson().toJson(status_map);
		int request_id = server_db.getNewRequestId();
		server_db.setUserStatus(request_id, this, status_json);
	}

	/**
	 * Backs the owner checks and every JSON builder that identifies a user by local id; the result
	 * may be null when the row has no phone.
	 */
	public String getUserPhone(int user_id) {
		Log.d("UserManager", "getUserPhone");
		return local_db.getUserPhone(user_id);
	}

	public void setUserPhone(int user_id, String phone) {
		Log.d("UserManager", "setUserPhone");
		local_db.setUserPhone(user_id, phone);
	}

	public byte[] getUserLocalPicture(int user_id) {
		Log.d("UserManager", "getUserPicture");
		return local_db.getUserPicture(user_id);
	}

	public boolean setUserLocalPicture(int user_id, byte[] picture) {
		Log.d("UserManager", "setUserPicture");
		return local_db.setUserPicture(user_id, picture);
	}

	/**
	 * Returns -1 without sending anything when no staging filename can be created, so callers must
	 * treat -1 as not sent. The path is stored under the request id before sending, so the reply
	 * handler can find it.
	 */
	public int getUserPicture(UIEventListener listener, int user_id) {
		String phone_json = getPhoneJson(user_id);
		String local_filename;
		try {
			local_filename = Attachments.createNewFilename(ATTACH_PATH,
					VERSION_NAME, JPG_SUFFIX);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserPicture-ErrorCreatingJpgFile-"
					+ e.toString());
			return -1;
		}
		int request_id = server_db.getNewRequestId();
		request_files.put(request_id, local_filename);
		Method method;
		try {
			method = UserManager.class.getMethod("getUserPictureRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getUserPicture-NoSuchMethod-"
					+ e.toString());
		}
		// ServerDB receives the staging path along with the request; the handler reads the picture
		// from that same path.
		server_db.getUserPicture(request_id, this, phone_json, local_filename);
		return request_id;
	}

	/**
	 * On a null, blank or "-1" reply, the listener gets null and the staged file is deleted; on
	 * success, the file is read into bytes and then deleted. If no path is stored for the id, the
	 * listener is not called.
	 */
	public void getUserPictureRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			new File(request_files.remove(request_id)).delete();
			return;
		}
		String local_filename = request_files.remove(request_id);
		if (local_filename != null) {
			File file = new File(local_filename);
			byte picture[] = null;
			if (file.exists()) {
				Log.i(LOG_CAT_TAG, "picture file exists");
				try {
					picture = FileUtils.readFileToByteArray(file);
					if (picture != null) {
						Log.e("yyy-picture loaded!!", "yyy-picture loaded!!");
					}
				} catch (IOException e) {
					Log.e(LOG_CAT_TAG, "IOException getting user picture-"
							+ e.toString());
				}
				// The file is deleted whether or not the read succeeded, so staged downloads do
				// not pile up; after a failed read the listener receives null.
				file.delete();
			} else
				Log.i(LOG_CAT_TAG, "picture file not exists");

			listener.onEventCompleted(request_id, picture);
		}
	}

	/**
	 * The JSON carries only the file's name, without its directory, while the full path is passed
	 * separately for the upload.
	 */
	public void setUserPicture(int user_id, String filename) {
		File file = new File(filename);
		String phone = getUserPhone(user_id);
		Map<String, Object> phone_map = new HashMap<String, Object>();
		phone_map.put(PHONE, phone);
		phone_map.put(FILENAME, file.getName());
		String phone_json = new Gson().toJson(phone_map);
		int request_id = server_db.getNewRequestId();
		server_db.setUserPicture(request_id, this, filename, phone_json);
	}

	/**
	 * Asks the server for the stored registration id; the reply is parsed from the reg_id key of
	 * the JSON.
	 */
	public int getRegId(UIEventListener listener) {
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getRegIdRespond", int.class,
					UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getRegId-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getRegId(request_id, this);
		return request_id;
	}

	/**
	 * Same rules as the other string handlers: no data, invalid JSON, or a missing reg_id key all
	 * give null.
	 */
	public void getRegIdRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		String reg_id_received = null;
		try {
			JSONObject json = new JSONObject(server_response);
			reg_id_received = json.getString(REG_ID);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "UserManager-getRegId-" + e.toString());
			listener.onEventCompleted(request_id, null);
			return;
		}
		listener.onEventCompleted(request_id, reg_id_received);
	}

	/**
	 * Fire-and-forget: no handler is registered, so the outcome is not reported.
	 */
	public void setRegId(final String reg_id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(REG_ID, reg_id);
		String json_str = new Gson().toJson(map);
		int request_id = server_db.getNewRequestId();
		server_db.setRegId(request_id, this, json_str);
	}

	public List<User> getBlockedContacts() {
		return null;
	}

	/**
	 * The reply is split into lines by getDailyUpdateRespond before being handed to the listener.
	 */
	public int getDailyUpdate(UIEventListener listener) {
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getDailyUpdateRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getDailyUpdate-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getDailyUpdate(request_id, this);
		return request_id;
	}

	public void getDailyUpdateRespond(int request_id, UIEventListener listener,
			String server_response) {
		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		// For example, "a!@!b" gives {"a","b"}; String.split drops trailing empty strings, so
		// "a!@!" gives just {"a"}.
		String response_lines[] = server_response.split(SERVER_LINE_SEPERATOR);
		listener.onEventCompleted(request_id, response_lines);
	}

	/**
	 * Sends the mobile country code and country together; the reply is passed on as the raw
	 * string.
	 */
	public int getCountryCode(UIEventListener listener, String mcc,
			String country) {
		Map<String, Object> mcc_map = new HashMap<String, Object>();
		mcc_map.put(MCC, mcc);
		mcc_map.put(COUNTRY, country);
		String mcc_json = new Gson().toJson(mcc_map);
		int request_id = server_db.getNewRequestId();
		Method method;
		try {
			method = UserManager.class.getMethod("getCountryCodeRespond",
					int.class, UIEventListener.class, String.class);
			method_map.put(request_id, method);
			listener_map.put(request_id, listener);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserManager-getCountryCode-NoSuchMethod-"
					+ e.toString());
		}
		server_db.getCountryCode(request_id, this, mcc_json);
		return request_id;
	}

	public void getCountryCodeRespond(int request_id, UIEventListener listener,
			String server_response) {

		if (server_response == null || server_response.trim().length() == 0
				|| server_response.equals("-1")) {
			listener.onEventCompleted(request_id, null);
			return;
		}
		listener.onEventCompleted(request_id, server_response);
	}
	
	/**
	 * Returns the stored phones of every user except the owner.
	 */
	public List<String> getUserPhonesWithoutOwner(){
		return local_db.getUserPhonesWithoutOwner();
		
	}

	public void onEventFailed(int request_id, String response) {
	}

	/**
	 * Both map entries are removed before the handler runs, so a repeated reply for the same id
	 * finds no method and is only logged. An exception thrown inside a handler arrives wrapped in
	 * InvocationTargetException and is only logged, so the listener is not notified.
	 */
	public void onEventCompleted(int request_id, String response) {
		try {
			// Dispatch the response to the handler registered for this request
			UIEventListener listener = listener_map.remove(request_id);
			Method method = method_map.remove(request_id);
			if (method != null) {
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id="
						+ request_id);
				method.invoke(this, request_id, listener, response);
			} else {
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id="
						+ request_id + " On UserManager");
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (NullPointerException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}
	}
}
