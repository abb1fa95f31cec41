/*
 * Robolectric tests of the owner's status screen and a contact's info screen, run against the test
 * server. The ask helper sends a raw request as any phone through MainScreenTest, so a test can
 * set up another user's server state and read back the owner's. Because answers arrive
 * asynchronously, each check polls with TestServer.waitFor until the screen or the server shows
 * the expected value. Native graphics mode makes Bitmap compress and decode produce real pixels,
 * so a picture's width can be checked.
 */
package com.mirarix.zbaboIM.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.users.StatusActivity;
import com.mirarix.zbaboIM.gui.users.UserInfo;
import com.mirarix.zbaboIM.main.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The owner's status screen and a contact's info screen, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserScreensTest {
	Context ctx = RuntimeEnvironment.getApplication();

	String ask(String phone, String type, String name, String json) {
		// The last argument is a file to upload; here it is always null.
		return MainScreenTest.ask(ctx, phone, type, name, json, null);
	}

	String statusOnServer(String phone) {
		// Returns the server's raw answer, which tests compare as exact JSON such as
		// {"status":"Busy"}.
		return ask(phone, "HANDLE_USERS", "GET_USER_STATUS", "{\"phone\":\"" + phone + "\"}");
	}

	@Test
	public void statusScreenFetchesAndSetsPresetOrTyped() {
		MainScreenTest.owner(ctx, "972501000901"); // a new owner: no status set yet
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		TextView current = status.findViewById(R.id.current_status);
		// Polls until the screen's fetch has answered and filled the current status.
		TestServer.waitFor(() -> current.getText().length() > 0);
		assertFalse(status.isFinishing());

		// Item 1 of the preset list is "Busy"; the label changes at once, and the server value is
		// polled for afterwards.
		shadowOf((ListView) status.findViewById(R.id.status_listview)).performItemClick(1);
		assertEquals("Busy", current.getText().toString());
		TestServer.waitFor(() -> statusOnServer("972501000901").equals("{\"status\":\"Busy\"}"));

		status.findViewById(R.id.status_pen_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// The pen dialog opens filled with the current status.
		assertEquals("Busy", input.getText().toString());
		input.setText("Coding");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> statusOnServer("972501000901").equals("{\"status\":\"Coding\"}"));
		// A second StatusActivity must fetch the typed status back from the server.
		TextView fetched = Robolectric.buildActivity(StatusActivity.class).setup().get().findViewById(R.id.current_status);
		TestServer.waitFor(() -> fetched.getText().toString().equals("Coding"));
	}

	@Test
	public void userInfoShowsServerAnswersAndDials() throws Exception {
		UserManager UM = MainScreenTest.owner(ctx, "972501001001");
		TestServer.register("972501001002");
		ask("972501001002", "HANDLE_USERS", "SET_USER_NAME", "{\"name\":\"Bobby\"}");
		ask("972501001002", "HANDLE_USERS", "SET_USER_STATUS", "{\"status\":\"Hiking\"}");
		File png = new File(ctx.getCacheDir(), "bob.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The upload answers "1"; the 8x8 PNG is what the info screen must later show.
		assertEquals("1", MainScreenTest.ask(ctx, "972501001002", "HANDLE_FILES", "SET_USER_PICTURE", "{\"filename\":\"bob.png\"}", png.getPath()));
		int bob = UM.addUser("Bob", null, "972501001002", null, true);
		UM.setUserPhone(bob, "+972 50-100-1002"); // a phone in its written form is still Bob's
		// After the stored phone is rewritten as "+972 50-100-1002", adding the same digits again
		// must return Bob's existing id.
		assertEquals(bob, UM.addUser("Bob", null, "972501001002", null, true));

		// What the chat list's "View contact" puts.
		Intent intent = new Intent(ctx, UserInfo.class).putExtra("user_id", bob).putExtra("phone", "972501001002");
		UserInfo info = Robolectric.buildActivity(UserInfo.class, intent).setup().get();
		ImageButton picture = info.findViewById(R.id.user_img);
		TextView name = info.findViewById(R.id.contact_name), status = info.findViewById(R.id.contact_status);
		TextView last_seen = info.findViewById(R.id.contact_last_seen);
		// The waitFor covers all four server answers, ending with the picture decoded at 8 pixels
		// wide.
		TestServer.waitFor(() -> name.getText().toString().equals("Bobby") && status.getText().toString().equals("Hiking")
				&& last_seen.getText().length() > 0 && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 8);
		// Last seen must begin with a date and time in yyyy-MM-dd HH:mm:ss form.
		assertTrue(last_seen.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
		assertEquals("+972501001002", ((TextView) info.findViewById(R.id.contact_phone)).getText().toString());

		info.findViewById(R.id.call_btn).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call button dials the shown phone, with its plus sign, as a tel: uri.
		assertEquals("tel:+972501001002", dial.getDataString());
	}

	/** A lookup that the server can't answer (-1) reaches its screen once, with null. */
	@Test
	public void unansweredLookupsReportNullOnce() {
		UserManager UM = MainScreenTest.owner(ctx, "972501001101");
		// The final false is passed for a user the server doesn't know.
		int ghost = UM.addUser("Ghost", null, "972501001102", null, false); // unknown to the server
		Map<Integer, List<Object>> heard = new HashMap<Integer, List<Object>>();
		UIEventListener listener = new UIEventListener() {
			// Every delivery is appended per request id, so a repeated answer shows up as a list
			// longer than one.
			public void onEventCompleted(int request_id, Object data) { heard.computeIfAbsent(request_id, k -> new ArrayList<Object>()).add(data); }
			public void onEventFailed(int request_id, Object data) {}
		};
		int picture = UM.getUserPicture(listener, ghost);
		// The picture request is completed by hand with "-1", without going through the server.
		UM.onEventCompleted(picture, "-1"); // what ServerDB hands on when the server can't be reached
		List<Integer> ids = Arrays.asList(picture, UM.getUserName(listener, ghost), UM.getUserStatus(listener, ghost),
				UM.getUserLastLogin(listener, "972501001102"), UM.getRegId(listener), UM.getDailyUpdate(listener),
				UM.getCountryCode(listener, "425", "il"));
		TestServer.waitFor(() -> heard.keySet().containsAll(ids));
		// Each request must have been heard exactly once, and with null.
		for (int id : ids)
			assertEquals(Collections.singletonList(null), heard.get(id));
	}
}
