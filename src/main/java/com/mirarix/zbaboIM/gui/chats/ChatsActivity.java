/*
 * A support Fragment that lists the owner's chats and lets the user open, filter, delete, email or
 * leave them. onCreateView inflates the layout, builds the user, chat and contact managers, and
 * posts a runnable that marks the user online and fills the list. After that, onResume refills the
 * list and onDestroy marks the user offline. Each fill makes a fresh ChatsAdapter and moves the
 * single search TextWatcher onto it, so typing filters whatever list is shown. Long-pressing a row
 * opens a user or group context menu, and the selected item's title picks the action in
 * onContextItemSelected.
 */
package com.mirarix.zbaboIM.gui.chats;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.chats.Chat;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.group.GroupManager;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.gui.groups.GroupInfo;
import com.mirarix.zbaboIM.gui.users.UserInfo;
import com.mirarix.zbaboIM.users.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Despite the Activity name this is a Fragment; it also serves as the click listener for the
 * title-bar buttons handled in onClick.
 */
public class ChatsActivity extends Fragment implements View.OnClickListener{
    private static final String LOG_CAT_TAG = "Zbabo";
    ChatsAdapter adapter;
    /**
     * CHM, UM and COM are built together in createManagers and stay null until onMyCreate runs,
     * which is why loadChatsToListView checks CHM first.
     */
    ChatManager CHM;
    UserManager UM;
    ContactManager COM;
    EditText search_txt;
    /**
     * The one watcher attached to search_txt, kept so it can be detached when a new adapter
     * replaces the old one.
     */
    MyTextWatcher text_watcher;
    List<Integer> existing_user_ids = new ArrayList<Integer>();
    /**
     * Set once onMyCreate has run, so onResume reloads the list only after the managers and views
     * exist.
     */
    boolean is_created = false;
    Activity activity;
	/**
	 * Passed to the adapter, which lowercases the search text and matches chats with it, so
	 * filtering does not depend on the device locale.
	 */
	Locale locale = Locale.ENGLISH;
    ImageButton add_btn, pic_back, search_btn;
    TextView title_search_add_name;
    EditText search_search_add;
    boolean is_group = false;
    String json_request;
    
    private  FragmentActivity fragment_activity;
   
    
    /**
     * The chat and contact managers are built from the owner's requester info read through the
     * UserManager, so UM must be created first.
     */
    private void createManagers() {
        UM = new UserManager(activity);
        String json_requester_info = UM.getOwnerRequesterInfo();
        CHM = new ChatManager(activity, json_requester_info);
        COM = new ContactManager(activity, json_requester_info);
    }
    private LinearLayout linear_layout;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		fragment_activity = super.getActivity();
		// The root is kept in linear_layout because loadChatsToListView finds the list and search
		// box through it; attachToRoot is false because the fragment manager attaches the returned
		// view.
		linear_layout = (LinearLayout) inflater.inflate(R.layout.activity_chats, container, false);
		onMyCreate(savedInstanceState);
	    return linear_layout;
	}

    public void onMyCreate(Bundle savedInstanceState) 
    {

        // The managers need a live Activity context, so this runs from onCreateView, once the
        // fragment is attached.
        activity = this.getActivity();
        createManagers();
        
        // Load GUI

        Handler h = new Handler();
        // A Handler made without a Looper argument binds to the calling thread, here the main
        // thread, so GUIRunnable runs only after onCreateView has returned the root view.
        h.post(new GUIRunnable());
        
        is_created = true;

    }
    
    @Override
    public void onResume()
    {
    	// It is already created
        if(is_created)
        	loadChatsToListView();
        super.onResume();
    }
    
    public void refreshChats()
    {
    	loadChatsToListView();
    }
    
    /**
     * Rebuilds the list from scratch on every call: it reads the owner's chats, adds a placeholder
     * when there are none, and installs a new adapter and search watcher.
     */
    private void loadChatsToListView() {
        Log.d(LOG_CAT_TAG, "ChatsActivity-loadChatsIntoListView");
        // Updating the screen with the chats (if any exist)
        if(CHM != null)
        {
            List<Chat> chats = CHM.getAllOwnerChats();
            if(chats == null)
                chats = new ArrayList<Chat>();
            // With no chats, a single welcome Chat with id 1 is shown so the list is never empty;
            // it exists only in this in-memory list.
            if(chats.size() == 0)
            {
                Chat chat = new Chat(1);
                chat.setName(getString(R.string.welcome_zbabo));
                chats.add(chat);
            }
            // A fresh adapter on each load drops any filter typed before; the watcher is moved to
            // it below.
            adapter = new ChatsAdapter(activity, R.layout.row_listview, chats, locale);

                    ListView chats_listView = (ListView) linear_layout.findViewById(R.id.chats_listView);
            
    		 // Line below is for filtering
    		search_txt = (EditText) linear_layout.findViewById(R.id.search_txt);
            chats_listView.setAdapter(adapter);
                
            // Each keystroke re-filters the adapter with the box's current text. The watcher of the
            // previous adapter is removed, so only the shown adapter is filtered.
            if(text_watcher != null)
                search_txt.removeTextChangedListener(text_watcher);
            text_watcher = new MyTextWatcher(adapter);
            search_txt.addTextChangedListener(text_watcher);
            
            // From here on, a long press on a row raises onCreateContextMenu in this fragment.
            this.registerForContextMenu(chats_listView);
        }
    }
    /**
     * Forwards each text change to its own adapter's filter; the before and after callbacks have
     * nothing to do.
     */
    private class MyTextWatcher implements TextWatcher {
        ChatsAdapter adapter;
        public MyTextWatcher(ChatsAdapter adapter) {
                this.adapter = adapter;
        }
        public void afterTextChanged(Editable arg0) {

        }
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
    			
                adapter.getFilter().filter(cs);
        }
}
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The ListView supplies AdapterContextMenuInfo, whose position indexes the adapter's
        // current, possibly filtered, rows.
        AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;
        Chat chat = adapter.getItem(info.position);

        // A chat counts as a group only when its group id has non-blank text, the same test the
        // adapter applies to its rows.
        boolean is_group = (chat.getGroupId() != null && chat.getGroupId().trim().length() > 0);
        MenuInflater inflater = activity.getMenuInflater();
        if(is_group)
            inflater.inflate(R.menu.menu_chats_group, menu);
        else
            inflater.inflate(R.menu.menu_chats_user, menu);
      
       
       
    }

@Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("clicked", "clicked"+item.getTitle());
        AdapterView.AdapterContextMenuInfo info;
                // The cast fails if the item did not come from an AdapterView's context menu;
                // returning false lets other handlers see the selection.
                try {
                        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                } catch (ClassCastException e) {
                        Log.e(LOG_CAT_TAG, "onContextItemSelected-bad menuInfo", e);
                        return false;
                }
                // ArrayAdapter's getItemId returns the position itself, so the lookup below
                // fetches the same row the menu was opened on.
                long id = adapter.getItemId(info.position);
                
                Chat chat = adapter.getItem((int) id);
                if(chat != null)
                {
                	String title = item.getTitle().toString();
                	// The action is chosen by the item's title text; a title containing none of
                	// the phrases falls through to the log at the end.
                	if(title.contains("View contact"))
                	{
                		List<Integer> user_ids = CHM.getParticipantIdsFromChat(chat.getChatID());
                		// Only the first participant is shown; when there are no participants
                		// nothing opens.
                		if(user_ids != null && !user_ids.isEmpty())
                		{
                        	int user_id = user_ids.get(0);
                        	String phone = UM.getUserPhone(user_id);
                            Intent user_info_intent = new Intent(activity, UserInfo.class);
                            user_info_intent.putExtra("user_id", user_id);
                            user_info_intent.putExtra("phone", phone);
                            startActivity(user_info_intent);
                		}
                	}
                	else if(title.contains("Delete chat"))
                	{
                		Log.d("clicked", "clicked-deletechat"+item.getTitle());
                        MyToast.show(fragment_activity, R.drawable.main_logo, getString(R.string.deleting_chat), Toast.LENGTH_SHORT);
                        // The chat is removed from storage first, then adapter.remove drops it
                        // from all three of the adapter's lists, so a later filter cannot bring it
                        // back.
                        CHM.removeChat(chat.getChatID());
                        adapter.remove(chat);
                     // Remove a specific item from the ArrayAdapter
                	}
                	else if(title.contains("Email conversation"))
                	{
                		Log.e(LOG_CAT_TAG, "Email conversation");

                		String conversations = CHM.getChatSummary(chat.getChatID());
                		// ACTION_SENDTO with an empty mailto URI offers email apps and leaves the
                		// recipient blank; the chat summary goes in the body.
                		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                			    "mailto","", null));

                			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Zbabo Conversations");
                			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, conversations);

                			// start the email client
                			activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                	}
                	else if(title.contains("Group info"))
                	{
                		String group_id = chat.getGroupId();
                        // GroupInfo opens with both the chat id and the group id unless the group
                        // id is null.
                        if(chat.getGroupId() != null)
                        {
                            Intent group_info_intent = new Intent(activity, GroupInfo.class);
                            group_info_intent.putExtra("chat_id", chat.getChatID());
                            group_info_intent.putExtra("group_id", group_id);
                            startActivity(group_info_intent);
                        }
                	}
                	else if(title.contains("Delete and exit group"))
                	{
                		Log.d("clicked", "clicked-deletegroup"+item.getTitle());
                        MyToast.show(fragment_activity, R.drawable.main_logo, getString(R.string.deleting_chat), Toast.LENGTH_SHORT);
                        // As GroupInfo's exit: the local chat goes once the server confirms the leave
                        new GroupManager(activity, UM.getOwnerRequesterInfo()).leaveGroup(new UIEventListener() {
                            public void onEventCompleted(int request_id, Object is_left) {
                                // The result arrives as a Boolean; the chat is kept both when it
                                // is false and when the request fails, so the list changes only
                                // after a confirmed leave.
                                if ((Boolean) is_left) {
                                    CHM.removeChat(chat.getChatID());
                                    adapter.remove(chat);
                                }
                            }
                            public void onEventFailed(int request_id, Object data) {
                            }
                        }, chat.getGroupId());
                	}
                	else
                	{
                		Log.e(LOG_CAT_TAG, "Missing-"+item.toString());
                	}
                }
                // True is returned for every item once the menu info is valid, including titles
                // that matched nothing.
                return true;
    }
    
    private void startNewChat()
    {
        // The users list is page 1 of MainActivity's pager, as MainActivity's own "new chat" shows it.
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    }
    
 
    
    /**
     * Clearing the text fires the current watcher with empty input, which restores the adapter's
     * full list before the box is shown.
     */
    public void showSearchBox()
    {
    	if(search_txt != null)
    	{
    		search_txt.setText("");
        	search_txt.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Clears the text the same way as showSearchBox, so a hidden box never leaves the list
     * filtered.
     */
    public void hideSearchBox()
    {
    	if(search_txt != null)
    	{
    		search_txt.setText("");
    		search_txt.setVisibility(View.GONE);
    	}
    }
    
    /**
     * The GUI work must run on the main thread, so it is posted to the end of the
     * message queue through a Handler bound to the thread that created it.
     */
    private class GUIRunnable implements Runnable
    {
        public void run()
        {
            // The user's access and online state are set before the list is filled; if going
            // online fails, the error is logged and the list still loads.
            UM.setUserAccess();
            try {
				UM.setUserOnline();
			} catch (Exception e) {
				Log.e(LOG_CAT_TAG, "ChatsActivity-GUIRunnable-setUserOnline-"+e.toString());
			}
            loadChatsToListView();
        }
    }
    
    @Override
    public void onDestroy()
    {
        Log.d(LOG_CAT_TAG, "ChatsActivity-onDestroy");
        // Pairs with GUIRunnable by setting the user offline; both catches only log, so
        // destruction always completes.
        super.onDestroy();
        try
        {
            
            try {
                UM.setUserOffline();
            } catch (Exception e) {
                Log.e(LOG_CAT_TAG, "ChatsActivity-onDestroy-SetUserOffline-"+e.toString());
            }
        } 
        catch (Throwable t) 
        {
            Log.e(LOG_CAT_TAG, "Failed to unbind from the service", t);
        }
    }

    
    @Override
    public void onPause()
    {
    	// Pause, stop and hide all clear and hide the search box, so the fragment comes back
    	// unfiltered.
    	hideSearchBox();
    	super.onPause();
    }
    
    @Override
    public void onHiddenChanged (boolean hidden)
    {
    	hideSearchBox();
    	super.onHiddenChanged(hidden);
    }
    
    @Override
    public void onStop()
    {
    	hideSearchBox();
    	super.onStop();
    }
    
	@Override
	public void onClick(View view) {
		// Switches the title bar between a title with an add button and a search field.
		switch (view.getId()) {
		case R.id.pic_back:
			// Back acts only while the search field is showing, swapping it out for the title and
			// the add button.
			if(search_search_add.getVisibility()==View.VISIBLE){
				search_search_add.setVisibility(View.GONE);
				title_search_add_name.setVisibility(View.VISIBLE);
				add_btn.setVisibility(View.VISIBLE);
				//show search, hide title, show plus
			}
			break;
		case R.id.search_btn:
			//pressed search
			//show edit box
			//hide other two
			search_search_add.setVisibility(View.VISIBLE);
			title_search_add_name.setVisibility(View.GONE);
			add_btn.setVisibility(View.GONE);
			break;
		case R.id.add_btn:
			//pressed plus
			startNewChat();
			break;
		default:
			break;
		}
	}
}
