/*
 * Shows one conversation, with a single user or a group, and sends the owner's text, location,
 * contact and media lines into it. onCreate binds to ZbaboService, builds the managers, reads the
 * intent extras, wires the views and settings, then loads the stored lines or prepares a chat that
 * is stored only when the first line is sent. Each outgoing line is drawn through ChatLineBtns,
 * stored by ChatManager and sent; its request id keys both chat_lines_waiting and method_map, and
 * onEventCompleted later calls the registered method back by reflection. The service reports
 * updates as messages to IncomingMessageHandler, which toggles the typing status or queues line
 * and acknowledgement refreshes on a one-thread executor that hands view changes back to the UI
 * thread.
 */
package com.mirarix.zbaboIM.gui.chatdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.dialogs.MyAlertDialog;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.gui.emoticons.EmoticonsItemClick;
import com.mirarix.zbaboIM.gui.emoticons.ImageAdapter;
import com.mirarix.zbaboIM.gui.groups.GroupInfo;
import com.mirarix.zbaboIM.gui.record.Recording;
import com.mirarix.zbaboIM.gui.users.UserInfo;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ChatDialogActivity extends Activity implements View.OnClickListener, ServiceConnection, UIEventListener {
	/**
	 * Settings variables
	 */
	// UI Settings
	private static final int LARGE_FONT_SIZE = 22;
	/**
	 * Point sizes for chat line text; initSettings picks one of these, or LARGE_FONT_SIZE, by
	 * comparing the stored font-size setting with the three font-size strings.
	 */
	private static final int MEDIUM_FONT_SIZE = 18;
	private static final int SMALL_FONT_SIZE = 14;
	// Logging
	private static final String LOGTAG = "Zbabo";
	private static final String LOG_CAT_TAG = "Zbabo";
	// Intent parameters
	private static final String CHAT_ID = "chat_id";
	/**
	 * Keys of the launching intent's extras, read in loadIntentParams; chat_id with is_chats
	 * selects a stored chat, while phone selects a contact whose chat is looked up or prepared.
	 */
	private static final String IS_CHATS = "is_chats";
	private static final String IS_WELCOME = "is_welcome";
	private static final String PHONE = "phone";
	private static final String GROUP_ID = "group_id";
	// Request Codes
	private static final int RECORD_REQUEST_CODE = 105;
	// Folder Names
	private static final String ATTACH_PATH = Environment.getExternalStorageDirectory() + "/Zbabo/Attachments";
	/**
	 * Joins the parts of location and contact lines, so the sent text uses the platform's line
	 * break.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	// File Prefixes
	private static final String APP_PREFIX = "zbabo";
	private static final String JPG_SUFFIX = ".jpg";
	private static final String MP4_SUFFIX = ".mp4";
	private static final String FILE_PREFIX = "file://";
	// Recording result extra
	private static final String FILENAME_EXTRA = "file_name";

	/**
	 * Updates received from the service
	 */
	private static final int GROUP_UPDATE = 323;
	/**
	 * Values carried in arg1 of MSG_SET_INT_VALUE messages; IncomingMessageHandler acts on the
	 * lines, acknowledgement and two live-typing kinds, and the other kinds pass through its
	 * switch with no effect.
	 */
	private static final int LINES_UPDATE = 324;
	private static final int FILE_UPDATE = 325;
	private static final int ACK_UPDATE = 326;
	private static final int USER_UPDATE = 327;
	private static final int LIVE_TYPE_UPDATE = 328;
	private static final int STOP_LIVE_TYPE_UPDATE = 329;

	// Owner Id
	private static final int OWNER_ID = 1;

	// File Extentions
	private static final CharSequence EXT_JPG = "jpg";
	/**
	 * Compared by substring with a line's file extension in setChatLineImg to choose an image,
	 * video or audio picture for the line.
	 */
	private static final CharSequence EXT_JPEG = "jpeg";
	private static final CharSequence EXT_PNG = "png";
	private static final CharSequence EXT_MP4 = "mp4";
	private static final CharSequence EXT_3GP = "3gp";

	/**
	 * Managers
	 */
	ChatManager CHM;
	SettingManager SM;
	UserManager UM;
	ContactManager COM;

	/**
	 * ChatDialog Buttons and Bars
	 */
	// Chat attach and send buttons
	ImageButton send_btn, attach_btn;
	// User-Group Info
	LinearLayout profile_btn;
	TextView chat_title;
	ImageButton chat_picture;
	TextView chat_status;
	// Dialogs
	Dialog attach_dialog;
	// Chat buttons
	LinearLayout chat_btn_layout;
	/**
	 * Owns the chat line buttons inside chat_btn_layout; every displayed line, whether loaded,
	 * received or sent, is added through it with the current locale and font_size.
	 */
	ChatLineBtns CLB;
	// Scroll view
	ScrollView chat_scrollview;
	// Chat Text line
	EditText line_text;

	Button audio_record_btn, audio_cancel_btn;
	Dialog audio_dialog;

	/**
	 * Attachments
	 */
	Attachments attach = new Attachments();

	/**
	 * Chat Status variables
	 */
	// ChatID
	int chat_id;
	boolean is_chats;
	boolean is_welcome;
	String name;
	/**
	 * The contact's phone: taken from the intent, or for a stored one-to-one chat from its
	 * participants; it is sent with the live-typing state and matched against live-typing updates.
	 */
	private String phone;
	String group_id;
	/**
	 * False only between initNewChat and the first inserted line; createNewChat stores a chat only
	 * while it is false.
	 */
	boolean chat_exists;
	boolean is_group;
	/**
	 * User ids in the chat, from ChatManager for a stored chat, or only the contact's id for a new
	 * one.
	 */
	List<Integer> participants;
	private String status;
	private Timestamp last_login;
	byte[] picture;
	/**
	 * Ids of the owner's lines the other side has not seen yet; ids are added when lines are
	 * loaded or sent and removed by checkUnseenLines once ChatManager reports them seen. Iteration
	 * over it is done inside its own lock.
	 */
	List<Integer> unseen_line_ids = Collections.synchronizedList(new ArrayList<Integer>());
	ChatDialogActivity activity;
	int font_size;
	boolean enter_is_send;
	Locale locale;
	/**
	 * True after onCreate and onResume, false after onPause and in onDestroy.
	 */
	boolean dialog_on;

	/**
	 * Time of the latest edit, written by the TextWatcher's beforeTextChanged and read by the
	 * timer tasks that decide whether typing has stopped.
	 */
	private Date lastTypeTime;
	private boolean live_type_active;
	private long mili_live_type;

	/**
	 * File path chosen before the camera is launched for a photo or video; addCapturePicture and
	 * addCaptureVideo take the file from here and do not use the returned intent.
	 */
	String captured_temp_filename;

	// SERVICE
	LocalActivityManager mlam;

	/**
	 * Lines whose send is still pending, keyed by the request id ChatManager returned;
	 * sendChatLineRespond takes the line out again to resend it when the send failed.
	 */
	ConcurrentHashMap<Integer, ChatLine> chat_lines_waiting;
	boolean mIsBound;
	private Messenger mServiceMessenger = null;
	/**
	 * Given to the service as replyTo, so its updates reach IncomingMessageHandler; that handler
	 * is built with the no-argument Handler constructor and so runs on the looper of the thread
	 * that creates the activity.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));
	/**
	 * The activity itself receives the connect and disconnect callbacks of the ZbaboService
	 * binding.
	 */
	private ServiceConnection mConnection = this;
	/**
	 * Runs the lines and acknowledgement updates one after another on one thread, which ends
	 * after a minute idle.
	 */
	private final ExecutorService executors = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	String json_requester_info;

	/**
	 * GUI Variables
	 */
	// Emoticon Grid
	GridView emoticon_grid;
	boolean is_emoticon;
	boolean is_soft_keyboard;
	boolean is_activating_emoticons;

	public ChatDialogActivity() {
		captured_temp_filename = null;
		locale = Locale.ENGLISH;
		activity = this;
		lastTypeTime = null;
		live_type_active = false;
		// One second without edits ends live typing; the same value is the timer delay and the
		// quiet window checked by each timer task.
		mili_live_type = 1 * 1000;
		chat_lines_waiting = new ConcurrentHashMap<Integer, ChatLine>();
		is_emoticon = false;
		is_soft_keyboard = false;
		is_activating_emoticons = false;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Called by IncomingMessageHandler on live-typing updates to show or clear the typing hint
	 * under the title.
	 */
	public void setStatusTyping(boolean is_typing) {
		if (is_typing) {
			chat_status.setText("Typing...");
		} else {
			chat_status.setText("");
		}
	}

	/**
	 * Displays Custom Title bar
	 */
	private void initTitle() {
		// Window features must be requested before content is set, so the custom title is
		// requested first, then the content view set, then the title layout installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		View parentLayout = getLayoutInflater().inflate(R.layout.activity_chat_dialog, null);

		activity.setContentView(parentLayout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_chat_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOGTAG, "ChatDialogActivity-onCreate");
		super.onCreate(savedInstanceState);
		initTitle();

		// Binding only starts here; the service messenger arrives later in onServiceConnected, so
		// service updates can reach this screen only after that.
		doBindService();

		// Managers come before the GUI and chat setup: ChatLineBtns is built with CHM,
		// initSettings reads SM, and initChat uses UM and CHM. Settings are loaded before the chat
		// because the line buttons use font_size.
		createManagers();

		// 1.Intent Params
		loadIntentParams();

		// 2.GUI items
		initGUIControls();

		// 3.Settings
		initSettings();

		// 4.Get Chat Lines
		initChat();

		// 5.GUI Independent
		Handler h = new Handler();
		// Posted rather than run inline, so the keyboard, Enter and typing listeners are set up on
		// the main looper after onCreate returns.
		h.post(new GUIRunnable(this));

		// 6.Dialog is showing
		dialog_on = true;
	}

	/**
	 * One handler for the title bar, the bottom bar, the menu dots and the attachment dialog's
	 * buttons, chosen by view id; attachBtnClick routes the dialog's buttons here too.
	 */
	public void onClick(View v) {
		Log.d(LOGTAG, "ChatDialogActivity-onClick");
		switch (v.getId()) {
			// Smiley Button
			case R.id.smilie_btn:
				smilieBtnClick();
				break;
			// Send Button
			case R.id.send_btn:
				sendBtnClick();
				break;
			// User - Group Profile
			case R.id.profile_btn:
				profileBtnClick();
				break;
			// Attachments button
			case R.id.attach_btn:
				attachBtnClick();
				break;
			// Add From Gallery
			case R.id.add_gallery_btn:
				addGalleryBtnClick();
				break;
			// Add From Capture
			case R.id.add_image_btn:
				addImageBtnClick();
				break;
			// Add Video
			case R.id.add_video_btn:
				addVideoBtnClick();
				break;
			// Add Audio
			case R.id.add_audio_btn:
				addAudioBtnClick();
				break;
			// Add Location
			case R.id.add_location_btn:
				addLocationBtnClick();
				break;
			// Add Contact
			case R.id.add_contact_btn:
				addContactBtnClick();
				break;
			case R.id.setting_dots:
				openContextMenu(findViewById(R.id.setting_dots));
				break;
		}
	}

	private void chatPictureClick() {
		File temp_picture_file;
		try {
			temp_picture_file = Attachments.createNewFile(ATTACH_PATH, APP_PREFIX, JPG_SUFFIX);
		} catch (Exception e) {
			Log.e(LOGTAG, "ChatDialogActivity-ChatPictureClick-ErrorCreatingFile-" + e.toString());
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			return;
		}
		if (temp_picture_file == null) {
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
		} else {
			try {
				FileUtils.writeByteArrayToFile(temp_picture_file, picture);

				Attachments.openPicture(this, temp_picture_file.getAbsolutePath());
			} catch (IOException e) {
				Log.e(LOGTAG, "ChatDialogActivity-ChatPictureClick-ErrorWritingToFile-" + e.toString());
				MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Toggles the emoticon grid according to is_emoticon. Before opening it, the soft keyboard is
	 * hidden and the UI thread pauses 300 ms before the grid is made visible.
	 */
	private void smilieBtnClick() {
		if (is_emoticon) {
			Log.d(LOGTAG, "Emoticons-close");
			hideEmoticonKeyboard();
		} else {
			Log.d(LOGTAG, "Emoticons-open");
			hideSoftKeyboard(activity);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			showEmoticonKeyboard();
		}
	}

	/**
	 * Text made only of whitespace is not sent. The field is cleared after the line is inserted,
	 * and clearing it also goes through the TextWatcher that GUIRunnable installs.
	 */
	private void sendBtnClick() {
		Log.d(LOGTAG, "ChatDialogActivity-sendBtnClick-Phone:" + phone + ",group_id:" + group_id + ",chat_id:" + chat_id);
		String line = line_text.getText().toString();
		if (!line.trim().equals("")) {
			insertUserChatLine(null, line, false);
			line_text.setText("");
			scrollToEnd();
		}
	}

	/**
	 * A group opens GroupInfo with the chat and group ids; a one-to-one chat opens the contact's
	 * UserInfo instead.
	 */
	private void profileBtnClick() {
		// Group
		if (is_group) {
			Intent group_info_intent = new Intent(this, GroupInfo.class);
			group_info_intent.putExtra("chat_id", chat_id);
			group_info_intent.putExtra("group_id", group_id);
			startActivity(group_info_intent);
		} else
			// User
			openUserInfo();
	}

	/**
	 * A new dialog is built on every tap and kept in attach_dialog; each add handler dismisses
	 * that field, so it must refer to the dialog currently showing.
	 */
	private void attachBtnClick() {
		attach_dialog = new Dialog(this);
		attach_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		attach_dialog.setContentView(getLayoutInflater().inflate(R.layout.attachments_layout, null));
		Button add_gallery_btn = (Button) attach_dialog.findViewById(R.id.add_gallery_btn);
		Button add_image_btn = (Button) attach_dialog.findViewById(R.id.add_image_btn);
		Button add_video_btn = (Button) attach_dialog.findViewById(R.id.add_video_btn);
		Button add_audio_btn = (Button) attach_dialog.findViewById(R.id.add_audio_btn);
		Button add_location_btn = (Button) attach_dialog.findViewById(R.id.add_location_btn);
		Button add_contact_btn = (Button) attach_dialog.findViewById(R.id.add_contact_btn);
		add_gallery_btn.setOnClickListener(this);
		add_image_btn.setOnClickListener(this);
		add_video_btn.setOnClickListener(this);
		add_audio_btn.setOnClickListener(this);
		add_location_btn.setOnClickListener(this);
		add_contact_btn.setOnClickListener(this);
		attach_dialog.show();
	}

	private void addGalleryBtnClick() {
		attach.getPictureFromGallery(this, getString(R.string.title_select_picture));
		attach_dialog.dismiss();
	}

	/**
	 * The target jpg name under ATTACH_PATH is made first and kept in captured_temp_filename for
	 * onActivityResult. If it cannot be made, a toast is shown, the camera is not started and the
	 * attachment dialog stays open.
	 */
	private void addImageBtnClick() {
		captured_temp_filename = null;
		try {
			captured_temp_filename = Attachments.createNewFilename(ATTACH_PATH, APP_PREFIX, JPG_SUFFIX);
		} catch (Exception e) {
			Log.e(LOGTAG, "ChatDialogActivity-addImageBtnClick-ErrorCreatingJpgFile-" + e.toString());
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			return;
		}
		if (captured_temp_filename == null) {
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
		} else {
			attach.takePicture(this, captured_temp_filename);
			attach_dialog.dismiss();
		}
	}

	/**
	 * Same flow as addImageBtnClick, with an mp4 name and video capture.
	 */
	private void addVideoBtnClick() {
		captured_temp_filename = null;
		try {
			captured_temp_filename = Attachments.createNewFilename(ATTACH_PATH, APP_PREFIX, MP4_SUFFIX);
		} catch (Exception e) {
			Log.e(LOGTAG, "ChatDialogActivity-addVideoBtnClick-ErrorCreatingMp4File-" + e.toString());
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			return;
		}
		if (captured_temp_filename == null) {
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_create_file), Toast.LENGTH_SHORT);
		} else {
			attach.takeVideo(this, captured_temp_filename);
			attach_dialog.dismiss();
		}
	}

	/**
	 * Recording answers through onActivityResult under RECORD_REQUEST_CODE, with the recorded
	 * file's name in FILENAME_EXTRA.
	 */
	private void addAudioBtnClick() {
		Intent intent = new Intent(this, Recording.class);
		startActivityForResult(intent, RECORD_REQUEST_CODE);
		attach_dialog.dismiss();
	}

	/**
	 * getGPS returns {0, 0} when no location is known, so both coordinates must be non-zero. The
	 * first geocoder result becomes a text line: its address lines, then locality, postal code and
	 * country, each present part followed by a line break except the country. No result sends
	 * nothing, and a geocoder error shows a toast. The attachment dialog is dismissed only when
	 * coordinates were found.
	 */
	private void addLocationBtnClick() {
		double[] location = getGPS();
		double latitude = location[0];
		double longitude = location[1];
		if ((latitude != 0) && (longitude != 0)) {
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				StringBuilder sb = new StringBuilder();
				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					// getMaxAddressLineIndex is the last valid index, so the loop includes it;
					// with no address lines it is -1 and the loop does not run.
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						String address_line = address.getAddressLine(i);
						if (address_line != null)
							sb.append(address_line).append(LINE_SEPARATOR);
					}

					String locality = address.getLocality();
					String postal_code = address.getPostalCode();
					String country_name = address.getCountryName();
					if (locality != null)
						sb.append(locality).append(LINE_SEPARATOR);
					if (postal_code != null)
						sb.append(postal_code).append(LINE_SEPARATOR);
					if (country_name != null)
						sb.append(country_name);

					insertUserChatLine(null, sb.toString(), false);
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "ChatDialogActivity-addLocationBtnClick-" + e.toString());
				MyToast.show(this, R.drawable.main_logo, getString(R.string.location_error), Toast.LENGTH_LONG);
			}
			attach_dialog.dismiss();
		} else
			MyToast.show(this, R.drawable.main_logo, getString(R.string.location_error), Toast.LENGTH_LONG);

	}

	private void addContactBtnClick() {
		attach.pickContact(this);
		attach_dialog.dismiss();
	}

	/**
	 * Initiates all GUI controls
	 */
	@SuppressLint("NewApi")
	private void initGUIControls() {
		Log.d(LOGTAG, "ChatDialogActivity-initGUIControls");
		// 1.Back Icon
		ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 2.Attach Icon
		attach_btn = (ImageButton) findViewById(R.id.attach_btn);
		attach_btn.setClickable(true);
		attach_btn.setOnClickListener(activity);

		// 2.5 STATUS
		chat_status = (TextView) findViewById(R.id.chat_status);
		chat_status.setText("");

		// 3.Profile Button
		profile_btn = (LinearLayout) findViewById(R.id.profile_btn);
		profile_btn.setClickable(true);
		profile_btn.setOnClickListener(activity);

		chat_title = (TextView) findViewById(R.id.chat_title);
		chat_picture = (ImageButton) findViewById(R.id.chat_picture);
		// 4.Chat Buttons
		chat_btn_layout = (LinearLayout) findViewById(R.id.chat_btn_layout);
		// ChatLineBtns is given CHM, which createManagers must already have built.
		CLB = new ChatLineBtns(activity, chat_btn_layout, CHM);

		// 5.Scroll View
		chat_scrollview = (ScrollView) findViewById(R.id.chat_scrollview);
		scrollToEnd();

		// 6.Text Line
		line_text = (EditText) findViewById(R.id.line_text);

		/**
		 * GUI BOTTOM BAR
		 */
		ImageButton smilie_btn = (ImageButton) findViewById(R.id.smilie_btn);
		smilie_btn.setOnClickListener(activity);
		// 7.Send Button
		send_btn = (ImageButton) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(activity);

		final View activityRootView = findViewById(R.id.chat_dialog_root);
		ViewTreeObserver vto = activityRootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Root view height minus this layout's height; for example 1920 and 1100 give 820,
				// above 100, so the chat is scrolled to its last line while the keyboard takes
				// space.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) { // if more than 100 pixels, its
										// probably a keyboard...
					scrollToEnd();
				}
			}
		});

		ImageAdapter ia = new ImageAdapter(activity);
		if (ia.getCount() > 0) {
			Log.d(LOGTAG, "ChatDialogActivity-ImageAdapter-count-" + ia.getCount());
		}
		this.emoticon_grid = (GridView) findViewById(R.id.emoticon_grid);
		emoticon_grid.setAdapter(ia);
		// Picking an emoticon writes into line_text through EmoticonsItemClick. The grid starts
		// visible here, and GUIRunnable hides it once onCreate has finished.
		emoticon_grid.setOnItemClickListener(new EmoticonsItemClick(activity, line_text));

		emoticon_grid.setVisibility(View.VISIBLE);

		/**
		 * HIDDEN MENU BUTTON
		 */
		ImageButton setting_dots = (ImageButton) findViewById(R.id.setting_dots);
		// Devices from API 14 on without a hardware menu key get the dots button, which opens the
		// same group or user menu as a context menu; other devices keep it hidden and use the
		// options menu.
		setting_dots.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewConfiguration vc = ViewConfiguration.get(this);
			if (!vc.hasPermanentMenuKey()) {
				setting_dots.setVisibility(View.VISIBLE);
				setting_dots.setOnClickListener(this);
				registerForContextMenu(setting_dots);
			}
		}
	}

	/**
	 * Reads the parameters passed with the intent
	 */
	private void loadIntentParams() {
		// group_id is not read from the intent; initExistingChat takes it from ChatManager.
		Log.d(LOGTAG, "ChatDialogActivity-loadIntentParams");
		Bundle dialog_params = getIntent().getExtras();
		chat_id = dialog_params.getInt(CHAT_ID);
		phone = dialog_params.getString(PHONE);
		is_chats = dialog_params.getBoolean(IS_CHATS);
		is_welcome = dialog_params.getBoolean(IS_WELCOME);
	}

	/**
	 * Loads user settings
	 */
	private void initSettings() {
		// font_size keeps its default of 0 when the stored value equals none of the three
		// font-size strings.
		Log.d(LOGTAG, "ChatDialogActivity-initSettings");

		// Enter is send
		enter_is_send = SM.getEnterIsSend();

		// Font Size
		String font_size_str = SM.getFontSize();
		if (font_size_str.equals(getString(R.string.font_size_large)))
			font_size = LARGE_FONT_SIZE;
		else if (font_size_str.equals(getString(R.string.font_size_medium)))
			font_size = MEDIUM_FONT_SIZE;
		else if (font_size_str.equals(getString(R.string.font_size_small)))
			font_size = SMALL_FONT_SIZE;
	}

	/**
	 * Initiate Chat
	 */
	private void initChat() {
		// From the chats list, chat_id must already name a stored chat. From contacts, the phone
		// becomes a user id and then that user's chat id; with no chat yet, initNewChat prepares
		// one that insertUserChatLine stores on the first send. Either way the title then shows
		// name and the title image the chat picture.
		if (is_chats) {
			// Chats
			if (chat_id != -1)
				initExistingChat(chat_id);
			else {
				Log.e(LOGTAG, "ChatDialogActivity-initChat-Error");
				MyToast.show(this, R.drawable.main_logo, getString(R.string.err_load_chat), Toast.LENGTH_LONG);
				finish();
			}
		} else {
			// Contacts
			int user_id = UM.getUserIdByPhone(phone);
			if (user_id != -1) {
				// Use the user
				chat_id = CHM.getChatIdByUserId(user_id);
				if (chat_id != -1) {
					initExistingChat(chat_id);
				} else {
					if (CHM.getGroupId(chat_id) == null)
						initNewChat(user_id);
					else
						Log.e(LOGTAG, "ChatDialogActivity-initChat-Error");
				}
			} else {
				// User Not Found
				MyToast.show(this, R.drawable.main_logo, getString(R.string.err_load_user), Toast.LENGTH_LONG);
				finish();
				Log.e(LOGTAG, "ChatDialogActivity-initChat-Error");
			}
		}
		picture = CHM.getPicture(chat_id);
		chat_title.setText(name);
		Bitmaps.setImage(chat_picture, picture);
		chat_picture.setOnClickListener(this);
	}

	private void getUserName(int user_id) {
		int request_id = UM.getUserName(this, user_id);
		try {
			method_map.put(request_id, ChatDialogActivity.class.getMethod("getUserNameRespond", new Class[] { int.class, String.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOGTAG, "ChatDialogActivity-GetUserName-NoSuchMethod-" + e.toString());
		}
	}

	public void getUserNameRespond(int request_id, String name) {
		if (name != null)
			this.name = name;
	}

	private void getUserLastLogin() {
		int request_id = UM.getUserLastLogin(this, phone);

		try {
			method_map.put(request_id, ChatDialogActivity.class.getMethod("getUserLastLoginRespond", new Class[] { int.class,
					Timestamp.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOGTAG, "ChatDialogActivity-getUserLastLoginRespond-NoSuchMethod-" + e.toString());
		}
	}

	public void getUserLastLoginRespond(int request_id, Timestamp last_login) {
		if (last_login != null)
			this.last_login = last_login;
	}

	private void getUserStatus(int user_id) {
		int request_id = UM.getUserStatus(this, user_id);
		try {
			method_map.put(request_id, ChatDialogActivity.class.getMethod("getUserStatusRespond", new Class[] { int.class, String.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOGTAG, "ChatDialogActivity-getUserStatus-NoSuchMethod-" + e.toString());
		}
	}

	public void getUserStatusRespond(int request_id, String status) {
		if (status != null)
			this.status = status;
	}

	private void getUserPicture(int user_id) {
		int request_id = UM.getUserPicture(this, user_id);
		try {
			method_map.put(request_id, ChatDialogActivity.class.getMethod("getUserPictureRespond", new Class[] { int.class, byte[].class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOGTAG, "ChatDialogActivity-getUserPicture-NoSuchMethod-" + e.toString());
		}
	}

	public void getUserPictureRespond(int request_id, byte[] picture) {
		if (picture != null)
			this.picture = picture;
	}

	/**
	 * Open User Info page
	 */
	private void openUserInfo() {
		// Name and picture come from the local user store for the user with this phone; last_login
		// and status are passed as null extras.
		Timestamp last_login = null;
		String status = null;

		int user_id = UM.getUserIdByPhone(phone);
		Intent user_info_intent = new Intent(this, UserInfo.class);
		String name = UM.getUserLocalName(user_id);
		byte[] picture = UM.getUserLocalPicture(user_id);
		user_info_intent.putExtra("user_id", user_id);
		user_info_intent.putExtra("name", name);
		user_info_intent.putExtra("last_login", last_login);
		user_info_intent.putExtra("status", status);
		user_info_intent.putExtra("phone", phone);
		user_info_intent.putExtra("picture", picture);
		startActivity(user_info_intent);
	}

	/**
	 * Override Activity Result method in order to get events from other
	 * activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "ChatDialogActivity-onActivityResult");
		boolean is_ok = false;
		if (resultCode == RESULT_OK)
			is_ok = true;
		// Each request code maps to one attachment kind, and a non-OK result shows that kind's
		// error toast. A gallery result without a data URI is dropped with no message.
		switch (requestCode) {
			// Gallery
			case Attachments.GALLERY_ACTIVITY_REQUEST_CODE:
				if (is_ok) {
					if (data.getData() != null)
						addGalleryPicture(data);
				} else
					MyToast.show(this, R.drawable.main_logo, getString(R.string.err_gallery), Toast.LENGTH_LONG);
				break;
			// Capture Image
			case Attachments.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (is_ok)
					addCapturePicture(data);
				else
					MyToast.show(this, R.drawable.main_logo, getString(R.string.err_image_capture), Toast.LENGTH_LONG);
				break;
			// Capture Video
			case Attachments.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
				if (is_ok)
					addCaptureVideo(data);
				else
					MyToast.show(this, R.drawable.main_logo, getString(R.string.err_video_capture), Toast.LENGTH_LONG);
				break;
			// Contact
			case Attachments.PICK_CONTACT_REQUEST_CODE:
				if (is_ok)
					addContact(data);
				else
					MyToast.show(this, R.drawable.main_logo, getString(R.string.err_contact), Toast.LENGTH_LONG);
				break;
			case RECORD_REQUEST_CODE:
				if (is_ok)
					addRecording(data);
				else
					MyToast.show(this, R.drawable.main_logo, getString(R.string.err_audio_record), Toast.LENGTH_LONG);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// is_group picks the group or user menu; the dots button's context menu below makes the
		// same choice.
		if (is_group)
			inflater.inflate(R.menu.menu_chat_group, menu);
		else
			inflater.inflate(R.menu.menu_chat_user, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (is_group)
			inflater.inflate(R.menu.menu_chat_group, menu);
		else
			inflater.inflate(R.menu.menu_chat_user, menu);
	}

	/**
	 * Shared by the options and context menus. Email sends ChatManager's text summary of this
	 * chat; Call puts a plus sign before the stored phone, so 3312345 is dialed as +3312345.
	 */
	private void menuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.group_info_profile:
				groupInfoProfileClick();
				break;
			case R.id.clear_conversation:
				clearConversationClick();
				break;
			case R.id.email_conversation:
				String conversations = CHM.getChatSummary(chat_id);
				Attachments email_attach = new Attachments();
				email_attach.sendEmail(this, getString(R.string.title_send_mail), getString(R.string.title_conversations_subject),
						conversations);
				break;
			// Open Contact Information
			case R.id.view_contact:
				openUserInfo();
				break;
			case R.id.call:
				attach.callPhone(this, "+" + this.phone);
				break;
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		menuItemSelected(item);
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Go to Group information activity
	 */
	private void groupInfoProfileClick() {
		Intent group_info_intent = new Intent(this, GroupInfo.class);
		group_info_intent.putExtra("chat_id", chat_id);
		group_info_intent.putExtra("group_id", group_id);
		startActivity(group_info_intent);
	}

	private void clearConversationClick() {
		// Id 1 is the case OkClicked treats as clearing this chat; the work happens only when the
		// confirmation is accepted.
		int dialog_id = 1;
		MyAlertDialog alert_dialog = new MyAlertDialog(this);
		alert_dialog.showDialogOptionsOk(dialog_id, getString(R.string.title_clear_conversations), new OkClicked(dialog_id));

	}

	/**
	 * Creates all managers
	 */
	private void createManagers() {
		// The owner's requester info from UserManager is handed to the chat, contact and setting
		// managers, so UM is created first.
		Log.d(LOGTAG, "ChatDialogActivity-createManagers");
		// User
		UM = new UserManager(this);
		// Owner Info
		String json_requester_info = UM.getOwnerRequesterInfo();
		// Chat
		CHM = new ChatManager(this, json_requester_info);
		// Contact
		COM = new ContactManager(this, json_requester_info);
		SM = new SettingManager(this, json_requester_info);
	}

	/**
	 * Scroll to end of the chat dialog
	 */
	private void scrollToEnd() {
		// Scroll
		if (chat_scrollview != null)
			chat_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
		// Either view can still be null: initGUIControls calls this after chat_scrollview is found
		// but before line_text is.
		if (line_text != null)
			line_text.requestFocus();
	}

	/**
	 * Prepares a chat with a user that has no chat yet
	 * 
	 * @param user_id
	 *            User Id
	 */
	private void initNewChat(int user_id) {
		// Nothing is stored yet; chat_exists false lets createNewChat store the chat with the name
		// and picture read here once the first line is inserted.
		Log.d(LOGTAG, "ChatDialogActivity-loadNewChatToGUI");
		participants = new ArrayList<Integer>();
		participants.add(user_id);
		name = UM.getUserLocalName(user_id);
		picture = UM.getUserLocalPicture(user_id);
		chat_exists = false;
	}

	/**
	 * Creates the chat for the current phone if it does not exist yet
	 */
	private void createNewChat() {
		// Only one-to-one chats are made this way, so group_id is set to empty and is_group to
		// false. The chat is keyed by phone and stamped with the current time, and its returned id
		// replaces -1 in chat_id.
		Log.d(LOGTAG, "ChatDialogActivity-createNewChat");
		group_id = "";
		is_group = false;
		if (!chat_exists) {
			Date date = new Date();
			chat_id = CHM.createNewChatPhone(name, picture, new Timestamp(date.getTime()), phone);
		}
		chat_exists = true;
	}

	/**
	 * Load Existing Chat
	 * 
	 * @param chat_id
	 *            Chat ID
	 */
	private void initExistingChat(int chat_id) {
		// A null group id marks a one-to-one chat, whose phone comes from the first participant
		// other than the owner; for participants [1, 7] it is user 7's phone. Every stored line is
		// drawn, and then the chat's last line is marked read.
		Log.d(LOGTAG, "ChatDialogActivity-initExistingChat");

		if (chat_id != -1) {
			// Set Group ID
			group_id = CHM.getGroupId(chat_id);
			// Name
			name = CHM.getName(chat_id);
			picture = CHM.getPicture(chat_id);
			// Participants
			participants = CHM.getParticipantIdsFromChat(chat_id);

			// Set Phone
			if (group_id == null) {
				// User
				if (participants != null)
					for (int participant : participants) {
						if (participant != OWNER_ID) {
							phone = UM.getUserPhone(participant);
							break;
						}
					}
			} else
				// Group
				is_group = true;
			Log.d(LOGTAG, "ChatDialogActivity-initExistingChat-group_id=" + group_id + ",name=" + name + "phone=" + phone);
			// Chat Lines - sent, received and back
			List<ChatLine> chat_lines = CHM.getAllChatLines(chat_id);

			addChatLinesBtns(chat_lines);

			CHM.setIsLastLineRead(chat_id, true);

			// Marks as Existing Chat
			chat_exists = true;
		}
	}

	/**
	 * Add btns for chat lines
	 * 
	 * @param chat_lines
	 *            Chat lines to add
	 */
	private void addChatLinesBtns(List<ChatLine> chat_lines) {
		// Display buttons
		if (chat_lines != null) {
			for (ChatLine chat_line : chat_lines) {
				if (chat_line != null) {
					// Mark as read
					if (!chat_line.isRead())
						CHM.setChatLineIsRead(chat_line.getLineId(), true);

					boolean is_file = chat_line.isFile();
					// File
					if (is_file)
						setChatLineImg(chat_line);
					else
						chat_line.setImg(null);

					int sender_id = chat_line.getSenderId();

					// Extract name
					String sender_phone = UM.getUserPhone(sender_id);
					String sender_name = UM.getUserLocalName(sender_id);
					if (sender_id != OWNER_ID) {
						if (sender_name != null)
							chat_line.setSenderName(sender_name);
						else
							chat_line.setSenderName(sender_phone);
					}

					// Track own lines not yet seen
					if (sender_id == OWNER_ID) {
						// These ids are checked on each ACK_UPDATE until ChatManager reports them
						// seen, when checkUnseenLines marks their buttons seen.
						if (!chat_line.isSeen())
							unseen_line_ids.add(chat_line.getLineId());
					}
					// The button uses locale and font_size, which initSettings set before initChat
					// ran.
					CLB.addChatLineBtn(chat_line, locale, font_size);
				}
			}
		}
	}

	/**
	 * User chat line insert
	 * 
	 * @param img
	 *            Image
	 * @param line
	 *            Chat line
	 * @param is_file
	 *            Is file
	 */
	private void insertUserChatLine(Bitmap img, String line, boolean is_file) {
		Log.d(LOGTAG, "ChatDialogActivity-insertUserChatLine");
		// -1 means no stored chat yet. The chat is created on the first message, text or
		// attachment, so opening a contact without sending leaves no chat behind.
		if (chat_id == -1) {
			createNewChat();
			Log.d(LOGTAG, "ChatDialogActivity-insertUserChatLine-Creating New Chat");
		}
		// An outgoing line is from the owner, already read on this device, and unseen until the
		// other side acknowledges it.
		int sender_id = OWNER_ID;
		String sender_phone = null;
		boolean is_read = true;
		boolean is_seen = false;
		Log.e(LOGTAG, "millis-" + System.currentTimeMillis());
		// Create ChatLine
		ChatLine chat_line = new ChatLine();
		chat_line.setChatId(chat_id);
		chat_line.setImg(img);
		chat_line.setIsFile(is_file);
		chat_line.setIsRead(is_read);
		chat_line.setIsSeen(is_seen);
		chat_line.setLine(line);
		chat_line.setSenderId(sender_id);
		chat_line.setSenderPhone(sender_phone);
		Date date = new Date();
		Timestamp timestamp = new Timestamp(date.getTime());
		chat_line.setTimestamp(timestamp);
		Log.e(LOGTAG, "millis2-" + System.currentTimeMillis());
		// The line id is predicted as the last stored id plus one, so the UI button carries an id
		// before the database insert. For example, if the last id is 41, the button gets 42. The
		// ids are AUTOINCREMENT, so once the newest line was deleted the database gives another:
		// the id actually returned by addChatLineLocal then replaces the predicted one.
		int last_line_id = CHM.getLastChatLineId() + 1;
		Log.e(LOGTAG, "millis3-" + System.currentTimeMillis());
		chat_line.setLineId(last_line_id);
		Log.e(LOGTAG, "millis4-" + System.currentTimeMillis());
		// To UI
		CLB.addChatLineBtn(chat_line, locale, font_size);
		// To DB
		int line_id = CHM.addChatLineLocal(chat_line);
		if (line_id == -1) {
			// A failed store is tolerated only for the welcome chat
			if (!is_welcome) {
				MyToast.show(this, R.drawable.main_logo, getString(R.string.err_store_line), Toast.LENGTH_LONG);
				finish();
			}
		}
		if (last_line_id != line_id) {
			chat_line.setLineId(line_id);
		}

		Log.e(LOGTAG, "millis5-" + System.currentTimeMillis());

		// Mark last line as read and track it until seen
		CHM.setChatLineIsRead(line_id, true);
		// Tracked so a later ACK_UPDATE can mark this line's button seen.
		unseen_line_ids.add(line_id);

		// Scroll to end
		scrollToEnd();
		// Sending comes last, after the line has the id the database gave it.
		sendChatLine(chat_line);
	}

	/**
	 * The waiting line and the callback method are both stored under the request id ChatManager
	 * returns, the same id onEventCompleted is later called with; sendChatLineRespond then gets
	 * the sent flag as its second argument.
	 */
	private void sendChatLine(ChatLine chat_line) {
		int request_id = CHM.sendChatLine(this, chat_line);
		addChatLineWaiting(request_id, chat_line);
		try {
			method_map.put(request_id, ChatDialogActivity.class.getMethod("sendChatLineRespond", new Class[] { int.class, boolean.class }));
		} catch (NoSuchMethodException e) {
			Log.e(LOGTAG, "ChatDialogActivity-sendChatLineRespond-NoSuchMethod-" + e.toString());
		}
	}

	public void addChatLineWaiting(int request_id, ChatLine chat_line) {
		chat_lines_waiting.put(request_id, chat_line);
	}

	/**
	 * The line is taken from chat_lines_waiting by its request id, where sendChatLine stored it
	 * with addChatLineWaiting. On a failed send, sendChatLine then registers a new request id for
	 * the retry.
	 */
	public void sendChatLineRespond(int request_id, boolean is_sent) {
		ChatLine chat_line = chat_lines_waiting.remove(request_id);
		if (!is_sent) {
			// Resend
			sendChatLine(chat_line);
		}

	}

	/**
	 * Set image as chat line image
	 * 
	 * @param chat_line
	 *            Gets the image from the filename
	 */
	private void setChatLineImg(ChatLine chat_line) {
		// For a file line, the line text is the file path. A picture is set only when that file
		// exists: jpg, jpeg and png load the image, mp4 takes the video bitmap from Attachments
		// and 3gp the audio bitmap; any other file keeps the image the line already had.
		if (chat_line.isFile()) {
			String filename = chat_line.getLine();
			String ext = getFileExtention(filename);
			File file = filename == null ? null : new File(filename);
			if (file != null && file.exists()) {
				// ext is null only when filename is, and then file is null too, so contains is
				// never reached with a null ext.
				if (ext.contains(EXT_JPG) || ext.contains(EXT_JPEG) || ext.contains(EXT_PNG)) {
					chat_line.setImg(attach.getImageBitmap(filename));
				} else if (ext.contains(EXT_MP4)) {
					chat_line.setImg(attach.getVideoBitmap(this, filename));
				} else if (ext.contains(EXT_3GP)) {
					chat_line.setImg(attach.getAudioBitmap(this));
				}
			}
		}
	}

	/**
	 * Extracts suffix
	 * 
	 * @param filename
	 *            Filename
	 * @return File extention
	 */
	private String getFileExtention(String filename) {
		Log.d(LOGTAG, "ChatDialogActivity-getFileExtention");
		String extension;
		if (filename == null)
			extension = null;
		else {
			// lastIndexOf gives -1 when there is no dot, so the whole name is returned; for
			// /x/zbabo12.jpg the result is jpg.
			int dotposition = filename.lastIndexOf(".");
			extension = filename.substring(dotposition + 1, filename.length());
		}
		return extension;
	}

	@Override
	protected void onPause() {
		Log.d(LOGTAG, "ChatDialogActivity-onPause");
		super.onPause();
		dialog_on = false;
	}

	@Override
	protected void onResume() {
		Log.d(LOGTAG, "ChatDialogActivity-onResume");
		super.onResume();
		dialog_on = true;
	}

	/**
	 * Adds a picture picked from the gallery
	 */
	private void addGalleryPicture(Intent data) {
		// The picked image is decoded in full to be the line's picture, while the stored line text
		// is the path found by getRealPath. Any failure is only logged, and then no line is sent.
		try {
			Uri uri = data.getData();
			BitmapFactory.Options options = new BitmapFactory.Options();
			InputStream image_stream = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(image_stream, null, options);
			image_stream.close();
			String image_path = getRealPath(uri);
			insertUserChatLine(bitmap, image_path, true);
		} catch (Exception e) {
			Log.d(LOGTAG, "ChatDialogActivity-onActivityResult - GALLERY_ACTIVITY_REQUEST_CODE - Couldn't Load Image" + e.toString());
		}
	}

	/**
	 * Resolves the file path of a content uri
	 */
	public String getRealPath(Uri uri) {
		// Asks the content provider for the _data column of the first row, with managedQuery tying
		// the cursor to the activity's lifecycle. A null cursor falls back to the URI's own path,
		// and a null URI gives null.
		String path = null;
		if (uri != null) {
			String[] projection = { "_data" };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else
				path = uri.getPath();
		}
		return path;
	}

	private void addCapturePicture(Intent data) {
		// The camera was given captured_temp_filename in addImageBtnClick, so the returned intent
		// is not used.
		String filename = captured_temp_filename;
		insertUserChatLine(attach.getImageBitmap(filename), filename, true);
	}

	private void addCaptureVideo(Intent data) {
		String filename = captured_temp_filename;
		// Let the media scanner pick up the new video
		MediaScannerConnection.scanFile(this, new String[] { filename }, null, null);
		// Video lines get no bitmap here; setChatLineImg makes one from the mp4 file when the chat
		// is loaded again.
		insertUserChatLine(null, filename, true);
	}

	private void addContact(Intent data) {
		Uri contact_data = data.getData();
		Cursor cursor = getContentResolver().query(contact_data, null, null, null, null);
		// The picked row's display_name and data1 columns become a two-line text line, name then
		// phone; an empty cursor sends nothing.
		if (cursor.moveToFirst()) {
			String contact_name = cursor.getString(cursor.getColumnIndex("display_name"));
			String contact_phone = cursor.getString(cursor.getColumnIndex("data1"));
			insertUserChatLine(null, contact_name + LINE_SEPARATOR + contact_phone, false);
		}
		cursor.close();
	}

	private void addRecording(Intent data) {
		// Recording puts the saved file name under FILENAME_EXTRA; the line uses the audio bitmap
		// as its picture.
		String filename = data.getStringExtra(FILENAME_EXTRA);
		insertUserChatLine(attach.getAudioBitmap(this), filename, true);
	}

	public String getPath(Uri uri) {
		Log.d(LOGTAG, "ChatDialogActivity-getPath");
		String[] projection = { "_data" };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow("_data");
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Gets the last known location
	 * 
	 * @return latitude and longitude, zeros if unknown
	 */
	private double[] getGPS() {
		// Enabled providers are tried from last to first, stopping at the first fix with both
		// coordinates non-zero; for providers [gps, network], network is asked first. Without such
		// a fix, location keeps the last one tried, and a null location gives {0, 0}.
		Log.d(LOGTAG, "ChatDialogActivity-getGPS");
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		Location location = null;
		for (int i = providers.size() - 1; i >= 0; i--) {
			location = lm.getLastKnownLocation(providers.get(i));
			if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
				break;
		}
		double[] gps = new double[2];
		if (location != null) {
			gps[0] = location.getLatitude();
			gps[1] = location.getLongitude();
		}
		return gps;
	}

	// Internal classes

	private class GUIRunnable implements Runnable {
		ChatDialogActivity activity;

		public GUIRunnable(ChatDialogActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the main looper after onCreate. With enter-is-send on, the field is single line
		 * and a key-down of Enter or D-pad center sends the text and consumes the key; other keys
		 * are passed on.
		 */
		public void run() {
			// Enter is send
			boolean enter_is_send = SM.getEnterIsSend();
			if (enter_is_send) {
				// Defines a one-line EditText field
				line_text.setSingleLine(true);
				line_text.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// If the event is a key-down event on the "enter"
						// button
						if ((event.getAction() == KeyEvent.ACTION_DOWN)
								&& ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
							// Perform action on key press
							sendBtnClick();
							return true;
						}
						return false;
					}
				});
			} else
				line_text.setSingleLine(false);
			line_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// is_soft_keyboard follows whether line_text has focus.
					if (hasFocus) {
						is_soft_keyboard = true;
					} else {
						is_soft_keyboard = false;
					}
				}
			});
			line_text.addTextChangedListener(new TextWatcher() {

				// Every text change schedules a new one-shot Timer, each with its own thread,
				// mili_live_type ms later. A task clears live typing only if no change happened
				// within that window since lastTypeTime. For example, with edits at 0 ms and 600
				// ms: the first task fires at 1000 ms, sees 600 + 1000 > 1000 and does nothing.
				// The second fires at 1600 ms and clears it. Each task then ends its Timer's thread.
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Stops live typing once no text changed for mili_live_type
					Timer t = new Timer();
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							Date myRunTime = new Date();
							if (lastTypeTime.getTime() + mili_live_type <= myRunTime.getTime()) {
								if (live_type_active) {
									CHM.unsetLiveTyping(phone);
									live_type_active = false;
								}
							} else {
								Log.d("<tag>", "Canceled");
							}
							t.cancel();
						}
					};

					t.schedule(tt, mili_live_type);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Runs before onTextChanged for the same edit, so lastTypeTime is already
					// updated when that edit's timer task is scheduled; setLiveTyping goes out
					// only at the start of a burst of edits.
					if (live_type_active == false) {
						CHM.setLiveTyping(phone);
						live_type_active = true;
					}
					lastTypeTime = new Date();
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// The screen starts with both the soft keyboard and the emoticon grid hidden, although
			// initGUIControls left the grid visible.
			hideSoftKeyboard(activity);
			hideEmoticonKeyboard();
		}
	}

	private void checkUnseenLines() {
		Log.d(LOGTAG, "ChatDialogActivity-checkUnseenLines");
		// Called on the executor thread, where only the size is checked; the checks and button
		// changes run on the UI thread. Iterating a synchronized list needs its lock held, hence
		// the block.
		if (unseen_line_ids.size() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					synchronized (unseen_line_ids) {
						// Collected separately, the list is not changed while iterating
						List<Integer> items_to_remove = new ArrayList<Integer>();
						for (Integer line_id_item : unseen_line_ids) {
							// Ids ChatManager still reports unseen stay in the list for the next
							// ACK_UPDATE.
							if (CHM.isChatLineSeen(line_id_item)) {
								Log.d(LOGTAG, "ChatDialogActivity-checkUnseenLines-ChatLineSeen-MarkingIt-line_id:" + line_id_item);
								CLB.markLineAsSeen(line_id_item);
								// Remove marked as seen from
								// unseen_line_ids_list
								items_to_remove.add(line_id_item);
							}
						}
						unseen_line_ids.removeAll(items_to_remove);
					}
				}
			});
		}
	}

	/**
	 * ADD BTNS
	 */
	public class AddChatLinesBtnsRunnable implements Runnable {
		List<ChatLine> chat_lines;

		public AddChatLinesBtnsRunnable(List<ChatLine> chat_lines) {
			this.chat_lines = chat_lines;
		}

		/**
		 * Posted by GetLinesRunnable so buttons are added on the UI thread, in the order
		 * ChatManager returned the lines.
		 */
		public void run() {
			Log.d(LOGTAG, "ChatDialogActivity-AddChatLineBtnRunnable");
			for (ChatLine chat_line : this.chat_lines) {
				CLB.addChatLineBtn(chat_line, locale, font_size);
			}
		}
	}

	public class GetAckLinesRunnable implements Runnable {
		public void run() {
			checkUnseenLines();
		}
	}

	public void getAckLinesRunnable() {
		// Acknowledgement updates take their turn with the lines updates. checkUnseenLines then
		// does its work on the UI thread.
		executors.execute(new GetAckLinesRunnable());
	}

	public class GetLinesRunnable implements Runnable {
		public void run() {
			Log.d(LOGTAG, "ChatDialogActivity-GetLinesRunnable-ChatID=" + chat_id + ", group_id=" + CHM.getGroupId(chat_id));
			// Runs on a worker thread. Only lines not yet read are fetched, and an empty list
			// returns early. Buttons are added on the UI thread, and the lines are marked read
			// after that task is posted. A contact's chat that the service made meanwhile is taken up.
			if (chat_id == -1)
				chat_id = CHM.getChatIdByUserId(UM.getUserIdByPhone(phone));
			List<ChatLine> chat_lines = CHM.getUnreadChatLines(chat_id);
			if (chat_lines.size() == 0)
				return;

			// Load files to chatlines - if they arrived
			loadFilesToChatLines(chat_lines);

			// Add lines to UI
			runOnUiThread(new ChatDialogActivity.AddChatLinesBtnsRunnable(chat_lines));

			// Mark lines as read
			markChatLinesRead(chat_lines);
		}

		/**
		 * File lines carry their path as line text; a path gets a picture through setChatLineImg
		 * and a missing one is replaced by the empty-file message. A picture error is only logged
		 * and the line is still shown.
		 */
		private void loadFilesToChatLines(List<ChatLine> chat_lines) {
			for (ChatLine chat_line : chat_lines) {
				if (chat_line.isFile()) {
					if (chat_line != null) {
						String filename = chat_line.getLine();
						try {
							if (filename != null) {
								chat_line.setLine(filename);
								setChatLineImg(chat_line);
							} else {
								chat_line.setLine(getString(R.string.err_empty_file_sent));
							}
						} catch (Exception e) {
							Log.d(LOGTAG, "ChatDialogActivity-GetLinesRunnable - loadFilesToChatLines - File loading error -" + e.toString());
						}
					}
				}
			}
		}

		/**
		 * Marks each fetched line and then the chat's last line read, so the next lines update
		 * does not fetch them again.
		 */
		private void markChatLinesRead(List<ChatLine> chat_lines) {
			for (ChatLine chat_line : chat_lines) {
				CHM.setChatLineIsRead(chat_line.getLineId(), true);
			}
			CHM.setIsLastLineRead(chat_id, true);
		}
	}

	public void getLinesRunnable() {
		// Lines updates run one after another, so a later one fetches only the lines an earlier
		// one left unread.
		executors.execute(new GetLinesRunnable());
	}

	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	public void showSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(line_text, 0);
	}

	public void hideEmoticonKeyboard() {
		// is_emoticon tells smilieBtnClick and onKeyDown whether the grid is showing.
		this.emoticon_grid.setVisibility(View.GONE);
		is_emoticon = false;
		is_activating_emoticons = false;
	}

	public void showEmoticonKeyboard() {
		is_activating_emoticons = true;
		this.emoticon_grid.setVisibility(View.VISIBLE);
		is_emoticon = true;
	}

	/*
	 * SERVICE
	 */

	private void sendMessageToService(int intvaluetosend) {
		if (mIsBound) {
			if (mServiceMessenger != null) {
				try {
					Message msg = Message.obtain(null, ZbaboService.MSG_SET_INT_VALUE, intvaluetosend, 0);
					msg.replyTo = mMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(LOGTAG, "ChatDialogActivity-sendMessageToService-" + e.toString());
				}
			}
		}
	}

	/**
	 * Static, with the activity kept in an explicit field instead of an implicit outer reference.
	 */
	static class IncomingMessageHandler extends Handler { // Handler of incoming
															// messages from
															// the service.
		ChatDialogActivity activity;

		public IncomingMessageHandler(ChatDialogActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Updates arrive as MSG_SET_INT_VALUE. The update kind is in arg1, and an optional phone
			// string is under "str" in the data bundle. MSG_SET_STRING_VALUE is only logged.
			switch (msg.what) {
				case ZbaboService.MSG_SET_INT_VALUE:
					Log.d("Got Int Message", "From Service");
					// what_str is used only by the live-typing cases and can be null for the
					// others.
					String what_str = msg.getData().getString("str");
					int what_update = msg.arg1;
					switch (what_update) {
						case LINES_UPDATE:
							// Both refreshes are queued on the one-thread executor, so this
							// handler returns at once.
							activity.getLinesRunnable();
							break;
						case ACK_UPDATE:
							activity.getAckLinesRunnable();
							break;
						case LIVE_TYPE_UPDATE:
							String phone = activity.getPhone();
							if (phone != null && what_str != null) {
								// Matched by substring: a stored phone 3312345 matches an update
								// for 12345.
								if (activity.getPhone().contains(what_str)) {
									activity.setStatusTyping(true);
								}
							}
							break;
						case STOP_LIVE_TYPE_UPDATE:
							phone = activity.getPhone();
							if (phone != null && what_str != null) {
								if (activity.getPhone().contains(what_str)) {
									activity.setStatusTyping(false);
								}
							}
							break;
					}
					break;
				case ZbaboService.MSG_SET_STRING_VALUE:
					Log.d("Got String Message", "From Service");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void doBindService() {
		Log.d(LOGTAG, "ChatDialogActivity-doBindService");
		try {
			Intent bind_intent = new Intent(this, ZbaboService.class);
			// BIND_AUTO_CREATE starts the service when needed; mServiceMessenger is set only later
			// in onServiceConnected, so it can still be null after this returns.
			bindService(bind_intent, mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		} catch (Exception e) {
			Log.e(LOGTAG, "ChatDialogActivity-doBindService-" + e.toString());
		}
	}

	private void doUnbindService() {
		Log.d(LOGTAG, "ChatDialogActivity-doUnbindService");
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mServiceMessenger != null) {
				try {
					// Sent before unbindService while the messenger is still usable.
					// MSG_REGISTER_CLIENT was sent on connect.
					Message msg = Message.obtain(null, ZbaboService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
					Log.e(LOGTAG, "ChatDialogActivity-doUnbindService-" + e.toString());
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			// Reset so a second call does not unbind again.
			mIsBound = false;
		}
	}

	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.d(LOGTAG, "ChatDialogActivity-onServiceConnected");
		// Registering with replyTo tells the service where to send its update messages.
		mServiceMessenger = new Messenger(service);
		try {
			Message msg = Message.obtain(null, ZbaboService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			mServiceMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e(LOGTAG, "ChatDialogActivity-onServiceConnected-" + e.toString());
			// In this case the service has crashed before we could even do
			// anything with it
		}
	}

	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		Log.d(LOGTAG, "ChatDialogActivity-onServiceDisconnected");
		// With no messenger left, doUnbindService skips the unregister message and only unbinds.
		mServiceMessenger = null;
	}

	@Override
	protected void onDestroy() {
		Log.d(LOGTAG, "ChatDialogActivity-onDestroy");
		super.onDestroy();

		// Throwable is caught so a failed unbind during teardown is only logged.
		try {
			dialog_on = false;
			doUnbindService();

		} catch (Throwable t) {
			Log.e(LOGTAG, "Failed to unbind from the service", t);
		}
	}

	/**
	 * Chat Dialog Emoticons
	 */

	private void initGUIEmoticon() {
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_window, null);
		float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);
	}

	/**
	 * While the emoticon grid shows, any key only hides it and false is returned without the
	 * default handling; otherwise the key goes to Activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (is_emoticon) {
			hideEmoticonKeyboard();
		} else {
			Log.e(LOGTAG, "not anything");

			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	int previousHeightDiffrence = 0;

	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);

				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom);

				previousHeightDiffrence = heightDifference;
				if (heightDifference > 100) {
					isKeyBoardVisible = true;
					changeKeyboardHeight(heightDifference);

				} else {
					if (!is_activating_emoticons)
						hideEmoticonKeyboard();
					else
						is_activating_emoticons = false;

					isKeyBoardVisible = false;
				}

			}
		});

	}

	private boolean isKeyBoardVisible;
	private int keyboardHeight;

	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		}

	}

	private View popUpView;

	/**
	 * Gets all results and returns it to the method that initiated the event
	 * according to the request id
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();

	/**
	 * Removing the method uses up the request id, so each request is answered once. The response
	 * is passed as the second argument and must suit the registered signature; an unknown id makes
	 * remove return null, and the resulting NullPointerException is logged like the reflection
	 * errors.
	 */
	public void onEventCompleted(int request_id, Object response) {
		try {
			method_map.remove(request_id).invoke(this, new Object[] { request_id, response });
		} catch (IllegalArgumentException e) {
			Log.e(LOGTAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOGTAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(LOGTAG, "onEventCompleted-" + e.toString());
		} catch (NullPointerException e) {
			Log.e(LOGTAG, "onEventCompleted-" + e.toString());
		}
	}

	public void onEventFailed(int request_id, Object response) {

	}

	/**
	 * dialog_id links an OK click to the confirmation that showed it; 1 clears this chat.
	 */
	private class OkClicked implements android.content.DialogInterface.OnClickListener {
		int dialog_id;

		public OkClicked(int dialog_id) {
			this.dialog_id = dialog_id;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// DIALOG DECISION
			switch (dialog_id) {
				// Clear conversation
				case 1:
					// Lines are removed from the database first, then from the screen, and the
					// chat's last-line summary is reset to empty text that is not a file.
					CHM.clearChatLines(chat_id);
					// Clear UI
					CLB.clearBtns();

					CHM.setLastLine(chat_id, "");
					CHM.setIsLastLineFile(chat_id, false);
					break;
			}

		}

	}

	private class UnsetLiveTypingTask extends TimerTask {
		@Override
		public void run() {
			CHM.unsetLiveTyping(phone);
		}
	}

}
