/*
 * Builds one chat bubble view per ChatLine inside a given LinearLayout and keeps the bubbles in
 * chat_line_btns in the order they were added. Each bubble is tagged with its ChatLine, and
 * markLineAsSeen and the long-press dialog read that tag back. Lines from sender id 1 sit on the
 * right in green, all others on the left in yellow. A long press offers Copy, which puts the line
 * text on the clipboard, and Delete, which removes the bubble from the list and the layout and
 * asks CHM to remove the line by id.
 */
package com.mirarix.zbaboIM.gui.chatdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.gui.emoticons.SpannableText;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatLineBtns {
	private static final String LOG_CAT_TAG = "Zbabo";
	private static final int OWNER_ID = 1;
	Context context;
	LinearLayout chat_btn_layout;
	/**
	 * Mirrors the bubbles in chat_btn_layout; addChatLineBtn, clearBtns and Delete each change
	 * both the list and the layout.
	 */
	List<LinearLayout> chat_line_btns = new ArrayList<LinearLayout>();
	ChatManager CHM;
	
	public ChatLineBtns(Context context, LinearLayout chat_btn_layout, ChatManager CHM) {
		this.context = context;
		this.chat_btn_layout = chat_btn_layout;
		this.CHM = CHM;
	}
	
	public boolean addChatLineBtn(ChatLine chat_line, Locale locale, float font_size) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-addChatLineBtn");
		
		//Inflate the layout of chat line
		LayoutInflater layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are built and set explicitly below.
		LinearLayout chat_line_btn = (LinearLayout) layout_inflater.inflate(R.layout.chat_line_btn, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int sender_id = chat_line.getSenderId();
		if(sender_id != OWNER_ID) {
			params.gravity = Gravity.LEFT;
			chat_line_btn.setBackgroundResource(R.drawable.bubble_yellow);
		} else {
			params.gravity = Gravity.RIGHT;
			chat_line_btn.setBackgroundResource(R.drawable.bubble_green);
		}
		chat_line_btn.setLayoutParams(params);
		//Set chat line btn
		setChatUserBtn(chat_line_btn, chat_line, locale, font_size);
		// The tag is the only link from a bubble back to its ChatLine and its line id.
		chat_line_btn.setTag(chat_line);
		chat_line_btn.setClickable(true);
		chat_line_btn.setOnLongClickListener(new ChatLineBtnListener(context, chat_line_btn));
		//Add to layout
		chat_btn_layout.addView(chat_line_btn, params);
		chat_line_btns.add(chat_line_btn);
		return true;
	}
	
	private void setChatUserBtn(LinearLayout chat_line_btn, ChatLine chat_line, Locale locale, float font_size) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtn");
		// The line text also serves as the file path opened when the image is tapped.
		setChatUserBtnImg(chat_line_btn, chat_line.getImg(), chat_line.getLine());
		String sender_name = chat_line.getSenderName();
		if(sender_name == null) {
			// If both name and phone are null, the sender label is hidden.
			sender_name = chat_line.getSenderPhone();
		}
		setChatUserBtnLine(chat_line_btn, chat_line.getLine(), sender_name, font_size);
		// True for lines from others, which show no seen tick.
		setChatUserBtnLineSeen(chat_line_btn, chat_line.isSeen(), chat_line.getSenderId() != OWNER_ID);
		setChatUserBtnTime(chat_line_btn, chat_line.getTimestamp(), locale);		
	}
	
	private void setChatUserBtnImg(LinearLayout chat_line_btn, Bitmap img, String line_text) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtnImg");
		if(img != null) {
			ImageView image_view = (ImageView) chat_line_btn.findViewById(R.id.chat_line_img);
			// Final copies so the click listener can capture them.
			final String file_to_open = line_text;
			final String file_ext = getFileExtention(file_to_open);
			image_view.setImageBitmap(img);
			image_view.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View v) {
		        	 // Example: "clip.mp4" gives "mp4" and calls openVideo. The tests use contains
		        	 // and run in order, so any extension holding "jpg", "jpeg" or "png" opens as
		        	 // a picture first.
		        	 if(file_ext == null) {
		        		 Log.d(LOG_CAT_TAG, "No file type to this file: " + file_to_open);
		        	 } else if(file_ext.contains("jpg") || file_ext.contains("jpeg") || file_ext.contains("png")) {
		        		 Attachments.openPicture(context, file_to_open);
		        	 } else if(file_ext.contains("mp4")) {
		        		 Attachments.openVideo(context, file_to_open);
		        	 } else if(file_ext.contains("3gp")) {
		        		 Attachments.openAudio(context, file_to_open);
		        	 } else {
		        		 Log.d(LOG_CAT_TAG, "ChatLineBtns-Unknown file type:" + "Extention-" + file_ext + ",FileToOpen:" + file_to_open);
		        	 }
		         }
		    });
		} else {
			Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtnImg-null");
		}
	}
	
	private void setChatUserBtnLine(LinearLayout chat_line_btn, String line, String sender, float font_size) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtnLine");
		TextView text_view = (TextView) chat_line_btn.findViewById(R.id.chat_line_text);
 		text_view.setTextSize(font_size);
		text_view.setMovementMethod(LinkMovementMethod.getInstance());
		if (line == null) {
			text_view.setText(null);			
		} else {
			//Display the text
			Spanned text = Html.fromHtml(line);
			Spannable smiled_line = SpannableText.getSmiledText(context, text);
			text_view.setText(smiled_line);			
		}		
		TextView sender_txt = (TextView) chat_line_btn.findViewById(R.id.sender_txt);
		sender_txt.setMovementMethod(LinkMovementMethod.getInstance());
		if (sender != null){
			sender_txt.setText(sender);
		} else {
			sender_txt.setVisibility(View.GONE);
		}
	}
	
	private void setChatUserBtnLineSeen(LinearLayout chat_line_btn, boolean is_seen, boolean is_server) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtnLineSeen");
		ImageView image_view = (ImageView) chat_line_btn.findViewById(R.id.chat_line_seen);
		// Other senders' lines show no tick; the owner's lines show v2 once seen and v1 otherwise.
		if(is_server) {
			image_view.setImageDrawable(null);			
		} else {
			if(is_seen) {
				image_view.setImageResource(R.drawable.v2);
			} else {
				image_view.setImageResource(R.drawable.v1);
			}			
		}
	}	
	
	private void setChatUserBtnTime(LinearLayout chat_line_btn, Timestamp timestamp, Locale locale) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-setChatUserBtnTime");
		TextView text_view = (TextView) chat_line_btn.findViewById(R.id.chat_line_time);
		// "h:mm a" formats 14:05 as "2:05" followed by the locale's PM marker.
		DateFormat curFormater = new SimpleDateFormat("h:mm a", locale);
		String time = curFormater.format(timestamp);
		if (time != null) {
		    text_view.setText(time);
		}
	}
	
	public void clearBtns() {
		if(chat_line_btns != null && chat_line_btns.size() > 0) {
			// removeAllViews clears every child of the layout, not only the views added here.
			chat_btn_layout.removeAllViews();
			chat_line_btns.clear();
		}
	}
	
	public void markLineAsSeen(int line_id) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-markLineAsSeen");
		// Every bubble whose tagged line id matches gets the v2 tick, whichever side it is on.
		for (LinearLayout layout : chat_line_btns) {
			ChatLine layout_chat_line = (ChatLine) layout.getTag();
			int layout_line_id = layout_chat_line.getLineId();
			if(layout_line_id == line_id) {
				ImageView image_view = (ImageView) layout.findViewById(R.id.chat_line_seen);
				image_view.setImageResource(R.drawable.v2);
			}
		}
	}	
	
	private class ChatLineBtnListener implements View.OnLongClickListener {
		
		private Context context;
		private LinearLayout chat_line_btn;
		
		public ChatLineBtnListener(Context context, LinearLayout chat_line_btn) {
			this.context = context;
			this.chat_line_btn = chat_line_btn;
		}	
		
		@Override
		public boolean onLongClick(View v) {
			// These labels are also what DialogClicker compares against, so changing one means
			// changing both.
			String[] chat_line_items = {"Copy", "Delete"};
        	showDialogOptions("Select an action", chat_line_items);			
			return true;
		}
		
	 	private void showDialogOptions(String dialog_title,String[] items) {
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			ab.setTitle(dialog_title);
			ab.setItems(items, new DialogClicker(items, chat_line_btn));
			ab.show();
		}  	
		
		private class DialogClicker implements DialogInterface.OnClickListener {
			
			private String [] items;
			private LinearLayout chat_line_btn;
			
			public DialogClicker(String [] items, LinearLayout chat_line_btn) {
				this.items = items;
				this.chat_line_btn = chat_line_btn;
			}
		
			@Override
			public void onClick(DialogInterface d, int choice) {
				if(items[choice].equals("Copy")) {
					ChatLine chat_line = (ChatLine) chat_line_btn.getTag();
					if(chat_line != null) {
						copyText(chat_line.getLine());
					}					
				} else if(items[choice].equals("Delete")) {
					ChatLine chat_line = (ChatLine) chat_line_btn.getTag();
					int line_id = chat_line.getLineId();
					// The bubble is taken out of the list and the layout before CHM is asked to
					// remove the stored line.
					chat_line_btn.removeAllViews(); 
					chat_line_btns.remove(chat_line_btn);
					chat_btn_layout.removeView(chat_line_btn);
					CHM.removeChatLine(line_id);
				}
			}
		}		
	}  	
	
	private void copyText(String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	/**
	 * Returns the text after the last dot, e.g. "a.b.png" gives "png". With no dot, lastIndexOf
	 * gives -1 and the whole name comes back, so "photo" gives "photo". A null name gives null.
	 */
	private String getFileExtention(String filename) {
		Log.d(LOG_CAT_TAG, "ChatLineBtns-getFileExtention");
		String ext = null;
		if (filename == null) {
			ext = null;
		} else {
			int dotposition = filename.lastIndexOf(".");
			ext = filename.substring(dotposition + 1, filename.length());
		}
		return ext;
	}	
	
	
}
