/*
 * Lets the device owner pick or type a status message, then pushes it through UserManager. On
 * creation it builds the custom title bar, a UserManager and the views, and then asks for the
 * owner's current status. That answer comes back asynchronously through onEventCompleted, which
 * looks up the reply method filed under that request id in method_map and calls it by reflection.
 * Choosing a row from the fixed status list or confirming the edit dialog both show the new text
 * at once and send it with setUserStatus.
 */
package com.mirarix.zbaboIM.gui.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class StatusActivity extends Activity implements UIEventListener {
	private ListView status_listview;
	private ImageButton status_pen_btn;
	private TextView current_status;

	private static final String LOG_CAT_TAG = "Zbabo";

	/**
	 * Id passed to getUserStatus to ask for the owner's own status; UserProfile uses the same
	 * value 1 as its owner id.
	 */
	private static final int OWNER_ID = 1;

	// managers
	private UserManager UM;

	// request id -> response callback
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTitle must run first because it requests the custom title and sets the content view,
		// and initGUIControls looks up views that only exist once that layout is set.
		setTitle();
		createManagers();
		initGUIControls();
	}

	private void setTitle() {
		// Window features have to be requested before setContentView or the platform throws, so
		// this line comes before the layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_status); // show the layout
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_back); // set the titlebar to the custom layout.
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
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title_back = (TextView) findViewById(R.id.title_back);
		title_back.setText(getString(R.string.title_status));

		// for the status list view
		final String[] statusArr = { getString(R.string.status_available),
				getString(R.string.status_busy),
				getString(R.string.status_at_school),
				getString(R.string.status_at_movies),
				getString(R.string.status_at_work),
				getString(R.string.status_low_bat),
				getString(R.string.status_cant_talk),
				getString(R.string.status_only),
				getString(R.string.status_meeting),
				getString(R.string.status_gym),
				getString(R.string.status_sleep),
				getString(R.string.status_urgent) };

		// The array is copied into an ArrayList so the click handler can read the chosen text by
		// adapter position; for example, position 1 gives the busy string.
		final ArrayList<String> statusList = new ArrayList<String>(
				Arrays.asList(statusArr));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.row_simple, statusList);
		status_listview = (ListView) findViewById(R.id.status_listview);
		status_listview.setAdapter(adapter);

		status_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The label shown in the list is the value stored. current_status is already
				// assigned by the time any click can arrive, because clicks only come after
				// initGUIControls returns.
				String status = statusList.get(position);
				current_status.setText(status);
				UM.setUserStatus(status);

			}

		});

		// status input pen btn
		status_pen_btn = (ImageButton) findViewById(R.id.status_pen_btn);
		status_pen_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputBox("Status", "Enter Status");
			}
		});

		// current status
		current_status = (TextView) findViewById(R.id.current_status);

		// get owner's status
		getStatus();

	}

	/**
	 * get status
	 */
	private void getStatus() {
		// The request is sent first, and getStatusRespond is then filed under the returned id.
		// getMethod only finds public methods, which is why the reply method is public. If the
		// lookup fails, only a log line is written and the reply is later reported as unmatched in
		// onEventCompleted.
		int request_id = UM.getUserStatus(this, OWNER_ID);
		try {
			method_map
					.put(request_id, StatusActivity.class.getMethod(
							"getStatusRespond", new Class[] { int.class,
									String.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "StatusActivity-GetStatus-NoSuchMethod-"
					+ e.toString());
		}
	}

	/**
	 * get status response
	 * 
	 * @param request_id
	 * @param status
	 */
	public void getStatusRespond(int request_id, String status) {
		// A null status is taken as a failed server round trip: the user is told with a toast and
		// the screen closes instead of showing an empty status.
		if (status != null) {
			current_status.setText(status);
		} else {
			Log.e(LOG_CAT_TAG,
					"StatusActivity-initGUIControls-Could not connect to server");
			MyToast.show(this, R.drawable.main_logo,
					getString(R.string.err_connect), Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * input box
	 * 
	 * @param title
	 * @param message
	 */
	private void inputBox(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(message);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// The dialog starts from the status on screen, so the user edits it rather than retyping
		// it.
		input.setText(current_status.getText());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Any text, including an empty one, is accepted and sent as the new status.
				String value = input.getText().toString();
				current_status.setText(value);
				UM.setUserStatus(value);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives the screen an empty options menu.
		return true;
	}

	@Override
	public void onEventFailed(int request_id, Object response) {

	}

	@Override
	public void onEventCompleted(int request_id, Object response) {
		try {
			// Using remove rather than get means each request id is dispatched at most once, and
			// the map does not keep finished entries.
			Method method = method_map.remove(request_id);
			if (method != null) {
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id="
						+ request_id);

				// The response Object is passed as the second argument. If its runtime type does
				// not fit the registered signature (String for getStatusRespond), invoke throws
				// IllegalArgumentException, which is only logged below.
				method.invoke(this, request_id, response);
			} else {
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id="
						+ request_id + " On StatusActivity");
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps anything thrown inside the reply method itself.
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}

	}
}
