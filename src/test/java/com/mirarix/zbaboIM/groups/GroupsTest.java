package com.mirarix.zbaboIM.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.TestServer;
import com.mirarix.zbaboIM.chats.Chat;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.group.GroupManager;
import com.mirarix.zbaboIM.gui.groups.GroupInfo;
import com.mirarix.zbaboIM.gui.groups.NewGroupBasic;
import com.mirarix.zbaboIM.gui.select.ParticipantsAdapter;
import com.mirarix.zbaboIM.gui.select.SelectUsers;
import com.mirarix.zbaboIM.gui.select.SelectedUsers;
import com.mirarix.zbaboIM.users.User;
import com.mirarix.zbaboIM.users.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Groups: a new group from the screens, membership, group info, leave and close. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	private Context ctx;
	private UserManager UM;
	private String owner;

	/** Replies of the managers, by request id. */
	private final Map<Integer, Object> replies = new HashMap<Integer, Object>();
	private final UIEventListener listener = new UIEventListener() {
		public void onEventCompleted(int request_id, Object response) { replies.put(request_id, response); }
		public void onEventFailed(int request_id, Object response) {}
	};

	@Before
	public void setUp() {
		TestServer.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** An activated owner and registered, locally known users; phones are unique per test. */
	private int[] people(String base, String... names) {
		owner = base + "0";
		TestServer.activateOwner(ctx, owner);
		UM = new UserManager(ctx);
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			TestServer.register(phone(base, i));
			ids[i] = UM.addUser(names[i], null, phone(base, i), null, true);
		}
		return ids;
	}

	private static String phone(String base, int i) {
		return base + (i + 1);
	}

	private Object reply(int request_id) {
		TestServer.waitFor(() -> replies.containsKey(request_id));
		return replies.get(request_id);
	}

	private static String toast() {
		ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
		return ((TextView) view.getChildAt(1)).getText().toString();
	}

	private static View title(Activity activity, int id) {
		return activity.getWindow().findViewById(id);
	}

	/** The rows an adapter shows, each bound as the list would bind it. */
	private static List<View> rows(ListAdapter adapter, Context ctx) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getView(i, null, new FrameLayout(ctx)));
		return rows;
	}

	private static List<String> titles(ListAdapter adapter, Context ctx, int id) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(adapter, ctx))
			titles.add(((TextView) row.findViewById(id)).getText().toString());
		return titles;
	}

	private void type(AutoCompleteTextView search, String text, int count) {
		search.setText(text);
		TestServer.waitFor(() -> search.getAdapter().getCount() == count);
	}

	/** The gallery the picture comes from: one image whose DATA is a file. */
	public static class Gallery extends ContentProvider {
		static File file;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file == null ? null : file.getPath() });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** SelectedUsers as NewGroupBasic starts it. */
	private SelectedUsers selectedUsers(String name) {
		return Robolectric.buildActivity(SelectedUsers.class, new Intent(ctx, SelectedUsers.class).putExtra("GROUP_NAME", name)).setup().get();
	}

	/** The group screens up to SelectedUsers, named and with a picture; returns that screen. */
	private SelectedUsers newGroup(String name, byte[] picture) throws Exception {
		NewGroupBasic basic = Robolectric.buildActivity(NewGroupBasic.class).setup().get();
		ShadowActivity shadow = shadowOf(basic);
		title(basic, R.id.any_btn).performClick();
		assertEquals(ctx.getString(R.string.err_group_name), toast());
		assertNull(shadow.getNextStartedActivity());

		Gallery.file = File.createTempFile("group", ".png");
		Files.write(Gallery.file.toPath(), picture);
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		pickPicture(basic, "content://test.gallery/images/1");

		((TextView) basic.findViewById(R.id.group_name)).setText(name);
		title(basic, R.id.any_btn).performClick();
		Intent next = shadow.getNextStartedActivity();
		assertEquals(SelectedUsers.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SelectedUsers.class, next).setup().get();
	}

	private static void pickPicture(NewGroupBasic basic, String uri) {
		ShadowActivity shadow = shadowOf(basic);
		basic.findViewById(R.id.add_group_pic).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	/**
	 * Opens the checklist from SelectedUsers, ticks the rows at these positions, each bound into the
	 * row view before it as a scrolled list recycles it, and comes back with Done. Returns the
	 * checklist's names.
	 */
	private List<String> pick(SelectedUsers selected, int... positions) {
		ShadowActivity shadow = shadowOf(selected);
		selected.findViewById(R.id.add_users).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		SelectUsers select = Robolectric.buildActivity(SelectUsers.class, pick.intent).setup().get();
		ListView checklist = select.findViewById(R.id.users_listview);
		List<String> names = titles(checklist.getAdapter(), select, R.id.txtTitle);
		View row = null;
		for (int position : positions) {
			row = checklist.getAdapter().getView(position, row, checklist);
			((CheckBox) row.findViewById(R.id.listview_item_checkbox)).setChecked(true);
		}
		title(select, R.id.any_btn).performClick();
		shadow.receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return names;
	}

	/** A new group from the screens: name (empty refused) and picture, participants by search and checklist, one removed, Done. */
	@Test
	public void newGroupFromTheScreens() throws Exception {
		int[] ids = people("97250810000", "Bella", "Carl", "Dana");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] picture = png.toByteArray();
		SelectedUsers selected = newGroup("Trip", picture);

		title(selected, R.id.any_btn).performClick();
		assertEquals(ctx.getString(R.string.empty_group), toast());

		AutoCompleteTextView search = selected.findViewById(R.id.search_contact_txt);
		type(search, "bel", 1);
		rows(search.getAdapter(), selected).get(0).performClick();
		type(search, "dan", 1);
		rows(search.getAdapter(), selected).get(0).performClick();

		assertEquals(Arrays.asList("Carl"), pick(selected, 0));

		// Dana removed again
		ListView picked = selected.findViewById(R.id.users_listview);
		assertEquals(Arrays.asList("Bella", "Dana", "Carl"), titles(picked.getAdapter(), selected, R.id.user_title));
		rows(picked.getAdapter(), selected).get(1).findViewById(R.id.user_remove).performClick();
		assertEquals("2/20", ((TextView) selected.findViewById(R.id.users_limit_txt)).getText().toString());

		title(selected, R.id.any_btn).performClick();
		TestServer.waitFor(selected::isFinishing);

		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		List<Chat> chats = CHM.getAllOwnerChats();
		assertEquals(1, chats.size());
		Chat chat = chats.get(0);
		assertEquals("Trip", chat.getName());
		assertNotNull(chat.getGroupId());
		byte[] stored = CHM.getPicture(chat.getChatID());
		assertTrue(BitmapFactory.decodeByteArray(picture, 0, picture.length).sameAs(BitmapFactory.decodeByteArray(stored, 0, stored.length)));
		assertEquals(Arrays.asList(ids[0], ids[1]), CHM.getParticipantIdsFromChat(chat.getChatID()));
	}

	/** A picture with no file path (no cursor, or none in it) is none; a camera photo goes on at preview size. */
	@Test
	public void groupPictureFromAnotherAppOrTheCamera() throws Exception {
		people("97250880000");
		NewGroupBasic basic = Robolectric.buildActivity(NewGroupBasic.class).setup().get();
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		Gallery.file = null;
		pickPicture(basic, "content://test.gallery/images/1");
		pickPicture(basic, "content://test.elsewhere/images/1");

		BufferedImage photo = new BufferedImage(3264, 2448, BufferedImage.TYPE_INT_RGB);
		Random noise = new Random(21);
		for (int y = 0; y < photo.getHeight(); y++)
			for (int x = 0; x < photo.getWidth(); x++)
				photo.setRGB(x, y, noise.nextInt());
		Gallery.file = File.createTempFile("photo", ".jpg");
		ImageIO.write(photo, "jpg", Gallery.file);
		assertTrue(Gallery.file.length() > 2 << 20);
		pickPicture(basic, "content://test.gallery/images/1");
		((TextView) basic.findViewById(R.id.group_name)).setText("Album");
		title(basic, R.id.any_btn).performClick();
		byte[] sent = shadowOf(basic).getNextStartedActivity().getByteArrayExtra("PICTURE");
		assertTrue(sent.length < 1 << 20); // one binder transaction carries at most 1 MB
		assertEquals(204, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
	}

	/** Filtering the checklist keeps every participant and tick for Done. */
	@Test
	public void checklistFilterKeepsEveryone() {
		people("97250890000", "Ora", "Pia");
		SelectedUsers selected = selectedUsers("Two");
		selected.findViewById(R.id.add_users).performClick();
		SelectUsers select = Robolectric.buildActivity(SelectUsers.class, shadowOf(selected).getNextStartedActivityForResult().intent).setup().get();
		ListView checklist = select.findViewById(R.id.users_listview);
		((CheckBox) checklist.getAdapter().getView(1, null, checklist).findViewById(R.id.listview_item_checkbox)).setChecked(true);
		((ParticipantsAdapter) checklist.getAdapter()).getFilter().filter("ora");
		TestServer.waitFor(() -> checklist.getAdapter().getCount() == 1);
		title(select, R.id.any_btn).performClick();
		List<User> picked = shadowOf(select).getResultIntent().getParcelableArrayListExtra(SelectUsers.USER_ARR);
		assertEquals(1, picked.size());
		assertEquals("Pia", picked.get(0).getName());
	}

	/** The search field filters on every letter (the second one rebinds recycled rows). */
	@Test
	public void searchNarrowsWithEachLetter() throws Exception {
		people("97250820000", "Anna", "Andy", "Bob");
		SelectedUsers selected = selectedUsers("Club");
		AutoCompleteTextView search = selected.findViewById(R.id.search_contact_txt);

		type(search, "a", 2);
		ListAdapter adapter = search.getAdapter();
		View row = adapter.getView(0, null, new FrameLayout(selected));
		adapter.getView(1, row, new FrameLayout(selected));
		assertEquals("Andy", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());

		type(search, "an", 2);
		type(search, "ann", 1);
		assertEquals(Arrays.asList("Anna"), titles(adapter, selected, R.id.txtTitle));
		type(search, "9725082000", 3);
	}

	/** A user picked from the checklist is no longer offered, by search or checklist. */
	@Test
	public void sameUserCannotBeAddedTwice() throws Exception {
		people("97250830000", "Eve", "Evan");
		SelectedUsers selected = selectedUsers("Pair");
		pick(selected, 0);

		AutoCompleteTextView search = selected.findViewById(R.id.search_contact_txt);
		type(search, "ev", 1);
		assertEquals(Arrays.asList("Evan"), titles(search.getAdapter(), selected, R.id.txtTitle));
		rows(search.getAdapter(), selected).get(0).performClick();

		selected.findViewById(R.id.add_users).performClick();
		assertEquals(ctx.getString(R.string.no_available_participants), toast());
		assertEquals(Arrays.asList("Eve", "Evan"), titles(((ListView) selected.findViewById(R.id.users_listview)).getAdapter(), selected, R.id.user_title));
	}

	/** A checklist row recycled for another user shows and ticks that user. */
	@Test
	public void checklistRowTicksTheUserItShows() {
		people("97250870000", "Mia", "Noa");
		SelectedUsers selected = selectedUsers("Duo");
		pick(selected, 0, 1);
		assertEquals(Arrays.asList("Mia", "Noa"), titles(((ListView) selected.findViewById(R.id.users_listview)).getAdapter(), selected, R.id.user_title));
	}

	/** A group made on another member's device, as the server holds it; returns its group id. */
	private String groupOf(String creator, String name, String... members) {
		List<User> users = new ArrayList<User>();
		for (String member : members) {
			User user = new User(0);
			user.setPhone(member);
			users.add(user);
		}
		GroupManager GM = new GroupManager(ctx, TestServer.requester(creator));
		return (String) reply(GM.createNewGroup(listener, name, new Timestamp(System.currentTimeMillis()), null, users));
	}

	/** The owner polls and joins the groups announced to it, as the service does. */
	private int join(String group_id) {
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		@SuppressWarnings("unchecked")
		List<String> updates = (List<String>) reply(CHM.getUpdates(listener, UM.getOwnerRequesterInfo()));
		assertTrue(updates.toString(), updates.contains("group_update|" + group_id));
		GroupManager GM = new GroupManager(ctx, UM.getOwnerRequesterInfo());
		return (Integer) reply(GM.participantCreateNewGroupChat(listener, group_id));
	}

	/** A member gets the group (group_update, GET_GROUP_INFO); a line sent in it reaches every other member. */
	@Test
	public void membersGetTheGroupAndItsLines() {
		int[] ids = people("97250840000", "Gil", "Hana");
		String group_id = groupOf(phone("97250840000", 0), "Band", owner, phone("97250840000", 1));
		int chat_id = join(group_id);

		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());
		assertEquals("Band", CHM.getName(chat_id));
		assertEquals(group_id, CHM.getGroupId(chat_id));
		assertEquals(Arrays.asList(ids[0], 1, ids[1]), CHM.getParticipantIdsFromChat(chat_id));

		ChatLine line = new ChatLine(chat_id, 7, 1, new Timestamp(System.currentTimeMillis()), "hello band", false, false, false);
		assertEquals(true, reply(CHM.sendChatLine(listener, line)));
		for (int i = 0; i < 2; i++) {
			String member = phone("97250840000", i);
			ChatManager theirs = new ChatManager(ctx, TestServer.requester(member));
			// A group's lines come in the poll after its group_update.
			String updates = reply(theirs.getUpdates(listener, TestServer.requester(member))).toString()
					+ reply(theirs.getUpdates(listener, TestServer.requester(member)));
			assertTrue(updates, updates.contains("chat_line|" + group_id + "|" + owner + "|"));
			assertTrue(updates, updates.contains("|hello band|7"));
		}

		// A participant taken out of the chat leaves the others, in a loaded chat and in the stored one.
		Chat loaded = CHM.getChatById(chat_id);
		loaded.removeParticipant(ids[0]);
		assertEquals(2, loaded.getParticipants().length);
		CHM.removeParticipantFromChat(chat_id, ids[0]);
		assertEquals(Arrays.asList(1, ids[1]), CHM.getParticipantIdsFromChat(chat_id));
	}

	private static List<String> participants(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString());
		return names;
	}

	/** GroupInfo of a local group chat, as the chat's menu and the chat list open it. */
	private GroupInfo info(String group_id) {
		int chat_id = new ChatManager(ctx, UM.getOwnerRequesterInfo()).getChatIdByGroupId(group_id);
		return Robolectric.buildActivity(GroupInfo.class, new Intent(ctx, GroupInfo.class)
				.putExtra("chat_id", chat_id).putExtra("group_id", group_id)).setup().get();
	}

	/** A group the owner made, as SelectedUsers makes it (server, then local chat); returns its group id. */
	private String ownGroup(String name, Timestamp created, int... ids) {
		List<User> users = new ArrayList<User>();
		for (int id : ids) {
			User user = new User(id);
			user.setPhone(UM.getUserPhone(id));
			users.add(user);
		}
		GroupManager GM = new GroupManager(ctx, UM.getOwnerRequesterInfo());
		String group_id = (String) reply(GM.createNewGroup(listener, name, created, null, users));
		GM.createGroupLocally(group_id, name, created, null, users);
		return group_id;
	}

	/** Group info: name, date, creator (the owner) and participants; a long-press on a participant. */
	@Test
	public void groupInfoOfTheOwnersGroup() {
		int[] ids = people("97250850000", "Ivo", "Jon");
		Timestamp created = Timestamp.valueOf("2024-05-06 07:08:09");
		GroupInfo screen = info(ownGroup("Team", created, ids));

		assertEquals("Team", ((TextView) screen.findViewById(R.id.group_name)).getText().toString());
		assertEquals(created.toString(), ((TextView) screen.findViewById(R.id.group_creation_date)).getText().toString());
		TextView creator = screen.findViewById(R.id.group_owner_name);
		TestServer.waitFor(() -> creator.getText().toString().equals("Owner"));
		assertTrue(screen.findViewById(R.id.delete_close_btn).getLayoutParams().width != 0);
		ListView list = screen.findViewById(R.id.participants_listview);
		assertEquals(Arrays.asList("Ivo", "Jon"), participants(list));
		// Whether the owner is the creator: a reply that is no number (ServerDB's "Error") is a no.
		GroupManager GM = new GroupManager(ctx, UM.getOwnerRequesterInfo());
		int asked = GM.getIsCreator(listener, "0");
		GM.onEventCompleted(asked, "Error");
		assertEquals(false, replies.get(asked));

		// A long-press on the last participant opens its menu (the header row is no participant).
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		View last = list.getChildAt(list.getHeaderViewsCount() + 1);
		assertTrue(last.performLongClick());
	}

	/** A member leaves (LEAVE_GROUP), the creator closes (CLOSE_GROUP); the local chat goes with it. */
	@Test
	public void memberLeavesAndCreatorCloses() {
		int[] ids = people("97250860000", "Kim", "Lea");
		String kim = phone("97250860000", 0);
		String group_id = groupOf(kim, "Leavers", owner, phone("97250860000", 1));
		join(group_id);
		ChatManager CHM = new ChatManager(ctx, UM.getOwnerRequesterInfo());

		GroupInfo member = info(group_id);
		TextView creator = member.findViewById(R.id.group_owner_name);
		TestServer.waitFor(() -> creator.getText().toString().equals("Kim"));
		assertEquals(0, member.findViewById(R.id.delete_close_btn).getLayoutParams().width);
		member.findViewById(R.id.delete_exit_btn).performClick();
		TestServer.waitFor(() -> CHM.getChatIdByGroupId(group_id) == -1);
		GroupManager theirs = new GroupManager(ctx, TestServer.requester(kim));
		assertEquals(Arrays.asList(kim, phone("97250860000", 1)), reply(theirs.getGroupParticipants(listener, group_id)));

		// The owner's own group, closed by the owner
		String own_id = ownGroup("Closers", new Timestamp(System.currentTimeMillis()), ids[1]);
		GroupInfo creator_screen = info(own_id);
		TextView own_creator = creator_screen.findViewById(R.id.group_owner_name);
		TestServer.waitFor(() -> own_creator.getText().toString().equals("Owner"));
		creator_screen.findViewById(R.id.delete_close_btn).performClick();
		TestServer.waitFor(() -> CHM.getChatIdByGroupId(own_id) == -1);
		assertNull(reply(theirs.getCreatorPhone(listener, own_id)));
	}
}
