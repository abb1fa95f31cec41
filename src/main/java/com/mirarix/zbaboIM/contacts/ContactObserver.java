/*
 * Watches the contacts provider and, when the address book changes, asks the server which new
 * numbers belong to known accounts, adding those as users. onChange rate-limits itself and
 * compares an MD5 of all phone numbers with the one saved in SharedPreferences. It then sends,
 * through ContactManager, only contacts whose digit-only number is not yet a UserManager key.
 * ContactManager completes the request by calling onEventCompleted here, which dispatches by
 * request id to getExistingContactsRespond.
 */
package com.mirarix.zbaboIM.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.text.format.DateUtils;
import android.util.Log;

import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.users.User;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import support.StringUtilities;

public class ContactObserver extends ContentObserver implements UIEventListener {
	private static final String LOG_CAT_TAG = null;

	private static ContactObserver instance = null;
	private Context ctx;
	
	private ContactManager COM;
	private UserManager UM;
	
	private String cc = null;
	private String referrer = null;
	private String reference = "Update";

	private long already_checking;
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	
	/**
	 * Only the first call creates the observer; the cc and referrer passed on later calls are
	 * ignored.
	 */
	public static ContactObserver getInstance(Context ctx, String cc, String referrer) {
		if (instance == null)
			instance = new ContactObserver(ctx, cc, referrer);
		return instance;
	}
	

	protected ContactObserver(Context ctx, String cc, String referrer) {
		super(null);
		this.ctx = ctx;
		this.cc = cc;
		this.referrer = referrer;
		this.COM = new ContactManager(ctx, null);
		this.UM = new UserManager(ctx);
		already_checking = 0;
	}
	


	@Override
	public void onChange(boolean selfChange){
		super.onChange(selfChange);
		//Checking is the new contact should be revised
		if(already_checking == 0 || !timeChecker()){
			already_checking = Calendar.getInstance().getTimeInMillis();
			ArrayList<BasicContact> contacts = COM.getBasicContacts();
			contacts.trimToSize();
			HashMap<String, User> users = UM.getUsers();			
			
			if(getUserListChanged(contacts)){
				ArrayList<BasicContact> added_contacts = new ArrayList<BasicContact>();
				for (BasicContact base_contact : contacts) {
		        	String base_contact_phone = base_contact.getPhone();
		        	if(base_contact_phone != null){
		        		// Compares numbers as digits only, e.g. "+1 (555) 010-2345" becomes
		        		// "15550102345". Matching therefore depends on the users map being keyed
		        		// the same way.
		        		base_contact_phone = base_contact_phone.replaceAll("[^0-9]", "").trim();
		        		if(!users.containsKey(base_contact_phone)){
		        			added_contacts.add(base_contact);
		        		}
		        	}
				}
				added_contacts.trimToSize();		
				getExistingContacts(cc, referrer, reference, added_contacts);
			}
			already_checking = 0;
		}
	}
	
	private boolean timeChecker(){		
		long currTime = Calendar.getInstance().getTimeInMillis();
		if(currTime - already_checking < DateUtils.MINUTE_IN_MILLIS){
			return true;
		}else{
			return false;
		}
	}

	private void getExistingContacts(String cc, String referrer, String reference, List<BasicContact> contacts){
		int request_id = COM.getExistingContacts(this, cc, referrer, reference, contacts);
    	try {
    		method_map.put(request_id, ContactObserver.class.getMethod(
	    			"getExistingContactsRespond", int.class, List.class));
    	} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactObserver-getExistingContacts-NoSuchMethod-"+e.toString());
		}
	}
	
	
	/**
	 * Hashes all numbers concatenated in query order without separators, so any added, removed,
	 * edited or reordered number changes the hash. A null number is appended as "null". The new
	 * hash is saved as soon as it differs, so the next call with the same numbers returns false.
	 */
	private boolean getUserListChanged(ArrayList<BasicContact> usersList){
		boolean return_status = false;
		String shared_key = "userMD5";
		StringBuffer phoneNumbers = new StringBuffer();
		for (BasicContact basicContact : usersList) {
			phoneNumbers.append(basicContact.getPhone());
		}
		phoneNumbers.trimToSize();
		
		String currMD5 = StringUtilities.StringToMD5String(phoneNumbers.toString());
		SharedPreferences prefs = ctx.getSharedPreferences(shared_key, Context.MODE_PRIVATE);
		String savedMD5 = prefs.getString(shared_key, "");
		
		if(!currMD5.equals(savedMD5)){
			return_status = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(shared_key, currMD5);
			editor.commit();
		}		
		
		return return_status;
	}
	
	
	/**
	 * Adds each contact the server returned to UserManager by name and phone. A null list, as
	 * passed when parsing failed, adds nothing.
	 */
	public void getExistingContactsRespond(int request_id, List<BasicContact> existing_contacts){
		if(existing_contacts != null){
			for (BasicContact contact : existing_contacts) {
				String name  = contact.getName();
				String phone = contact.getPhone();
				UM.addUser(name, null, phone, null, false);
			}
		}
	}


	@Override
	public void onEventCompleted(int request_id, Object response) {
		try {
    		Method method = method_map.remove(request_id);
    		if (method != null) {
    			Log.e(LOG_CAT_TAG, "OK Invoking method for request_id="+request_id);
	    		method.invoke(this, request_id, response);
    		}
    		else
    			Log.e(LOG_CAT_TAG, "Error invoking method for request_id="+request_id+ " On ContactObserver");
		} 
		catch (IllegalArgumentException e) { Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		catch (IllegalAccessException e)   { Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		catch (InvocationTargetException e){ Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		
	}

	@Override
	public void onEventFailed(int request_id, Object response) {}
}
