/*
 * An ArrayAdapter over Chat rows that draws each chat's picture, name, last line and time, and
 * opens the chat dialog on a tap. Beside ArrayAdapter's own list it keeps two copies: original,
 * the full set the filter searches, and items, the currently shown subset that getView reads by
 * position. The filter builds a new subset from original, and publishResults swaps it into items
 * and rebuilds ArrayAdapter's list so the count matches. remove drops a chat from all three lists.
 */
package com.mirarix.zbaboIM.gui.chats;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.chats.Chat;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.emoticons.SpannableText;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatsAdapter extends ArrayAdapter<Chat> {

	private static final String LOG_CAT_TAG = "Zbabo";
	private int layoutResourceId;
    private Context context;
    /**
     * The full chat set the filter searches; the shown code changes it only through remove.
     */
    private ArrayList<Chat> original = null;
    /**
     * The rows getView reads by position; each filter result replaces this list.
     */
    private ArrayList<Chat> items = null;
    /**
     * Used to lowercase the query and passed on to Chat.contains.
     */
    private Locale locale;

    public ChatsAdapter(Context context, int layoutResourceId, List<Chat> data, Locale locale) 
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;

        // Both lists are copies of data, so later changes to data, which ArrayAdapter holds as its
        // own list, do not reach them.
        original = new ArrayList<Chat>(data);
        this.items = new ArrayList<Chat>(data);
        this.locale = locale;

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
            View row = convertView;
            final Chat chat = items.get(position);
            if(chat != null)
            {
        		ChatHolder holder;

            	// A new row is inflated only when no recycled one is offered; its child views are
            	// cached in a ChatHolder that is stored as the row's tag below, so recycled rows
            	// skip findViewById.
            	if(row == null)
            	{
            		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            		row = inflater.inflate(layoutResourceId, parent, false);
            		row.setLongClickable(true);
            		holder = new ChatHolder();
            		holder.time_or_date = (TextView)row.findViewById(R.id.time_or_date);
            		holder.image = (ImageView)row.findViewById(R.id.imgIcon);
            		holder.title = (TextView)row.findViewById(R.id.txtTitle);
            		holder.last_row = (TextView)row.findViewById(R.id.lastRow);
            		
            	}
            	else
            	{
            		holder = (ChatHolder)row.getTag();
            	}

            	Timestamp timestamp = chat.getTimestamp();
            	if(timestamp != null)
            	{
        			// For example, a timestamp 3 hours old differs by 10,800,000 ms, under the
        			// 86,400,000 ms in a day, so the row shows a 24-hour HH:MM time; anything a
        			// day or more old shows day/month/year, with no leading zero on the day.
        			Date date = new Date();
        			Timestamp current_time = new Timestamp(date.getTime());
        			
        			// Less than a day old (in milliseconds): show the time, otherwise the date
        	        if((current_time.getTime() - timestamp.getTime()) < DateUtils.DAY_IN_MILLIS) 
        	           holder.time_or_date.setText(String.format(Locale.US, "%1$tH:%1$tM", timestamp));
        	        else
        	            holder.time_or_date.setText(String.format(Locale.US, "%1$te/%1$tm/%1$tY", timestamp));
            	}
            	else
            		holder.time_or_date.setText("");

            	
            	byte[] picture = chat.getPicture();
    			Bitmaps.setImage(holder.image, picture);
            	String name = chat.getName();
            	// A null or empty name is shown as a fixed placeholder.
            	if(name == null || name.equals(""))
            		name = "No Name";
            	holder.title.setText(name);
            	String last_line = chat.getLastLine();
            	Spanned text = null;
            	// A null or empty last line leaves text null, which goes to getSmiledText as is;
            	// otherwise the HTML is parsed before smileys are applied.
            	if(last_line != null && last_line.length() > 0)
            		text = Html.fromHtml(last_line);
                holder.last_row.setText(SpannableText.getSmiledText(context, text));
                // An unread last line makes the title and preview bold; the else branch resets
                // recycled rows that were bold before.
                if(!chat.isLastLineRead())
                {
        			holder.title.setTypeface(null, Typeface.BOLD);
        			holder.last_row.setTypeface(null, Typeface.BOLD);
                }
                else
                {
        			holder.title.setTypeface(null, Typeface.NORMAL);
        			holder.last_row.setTypeface(null, Typeface.NORMAL);
                }
                holder.is_group = chat.getGroupId() != null;
                // A chat is a group only when its group id has non-blank text; this value replaces
                // the one set just above.
                boolean is_group = (chat.getGroupId() != null && chat.getGroupId().trim().length() > 0);
                holder.is_group = is_group;
                Log.d(LOG_CAT_TAG, "Chat Added is " + (holder.is_group ? "a group" : "not a group"));
            	
                row.setTag(holder);
                row.setFocusable(true);
                row.setClickable(true);
                
                // A new listener is set on each bind, so a recycled row opens the chat it now
                // shows.
                row.setOnClickListener(new ChatClick(chat, holder));
                
                row.setOnCreateContextMenuListener(null);
            }
            
            return row;
    }

    /**
     * getView and the filter read "items" and "original", so a removed chat leaves them too.
     */
    @Override
    public void remove(Chat chat)
    {
        items.remove(chat);
        original.remove(chat);
        // super.remove updates ArrayAdapter's own list, which also notifies the ListView by
        // default.
        super.remove(chat);
    }

    private class ChatClick implements View.OnClickListener
    {
    	Chat chat;
    	ChatHolder holder;
    	
    	public ChatClick(Chat chat, ChatHolder holder)
    	{
    		this.chat = chat;
    		this.holder = holder;
    	}
    	
		@Override
		public void onClick(View v) 
		{
			// The dialog receives the chat id, its group id (possibly null), a flag marking that
			// it was opened from the chats list, and whether this is the welcome chat, judged by
			// its exact name.
			Intent chatIntent = new Intent(context, ChatDialogActivity.class);
			Log.d("ChatsAdapter-TransferParams", "ChatId:" + String.valueOf(chat.getChatID()));
			Bundle bundle = new Bundle();
			bundle.putInt("chat_id", chat.getChatID());
			bundle.putString("group_id", chat.getGroupId());
			bundle.putBoolean("is_chats", true);
			boolean is_welcome = false;
			String name = chat.getName();
			if(name != null && name.equals("Welcome To Zbabo"))
				is_welcome = true;
			bundle.putBoolean("is_welcome", is_welcome);
			chatIntent.putExtras(bundle);
			context.startActivity(chatIntent);
			
            // Opening a chat marks it read on this Chat object and un-bolds the row at once,
            // without waiting for a reload.
            if(!chat.isLastLineRead())
            {
    			holder.title.setTypeface(null, Typeface.NORMAL);
    			holder.last_row.setTypeface(null, Typeface.NORMAL);
   				chat.setIsLastLineRead(true);
            }
		}
    }
    
    /**
     * A per-row cache of child views, kept in the row's tag.
     */
    static class ChatHolder
    {
    	private TextView time_or_date;
        private ImageView image;
        private TextView title;
        private TextView last_row;
        private boolean is_group;
    }
    
    @Override
    public Filter getFilter() {
	    // A new Filter is made on every call; Filter runs performFiltering on a worker thread and
	    // publishResults on the main thread.
	    return new Filter() {
	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	// items takes the result list, and ArrayAdapter's list is cleared and refilled
	        	// from it, so getCount and getView index the same rows.
	        	items = (ArrayList<Chat>) results.values;
	        	clear();
	            int count = items.size();
	            for (int i = 0; i < count; i++) 
	            {
	            	Chat chat = items.get(i);
	            	add(chat);
	            }
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {

	            FilterResults results = new FilterResults();
	            // The query is lowercased with the adapter's locale; an empty query returns a copy
	            // of every chat in original.
	            String searchStr = constraint.toString().toLowerCase(locale);
	            if (searchStr == null || searchStr.length() == 0)
	            {
	            	ArrayList<Chat> list = new ArrayList<Chat>(original);
	                results.values = list;
	                results.count = list.size();
	            	return results;
	            }
	        	ArrayList<Chat> list = new ArrayList<Chat>(original);
	            ArrayList<Chat> nlist = new ArrayList<Chat>();
	            int count = list.size();
	            // Each chat in a copy of original is kept when Chat.contains reports a match for
	            // the lowercased query, so typing "Ann" searches with "ann".
	            for (int i = 0; i < count; i++) {
	            	Chat chat = list.get(i);
	                if(chat.contains(searchStr, locale))
	                {
	                	nlist.add(chat);
	                }
	            }
	            results.values = nlist;
	            results.count = nlist.size();
	            return results;
	        }
	    };
	}
}
