/*
 * Drives the server replacement started by TestServer through the app's own UserManager and
 * ChatManager, as two phones would. One test registers two numbers, catching each SMS key through
 * the server's sms hook and checking that a wrong key is refused before the right one is accepted.
 * The other sends a chat line from one phone and checks that the other phone's poll yields it
 * exactly once, as a pipe-separated record.
 */
package com.mirarix.zbaboIM.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.users.UserManager;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server replacement of stubs/, reached through the app's own managers of two devices. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplacementTest {

	/** Records the last result a manager hands its listener. */
	static class Result implements UIEventListener {
		/**
		 * Holds the last value from onEventCompleted; onEventFailed leaves both fields untouched,
		 * so a failure never completes await.
		 */
		Object data;
		boolean done;

		public void onEventCompleted(int id, Object data) {
			this.data = data;
			done = true;
		}

		public void onEventFailed(int id, Object data) {
		}

		/**
		 * Waits through TestServer.waitFor until a completion has arrived, then clears done so the
		 * same Result can serve the next call, as verified and updates do below.
		 */
		Object await() {
			TestServer.waitFor(() -> done);
			done = false;
			return data;
		}
	}

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void twoPhonesRegisterWithTheirSmsKeys() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each pair is one number in the form given to authentication and in the form given to
		// verification.
		String[][] phones = {{"+972 52-100-0001", "052-1000001"}, {"+972 52-100-0002", "052-1000002"}};
		for (String[] phone : phones) {
			UserManager UM = new UserManager(ctx);
			String[] key = new String[1];
			// The hook keeps only the text after the 9-character prefix "Your Key:", so "Your
			// Key:1234" leaves key[0] as "1234"; any other SMS sets it to null.
			TestServer.server.sms = (to, text) -> key[0] = text.startsWith("Your Key:") ? text.substring(9) : null;
			UM.authenticateUser(new Result(), "972", "IL", phone[0], null);
			assertNotNull("no SMS key for " + phone[0], key[0]);

			Result verified = new Result();
			// Appending a digit gives a key that differs from the one sent, so verification must
			// answer false before the real key answers true.
			UM.verifyUser(verified, key[0] + "9", "972", "IL", phone[1], null);
			assertEquals(false, verified.await());
			UM.verifyUser(verified, key[0], "972", "IL", phone[1], null);
			assertEquals(true, verified.await());
		}
	}

	@Test
	public void chatLineOfOnePhoneReachesTheOtherOnce() {
		String a = "972521000011", b = "972521000012";
		TestServer.register(a);
		TestServer.register(b);
		Context ctx = RuntimeEnvironment.getApplication();
		new UserManager(ctx).createAllDbTables();

		// Phone a's managers: a chat with b, and a line sent in it.
		UserManager UM = new UserManager(ctx);
		UM.addUser("B", null, b, null, false);
		ChatManager CHM_a = new ChatManager(ctx, TestServer.requester(a));
		ChatLine line = new ChatLine();
		line.setChatId(CHM_a.createNewChatPhone("B", null, new Timestamp(System.currentTimeMillis()), b));
		line.setLineId(5);
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// The pipe inside the text must not split the record that b receives.
		line.setLine("hello | there");
		Result sent = new Result();
		CHM_a.sendChatLine(sent, line);
		assertEquals(true, sent.await());

		// Phone b's managers poll for it.
		ChatManager CHM_b = new ChatManager(ctx, TestServer.requester(b));
		Result updates = new Result();
		CHM_b.getUpdates(updates, TestServer.requester(b));
		List<?> got = (List<?>) updates.await();
		assertEquals(1, got.size());
		// The pipe is escaped because split takes a regex; fields are type, an empty field, sender
		// phone, an unchecked field, text and line id.
		String[] fields = ((String) got.get(0)).split("\\|");
		assertEquals("chat_line", fields[0]);
		assertEquals("", fields[1]);
		assertEquals(a, fields[2]);
		// The sent pipe comes back as ":cs:", which keeps the field split intact.
		assertEquals("hello :cs: there", fields[4]);
		assertEquals("5", fields[5]);

		// A second poll returns an empty list, so the line was delivered only once.
		CHM_b.getUpdates(updates, TestServer.requester(b));
		assertTrue(((List<?>) updates.await()).isEmpty());
	}
}
