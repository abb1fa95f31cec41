/*
 * Plain holder for one line of a chat: which chat it belongs to, its line id, sender, time, text,
 * and read, file and seen flags. It also holds display extras (a bitmap and the sender's phone and
 * name) that are set only through setters. Chat builds lines with the eight-argument constructor
 * and finds them through getLineId.
 */
package com.mirarix.zbaboIM.chats;

import android.graphics.Bitmap;

import java.sql.Timestamp;

public class ChatLine {
		private int chat_id;
		private int line_id;
		private int sender_id;
		private Timestamp timestamp;
		private String line;
		/**
		 * Neither constructor sets this, so it stays null until setImg is called.
		 */
		private Bitmap img;
		private boolean is_read;
		private boolean is_file;
		private boolean is_seen;
		/**
		 * Like img, these stay null until their setters run.
		 */
		private String sender_phone;
		private String sender_name;
		
		/**
		 * Leaves every field at its default (0, null or false), to be filled in through setters.
		 */
		public ChatLine() {
			super();
		}
		
		/**
		 * When built by Chat.addChatLine, chat_id is the owning chat's id.
		 */
		public ChatLine(int chat_id, int line_id, int sender_id, Timestamp timestamp,
				String line, boolean is_read, boolean is_file, boolean is_seen) {
			super();
			this.chat_id = chat_id;
			this.line_id = line_id;
			this.sender_id = sender_id;
			this.timestamp = timestamp;
			this.line = line;
			this.is_read = is_read;
			this.is_file = is_file;
			this.is_seen = is_seen;
		}
		
		public int getChatId() {
			return chat_id;
		}
		
		public void setChatId(int chat_id) {
			this.chat_id = chat_id;
		}
		
		public int getLineId() {
			return line_id;
		}
		
		public void setLineId(int line_id) {
			this.line_id = line_id;
		}
		
		public int getSenderId() {
			return sender_id;
		}
		
		public void setSenderId(int sender_id) {
			this.sender_id = sender_id;
		}
		
		public Timestamp getTimestamp() {
			return timestamp;
		}
		
		public void setTimestamp(Timestamp timestamp) {
			this.timestamp = timestamp;
		}
		
		public String getLine() {
			return line;
		}
		
		public void setLine(String line) {
			this.line = line;
		}
		
		public boolean isRead() {
			return is_read;
		}
		
		public void setIsRead(boolean is_read) {
			this.is_read = is_read;
		}
		
		public boolean isFile() {
			return is_file;
		}
		
		public void setIsFile(boolean is_file) {
			this.is_file = is_file;
		}
		
		public boolean isSeen() {
			return is_seen;
		}
		
		public void setIsSeen(boolean is_seen) {
			this.is_seen = is_seen;
		}

		public Bitmap getImg() {
			return img;
		}

		public void setImg(Bitmap img) {
			this.img = img;
		}

		public String getSenderPhone() {
			return sender_phone;
		}

		public void setSenderPhone(String sender_phone) {
			this.sender_phone = sender_phone;
		}

		public String getSenderName() {
			return sender_name;
		}

		public void setSenderName(String sender_name) {
			this.sender_name = sender_name;
		}
		
}
