/*
 * Runs ZbaboService through Robolectric's ServiceController and its receivers through real
 * broadcasts, against the server replacement that TestServer starts. Other registered phones act
 * by posting requests as their devices would (post, say, sendFile), and the tests then read the
 * app's database through UserManager and ChatManager. Because update runs happen off the test
 * thread, settle waits both for the expected state and for the service's is_updating flag to drop.
 * setUp resets static state that outlives one test's Application and sets legal consent, and
 * tearDown destroys whichever service start created.
 */
package com.mirarix.zbaboIM.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.contacts.ContactObserver;
import com.mirarix.zbaboIM.db.MyEventListener;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * ZbaboService and its receivers, created as Android creates them, against the server replacement:
 * other registered phones act by posting to it as their devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbaboServiceTest {
	private Context ctx;
	/**
	 * Set by start and used by push, settle and tearDown, so those need start to have run first.
	 */
	private ServiceController<ZbaboService> service;
	private UserManager UM;
	/**
	 * Built with a null requester; the tests use it only to read and write local chat rows.
	 */
	private ChatManager CHM;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Process-wide singletons of the app outlive one test's Application.
		setStatic(ContactObserver.class, "instance", null);
		// mClients is static, so screens registered in an earlier test would otherwise still be
		// told here.
		Field clients = ZbaboService.class.getDeclaredField("mClients");
		clients.setAccessible(true);
		((List<?>) clients.get(null)).clear();
		ctx = RuntimeEnvironment.getApplication();
		// Without consent the service stops before any work, as
		// withoutConsentServiceStopsBeforeAnyWork shows.
		new SettingManager(ctx, null).setIsLegalConsent(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // every tone plays
		UM = new UserManager(ctx);
		CHM = new ChatManager(ctx, null);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	// ------------------------------------------------------------------ flows

	@Test
	public void updatesOfEveryKindAreAppliedAndBoundScreensTold() throws Exception {
		String a = "972537000101", b = "972537000102", d = "972537000103";
		owner(a, true);
		TestServer.register(b);
		UM.addUser("Bob", null, b, null, false);
		int chat_b = CHM.createNewChatPhone("Bob", null, now(), b);
		// A line of the owner's own, unseen until b's device acknowledges it below.
		int mine = CHM.addChatLineLocal(line(chat_b, 1, "mine"));
		assertFalse(CHM.isChatLineSeen(mine));
		say(b, a, "hello", 7);
		ZbaboService svc = start(new Intent(ctx, ZbaboService.class)); // asks GET_UPDATES when started
		settle(() -> texts(b).contains("hello"));
		updatesOf(b, "ack_chatline||" + a + "|7");

		List<String> told = bind(svc);
		byte[] picture = {1, 2, 3, 4};
		File upload = File.createTempFile("pic", ".jpg");
		Files.write(upload.toPath(), picture);
		sendFile(b, a, upload.getPath(), 8);
		// Acknowledges the owner's line by its local id, which must mark it seen.
		post(b, "SEND_MESSAGE_ACK", "{\"phone\":\"" + a + "\",\"line_id\":" + mine + "}");
		post(b, "SET_LIVE_TYPING", "{\"phone\":\"" + a + "\"}");
		String group = post(b, "NEW_GROUP", "{\"name\":\"Team\",\"phones\":[\"" + a + "\"]}");
		post(b, "SEND_CHAT_LINE", "{\"group_id\":\"" + group + "\",\"line\":\"to all\",\"line_id\":9}");
		// The owner's own device reports d in international form before d is registered, so d is
		// found in the next update run.
		post(a, "UPDATE_LOADED_CONTACTS", "{\"phones\":[\"+" + d + "\"]}");
		TestServer.register(d);

		push(null); // a push without msg asks for updates
		String attachments = new File(Environment.getExternalStorageDirectory(), "Zbabo/Attachments").getPath();
		// Three lines in b's chat: "mine", "hello" and the received file, whose text is its path
		// under the attachments folder.
		settle(() -> CHM.getChatIdByGroupId(group) != -1 && texts(b).size() == 3 && texts(b).get(2).startsWith(attachments));
		assertTrue(CHM.isChatLineSeen(mine));
		assertNotEquals(-1, UM.getUserIdByPhone(d));
		String file = texts(b).get(2);
		assertArrayEquals(picture, Files.readAllBytes(new File(file).toPath()));
		// Each entry is arg1 and obj of a message sent to the bound screen; only the 328 entry
		// carries an object, b's phone.
		assertTrue(told.containsAll(List.of("323:null", "324:null", "326:null", "327:null", "328:" + b)));

		push("update"); // the group's line comes in the poll after its group_update
		settle(() -> lines(CHM.getChatIdByGroupId(group)).contains("to all"));
	}

	@Test
	public void lineWhileNoScreenIsBoundPostsNotificationOpeningItsChatAsSet() {
		String a = "972537000201", b = "972537000202";
		owner(a, true);
		TestServer.register(b);
		UM.addUser("Bob", null, b, null, false);
		SettingManager SM = new SettingManager(ctx, null);
		// Private chats and groups get different light and vibration choices, so each notification
		// below shows which settings it used.
		SM.setLight(ctx.getString(R.string.light_red));
		SM.setVibrate(ctx.getString(R.string.vibrate_long));
		SM.setPopup(ctx.getString(R.string.popup_always));
		SM.setGroupLight(ctx.getString(R.string.light_purple));
		SM.setGroupVibrate(ctx.getString(R.string.vibrate_default));
		SM.setNotificationTone("content://media/internal/audio/media/7"); // as the tone picker leaves it
		List<ShadowMediaPlayer> tones = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created is recorded, so the last one is the tone just played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
		// The group is made before the first run so that its later line is a group line.
		String group = post(b, "NEW_GROUP", "{\"name\":\"Team\",\"phones\":[\"" + a + "\"]}");
		say(b, a, "hello", 7);

		start(new Intent(ctx, ZbaboService.class));
		settle(() -> texts(b).contains("hello") && CHM.getChatIdByGroupId(group) != -1);
		Notification n = notification();
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatDialogActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(CHM.getChatIdByUserId(UM.getUserIdByPhone(b)), opens.getIntExtra("chat_id", -1));
		// 0xffff0000 is opaque red in ARGB, matching light_red; the group's 0xff800080 below is
		// purple.
		assertEquals(0xffff0000, n.ledARGB);
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// vibrate_long is checked as a 1000 ms vibration, and popup_always as one toast.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), tones.get(tones.size() - 1).getSourceUri());

		post(b, "SEND_CHAT_LINE", "{\"group_id\":\"" + group + "\",\"line\":\"to all\",\"line_id\":8}");
		push("update");
		settle(() -> lines(CHM.getChatIdByGroupId(group)).contains("to all"));
		n = notification();
		assertEquals(CHM.getChatIdByGroupId(group), shadowOf(n.contentIntent).getSavedIntent().getIntExtra("chat_id", -1));
		assertEquals(0xff800080, n.ledARGB);
		// No group tone was set, so the default ringtone plays.
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI, tones.get(tones.size() - 1).getSourceUri()); // none chosen
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void addressBookUsersAreFoundOnFirstRunAndAgainOnChange() {
		String a = "972537000301", b = "972537000302", f = "972537000303", g = "972537000304";
		owner(a, true);
		TestServer.register(b);
		TestServer.register(f);
		TestServer.register(g);
		// Bob is registered and Nobody's number is not, so only Bob should become a user.
		AddressBook.rows = new ArrayList<Object[]>(List.of(new Object[] {1, "Bob", "+972 53-700-0302"},
				new Object[] {2, "Nobody", "+972 53-700-0399"}));
		// Registers AddressBook under the contacts authority, so the service's contact queries
		// read rows.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

		start(new Intent(ctx, ZbaboService.class));
		settle(() -> new SettingManager(ctx, null).getExistingPhonesLoaded());
		assertEquals("Bob", UM.getUserLocalName(UM.getUserIdByPhone(b)));
		// Nobody's number with its digits only; it was never registered, so no user is made.
		assertEquals(-1, UM.getUserIdByPhone("972537000399"));
		// The first load also makes a chat with the app's default phone.
		assertNotEquals(-1, CHM.getChatIdByUserId(UM.getUserIdByPhone(ctx.getString(R.string.default_phone))));

		AddressBook.rows.add(new Object[] {3, "Fay", "+972 53-700-0303"});
		// A change notification must trigger another scan that finds Fay.
		ctx.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		settle(() -> UM.getUserIdByPhone(f) != -1);
		assertEquals("Fay", UM.getUserLocalName(UM.getUserIdByPhone(f)));

		// A notification with nothing new, then a new row and another notification: Gil must still
		// be found by the second scan.
		ctx.getContentResolver().notifyChange(Phone.CONTENT_URI, null); // no number changed
		AddressBook.rows.add(new Object[] {4, "Gil", "+972 53-700-0304"}); // within the minute
		ctx.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		settle(() -> UM.getUserIdByPhone(g) != -1);
	}

	@Test
	public void pushedMsgIsAppliedOnceAndRegistrationReachesServer() {
		String a = "972537000401", b = "972537000402";
		// Threads alive before the test, so that only threads started by its runs are checked at
		// the end.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		owner(a, true);
		TestServer.register(b);
		say(b, a, "one", 1);
		start(new Intent(ctx, ZbaboService.class));
		settle(() -> texts(b).contains("one"));
		// The app's registration id has reached the server once GET_REG_ID returns one containing
		// "local-".
		assertTrue(post(a, "GET_REG_ID", "").contains("local-"));

		// The pushed msg is itself a chat_line record in the same field layout as a poll reply,
		// here with line id 2.
		push("chat_line||" + b + "|2014-03-14 12:00:00|pushed|2");
		settle(() -> texts(b).contains("pushed"));
		say(b, a, "two", 3);
		service.withIntent(new Intent(ctx, ZbaboService.class).putExtra("update", true)).startCommand(0, 3);
		settle(() -> texts(b).contains("two"));
		// The exact list shows each line applied once, in order, with the pushed one not added
		// again by a later poll.
		assertEquals(List.of("one", "pushed", "two"), texts(b));
		// each run's thread ends with the run
		TestServer.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)));
	}

	@Test
	public void withoutConsentServiceStopsBeforeAnyWork() {
		new SettingManager(ctx, null).setIsLegalConsent(false); // e.g. started at boot before the consent screen
		ZbaboService svc = start(new Intent(ctx, ZbaboService.class));
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertFalse(ZbaboService.isRunning());
		// No contact observer is registered, so the stop came before any setup.
		assertTrue(shadowOf(ctx.getContentResolver()).getContentObservers(Phone.CONTENT_URI).isEmpty());
	}

	@Test
	public void screenThatDiedIsDroppedAndTheOthersStillTold() throws Exception {
		// Built without create, so only binding and messaging are exercised.
		ZbaboService svc = Robolectric.buildService(ZbaboService.class).get();
		List<String> told = bind(svc);
		int[] sends = {0};
		Message register = Message.obtain(null, ZbaboService.MSG_REGISTER_CLIENT);
		// Every send to this screen fails as if its process had died.
		register.replyTo = new Messenger(new Binder() { // its process is gone
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				sends[0]++;
				throw new DeadObjectException();
			}
		});
		new Messenger(svc.onBind(new Intent(ctx, ZbaboService.class))).send(register);
		shadowOf(Looper.getMainLooper()).idle();
		// The first call reaches both screens and drops the dead one; the second reaches only the
		// live one.
		svc.analyzeGroupUpdateRespond(0, 0);
		svc.analyzeGroupUpdateRespond(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("323:null", "323:null"), told);
		// The dead binder was called once, so it was removed after its first failure rather than
		// tried again.
		assertEquals(1, sends[0]);
	}

	@Test
	public void bootArmsAlarmWhoseReceiverStartsService() throws Exception {
		String a = "972537000501", b = "972537000502";
		owner(a, true);
		TestServer.register(b);
		say(b, a, "after boot", 1);

		// Boot must arm a repeating wake-up alarm instead of doing work at once.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm repeats every 20000 ms.
		assertEquals(20000, alarm.getIntervalMs());
		// Firing the alarm's PendingIntent must start ZbaboService, which is then run to fetch the
		// waiting line.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ZbaboService.class.getName(), started.getComponent().getClassName());
		start(started);
		settle(() -> texts(b).contains("after boot"));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void lineOfUnknownSenderMakesUserAndChat() {
		String a = "972537000601", c = "972537000602";
		owner(a, true);
		TestServer.register(c);
		say(c, a, "who am I", 4);
		start(new Intent(ctx, ZbaboService.class));
		settle(() -> texts(c).contains("who am I"));
		// The sender was unknown, so its user and chat were made, with the chat named by the phone
		// itself.
		int chat = CHM.getChatIdByUserId(UM.getUserIdByPhone(c));
		assertEquals(c, CHM.getName(chat));
		updatesOf(c, "ack_chatline||" + a + "|4");
	}

	@Test
	public void badLineInReplyIsSkippedAndTheRestApplied() {
		String a = "972537000701", b = "972537000702";
		owner(a, true);
		TestServer.register(b);
		// 99999999999 is larger than Integer.MAX_VALUE, and this line must be skipped without
		// blocking the good one.
		say(b, a, "bad", 99999999999L);
		say(b, a, "good", 5);
		start(new Intent(ctx, ZbaboService.class));
		settle(() -> texts(b).contains("good"));
		assertEquals(List.of("good"), texts(b));
		assertFalse(updatesOf(b, "ack_chatline||" + a + "|5").contains("99999999999"));
	}

	@Test
	public void updateRunAfterFailedOneStillRuns() {
		String a = "972537000801", b = "972537000802";
		owner(a, false); // activation starts the service before verification
		TestServer.register(b);
		say(b, a, "welcome", 1);
		ZbaboService svc = start(new Intent(ctx, ZbaboService.class));
		// The first run stops for lack of verification and must end with is_updating false.
		TestServer.waitFor(() -> logged("Zbabo", "Owner not verified yet, so no updates.") && !svc.is_updating);
		service.withIntent(new Intent(ctx, ZbaboService.class).putExtra("update", true)).startCommand(0, 2);
		// An update run while still unverified fails and logs that failure.
		TestServer.waitFor(() -> logged("TimerTick", "Timer Tick Failed."));

		// User 1 is the owner row that owner makes; after verification a further run must still
		// fetch the line.
		UM.setIsUserVerified(1, true);
		service.withIntent(new Intent(ctx, ZbaboService.class).putExtra("update", true)).startCommand(0, 3);
		settle(() -> texts(b).contains("welcome"));
	}

	// ------------------------------------------------------------------ helpers

	/** A small address book: rows of (contact id, name, number) for Phone.CONTENT_URI and phone lookups. */
	public static class AddressBook extends ContentProvider {
		static List<Object[]> rows;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns in the order of each row: contact id, name, number.
			MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
			// A phone lookup URI filters rows by digits only, so lookup of 972537000302 matches
			// "+972 53-700-0302"; any other URI returns every row.
			String lookup = uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
			for (Object[] row : rows)
				if (lookup == null || ((String) row[2]).replaceAll("\\D", "").equals(lookup))
					cursor.addRow(row);
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The owner row that the consent screen makes, registered and stored as activation leaves it. */
	private void owner(String phone, boolean verified) {
		// The first row added gets id 1, which setUser(1, ...) and the tests' setIsUserVerified(1,
		// ...) rely on.
		UM.createAllDbTables();
		UM.addUser(null, null, null, null, false);
		TestServer.register(phone);
		UM.setUser(1, "Owner", null, phone, null, verified);
	}

	private ZbaboService start(Intent intent) {
		// Start id 1 here; later startCommand calls in the tests use ids 2 and 3.
		service = Robolectric.buildService(ZbaboService.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	/** The push receiver hands a push (with or without msg) to the running service. */
	private void push(String msg) {
		// A push as delivered to the app's push receiver, with the package's own category.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (msg != null)
			gcm.putExtra("msg", msg);
		gcm.addCategory(ctx.getPackageName());
		ctx.sendOrderedBroadcast(gcm, null);
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// After the wake lock check, the started intent's msg must be the pushed msg, or "update"
		// for a push without one.
		assertTrue(lock != null && lock.isHeld()); // the device stays awake until the service has handled the push
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(msg == null ? "update" : msg, started.getStringExtra("msg"));
		// The intent is handed to the already running service, so start must have run before push.
		service.withIntent(started).startCommand(0, 2);
		// Returns only when the service has released the lock, meaning the push has been handled.
		TestServer.waitFor(() -> !lock.isHeld());
	}

	/** Waits for the condition and for the service's update run to end. */
	private void settle(BooleanSupplier done) {
		TestServer.waitFor(() -> done.getAsBoolean() && !service.get().is_updating);
	}

	/** Binds a screen and registers its Messenger; returns what it is told, as "arg1:obj". */
	private List<String> bind(ZbaboService svc) throws Exception {
		List<String> told = new ArrayList<String>();
		// The handler runs on the main looper, so messages are recorded only when that looper is
		// idled.
		Messenger ui = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				told.add(m.arg1 + ":" + m.obj);
			}
		});
		Message register = Message.obtain(null, ZbaboService.MSG_REGISTER_CLIENT);
		register.replyTo = ui;
		new Messenger(svc.onBind(new Intent(ctx, ZbaboService.class))).send(register);
		// Idling processes the register message, so the screen is known before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification is read under id 0; a later notification replaces it.
		return shadowOf(nm).getNotification(0);
	}

	private List<String> texts(String phone) {
		return lines(CHM.getChatIdByUserId(UM.getUserIdByPhone(phone)));
	}

	private List<String> lines(int chat_id) {
		List<String> texts = new ArrayList<String>();
		// An unknown user or chat gives -1, and then an empty list rather than a failure.
		List<ChatLine> lines = chat_id == -1 ? null : CHM.getAllChatLines(chat_id);
		if (lines != null)
			for (ChatLine l : lines)
				texts.add(l.getLine());
		return texts;
	}

	/**
	 * Sender id 1 is the owner row, so lines made here are the owner's own.
	 */
	private static ChatLine line(int chat_id, int sender_id, String text) {
		ChatLine l = new ChatLine();
		l.setChatId(chat_id);
		l.setSenderId(sender_id);
		l.setTimestamp(now());
		l.setLine(text);
		return l;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static boolean logged(String tag, String text) {
		// Matches a log message exactly, under one tag only.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (text.equals(item.msg))
				return true;
		return false;
	}

	/** A request of another phone's device, posted to the server replacement. */
	private static String post(String from, String name, String request) {
		// Every request goes through HANDLE_CHATS as the device of from.
		return TestServer.post("HANDLE_CHATS", from, name, request);
	}

	/** Polls the phone's updates as its device would, until the text came; returns all that came. */
	private static String updatesOf(String phone, String text) {
		StringBuilder got = new StringBuilder();
		// Each poll's reply is appended, so the result keeps everything that came across polls,
		// not just the last reply.
		TestServer.waitFor(() -> got.append(post(phone, "GET_UPDATES", "")).indexOf(text) >= 0);
		return got.toString();
	}

	private static void say(String from, String to, String text, long line_id) {
		// Sends to one receiver, naming it in phones as well; the server's reply must be "1".
		assertEquals("1", post(from, "SEND_CHAT_LINE", "{\"receiver_id\":\"" + to + "\",\"phones\":[\"" + to
				+ "\"],\"line\":\"" + text + "\",\"line_id\":" + line_id + "}"));
	}

	/** A file line sent by another phone's device through the app's ServerDB (a multipart upload). */
	private void sendFile(String from, String to, String path, int line_id) {
		String[] reply = new String[1];
		// Goes through the app's own ServerDB with the requester of from, so the file is uploaded
		// as from's device would upload it.
		new ServerDB(TestServer.requester(from), ctx).sendChatLine(1, new MyEventListener() {
			public void onEventCompleted(int id, String response) {
				reply[0] = response;
			}

			public void onEventFailed(int id, String response) {
			}
		}, "{\"receiver_id\":\"" + to + "\",\"line\":\"" + path + "\",\"line_id\":" + line_id + "}", path);
		TestServer.waitFor(() -> reply[0] != null);
		assertEquals("1", reply[0]);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// Sets a static field by reflection, here to drop a singleton before the next test.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
