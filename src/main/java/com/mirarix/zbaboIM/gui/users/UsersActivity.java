/*
 * Lists the owner's contacts with a search box that filters them as the user types, under a header
 * with invite-friends and new-group rows. onCreateView inflates the layout and calls onMyCreate,
 * which creates the UserManager and builds the controls synchronously. loadUsersToListView then
 * fetches the users, wraps them in a UsersAdapter and binds a text watcher on search_txt to that
 * adapter's filter. refreshUsers repeats the load, and onPause clears and hides the search box.
 */
package com.mirarix.zbaboIM.gui.users;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.users.User;
import com.mirarix.zbaboIM.users.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsersActivity extends Fragment implements View.OnClickListener {
	private FragmentActivity fragment_activity;
	private LinearLayout linear_layout;
	private ListView usersListView;
	private UserManager UM;
	private Activity activity;
	private Locale locale;
	private TextView title_search_name;

	EditText search_txt;
	private MyTextWatcher text_watcher;
	private EditText search_search_back;
	ListView profile_listview;

	public UsersActivity() {
		// The locale is fixed to English here and handed to both adapters.
		locale = Locale.ENGLISH;
	}

	/**
	 * Initialize managers
	 */
	private void createManagers() {
		UM = new UserManager(activity);
	}

	/**
	 * Initialize controls and event handlers
	 */
	private void initGUIControls() {

		// search
		search_txt = (EditText) linear_layout.findViewById(R.id.search_txt);

		// users
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The header is inflated with no parent because the ListView takes it as a header view
		// below.
		View profile_view = layoutInflater.inflate(R.layout.header_users, null,
				false);
		profile_listview = (ListView) profile_view
				.findViewById(R.id.profile_listview);
		List<BasicListViewRow> profile_data = new ArrayList<BasicListViewRow>();
		profile_data.add(new BasicListViewRow(R.drawable.addcontact,
				"Invite Friends"));
		profile_data.add(new BasicListViewRow(R.drawable.group_chat,
				"Create New Group"));
		UserProfileAdapter profile_adapter = new UserProfileAdapter(
				fragment_activity, R.layout.row_basic, profile_data, locale);
		profile_listview.setAdapter(profile_adapter);

		usersListView = (ListView) linear_layout.findViewById(R.id.users_listView);
		// The header is added before loadUsersToListView sets the adapter; older Android versions
		// reject addHeaderView after setAdapter.
		usersListView.addHeaderView(profile_view);
		
		loadUsersToListView();
	}
	
	/**
	 * Rebuilds the user adapter. Each call replaces the text watcher on search_txt with one bound
	 * to the new adapter.
	 */
	public void refreshUsers(){
		loadUsersToListView();
	}
	
	/**
	 * Loads the existing users and adds them to listView
	 */
	private void loadUsersToListView() {
		// Nothing is loaded if this runs before createManagers.
		if (UM != null) {
			List<User> existingUsers = UM.getUsersWithoutOwner();
			// If there are no existing users then show a dummy zbabo user
			if (existingUsers == null) {
				existingUsers = new ArrayList<User>();
			}
			// An empty contact list gets one placeholder User with id 1 and an example name, so
			// the list always shows at least one row.
			if (existingUsers.size() == 0) {
				User user = new User(1);
				user.setName("Example Zbabo User");
				existingUsers.add(user);
			}

			UsersAdapter users_adapter = new UsersAdapter(activity,
					R.layout.row_listview, existingUsers, locale, false);
			usersListView.setAdapter(users_adapter);
			// register an OnTextChangeListener and send it the custom listViews
			// adapter (need to filter it when search filters text)
			if (text_watcher != null)
				search_txt.removeTextChangedListener(text_watcher);
			// The previous watcher is removed first; otherwise each reload would leave an extra
			// watcher filtering an adapter no longer shown.
			text_watcher = new MyTextWatcher(users_adapter);
			search_txt.addTextChangedListener(text_watcher);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragment_activity = super.getActivity();

		linear_layout = (LinearLayout) inflater.inflate(
				R.layout.activity_users, container, false);

		onMyCreate(savedInstanceState);
		return linear_layout;
	}

	private class GUIRunnable implements Runnable {
		public GUIRunnable() {
		}

		@Override
		public void run() {
		}
	}

	public void onMyCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is taken here and used by createManagers and initGUIControls, so this
		// assignment must come before them.
		this.activity = getActivity();

		// managers
		createManagers();

		// controls
		initGUIControls();

		final Handler h = new Handler();

		// post an (empty) GUI task to the message queue
		h.post(new GUIRunnable());

	}

	private class MyTextWatcher implements TextWatcher {

		private UsersAdapter adapter;

		public MyTextWatcher(UsersAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit with the full current text; for example, after typing j then o,
			// the filter receives jo.
			adapter.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

	}

	// show the search field
	public void showSearchBox() {
		// Clearing the text fires the watcher, so the list filter is given an empty string as
		// well.
		search_txt.setText("");
		search_txt.setVisibility(View.VISIBLE);
	}

	// hide search field
	public void hideSearchBox() {
		search_txt.setText("");
		search_txt.setVisibility(View.GONE);
	}

	// OnClickListener

	@Override
	public void onClick(View v) { // switches between the search field and the
									// title
		switch (v.getId()) {

		case R.id.pic_back:
			// Back only acts while the search field is showing: it hides the field and brings back
			// the title.
			if (search_search_back.getVisibility() == View.VISIBLE) {
				search_search_back.setVisibility(View.GONE);
				title_search_name.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.search_btn: // for search menu item
			search_search_back.setVisibility(View.VISIBLE);
			title_search_name.setVisibility(View.GONE);
			Log.e("LOG_CAT_TAG", "Click Search Button");
			break;
		}
	}
	
	public void onPause(){
		// Hiding before the pause clears the search text, so the filter text is reset when the
		// user comes back.
		hideSearchBox();
		super.onPause();
	}
}
