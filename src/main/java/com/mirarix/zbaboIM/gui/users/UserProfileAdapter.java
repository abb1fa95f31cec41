/*
 * Renders BasicListViewRow items as text rows with the row's icon drawn left of the title, and
 * makes each row start an action chosen by that icon id. getView reuses recycled rows through a
 * holder kept in the view tag and attaches a fresh RowClicker each time. RowClicker maps the
 * addcontact icon to a friend invite, group_chat to NewGroupBasic and setting to SettingsMain; any
 * other icon id does nothing.
 */
package com.mirarix.zbaboIM.gui.users;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.gui.groups.NewGroupBasic;
import com.mirarix.zbaboIM.gui.settings.SettingsMain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserProfileAdapter extends ArrayAdapter<BasicListViewRow> {
	private ArrayList<BasicListViewRow> original = null;
	private ArrayList<BasicListViewRow> items = null;
	private Context context;
	private int layoutResourceId;

	private Locale locale;

	public UserProfileAdapter(Context context, int layoutResourceId,
			List<BasicListViewRow> data, Locale locale) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		// getView reads rows from items, a copy taken here of the list handed in.
		original = new ArrayList<BasicListViewRow>(data);
		items = new ArrayList<BasicListViewRow>(data);
		this.locale = locale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BasicListViewRowHolder holder;

		// A new row is inflated only when none is recycled; a recycled row already carries its
		// holder in its tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);

			row.setLongClickable(true);
			holder = new BasicListViewRowHolder();
			holder.text_view = (TextView) row.findViewById(R.id.basic_title);

		} else {
			holder = (BasicListViewRowHolder) row.getTag();
		}

		BasicListViewRow basic_listview_row = items.get(position);
		if (basic_listview_row != null) {
			// icon
			int resId = basic_listview_row.resId;

			// text
			holder.text_view.setText(basic_listview_row.title);
			// The icon goes to the left compound drawable of the same TextView, and the zeros
			// leave the other three sides empty.
			holder.text_view.setCompoundDrawablesWithIntrinsicBounds(resId, 0,
					0, 0);
			row.setTag(holder);

			// click handling, chosen by the row's icon
			row.setFocusable(true);
			row.setClickable(true);
			// A new listener is set each time because a recycled row may now show a different
			// item, and its old icon id would start the wrong action.
			row.setOnClickListener(new RowClicker(context, resId));

			// context menu
			row.setOnCreateContextMenuListener(null);
		}
		return row;
	}

	static class BasicListViewRowHolder {
		public TextView text_view;
		public ImageView image_view;
	}

	private class RowClicker implements View.OnClickListener {
		Context context;
		int resId;

		public RowClicker(Context context, int resId) {
			this.context = context;
			this.resId = resId;
		}

		@Override
		public void onClick(View view) {
			// resId picks the action, so the same adapter serves both the profile list and the
			// users header with different rows.
			switch (resId) {
			case R.drawable.addcontact:
				Attachments attach = new Attachments();
				attach.inviteFriends(this.context,
						context.getString(R.string.title_share_with),
						context.getString(R.string.notify_tell_friend_subject),
						context.getString(R.string.notify_tell_friend_text));
				break;
			case R.drawable.group_chat:
				Intent new_group_basic = new Intent(this.context,
						NewGroupBasic.class);
				context.startActivity(new_group_basic);
				break;
			case R.drawable.setting:
				Intent settings_main = new Intent(this.context,
						SettingsMain.class);
				context.startActivity(settings_main);
				break;
			}
		}
	}

}
