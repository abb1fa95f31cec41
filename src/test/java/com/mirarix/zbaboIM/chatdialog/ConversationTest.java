/*
 * Checks the chat screen's text-line behaviour end to end against the test server: sending and
 * storing lines, receiving the peer's lines through the service, read marks, acknowledgements,
 * typing status, copy and delete, the options menus for a contact and for a group, and resending
 * after a refusal. Every test assigns conv first, because close uses it after each test. Lines go
 * out through the input and send button and are read back from the peer's polled updates. The
 * peer's actions are posted as its app would and delivered by receive, which pushes "update" to
 * the service until the screen shows the result.
 */
package com.mirarix.zbaboIM.chatdialog;

import static com.mirarix.zbaboIM.chatdialog.Conversation.bubbles;
import static com.mirarix.zbaboIM.chatdialog.Conversation.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.db.LocalDB;
import com.mirarix.zbaboIM.gui.MainActivity;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.users.UserInfo;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * The platform line separator; on the wire it becomes ":ls:", as the assertions show.
	 */
	private static final String NL = System.getProperty("line.separator");
	private Conversation conv;

	@After
	public void close() {
		conv.close();
	}

	@Test
	public void linesTypedInAContactsChatAreStoredShownAndReachTheOtherPhone() {
		conv = new Conversation(true);
		MainActivity main = conv.open(MainActivity.class, null);
		main.findViewById(R.id.new_message).performClick();
		ListView users = main.findViewById(R.id.users_listView);
		users.getAdapter().getView(1, null, users).performClick(); // after the list's header
		// The click on the contact row started the chat screen; that intent is opened here.
		ChatDialogActivity chat = conv.open(shadowOf(main).getNextStartedActivity());

		send(chat, "a | b" + NL + "c");
		send(chat, "   ");
		// The whitespace-only line is not sent, so only the first bubble exists.
		assertEquals(1, bubbles(chat).getChildCount());
		TextView shown = bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_text);
		assertTrue(shown.getText().toString().startsWith("a | b"));
		assertTrue("font size", shown.getTextSize() > 0);
		List<ChatLine> stored = conv.CHM.getAllChatLines(conv.CHM.getChatIdByUserId(conv.peer_id));
		assertEquals(1, stored.size());
		// Storage keeps the original text, with its '|' and line break.
		assertEquals("a | b" + NL + "c", stored.get(0).getLine());
		String update = conv.peerGets("chat_line|");
		// On the wire, '|' becomes ":cs:" and the line break ":ls:", so the field separators stay
		// unambiguous.
		assertTrue(update, update.startsWith("chat_line||" + conv.owner + "|") && update.contains("|a :cs: b:ls:c|"));
	}

	@Test
	public void linesOfTheOtherPhoneArriveThroughTheServiceInTheOpenChatOnly() {
		conv = new Conversation(true);
		int third = conv.UM.addUser("Other", null, Conversation.phone(), null, false);
		int other = conv.CHM.createNewChatId("Other", null, new Timestamp(0), third);
		conv.CHM.setIsLastLineRead(other, true);
		conv.CHM.addChatLineLocal(new ChatLine(other, 0, third, new Timestamp(0), "unread elsewhere", false, false, true));
		// Adding an incoming line clears the last-line-read flag that was set just before.
		assertFalse(conv.CHM.isLastLineRead(other)); // the chat list shows it unread again
		LocalDB db = LocalDB.getInstance(conv.ctx); // lines of a time range
		// A line at time 0 falls inside the range 0 to 1 and outside the range 1 to now.
		assertEquals(1, db.getChatLines(other, new Timestamp(0), new Timestamp(1)).size());
		assertTrue(db.getChatLines(other, new Timestamp(1), new Timestamp(System.currentTimeMillis())).isEmpty());
		final ChatDialogActivity chat = conv.open(conv.contactChat()); // no chat yet: the other phone starts it

		conv.peerPosts("SEND_CHAT_LINE", "{\"receiver_id\":\"" + conv.owner + "\",\"line\":\"x:ls:y:cs:z\",\"line_id\":7}");
		conv.receive(() -> bubbles(chat).getChildCount() == 1);
		int chat_id = conv.CHM.getChatIdByUserId(conv.peer_id);
		final ChatLine got = conv.CHM.getAllChatLines(chat_id).get(0);
		// The incoming text is turned back: ":ls:" to the line break and ":cs:" to '|'.
		assertEquals("x" + NL + "y|z", got.getLine());
		// The open chat marks both the line and its chat as read, in the background.
		TestServer.waitFor(() -> conv.CHM.isChatLineRead(got.getLineId()) && conv.CHM.isLastLineRead(chat_id));
		// The other chat's line stays unread while it is not open.
		assertFalse(conv.CHM.getUnreadChatLines(other).isEmpty());

		conv.open(conv.existingChat(other)); // from the chats list
		// Opening that chat from the chats list marks it read.
		assertTrue(conv.CHM.isLastLineRead(other));
	}

	@Test
	public void twoLinesUpdatesCloseTogetherShowALineOnce() throws Exception {
		conv = new Conversation(true);
		int chat_id = conv.CHM.createNewChatId("Peer", null, new Timestamp(0), conv.peer_id);
		ChatDialogActivity chat = conv.open(conv.existingChat(chat_id));
		int line_id = conv.CHM.addChatLineLocal(new ChatLine(chat_id, 0, conv.peer_id, new Timestamp(0), "once", false, false, true));
		// Two calls in a row stand in for two updates arriving close together.
		chat.getLinesRunnable();
		chat.getLinesRunnable();
		TestServer.waitFor(() -> conv.CHM.isChatLineRead(line_id));
		Thread.sleep(500); // the second update's turn
		shadowOf(Looper.getMainLooper()).idle();
		// The line added once is shown once, not once per update.
		assertEquals(1, bubbles(chat).getChildCount());
	}

	@Test
	public void theOtherPhonesAcknowledgementTurnsTheMarkToSeen() {
		conv = new Conversation(true);
		ChatDialogActivity chat = conv.open(conv.contactChat());
		send(chat, "seen?");
		ChatDialogActivity again = conv.open(conv.existingChat(conv.CHM.getChatIdByUserId(conv.peer_id)));
		final ImageView sent = bubbles(chat).getChildAt(0).findViewById(R.id.chat_line_seen);
		final ImageView reopened = bubbles(again).getChildAt(0).findViewById(R.id.chat_line_seen);
		// Before any acknowledgement, both screens show v1.
		assertEquals(R.drawable.v1, shadowOf(sent.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.v1, shadowOf(reopened.getDrawable()).getCreatedFromResId());

		// The sixth '|'-separated field of the peer's update is the line's id.
		String line_id = conv.peerGets("seen?").split("\\|")[5];
		conv.peerPosts("SEND_MESSAGE_ACK", "{\"phone\":\"" + conv.owner + "\",\"line_id\":" + line_id + "}");
		// Both screens, including the one opened later, must switch to v2.
		conv.receive(() -> shadowOf(sent.getDrawable()).getCreatedFromResId() == R.drawable.v2
				&& shadowOf(reopened.getDrawable()).getCreatedFromResId() == R.drawable.v2);
	}

	@Test
	public void typingIsSentAndTheOtherSidesTypingShowsInTheTitle() {
		conv = new Conversation(true);
		ChatDialogActivity chat = conv.open(conv.contactChat());
		((EditText) chat.findViewById(R.id.line_text)).setText("typ");
		// Typing sends start then stop in that order; peerGets returns the earliest matching
		// update and removes it, so the second call gets stop.
		assertEquals("startlivetype|" + conv.owner, conv.peerGets("livetype|"));
		assertEquals("stoplivetype|" + conv.owner, conv.peerGets("livetype|"));

		final TextView status = chat.findViewById(R.id.chat_status);
		conv.peerPosts("SET_LIVE_TYPING", "{\"phone\":\"" + conv.owner + "\"}");
		conv.receive(() -> status.getText().toString().equals("Typing..."));
		conv.peerPosts("SET_OFF_LIVE_TYPING", "{\"phone\":\"" + conv.owner + "\"}");
		// Typing off empties the status text.
		conv.receive(() -> status.getText().length() == 0);
	}

	@Test
	public void aLineIsCopiedOrDeleted() {
		conv = new Conversation(true);
		ChatDialogActivity chat = conv.open(conv.contactChat());
		send(chat, "keep me");
		send(chat, "drop me");
		bubbles(chat).getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 of the long-press dialog copies the line to the clipboard.
		assertEquals("keep me", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		bubbles(chat).getChildAt(1).performLongClick();
		// Item 1 deletes it from the screen and from storage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, bubbles(chat).getChildCount());
		List<ChatLine> left = conv.CHM.getAllChatLines(conv.CHM.getChatIdByUserId(conv.peer_id));
		assertEquals(1, left.size());
		assertEquals("keep me", left.get(0).getLine());

		send(chat, "drop me too"); // the newest id was deleted, so the database gives another
		bubbles(chat).getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The second delete also removes a line whose id was newly assigned.
		assertEquals(1, conv.CHM.getAllChatLines(conv.CHM.getChatIdByUserId(conv.peer_id)).size());
	}

	@Test
	public void theMenusShowTheContactOrGroupCallEmailAndClear() {
		conv = new Conversation(true);
		ChatDialogActivity chat = conv.open(conv.contactChat());
		send(chat, "to be cleared");
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		// A contact chat's menu has no group info item.
		assertNull(menu.findItem(R.id.group_info_profile));
		chat.findViewById(R.id.profile_btn).performClick();
		chat.onOptionsItemSelected(menu.findItem(R.id.view_contact));
		// The profile button and View contact each started a UserInfo for the peer, so two intents
		// are checked.
		for (int i = 0; i < 2; i++) {
			Intent info = shadowOf(chat).getNextStartedActivity();
			assertEquals(UserInfo.class.getName(), info.getComponent().getClassName());
			assertEquals(conv.peer_id, info.getIntExtra("user_id", -1));
		}
		chat.onOptionsItemSelected(menu.findItem(R.id.call));
		// The number is dialled with a leading '+'.
		assertEquals("tel:+" + conv.peer, shadowOf(chat).getNextStartedActivity().getDataString());
		chat.onOptionsItemSelected(menu.findItem(R.id.email_conversation));
		// The email intent is wrapped in the started intent's EXTRA_INTENT.
		Intent mail = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("to be cleared"));
		chat.onOptionsItemSelected(menu.findItem(R.id.clear_conversation));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clear runs after confirmation; idling lets it finish before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, bubbles(chat).getChildCount());
		assertTrue(conv.CHM.getAllChatLines(conv.CHM.getChatIdByUserId(conv.peer_id)).isEmpty());

		int other = conv.UM.addUser("Other", null, Conversation.phone(), null, false);
		// A group chat with id "g6", named Friends, holding the peer and one more user.
		int group = conv.CHM.createNewChatIds("g6", "Friends", null, new Timestamp(0), Arrays.asList(conv.peer_id, other));
		chat = conv.open(conv.existingChat(group));
		menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		// A group's menu has no call item.
		assertNull(menu.findItem(R.id.call));
		chat.onOptionsItemSelected(menu.findItem(R.id.group_info_profile));
		Intent info = shadowOf(chat).getNextStartedActivity();
		assertEquals(group, info.getIntExtra("chat_id", -1));
		assertEquals("g6", info.getStringExtra("group_id"));
	}

	@Test
	public void aLineTheServerRefusedIsSentAgain() {
		conv = new Conversation(false);
		ChatDialogActivity chat = conv.open(conv.contactChat());
		// The second call restores the default executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // answered at once: the server does not know the owner
		send(chat, "once more");
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Once the server knows the owner, the refused line reaches the peer without being typed
		// again.
		TestServer.register(conv.owner);
		assertTrue(conv.peerGets("chat_line|").contains("|once more|"));
	}
}
