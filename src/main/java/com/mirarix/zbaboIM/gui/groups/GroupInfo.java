/*
 * Screen showing a chat group's name, creation time, creator and participants, with buttons to
 * leave or close the group. Local data is read through ChatManager and UserManager by the chat_id
 * from the intent. Server work goes through GroupManager, whose calls return a request id. Each
 * request stores the public handler to run in method_map under that id, and onEventCompleted later
 * removes and invokes it by reflection with the response. The creator's phone arrives this way,
 * after which the creator's name and the button layout are redrawn.
 */
package com.mirarix.zbaboIM.gui.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.group.GroupManager;
import com.mirarix.zbaboIM.gui.users.UsersAdapter;
import com.mirarix.zbaboIM.users.User;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class GroupInfo extends Activity implements UIEventListener {
	/****Constants Values****/
	private static final String LOG_CAT_TAG = "Zbabo";
	private static final int GROUP_MAX_SIZE = 30;
	
	/****GUI Handlers****/
	private ListView participants_listview;
	private TextView group_owner_name;
	private Button delete_exit_btn;
	private Button delete_close_btn;
	
	/****Fields****/
	private boolean is_last_line_file;
	private boolean is_last_line_read;
	private String chat_name;
	private byte[] chat_picture;
	private String last_line;
	private String group_id;
	private boolean is_owner;
	private Timestamp timestamp;
	private int chat_id;
	private String creator_phone;
	private String creator_name;
	private UsersAdapter adapter;
	private List<User> users;
	private String owner_phone;
	
	/****Managers****/
	private UserManager UM;
	private ChatManager CHM;
	private ContactManager COM;
	private GroupManager GM;
	
	private Locale locale = Locale.ENGLISH;

	/**
	 * Maps a request id to its pending handler; the entry is removed on completion, so each
	 * handler runs at most once per request. Handlers take (int request id, response) and must be
	 * public, because getMethod only finds public methods.
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	/**
	    * Called when the activity is first created. 
	    */  
	
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setTitle();
	        
	        // Replaces the layout set inside setTitle; the custom title bar requested there stays.
	        setContentView(R.layout.activity_group_info);
	        
	        
	        // Managers come first: getExtrasFromIntent reads chat data through CHM and UM.
	        createManagers();
	        
	        getExtrasFromIntent();
	        
	        // The participants stored with the chat.
	        users = new ArrayList<User>();
	        // A null list leaves users empty; an id whose lookup throws is logged and skipped, so
	        // users can be shorter than the id list.
	        List<Integer> participant_ids = CHM.getParticipantIdsFromChat(chat_id);
	        if (participant_ids != null) {
	        	for (int participant_id : participant_ids) {
	        		try {
	        			users.add(UM.getUserById(participant_id));
	        		} catch (Exception e) {
	        			Log.e(LOG_CAT_TAG, "GroupInfo-getUserById-" + e.toString());
	        		}
	        	}
	        }
	        
	        // users must be filled before this because the adapter wraps it, and this must run
	        // before getCreatorPhone so the header views that getCreatorPhoneRespond updates
	        // exist.
	        initGUIControls();
	        
	        // The creator's name and the buttons follow when the server names the creator.
	        getCreatorPhone();
	    
	 }
	    
	 private void setTitle()
	 {
		 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // before setContentView and after super.onCreate
			setContentView(R.layout.activity_settings_main);
			// The title bar's back button and text are wired in initGUIControls.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_back);
	 }
	    
	 
	 private void getExtrasFromIntent()
	 {
		 Intent intent = getIntent();
        
        // A missing chat_id gives -1, which is then passed to every CHM lookup below.
        chat_id = intent.getIntExtra("chat_id", -1);
        group_id = intent.getStringExtra("group_id");
        // The group id stored for the chat overwrites the intent's group_id, so the stored value
        // is what leave and close use.
        group_id = CHM.getGroupId(chat_id);
 		chat_name = CHM.getName(chat_id);
 		chat_picture = CHM.getPicture(chat_id);
 		
 		timestamp = CHM.getTimestamp(chat_id);
 		last_line = CHM.getLastLine(chat_id);
 		is_last_line_file = CHM.isLastLineFile(chat_id);
 		is_last_line_read = CHM.isLastLineRead(chat_id);
        
        owner_phone = UM.getOwnerPhone();
	 }

	
	    
	 private void createManagers()
	 {
		 UM = new UserManager(this);
	     // All three managers share the owner's requester info, so UM must be built first.
	     String json_requester_info = UM.getOwnerRequesterInfo();
	        
	     CHM = new ChatManager(this, json_requester_info);
	     COM = new ContactManager(this, json_requester_info);
	     GM = new GroupManager(this, json_requester_info);
	 }
	 
	 private void initGUIControls()
	 {
		 ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
			back_btn.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					finish();
 				}
 			});
 			TextView titleBack = (TextView)findViewById(R.id.title_back);
			titleBack.setText(getString(R.string.title_group_info));
	        adapter = new UsersAdapter(this, R.layout.row_listview, users, locale, true);
	        
	         LayoutInflater mInflater = (LayoutInflater) 
	             getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      
	        View header = mInflater.inflate(R.layout.header_group_info, null, false);
	        View footer = mInflater.inflate(R.layout.footer_group_info, null, false);
	        
	        TextView group_name = (TextView)header.findViewById(R.id.group_name);
	        group_name.setText(chat_name);
	        
	        TextView group_creation_date = (TextView)header.findViewById(R.id.group_creation_date);
	        String timestamp_str = null;
	        // A missing timestamp leaves the creation date text empty.
	        if(timestamp != null)
	        	timestamp_str = timestamp.toString();
	        group_creation_date.setText(timestamp_str);
	        
	        group_owner_name = (TextView)header.findViewById(R.id.group_owner_name);
	        delete_exit_btn = (Button)footer.findViewById(R.id.delete_exit_btn);
	        delete_close_btn = (Button)footer.findViewById(R.id.delete_close_btn);
	        // At this point creator_name and creator_phone are still null, so the name is blank
	        // and the non-owner layout is used until the reply arrives.
	        showCreator();
	        
	        delete_exit_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the group_id field, i.e. the value read from CHM.
					leaveGroup(group_id);
				}
			});
	        
	        delete_close_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeGroup(group_id);
				}
			});
	        
	        participants_listview = (ListView)findViewById(R.id.participants_listview);
	        
	        // Header and footer are added before setAdapter; older Android versions reject
	        // addHeaderView after an adapter is set.
	        participants_listview.addHeaderView(header);
	        participants_listview.addFooterView(footer);
	        // A long press on a row opens the menu built in onCreateContextMenu.
	        registerForContextMenu(participants_listview);
	        
	        participants_listview.setAdapter(adapter);
	         
	 }
	 
	 /**
	  * Shows the creator's name, and the buttons that fit: the creator may close the group or
	  * leave it, the others may only leave.
	  */
	 private void showCreator()
	 {
	        group_owner_name.setText(creator_name);
	        
	        // This local shadows the field of the same name and is read fresh from UserManager.
	        String owner_phone = this.UM.getOwnerPhone();
	        // equals on a null creator_phone returns false, so before the reply the owner is
	        // treated as a non-owner.
	        boolean am_i_owner = owner_phone.equals(creator_phone);
	        
	        // For the others, exit spans the width and close gets zero width with no weight, so it
	        // collapses. The creator sees both at natural width.
	        if(!am_i_owner) {
	        	LinearLayout.LayoutParams delete_exit_btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	LinearLayout.LayoutParams delete_close_btn_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	
	        	delete_exit_btn.setLayoutParams(delete_exit_btn_params);
	        	delete_close_btn.setLayoutParams(delete_close_btn_params);
	        } else {
	        	LinearLayout.LayoutParams delete_exit_btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	LinearLayout.LayoutParams delete_close_btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	
	        	delete_exit_btn.setLayoutParams(delete_exit_btn_params);
	        	delete_close_btn.setLayoutParams(delete_close_btn_params);
	        }
	 }
	 
	 private void getCreatorPhone()
	 {
		 // Starts the server lookup; the reply reaches getCreatorPhoneRespond through
		 // onEventCompleted.
		 int request_id = this.GM.getCreatorPhone(this, group_id);
		 
			try {
				// The parameter types must match the handler exactly (primitive int, String). A
				// mismatch throws NoSuchMethodException, the id is left unregistered, and
				// onEventCompleted only logs the reply.
				method_map.put(request_id, GroupInfo.class.getMethod("getCreatorPhoneRespond", new Class[] { Integer.TYPE, String.class }));
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "GroupInfo-getCreatorPhone-NoSuchMethod-" + e.toString());
			}
	 }
	 
	 /**
	  * Called by reflection from onEventCompleted. The creator is named as stored locally, or by
	  * phone when there is no local name.
	  */
	 public void getCreatorPhoneRespond(int request_id, String phone) {
			if(phone != null) {
				// The phone is trimmed before use; a null reply changes nothing and the blank name
				// stays.
				creator_phone = phone.trim();
				// Goes from phone to local user id to the locally stored name; with no stored
				// name, the phone itself is shown.
				creator_name = UM.getUserLocalName(UM.getUserIdByPhone(creator_phone));
				if(creator_name == null)
					creator_name = creator_phone;
				showCreator();
			}
		}
	 
	 private void leaveGroup(String group_id)
	 {
		 // Registers leaveGroupRespond, whose boolean parameter receives the unboxed response.
		 int request_id = this.GM.leaveGroup(this, group_id);
		 
			try {
				method_map.put(request_id, GroupInfo.class.getMethod("leaveGroupRespond", new Class[] { Integer.TYPE, Boolean.TYPE }));
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "GroupInfo-LeaveGroup-NoSuchMethod-" + e.toString());
			}
	 }
	 
	 public void leaveGroupRespond(int request_id, boolean is_left) {
			// Only a true reply removes the group locally through GM; the screen stays open either
			// way.
			if(is_left) {
				this.GM.leaveGroupLocal(group_id);
			}
		}
	 
	 private void closeGroup(String group_id)
	 {
		 // Same pattern as leaveGroup, with closeGroupRespond as the handler.
		 int request_id = this.GM.closeGroup(this, group_id);
		 
			try {
				method_map.put(request_id, GroupInfo.class.getMethod("closeGroupRespond", new Class[] { Integer.TYPE, Boolean.TYPE }));
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "GroupInfo-CloseGroup-NoSuchMethod-" + e.toString());
			}
	 }
	 
	 public void closeGroupRespond(int request_id, boolean is_closed) {
			// Only a true reply closes the group locally; false leaves local data unchanged.
			if(is_closed) {
				
				this.GM.closeGroupLocal(group_id);
			}
		}
	 
	 @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    // The header row comes first in the list's positions.
	    User item = adapter.getItem(info.position - participants_listview.getHeaderViewsCount());
	    
	    
	    // With one header, the first participant at list position 1 maps to adapter index 0.
	    getMenuInflater().inflate(R.menu.menu_group_user, menu);
	  }
	  
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info;
	    try {
	         // The menu info may not be of the adapter type; the cast failure is logged and the
	         // selection is reported as unhandled.
	         info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    } catch (ClassCastException e) {
	        Log.e(LOG_CAT_TAG, "onContextItemSelected-bad menuInfo", e);
	        return false;
	    }

	    // With one header, list position 3 gives adapter position 2, whose id is then used as an
	    // index into the adapter.
	    long id = adapter.getItemId(info.position - participants_listview.getHeaderViewsCount());
	    
	    User user = adapter.getItem((int)id);
	    
	    return true;
	  }
	 
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	  }


	@Override
	public void onEventCompleted(int request_id, final Object response) {
		try {
				// remove rather than get, so a repeated completion for the same id finds nothing
				// and is only logged.
				Method method = method_map.remove(request_id);
				if(method!=null)
				{
					Log.e(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
					// response is unboxed to the handler's boolean or cast to its String. Another
					// type throws IllegalArgumentException, which is logged below.
					method.invoke(this, new Object[] { request_id, response });
				}
				else
				{
					Log.e(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id+" On GroupInfo");
				}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}

	}


	@Override
	public void onEventFailed(int request_id, Object response) {
	}

    
}
