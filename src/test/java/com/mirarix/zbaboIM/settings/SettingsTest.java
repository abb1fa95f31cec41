/*
 * Robolectric tests of the settings screens, run against the test server. Each test activates an
 * owner, opens SettingsMain, clicks a row and follows the started intent to the sub-screen. It
 * then works that screen's rows, dialogs and pickers and checks the result through SettingManager,
 * UserManager, ChatManager, the shown toast or the next started intent. The helpers chain in a
 * fixed order: fromMain calls clickRow, which finds its row with row, and then calls follow;
 * choose and confirm drive the dialog a row has opened. Every test starts from setUp, which starts
 * the server and builds fresh read-back managers.
 */
package com.mirarix.zbaboIM.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.db.DAL;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.settings.*;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.users.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Settings reached from SettingsMain with an activated owner, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context ctx;
	/**
	 * Read-back handles rebuilt before each test; the assertions query stored settings and users
	 * through these rather than through the screens under test.
	 */
	private SettingManager SM;
	private UserManager UM;

	@Before
	public void setUp() {
		// Started first, so that owner activation and every server request a test makes have a
		// server to reach.
		TestServer.start();
		ctx = RuntimeEnvironment.getApplication();
		SM = new SettingManager(ctx, null);
		UM = new UserManager(ctx);
	}

	private void owner(String phone) {
		// Each test passes a phone number of its own to this call.
		TestServer.activateOwner(ctx, phone);
	}

	/** SettingsMain, then the screen its row opens. */
	private <T extends Activity> T fromMain(int row, Class<T> screen) {
		// setup() takes SettingsMain through create, start, resume and visible, so its list exists
		// before the row is clicked; follow then builds the next screen from the started intent,
		// so that intent's extras reach it.
		return follow(clickRow(Robolectric.buildActivity(SettingsMain.class).setup().get(), row), screen);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// This takes the intent off the shadow's queue; if nothing was started it is null and the
		// next line fails with a NullPointerException instead of an assertion message.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Clicks the shown row whose title starts with the string; a checkbox row by its box. */
	private static Activity clickRow(Activity a, int title) {
		View row = row(a, title);
		// When the row's check box is visible the box itself is clicked, otherwise the whole row;
		// either way the main looper is then run so that posted dialogs, toasts and intents exist
		// before the caller inspects them.
		CheckBox box = row.findViewById(R.id.check_box);
		(box.getVisibility() == View.VISIBLE ? box : row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the activity so that a call can feed straight into follow.
		return a;
	}

	private static View row(Activity a, int title) {
		// Expects the settings ListView to be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Lays out the adapter's rows so that getChildAt can reach them; without a layout pass the
		// list has no children.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.setting_title);
			// Matches by prefix because a title can carry its current value after it, as in "Font
			// size" followed by the chosen size; the first match wins and rows without a title
			// view are skipped.
			if (t != null && t.getText().toString().startsWith(a.getString(title)))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + a.getString(title));
	}

	private static String rowTitle(Activity a, int title) {
		// Returns the whole title, value included, so tests can check that the chosen value is
		// shown.
		return ((TextView) row(a, title).findViewById(R.id.setting_title)).getText().toString();
	}

	/** Picks an item of the single-choice dialog the row opened. */
	private static void choose(Activity a, int title, int item) {
		// Opens the dialog first, then matches items by their text against the string resource; if
		// no item matches, nothing is picked and no error is raised.
		clickRow(a, title);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		String text = a.getString(item);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(text))
				shadowOf(d).clickOnItem(i);
		// Dismissed explicitly so the next getLatestAlertDialog call sees the next row's dialog.
		d.dismiss();
	}

	private static void confirm() {
		// Presses OK on whichever dialog opened last, then runs the looper so the confirmed action
		// and its toast have happened before the test checks them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		// Reads the toast text from the second child of its custom view, so it works only for
		// toasts built with that layout.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	@Test
	public void profileChangesNameAndPicture() throws Exception {
		owner("972509100001");
		ProfileSettingsActivity profile = fromMain(R.string.profile, ProfileSettingsActivity.class);

		// The edit button opens a dialog whose view is a single EditText; after OK both the stored
		// local name of user 1 and the screen's label must show the new name.
		profile.findViewById(R.id.edit_btn).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("Dana");
		confirm();
		assertEquals("Dana", UM.getUserLocalName(1));
		assertEquals("Dana", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());

		File png = new File(ctx.getCacheDir(), "me.png");
		// Written with ImageIO on the JVM as a real 40x30 PNG, so the picture path the provider
		// returns points to a file that exists.
		javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Images.path = png.getPath();
		Robolectric.setupContentProvider(Images.class, "test.images");
		Images.path = null; // a picker that fills no file path: the screen stays, nothing is stored
		profile.findViewById(R.id.profile_pic).performClick();
		// First pick: the provider's row holds a null path, and no local picture may be stored for
		// user 1.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.images/1")));
		assertNull(UM.getUserLocalPicture(1));
		Images.path = png.getPath();
		profile.findViewById(R.id.profile_pic).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The started intent is a chooser; the GET_CONTENT request sits inside it under
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.images/1")));
		assertNotNull(UM.getUserLocalPicture(1));

		// A one-slot array gives the anonymous listener somewhere to write, since it can't assign
		// a local variable.
		final byte[][] got = new byte[1][];
		UM.getUserPicture(new UIEventListener() {
			public void onEventCompleted(int n, Object data) { got[0] = (byte[]) data; }
			public void onEventFailed(int n, Object data) {}
		}, 1);
		// The picture comes back asynchronously from the server; the bytes must equal the file's,
		// so the upload reached the server unchanged.
		TestServer.waitFor(() -> got[0] != null);
		assertArrayEquals(Files.readAllBytes(png.toPath()), got[0]);
	}

	/** A gallery whose one picture lies at path. */
	public static class Images extends ContentProvider {
		/**
		 * Static, so the test can switch the answer between picks without a reference to the
		 * provider instance; query reads it on each call.
		 */
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// A single row with the DATA column set to path, whatever uri, projection or selection
			// is asked for; a null path yields a row holding null.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		/**
		 * The remaining methods answer a fixed type or do nothing, since only query is exercised.
		 */
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	@Test
	public void accountDeletedOnlyAfterConfirmation() {
		owner("972509100002");
		AccountSettingsActivity account = fromMain(R.string.account, AccountSettingsActivity.class);

		clickRow(account, R.string.delete_account);
		// Cancel must leave the owner verified; only the second attempt, with OK, deletes the
		// account and shows the toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(UM.isOwnerVerified());

		clickRow(account, R.string.delete_account);
		confirm();
		assertFalse(UM.isOwnerVerified());
		assertEquals(ctx.getString(R.string.notify_account_deleted), toast());
	}

	@Test
	public void contactsTellAFriendShares() {
		owner("972509100003");
		ContactsSettingsActivity contacts = fromMain(R.string.contacts, ContactsSettingsActivity.class);

		clickRow(contacts, R.string.tell_friend);
		// The share goes through a chooser; the wrapped intent must be a plain-text SEND carrying
		// the resource text.
		Intent chooser = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(ctx.getString(R.string.notify_tell_friend_text), share.getStringExtra(Intent.EXTRA_TEXT));

		contacts.findViewById(R.id.back_btn).performClick();
		// The back button only finishes the screen.
		assertTrue(contacts.isFinishing());
	}

	/** A chat with one received line from a new contact; returns its id. */
	private int chatWith(String phone, String line) {
		// Adds the contact locally, opens a chat with it and stores one line from that contact;
		// the chat's id is returned.
		int user = UM.addUser("Friend", null, phone, null, true);
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		int chat = CHM.createNewChatId("Friend", null, new Timestamp(System.currentTimeMillis()), user);
		CHM.addChatLineLocal(new ChatLine(chat, 0, user, new Timestamp(System.currentTimeMillis()), line, true, false, true));
		return chat;
	}

	@Test
	public void chatSettingsApplyInTheChat() {
		owner("972509100004");
		TestServer.register("972509100014");
		int chat = chatWith("972509100014", "hello there");
		ChatSettingsActivity settings = fromMain(R.string.chat_settings, ChatSettingsActivity.class);

		// One click on the check box must leave enter-is-send on.
		clickRow(settings, R.string.enter_send);
		assertTrue(SM.getEnterIsSend());
		choose(settings, R.string.font_size, R.string.font_large);
		assertEquals(ctx.getString(R.string.font_large), SM.getFontSize());
		// The row title then reads the label, a space and the chosen size.
		assertEquals(ctx.getString(R.string.font_size) + " " + ctx.getString(R.string.font_large), rowTitle(settings, R.string.font_size));
		// A wallpaper row among these stores the place of the picked item.
		((SettingsMainAdapter) ((ListView) settings.findViewById(R.id.settings_chat_listview)).getAdapter())
				.add(new Setting(R.string.wallpaper, -1, ctx.getString(R.string.wallpaper), "", false, false));
		// wallpaper3 is the third choice, so the stored place is 2, counting from zero.
		choose(settings, R.string.wallpaper, R.string.wallpaper3);
		assertEquals(2, SM.getWallpaper());

		// Binding ZbaboService hands back a Messenger binder on the main looper, so the chat
		// screen can bind without the real service running.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, ZbaboService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		Intent open = new Intent(ctx, ChatDialogActivity.class).putExtra("chat_id", chat).putExtra("phone", "972509100014").putExtra("is_chats", true);
		// Only created here, so that focus can be set before the rest of the lifecycle runs.
		ActivityController<ChatDialogActivity> opening = Robolectric.buildActivity(ChatDialogActivity.class, open).create();
		// Robolectric's getCurrentFocus answers only what the test sets (the chat hides the keyboard of the focused view).
		shadowOf(opening.get()).setCurrentFocus(opening.get().findViewById(R.id.line_text));
		ChatDialogActivity dialog = opening.start().postCreate(null).resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView line = dialog.findViewById(R.id.chat_line_text);
		// The large font is expected as 22sp converted through the display metrics, within 0.01
		// pixel.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, ctx.getResources().getDisplayMetrics()), line.getTextSize(), 0.01);

		EditText text = dialog.findViewById(R.id.line_text);
		text.setText("sent by enter");
		// A single ACTION_DOWN of Enter in the input; with enter-is-send on, the typed text must
		// become the chat's last stored line.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		List<ChatLine> lines = new ChatManager(ctx, null).getAllChatLines(chat);
		assertEquals("sent by enter", lines.get(lines.size() - 1).getLine());
	}

	@Test
	public void chatSettingsEmailAndBackUp() throws Exception {
		owner("972509100005");
		chatWith("972509100015", "remember the milk");
		ChatSettingsActivity settings = fromMain(R.string.chat_settings, ChatSettingsActivity.class);

		clickRow(settings, R.string.email_conversation);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes through a chooser as a SENDTO with a mailto address, and its body must
		// carry the chat's line.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("remember the milk"));

		clickRow(settings, R.string.backup_conversation);
		assertEquals(ctx.getString(R.string.notify_db_backup), toast());
		assertNotNull(SM.getLastConversationBackup());
		// The backup lands in Zbabo/DB on external storage; exactly one file must be there, byte
		// for byte equal to ZbaboDB.
		File[] backups = new File(Environment.getExternalStorageDirectory(), "Zbabo/DB").listFiles();
		File db = ctx.getDatabasePath("ZbaboDB");
		assertEquals(1, backups.length);
		assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backups[0].toPath()));

		// With no database to copy: an error, and the last backup time stays.
		Timestamp last = SM.getLastConversationBackup();
		File away = new File(db.getPath() + ".away");
		// Moving the database aside makes the copy fail; finally moves it back even if the click
		// throws, so the rest of the run finds it.
		assertTrue(db.renameTo(away));
		try {
			clickRow(settings, R.string.backup_conversation);
		} finally {
			away.renameTo(db);
		}
		assertEquals(ctx.getString(R.string.err_db_backup), toast());
		// A failed backup must leave the stored time as it was.
		assertEquals(last, SM.getLastConversationBackup());
	}

	@Test
	public void chatSettingsClearMessagesThenDeleteChats() {
		owner("972509100006");
		int chat = chatWith("972509100016", "soon gone");
		ChatManager CHM = new ChatManager(ctx, null);
		ChatSettingsActivity settings = fromMain(R.string.chat_settings, ChatSettingsActivity.class);

		clickRow(settings, R.string.clear_all_conversations);
		confirm();
		assertEquals(ctx.getString(R.string.notify_cleared_all), toast());
		// Clearing empties the chat's lines, null or empty both pass, yet the chat id stays listed
		// for owner 1.
		assertTrue(CHM.getAllChatLines(chat) == null || CHM.getAllChatLines(chat).isEmpty());
		assertTrue(CHM.getChatIds(1).contains(chat));

		clickRow(settings, R.string.delete_all_conversations);
		confirm();
		assertEquals(ctx.getString(R.string.notify_deleted_all), toast());
		// Deleting then removes every chat id of owner 1.
		assertTrue(CHM.getChatIds(1) == null || CHM.getChatIds(1).isEmpty());
	}

	@Test
	public void notificationsStoreChoicesForMessagesAndGroups() {
		owner("972509100007");
		NotificationSettingsActivity notes = fromMain(R.string.notifications, NotificationSettingsActivity.class);

		clickRow(notes, R.string.noti_conversation_tones);
		// One click must leave conversation tones off.
		assertFalse(SM.getConversationTones());
		choose(notes, R.string.noti_vibrate, R.string.vibrate_long);
		choose(notes, R.string.noti_popup, R.string.popup_always);
		choose(notes, R.string.noti_light, R.string.light_blue);
		choose(notes, R.string.noti_group_vibrate, R.string.vibrate_off);
		choose(notes, R.string.noti_group_popup, R.string.popup_screen_on);
		choose(notes, R.string.noti_group_light, R.string.light_red);
		assertEquals(ctx.getString(R.string.vibrate_long), SM.getVibrate());
		assertEquals(ctx.getString(R.string.popup_always), SM.getPopup());
		assertEquals(ctx.getString(R.string.light_blue), SM.getLight());
		assertEquals(ctx.getString(R.string.vibrate_off), SM.getGroupVibrate());
		assertEquals(ctx.getString(R.string.popup_screen_on), SM.getGroupPopup());
		assertEquals(ctx.getString(R.string.light_red), SM.getGroupLight());
		// The light row's title shows the chosen colour after its label.
		assertEquals(ctx.getString(R.string.noti_light) + " " + ctx.getString(R.string.light_blue), rowTitle(notes, R.string.noti_light));

		Uri tone = Uri.parse("content://media/internal/audio/media/12");
		clickRow(notes, R.string.noti_notification_tone);
		Intent picker = shadowOf(notes).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// The picker answers RESULT_OK with the picked tone under EXTRA_RINGTONE_PICKED_URI; the
		// setting stores that uri as a string.
		shadowOf(notes).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), SM.getNotificationTone());
		clickRow(notes, R.string.noti_group_notification_tone);
		picker = shadowOf(notes).getNextStartedActivityForResult().intent;
		shadowOf(notes).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/13")));
		assertEquals("content://media/internal/audio/media/13", SM.getGroupNotificationTone());
		clickRow(notes, R.string.noti_notification_tone); // the system's default tone keeps its address
		picker = shadowOf(notes).getNextStartedActivityForResult().intent;
		shadowOf(notes).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI));
		assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString(), SM.getNotificationTone());
	}

	/** DAL's upgrades store "On", "Short" and "White": the dialogs must find them among their choices. */
	@Test
	public void upgradedChoicesAreSelectedInTheDialogs() throws Exception {
		owner("972509100008");
		DAL dal = new DAL(ctx);
		dal.handleUpdateV2(null);
		NotificationSettingsActivity notes = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		assertEquals(ctx.getString(R.string.noti_vibrate) + " On", rowTitle(notes, R.string.noti_vibrate));
		clickRow(notes, R.string.noti_vibrate);
		assertEquals("On", checkedChoice());
		clickRow(notes, R.string.noti_light);
		assertEquals("White", checkedChoice());
		// The group vibrate value is checked only after handleUpdateV3 has run.
		dal.handleUpdateV3(null);
		clickRow(notes, R.string.noti_group_vibrate);
		assertEquals("Short", checkedChoice());
	}

	/** The first-start defaults are stored, and they are what each setting reads when none is stored. */
	@Test
	public void defaultsAreStoredAsTheSettingsReadThem() {
		// Every getter is read once before any default is stored and once after, so the two lists
		// match only if each stored default equals the fallback its getter answers.
		Supplier<List<Object>> read = () -> Arrays.asList(SM.getEnterIsSend(), SM.getFontSize(),
				SM.getWallpaper(), SM.getConversationTones(), SM.getNotificationTone(), SM.getContactRingtone(), SM.getVibrate(),
				SM.getPopup(), SM.getLight(), SM.getGroupNotificationTone(), SM.getGroupVibrate(), SM.getGroupPopup(),
				SM.getGroupLight(), SM.getBroadcastNotificationTone(), SM.getBroadcastVibrate(), SM.getBroadcastPopup(),
				SM.getBroadcastLight(), SM.getExistingPhonesLoaded(), SM.getWaitingForMsg(), SM.getMaxContactId(), SM.getCC(),
				SM.getIsLegalConsent(), SM.getReferrer());
		List<Object> unset = read.get();
		SM.addSettingsDefaults();
		Map<String, ?> stored = ctx.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).getAll();
		// Spot checks of the raw stored values under their keys in PREFS_FILE, including the
		// wallpaper stored as the int 0.
		assertEquals("content://settings/system/ringtone", stored.get("GROUP_NOTIFICATION_TONE"));
		assertEquals(ctx.getString(R.string.vibrate_short), stored.get("CONTACT_VIBRATE"));
		assertEquals(ctx.getString(R.string.light_none), stored.get("BROADCAST_CONTACT_LIGHT"));
		assertEquals(0, stored.get("WALLPAPER"));
		assertEquals(unset, read.get());
	}

	/**
	 * Returns the item at the checked position of the latest dialog's list; with nothing checked
	 * the position is -1 and getItem fails.
	 */
	private static Object checkedChoice() {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		return items.getAdapter().getItem(items.getCheckedItemPosition());
	}

	@Test
	public void helpContactUsSendsOnlyAMessage() throws Exception {
		owner("972509100009");
		HelpSettingsActivity help = fromMain(R.string.help, HelpSettingsActivity.class);
		ContactUsActivity contact = follow(clickRow(help, R.string.contact_us), ContactUsActivity.class);
		List<String> kept = complaints();
		int before = kept.size();

		// With no text typed, sending shows a prompt toast and the screen stays open.
		contact.findViewById(R.id.any_btn).performClick();
		assertEquals(ctx.getString(R.string.notify_complaint_input), toast());
		assertFalse(contact.isFinishing());

		((EditText) contact.findViewById(R.id.problem_txt)).setText("The tone is too loud");
		contact.findViewById(R.id.any_btn).performClick();
		assertTrue(contact.isFinishing());
		assertEquals(ctx.getString(R.string.notify_complaint_thanks), toast());
		// The complaint reaches the server asynchronously; the stored entry is the phone, a colon,
		// a space and the text, and exactly one entry is added.
		TestServer.waitFor(() -> kept.size() > before);
		assertEquals("972509100009: The tone is too loud", kept.get(before));
		assertEquals(before + 1, kept.size());
	}

	@SuppressWarnings("unchecked")
	private static List<String> complaints() throws Exception {
		java.lang.reflect.Field f = TestServer.server.getClass().getDeclaredField("complaints");
		f.setAccessible(true);
		return (List<String>) f.get(TestServer.server);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		owner("972509100010");
		AboutSettingsActivity about = fromMain(R.string.about, AboutSettingsActivity.class);
		String text = ((TextView) about.findViewById(R.id.about_text_view)).getText().toString();
		// The about text must contain both the app name and "1.0"; the text itself is the failure
		// message.
		assertTrue(text, text.contains(ctx.getString(R.string.app_name)) && text.contains("1.0"));
	}
}
