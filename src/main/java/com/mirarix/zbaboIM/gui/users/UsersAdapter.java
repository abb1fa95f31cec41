/*
 * Shows a searchable list of users, each row with a picture, a display name and a phone number,
 * and opens a chat keyed by that phone when a row is tapped. The constructor copies the given list
 * twice: original is the unfiltered source, and items is what getView reads by position. The
 * filter from getFilter matches against original on a worker thread, then publishResults replaces
 * items and rebuilds the adapter's own list to match. Rows are recycled through a UserHolder kept
 * as the view's tag.
 */
package com.mirarix.zbaboIM.gui.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsersAdapter extends ArrayAdapter<User> {
	private int layoutResourceId;
	private Context context;
    private boolean is_context_menu;
	private Locale locale;
	
    /**
     * Unfiltered copy, assigned only in the constructor; every filter pass starts from a fresh
     * copy of it.
     */
    private ArrayList<User> original = null;
    /**
     * Rows currently shown, which getView indexes by position; publishResults replaces it and the
     * adapter's list together, so positions stay in step with the adapter's count.
     */
    private ArrayList<User> items = null;
	
	public UsersAdapter(Context context, int layoutResourceId, List<User> data, Locale locale, boolean is_context) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
        if (data != null) {
            this.original = new ArrayList<User>(data);
            this.items = new ArrayList<User>(data);
        }
		this.locale = locale;
		this.is_context_menu = is_context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		final User user = items.get(position);

		// New rows look up their child views once, and recycled rows take the holder back from the
		// tag set further down.
		UserHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);
			if (is_context_menu) {
				row.setLongClickable(true);
			}
			holder = new UserHolder();
			holder.image = (ImageView)row.findViewById(R.id.imgIcon);
			holder.title = (TextView)row.findViewById(R.id.txtTitle);
			holder.last_row = (TextView)row.findViewById(R.id.lastRow);
			holder.time_or_date = (TextView) row.findViewById(R.id.time_or_date);
		}
		else {
			holder = (UserHolder)row.getTag();
		}

		if (user != null) {
			byte[] picture = user.getPicture();
			if (picture != null) {
				Bitmaps.setImage(holder.image, picture);
			} else  {
				holder.image.setImageResource(R.drawable.empty_pic);
				holder.image.setBackgroundResource(R.color.transparent);
			}
			String name = user.getName();
			// The name falls back to the phone, then to a localized placeholder; for example, a
			// null name with phone "123" gives the title "123".
			if (name == null)
				name = user.getPhone();
			if (name == null)
				name = context.getString(R.string.no_name_user);
			
			holder.title.setText(name);
			holder.last_row.setText(user.getPhone());
			// Cleared and hidden so that a recycled row never keeps stale time text.
			holder.time_or_date.setText(null);
			holder.time_or_date.setVisibility(View.GONE);

			row.setTag(holder);
			
			row.setFocusable(true);
			row.setClickable(true);
			
			// The listener is rebuilt on every bind so it captures this position's user; the chat
			// is opened with chat_id -1, is_chats false and only the phone to identify it.
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent user_chat = new Intent(context, ChatDialogActivity.class);

					Bundle b = new Bundle ();
					b.putInt("chat_id", -1);
					String phone = user.getPhone();
					b.putString("phone", phone);
					b.putBoolean("is_chats", false);
					user_chat.putExtras(b); 

					context.startActivity(user_chat);
				}
			});
			
			if (is_context_menu) {
				// In context-menu mode the row is long-clickable, but any context-menu listener
				// set on the row itself is cleared.
				row.setOnCreateContextMenuListener(null);
			}
		}
		return row;
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The results list becomes items, and the adapter's own list is cleared and
				// refilled in the same order.
				items = (ArrayList<User>) results.values;
				clear();
	            if (items != null) {
		            int count = items.size();
		            for (int i=0; i<count; i++) {
			            User user = items.get(i);
			            add(user);
		            }
	            }
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
			    FilterResults results = new FilterResults();
			    // The query is lowercased with the adapter's locale. An empty query returns a full
			    // copy of original; otherwise only users for which User.contains matches are kept,
			    // in their original order.
			    String searchStr = constraint.toString().toLowerCase(locale);
			    if (searchStr == null || searchStr.length() == 0) {
			        ArrayList<User> list = new ArrayList<User>(original);
			        results.values = list;
			        results.count = list.size();
			        return results;
			    }
			    ArrayList<User> list = new ArrayList<User>(original);
			 
			    final ArrayList<User> nlist = new ArrayList<User>();
			    int count = list.size();
			 
			    for (int i = 0; i < count; i++) {
			        final User user = list.get(i);
			        if (user.contains(searchStr, locale)) {
			        	nlist.add(user);
			        }
			    }
			 	results.values = nlist;
			    results.count = nlist.size();
			    return results;
			}
		};
	}
	
	static class UserHolder {
		private ImageView image;
		private TextView title;
		private TextView last_row;
		private TextView time_or_date;
	}
}
