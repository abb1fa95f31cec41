/*
 * Builds the member list for a new group and then asks the server to create it. Contacts move
 * between an "available" pool (the autocomplete adapter) and the selected list, either one at a
 * time from the search box or in bulk through the SelectUsers screen. A people_left counter tracks
 * this against a fixed limit. The group name and picture come from the launching intent. Done
 * sends a create request through GroupManager and records createGroupRespond in method_map under
 * the returned request id, and onEventCompleted later finds that method and calls it. A non-null
 * group id is then stored locally and the activity finishes with RESULT_OK.
 */
package com.mirarix.zbaboIM.gui.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.group.GroupManager;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.users.User;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class SelectedUsers extends Activity implements OnClickListener, UIEventListener
{
	private static final String LOG_CAT_TAG = "Zbabo";
	
	/**
	 * Maximum group size. people_left counts down from it, and the label shows PEOPLE_LIMIT -
	 * people_left.
	 */
	private static final int PEOPLE_LIMIT = 20;
	/**
	 * Public extra keys shared with SelectUsers. They are used both to send it the pool and slot
	 * count and to read back its chosen users.
	 */
	public static final String PEOPLE_LEFT = "PEOPLE_LEFT";
	public static final String USER_ARR = "USER_ARR";
	/**
	 * Keys read from the launching intent in onCreate.
	 */
	private static final String GROUP_NAME = "GROUP_NAME";
	private static final String PICTURE = "PICTURE";
	
	private UserManager UM;
	private TextView users_limit_txt;
	private SelectUsersAdapter selected_adapter;
	private AutoCompleteTextView search_contact_txt;
	private AutoCompleteUsersAdapter auto_complete_adapter;
	/**
	 * Remaining free slots. addUser lowers it by one and removeUser raises it by one.
	 */
	private int people_left;
	private Locale locale = Locale.ENGLISH;
	/**
	 * Both are passed unchanged to GroupManager when the request is sent and again when the group
	 * is stored locally.
	 */
	private String group_name = null;
	private byte[] picture = null;
	
	 /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This order matters. initTitle calls requestWindowFeature, which must come before
        // setContentView, and initGUIControls reads contacts through UM, so createManagers must
        // run first.
        initTitle();
        createManagers();
        initGUIControls();
        
        // The launching intent must carry extras, because getExtras returns null otherwise and
        // these reads would throw.
        Bundle dialog_params = getIntent().getExtras();
		group_name =  dialog_params.getString(GROUP_NAME);
		picture =  dialog_params.getByteArray(PICTURE);
    }
	
	private void initTitle()
	{
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_selected_users);
        Window window = getWindow();
    	window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_btn_txt_back); 
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	// These views live in the custom title layout, so they are looked up through the window.
    	TextView name_text = (TextView)window.findViewById(R.id.title_btn_back_name);
    	name_text.setText("Select Users"); //TODO  R.string
        
    	Button any_btn = (Button)window.findViewById(R.id.any_btn);
        any_btn.setText(R.string.done_btn, TextView.BufferType.NORMAL);
		any_btn.setOnClickListener(this);
	}
	
	private void createManagers()
	{
		UM = new UserManager(this);
		// GroupManager needs the owner's requester info from UserManager, so UM is built first.
		String json_requester_info = UM.getOwnerRequesterInfo();
		GM = new GroupManager(this, json_requester_info);
	}
	
	private void initGUIControls()
	{
		// The counter starts full, so the label first reads 0/20.
		people_left = PEOPLE_LIMIT;
		users_limit_txt = (TextView)findViewById(R.id.users_limit_txt);
		updateUsersLimitTxt();
		
		ImageButton add_users = (ImageButton)findViewById(R.id.add_users);
		add_users.setOnClickListener(this);
		
		// The owner is left out of the pool. Each user is either here or in the selected list,
		// never both, because addUser and removeUser move them across.
		ArrayList<User> available_users = (ArrayList<User>) UM.getUsersWithoutOwner();
		ArrayList<User> selected_users = new ArrayList<User>();
		
		// Each row's remove button carries its User as the view tag, and clicking it moves that
		// user back into the available pool.
		selected_adapter = new SelectUsersAdapter(this, R.layout.row_select_user, selected_users, locale, new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				User user = (User)v.getTag();
				removeUser(user);
			}
		});
		selected_adapter.setNotifyOnChange(true);
        
		ListView users_listview = (ListView) this.findViewById(R.id.users_listview);
		users_listview.setAdapter(selected_adapter);
        
		search_contact_txt = (AutoCompleteTextView)findViewById(R.id.search_contact_txt);
        auto_complete_adapter = new AutoCompleteUsersAdapter(this, R.layout.row_listview, available_users, locale, false, new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				User user = (User)v.getTag();
				addUser(user);
				// Clears the search field after a pick so the next search starts empty.
				search_contact_txt.setText(null);
			}
        });
        auto_complete_adapter.setNotifyOnChange(true);
        
        search_contact_txt.setAdapter(auto_complete_adapter);
        // Suggestions start after the first typed character.
        search_contact_txt.setThreshold(1); //set 1 so appears with one letter
	}
	
	/**
	 * Moves one user from the pool to the selection and uses up a slot. removeUser is its exact
	 * reverse, so the two lists and the counter stay in step.
	 */
	private void addUser(User user)
	{
		selected_adapter.addItem(user);
		auto_complete_adapter.removeItem(user);
		people_left--;
		updateUsersLimitTxt();
	}
	
	private void removeUser(User user)
	{
		selected_adapter.removeItem(user);
		auto_complete_adapter.addItem(user);
		people_left++;
		updateUsersLimitTxt();
	}
	
	private void updateUsersLimitTxt()
	{
		// Example: after three picks people_left is 17, so the label shows 3/20.
		int people_selected = PEOPLE_LIMIT - people_left;
		users_limit_txt.setText(new StringBuilder().append(people_selected).append("/").append(PEOPLE_LIMIT).toString());
	}

	 @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		 return true;
	}

	@Override
	public void onClick(View v) 
	{
		// add_users opens the bulk picker, and any_btn (Done in the title) starts group creation.
		switch(v.getId())
		{
			case R.id.add_users:
				addUsers();
				break;
			case R.id.any_btn:
				createGroup();
				break;
		}
	}
	
	/**
	 * Sends the current selection back under USER_ARR. When this activity is embedded in a parent,
	 * the result is set on the parent instead.
	 */
	private void returnUsers()
	{
		ArrayList<User> users = selected_adapter.getItems();
		Intent data = new Intent();
		data.putParcelableArrayListExtra(USER_ARR, users);
	
		if (getParent() == null) 
		{
			setResult(Activity.RESULT_OK, data);
		} 
		else 
		{
			getParent().setResult(Activity.RESULT_OK, data);
		}
		this.finish();
	}
	
	GroupManager GM;
	final int SELECT_USERS_REQUEST_CODE = 123;
	/**
	 * Maps each pending request id to the method that handles its response. Entries are removed in
	 * onEventCompleted when dispatched.
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	private void createGroup()
	{
		Date date = new Date();
		Timestamp timestamp = new Timestamp(date.getTime());
		List<User> users = selected_adapter.getItems();
		
		// An empty selection only shows a message, and no request is sent.
		if(users.size() < 1)
			MyToast.show(this, R.drawable.main_logo, getString(R.string.empty_group), Toast.LENGTH_LONG);
		else
		{
			// The returned id is the key that matches the later asynchronous completion to this
			// request.
			int request_id = GM.createNewGroup(this, group_name, timestamp, picture, users);
	        try
	       	{
	       		// getMethod finds only public methods, so createGroupRespond must stay public with
	       		// an (int, String) signature. Otherwise nothing is registered, and the response
	       		// only logs an error in onEventCompleted.
	       		method_map.put(request_id, SelectedUsers.class.getMethod("createGroupRespond", int.class, String.class));
	        } 
	        catch (NoSuchMethodException e) 
	        {
	        	Log.e(LOG_CAT_TAG,"SelectedUsers-createGroup-NoSuchMethod-" + e.toString());
	        }
	        
			// the response arrives through onEventCompleted
		}
	}
	
	/**
	 * Called by reflection with the server response as group_id. With null it shows the
	 * group_participants_exists message and stays open; otherwise it stores the group and closes
	 * with RESULT_OK and an empty intent.
	 */
	public void createGroupRespond(int request_id, String group_id)
	{
		if(group_id == null)
			MyToast.show(this, R.drawable.main_logo, getString(R.string.group_participants_exists), Toast.LENGTH_LONG);
		else
		{

			Date date = new Date();
			Timestamp timestamp = new Timestamp(date.getTime());
			// The selection is read again here, so whatever is selected when the response arrives
			// is what gets stored.
			List<User> users = selected_adapter.getItems();

			GM.createGroupLocally(group_id, group_name, timestamp, picture, users);
			
			Intent result_send_intent = new Intent();
			setResult(Activity.RESULT_OK, result_send_intent);
			finish();
		}
	}
	
	
	private void addUsers()
	{
		// With no one left in the pool or no free slots, a message is shown instead of opening the
		// picker.
		if(auto_complete_adapter.getSize() == 0)
			MyToast.show(this, R.drawable.main_logo, getString(R.string.no_available_participants), Toast.LENGTH_LONG);
		else if(people_left <= 0)
			MyToast.show(this, R.drawable.main_logo, getString(R.string.group_full), Toast.LENGTH_LONG);
		else
		{
			Intent intent = new Intent(this, SelectUsers.class);
			// pass a new temp list to make sure we don't change the original one!
			ArrayList<User> new_temp_list = new ArrayList<User>(auto_complete_adapter.getItems());
			intent.putExtra(PEOPLE_LEFT, people_left);
			intent.putParcelableArrayListExtra(USER_ARR, new_temp_list);
			
			// The picked users come back in onActivityResult under SELECT_USERS_REQUEST_CODE.
			startActivityForResult(intent, SELECT_USERS_REQUEST_CODE);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  super.onActivityResult(requestCode, resultCode, data);
	  switch(requestCode)
	  {
	    case SELECT_USERS_REQUEST_CODE:
    		if(resultCode == Activity.RESULT_OK)
    		{
    			// Each returned user goes through addUser, so it leaves the pool and uses a slot.
    			// Null entries are logged and skipped.
    			ArrayList<User> users = data.getParcelableArrayListExtra(USER_ARR);
    			for(User user: users)
    			{
    				if(user == null)
    					Log.e(LOG_CAT_TAG,"user null");
    				else
    				{
    					Log.e(LOG_CAT_TAG,"user:" + user.getName());
    					addUser(user);
    				}
    			}
    		}
	    	break;
	    }
    }

	/**
	 * Failures are not handled, so no message is shown and the activity stays open.
	 */
	@Override
	public void onEventFailed(int request_id, Object response) 
	{
	}

	@Override
	public void onEventCompleted(int request_id, Object response) 
	{
		try
		{
			// Removing the entry means each request id is dispatched at most once. Unknown ids are
			// only logged.
			Method method = method_map.remove(request_id);
			if(method != null)
			{
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
				// The response is passed as the String argument. If it is not a String or null,
				// the resulting IllegalArgumentException is caught and logged below.
				method.invoke(this, request_id, response);
			}
			else
			{
				Log.e(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id + " On SelectedUsers");
			}
		} 
		catch (IllegalArgumentException e)
		{
			Log.e(LOG_CAT_TAG,"onEventCompleted-" + e.toString());
		}
		catch (IllegalAccessException e) 
		{
			Log.e(LOG_CAT_TAG,"onEventCompleted-" + e.toString());
		}
		catch (InvocationTargetException e) 
		{
			Log.e(LOG_CAT_TAG,"onEventCompleted-" + e.toString());
		}
	}
}
