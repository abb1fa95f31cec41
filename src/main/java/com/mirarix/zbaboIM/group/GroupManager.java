/*
 * Turns group operations from the UI into asynchronous requests to ServerDB, and into direct
 * LocalDB changes for the chats that mirror groups. Each server operation takes a fresh request id
 * from ServerDB. Under that id it records the UI listener and the public ...Respond method that
 * will read the reply, then starts the ServerDB call with this object as its MyEventListener. When
 * ServerDB calls onEventCompleted, both entries are removed and the recorded method is invoked
 * reflectively; it turns the raw reply text into a Boolean, String, List or local chat id for the
 * listener. A reply that is null or "-1" after trimming counts as failure throughout, and the
 * ...Local methods act on LocalDB alone and return synchronously.
 */
package com.mirarix.zbaboIM.group;

import android.content.Context;
import android.util.Log;

import com.mirarix.zbaboIM.db.LocalDB;
import com.mirarix.zbaboIM.db.MyEventListener;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.users.User;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager implements MyEventListener {

	/**
	 * Context used only to reach the LocalDB singleton and to build the ServerDB.
	 */
	Context context;
	/**
	 * Shared instance from LocalDB.getInstance; the chats and users that group replies are written
	 * into live here.
	 */
	LocalDB local_db;
	/**
	 * ServerDB owned by this manager; it hands out request ids and delivers replies back through
	 * onEventCompleted.
	 */
	ServerDB server_db;

	/**
	 * Listener waiting on each pending request, keyed by the id from server_db.getNewRequestId; an
	 * entry lives from registration until onEventCompleted removes it.
	 */
	ConcurrentHashMap<Integer, UIEventListener> listener_map = new ConcurrentHashMap<Integer, UIEventListener>();
	/**
	 * Reply handler for each pending request, under the same ids as listener_map. Every method
	 * stored here takes (int, UIEventListener, String), so onEventCompleted can invoke any of them
	 * with one fixed argument list. ConcurrentHashMap lets registration and dispatch use both maps
	 * from different threads without extra locking.
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	/**
	 * Copy of the requester JSON that was also given to ServerDB; updateRequester keeps the two in
	 * step.
	 */
	String json_requester_info;

	private static final String LOG_CAT_TAG = "Zbabo";

	// Constants for JSON requests and responses
	private static final String NAME = "name";
	private static final String TIMESTAMP = "timestamp";
	private static final String PICTURE = "picture";
	private static final String GROUP_ID = "group_id";
	private static final String CREATOR_PHONE = "creator_phone";
	private static final String PARTICIPANTS = "participants";
	private static final String GROUP_NAME = "group_name";
	private static final String PHONE = "phone";
	private static final String PHONES = "phones";

	/**
	 * The ServerDB is built with the same requester info stored on this manager, so both start out
	 * identical.
	 */
	public GroupManager(Context context, String json_requester_info) {
		this.context = context;
		this.local_db = LocalDB.getInstance(context);
		this.server_db = new ServerDB(json_requester_info, this.context);
		this.json_requester_info = json_requester_info;

	}

	/**
	 * ServerDB must be updated too, because it sends its own copy of the requester info rather
	 * than reading this field.
	 */
	public void updateRequester(String json_requester_info) {
		this.json_requester_info = json_requester_info;
		server_db.setJsonRequesterInfo(json_requester_info);
	}

	/**
	 * Builds {"group_id": ...} for the server calls that need only the id; key order in the output
	 * follows the HashMap and carries no meaning.
	 */
	private String getGroupJson(String group_id) {
		Map<String, Object> group_map = new HashMap<String, Object>();
		group_map.put(GROUP_ID, group_id);

		Gson gson = new Gson();
		return gson.toJson(group_map);
	}

	private String getGroupJson(String group_id, String phone) {
		Map<String, Object> group_map = new HashMap<String, Object>();
		group_map.put(GROUP_ID, group_id);
		group_map.put(PHONE, phone);

		Gson gson = new Gson();
		return gson.toJson(group_map);
	}

	private String getGroupJsonName(String group_id, String group_name) {
		Map<String, String> group_map = new HashMap<String, String>();
		group_map.put(GROUP_ID, group_id);
		group_map.put(GROUP_NAME, group_name);

		Gson gson = new Gson();
		return gson.toJson(group_map);
	}

	/**
	 * The timestamp travels as Timestamp.toString() text, the form that Timestamp.valueOf accepts.
	 */
	private String getGroupJson(String group_id, Timestamp timestamp) {
		Map<String, String> group_map = new HashMap<String, String>();
		group_map.put(GROUP_ID, group_id);
		group_map.put(TIMESTAMP, timestamp.toString());

		Gson gson = new Gson();
		return gson.toJson(group_map);

	}

	// CREATE
	private String getGroupJson(String name, Timestamp timestamp, byte[] picture, List<String> participant_phones) {
		// Unlike the other overloads, the Timestamp object itself goes to Gson here rather than
		// its toString() text, and Gson writes the picture bytes as a JSON array of numbers.
		// Participants go under "phones" as a list of strings.
		Map<String, Object> group_map = new HashMap<String, Object>();
		group_map.put(NAME, name);
		group_map.put(TIMESTAMP, timestamp);
		group_map.put(PICTURE, picture);
		group_map.put(PHONES, participant_phones);

		Gson gson = new Gson();
		return gson.toJson(group_map);
	}

	/**
	 * Only the users' phone numbers are put into the request. The returned request id is the one
	 * the listener later receives, together with the new group id string or null.
	 */
	public int createNewGroup(UIEventListener listener, String name, Timestamp timestamp, byte[] picture, List<User> users) {

		Log.d(LOG_CAT_TAG, "GroupManager-createNewGroup");

		List<String> participant_phones = new ArrayList<String>();
		List<Integer> participant_ids = new ArrayList<Integer>();
		for (User user : users) {
			participant_phones.add(user.getPhone());
			participant_ids.add(user.getUserId());
		}

		String group_json = getGroupJson(name, timestamp, picture, participant_phones);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			// Registration happens before the server call, so a reply delivered straight away
			// already finds its handler. If getMethod fails, only a log line is written and
			// onEventCompleted later finds no method for this id.
			this.method_map.put(request_id,
								GroupManager.class.getMethod("createNewGroupRespond",
															int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-createNewGroup-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.createNewGroup(request_id, this, group_json);

		return request_id;
	}

	/**
	 * The reply body is the new group id. Trimming strips surrounding whitespace, so a reply of "
	 * 42\n" reaches the listener as "42"; a null or "-1" reply gives null.
	 */
	public void createNewGroupRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			String group_id = server_response.trim();
			//Trimming for group_id received from server
			listener.onEventCompleted(request_id, group_id);
		} else {
			listener.onEventCompleted(request_id, null);
		}
	}

	/**
	 * Returns true after adding a chat, and false when LocalDB already has a chat for this group
	 * id, which getChatIdByGroupId signals by any value other than -1. Makes no server call.
	 */
	public boolean createGroupLocally(String group_id, String name, Timestamp timestamp, byte[] picture, List<User> users) {

		List<Integer> participant_ids = new ArrayList<Integer>();
		for (User user : users) {
			participant_ids.add(user.getUserId());
		}

		// Only add the chat if no chat exists yet for this group
		boolean result = true;
		if (this.local_db.getChatIdByGroupId(group_id)== -1){
		this.local_db.addChat(group_id, name, picture, timestamp, participant_ids);
		}
		else { result = false;}
		return result;
	}
	
	// fetches the group info from the server and then creates the group chat locally
	public int participantCreateNewGroupChat (UIEventListener listener, String group_id){
        Log.d(LOG_CAT_TAG, "GroupManager-participantCreateNewGroupChat");
        // getGroupInfoFromServer registers its own handler and starts the request. The next
        // statement overwrites that handler under the same id, so the reply is parsed into a local
        // chat instead of being passed through as raw JSON; the listener entry is replaced with
        // the same listener.
        int request_id = this.getGroupInfoFromServer(listener, server_db, group_id);
        try
        {
                this.method_map
                        .put(request_id,
                                        GroupManager.class.getMethod(
                                                        "participantCreateNewGroupChatRespond",
                                                        int.class, UIEventListener.class,
                                                        String.class));
                this.listener_map.put(request_id, listener);
        }
        catch (NoSuchMethodException e)
        {
                Log.e(LOG_CAT_TAG,
                                "GroupManager-participantCreateNewGroupChat-NoSuchMethod-"
                                                + e.toString());
        }

        return request_id;
	}
	
	// result will hold created chat_id in local DB
	public void participantCreateNewGroupChatRespond (int request_id, UIEventListener listener, String group_info_json){
		
        // Expects an object with group_id, creator_phone, group_name, timestamp and a participants
        // array of phone strings. Any missing key throws JSONException, and the listener then gets
        // -1 instead of a chat id.
        try
        {
                JSONObject json = new JSONObject(group_info_json);

                String group_id = json.getString(GROUP_ID);
                // The value is discarded; the call only makes creator_phone a required key.
                json.getString(CREATOR_PHONE); 
                String group_name = json.getString(GROUP_NAME);
                String timestamp_str = json.getString(TIMESTAMP);
                // The group picture is not read from the reply, so the chat is always added with a
                // null picture.
                byte[] picture = null;
                
                JSONArray participants_json = json.getJSONArray(PARTICIPANTS);
                int len = participants_json.length();
                List<String> phones = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    String phone = participants_json.getString(i);
                    phones.add(phone);
                }
                    // create temp users for phones not yet known locally
                List<Integer> participant_ids = new ArrayList<Integer>();
                // Each participant phone is mapped to a local user id. A bare user record with
                // only the phone set and flag false is added when getUserIdByPhone returns -1. So
                // a reply listing three phones, one of them unknown, adds one user and yields
                // three ids; duplicate phones in the array give duplicate ids.
                for (String phone : phones){
                	int user_id = this.local_db.getUserIdByPhone(phone);
                	if (user_id == -1){
                		user_id = this.local_db.addUser(null, null, phone, null, false);
                	}
                	participant_ids.add(user_id);
                }
                
                // Unlike createGroupLocally, no existing-chat check is made before addChat below.
                Timestamp timestamp = null;
                try{
                	// Timestamp.valueOf accepts only the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form.
                	// Any other text is logged, and the chat is still added with a null timestamp.
                	timestamp = Timestamp.valueOf(timestamp_str);
                }
                catch (Exception err){
                	Log.e(LOG_CAT_TAG, "GroupManager-participantCreateNewGroupChat-Timestamp Convert-" + err.toString());
                }
                
                
                //Add new group chat
                listener.onEventCompleted(request_id, this.local_db.addChat(group_id, group_name, picture, timestamp, participant_ids));
        }
        catch (JSONException e)
        {
                Log.d(LOG_CAT_TAG, "GroupUpdates-JSONException" + e.toString());
        		// The listener receives -1 in place of the chat id that addChat would have
        		// returned.
        		listener.onEventCompleted(request_id, -1);
        }		
        
		
	}

