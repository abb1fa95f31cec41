/*
 * Shows another user's profile (name, last login time, status, phone and picture) plus a dial
 * button. The user id and phone arrive as Intent extras. Four separate UserManager requests are
 * then sent, and each reply method is filed in method_map under the returned request id.
 * onEventCompleted removes the matching entry and calls that method by reflection. Each reply that
 * carries a non-null value stores it in a field and re-runs initGUIControls, so the screen is
 * rebuilt from all fields gathered so far, in whatever order the answers come.
 */
package com.mirarix.zbaboIM.gui.users;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfo extends Activity implements UIEventListener {
	// user details
	private String phone;
	private String name;
	private String status;
	private Timestamp last_login;
	private byte[] picture;

	private static final String LOG_CAT_TAG = "Zbabo";

	// managers
	UserManager UM;

	// request id -> response callback
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();

	// local
	int user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle();
		// setTitle runs first because the title feature must be requested before any
		// setContentView. This call then replaces the layout set there with the user info layout.
		setContentView(R.layout.activity_user_info);
		// The manager has to exist before getExtrasFromIntent, which sends requests through it.
		createManagers();
		getExtrasFromIntent();
		// Views are filled from the fields as they stand now; each respond method fills them again
		// with what the server answered.
		initGUIControls();
	}

	private void setTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_settings_main); // show the layout
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_back); // set the titlebar to the custom layout.
	}

	/**
	 * get extras from Intent
	 */
	private void getExtrasFromIntent() {
		Intent intent = getIntent();
		// -1 is used when the extra is missing, and is then sent as the user id in the requests
		// below.
		user_id = intent.getIntExtra("user_id", -1);
		phone = intent.getStringExtra("phone");
		getUserName();
		// Last login is looked up by phone, while the other three requests use user_id, so both
		// extras feed the queries.
		getUserLastLogin();
		getUserStatus();
		getUserPicture();
	}

	/**
	 * get user name
	 */
	private void getUserName() {
		// getMethod needs the exact parameter types. They must match getUserNameRespond's
		// signature, or the lookup throws and only a log line is written.
		int request_id = UM.getUserName(this, user_id);
		try {
			method_map.put(request_id, UserInfo.class.getMethod(
					"getUserNameRespond", new Class[] { int.class,
							String.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserInfo-GetUserName-NoSuchMethod-"
					+ e.toString());
		}
	}

	/**
	 * get user name response
	 * 
	 * @param request_id
	 * @param name
	 */
	public void getUserNameRespond(int request_id, String name) {
		// A null name leaves the previous value and the screen untouched.
		if (name != null) {
			this.name = name;
			initGUIControls();
		}
	}

	/**
	 * get user last login
	 */
	private void getUserLastLogin() {
		int request_id = UM.getUserLastLogin(this, phone);
		try {
			method_map
					.put(request_id, UserInfo.class.getMethod(
							"getUserLastLoginRespond", new Class[] {
									int.class, Timestamp.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserInfo-getUserLastLoginRespond-"
					+ "NoSuchMethod-" + e.toString());
		}
	}

	/**
	 * get user last login response
	 * 
	 * @param request_id
	 * @param last_login
	 */
	public void getUserLastLoginRespond(int request_id, Timestamp last_login) {
		// A null timestamp leaves the earlier value and the screen as they are.
		if (last_login != null) {
			this.last_login = last_login;
			initGUIControls();
		}
	}

	/**
	 * get user status
	 */
	private void getUserStatus() {
		int request_id = UM.getUserStatus(this, user_id);
		try {
			method_map.put(request_id, UserInfo.class.getMethod(
					"getUserStatusRespond", new Class[] { int.class,
							String.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserInfo-getUserStatus-NoSuchMethod-"
					+ e.toString());
		}
	}

	/**
	 * get user status response
	 * 
	 * @param request_id
	 * @param status
	 */
	public void getUserStatusRespond(int request_id, String status) {
		if (status != null) {
			this.status = status;
			initGUIControls();
		}
	}

	/**
	 * get user picture
	 */
	private void getUserPicture() {
		int request_id = UM.getUserPicture(this, user_id);
		try {
			method_map.put(request_id, UserInfo.class.getMethod(
					"getUserPictureRespond", new Class[] { int.class,
							byte[].class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "UserInfo-getUserPicture-NoSuchMethod-"
					+ e.toString());
		}
	}

	/**
	 * get user picture response
	 * 
	 * @param request_id
	 * @param picture
	 */
	public void getUserPictureRespond(int request_id, byte[] picture) {
		if (picture != null) {
			this.picture = picture;
			initGUIControls();
		}
	}

	/**
	 * create managers
	 */
	private void createManagers() {
		UM = new UserManager(this);
	}

	/**
	 * init controls for gui
	 */
	private void initGUIControls() {
		// title
		ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
		// Every reply calls this method again, so these listeners and texts are set afresh each
		// time, with each setter replacing the previous value.
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleBack = (TextView) findViewById(R.id.title_back);
		titleBack.setText(getString(R.string.title_user_info));

		// name, last seen, status
		TextView contactName = (TextView) findViewById(R.id.contact_name);
		contactName.setText(name);

		TextView contactLastSeen = (TextView) findViewById(R.id.contact_last_seen);
		// Before the last-login reply arrives the field is null, so the view gets null text and
		// shows blank. Afterwards it shows Timestamp.toString, in the form yyyy-mm-dd
		// hh:mm:ss.fffffffff.
		String lastLoginStr = null;
		if (last_login != null) {
			lastLoginStr = last_login.toString();
		}
		contactLastSeen.setText(lastLoginStr);

		TextView contactStatus = (TextView) findViewById(R.id.contact_status);

		// A missing status is shown as the fixed text. So is any status containing the substring
		// null, for example the text null itself.
		if (status != null && !status.contains("null")) {
			contactStatus.setText(status);
			Log.e("status", "status-not null-" + status);
		} else {
			contactStatus.setText("no status set");
			Log.e("status", "status-" + status);
		}

		TextView contactPhone = (TextView) findViewById(R.id.contact_phone);
		// A plus sign is put before the phone extra here and in the dial URI below.
		contactPhone.setText("+" + phone);

		// call button
		LinearLayout callBtn = (LinearLayout) findViewById(R.id.call_btn);
		callBtn.setClickable(true);
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri telUri = Uri.parse("tel:+" + phone);
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
				startActivity(intent);
			}
		});

		// user img
		ImageButton userImg = (ImageButton) findViewById(R.id.user_img);
		// set the picture both as user image and as title image
		ImageView titleImg = (ImageView) findViewById(R.id.img);
		// Either view may be absent from the layout, hence the null checks; the same picture bytes
		// go to both.
		if (userImg != null) {
			Bitmaps.setImage(userImg, picture);
		}
		if (titleImg != null) {
			Bitmaps.setImage(titleImg, picture);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onEventFailed(int request_id, Object response) {

	}

	@Override
	public void onEventCompleted(int request_id, Object response) {
		try {
			// Removing the entry means a second completion with the same id finds nothing and is
			// logged as an error.
			Method method = method_map.remove(request_id);
			if (method != null) {
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id="
						+ request_id);

				// The response type must fit the registered parameter type: String for name and
				// status, Timestamp for last login, byte[] for the picture. A mismatch throws
				// IllegalArgumentException, which is only logged.
				method.invoke(this, request_id, response);
			} else {
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id="
						+ request_id + " On UserInfo");
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}
	}
}
