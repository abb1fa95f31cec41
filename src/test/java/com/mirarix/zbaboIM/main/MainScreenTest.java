/*
 * Drives MainActivity the way a user reaches it, through OpeningPage with a ZbaboService binder,
 * against the server TestServer starts, and checks the chat list, contacts page, profile page,
 * main menu and service-driven refreshes. Each test calls owner first, seeds users and chats
 * through UserManager and ChatManager, then calls launch, and close tears the activity down
 * afterwards. Lists only create child rows once measured and laid out, so the view helper lays the
 * window out before each lookup. The shown, menu and next helpers read what the screen draws,
 * offers or starts. The ask helper sends raw requests as a second device, so server state can be
 * set up or checked without the owner's screens.
 */
package com.mirarix.zbaboIM.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.Chat;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.db.MyEventListener;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.gui.MainActivity;
import com.mirarix.zbaboIM.gui.activation.OpeningPage;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.chats.ChatsActivity;
import com.mirarix.zbaboIM.gui.groups.GroupInfo;
import com.mirarix.zbaboIM.gui.groups.NewGroupBasic;
import com.mirarix.zbaboIM.gui.settings.ProfileSettingsActivity;
import com.mirarix.zbaboIM.gui.settings.SettingsMain;
import com.mirarix.zbaboIM.gui.users.StatusActivity;
import com.mirarix.zbaboIM.gui.users.UserInfo;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.users.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MainActivity from the launcher: chat list, contacts page, own profile page, main menu, service updates. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set only by launch; a test that never launches leaves it null, which is why close checks it.
	 */
	ActivityController<MainActivity> controller;

	/** A fresh database and an activated owner, as TestServer leaves it. */
	public static UserManager owner(Context ctx, String phone) {
		// The server is started before the owner is activated on it, and the UserManager is built
		// only after both steps.
		TestServer.start();
		TestServer.activateOwner(ctx, phone);
		return new UserManager(ctx);
	}

	/** A request of a second device through the app's own ServerDB; returns the server's answer. */
	public static String ask(Context ctx, String phone, String type, String name, String json, String file) {
		// A one-element array lets the anonymous listener hand back its answer; it stays null
		// until a callback fires, which is the condition waitFor polls.
		final String[] reply = new String[1];
		new ServerDB(TestServer.requester(phone), ctx).httpRequest(1, new MyEventListener() {
			// String.valueOf turns a null response into "null", so the slot is filled on any
			// completion, and trim lets callers compare exact strings such as "1".
			public void onEventCompleted(int id, String response) { reply[0] = String.valueOf(response).trim(); }
			// A failure also fills the slot, so the wait ends and the caller's assertion shows
			// "failed" instead of timing out.
			public void onEventFailed(int id, String response) { reply[0] = "failed"; }
		}, System.getProperty("zbabo.server"), type, name, json, file);
		TestServer.waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/** Launches the app as a user does: OpeningPage routes the activated owner to MainActivity. */
	MainActivity launch(ZbaboService service) {
		// Registered before any activity is built, so a bind made while an activity starts is
		// answered with this service's binder.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, ZbaboService.class), service.onBind(null));
		OpeningPage opening = Robolectric.buildActivity(OpeningPage.class).setup().get();
		Intent next = shadowOf(opening).getNextStartedActivity();
		// OpeningPage only routes; its next intent must name MainActivity for an activated owner,
		// and that same intent, extras included, starts MainActivity.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The chat list may get its adapter after setup returns; tests that read rows before this
		// point could see an empty list.
		TestServer.waitFor(() -> ((ListView) view(R.id.chats_listView)).getAdapter() != null);
		return controller.get();
	}

	MainActivity launch() {
		// The service here is built but never created, so it supplies a binder without running its
		// update checks; serviceUpdatesRefreshChatsAndContacts calls create itself.
		return launch(Robolectric.buildService(ZbaboService.class).get());
	}

	@After
	public void close() {
		// Unbinds (and lets the service read that), so its static client list keeps no finished screen.
		if (controller != null)
			controller.pause().stop().destroy();
		// Runs whatever the teardown posted to the main thread before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the screen out (so lists have rows) and finds the view. */
	<T extends View> T view(int id) {
		View root = controller.get().getWindow().getDecorView();
		// An exact 480 by 1600 pixel spec gives every list a fixed height, so laid-out rows exist
		// for getChildAt.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return root.findViewById(id);
	}

	/** The row titles as the list draws them (getView), header rows left out. */
	static List<String> shown(ListView lv) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		// Adapter positions include header rows, so counting from the header count skips them;
		// each row is inflated fresh, with null as the recycled view.
		for (int i = lv.getHeaderViewsCount(); i < adapter.getCount(); i++)
			titles.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.txtTitle)).getText().toString());
		return titles;
	}

	/** Long-presses the row at position and picks the context menu item with that title. */
	void menu(int list_id, int position, String title) {
		ListView lv = view(list_id);
		// getChildAt indexes visible children, so the first visible position is subtracted; for
		// example, position 1 with position 0 first visible is child 1.
		assertTrue(lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// Items are matched by their toString text, so the title must equal the menu label
		// exactly.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				// Idling lets the picked action's posted work finish before the caller checks what
				// it started.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A missing title fails the test with the title named, instead of silently picking
		// nothing.
		throw new AssertionError("no menu item " + title);
	}

	static boolean bold(View row, int id) {
		android.graphics.Typeface face = ((TextView) row.findViewById(id)).getTypeface();
		// A null typeface counts as plain, and testing the BOLD bit alone means bold italic also
		// counts as bold.
		return face != null && (face.getStyle() & android.graphics.Typeface.BOLD) != 0;
	}

	void type(int id, String text) {
		((EditText) controller.get().findViewById(id)).setText(text);
	}

	Intent next() {
		// Each call consumes one started intent, so successive calls walk through the starts in
		// order and return null when none is left.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	int chat(ChatManager CHM, String name, String phone) {
		return CHM.createNewChatPhone(name, null, new Timestamp(System.currentTimeMillis()), phone);
	}

	@Test
	public void chatListTapAndLongPressMenus() {
		UserManager UM = owner(ctx, "972501000101");
		int bob = UM.addUser("Bob", null, "972501000102", null, true);
		int carol = UM.addUser("Carol", null, "972501000103", null, true);
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		int bob_chat = chat(CHM, "Bob", "972501000102");
		CHM.addChatLineLocal(new com.mirarix.zbaboIM.chats.ChatLine(bob_chat, 1, bob, new Timestamp(System.currentTimeMillis()), "see you :smile:", true, false, true));
		// The group chat exists only locally, under the group id "g7", with Bob and Carol as
		// participants.
		int group_chat = CHM.createNewChatIds("g7", "Hikers", null, new Timestamp(System.currentTimeMillis()), Arrays.asList(bob, carol));
		MainActivity main = launch();
		ListView chats = view(R.id.chats_listView);
		assertEquals(Arrays.asList("Bob", "Hikers"), shown(chats));
		// The last line is drawn with its emoticon as a picture (SpannableText).
		Spanned last = (Spanned) ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.lastRow)).getText();
		assertEquals("see you :smile:", last.toString());
		// The raw text still contains the emoticon code, but exactly one ImageSpan covers it, so
		// one picture is drawn.
		assertEquals(1, last.getSpans(0, last.length(), ImageSpan.class).length);
		// The new group is unread (bold); its row, reused for Bob's read chat, is drawn plain.
		View unread = chats.getAdapter().getView(1, null, chats);
		assertTrue(bold(unread, R.id.txtTitle) && bold(unread, R.id.lastRow));
		// Handing the bold row back as the recycled view checks that the adapter clears the bold
		// style, not just sets it.
		View reused = chats.getAdapter().getView(0, unread, chats);
		assertFalse(bold(reused, R.id.txtTitle) || bold(reused, R.id.lastRow));

		chats.getAdapter().getView(0, null, chats).performClick();
		Intent open = next();
		assertEquals(ChatDialogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob_chat, open.getIntExtra("chat_id", -1));
		// is_chats is true when a chat is opened from the chat list; the contacts page sends false
		// instead, as checked further down.
		assertTrue(open.getBooleanExtra("is_chats", false));

		// Context menu labels depend on the row: a one-to-one chat offers "View contact", a group
		// offers "Group info".
		menu(R.id.chats_listView, 0, "View contact");
		Intent info = next();
		assertEquals(UserInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(bob, info.getIntExtra("user_id", -1));
		assertEquals("972501000102", info.getStringExtra("phone"));

		menu(R.id.chats_listView, 0, "Email conversation");
		Intent email = next();
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		Intent mail = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("see you"));

		menu(R.id.chats_listView, 1, "Group info");
		Intent group = next();
		assertEquals(GroupInfo.class.getName(), group.getComponent().getClassName());
		assertEquals(group_chat, group.getIntExtra("chat_id", -1));
		assertEquals("g7", group.getStringExtra("group_id"));
	}

	/** A chat may have no name or no time yet (a new sender's chat has none until its first line). */
	@Test
	public void chatsWithoutNameOrTimeSortAndParcel() {
		// bare has neither a name nor a timestamp; sorting must not fail on it and puts it before
		// the named chat.
		Chat named = new Chat(1), bare = new Chat(2);
		named.setName("Bob");
		List<Chat> chats = new ArrayList<Chat>(Arrays.asList(named, bare));
		Collections.sort(chats);
		assertEquals(Arrays.asList(bare, named), chats);
		Parcel parcel = Parcel.obtain();
		bare.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Parceling is checked on the bare chat because a null timestamp must survive the write
		// and read.
		Chat back = Chat.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(2, back.getChatID());
		assertNull(back.getTimestamp());
	}

	@Test
	public void welcomeRowWhenNoChats() {
		owner(ctx, "972501000201");
		launch();
		ListView chats = view(R.id.chats_listView);
		// With no chats, the list shows a single welcome row rather than an empty list.
		assertEquals(Arrays.asList("Welcome To Zbabo"), shown(chats));
		chats.getAdapter().getView(0, null, chats).performClick();
		assertTrue(next().getBooleanExtra("is_welcome", false));
	}

	@Test
	public void searchFieldFiltersChats() {
		UserManager UM = owner(ctx, "972501000301");
		UM.addUser("Bob", null, "972501000302", null, true);
		UM.addUser("Carol", null, "972501000303", null, true);
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		chat(CHM, "Bob", "972501000302");
		chat(CHM, "Carol", "972501000303");
		MainActivity main = launch();
		main.findViewById(R.id.search_btn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_txt).getVisibility());
		// Upper-case "CAR" still finds Carol, so the filter ignores case.
		type(R.id.search_txt, "CAR");
		TestServer.waitFor(() -> shown(view(R.id.chats_listView)).equals(Arrays.asList("Carol")));
		// A second tap on the search button drops the filter, and both chats come back.
		main.findViewById(R.id.search_btn).performClick();
		TestServer.waitFor(() -> shown(view(R.id.chats_listView)).equals(Arrays.asList("Bob", "Carol")));
	}

	@Test
	public void deletedChatsLeaveTheListAndStayOutOfFilters() {
		UserManager UM = owner(ctx, "972501000401");
		int bob = UM.addUser("Bob", null, "972501000402", null, true);
		int carol = UM.addUser("Carol", null, "972501000403", null, true);
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		TestServer.register("972501000402");
		// Bob's device creates the group on the server with the owner as a member; the answer is
		// used as the group id.
		String band = ask(ctx, "972501000402", "HANDLE_GROUPS", "NEW_GROUP", "{\"name\":\"Band\",\"phones\":[\"972501000401\"]}", null);
		chat(CHM, "Bob", "972501000402");
		CHM.createNewChatIds(band, "Band", null, new Timestamp(System.currentTimeMillis()), Arrays.asList(bob, carol));
		chat(CHM, "Carol", "972501000403");
		MainActivity main = launch();

		// Row 0 is Bob's chat; "Delete chat" removes it from the list at once, with no server
		// round trip awaited.
		menu(R.id.chats_listView, 0, "Delete chat");
		assertEquals(Arrays.asList("Band", "Carol"), shown(view(R.id.chats_listView)));
		menu(R.id.chats_listView, 0, "Delete and exit group"); // leaves on the server, then locally
		TestServer.waitFor(() -> shown(view(R.id.chats_listView)).equals(Arrays.asList("Carol")));
		assertEquals(1, CHM.getAllOwnerChats().size());
		// After the owner leaves, the server lists only Bob as a participant.
		assertEquals("{\"participants\":[\"972501000402\"]}", ask(ctx, "972501000402", "HANDLE_GROUPS", "GET_PARTICIPANTS", "{\"group_id\":\"" + band + "\"}", null));

		main.findViewById(R.id.search_btn).performClick();
		type(R.id.search_txt, "b");
		// "b" would match the deleted Bob and Band chats, so an empty result shows deleted chats
		// stay out of the filter.
		TestServer.waitFor(() -> shown(view(R.id.chats_listView)).isEmpty());
		type(R.id.search_txt, "");
		TestServer.waitFor(() -> shown(view(R.id.chats_listView)).equals(Arrays.asList("Carol")));
	}

	@Test
	public void contactsPageSearchTapInviteAndNewGroup() {
		UserManager UM = owner(ctx, "972501000501");
		UM.addUser("Bob", null, "972501000502", null, true);
		UM.addUser("Carol", null, "972501000503", null, true);
		MainActivity main = launch();
		ViewPager pager = main.findViewById(R.id.viewpager);
		// A tab tap (Robolectric's TabHost draws no tab views) turns the pager.
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(main.getString(R.string.title_tab_contacts), ((TextView) main.findViewById(R.id.title)).getText());
		assertEquals(Arrays.asList("Bob", "Carol"), shown(view(R.id.users_listView)));

		main.findViewById(R.id.search_btn).performClick();
		ListView users = view(R.id.users_listView);
		((EditText) ((View) users.getParent()).findViewById(R.id.search_txt)).setText("bo");
		TestServer.waitFor(() -> shown(view(R.id.users_listView)).equals(Arrays.asList("Bob")));

		ListView header = view(R.id.profile_listview);
		// The header list's first row starts the invite share, and its second row starts
		// NewGroupBasic.
		header.getChildAt(0).performClick();
		Intent invite = next();
		assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		header.getChildAt(1).performClick();
		assertEquals(NewGroupBasic.class.getName(), next().getComponent().getClassName());

		users = view(R.id.users_listView);
		// With the filter "bo", the first row after the headers is Bob.
		users.getChildAt(users.getHeaderViewsCount()).performClick();
		Intent open = next();
		assertEquals(ChatDialogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("972501000502", open.getStringExtra("phone"));
		// A default of 0 means that reading -1 proves the extra was set: a contact with no chat
		// yet is opened with chat id -1.
		assertEquals(-1, open.getIntExtra("chat_id", 0));
		assertFalse(open.getBooleanExtra("is_chats", true));
	}

	@Test
	public void profilePageShowsOwnerAndOpensEditAndSettings() {
		UserManager UM = owner(ctx, "972501000601");
		MainActivity main = launch();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		// Turning the pager also moves the tab host, so the two stay in step in both directions.
		assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		shadowOf(Looper.getMainLooper()).idle();
		TextView name = main.findViewById(R.id.profile_name);
		assertEquals("Owner", name.getText().toString());
		// An owner with no picture is shown with the empty_pic drawable.
		assertEquals(R.drawable.empty_pic, shadowOf(((ImageView) main.findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId());

		// The title's edit button: on return the page shows the name saved meanwhile.
		main.findViewById(R.id.edit).performClick();
		assertEquals(ProfileSettingsActivity.class.getName(), next().getComponent().getClassName());
		// The owner is user id 1, since renaming id 1 changes the name on the owner's profile page
		// after pause and resume.
		UM.setUserLocalName(1, "Renamed");
		controller.pause().resume();
		assertEquals("Renamed", name.getText().toString());

		main.findViewById(R.id.profile_btn).performClick();
		assertEquals(ProfileSettingsActivity.class.getName(), next().getComponent().getClassName());
		ViewPager pager = view(R.id.viewpager);
		// getFragment reaches the profile page's fragment so its own list can be tapped.
		View page = MainActivity.getFragment(pager, (FragmentPagerAdapter) pager.getAdapter(), 2).getView();
		((ListView) page.findViewById(R.id.profile_listview)).getChildAt(1).performClick();
		assertEquals(SettingsMain.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void mainMenuAndChatsNewChat() {
		owner(ctx, "972501000701");
		MainActivity main = launch();
		ViewPager pager = main.findViewById(R.id.viewpager);
		// "New chat" only turns the pager to the contacts page.
		shadowOf(main).clickMenuItem(R.id.new_chat);
		assertEquals(1, pager.getCurrentItem());
		shadowOf(main).clickMenuItem(R.id.new_group);
		assertEquals(NewGroupBasic.class.getName(), next().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.contacts);
		// The contacts item starts a system pick intent rather than one of the app's screens.
		assertEquals(Intent.ACTION_PICK, next().getAction());
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(SettingsMain.class.getName(), next().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.status);
		assertEquals(StatusActivity.class.getName(), next().getComponent().getClassName());

		// ChatsActivity's own "new chat" brings up the contacts page too, starting nothing.
		pager.setCurrentItem(0);
		// A bare view given the add_btn id stands in for the button, so onClick runs without
		// laying out page 0.
		View add = new View(main);
		add.setId(R.id.add_btn);
		((ChatsActivity) MainActivity.getFragment(pager, (FragmentPagerAdapter) pager.getAdapter(), 0)).onClick(add);
		assertEquals(1, pager.getCurrentItem());
		assertNull(next());
	}

	@Test
	public void serviceUpdatesRefreshChatsAndContacts() {
		owner(ctx, "972501000801");
		TestServer.register("972501000802");
		// The owner's address book holds 803, who joins later; 802 writes to the owner.
		ask(ctx, "972501000801", "HANDLE_CONTACTS", "UPDATE_LOADED_CONTACTS", "{\"phones\":[\"+972501000803\"]}", null);
		ServiceController<ZbaboService> service = Robolectric.buildService(ZbaboService.class);
		launch(service.get());
		assertEquals(Arrays.asList("Welcome To Zbabo"), shown(view(R.id.chats_listView)));
		TestServer.register("972501000803");
		// The server answers "1" when it accepts the line sent from the phone ending in 802.
		assertEquals("1", ask(ctx, "972501000802", "HANDLE_CHATS", "SEND_CHAT_LINE", "{\"line_id\":\"5\",\"receiver_id\":\"972501000801\",\"line\":\"hello\"}", null));
		ask(ctx, "972501000802", "HANDLE_GROUPS", "NEW_GROUP", "{\"name\":\"Team\",\"phones\":[\"972501000801\"]}", null);

		service.create();  // its first update check runs at once
		try {
			// The unknown sender's chat is titled by its phone, next to the new group "Team".
			TestServer.waitFor(() -> shown(view(R.id.chats_listView)).containsAll(Arrays.asList("972501000802", "Team")));
			// Once registered, the address-book phone appears on the contacts page through the
			// service's update, since nothing else refreshes it.
			TestServer.waitFor(() -> shown(view(R.id.users_listView)).contains("972501000803"));
		} finally {
			// Destroying the service in finally stops its updates even when a wait above fails.
			service.destroy();
		}
	}
}