// SERVER & LOCAL
	public int closeGroup(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-closeGroup");

		// Acts on the server side only; the matching local chat is removed by closeGroupLocal,
		// which the caller must invoke itself.
		String group_json = getGroupJson(group_id);
		
		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id, GroupManager.class.getMethod("closeGroupRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-closeGroup-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.closeGroup(request_id, this, group_json);

		return request_id;
	}

	/**
	 * Any reply other than null or "-1" counts as success, so bodies of "0" and "ok" both give
	 * true.
	 */
	public void closeGroupRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && !server_response.trim().equals("-1")) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);

		}

	}

	/**
	 * Looks up the chat by group id and removes it without checking the lookup, so a group with no
	 * local chat passes -1 to removeChat. leaveGroupLocal takes the same steps.
	 */
	public void closeGroupLocal(String group_id) {

            int chat_id=local_db.getChatIdByGroupId(group_id);
            local_db.removeChat(chat_id);
        }

	// SERVER & LOCAL	
	public int leaveGroup(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-leaveGroup");

		String group_json = getGroupJson(group_id);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("leaveGroupRespond",int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-leaveGroup-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.leaveGroup(request_id, this, group_json);

		return request_id;
	}

	public void leaveGroupRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	public void leaveGroupLocal(String group_id) {
            
            int chat_id=local_db.getChatIdByGroupId(group_id);
            local_db.removeChat(chat_id);
        }
        
    // SERVER	
	public int forceLeaveGroup(UIEventListener listener, String group_id, String phone) {

		Log.d(LOG_CAT_TAG, "GroupManager-forceLeaveGroup");

		// Uses the same ServerDB.leaveGroup call as leaveGroup, but the JSON also carries the
		// phone of the member to remove. The listener gets true or false through
		// forceLeaveGroupRespond.
		String group_json = getGroupJson(group_id, phone);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("forceLeaveGroupRespond",int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-forceLeaveGroup-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.leaveGroup(request_id, this, group_json);

		return request_id;
	}

	public void forceLeaveGroupRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	// SERVER
	public int getCreatorPhone(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getCreatorPhone");

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("getCreatorPhoneRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getCreatorPhone-NoSuchMethod-" + e.toString());
		}

		this.server_db.getCreatorPhone(request_id, this, this.getGroupJson(group_id));

		return request_id;
	}

	/**
	 * Passes the reply untrimmed, unlike createNewGroupRespond, so any whitespace around the phone
	 * reaches the listener.
	 */
	public void getCreatorPhoneRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			// server_response contains creator_phone
			listener.onEventCompleted(request_id, server_response);
		} else {
			listener.onEventCompleted(request_id, null);
		}
	}

	/**
	 * Asks the server to record phone as the group creator; the reply only decides between true
	 * and false.
	 */
	public int setCreatorPhone(UIEventListener listener, String group_id, String phone) {

		Log.d(LOG_CAT_TAG, "GroupManager-setCreatorPhone");

		String group_json = getGroupJson(group_id, phone);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("setCreatorPhoneRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-setCreatorPhone-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.setCreatorPhone(request_id, this, group_json);

		return request_id;
	}

	public void setCreatorPhoneRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);

		}
	}

	// SERVER
	public int getGroupName(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getGroupInfoFromServer");

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("getGroupNameRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getGroupName-NoSuchMethod-" + e.toString());
		}

		this.server_db.getGroupName(request_id, this, getGroupJson(group_id));

		return request_id;
	}

	/**
	 * Passes the raw reply text on as the group name; null or "-1" gives null.
	 */
	public void getGroupNameRespond(int request_id, UIEventListener listener, String server_response) {


		if ((server_response != null) && (!server_response.trim().equals("-1"))) {

			listener.onEventCompleted(request_id, server_response);

		} else {

			listener.onEventCompleted(request_id, null);
		}
	}

	public int setGroupName(UIEventListener listener, String group_id, String group_name) {

		Log.d(LOG_CAT_TAG, "GroupManager-setGroupName");

		String group_json = getGroupJsonName(group_id, group_name);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("setGroupNameRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-setGroupName-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.setGroupName(request_id, this, group_json);

		return request_id;
	}

	public void setGroupNameRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	// SERVER
	public int getGroupTimestamp(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getGroupTimestamp");

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("getGroupTimestampRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getGroupTimestamp-NoSuchMethod-" + e.toString());
		}

		this.server_db.getGroupTimestamp(request_id, this, getGroupJson(group_id));

		return request_id;
	}

	/**
	 * The timestamp stays as reply text, so callers needing a Timestamp must parse it themselves.
	 */
	public void getGroupTimestampRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, server_response);
		} else {
			listener.onEventCompleted(request_id, null);
		}
	}

	public int setGroupTimestamp(UIEventListener listener, String group_id, Timestamp timestamp) {

		// Sends the group id with the timestamp's toString() text; the listener gets true or
		// false.
		Log.d(LOG_CAT_TAG, "GroupManager-setGroupName");

		String group_json = getGroupJson(group_id, timestamp);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("setGroupTimestampRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-setGroupTimestamp-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.setGroupTimestamp(request_id, this, group_json);

		return request_id;
	}

	public void setGroupTimestampRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	// SERVER
	public int getGroupParticipants(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getGroupParticipants");

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("getGroupParticipantsRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getGroupParticipants-NoSuchMethod-" + e.toString());
		}

		this.server_db.getGroupParticipants(request_id, this, getGroupJson(group_id));

		return request_id;
	}

	/**
	 * Expects {"participants": [...]} and hands over the phones as a List<String> in array order.
	 * An empty array gives an empty list, while bad JSON or a missing key gives null, just like a
	 * failed reply.
	 */
	public void getGroupParticipantsRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
				try {
					JSONObject json = new JSONObject(server_response);
					JSONArray participants_json = json.getJSONArray(PARTICIPANTS);
					int len = participants_json.length();
					List<String> phones = new ArrayList<String>();
					for (int i = 0; i < len; i++) {
						String phone = participants_json.getString(i);
						phones.add(phone);
					}
					listener.onEventCompleted(request_id, phones);
				}
				catch (JSONException e) {
					Log.e(LOG_CAT_TAG, "GroupManager-getGroupParticipants-" + e.toString());
					listener.onEventCompleted(request_id, null);
				}
		} else {
			listener.onEventCompleted(request_id, null);
		}
	}

	// SERVER
	public int addGroupParticipant(UIEventListener listener, String group_id, String phone) {

		Log.d(LOG_CAT_TAG, "GroupManager-setGroupName");

		// Sends {group_id, phone} for one member; local chats are not touched here.
		String group_json = getGroupJson(group_id, phone);

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("addGroupParticipantRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-addGroupParticipant-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		this.server_db.addGroupParticipant(request_id, this, group_json);

		return request_id;
	}

	public void addGroupParticipantRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, true);
		} else {
			listener.onEventCompleted(request_id, false);
		}
	}

	/**
	 * Builds the same {"group_id": ...} JSON as the one-argument getGroupJson, and uses the
	 * ServerDB passed in rather than the field; its only caller passes the field. It registers
	 * getGroupInfoFromServerRespond, which participantCreateNewGroupChat then replaces.
	 */
	private int getGroupInfoFromServer(UIEventListener listener, ServerDB server_db, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getGroupInfoFromServer");

		Map<String, String> group_map = new HashMap<String, String>();
		group_map.put(GROUP_ID, group_id);
		Gson gson = new Gson();
		String group_id_json = gson.toJson(group_map);

		int request_id = server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,GroupManager.class.getMethod("getGroupInfoFromServerRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getGroupInfoFromServer-NoSuchMethod-" + e.toString());
		}

		// Server DB start
		server_db.getGroupInfo(request_id, this, group_id_json);

		return request_id;
	}

	/**
	 * Passes the whole group info JSON through unparsed; it runs only when the entry set by
	 * getGroupInfoFromServer was not replaced.
	 */
	public void getGroupInfoFromServerRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {
			listener.onEventCompleted(request_id, server_response);
		} else {
			listener.onEventCompleted(request_id, null);
		}
	}

	///SERVER
	public int getIsCreator(UIEventListener listener, String group_id) {

		Log.d(LOG_CAT_TAG, "GroupManager-getCreatorPhone");

		int request_id = this.server_db.getNewRequestId();

		// Callback configuration
		try {
			this.method_map.put(request_id,
								GroupManager.class.getMethod("getIsCreatorRespond", int.class, UIEventListener.class, String.class));
			this.listener_map.put(request_id, listener);
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "GroupManager-getIsCreator-NoSuchMethod-" + e.toString());
		}

		this.server_db.getIsCreator(request_id, this, this.getGroupJson(group_id));

		return request_id;
	}

	/**
	 * Trimming lets a reply such as " 1\n" still parse as 1.
	 */
	public void getIsCreatorRespond(int request_id, UIEventListener listener, String server_response) {

		if ((server_response != null) && (!server_response.trim().equals("-1"))) {

			try {
				// Any non-numeric text, such as ServerDB's "Error" for a failed reply, ends in the
				// catch and is reported as false. Only 1 reports true.
				int int_response = Integer.parseInt(server_response.trim());

				if (int_response == 1) {
					listener.onEventCompleted(request_id, true);
				} else {
					listener.onEventCompleted(request_id, false);
				}
			}
			catch (NumberFormatException e) {
				Log.e(LOG_CAT_TAG, "GroupManager-getIsCreator-" + e.toString());
				listener.onEventCompleted(request_id, false);
			}

		} else {
			listener.onEventCompleted(request_id, false);
		}

	}

	/**
	 * Dispatches every ServerDB reply. Both entries are removed first, so each request id is
	 * handled at most once, and a second reply for the same id finds no method and is only logged.
	 * A handler must be public and match (int, UIEventListener, String), because getMethod finds
	 * public methods only and invoke passes exactly these three values.
	 */
	@Override
	public void onEventCompleted(int request_id, String response) {

		try {
			UIEventListener listener = this.listener_map.remove(request_id);
			Method method = this.method_map.remove(request_id);
			if (method != null){
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
				// Exceptions thrown inside the handler arrive wrapped in InvocationTargetException
				// and are only logged, so the UI listener is then never told. One example is a
				// NullPointerException when no listener was stored for the id.
				method.invoke(this, request_id, listener, response);
			}else{
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id + " On GroupManager");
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

	@Override
	public void onEventFailed(int request_id, String response) {

	}
}
