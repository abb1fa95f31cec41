/*
 * ChatManager sits between UI code and two stores: LocalDB, which holds chats, participants and
 * chat lines, and ServerDB, which carries network requests. Most methods are synchronous
 * pass-throughs to LocalDB with a log line. Four calls are asynchronous: getUpdates, sendChatLine,
 * getIsLiveTyping and getFileFromServer. Each takes a fresh request id from ServerDB, looks up a
 * matching public *Respond method by reflection and stores that method and the caller's
 * UIEventListener under the id in two maps. It then starts the server call with this manager as
 * the MyEventListener. When ServerDB reports completion through onEventCompleted, both entries are
 * removed and the stored method turns the raw server string into a boolean or a list for the UI
 * listener.
 */
package com.mirarix.zbaboIM.chats;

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

public class ChatManager implements MyEventListener {
	
	private static final String LOG_CAT_TAG = "Zbabo";
	private static final String PHONE = "phone";
	private static final String TIMESTAMP = "timestamp";
	private static final String LINE = "line";
	private static final String PHONES = "phones";
	private static final String FILENAME = "filename";
	private static final String LINE_ID = "line_id";
	private static final String GROUP_ID = "group_id";
	private static final String RECEIVER_ID = "receiver_id";
	/**
	 * Taken from the platform at class load. sendChatLine escapes only this exact sequence, so
	 * other line-break forms inside a line pass through unchanged.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * The user id that getAllOwnerChats treats as the device owner when listing chats.
	 */
	private static final int OWNER_ID = 1;
	
	/**
	 * String.split treats this as a regular expression, but it holds no metacharacters, so it
	 * matches the literal three characters.
	 */
	final String SERVER_LINE_SEPERATOR = "!@!";
	
	Context context;
	String json_requester_info;	
	LocalDB local_db;
	ServerDB server_db;
	/**
	 * Maps a pending request id to the *Respond method that will handle its reply. A
	 * ConcurrentHashMap allows registration by callers and removal in onEventCompleted to run on
	 * different threads.
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	/**
	 * Paired with method_map under the same request id. It holds the UI listener that the handler
	 * reports to, and the entry is removed at the same moment.
	 */
	ConcurrentHashMap<Integer, UIEventListener> listener_map = new ConcurrentHashMap<Integer, UIEventListener>();
	
	
	/**
	 * The requester info is handed to ServerDB here, and again by updateRequester.
	 */
	public ChatManager(Context context, String json_requester_info) {
		this.context = context;
		// LocalDB comes from a shared getInstance, while each ChatManager builds its own ServerDB,
		// so requester info and request ids belong to this manager's ServerDB.
		this.local_db = LocalDB.getInstance(context);
		this.server_db = new ServerDB(json_requester_info, context);
		this.json_requester_info = json_requester_info;
	}	
	
	/**
	 * Updates ServerDB's requester info but not the json_requester_info field, unlike
	 * updateRequester. The returned id is what the UI later receives in onEventCompleted to match
	 * the reply. If getMethod fails, the server call still goes out and the reply is only logged.
	 */
	public int getUpdates(UIEventListener event_listener, String json_requester_info) {
		server_db.setJsonRequesterInfo(json_requester_info);

		int request_id = server_db.getNewRequestId();
		
		try {							
			Class<?> receiver = ChatManager.class;
			Class<?>[] parameterTypes = new Class<?>[] {int.class, UIEventListener.class, String.class};
			// getMethod finds only public methods with exactly the parameters (int,
			// UIEventListener, String). Renaming or changing the signature of getUpdatesRespond
			// fails at run time, not at compile time.
			Method method = receiver.getMethod("getUpdatesRespond", parameterTypes);
			
			// put returns the method previously stored for this id, if any. A reused id silently
			// replaces the earlier handler and listener, and only the log shows it.
			Method old_method = this.method_map.put(request_id, method);
			
			if (old_method != null) {
				Log.e(LOG_CAT_TAG, "same request_id was already used");
			}
			
			this.listener_map.put(request_id, event_listener);		
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-getUpdates-NoSuchMethod-" + e.toString());				
		} 
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",GetUpdates");
		// Called after both maps are filled, so a reply that arrives at once still finds its
		// handler.
		server_db.getUpdates(request_id, this);		
		
