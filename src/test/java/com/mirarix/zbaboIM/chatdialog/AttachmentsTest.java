/*
 * Drives the chat screen's attachment paths under Robolectric: emoticons, camera and gallery
 * pictures, video, voice clips, a location and a contact. Each one is checked on the owner's
 * screen and on what the second phone receives or downloads from the test server. Each test gets a
 * new registered Conversation with its chat screen already open on a contact chat that has no
 * lines yet, and close tears the screens and service down afterward. The Place and Scanner shadows
 * fix the geocoder's address and the camera's output file. attach, capture and jpeg share the flow
 * of picking a dialog item, standing in for the camera's write, and making image bytes to compare.
 */
package com.mirarix.zbaboIM.chatdialog;

import static com.mirarix.zbaboIM.chatdialog.Conversation.bubbles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.record.Recording;
import com.mirarix.zbaboIM.main.MainScreenTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the two nested shadows for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AttachmentsTest.Place.class, AttachmentsTest.Scanner.class })
public class AttachmentsTest {
	// JUnit builds a new instance for each test, so each test gets its own Conversation with the
	// owner activated on the test server.
	private Conversation conv = new Conversation(true);
	private ChatDialogActivity chat = conv.open(conv.contactChat()); // each is the chat's first line

	@After
	public void close() {
		// Pauses, stops and destroys every opened screen, destroys the service and idles the main
		// looper, so nothing carries into the next test.
		conv.close();
	}

