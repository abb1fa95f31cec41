/*
 * Bridges the device address book and the server. It reads phone rows from the Android contacts
 * provider, wraps them with a country code in a Gson-built JSON map, and sends that through
 * ServerDB under a fresh request id. Before each send, the reply handler (a public method found by
 * reflection) and the caller's UIEventListener are stored under that id. onEventCompleted later
 * removes both and invokes the handler, which parses the JSON reply and hands the result to the
 * listener. A request therefore needs getNewRequestId, registration and the server call, in that
 * order.
 */
package com.mirarix.zbaboIM.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.mirarix.zbaboIM.db.LocalDB;
import com.mirarix.zbaboIM.db.MyEventListener;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactManager implements MyEventListener {

	// Debugging
	private static final String LOG_CAT_TAG = "Zbabo";
	
	/**
	 * Keys of the JSON request maps sent to ServerDB.
	 */
	private static final String CONTACTS = "contacts"; 
	private static final String CC = "cc"; 
	private static final String PHONES = "phones";
	private static final String REFERRER = "referrer"; 
	private static final String VERSION = "version"; 
	private static final String REFERENCE = "reference";
	
	// Member Fields
	Context context;
	LocalDB  local_db;
	ServerDB server_db;
	
	
	ContentResolver content_resolver;
	List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Pending requests keyed by request id: the listener to notify here and, in method_map, the
	 * reply handler to run. onEventCompleted removes both entries together.
	 */
	ConcurrentHashMap<Integer, UIEventListener> listener_map = new ConcurrentHashMap<Integer, UIEventListener>();
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	 
	String  json_requester_info;

	public ContactManager(Context context, String json_requester_info){
		this.context = context;
		this.local_db = LocalDB.getInstance(context);
	    this.server_db = new ServerDB(json_requester_info, context); 
	    this.json_requester_info = json_requester_info;
    	this.content_resolver = context.getContentResolver();
	}
	
	/**
	 * Stores the new requester JSON here and passes the same value on to ServerDB.
	 */
	public void updateRequester(String requester_json_params){
		this.json_requester_info = requester_json_params;
		server_db.setJsonRequesterInfo(requester_json_params);
	}
	
	/**
	 * Returns the display name of the first contact that PhoneLookup matches for this number.
	 * Returns null when nothing matches or the provider returns no cursor.
	 */
	public String getContactName(String phone){
		String name = null;
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    }
		    cursor.close();
		}
		return name;
	}

	/**
	 * Reads every row of the phone data table, so one BasicContact is produced per phone number. A
	 * contact with two numbers appears twice with the same id. Returns an empty list if the query
	 * yields no cursor.
	 */
	public ArrayList<BasicContact> getBasicContacts() {
		ArrayList<BasicContact> basic_contacts_local = new ArrayList<BasicContact>();
		Cursor cursor_contact = content_resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, 
				null, 
				null, 
				null);
		if (cursor_contact != null) {
			while (cursor_contact.moveToNext()) {
				int id        = cursor_contact.getInt(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String name  = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String phone  = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				basic_contacts_local.add(new BasicContact(id, name, phone)); 
			}
			cursor_contact.close();
		}
		basic_contacts_local.trimToSize();
		return basic_contacts_local;
	}
	
	/**
	 * Returns a list of at most one entry: the last row of the unsorted query, read with the same
	 * columns as getBasicContacts.
	 */
	public List<BasicContact> getLastBasicContacts() {
		List<BasicContact> basic_contacts_local = new ArrayList<BasicContact>();
		Cursor cursor_contact = content_resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, 
				null, 
				null, 
				null);
		if (cursor_contact != null) {
			// An empty address book has no last row to read
			if (cursor_contact.moveToPosition(cursor_contact.getCount() - 1)) {
				int id        = cursor_contact.getInt(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String name   = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String phone  = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				basic_contacts_local.add(new BasicContact(id, name, phone)); 
			}
			cursor_contact.close();
		}
		return basic_contacts_local;
	}
	
	
	
	/**
	 * Sends every local phone number with the country code and returns the request id at once. The
	 * server reply is routed through onEventCompleted to updateLoadedContactsRespond.
	 */
	public int updateLoadedContacts(UIEventListener listener, String cc){
    	List<String> phones = getLocalPhones();
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(PHONES, phones);
    	map.put(CC, cc);
    	String map_json = new Gson().toJson(map);
	    
    	// Put into map for later use. The map holds in its key request_id value of the method handler,
    	//   than is retrieved again onEventCompleted
    	int request_id = server_db.getNewRequestId();
    	try {
    		method_map.put(request_id, ContactManager.class.getMethod(
	    			"updateLoadedContactsRespond", int.class, UIEventListener.class, String.class));
    		listener_map.put(request_id, listener);
	    	
	    	
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-updateLoadedContacts-NoSuchMethod-"+e.toString());
		}
	    server_db.updateLoadedContacts(request_id, this, map_json);
	    return request_id;
	}
	
	public void updateLoadedContactsRespond(int request_id, UIEventListener listener, String server_response){
	
	}
	
	
	/**
	 * Returns -1 without contacting the server when the address book has no phone numbers.
	 * Otherwise returns the id of the request sent.
	 */
	public int getExistingPhones(UIEventListener listener, String cc){
		List<String> phones = getLocalPhones();
	    if (phones != null && phones.size() > 0)
	    	return getExistingPhones(listener, phones, cc);
	    else
	    	return -1;
	}

	public int getExistingContacts(UIEventListener listener, String cc, String referrer, String reference){
	    return getExistingContacts(listener, cc, referrer, reference, getBasicContacts());
	}

	/**
	 * Returns -1 and sends nothing for a null or empty list. Callers can pass a filtered subset
	 * instead of the whole address book.
	 */
	public int getExistingContacts(UIEventListener listener, String cc, String referrer, String reference, List<BasicContact> contacts){
	    if (contacts != null && contacts.size() > 0)
	    	return getExistingContacts(listener, contacts, cc, referrer, reference);
	    else
	    	return -1;
	}

	private int getExistingPhones(UIEventListener listener, List<String> phones, String cc){
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(PHONES, phones);
    	map.put(CC, cc);
    	
    	String map_json = new Gson().toJson(map);
    	
    	// Put into map for later use. The map holds in its key request_id value of the method
    	//   handler, than is retrieved again onEventCompleted
    	int request_id = server_db.getNewRequestId();
    	try {
    		method_map.put(request_id, ContactManager.class.getMethod(
	    			"getExistingPhonesRespond", int.class, UIEventListener.class, String.class));
    		listener_map.put(request_id, listener);
    		
	    			
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-getExistingPhones-NoSuchMethod-"+e.toString());
		}
	    server_db.findExistingContacts(request_id, this, map_json);
	    return request_id;
	}
	
	/**
	 * Parses the reply as a JSON array of strings. On malformed input the error is logged and the
	 * listener is still called, with null, so it must handle a null list.
	 */
	public void getExistingPhonesRespond(int request_id, UIEventListener listener, String server_response){
		Type listType = new TypeToken<ArrayList<String>>(){}.getType();
	    List<String> phone_list = null;
	    Log.d(LOG_CAT_TAG, "ContactManager-getExistingPhones-listType="+listType);
	    try {
	    	phone_list = new Gson().fromJson(server_response, listType);
	    } catch (Exception e) {
	    	Log.e(LOG_CAT_TAG, "ContactManager-getExistingPhones-phone_list-"+
	    			"Response Is:"+server_response+", Error is:"+e.toString());
	    }

	    listener.onEventCompleted(request_id, phone_list);
	}
	
	/**
	 * Builds the extended request. Besides contacts and cc, it carries the fixed version string
	 * plus the caller's referrer and reference, all serialized by Gson into one JSON object.
	 */
	private int getExistingContacts(UIEventListener listener, List<BasicContact> contacts, String cc, String referrer, String reference){
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(CONTACTS, contacts);
    	map.put(CC, cc);
    	map.put(VERSION, "zbabo");
    	map.put(REFERRER, referrer);
    	map.put(REFERENCE, reference);

    	String map_json = new Gson().toJson(map);
    	
    	// Put into map for later use. The map holds in its key request_id value of the method
    	//   handler, than is retrieved again onEventCompleted
    	int request_id = server_db.getNewRequestId();
    	try {
    		method_map.put(request_id, ContactManager.class.getMethod(
	    			"getExistingContactsRespond", int.class, UIEventListener.class, String.class));
    		listener_map.put(request_id, listener);
    		
	    			
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ContactManager-getExistingContacts-NoSuchMethod-"+e.toString());
		}
	    server_db.findExistingContactsEx(request_id, this, map_json);
	    return request_id;
	}
	
	/**
	 * Reply handler for the extended request, run reflectively from onEventCompleted. The listener
	 * receives the parsed BasicContact list, or null when the response is null or cannot be
	 * parsed.
	 */
	public void getExistingContactsRespond(int request_id, UIEventListener listener, String server_response){
		Type listType = new TypeToken<ArrayList<BasicContact>>(){}.getType();
	    Log.d(LOG_CAT_TAG, "ContactManager-getExistingContacts-listType="+listType);
	    List<BasicContact> contact_list = null;
	    try {
	    	Log.e("yyy-imp-", "yyy-imp-str_response="+server_response);
	    	// Everything after the last ']' is dropped before parsing, e.g. "[{...}]xyz" parses
	    	// as "[{...}]". With no ']' at all, endIndex is 0, so an empty string is parsed.
	    	int endIndex = server_response.lastIndexOf("]") + 1;
	    	String str_response = server_response.substring(0, endIndex);
	    	Log.e("yyy-imp-", "yyy-imp-str_response2="+str_response);
	    	contact_list = new Gson().fromJson(str_response, listType);
	    } catch (Exception e) {
	    	Log.e(LOG_CAT_TAG, "ContactManager-getExistingContacts-phone_list-"+e.toString());
	    }

	    listener.onEventCompleted(request_id, contact_list);
	}

	/**
	 * Returns the raw number strings as stored, formatting included, one per phone row with
	 * duplicates kept. Returns an empty list when the query yields no cursor.
	 */
	public List<String> getLocalPhones(){
		List<String> phones_list = new ArrayList<String>();
		Cursor cursor_contact = content_resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, 
				null, 
				null, 
				null);
		if (cursor_contact != null) {
			while (cursor_contact.moveToNext()) {
				String phone  = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phones_list.add(phone); 
			}
			cursor_contact.close();
			return phones_list;
		} else {
			return phones_list;
		}
	}
	
	@Override
	public void onEventCompleted(int request_id, String response) {
		try {
    		UIEventListener listener = listener_map.remove(request_id);
    		Method method = method_map.remove(request_id);
    		if (method != null) {
    			Log.e(LOG_CAT_TAG, "OK Invoking method for request_id="+request_id);
	    		// Handlers take (int, UIEventListener, String). An exception thrown inside a
	    		// handler arrives wrapped in InvocationTargetException and is only logged, so the
	    		// listener may then not be notified.
	    		method.invoke(this, request_id, listener, response);
    		}
    		else
    			Log.e(LOG_CAT_TAG, "Error invoking method for request_id="+request_id+ " On ContactManager");
		} 
		catch (IllegalArgumentException e) { Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		catch (IllegalAccessException e)   { Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		catch (InvocationTargetException e){ Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		catch (NullPointerException e)	   { Log.e(LOG_CAT_TAG, "onEventCompleted-"+e.toString());}
		
	}

	@Override
	public void onEventFailed(int request_id, String error_message) {}
}
