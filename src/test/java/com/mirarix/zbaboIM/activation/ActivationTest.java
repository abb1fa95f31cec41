/*
 * Drives the first-run flow end to end against TestServer. Each test starts the server, records
 * the SMS texts it would send into a shared list, and sets the network country to Israel. The
 * framework launches no screens here: each step takes the next started Intent from the current
 * activity's shadow and builds that activity by hand. Replies are pumped in with
 * TestServer.waitFor. Rows fakes the SMS inbox and address book with one static cursor. The last
 * tests check the phone-number and SMS-key rules directly.
 */
package com.mirarix.zbaboIM.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.gui.MainActivity;
import com.mirarix.zbaboIM.gui.activation.ActivationScreen;
import com.mirarix.zbaboIM.gui.activation.FacebookConnection;
import com.mirarix.zbaboIM.gui.activation.OpeningPage;
import com.mirarix.zbaboIM.gui.activation.VerificationScreen;
import com.mirarix.zbaboIM.gui.countrycodes.CountryCodes;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import network.PhoneUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.SingleCountry;

/** First run: consent, country, phone, SMS key, verification, profile entry. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private Context app;
	/**
	 * The server's callback adds to this list on another thread while the test thread reads it, so
	 * both sides lock on the list.
	 */
	private final List<String[]> sms = new ArrayList<String[]>();

	/** Rows of the SMS inbox / address book (authorities "sms" and "com.android.contacts"). */
	public static class Rows extends ContentProvider {
		/**
		 * Static so a test can set the rows before Robolectric creates the provider. setUp clears
		 * it, so rows never carry over between tests. Every query returns this same cursor,
		 * whatever the uri, projection or selection.
		 */
		static MatrixCursor cursor;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Replaces any callback set earlier, including the one TestServer.register installs. Each
		// entry is a pair of destination phone and text.
		TestServer.server.sms = (phone, text) -> { synchronized (sms) { sms.add(new String[] { phone, text }); } };
		app = RuntimeEnvironment.getApplication();
		// countryComesFromNetwork expects the region IL, which comes from this network country.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("il");
		Rows.cursor = null;
	}

	// ---- helpers

	private Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Builds OpeningPage directly with the launcher intent instead of resolving the launcher
		// class as StartTest does.
		return Robolectric.buildActivity(OpeningPage.class, launch).setup().get();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> to) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the started activities in order. Checking the class first makes a wrong route fail here
		// with a clear message.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(to, next).setup().get();
	}

	/** The owner row as ZbaboService.onCreate makes it (Robolectric records started services but runs none). */
	private void ownerRow() {
		// Tables are created before addUser, since TestServer.start has just reset the database
		// helper; the row added with all-null fields is later read back as user 1.
		UserManager UM = new UserManager(app);
		UM.createAllDbTables();
		UM.addUser(null, null, null, null, false);
	}

	/** The consent given before; ActivationScreen opened from the launcher. */
	private ActivationScreen activation() {
		// With consent already stored, the launcher skips the consent screen and starts
		// ActivationScreen, as launcherRoutesConsentedOwnerToActivationAndVerifiedOwnerToMain
		// checks.
		new SettingManager(app, null).setIsLegalConsent(true);
		ownerRow();
		ActivationScreen activity = follow(launch(), ActivationScreen.class);
		// The country tag (a region code such as IL) is not set at once, so waitFor pumps the main
		// looper until it appears before any phone is typed.
		TestServer.waitFor(() -> activity.findViewById(R.id.country_cc_txt).getTag() != null);
		return activity;
	}

	private static AlertDialog submitPhone(Activity activity, String phone) {
		// The dialog showing before the click is kept, so the wait ends only when a new dialog
		// appears, not on one left over from an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) activity.findViewById(R.id.phone_number_txt)).setText(phone);
		activity.findViewById(R.id.continue_btn_active).performClick();
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String[] confirmAndWaitForSms(AlertDialog confirm) {
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "OK"
		// Waits until the server's callback has recorded an SMS, then returns the first one
		// recorded.
		TestServer.waitFor(() -> { synchronized (sms) { return !sms.isEmpty(); } });
		return sms.get(0);
	}

	/** Delivers an SMS as the phone does: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU (UCS-2 text). */
	private void receiveSms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: 12 digits are packed into 6 bytes.
		pdu.write(from.length());
		pdu.write(0x91); // international
		// Digits are packed two per byte, the second digit in the high nibble; an odd count pads
		// the last high nibble with 0xF. For 972500000000 the first byte is (7<<4)|9 = 0x79.
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
		pdu.write(0); // protocol
		pdu.write(0x08); // UCS-2
		pdu.write(0x42); pdu.write(0x10); pdu.write(0x10); pdu.write(0); pdu.write(0); pdu.write(0); pdu.write(0); // 2024-01-01
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// A single byte holds the text's UTF-16BE byte count, two per character: "Your Key:111111"
		// has 15 characters and gives 30.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		// The "pdus" array and the "format" extra are what an SMS_RECEIVED broadcast carries.
		// Idling the main looper afterwards runs the app's receiver before this method returns.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String post(String requester, String name, String request) {
		// GET_UPDATES is the only name sent as a chat request; every other name goes as a user
		// request.
		return TestServer.post(name.equals("GET_UPDATES") ? "HANDLE_CHATS" : "HANDLE_USERS", requester, name, request);
	}

	private static String toastText() {
		View view = ShadowToast.getLatestToast().getView();
		// Child 1 is the message text, matching MyToast's layout of icon first, then text.
		return ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString();
	}

	// ---- flows

	@Test
	public void consentAgreeNeedsNetworkAndPrivacyLinkOpensBrowser() {
		Activity opening = launch();
		opening.findViewById(R.id.privacy_link).performClick();
		Intent browser = shadowOf(opening).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the agree click shows a dialog and starts nothing. The saved
		// NetworkInfo is put back, so the second click goes on to ActivationScreen and stores
		// consent.
		shadowOf(cm).setActiveNetworkInfo(null);
		opening.findViewById(R.id.agree_btn).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(opening).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		opening.findViewById(R.id.agree_btn).performClick();
		follow(opening, ActivationScreen.class);
		assertTrue(new SettingManager(app, null).getIsLegalConsent());
	}

	@Test
	public void launcherRoutesConsentedOwnerToActivationAndVerifiedOwnerToMain() {
		new SettingManager(app, null).setIsLegalConsent(true);
		Activity opening = launch();
		assertEquals(ActivationScreen.class.getName(), shadowOf(opening).getNextStartedActivity().getComponent().getClassName());

		// Once a verified owner is stored, the same launcher goes straight to MainActivity.
		ownerRow();
		TestServer.activateOwner(app, "972502345670");
		opening = launch();
		assertEquals(MainActivity.class.getName(), shadowOf(opening).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void countryComesFromNetworkAndCountryCodesHandsBackThePick() {
		ActivationScreen activity = activation();
		TextView country = activity.findViewById(R.id.country_cc_txt);
		assertEquals("IL", country.getTag());
		assertTrue(country.getText().toString().endsWith("(+972)"));

		activity.findViewById(R.id.select_country_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		CountryCodes codes = Robolectric.buildActivity(CountryCodes.class, pick.intent).setup().get();
		ListView list = codes.findViewById(R.id.country_codes_listView);
		// The list has one row per region libphonenumber supports; the loop scans for France's row
		// by its short region code.
		assertEquals(PhoneNumberUtil.getInstance().getSupportedRegions().size(), list.getAdapter().getCount());
		int fr = 0;
		while (!((SingleCountry) list.getAdapter().getItem(fr)).getRegion_short().equals("FR"))
			fr++;
		list.getAdapter().getView(fr, null, list).performClick();
		assertTrue(codes.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(codes).getResultCode());

		// The pick is handed back by hand, passing CountryCodes' result intent to ActivationScreen
		// as its activity result, which updates the tag and the shown calling code.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
		assertEquals("FR", country.getTag());
		assertTrue(country.getText().toString().endsWith("(+33)"));
	}

	@Test
	public void phoneNumberIsCheckedConfirmedAndAuthenticated() {
		ActivationScreen activity = activation();
		// "12345" fails validation and shows the illegal-phone message. The neutral button
		// dismisses that dialog before the next attempt.
		AlertDialog error = submitPhone(activity, "12345");
		assertEquals(app.getString(R.string.activation_illegal_phone), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		AlertDialog confirm = submitPhone(activity, "0502345671");
		// A valid local number is shown in international format for confirmation. The SMS then
		// goes to the digits with the country code and no plus.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("+972 50-234-5671"));
		String[] sent = confirmAndWaitForSms(confirm);
		assertEquals("972502345671", sent[0]);
		assertTrue(sent[1].matches("Your Key:\\d+"));
	}

	@Test
	public void smsKeyVerifiesOwnerUploadsContactsAndOpensProfileEntry() throws InterruptedException {
		// One address-book row in the data1 column. That number registers later, and the server's
		// announcement of it shows that the address book was uploaded.
		MatrixCursor book = new MatrixCursor(new String[] { "data1" });
		book.addRow(new Object[] { "050-234-5679" });
		Rows.cursor = book;
		Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
		// ZbaboService is reported as already running, so ActivationScreen starts no service when
		// it opens, which the next assertion checks.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ZbaboService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
		ActivationScreen activity = activation();
		assertNull(shadowOf(activity).getNextStartedService()); // the service runs already
		String[] sent = confirmAndWaitForSms(submitPhone(activity, "0502345672"));
		// The key SMS arrives from an unrelated sender number; only its text carries the key.
		receiveSms("972500000000", sent[1]);

		UserManager UM = new UserManager(app);
		TestServer.waitFor(UM::isOwnerVerified);
		assertEquals("972502345672", UM.getOwnerPhone());
		TestServer.waitFor(() -> activity.isFinishing());
		assertEquals(FacebookConnection.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		boolean update = false;
		// Drains every started service intent, looking for ZbaboService started with the update
		// extra set.
		for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null;)
			update |= ZbaboService.class.getName().equals(started.getComponent().getClassName()) && started.getBooleanExtra("update", false);
		assertTrue(update);
		// The uploaded address book (sent as the owner) makes the server announce the contact when it joins.
		Thread.sleep(300); // resendOwner's thread queues the upload
		java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown); // runs after the app's queued requests
		TestServer.waitFor(() -> queued.getCount() == 0);
		TestServer.register("972502345679");
		StringBuilder updates = new StringBuilder(); // each update is delivered once
		// Every poll's reply is appended, so an announcement returned by an earlier poll still
		// counts when a later poll returns nothing new.
		TestServer.waitFor(() -> updates.append(post("972502345672", "GET_UPDATES", "")).indexOf("user_joined|972502345679") >= 0);
	}

	@Test
	public void wrongSmsKeyGoesToManualVerificationWhereOnlyTheRightCodePasses() {
		ActivationScreen activity = activation();
		String[] sent = confirmAndWaitForSms(submitPhone(activity, "0502345673"));
		String key = sent[1].substring("Your Key:".length());
		// The substitute key always differs from the real one, so this SMS can never verify by
		// chance.
		receiveSms("972500000000", "Your Key:" + (key.equals("111111") ? "222222" : "111111"));

		TestServer.waitFor(() -> VerificationScreen.class.getName().equals(
				shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		ShadowActivity.IntentForResult verify = shadowOf(activity).getNextStartedActivityForResult();
		UserManager UM = new UserManager(app);
		assertFalse(UM.isOwnerVerified());

		// The manual screen rejects a wrong code with a toast and stays open. The right code
		// verifies the owner, finishes the screen and opens FacebookConnection.
		VerificationScreen screen = Robolectric.buildActivity(VerificationScreen.class, verify.intent).setup().get();
		EditText code = screen.findViewById(R.id.key_txt);
		code.setText("999999");
		screen.findViewById(R.id.continue_btn).performClick();
		TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.err_code), toastText());
		assertFalse(screen.isFinishing());
		assertFalse(UM.isOwnerVerified());

		code.setText(key);
		screen.findViewById(R.id.continue_btn).performClick();
		TestServer.waitFor(screen::isFinishing);
		assertTrue(UM.isOwnerVerified());
		assertEquals("972502345673", UM.getOwnerPhone());
		assertEquals(FacebookConnection.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Once the screen's result is handed back, ActivationScreen finishes as well.
		shadowOf(activity).receiveResult(verify.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void smsLinkSessionIsVerifiedByTheServer() {
		// The empty requester is still sent, because only null leaves requester_info out. The key
		// texted back becomes the session in the inbox link, which is dated now.
		post("", "AUTHENTICATE_USER", "{\"phone\":\"+972502345674\",\"cc\":\"972\"}");
		String session = sms.get(0)[1].substring("Your Key:".length());
		MatrixCursor inbox = new MatrixCursor(new String[] { "date", "body" });
		inbox.addRow(new Object[] { String.valueOf(System.currentTimeMillis()), "Join me on Zbabo http://sn.im/a1?i=" + session });
		Rows.cursor = inbox;
		// Registering the inbox provider before ActivationScreen opens lets it find the link and
		// verify the owner without any typing.
		Robolectric.setupContentProvider(Rows.class, "sms");

		ActivationScreen activity = activation();
		TestServer.waitFor(activity::isFinishing);
		UserManager UM = new UserManager(app);
		assertTrue(UM.isOwnerVerified());
		assertEquals("972502345674", UM.getOwnerPhone());
		assertEquals(FacebookConnection.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profileEntrySavesNameAndCameraPictureThenOpensMain() {
		ownerRow();
		TestServer.activateOwner(app, "972502345675");
		FacebookConnection screen = Robolectric.buildActivity(FacebookConnection.class).setup().get();
		screen.findViewById(R.id.fb_login_button).performClick(); // the stand-in logs nobody in
		((EditText) screen.findViewById(R.id.user_name)).setText("Dana");

		screen.findViewById(R.id.fb_profile_text).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getResources().getStringArray(R.array.picture_dialog_items).length, choose.getListView().getCount());
		// Item 0 of the picture dialog starts the camera. The result's data extra carries a small
		// bitmap, which makes the profile picture visible.
		shadowOf(choose).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fb_profile_picture).getVisibility());

		screen.findViewById(R.id.btn_continue).performClick();
		shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, ZbaboService.class),
				Robolectric.buildService(ZbaboService.class).get().onBind(null)); // what ZbaboService answers to MainActivity's bind
		UserManager UM = new UserManager(app);
		// The continue click saved the name and picture on user 1, the owner row.
		assertEquals("Dana", UM.getUserLocalName(1));
		assertNotNull(UM.getUserLocalPicture(1));
		follow(screen, MainActivity.class);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void installReferrerIsStored() {
		// The referrer arrives URL-encoded and is stored decoded, so %3D becomes "=".
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnewsletter"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=newsletter", new SettingManager(app, null).getReferrer());
	}

	// ---- rules

	@Test
	public void phoneValidation() {
		// A lower-case region is accepted, and a number in international "+" form validates
		// whatever the region. A local number fails under the wrong region or an empty one.
		assertTrue(PhoneUtilities.checkPhoneNumberValidation("0502345671", "il"));
		assertTrue(PhoneUtilities.checkPhoneNumberValidation("+33 6 12 34 56 78", "IL"));
		assertFalse(PhoneUtilities.checkPhoneNumberValidation("12345", "IL"));
		assertFalse(PhoneUtilities.checkPhoneNumberValidation("0502345671", "US"));
		assertFalse(PhoneUtilities.checkPhoneNumberValidation("0502345671", ""));
	}

	@Test
	public void smsKeyParsing() {
		ownerRow();
		UserManager UM = new UserManager(app);
		SettingManager SM = new SettingManager(app, null);
		// Without the waiting flag, a key SMS is ignored. With the flag set, a text without the
		// key prefix is ignored and the flag stays set. A key after a line break is still parsed,
		// stored as user 1's local name, and the flag is cleared.
		receiveSms("972500000000", "Your Key:111111"); // no key is awaited
		assertNull(UM.getUserLocalName(1));
		SM.setWaitingForMsg(true);
		receiveSms("972500000000", "Hello");
		assertNull(UM.getUserLocalName(1));
		assertTrue(SM.getWaitingForMsg());
		receiveSms("972500000000", "Your Key:\n483920");
		assertEquals("483920", UM.getUserLocalName(1));
		assertFalse(SM.getWaitingForMsg());
	}
}
