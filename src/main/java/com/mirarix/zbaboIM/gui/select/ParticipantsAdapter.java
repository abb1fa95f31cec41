/*
 * Shows selectable participants with a checkbox each and narrows them by search text. Ticking a
 * box sets the flag on the Participant object itself. Every list here holds the same objects, so a
 * tick survives filtering and is seen in the caller's list. performFiltering builds a new list
 * from original, publishResults makes it items and refills the adapter, and getView reads rows
 * from items by position.
 */
package com.mirarix.zbaboIM.gui.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.users.User;

import java.util.ArrayList;
import java.util.Locale;

public class ParticipantsAdapter extends ArrayAdapter<Participant> {
	private ArrayList<Participant> original = null;
	private ArrayList<Participant> items = null;
	private int layoutResourceId;
	private Context context;
	private Locale locale;

	public ParticipantsAdapter(Context context, int layoutResourceId, ArrayList<Participant> data, Locale locale) {
		super(context, layoutResourceId, new ArrayList<Participant>(data));
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		// original is the caller's list itself, not a copy, so checked flags set here are what
		// SelectUsers reads back. items is a copy that filtering replaces, and the adapter's own
		// list another one, which the filter clears and refills.
		this.original = data;
		this.items = new ArrayList<Participant>(data);
		this.locale = locale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ParticipantHolder holder = null;
		// Taken from items, which matches the adapter's own list after each filter. It is declared
		// final so the checkbox listener below can capture it.
		final Participant participant = this.items.get(position);

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(this.layoutResourceId, parent, false);
			holder = new ParticipantHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
			holder.title = (TextView) row.findViewById(R.id.txtTitle);
			holder.last_row = (TextView) row.findViewById(R.id.lastRow);
			holder.time_or_date = (TextView) row.findViewById(R.id.time_or_date);
			holder.checkbox = (CheckBox) row.findViewById(R.id.listview_item_checkbox);
		} else {
			// A reused row carries the holder that an earlier bind set as its tag.
			holder = (ParticipantHolder) row.getTag();
		}

		if (participant != null) {
			User user = participant.getUser();
			if (user != null) {
				// Picture bytes go to Bitmaps.setImage. Without them the empty picture and a
				// transparent background are set, replacing whatever a recycled row showed.
				byte[] picture = user.getPicture();
				if (picture != null) {
					Bitmaps.setImage(holder.imgIcon, picture);
				} else {
					holder.imgIcon.setImageResource(R.drawable.empty_pic);
					holder.imgIcon.setBackgroundResource(R.color.transparent);
				}

				// The label falls back from name to phone to a string resource. For example, a
				// user with no name but a phone shows the phone.
				String name = user.getName();
				if (name == null) {
					name = user.getPhone();
				}
				if (name == null) {
					name = context.getString(R.string.no_name_user);
				}

				holder.title.setText(name);
				// Only the title and checkbox are used in this list; the second-row and time
				// fields are hidden.
				holder.last_row.setVisibility(View.GONE);
				holder.time_or_date.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				// The tick is reset and the listener replaced on every bind, so a recycled checkbox
				// shows and updates the participant of its new row.
				holder.checkbox.setOnCheckedChangeListener(null);
				holder.checkbox.setChecked(participant.isChecked());
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// participant is the object bound to this row and is the same object held
						// in original, so this sets the flag that SelectUsers reads.
						participant.setIsChecked(isChecked);
						// indexOf matches by user through Participant.equals; set then stores the
						// same object at its index again.
						int index = original.indexOf(participant); 
						if (index != -1) {
							original.set(index, participant);
						}
					}
				});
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
                // Results hold the same Participant objects as original, so ticks made before a
                // search still show after it.
                items = (ArrayList<Participant>)results.values;
                clear();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    Participant participant = items.get(i);
                    add(participant);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Lowercased here with the adapter's locale and again inside Participant.contains.
                String searchStr = constraint.toString().toLowerCase(locale);
                // An empty query restores every participant in original's order.
                if (searchStr == null || searchStr.length() == 0) {
                    ArrayList<Participant> list = new ArrayList<Participant>(original);
                    results.values = list;
                    results.count = list.size();
                }
                else {
                    ArrayList<Participant> list = new ArrayList<Participant>(original);
                    ArrayList<Participant> nlist = new ArrayList<Participant>();
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        Participant participant = list.get(i);
                        if (participant.contains(searchStr, locale)) {
                            nlist.add(participant);
                        }
                    }
                    results.values = nlist;
                    results.count = nlist.size();
                }
                return results;
            }
        };
    }

    static class ParticipantHolder {
		private ImageView imgIcon;
		private TextView title;
		private TextView last_row;
		private TextView time_or_date;
		private CheckBox checkbox;
    }
}
