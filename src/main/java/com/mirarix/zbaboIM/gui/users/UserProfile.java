/*
 * Shows the device owner's name and picture from locally stored data, with rows for inviting
 * friends and opening settings. onCreateView only inflates the layout and posts GUIRunnable, which
 * then creates the UserManager, looks up the views and fills in the profile. Tapping the profile
 * button sets update_profile and opens ProfileSettingsActivity. When the fragment resumes with the
 * flag set, it clears the flag and reloads the name and picture, so edits made there show on
 * return.
 */
package com.mirarix.zbaboIM.gui.users;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.gui.settings.ProfileSettingsActivity;
import com.mirarix.zbaboIM.users.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserProfile extends Fragment {
	private FragmentActivity fragment_activity;
	private LinearLayout linear_layout;
	View profile_btn;
	/**
	 * Set only by the profile button; read and cleared in onResume.
	 */
	boolean update_profile;

	ImageView profile_pic;
	TextView profile_name;
	ListView profile_listview;
	Locale locale = Locale.ENGLISH;

	private static final String LOG_CAT_TAG = "Zbabo";

	/**
	 * Local user id whose name and picture are read by updateProfile.
	 */
	private static final int OWNER_ID = 1;

	// managers
	private UserManager UM;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment_activity = super.getActivity();

		linear_layout = (LinearLayout) inflater.inflate(R.layout.activity_user_profile,
				container, false);
		final Handler h = new Handler();
		// build the GUI later on the message queue, after the view is returned
		h.post(new GUIRunnable());

		return linear_layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display the flag is false, so updateProfile is not called before GUIRunnable
		// has created UM and the views it needs.
		if (update_profile) {
			update_profile = false;
			updateProfile();
		}
	}

	private class GUIRunnable implements Runnable {
		public GUIRunnable() {
		}

		/**
		 * Order matters here: updateProfile uses UM and the view fields that the two calls before
		 * it set.
		 */
		@Override
		public void run() {
			// managers
			createManagers();

			// controls
			initGUIControls();

			// profile
			updateProfile();

		}
	}

	/**
	 * create managers
	 */
	private void createManagers() {
		UM = new UserManager(fragment_activity);
	}

	/**
	 * init controls for gui
	 */
	private void initGUIControls() {
		profile_pic = (ImageView) linear_layout.findViewById(R.id.profile_pic);
		profile_name = (TextView) linear_layout.findViewById(R.id.profile_name);

		profile_listview = (ListView) linear_layout.findViewById(R.id.profile_listview);
		List<BasicListViewRow> data = new ArrayList<BasicListViewRow>();
		// Each icon id doubles as the action key that UserProfileAdapter's click handler switches
		// on.
		data.add(new BasicListViewRow(R.drawable.addcontact, "Invite Friends"));
		data.add(new BasicListViewRow(R.drawable.setting, "Settings"));
		UserProfileAdapter adapter = new UserProfileAdapter(fragment_activity,
				R.layout.row_basic, data, locale);
		profile_listview.setAdapter(adapter);

		profile_btn = linear_layout.findViewById(R.id.profile_btn);
		profile_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update_profile = true;
				Intent intent = new Intent(fragment_activity, ProfileSettingsActivity.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * updating profile
	 */
	public void updateProfile() {
		String name = UM.getUserLocalName(OWNER_ID);
		byte[] picture = UM.getUserLocalPicture(OWNER_ID);
		// Without a stored picture the placeholder drawable is set, so an earlier picture does not
		// stay on screen.
		if (picture != null) {
			Bitmaps.setImage(profile_pic, picture);
		} else {
			profile_pic.setImageResource(R.drawable.empty_pic);
		}

		profile_name.setText(name);
	}
}
