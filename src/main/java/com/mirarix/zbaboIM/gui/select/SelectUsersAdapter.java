/*
 * Shows chosen users with a picture, name and remove button, and narrows them by search text.
 * addItem and removeItem keep three lists in step. original is the full set each search copies.
 * items holds the rows getView shows by position. The adapter's own list is the caller's data list
 * itself. Each remove button carries its User as a tag and goes to one shared click listener.
 */
package com.mirarix.zbaboIM.gui.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.users.User;

import java.util.ArrayList;
import java.util.Locale;

public class SelectUsersAdapter extends ArrayAdapter<User> {
	private ArrayList<User> original = null;
	private ArrayList<User> items = null;
	private int layoutResourceId;
	private Context context;
	private Locale locale;
	private View.OnClickListener listener;

	public SelectUsersAdapter(Context context, int layoutResourceId, ArrayList<User> data, Locale locale, View.OnClickListener listener) {
		// ArrayAdapter keeps data itself, so add, remove and the filter's clear and refill also
		// change the caller's list; original and items are separate copies.
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.original = new ArrayList<User>(data);
		this.items = new ArrayList<User>(data);
		this.locale = locale;
		this.listener = listener;
	}

	public void addItem(User user) {
		// The user is appended to all three lists, so it is part of later searches as well as the
		// rows now shown.
		this.original.add(user);
		this.items.add(user);
		this.add(user);
	}

	public void removeItem(User user) {
		// ArrayList.remove drops only the first equal entry and does nothing if the user is
		// absent.
		this.original.remove(user);
		this.items.remove(user);
		this.remove(user);
	}

	/**
	 * Returns the live full list, not a copy, so changes made through it reach later searches.
	 */
	public ArrayList<User> getItems() {
		return this.original;
	}

	public int getSize() {
		return this.original.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(this.layoutResourceId, parent, false);

			holder = new UserHolder();
			holder.user_image = (ImageView) row.findViewById(R.id.user_image);
			holder.user_title = (TextView) row.findViewById(R.id.user_title);
			holder.user_remove = (ImageButton) row.findViewById(R.id.user_remove);

		} else {
			holder = (UserHolder) row.getTag();
		}

		// A position past the end of items returns the row without binding it.
		if (position < this.items.size()) {
			User user = this.items.get(position);
			if (user != null) {
				byte[] picture = user.getPicture();
				if (picture != null) {
					Bitmaps.setImage(holder.user_image, picture);
				} else {
					holder.user_image.setImageResource(R.drawable.empty_pic);
					holder.user_image.setBackgroundResource(R.color.transparent);
				}

				// A null name leaves the title empty.
				holder.user_title.setText(user.getName());
				// The button's tag holds this row's user, so the shared listener can read it from
				// the clicked view.
				holder.user_remove.setTag(user);
				holder.user_remove.setOnClickListener(this.listener);

				row.setTag(holder);
			}
		}
		return row;
	}

    @SuppressWarnings("unchecked")
	@Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result becomes items and the adapter's list is rebuilt from it, keeping
                // getView positions aligned with getCount.
                items = (ArrayList<User>)results.values;
                clear();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    User user = items.get(i);
                    add(user);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Lowercased with the adapter's locale, e.g. "Ann" to "ann", then passed to
                // User.contains with that same locale.
                String searchStr = constraint.toString().toLowerCase(locale);
                // An empty query restores every user from original.
                if (searchStr == null || searchStr.length() == 0) {
                    ArrayList<User> list = new ArrayList<User>(original);
                    results.values = list;
                    results.count = list.size();
                }
                else {
                    ArrayList<User> list = new ArrayList<User>(original);
                    ArrayList<User> nlist = new ArrayList<User>();
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        User user = list.get(i);
                        if (user.contains(searchStr, locale)) {
                            nlist.add(user);
                        }
                    }
                    results.values = nlist;
                    results.count = nlist.size();
                }
                return results;
            }
        };
    }

    static class UserHolder {
		private ImageView user_image;
		private TextView user_title;
		private ImageButton user_remove;
    }
}
