package com.mirarix.zbaboIM.chatdialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * This app's activated owner, with ZbaboService running and bound, and a second registered phone
 * acting through its own ChatManager or the posts its app makes.
 */
final class Conversation {
	private static int next = 0;
	final Context ctx = RuntimeEnvironment.getApplication();
	final String owner = phone(), peer = phone();
	final UserManager UM;
	final ChatManager CHM;
	final int peer_id;
	private final ServiceController<ZbaboService> service;
	private final ChatManager peer_CHM;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private final List<String> peer_got = new ArrayList<String>();
	private boolean asking;

	/** registered: whether the server knows the owner (activation leaves it so). */
	Conversation(boolean registered) {
		TestServer.start(); // before any ServerDB
		peer_CHM = new ChatManager(ctx, TestServer.requester(peer));
		if (registered) {
			TestServer.activateOwner(ctx, owner);
		} else {
			UserManager owner_UM = new UserManager(ctx);
			owner_UM.createAllDbTables();
			owner_UM.addUser(null, null, null, null, false); // the service adds this row on its first start
			owner_UM.setUser(1, "Owner", null, owner, null, true);
			new SettingManager(ctx, null).setIsLegalConsent(true); // agreed to on the consent screen
		}
		UM = new UserManager(ctx);
		service = Robolectric.buildService(ZbaboService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, ZbaboService.class), service.get().onBind(new Intent(ctx, ZbaboService.class)));
		TestServer.register(peer);
		peer_id = UM.addUser("Peer", null, peer, null, false);
		CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
	}

	static String phone() {
		return String.format("9725406%05d", ++next);
	}

	/** The chat as the contacts page opens it, or as the chats list does. */
	Intent contactChat() {
		return new Intent(ctx, ChatDialogActivity.class).putExtra("chat_id", -1).putExtra("phone", peer).putExtra("is_chats", false);
	}

	Intent existingChat(int chat_id) {
		return new Intent(ctx, ChatDialogActivity.class).putExtra("chat_id", chat_id).putExtra("is_chats", true);
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
		// On a device the layout's requestFocus gives this; Robolectric answers what it is told.
		shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.line_text));
		opened.add(c.start().postCreate(null).resume().visible());
		return c.get();
	}

	ChatDialogActivity open(Intent intent) {
		return open(ChatDialogActivity.class, intent);
	}

	static void send(ChatDialogActivity chat, String line) {
		((EditText) chat.findViewById(R.id.line_text)).setText(line);
		chat.findViewById(R.id.send_btn).performClick();
	}

	static LinearLayout bubbles(ChatDialogActivity chat) {
		return chat.findViewById(R.id.chat_btn_layout);
	}

	/** The peer's next update that contains part, polling GET_UPDATES as the peer's service does. */
	String peerGets(final String part) {
		final String[] hit = new String[1];
		TestServer.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (String update : peer_got)
					if (hit[0] == null && update.contains(part))
						hit[0] = update;
				if (!asking && hit[0] == null) {
					asking = true;
					peer_CHM.getUpdates(listener(peer_got), TestServer.requester(peer));
				}
				peer_got.remove(hit[0]);
				return hit[0] != null;
			}
		});
		return hit[0];
	}

	/** The file the peer loads with GET_FILE, as its service does on a file_update. */
	byte[] peerLoads(String update) throws java.io.IOException {
		String server_name = update.split("\\|")[4];
		File file = File.createTempFile("peer", server_name.substring(server_name.lastIndexOf('.')));
		final List<Object> loaded = new ArrayList<Object>();
		peer_CHM.getFileFromServer(listener(loaded), server_name, file.getAbsolutePath());
		TestServer.waitFor(() -> loaded.contains(true));
		return FileUtils.readFileToByteArray(file);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private UIEventListener listener(final List results) {
		return new UIEventListener() {
			public void onEventCompleted(int request_id, Object result) {
				results.addAll(result instanceof List ? (List) result : Arrays.asList(result));
				asking = false;
			}

			public void onEventFailed(int request_id, Object data) {
			}
		};
	}

	/** A request of the peer's phone, posted as its app would. */
	String peerPosts(String request_name, String request) {
		return TestServer.post("HANDLE_CHATS", peer, request_name, request);
	}

	/** Pushes "update" to the service (as GcmBroadcastReceiver does) each second until shown. */
	void receive(final BooleanSupplier shown) {
		final long[] next_push = { 0 };
		TestServer.waitFor(() -> {
			if (System.currentTimeMillis() > next_push[0]) {
				next_push[0] = System.currentTimeMillis() + 1000;
				service.get().onStartCommand(new Intent(ctx, ZbaboService.class).putExtra("msg", "update"), 0, 1);
			}
			return shown.getAsBoolean();
		});
	}

	/** Closes the screens (so the service forgets them) and the service. */
	void close() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		service.destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
