/*
 * Holds one chat in memory: its id, optional group id, name and picture, a set of participant ids,
 * its lines, and a summary of the last line for list display. Lines are ChatLine objects found by
 * line id with a linear scan. Chats sort by name and can be filtered by a case-insensitive name
 * match. Only the id, group id, name, picture, timestamp, last line and its file flag cross a
 * Parcel; participants, lines and the read flag come back empty or false.
 */
package com.mirarix.zbaboIM.chats;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Chat implements Comparable<Chat>, Parcelable {

	private String name;
	private byte[] picture;
	/**
	 * Set only when reading from a Parcel, where it holds the length written before the picture
	 * bytes.
	 */
	private int picture_size;
	private Timestamp timestamp;
	private String group_id;
	private String last_line;
	private boolean is_last_line_file;
	private boolean is_last_line_read;
	private int chat_id;
	/**
	 * A set, so adding the same id twice keeps one copy.
	 */
	private Set<Integer> participants = new HashSet<Integer>();
	private List<ChatLine> chat_lines = new ArrayList<ChatLine>();
	private final static String LOG_CAT_TAG = "Zbabo";
	
	public Chat(int chat_id) {
		setChatID(chat_id);
	}
	
	public Chat(Parcel in) {
		readFromParcel(in);
	}

	public String getGroupId() {
		return group_id;
	}
	
	public void setGroupId(String group_id) {
		this.group_id = group_id;
	}
	
	public int getChatID() {
		return chat_id;
	}
	
	public void setChatID(int chat_id) {
		this.chat_id = chat_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getPicture() {
		return picture;
	}

	public void setPicture(byte[] picture) {
		this.picture = picture;
	}

	public void addParticipant(int participant_id) {
		participants.add(participant_id);
	}
	
	public void addParticipants(List<Integer> participants) {
		this.participants.addAll(participants);
	}
	
	/**
	 * Set has only remove(Object), so the int is boxed and removed as a value, not as an index.
	 */
	public void removeParticipant(int participant_id) {
		participants.remove(participant_id);
	}
	
	/**
	 * Copies the ids in HashSet iteration order, which is no particular order.
	 */
	public int[] getParticipants() {
		int[] arr = new int[participants.size()];
		int index = 0;
		for (int i : participants) {
		    arr[index++] = i;
		}
		return arr;
	}

	/**
	 * Keeps the caller's list itself, so later edits to it, or to the list returned by
	 * getAllChatLines, change this chat.
	 */
	public void setChatLines(List<ChatLine> chat_lines) {
		this.chat_lines = chat_lines;
	}
	
	public List<ChatLine> getAllChatLines() {
		return chat_lines;
	}

	public void addChatLine(int line_id, int sender_id, Timestamp timestamp, String line, boolean is_read, boolean is_file, boolean is_seen) {
		// Each new line is tagged with this chat's id.
		chat_lines.add(new ChatLine(chat_id, line_id, sender_id, timestamp, line, is_read, is_file, is_seen));
	}

	public int getLineSenderId(int line_id) {
		ChatLine chat_line = getChatLine(line_id);
		return (chat_line!=null) ? chat_line.getSenderId() : -1;
	}

	public String getLineString(int line_id) {
		ChatLine chat_line = getChatLine(line_id);
		return (chat_line!=null) ? chat_line.getLine() : null;
	}

	public Timestamp getLineTimestamp(int line_id) {
		ChatLine chat_line = getChatLine(line_id);
		return (chat_line!=null) ? chat_line.getTimestamp() : null;
	}
	
	/**
	 * Returns the first line with a matching id, or null, which the getters above turn into -1 or
	 * null.
	 */
	private ChatLine getChatLine(int line_id) {
		for (ChatLine chat_line : chat_lines)
			if (chat_line.getLineId()==line_id) return chat_line;
		return null;
	}
	
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getLastLine() {
		return last_line;
	}

	public void setLastLine(String last_line) {
		this.last_line = last_line;
	}
	
	public boolean isLastLineFile() {
		return is_last_line_file;
	}

	public void setIsLastLineFile(boolean is_last_line_file) {
		this.is_last_line_file = is_last_line_file;
	}
	
	public boolean isLastLineRead() {
		return is_last_line_read;
	}

	public void setIsLastLineRead(boolean is_last_line_read) {
		this.is_last_line_read = is_last_line_read;
	}
	
	@Override
	public int compareTo(Chat chat) {
		// A chat with no name sorts as an empty name.
		String this_name = getName() != null ? getName() : "";
		String other_name = chat.getName() != null ? chat.getName() : "";
		// String.compareTo is case-sensitive and compares code units, so Bob sorts before alice
		// because 'B' is 66 and 'a' is 97.
		return this_name.compareTo(other_name);    
	}
	
	public boolean contains(CharSequence str, Locale locale) {
		// str must be a String or the cast throws. Both sides are lowercased with the same locale,
		// so Ali matches Alice Group. A chat with no name never matches.
		CharSequence str_lowercase = ((String)str).toLowerCase(locale);
		String name_lowercase = getName();
		if (name_lowercase!=null) name_lowercase = name_lowercase.toLowerCase(locale);
		return name_lowercase!=null && name_lowercase.contains(str_lowercase);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(chat_id);
		dest.writeString(group_id);
		dest.writeString(name);
		// A null picture is written as length 0 and an empty array, so it is read back as an empty
		// array, not null.
		if (picture!=null) {
			dest.writeInt(picture.length);
			dest.writeByteArray(picture);
		} else {
			dest.writeInt(0);
			dest.writeByteArray(new byte[0]);			
		}
		// Written in Timestamp's toString form, which Timestamp.valueOf parses back. A missing
		// timestamp is written as null and read back as null.
		dest.writeString(timestamp != null ? timestamp.toString() : null);
		dest.writeString(last_line);
		// Stored as the text true or false and read back with Boolean.parseBoolean.
		dest.writeString(String.valueOf(is_last_line_file));
	}
	
    public void readFromParcel(Parcel source){
    	// Reads must follow writeToParcel's order exactly, since a Parcel holds no field names.
    	chat_id = source.readInt();
    	group_id = source.readString();
       	name = source.readString();
    	picture_size = source.readInt();
    	// readByteArray needs an array of the written length, which is why the length is written
    	// first.
    	picture = new byte[picture_size];
       	source.readByteArray(picture);
    	// Cleared first so that a missing or unparsable string leaves null, since
    	// Timestamp.valueOf throws on both.
    	timestamp = null;
		try {
			timestamp = Timestamp.valueOf(source.readString());
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG,"Chat-readFromParcel-Timestamp Convert-"+e.toString());
		}
       	last_line = source.readString();
       	is_last_line_file = Boolean.parseBoolean(source.readString());
    }
    
    /**
     * Parcelable requires this field; the framework calls createFromParcel to rebuild a Chat from
     * a Parcel.
     */
    public static final Parcelable.Creator<Chat> CREATOR
	         = new Parcelable.Creator<Chat>() {
	     public Chat createFromParcel(Parcel in) {
	         return new Chat(in);
	     }
	
	     public Chat[] newArray(int size) {
	         return new Chat[size];
	     }
	 };
}