	@Test
	public void theEmoticonPickedInTheGridIsInsertedAndShownInTheLine() {
		GridView grid = chat.findViewById(R.id.emoticon_grid);
		chat.findViewById(R.id.smilie_btn).performClick();
		assertTrue(grid.isShown());
		// The view at adapter position 2 is kept so its drawable can be compared with the span
		// later; the same position is passed to performItemClick.
		ImageView smile = (ImageView) grid.getAdapter().getView(2, null, grid);
		grid.performItemClick(smile, 2, 2);
		// Picking inserts the emoticon's text code into the input, not the picture itself.
		assertEquals(":smile:", ((EditText) chat.findViewById(R.id.line_text)).getText().toString());

		chat.findViewById(R.id.send_btn).performClick();
		// Child 0 is the only bubble, since the chat had no lines before this send.
		Spanned shown = (Spanned) ((TextView) bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_text)).getText();
		ImageSpan picture = shown.getSpans(0, shown.length(), ImageSpan.class)[0];
		// Drawables are compared by the resource id each was created from, because the grid and
		// the bubble hold separate drawable instances.
		assertEquals(shadowOf(smile.getDrawable()).getCreatedFromResId(), shadowOf(picture.getDrawable()).getCreatedFromResId());
		// peerGets polls the peer's GET_UPDATES until an update contains "chat_line|", so the line
		// travels as its text code.
		assertTrue(conv.peerGets("chat_line|").contains("|:smile:|"));
	}

	@Test
	public void aPhotoIsSentWithItsFileTheOtherPhoneLoadsItAndATapOpensIt() throws Exception {
		Intent camera = attach(R.id.add_image_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		String photo = capture(camera, jpeg());
		// peerLoads takes the fifth '|'-separated field of the file_update as the server name and
		// downloads it, so equal bytes prove the photo was uploaded unchanged.
		assertArrayEquals(jpeg(), conv.peerLoads(conv.peerGets("file_update|")));
		bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_img).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		// The view intent points at the very path the camera was told to write.
		assertEquals(photo, view.getData().getPath());
	}

	@Test
	public void aPictureFromTheOtherPhoneShowsOnceLoadedAndATapOpensIt() throws Exception {
		File sent = File.createTempFile("theirs", ".jpg");
		FileUtils.writeByteArrayToFile(sent, jpeg());
		// MainScreenTest.ask posts SEND_CHAT_LINE as the peer with the file attached; the test
		// expects the reply "1".
		assertEquals("1", MainScreenTest.ask(conv.ctx, conv.peer, "HANDLE_CHATS", "SEND_CHAT_LINE",
				"{\"receiver_id\":\"" + conv.owner + "\",\"line\":\"theirs.jpg\",\"line_id\":3}", sent.getPath()));
		// A one-element array lets the lambda store the image view it found.
		ImageView[] img = new ImageView[1];
		// receive pushes "update" to the service once a second; the bubble counts only when its
		// image has a drawable, which happens after the file is downloaded.
		conv.receive(() -> bubbles(chat).getChildCount() > 0
				&& (img[0] = bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_img)).getDrawable() != null);
		// Repeated pushes must not add the line twice.
		assertEquals(1, bubbles(chat).getChildCount());
		img[0].performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		assertArrayEquals(jpeg(), FileUtils.readFileToByteArray(new File(view.getData().getPath())));
	}

	@Test
	public void aFileSentAloneIsLoadedIntoAFileNotYetMade() throws Exception {
		File sent = File.createTempFile("alone", ".jpg");
		FileUtils.writeByteArrayToFile(sent, jpeg());
		// Uploads as the owner through ServerDB to the server whose address is read from the
		// "zbabo.server" system property; the result is the server-side name.
		String name = new ServerDB(TestServer.requester(conv.owner), conv.ctx).sendFileToServer(sent.getPath(),
				System.getProperty("zbabo.server"), "HANDLE_FILES", "SEND_FILE", "{}");
		// The message is the name itself, so a failure shows what the server returned.
		assertTrue(name, name.endsWith(".jpg"));
		// This file does not exist yet; getFileFromServer has to create it.
		File loaded = new File(sent.getPath() + ".loaded.jpg");
		List<Object> got = new ArrayList<Object>();
		conv.CHM.getFileFromServer(new UIEventListener() {
			public void onEventCompleted(int request_id, Object result) { got.add(result); }
			public void onEventFailed(int request_id, Object data) {}
		}, name, loaded.getPath());
		TestServer.waitFor(() -> !got.isEmpty());
		// A completed download reports Boolean true.
		assertEquals(true, got.get(0));
		assertArrayEquals(jpeg(), FileUtils.readFileToByteArray(loaded));
	}

	@Test
	public void aGalleryPictureAndAVideoAreSentWithTheirFiles() throws Exception {
		Intent gallery = attach(R.id.add_gallery_btn);
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		FileUtils.writeByteArrayToFile(picture, jpeg());
		// The gallery's answer is a file Uri in the result's data.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertArrayEquals(jpeg(), conv.peerLoads(conv.peerGets("file_update|")));

		Intent camera = attach(R.id.add_video_btn);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		capture(camera, "a video".getBytes());
		// Apps may not send the system's MEDIA_MOUNTED (a SecurityException since Android 4.4).
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, sent.getAction());
		// Matched by ".mp4|" because peerGets removes each update it returns, and the picture's
		// file_update was consumed above.
		assertArrayEquals("a video".getBytes(), conv.peerLoads(conv.peerGets(".mp4|")));
	}

	@Test
	public void aVoiceClipIsRecordedPlayedAndSentOrCancelled() throws Exception {
		Intent record = attach(R.id.add_audio_btn);
		Recording recording = conv.open(Recording.class, record);
		recording.findViewById(R.id.record_record_btn).performClick();
		recording.findViewById(R.id.record_stop).performClick();
		// Playback of the first clip reports a 2000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		recording.findViewById(R.id.record_play_btn).performClick();
		recording.findViewById(R.id.record_stop2).performClick();
		Thread.sleep(1500); // the progress bar's next tick
		shadowOf(Looper.getMainLooper()).idle();
		// A clip under a second is heard; after its last tick a tap on stop, or a pause, stops it once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		View playing = recording.findViewById(R.id.play_record);
		ProgressBar bar = recording.findViewById(R.id.record_progress_bar);
		recording.findViewById(R.id.record_play_btn).performClick();
		// Waits for the first progress tick or for the player view to hide; the next assertion
		// then requires it still shown, so a 500 ms clip did not end before its first tick.
		TestServer.waitFor(() -> bar.getProgress() > 0 || !playing.isShown());
		assertTrue(playing.isShown());
		Thread.sleep(1500); // its last tick
		recording.findViewById(R.id.record_stop2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		recording.findViewById(R.id.record_play_btn).performClick();
		recording.onPause();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The after_record panel must be showing for the send button below to be used.
		assertTrue(recording.findViewById(R.id.after_record).isShown());
		recording.findViewById(R.id.record_send_btn).performClick();

		Intent result = shadowOf(recording).getResultIntent();
		// MediaRecorder is shadowed and writes nothing.
		FileUtils.writeByteArrayToFile(new File(result.getStringExtra("file_name")), "a clip".getBytes());
		// Hands the chat the Recording's own result code and intent, as returning from it would.
		shadowOf(chat).receiveResult(record, shadowOf(recording).getResultCode(), result);
		assertArrayEquals("a clip".getBytes(), conv.peerLoads(conv.peerGets("file_update|")));
		bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_img).performClick();
		assertEquals("audio/*", shadowOf(chat).getNextStartedActivity().getType());

		Recording again = conv.open(Recording.class, record);
		again.findViewById(R.id.record_cancel_btn).performClick();
		shadowOf(chat).receiveResult(record, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		// Cancelling adds no bubble; the earlier clip stays the only one, and exactly one toast
		// has been shown.
		assertEquals(1, bubbles(chat).getChildCount());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aChatWithAFileLineWithoutAPathOpens() {
		int chat_id = conv.CHM.createNewChatId("Peer", null, new Timestamp(0), conv.peer_id);
		// as a gallery picture whose path could not be resolved is stored
		conv.CHM.addChatLineLocal(new ChatLine(chat_id, 0, 1, new Timestamp(0), null, true, true, false));
		// Opening by existingChat must still draw that one bubble whose line text is null.
		assertEquals(1, bubbles(conv.open(conv.existingChat(chat_id))).getChildCount());
	}

	@Test
	public void theLocationAndAContactAreSentAsLines() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.08);
		here.setLongitude(34.78);
		LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		// The provider must be enabled as well as have a last-known location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		attach(R.id.add_location_btn);
		// No intent is needed; the Place shadow's address parts arrive joined by ":ls:".
		assertTrue(conv.peerGets("chat_line|").contains("|1 Main St:ls:Springfield:ls:USA|"));

		Uri ann = Uri.parse("content://com.android.contacts/data/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("display_name", "data1"));
		row.setResults(new Object[][] { { "Ann", "+972 50 555 0101" } });
		// The resolver answers this Uri with one row of display_name and data1.
		shadowOf(chat.getContentResolver()).setCursor(ann, row);
		shadowOf(chat).receiveResult(attach(R.id.add_contact_btn), Activity.RESULT_OK, new Intent().setData(ann));
		// Name and number arrive joined by ":ls:".
		assertTrue(conv.peerGets("chat_line|").contains("|Ann:ls:+972 50 555 0101|"));
	}

	/** The geocoder's answer for any place. */
	@Implements(Geocoder.class)
	public static class Place {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Main St");
			address.setLocality("Springfield");
			address.setCountryName("USA");
			return Arrays.asList(address);
		}
	}

	/** The media scanner, asked before a camera gets a file to write. */
	@Implements(MediaStore.class)
	public static class Scanner {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// Hands back the file's own Uri so the camera's EXTRA_OUTPUT path is a plain file
			// path.
			return Uri.fromFile(file);
		}
	}

	/** Picks an item of the attachments dialog; the intent it starts, if any. */
	private Intent attach(int item) {
		// Opens the attachments dialog; the clicked item is looked up in the latest dialog shown.
		chat.findViewById(R.id.attach_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		return shadowOf(chat).getNextStartedActivity();
	}

	/** The camera writes the file and returns; its path. */
	private String capture(Intent camera, byte[] taken) throws Exception {
		// The chat chose the output file; its path is where the fake camera writes.
		String file = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		FileUtils.writeByteArrayToFile(new File(file), taken);
		// An empty result intent, as a camera that wrote to EXTRA_OUTPUT returns.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		return file;
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Separate calls are compared by content, so the tests rely on each call giving the same
		// bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