		return request_id;
	}

	
	/**
	 * Splits the server's reply on "!@!" and drops blank pieces. The kept lines are not trimmed.
	 * For example, "a!@!!@! !@!b" yields ["a", "b"]. A null reply or "-1" also produces an empty
	 * list, so the listener cannot tell a failed request from one with no updates.
	 */
	public void getUpdatesRespond(int request_id, UIEventListener uiEventListener, String jsonned_updates) {
		List<String> updates = new ArrayList<String>(); 
		
		// The "-1" check is done after trimming, so " -1 " also counts as no updates.
		if (jsonned_updates != null && jsonned_updates.trim().equals("-1") == false) {
			
			Log.d(LOG_CAT_TAG, "ChatManager-getUpdates-Server Response:" + jsonned_updates);
			
			String[] lines = jsonned_updates.split(SERVER_LINE_SEPERATOR);
			for (String line: lines) {
				if (line != null && line.trim().length() > 0) {
						updates.add(line);
						Log.d(LOG_CAT_TAG, "ChatManager-getUpdates-Adds Update Line:" + line);
				}
			}
		}
		
		uiEventListener.onEventCompleted(request_id, updates);
	}

	/**
	 * Keeps the local field and ServerDB in step. Later server calls use whatever info was set
	 * last, whether here or in getUpdates.
	 */
	public void updateRequester(String json_requester_info) {
		this.json_requester_info = json_requester_info;
		server_db.setJsonRequesterInfo(json_requester_info);
	}

	
	public int getChatIdByUserId(int user_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getChatIdByUserId");
		return local_db.getChatIdByUserId(user_id);
	}
	
	public int getChatIdByGroupId(String group_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getChatIdByGroupId");
		return local_db.getChatIdByGroupId(group_id);
	}
	
	public List<Chat> getAllOwnerChats() {
		Log.d(LOG_CAT_TAG, "ChatManager-getAllOwnerChats");
		return getAllUserChats(OWNER_ID);
	}
	
	/**
	 * Loads each chat with its own LocalDB query. A null id list gives an empty result rather than
	 * null.
	 */
	private List<Chat> getAllUserChats(int user_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getAllUserChats");
		List<Chat> chats = new ArrayList<Chat>();		
		List<Integer> chat_ids = getChatIds(user_id);
		if (chat_ids != null) {
			for (int chat_id: chat_ids) {
				Chat chat = local_db.getChat(chat_id);
				chats.add(chat);
			}
		}
		return chats;
	}
	
	
	public List<Integer> getChatIds(int user_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getChatIds");
		return local_db.getChatIds(user_id);
	}
	
	/**
	 * participant_ids must not be null, because size() is called on it. An empty list returns -1
	 * and creates nothing. A single id, for example [7], creates a one-to-one chat through
	 * createNewChatId, and group_id is ignored. Two or more ids create one group chat that carries
	 * group_id.
	 */
	public int createNewChatIds(String group_id, String group_name, byte[] group_picture, 
							Timestamp timestamp, List<Integer> participant_ids) {
		
		Log.d(LOG_CAT_TAG, "ChatManager-createNewChatIds-participants:" + participant_ids);
		
		
		int chat_id = -1;
		int participant_count = participant_ids.size();
		if (participant_count == 0) {
			return -1;
		} else if (participant_count == 1) {
			int participant_id = participant_ids.get(0);
			
			chat_id = createNewChatId(group_name, group_picture, timestamp, participant_id);
		} else {
			chat_id = local_db.addChat(group_id, group_name, group_picture, timestamp, participant_ids);
		}
		
		return chat_id;
	}
	
	public int createNewChatPhone(String chat_name, byte[] chat_picture, 
							Timestamp chat_timestamp, String participant_phone) {

		Log.d(LOG_CAT_TAG, "ChatManager-createNewChatPhone");
		// The phone is resolved to a local user id first, so the chat is keyed by id like every
		// other chat.
		int participant_id = local_db.getUserIdByPhone(participant_phone);
		return createNewChatId(chat_name, chat_picture, chat_timestamp,
							participant_id);
	}
	
	public int createNewChatId(String chat_name, byte[] chat_picture, 
								Timestamp chat_timestamp, int participant_id) {
		
		Log.d(LOG_CAT_TAG, "ChatManager-createNewChatId");
		
		// With no name given, the chat is named after the participant's phone number as stored in
		// LocalDB.
		if (chat_name == null) {
			chat_name = local_db.getUserPhone(participant_id);
		}
		
		// A null group id is passed here, which distinguishes one-to-one chats from the group
		// chats that createNewChatIds stores with an id.
		return local_db.addChat(null, chat_name, chat_picture, 
											chat_timestamp, participant_id);
	}
	
	public void removeChat(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-removeChat");
		local_db.removeChat(chat_id);
	}
	
	public Chat getChatById(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-findChatById");		
		return local_db.getChat(chat_id);
	}

	public String getGroupId(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getGroupId");
		return local_db.getChatGroupId(chat_id);
	}

	
	public void setGroupId(int chat_id, String group_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-setGroupId");
		local_db.setChatGroupId(chat_id, group_id);		
	}
	


	public String getName(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getName");
		return local_db.getChatName(chat_id);
	}


	public void setName(int chat_id, String name) {
		Log.d(LOG_CAT_TAG, "ChatManager-setName");
		local_db.setChatName(chat_id, name);		
	}


	public byte[] getPicture(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getPicture");
		return local_db.getChatPicture(chat_id);
	}

	public void setPicture(int chat_id, byte[] picture) {
		Log.d(LOG_CAT_TAG, "ChatManager-setPicture");
		local_db.setChatPicture(chat_id, picture);		
	}


	public Timestamp getTimestamp(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getTimestamp");
		return local_db.getChatTimestamp(chat_id);
	}


	public void setTimestamp(int chat_id, Timestamp timestamp) {
		Log.d(LOG_CAT_TAG, "ChatManager-setTimestamp");
		local_db.setChatTimestamp(chat_id, timestamp);		
	}


	public String getLastLine(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getLastLine");
		return local_db.getChatLastLine(chat_id);
	}


	public void setLastLine(int chat_id, String last_line) {
		Log.d(LOG_CAT_TAG, "ChatManager-setLastLine");
		local_db.setChatLastLine(chat_id, last_line);		
	}


	public boolean isLastLineFile(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getIsLastLineFile");
		return local_db.getChatIsLastLineFile(chat_id);
	}


	public void setIsLastLineFile(int chat_id, boolean is_last_line_file) {
		Log.d(LOG_CAT_TAG, "ChatManager-setIsLastLineFile");		
		local_db.setChatIsLastLineFile(chat_id, is_last_line_file);
	}


	public boolean isLastLineRead(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getIsLastLineRead");
		return local_db.getChatIsLastLineRead(chat_id);
	}


	public void setIsLastLineRead(int chat_id, boolean is_last_line_read) {
		Log.d(LOG_CAT_TAG, "ChatManager-setIsLastLineFile");
		
		local_db.setChatIsLastLineRead(chat_id, is_last_line_read);
	}
	
	/**
	 * Does nothing when the chat does not exist. Otherwise it updates both the Chat object just
	 * loaded and the stored participant rows. The same pattern applies to addParticipantToChat and
	 * removeParticipantFromChat.
	 */
	public void addParticipantsToChat(int chat_id, List<Integer> participant_ids) {
		Log.d(LOG_CAT_TAG, "ChatManager-addParticipantsToChat");
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			chat.addParticipants(participant_ids);			
			local_db.addChatParticipants(chat_id, participant_ids);
		}
	}
	
	public void addParticipantToChat(int chat_id, int participant_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-addParticipantToChat");
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			chat.addParticipant(participant_id);			
			local_db.addChatParticipant(chat_id, participant_id);
		}
	}
	
	public void removeParticipantFromChat(int chat_id, int participant_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-removeParticipantFromChat");
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			chat.removeParticipant(participant_id);
			local_db.removeChatParticipant(chat_id, participant_id);
		}
	}

	
	/**
	 * Returns null, not an empty list, when the chat does not exist, so callers must check for
	 * null.
	 */
	public List<Integer> getParticipantIdsFromChat(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getParticipantIdsFromChat");
		List<Integer> participant_ids = null;
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			Log.d("getParticipantIdsFromChat","chat is not null");
			participant_ids = local_db.getChatParticipantIds(chat_id);
		}else{
			Log.d("getParticipantIdsFromChat","chat is null");
		}
		return participant_ids;
	}

	
	/**
	 * Like getParticipantIdsFromChat, this returns null for an unknown chat. The lines read are
	 * also set on the loaded Chat object.
	 */
	public List<ChatLine> getAllChatLines(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getAllChatLines");
		List<ChatLine> chat_lines = null;
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			chat_lines = local_db.getAllChatLines(chat_id);
			chat.setChatLines(chat_lines);
		}
		
		return chat_lines;
	}
	
	
	public List<ChatLine> getUnreadChatLines(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getUnreadChatLines");		
		return local_db.getUnreadChatLines(chat_id);

	}
	
	/**
	 * Collects the phone of each participant that LocalDB can load. A failed or null user lookup
	 * is logged and skipped, so the list can be shorter than the participant list. participant_ids
	 * must not be null, because its size is read before the loop.
	 */
	private List<String> getChatPhones(int chat_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-getChatPhones");
		List<String> phones = new ArrayList<String>();
		List<Integer> participant_ids = local_db.getChatParticipantIds(chat_id);
		
		Log.d(LOG_CAT_TAG, "ChatManager-getChatPhones-participant_count=" + participant_ids.size());
		
		for (int participant_id: participant_ids) {
			User user = null;
			
			try {
				user = local_db.getUser(participant_id);
			} catch (Exception e) {
				Log.e(LOG_CAT_TAG, "ChatManager-getChatPhones-LocalDB-GetUser-" + e.toString());
			}
			
			if (user != null) {
				String phone = user.getPhone();
				phones.add(phone);
			} else {
				Log.d(LOG_CAT_TAG, "ChatManager-getChatPhones-id=" + participant_id + ",ChatId:" + chat_id);
			}
		}
			
		Log.d(LOG_CAT_TAG, "ChatManager-getChatPhones-" + phones);
		return phones;
	}

	public void clearChatLines(int chat_id) {
		// -1 is the id createNewChatIds returns when it creates nothing, so it is treated as "no
		// chat" and skipped.
		if (chat_id != -1) {
			local_db.clearChatLines(chat_id);
		}
	}
	
	public void removeChatLine(int line_id) {
		// -1 is the id addChatLineLocal returns when it stores no line, so it is skipped here.
		if (line_id != -1) {
			local_db.removeChatLine(line_id);			
		}
	}

	public void clearAllChatLines() {
		local_db.clearAllChatLines();		
	}
	
	public void clearAllChats() {
		local_db.clearAllChats();
	}
	
	public int getLastChatLineId() {
		return local_db.getLastChatLineId();
	}

	/**
	 * Writes nothing and returns -1 when the chat does not exist. Otherwise it stores the line and
	 * copies its text, timestamp and read flag into the chat's summary columns. It then appends
	 * the line to the loaded Chat using the new id. The chat's last-line-is-file flag is not set
	 * here.
	 */
	public int addChatLineLocal(ChatLine chat_line) {
		Log.d(LOG_CAT_TAG, "ChatManager-addChatLineLocal");
		int chat_id = chat_line.getChatId();
		int sender_id = chat_line.getSenderId();
		Timestamp timestamp = chat_line.getTimestamp();
		String line = chat_line.getLine();
		boolean is_read = chat_line.isRead();
		boolean is_file = chat_line.isFile();
		boolean is_seen = chat_line.isSeen();
		int chatline_id = -1;

		Chat chat = getChatById(chat_id); 
		if (chat != null) {	
			chatline_id = local_db.addChatLine(chat_id, sender_id, timestamp, line, is_read, 
												is_file, is_seen);
			
			local_db.setChatLastLine(chat_id, line);
			local_db.setChatTimestamp(chat_id, timestamp);
			local_db.setChatIsLastLineRead(chat_id, is_read);
			
			chat.addChatLine(chatline_id, sender_id, timestamp, line, is_read, is_file, is_seen);
		}		

		return chatline_id;
	}
	
	/**
	 * Sends the sender's phone, timestamp, text and line id as JSON. No handler is registered for
	 * this request id, so its completion finds no method in onEventCompleted and is only logged.
	 */
	public void sendMessageACK(int chat_id, int sender_id, Timestamp timestamp, String line, int line_id) {
		Log.d(LOG_CAT_TAG, "ChatManager-sendMessageACK");
		Map<String, Object> chat_line_map = new HashMap<String, Object>();
		String phone = local_db.getUserPhoneById(sender_id);
		chat_line_map.put(PHONE, phone);
		chat_line_map.put(TIMESTAMP, timestamp);
		chat_line_map.put(LINE, line);
		chat_line_map.put(LINE_ID, line_id);
		
		String chat_line_json = new Gson().toJson(chat_line_map);
		int request_id = server_db.getNewRequestId();
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",sendMessageACK");
		server_db.sendMessageACK(request_id, this, chat_line_json);
	}
	
	public List<ChatLine> getFilesChatLines(int chat_id) {
		return null;
	}

	public int getChatLineSenderId(int line_id) {
		return local_db.getChatLineSenderId(line_id);
	}


	public void setChatLineSenderId(int line_id, int sender_id) {
		local_db.setChatLineSenderId(line_id, sender_id);		
	}


	public Timestamp getChatLineTimestamp(int line_id) {
		return local_db.getChatLineTimestamp(line_id);
	}


	public void setChatLineTimestamp(int line_id, Timestamp timestamp) {
		local_db.setChatLineTimestamp(line_id, timestamp);
	}


	public String getChatLineText(int line_id) {
		return local_db.getChatLineLine(line_id);
	}


	public void setChatLineText(int line_id, String line) {
		local_db.setChatLineLine(line_id, line);
	}


	public boolean isChatLineRead(int line_id) {
		return local_db.getChatLineIsRead(line_id);
	}


	public void setChatLineIsRead(int line_id, boolean is_read) {
		local_db.setChatLineIsRead(line_id, is_read);		
	}


	public boolean isChatLineFile(int line_id) {
		return local_db.getChatLineIsFile(line_id);
	}


	public void setChatLineIsFile(int line_id, boolean is_file) {
		local_db.setChatLineIsFile(line_id, is_file);		
	}


	public boolean isChatLineSeen(int line_id) {
		return local_db.getChatLineIsSeen(line_id);
	}


	public void setChatLineIsSeen(int line_id, boolean is_seen) {
		local_db.setChatLineIsSeen(line_id, is_seen);
	}
	
	/**
	 * Returns -1 without contacting the server when the line text is null or the chat does not
	 * exist. Otherwise it returns the request id whose boolean result arrives through
	 * sendChatLineRespond.
	 */
	public int sendChatLine(UIEventListener ui_event_listener, ChatLine chatline) {
		Log.d(LOG_CAT_TAG, "ChatManager-sendChatLine");
		int request_id = -1;
		int chat_id = chatline.getChatId();
		
		String line = chatline.getLine();
		
		// Escaping example: "hi", the platform line separator, then "there|x" becomes
		// "hi:ls:there:cs:x" in the JSON.
		if (line == null) {
			return -1;
		} else {
			// escape line breaks and pipes before sending to the server
			line = line.replace(LINE_SEPARATOR, ":ls:").replace("|", ":cs:");
		}
		
		Chat chat = getChatById(chat_id);
		if (chat != null) {
			// The phones come from getChatPhones, so participants whose user record fails to load
			// are missing from the recipient list.
			List<String> phones = getChatPhones(chat_id);			
			String group_id = chat.getGroupId();
			
			Map<String, Object> chat_line_map = new HashMap<String, Object>();
			chat_line_map.put(GROUP_ID, group_id);
			chat_line_map.put(PHONES, phones);
			chat_line_map.put(TIMESTAMP, chatline.getTimestamp());
			chat_line_map.put(LINE, line);
			chat_line_map.put(LINE_ID, chatline.getLineId());
			
			// receiver_id is added only when exactly one phone was resolved. For example, a group
			// of three where only one user loads is also sent with a receiver_id.
			if (phones.size() == 1) {
				chat_line_map.put(RECEIVER_ID, phones.get(0));
			}
			
			String chat_line_json = new Gson().toJson(chat_line_map);
			
			request_id = server_db.getNewRequestId();			
			
			try {							
				Class<?> receiver = ChatManager.class;
				Class<?>[] parameterTypes = new Class<?>[] {int.class, UIEventListener.class, String.class};
				Method method = receiver.getMethod("sendChatLineRespond", parameterTypes);
				
				Method old_method = this.method_map.put(request_id, method);
				
				if (old_method != null) {
					Log.e(LOG_CAT_TAG, "same request_id was already used");
				}
				
				this.listener_map.put(request_id, ui_event_listener);		
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "ContactManager-sendChatLine-NoSuchMethod-" + e.toString());				
			}
			
			Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",sendChatLine");
			// For a file line, the escaped line text is passed again as the last argument. For any
			// other line, null is passed there.
			if(chatline.isFile()) {
				server_db.sendChatLine(request_id, this, chat_line_json, line);	
			}
			else
				server_db.sendChatLine(request_id, this, chat_line_json, null);
			
		} 
		
		return request_id;
	}
	
	/**
	 * A null reply or a status of -1 from ServerDB reports false, and any other status reports
	 * true.
	 */
	public void sendChatLineRespond(int request_id, UIEventListener uiEventListener, String status_string) {
		if (status_string == null || server_db.getStatus(status_string) == -1) {
			uiEventListener.onEventCompleted(request_id, false);
		} else {
			uiEventListener.onEventCompleted(request_id, true);
		}
	}
	
	
	/**
	 * Sends the phone as a one-field JSON object. The answer arrives as a boolean through
	 * getIsLiveTypingRespond.
	 */
	public int getIsLiveTyping(UIEventListener listener, String phone) {
		Log.d(LOG_CAT_TAG, "ChatManager-getIsLiveTyping");
		Map<String, String> phone_map = new HashMap<String, String>();
		phone_map.put(PHONE, phone);
		String encoded_phone_json = new Gson().toJson(phone_map);
		int request_id = server_db.getNewRequestId();
		
		try {							
			Class<?> receiver = ChatManager.class;
			Class<?>[] parameterTypes = new Class<?>[] {int.class, UIEventListener.class, String.class};
			Method method = receiver.getMethod("getIsLiveTypingRespond", parameterTypes);
			
			Method old_method = this.method_map.put(request_id, method);
			
			if (old_method != null) {
				Log.e(LOG_CAT_TAG, "same request_id was already used");
			}
			
			this.listener_map.put(request_id, listener);		
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-getIsLiveTyping-NoSuchMethod-" + e.toString());				
		}
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",getIsLiveTyping");
		server_db.getIsLiveTyping(request_id, this, encoded_phone_json);
		
		return request_id;		
	}
	
	/**
	 * A status of 1 reports true and 0 reports false. Any other status is only logged and the
	 * listener is never called, so a UI waiting on this request id gets no answer.
	 */
	public void getIsLiveTypingRespond(int request_id, UIEventListener listener, String is_live_typing_status) {
		int live_typing_status = server_db.getStatus(is_live_typing_status);
		
		if (live_typing_status == 1) {
			listener.onEventCompleted(request_id, true);
		} else if (live_typing_status == 0) {
			listener.onEventCompleted(request_id, false);
		} else { 
			Log.d("phone","phone-a-live typing error");
		}
	}

	/**
	 * This call and unsetLiveTyping are fire-and-forget, with no handler registered. Any
	 * completion for them ends in the "Error invoking method" log.
	 */
	public void setLiveTyping(String phone) {
		Log.d(LOG_CAT_TAG, "ChatManager-setLiveTyping");
		Map<String, String> phone_map = new HashMap<String, String>();
		phone_map.put(PHONE, phone);
		String encoded_phone_json = new Gson().toJson(phone_map);
		int request_id = server_db.getNewRequestId();
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",setLiveTyping");
		server_db.setLiveTyping(request_id, this, encoded_phone_json);	
	}

	public void unsetLiveTyping(String phone) {
		Log.d(LOG_CAT_TAG, "ChatManager-unsetLiveTyping");
		Map<String, String> phone_map = new HashMap<String, String>();
		phone_map.put(PHONE, phone);
		String encoded_phone_json = new Gson().toJson(phone_map);
		int request_id = server_db.getNewRequestId();
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",unsetLiveTyping");
		server_db.unsetLiveTyping(request_id, this, encoded_phone_json);
	}
	
	/**
	 * Only the file name goes into the JSON. file_path is handed to ServerDB separately, and a
	 * successful reply carries the loaded file's local path.
	 */
	public int getFileFromServer(UIEventListener listener, String filename, String file_path) {
		Log.d(LOG_CAT_TAG, "ChatManager-getFileFromServer");
		Map<String, Object> filename_map = new HashMap<String, Object>();
		filename_map.put(FILENAME, filename);
		String filename_json = new Gson().toJson(filename_map);
		int request_id = server_db.getNewRequestId();	
		
		try {							
			Class<?> receiver = ChatManager.class;
			Class<?>[] parameterTypes = new Class<?>[] {int.class, UIEventListener.class, String.class};
			Method method = receiver.getMethod("getFileFromServerRespond", parameterTypes);
			
			Method old_method = this.method_map.put(request_id, method);
			
			if (old_method != null) {
				Log.e(LOG_CAT_TAG, "same request_id was already used");
			}
			
			this.listener_map.put(request_id, listener);		
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-getFileFromServer-NoSuchMethod-" + e.toString());				
		} 
		
		Log.e(LOG_CAT_TAG, "executingServer-reqID=" + request_id + ",getFile");
		server_db.getFile(request_id, this, filename_json, file_path);
		
		return request_id;
	}
	
	/**
	 * A loaded file's reply is its local path. ServerDB answers "-1" when the request failed and
	 * "Error" for a reply other than 200; both count as failure.
	 */
	public void getFileFromServerRespond(int request_id, UIEventListener listener, String respond) {
		// A blank reply also fails. "-1" and "Error" are compared without trimming, unlike in
		// getUpdatesRespond, so " -1" counts as success.
		if (respond == null || respond.trim().length() == 0 || respond.equals("-1") || respond.equals("Error")) {
			listener.onEventCompleted(request_id, false);
		} else {
			listener.onEventCompleted(request_id, true);
		}
	}
	
	public String getChatSummary(int chat_id) {
		return local_db.getChatSummary(chat_id);
	}
	
	/**
	 * Removes the listener and method for the id before invoking, so a second completion with the
	 * same id finds nothing and is only logged. Any exception thrown inside a handler arrives
	 * wrapped as InvocationTargetException and is only logged, so the UI listener receives no
	 * answer.
	 */
	@Override
	public void onEventCompleted(int request_id, String response) {
		try {		
			UIEventListener ui_event_listener = listener_map.remove(request_id);
			
			// dispatch the response to the handler registered for this request
			Method method = method_map.remove(request_id);
			
			if (method != null) {
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
				// The handler is invoked with this manager as the receiver, the original id, the
				// stored listener (null if none was stored) and the raw server string.
				method.invoke(this, request_id, ui_event_listener, response);
			} else {
				// The count shows how many other requests are still waiting for a reply.
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id + " " +
						"On ChatManager, Methods:" + method_map.size());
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

	/**
	 * Has an empty body, so a failed request calls no handler or listener, and its entries stay in
	 * method_map and listener_map.
	 */
	@Override
	public void onEventFailed(int request_id, String response) {

	}

}
