/*
 * Runs in the background to keep the local chat, contact and group data in step with a server and
 * to tell any bound UI about changes. onCreate builds the managers and starts a five-minute timer
 * (UpdateTask); each push intent handed to onStartCommand runs an UpdateRunnable; both paths call
 * checkForUpdates, guarded by the shared is_updating flag. Manager requests return a request id,
 * and the service stores in method_map the public method that should handle each one;
 * onEventCompleted later looks that method up by id and calls it reflectively with the response.
 * Parsed update lines set per-batch flags, which become Messenger messages to the clients
 * registered in the static mClients list.
 */
package com.mirarix.zbaboIM.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.chats.ChatLine;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.contacts.BasicContact;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.contacts.ContactObserver;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.group.GroupManager;
import com.mirarix.zbaboIM.gui.chatdialog.ChatDialogActivity;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements UIEventListener so managers can hand asynchronous results back through
 * onEventCompleted, where the request id selects the handler method.
 */
public class ZbaboService extends Service implements UIEventListener
{
	
	private static final String LOG_CAT_TAG = "Zbabo";

	/**
	 * The managers are built together in createManagers at the start of onCreate; every later
	 * step, including the legal consent check, depends on them being non-null.
	 */
	private ChatManager CHM;
	private NotificationManager mNotificationManager;
	private UserManager UM;
	private ContactObserver contact_observer;
	private ContactManager COM;
	private SettingManager SM;
	/**
	 * These batch flags are cleared at the start of each getUpdatesRespond and set by
	 * analyzeUpdateResponseLine; after the batch they decide which UI codes are sent.
	 */
	private boolean is_chat_line_acked;
	private boolean is_user_joined;
	private boolean passed_first_update;
	private boolean is_chat_line_updated;
	final String SERVER_LINE_SEPERATOR = "!@!";
	/**
	 * This is a regex for a literal '|', the same pattern analyzeUpdateResponseLine uses to split
	 * each response line into fields.
	 */
	final String SERVER_PARTS_SEPERATOR = "\\|";
	/**
	 * Update kinds are found with contains on the first field, so a description only has to
	 * include one of these keywords somewhere, not equal it.
	 */
	final String SERVER_GROUP_UPDATES = "group_update";
	final String CHAT_LINE_UPDATES = "chat_line";
	final String FILE_UPDATES = "file_update";
	final String CHAT_LINE_ACK = "ack_chatline";
	private static final CharSequence USER_JOINED = "user_joined";
	/**
	 * Sent as the reference argument of the first existing-contacts request.
	 */
	private String reference = "New";
	private static final String APP_PREFIX = "zbabo";
	private boolean is_file_updated;
	private boolean is_group_updated;
	final int OWNER_ID = 1;
	/**
	 * Runs UpdateTask on its own thread; it is cancelled in onDestroy and cannot be rescheduled
	 * after that.
	 */
	private Timer mTimer = new Timer();
	private TelephonyManager telephony_manager;
	/**
	 * Holds at most one pending push payload under the key "msg"; onStartCommand writes it and
	 * checkForUpdates removes it, so a second push that arrives before an update run replaces the
	 * first.
	 */
	private Map<String, String> GCMMessages = new HashMap<String, String>();
	
	/** Messenger for communicating with the service. */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());

	/** Client app's UI Messenger. */
	private static List<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private static final int BASIC_CONTACTS_LOADED = 841;
	
	/**
	 * The codes sent to the UI follow each other: GROUP_UPDATE is 323, LINES_UPDATE 324,
	 * FILE_UPDATE 325, ACK_UPDATE 326, USER_UPDATE 327, LIVE_TYPE_UPDATE 328 and
	 * STOP_LIVE_TYPE_UPDATE 329.
	 */
	private static final int GROUP_UPDATE = 323;
	private static final int LINES_UPDATE = GROUP_UPDATE + 1;
	private static final int FILE_UPDATE = LINES_UPDATE+1;
	private static final int ACK_UPDATE = FILE_UPDATE+1;
	private static final int USER_UPDATE = ACK_UPDATE+1;
	private static final int LIVE_TYPE_UPDATE = USER_UPDATE + 1;
	private static final int STOP_LIVE_TYPE_UPDATE = LIVE_TYPE_UPDATE + 1;

	/**
	 * Values of Message.what exchanged with clients; every outgoing update is sent as
	 * MSG_SET_INT_VALUE, with the update code carried in arg1 and in the bundle.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;

	public static final int MSG_UNREGISTER_CLIENT = 2;

	public static final int MSG_SET_INT_VALUE = 3;
	
	public static final int MSG_SET_STRING_VALUE = 4;
	
	/**
	 * 5 * 60 * 1000 gives 300000 ms between timer runs; an UPDATE_START of 0 makes the first run
	 * start at once.
	 */
	private static final long UPDATE_PERIOD = 5*60*1000;//every 5 min

	private static final long UPDATE_START = 0;
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Set true only at the end of onCreate, after the consent check has passed, and reset in
	 * onDestroy; read through the static isRunning() method.
	 */
	private static boolean isRunning = false;
	
	/**
	 * Replaces the ":ls:" markers that encode line breaks inside received chat text.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private SharedPreferences prefs;
	private String reg_id;
	private GoogleCloudMessaging gcm;
	/**
	 * Lets only one of the timer and push runners execute checkForUpdates at a time; a runner that
	 * finds it true skips its check.
	 */
	boolean is_updating = false;
	/**
	 * Counts bindings through onBind and onUnbind; notifyNewMsg posts a status bar notification
	 * only when the count is zero, meaning no UI is bound.
	 */
	private int binded_count = 0;
	/**
	 * Makes sure the GCM registration id is saved through UM only once for each service instance.
	 */
	private boolean is_reg = false;
	/**
	 * Starts null because createManagers keeps its value in a local variable of the same name, so
	 * the first checkForUpdates that passes verification fetches it with UM.updateRequester and
	 * gives it to every manager.
	 */
	private String json_requester_info;
	private AtomicInteger msgId = new AtomicInteger();
	private Context context;
	private GroupManager GM;
	/**
	 * request_lines and request_files share one key, the file-download request id, mapping it to
	 * the chat line id and the local path that loadFileFromServerRespond needs.
	 */
	ConcurrentHashMap<Integer, Integer> request_lines = new ConcurrentHashMap<Integer, Integer>();
	ConcurrentHashMap<Integer, String> request_files = new ConcurrentHashMap<Integer, String>();
	/**
	 * Ids of chat lines acked by the server, in arrival order, until getSeenLineIds drains them.
	 */
	List<Integer> seen_line_ids = Collections.synchronizedList(new ArrayList<Integer>());
	boolean getting_existing_contacts=false;
	/**
	 * Maps a picture request id to the user whose picture was asked for.
	 */
	ConcurrentHashMap<Integer, Integer> user_pic_request_map = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Maps each outstanding request id to its handler; onEventCompleted removes an entry when it
	 * fires, so each handler runs at most once.
	 */
	ConcurrentHashMap<Integer, Method> method_map = new ConcurrentHashMap<Integer, Method>();
	
	
	/**
	 * Check the device to make sure it has the Google Play Services APK and
	 * log the result.
	 */
	private boolean checkPlayServices() 
	{
		
		// Returns ConnectionResult.SUCCESS only when a usable Play Services package is installed.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			{

				Log.i(LOG_CAT_TAG, "This device is supported, but no success");
			}
			else
			{
				Log.i(LOG_CAT_TAG, "This device is not supported.");
			}
			// Recoverable and unsupported cases both return false; they differ only in the log
			// line, and no resolution dialog is shown from the service.
			return false;
		}
		else
		{
			Log.i(LOG_CAT_TAG, "This device is supported");
		}
		return true;
	}
	
	/**
	 * Needs context to be set already, which onCreate does before calling this; without Play
	 * Services, gcm stays null and getRegId creates it later.
	 */
	private void handleGCM()
	{
		if (checkPlayServices()) 
		{
			gcm = GoogleCloudMessaging.getInstance(this);
			reg_id = getRegistrationId(context); 
			if (reg_id.length() == 0)
			{
				registerInBackground();
			}
			
			else
			{
				registerInBackground();
			}
		} 
		else 
		{
			Log.i(LOG_CAT_TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0)
		{
			Log.i(LOG_CAT_TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the existing regID is not
		// guaranteed to work with the new app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) 
		{
			Log.i(LOG_CAT_TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) 
	{
		// All GCM values live in a private preferences file named after the simple name of this
		// class.
		return getSharedPreferences(ZbaboService.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) 
	{
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * gcm.register blocks on the network, so this is only called from worker threads: the
	 * RegisterGCMServers task and checkForUpdates. On success reg_id is replaced; on an
	 * IOException reg_id keeps its old value.
	 */
	private void getRegId()
	{
		String msg = "";
		try 
		{
			// Created lazily here because handleGCM sets gcm only when the Play Services check
			// passes.
			if (gcm == null) 
			{
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			
			
			reg_id = gcm.register(SENDER_ID);
			Log.e(LOG_CAT_TAG, "reg_id:"+reg_id);
			msg = "Device registered, registration ID=" + reg_id;
			Log.e(LOG_CAT_TAG, "reg_id:"+reg_id);
			sendRegistrationIdToBackend();
		} 
		catch (IOException ex) 
		{
			msg = "Error :" + ex.getMessage();
		}
		catch(NullPointerException e)
		{
			Log.e(LOG_CAT_TAG, "null pointer!! - " + e.toString());
		}
	}
	
	
	public class RegisterGCMServers implements Runnable
	{

		@Override
		public void run()
		{
			getRegId();
		}
		
		
	}
	
	
	
	/**
	 * Reports the registration ID; currently it is only logged.
	 */
	private void sendRegistrationIdToBackend() 
	{
		Log.e(LOG_CAT_TAG, "ahh-" + reg_id);
	}
	
	/**
	 * A one-thread pool is made for a single task; shutdown lets that task finish and then ends
	 * the thread, so the pool is never reused.
	 */
	private void registerInBackground() 
	{
		ExecutorService executors;
		executors = Executors.newFixedThreadPool(1);
		executors.execute(new RegisterGCMServers());
		executors.shutdown();
	}
	
	/**
	 * Method called on service creation
	 * */
	@Override
	public void onCreate()
	{
		
		// The order matters: managers and database tables come first, then the consent check stops
		// the service before the timer, contact loading, GCM or the observer are set up.
		Log.d("OurService","Service Started.");
		
		super.onCreate();
		context = this;
		createManagers();
		UM.createAllDbTables();
		if(!SM.getIsLegalConsent())
		{
			this.stopSelf();
			return;
		}
		if(!UM.isOwnerExist())
		{
			// Adds the owner row with every field null so that later owner lookups find a record.
			UM.addUser(null, null, null, null, false);
		}
		//start update timer
		mTimer.scheduleAtFixedRate(new UpdateTask(context), UPDATE_START, UPDATE_PERIOD);
		//load local existing contacts
		if(!SM.getExistingPhonesLoaded())
		{
			ExecutorService executors;
			executors = Executors.newFixedThreadPool(1);
			executors.execute(new GetExistingPhonesRunnable());
			executors.shutdown();
		}
		handleGCM();
		// Watches the phone contacts table; the observer is unregistered again in onDestroy.
		contact_observer = ContactObserver.getInstance(this, SM.getCC(), SM.getReferrer());
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		this.getApplicationContext().getContentResolver().
								registerContentObserver(uri, false, this.contact_observer);
		isRunning = true;
	}
	
	/**
	 * Each push gets a new single-thread executor, so runs can start at the same time; is_updating
	 * makes the later ones skip their check, while each still releases its own wake lock.
	 */
	private synchronized void openUpdateRunnable(Intent intent)
	{
		ExecutorService executors;
		executors = Executors.newFixedThreadPool(1);
		executors.execute(new UpdateRunnable(this.context, intent));
		executors.shutdown();
	}
	
	/**
	 * Method called on service start
	 * */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		if (CHM == null)
		{
			Log.e("OurService", "Software Error-onStartCommand-service CHM null");
		}
		Log.i(LOG_CAT_TAG, "OurService-Received start id " + startId + ": " + intent);

		// Only intents that carry at least one extra start an update run; an intent that is null
		// or has no extras returns without one.
		if ( intent != null)
		{
			Bundle extras = intent.getExtras();
			if ( extras != null && extras.size() >= 1)
			{
				for (String key : extras.keySet())
				{
					  Object value = extras.get(key);
					  Log.d(LOG_CAT_TAG, String.format("%s %s (%s)", key,  
					   value.toString(), value.getClass().getName()));
				}
				Log.i(LOG_CAT_TAG, "OurService-bundle1 "+ extras.toString() );
				if(extras.getString("msg")!=null)
				{
					Log.i(LOG_CAT_TAG, "OurService-bundle2 "+ extras.getString("msg") );
					// Only the "msg" extra is kept; checkForUpdates applies it as an update line
					// unless it is exactly "update".
					GCMMessages.put("msg", extras.getString("msg"));
				}
				openUpdateRunnable(intent);
					
				// START_NOT_STICKY stops the system from restarting the service with a null intent
				// after it has been killed.
				return START_NOT_STICKY;
			}
			
		} 
		return START_NOT_STICKY;
	}
	
	/**
	 * Method called on service destroy
	 * */
	@Override
	public void onDestroy() 
	{
		Log.d(LOG_CAT_TAG, "MyService-onDestroy");
		Log.d(LOG_CAT_TAG, "MyService-Service Stopped.");
		//get rid of contact oberver
		if (contact_observer != null)
		{
			getContentResolver().unregisterContentObserver(contact_observer);
		}
		//kill the any running timer task
		if (mTimer != null) 
		{
			// Stops any further UpdateTask runs; a run already in progress is not interrupted.
			mTimer.cancel();
		}
		unclearIntent();
		isRunning = false;
		
	}
	
	private void unclearIntent()
	{
		Intent intent = new Intent(this, ChatDialogActivity.class);
		Bundle bundle;
		//add extra data to the intent
		bundle = new Bundle();
		bundle.putBoolean("is_chats", true);		
		intent.putExtras(bundle);
	}
	
	/**
	 * Method for creating the managers used by the service
	 * */
	private void createManagers()
	{
		// UM is created first because the requester JSON that the other four managers receive is
		// read from the owner record.
		UM = new UserManager(this);
		String json_requester_info = UM.getOwnerRequesterInfo();
		CHM = new ChatManager(this, json_requester_info);
		COM = new ContactManager(this, json_requester_info);
		SM = new SettingManager(this, json_requester_info);
		GM = new GroupManager(this, json_requester_info);
	}
	
	/**
	 * Method that shows a status bar notification
	 * */
	private void showNotification(int notification_id, String title, String text, PendingIntent pending_intent, boolean is_group)
	{
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// KITKAT (API 19) and newer use Notification.Builder; older versions build the
		// Notification directly and set contentIntent and FLAG_AUTO_CANCEL by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Log.d("FUCK PLEASE","Well we are doing the builder notification!!!");
			notification = new Notification.Builder(this)
		    .setContentTitle(title)
		    .setContentText(text)
		    .setSmallIcon(R.drawable.main_logo)
		    .setAutoCancel(true)
		    .setContentIntent(pending_intent)
		    .build();
		}
		else
		{
			Log.d("FUCK PLEASE","Well we are doing the old notification!!!");
			Log.d("PLEASE FUCK","version build : "+Build.VERSION.SDK_INT+" "+Build.VERSION_CODES.KITKAT);
			notification = new Notification(R.drawable.main_logo, text, System.currentTimeMillis());
	        
			//Build the notification object with the parameters
	    	notification.contentIntent = pending_intent; // setLatestEventInfo is gone from the SDK
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		// Light and vibrate settings change the notification object, so they run before notify;
		// tone and popup act directly and run after it. Each setting uses the group variant when
		// is_group is true.
		setLight(notification, is_group ? SM.getGroupLight() : SM.getLight());
		setVibrate(notification, is_group ? SM.getGroupVibrate() : SM.getVibrate());
        mNotificationManager.notify(notification_id, notification);
		setNotificationTone(notification, is_group ? SM.getGroupNotificationTone() : SM.getNotificationTone());
		setPopup(notification, is_group ? SM.getGroupPopup() : SM.getPopup());
	}
	
	private void setLight(Notification notification, String light_choice)
	{
		// The LED blinks 500 ms on and 500 ms off; the colour is then chosen by comparing the
		// stored choice with localized string resources, and a choice that matches none leaves
		// ledARGB at its default.
		notification.ledOnMS=500;
        notification.ledOffMS=500;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        if(light_choice.equals(null))//no setting found
        {
	    	notification.flags |= Notification.FLAG_INSISTENT;	 
	    }
        else if(light_choice.equals(getString(R.string.light_none)))
	    {
	    	// no light color
	    }
        else if(light_choice.equals(getString(R.string.light_white)))
	    {
	    	notification.ledARGB = 0xffffffff;
	    }
        else if(light_choice.equals(getString(R.string.light_red)))
	    {
	    	notification.ledARGB = 0xffff0000;
	    }
        else if(light_choice.equals(getString(R.string.light_yellow)))
	    {
	    	notification.ledARGB = 0xffffff00;
	    }
        else if(light_choice.equals(getString(R.string.light_green)))
	    {
	    	notification.ledARGB = 0xff00ff00;
	    }
        else if(light_choice.equals(getString(R.string.light_cyan)))
	    {
	    	notification.ledARGB = 0xff00ffff;
	    }
        else if(light_choice.equals(getString(R.string.light_blue)))
	    {
	    	notification.ledARGB = 0xff0000ff;
	    }
        else if(light_choice.equals(getString(R.string.light_purple)))
	    {
	    	notification.ledARGB = 0xff800080;
	    }
	}
	
	private void setNotificationTone(Notification notification, String ringtone_choice)
	{
		// A null choice means the default notification sound; if that URI is not available it
		// falls back to the alarm sound and then to the ringtone. The sound is played at once
		// through a Ringtone, not attached to the notification.
		Uri soundUri = ringtone_choice == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(ringtone_choice);
        if(soundUri == null)
        {
        	//can't get notification default uri
        	soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        	if(soundUri == null)
        	{
        		//can't get alarm default uri
            	soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        	}
        }
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        r.play();
	}
	
	private void setPopup(Notification notification, String popup_choice)
	{
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The screen state is read when the message arrives: popup_screen_on shows the toast only
        // if the screen is on, popup_screen_off only if it is off, and popup_always shows it in
        // both cases.
        boolean is_on = powerManager.isScreenOn();
        if(popup_choice.equals(null) || popup_choice.equals(getString(R.string.popup_no)))
	    {
	    	//do nothing
        	
	    }
        else if(popup_choice.equals(getString(R.string.popup_screen_on)))
	    {
        	if(is_on == true)
        	{
        		MyToast.show(this,R.drawable.main_logo,getString(R.string.notify_msg),Toast.LENGTH_SHORT);
        	}
	    }
        else if(popup_choice.equals(getString(R.string.popup_screen_off)))
	    {
        	if(!is_on)
        	{
        		MyToast.show(this, R.drawable.main_logo, getString(R.string.notify_msg), Toast.LENGTH_SHORT);
        	}
	    }
        else if(popup_choice.equals(getString(R.string.popup_always)))
	    {
        	MyToast.show(this, R.drawable.main_logo, getString(R.string.notify_msg), Toast.LENGTH_SHORT);
	    }
	}
	
	private void setVibrate(Notification notification, String vibrate_choice)
	{
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE) ;

        if(vibrate_choice.equals(null) || vibrate_choice.equals(getString(R.string.vibrate_off)))
	    {
        	// do nothing
	    }
        else if(vibrate_choice.equals(getString(R.string.vibrate_default)))
	    {
	    	// The default choice adds the system vibration to the posted notification, while the
	    	// short and long choices vibrate the device directly for 500 ms or 1000 ms.
	    	notification.defaults |= Notification.DEFAULT_VIBRATE;
	    }
        else if(vibrate_choice.equals(getString(R.string.vibrate_short)))
	    {
	    	v.vibrate(500);
	    }
        else if(vibrate_choice.equals(getString(R.string.vibrate_long)))
	    {
	    	v.vibrate(1000) ;
	    }
	}
	
	/**
	 * Method called when a new intent binds with the service
	 * */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(LOG_CAT_TAG, "onBind");
		// All bindings share one Messenger binder; clients must still send MSG_REGISTER_CLIENT
		// before they receive updates.
		binded_count++;
		return mMessenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(LOG_CAT_TAG, "onUnBind");
		binded_count--;
		return super.onUnbind(intent);
	}
	
	/**
	 * Method that sends the UI a message about any new update to the chat lines
	 * */
	private void sendMessageToUI(int intvaluetosend, String stringvaluetosend)
	{
		Log.d("OurService", "sendMessageToUI");
		Log.d("OurService", "sendMessageToUI-" + stringvaluetosend + " intvaluetosend-" + intvaluetosend);
		// Each client gets its own new Message because a Message object cannot be sent twice; the
		// code and the string are placed both in arg1 and obj and in the bundle keys "value" and
		// "str".
		Iterator<Messenger> messengerIterator = mClients.iterator();
		while(messengerIterator.hasNext())
		{
			Log.d("OurService", "sendMessageToUI-messenger" + messengerIterator.toString());
			Messenger messenger = messengerIterator.next();
			Log.d("OurService", "sendMessageToUI-messenger2" + messenger.toString());
			try 
			{
				Bundle bundle = new Bundle();
				bundle.putInt("value", intvaluetosend);
				bundle.putString("str", stringvaluetosend);
				Message msg = Message.obtain(null, MSG_SET_INT_VALUE);
				msg.setData(bundle);
				msg.arg1 = intvaluetosend;
				msg.obj = stringvaluetosend;
	
				messenger.send(msg);
			} 
			catch (RemoteException e) 
			{
				Log.e(LOG_CAT_TAG, "OurService-sendMessageToUI-" + e.toString());
				// A client whose process has died is dropped; the copy-on-write iterator works on
				// a snapshot, so removing it inside the loop does not throw.
				mClients.remove(messenger);
			}
			
		}
	}
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private static class IncomingMessageHandler extends Handler { // Handler of incoming messages from clients.
		@Override
		public void handleMessage(Message msg)
		{
			Log.d("Zbabo", "handleMessage: " + msg.what);
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_SET_INT_VALUE:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	public static boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * Preconditions are reported as exceptions: missing managers or an unverified owner end the
	 * run before any request is made, and the caller catches and logs them.
	 */
	private void checkForUpdates() throws Exception
	{
		if(CHM == null || UM == null)
		{
			throw new Exception("Managers Null");
		}
		if(!UM.isOwnerVerified())
		{
			throw new Exception("Owner Not Verified");
		}
		// The requester JSON is refreshed and passed to all four managers whenever UM says it is
		// not a requester or the field has not been loaded yet.
		if(!UM.isRequester() || json_requester_info == null)
		{
			json_requester_info = UM.updateRequester();
			CHM.updateRequester(json_requester_info);
			COM.updateRequester(json_requester_info);
			SM.updateRequester(json_requester_info);
			GM.updateRequester(json_requester_info);
		}
		if(!passed_first_update)
		{
			// On the first pass the registration id is fetched synchronously on this worker
			// thread, so the setRegId step below can usually store it in the same run.
			getRegId();
			passed_first_update= true;
		}
		
		if(!is_reg && reg_id!=null && reg_id.trim().length()>0)
		{
			Log.e(LOG_CAT_TAG, reg_id);
			UM.setRegId(reg_id);
			is_reg = true;
		}
		//get the updates; a pushed msg is applied once, and "update" asks only the one GET_UPDATES below
		String msg = GCMMessages.remove("msg");
		if(msg != null && !msg.equals("update"))
		{
			List<String> message_line = new ArrayList<String>();
			message_line.add(msg);
			// -1 stands for a batch that came from a push rather than from a manager request, so
			// no method_map entry is involved.
			getUpdatesRespond(-1, message_line);
		}
		Log.d("OurService", "checking updates");
		Log.d("checkUpdates", "checkUpdates-json_requester_info-" + json_requester_info);
		getUpdates();
	}
	
	private void getUpdates()
	{
		int request_id = CHM.getUpdates(this, json_requester_info);
		try
		{
			// getMethod finds only public methods, which is why every response handler saved in
			// method_map is declared public; its parameter types must match the response the
			// manager delivers.
			method_map.put(request_id, ZbaboService.class.getMethod("getUpdatesRespond", new Class[]{int.class, List.class}));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ZbaboService-getUpdatesRespond-NoSuchMethod-" + e.toString());
		}
	}
	
	/**
	 * Called reflectively when a getUpdates request completes and directly for pushed lines. Blank
	 * lines are skipped, and each category is reported once per batch; for example, three
	 * chat_line lines produce a single LINES_UPDATE.
	 */
	public void getUpdatesRespond(int request_id, List<String> response_lines)
	{
		int good_lines_count = 0;
		is_group_updated = false;
		is_chat_line_updated = false;
		is_file_updated = false;
		is_chat_line_acked = false;
		is_user_joined = false;
		for(String response_line:response_lines)
		{
			if(response_line!=null && response_line.trim().length()>0)
			{
				analyzeUpdateResponseLine(response_line);
				good_lines_count++;
			}
		}
		if(good_lines_count > 0)
		{
			if(is_group_updated)
			{
				sendMessageToUI(GROUP_UPDATE, null);
			}
			if(is_chat_line_updated) // a file's line is told once its file is loaded
			{
				sendMessageToUI(LINES_UPDATE, null);
			}
			if(is_chat_line_acked)
			{
				sendMessageToUI(ACK_UPDATE, null);
			}
			if(is_user_joined) 
			{
				sendMessageToUI(USER_UPDATE, null);
			}
		}
	}

	private void analyzeUpdateResponseLine(String response_line)
	{
		//parse the response
		String[] split_line = response_line.split("\\|");
		String description = split_line[0];
		
		// A line with too few fields or a non-numeric id throws here and is only logged, so one
		// bad line does not stop the rest of the batch.
		try
		{
			//handle the update according to its description
			if(description.contains(this.SERVER_GROUP_UPDATES))
			{
				//get the group
				analyzeGroupUpdate(split_line[1]);
				is_group_updated = true;
			}
			else if(description.contains(this.CHAT_LINE_UPDATES))
			{
				//get the chat line
				handleChatLineUpdate(split_line[1], split_line[2], split_line[3], split_line[4], split_line[5], false, false, true);
				is_chat_line_updated = true;
			}
			else if(description.contains(this.FILE_UPDATES))
			{
				//get the file
				handleChatLineUpdate(split_line[1], split_line[2], split_line[3], split_line[4], split_line[5], false, true, true);
				is_file_updated = true;
			}
			else if(description.contains(this.CHAT_LINE_ACK))
			{
				//ack a chat line
				int line_id = Integer.valueOf(split_line[3]);
				CHM.setChatLineIsSeen(line_id, true);
				seen_line_ids.add(line_id);
				is_chat_line_acked = true;
			}
			else if(description.contains(this.USER_JOINED))
			{
				String phone = split_line[1];
				//get name
				String name = COM.getContactName(phone);
				//add new user
				UM.addUser(name, null, phone, null, false);
				is_user_joined = true;
			}
			else if (description.contains("startlivetype")) 
			{
			
				// Live-typing events are sent straight to the UI with the phone number as the
				// string payload; they set no batch flag.
				String phone = split_line[1];
				
				sendMessageToUI(LIVE_TYPE_UPDATE, phone);
			}
			else if (description.contains("stoplivetype"))
			{
				Log.e("trr", "trr-stoplivetype");
            	String phone = split_line[1];
				
				sendMessageToUI(STOP_LIVE_TYPE_UPDATE, phone);
			}
			else
			{
				//Error
				Log.d("Error", "Bad Response From Server- Description:" + description + ", Response:" + response_line);
			}
		}
		catch (Exception e) 
		{
			Log.d("Error", "Response Line: " + response_line + ",Error: " + e.toString());
		}
	}
			
	/**
	 * The stored timestamp is the device time when the line is handled; the line is saved, acked
	 * to the server and notified only if the local insert returns an id other than -1.
	 */
	private void handleChatLineUpdate(String group_id, String sender_id_phone, String timestamp_str, String line, String received_line_id_str, boolean is_read, boolean is_file, boolean is_seen)
	{
		//insert it to local db
		if (CHM == null)
		{
			Log.e("Zbabo", "handleChatLineUpdate-CHM null");
			return;
		}
		//Get rid of the separating string within the chat line, replace with a new line
		line = line.replace(":ls:", LINE_SEPARATOR);
		//Get rid of the separating string within the chat line, replace with '|'
		line = line.replace(":cs:","|");
		//get the sender_id
		int sender_id = UM.getUserIdByPhone(sender_id_phone);
		// A sender not yet in the database is added with no name, so the notification title falls
		// back to the phone number.
		if(sender_id == -1)
		{
			Log.d("OurService", "handleChatLineUpdate-sender_id is created");
			//we don't have the sender in our DB yet
			String sender_name = null;
			//create new user and get the id
			sender_id = UM.addUser(sender_name, null, sender_id_phone, null, false);
		}	
		// Get the id of the chat 
		int chat_id = getChatId(group_id, sender_id);
		Log.d("OurService", "handleChatLineUpdate-chat id is " + chat_id);
		//Adding the chat line to the db
		Date date = new Date();
		Timestamp timestamp;
		timestamp = new Timestamp(date.getTime());
		int received_line_id = Integer.valueOf(received_line_id_str);
		ChatLine chat_line = new ChatLine();
		chat_line.setChatId(chat_id);
		chat_line.setIsFile(is_file);
		chat_line.setIsRead(is_read);
		chat_line.setIsSeen(is_seen);
		chat_line.setLine(line);
		chat_line.setSenderId(sender_id);
		chat_line.setSenderPhone(sender_id_phone);
		chat_line.setTimestamp(timestamp);
		String serv_filename = null;
		// The ChatLine already holds the server filename as its text; line is set to null after
		// that, so the ack and the notification for a file carry no text.
		if(is_file)
		{
			serv_filename = line;
			line = null;
		}
		int line_id = CHM.addChatLineLocal(chat_line);
		if(is_file)
		{
			String local_filename = null;
			String ext=null;
			// The local attachment keeps the server file's extension; see getFileExtention for
			// names without a dot.
			ext = "."+getFileExtention(serv_filename);
			File file = null;
			try
			{
				file = Attachments.createNewFile(Environment.getExternalStorageDirectory() + "/Zbabo/Attachments", APP_PREFIX, ext);
			}
			catch(Exception e)
			{
				Log.e(LOG_CAT_TAG, "OurService-handleChatLineUpdate-" + e.toString());
			}
			
			// After a successful download, the chat line's text is changed from the server
			// filename to this absolute local path.
			if(file!=null)
			{
				Log.e(LOG_CAT_TAG, "handleChatLineUpdate-file null");
				local_filename = file.getAbsolutePath();
				//download the file from the server
				loadFileFromServer(line_id, serv_filename, local_filename);
			}
		}
		if(line_id !=-1)
		{
			//send back ack to the server
			CHM.sendMessageACK(chat_id, sender_id, timestamp, line, received_line_id);
			notifyNewMsg(group_id, chat_id, sender_id, line);
		}
		
	}
	
	private void notifyNewMsg(String group_id, int chat_id, int sender_id, String line)
	{
		String sender_title = UM.getUserLocalName(sender_id);
		if (sender_title == null)
		{
			sender_title = UM.getUserPhone(sender_id);
		}
		//chats
		Intent intent = new Intent(context, ChatDialogActivity.class);
		Bundle bundle = null;
		//add extra data to the intent
		bundle = new Bundle();
		bundle.putInt("chat_id", chat_id);
		bundle.putString("group_id", group_id);
		bundle.putBoolean("is_chats", true);		
		intent.putExtras(bundle);
		// FLAG_CANCEL_CURRENT replaces an earlier pending intent, so the extras point at the
		// latest chat; with notification id 0, a new message also replaces the earlier
		// notification.
		PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		boolean is_group = !(group_id==null || group_id.trim().length() == 0);
		if(this.binded_count == 0)
		{
			showNotification(0, "Received new message", line, pending_intent, is_group);
		}
	}
	
	private void loadFileFromServer(int line_id, String serv_filename, String local_filename) 
	{
		// The same request id keys method_map, request_lines and request_files, which ties the
		// callback to its line and path.
		int request_id = CHM.getFileFromServer(this, serv_filename, local_filename);
		request_lines.put(request_id, line_id);
		request_files.put(request_id, local_filename);
		try
		{
			method_map.put(request_id, ZbaboService.class.getMethod("loadFileFromServerRespond", new Class[]{int.class, boolean.class}));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ZbaboService-loadFileFromServer-NoSuchMethod-" + e.toString());
		}
	}
	
	public void loadFileFromServerRespond(int request_id, boolean is_loaded)
	{
		// On failure the maps keep their entries and the line keeps the server filename as its
		// text; the UI is sent LINES_UPDATE in both cases.
		if(is_loaded) //if the file downloaded successfully
		{
			int line_id = request_lines.remove(request_id);
			String local_filename = request_files.remove(request_id);
			CHM.setChatLineText(line_id, local_filename);
		}
		sendMessageToUI(LINES_UPDATE, null);
	}

	private void analyzeGroupUpdate(String group_id)
	{
		Log.d("OurService", "analyzeGroupUpdate");
		// Only groups that have no local chat start a creation request; its callback only tells
		// the UI.
		if(this.CHM.getChatIdByGroupId(group_id) == -1)
		{
			int request_id = GM.participantCreateNewGroupChat(this, group_id);
			try
			{
				method_map.put(request_id, ZbaboService.class.getMethod("analyzeGroupUpdateRespond", new Class[]{int.class, int.class}));
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "ZbaboService-analyzeGroupUpdate-NoSuchMethod-" + e.toString());
			}
			
		}
	}
	public void analyzeGroupUpdateRespond(int request_id, int chat_id)
	{
		sendMessageToUI(GROUP_UPDATE, null);
	}
	
	
	private String getFileExtention(String filename)
	{
		Log.d("GUIHelper", "getFileExtention");
		// Returns the text after the last dot: "pic.v2.jpg" gives "jpg", and "notes" (lastIndexOf
		// returns -1) gives the whole name.
		int dotposition = filename.lastIndexOf(".");
		return filename.substring(dotposition + 1, filename.length());
	}
	
	private int getChatId(String group_id, int sender_id)
	{
		int chat_id;
		//group chat
		if(!(group_id==null || group_id.trim().length() == 0) && !(group_id.contains("-1")))
		{
			Log.d("OurService", "getChatId-Adding a group");
			//check if the group exists on our data base
			chat_id = CHM.getChatIdByGroupId(group_id);
			if(chat_id ==-1)
			{
				Log.d("OurService", "getChatId-It's a new group");
			}
			else 
			{
				Log.d("OurService", "getChatId-It's an existing group");
				//an existing group
				
			}
		}//one to one chat
		else
		{
			Log.d("OurService", "getChatId-Adding a chat with user");
			//Chat user to user
			//check if chat exists on our data base
			chat_id = CHM.getChatIdByUserId(sender_id);
			if(chat_id ==-1)
			{
				Log.d("OurService", "getChatId-It's a new chat with this user - sender_id:"+sender_id);
				//new chat in our system
				chat_id = createSimpleChat(sender_id);
			}
			else 
			{
				Log.d("OurService", "getChatId-It's an existing chat with this user");
				//an existing chat
				
			}
		}
		Log.d("OurService", "getChatId-finally chat id is " + chat_id);
		
		return chat_id;
	}

	private int createSimpleChat(int sender_id)
	{
		// The new chat uses the sender's locally stored name and picture and has the sender as its
		// only participant.
		byte[] picture = UM.getUserLocalPicture(sender_id);
		String chat_name = UM.getUserLocalName(sender_id);
		List<Integer> participants_ids = new ArrayList<Integer>();
		participants_ids.add(sender_id);
		return CHM.createNewChatIds(null, chat_name, picture, null, participants_ids);
	}
	
	public List<Integer> getSeenLineIds()
	{
		List<Integer> line_ids = new ArrayList<Integer>();
		// Takes ids from the front until the list is empty, so each acked id is returned once,
		// oldest first.
		while(!seen_line_ids.isEmpty())
		{
			line_ids.add(seen_line_ids.remove(0));
		}
		return line_ids;
	}
	
	private void initCC() 
	{
		//get the country code using cellular symcard data
		TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    String networkOperator = tel.getNetworkOperator();
	    String countryISO = tel.getNetworkCountryIso();
	    String mcc = null;
	    if (networkOperator != null) 
	    {
	    	// The network operator string begins with the three-digit mobile country code, which
	    	// is sent together with the ISO country.
	    	mcc = networkOperator.substring(0, 3);
	    }
	    int request_id = UM.getCountryCode(this, mcc, countryISO);
	    try
		{
			method_map.put(request_id, ZbaboService.class.getMethod("initCCRespond", new Class[]{int.class, String.class}));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ZbaboService-initCC-NoSuchMethod-" + e.toString());
		}
	}
	
	public void initCCRespond(int requestId, String cc)
	{
		if(cc != null)
		{
			SM.setCC(cc);
		}
		else
		{
			// A null answer starts a new country-code request, so requests continue until a
			// non-null code arrives.
			initCC();
		}
	}

	private void getExistingContacts(String cc, String referrer, String reference) 
	{
		getting_existing_contacts = true;
		int request_id = COM.getExistingContacts(this, cc, referrer, reference);
		try
		{
			method_map.put(request_id, ZbaboService.class.getMethod("getExistingContactsRespond", new Class[]{int.class, List.class}));
		} catch (NoSuchMethodException e) {
			Log.e(LOG_CAT_TAG, "ZbaboService-getExistingContacts-NoSuchMethod-" + e.toString());
		}
	}
	
	public void getExistingContactsRespond(int requestId, List<BasicContact> existing_contacts)
	{
    	// The default user and the welcome chat are created before the contacts; then each
    	// returned contact is added as a user and has its picture requested.
    	String default_phone = getString(R.string.default_phone);
    	UM.addUser(getString(R.string.default_username), null, default_phone, null, false);
    	java.util.Date date = new java.util.Date();
		Timestamp timestamp = new Timestamp(date.getTime());
    	CHM.createNewChatPhone(getString(R.string.welcome_zbabo), null, timestamp, default_phone);
    	for(BasicContact contact: existing_contacts)
		{
			String name = contact.getName();
			String phone = contact.getPhone();
			int user_id = UM.addUser(name, null, phone, null, false);
			Log.e("yyy", "yyy-request pic");
			int pic_request_id = UM.getUserPicture(this, user_id);
			try
			{
				method_map.put(pic_request_id, ZbaboService.class.getMethod("getContactPictureRespond", new Class[]{int.class, byte[].class}));
			} catch (NoSuchMethodException e) {
				Log.e(LOG_CAT_TAG, "ZbaboService-getContactPictureRespond-NoSuchMethod-" + e.toString());
			}
			// Stores the user for this picture request so getContactPictureRespond knows whose
			// picture arrived.
			user_pic_request_map.put(pic_request_id, user_id);
		}
    	// Setting this flag keeps onCreate from loading existing phones again.
    	SM.setExistingPhonesLoaded(true);
    	sendMessageToUI(BASIC_CONTACTS_LOADED, null);
    	getting_existing_contacts = false;
    }
    
	public void getContactPictureRespond(int request_id, byte[] picture)
	{
		Log.e("yyy", "yyy-loading the picture respond");
		// An empty or null picture leaves the user's local picture unchanged.
		int user_id = user_pic_request_map.remove(request_id);
		if(picture!=null && picture.length!=0)
		{
			UM.setUserLocalPicture(user_id, picture);
			Log.e("yyy", "yyy-respond pic");
		}
		else
		{
			Log.e("yyy", "yyy-respond empty pic");
		}
	}
	
	@Override
	public void onEventCompleted(int requestId, Object response)
	{
		try
		{
			//get the method registered for this request
			Method method = method_map.remove(requestId);
			if(method != null)
			{
				Log.e(ZbaboService.LOG_CAT_TAG, "OK Invoking method for request_id=" + requestId);
				// Called with (requestId, response); a response whose type does not match the
				// handler's second parameter causes IllegalArgumentException, and an exception
				// thrown by the handler arrives wrapped in InvocationTargetException, and both are
				// logged.
				method.invoke(this, new Object[]{requestId, response});
			}
			else
				Log.e(ZbaboService.LOG_CAT_TAG, "Error invoking method for request_id=" + requestId + " On ZbaboService");
		} catch (IllegalArgumentException e) {
			Log.e(ZbaboService.LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(ZbaboService.LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(ZbaboService.LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}
	}

	@Override
	public void onEventFailed(int requestId, Object response) {
		
	}
	
	public class GetExistingPhonesRunnable implements Runnable
	{
		@Override
		public void run()
		{
			Log.e(LOG_CAT_TAG, "Server Response GetExistingPhonesRunnable");
			// Uses the stored country code, or the network ISO country when none is stored yet.
			String countryISO = SM.getCC();
			if(countryISO == null)
			{
			    TelephonyManager tel = (TelephonyManager) ZbaboService.this.getSystemService(Context.TELEPHONY_SERVICE);
			    countryISO = tel.getNetworkCountryIso();
			}
			Log.d(LOG_CAT_TAG, "GetExistingPhonesRunnable-gotCC-going to getExistingContacts");
    		getExistingContacts(countryISO, SM.getReferrer(), reference);
		}
		
		private String fixPhoneNumber(String phone, String cc)
		{
			String new_phone;
			// The lookahead keeps a string made only of zeros from becoming empty: "0501" becomes
			// "501" and "000" becomes "0".
			new_phone = phone.replaceFirst("^0+(?!$)", ""); //remove starting zeroes
			//remove spaces, tabs,new lines
			new_phone = new_phone.replaceAll("\\s", "");
			//remove '-'
			new_phone = new_phone.replaceAll("\\-", "");
			//remove '('
			new_phone = new_phone.replaceAll("\\(", "");
			//remove ')'
			new_phone = new_phone.replaceAll("\\)", "");
			//if not starting wit '+' add this country code
			if(!new_phone.matches("^+"))
			{
				new_phone = cc + new_phone;
			}
			//remove all '+'
			new_phone = new_phone.replaceAll("\\++", "");
			return new_phone;
		}
	}
	
	private class UpdateRunnable implements Runnable
	{
		private static final String APP_PREFIX = "zbabo";
		Context context;
		Intent intent;
		
		public UpdateRunnable(Context context, Intent intent)
		{
			this.context = context;
			this.intent = intent;
		}
		
		@Override
		public void run()
		{
			try
			{	
				// A run that finds another update in progress skips its check, but the outer
				// finally still completes its wakeful intent.
				if(!is_updating)
		    	{
					is_updating = true;
					try
					{
						checkForUpdates();
					}
					finally
					{
						// Reset in a finally block so that an exception from checkForUpdates
						// cannot leave later runs blocked.
						is_updating = false;
					}
		    	}
			}
			catch (Throwable t)
			{ 
				//you should always ultimately wrap in a try catch
				//else any exception will crash the service
				Log.e("TimerTick","Timer Tick Failed.",t); 
			}
			finally
			{
				//a push's wake lock is held until its update run is over
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
	}
	
	//inner class UpdateTask that extends the timer, does the task of getting the data asynchronously
	private class UpdateTask extends TimerTask
	{
		Context context;
		
		public UpdateTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void run()
		{
			// Runs on the Timer thread every UPDATE_PERIOD, using the same is_updating guard as
			// the push runner.
			try
			{	
				if(!is_updating)
		    	{
					is_updating = true;
					try 
					{
						checkForUpdates();
					} 
					catch (Exception e)
					{
						Log.e(LOG_CAT_TAG, "Owner not verified yet, so no updates.");
					}
		    		// Reached after the inner catch, so the flag is reset even when
		    		// checkForUpdates throws.
		    		is_updating = false;
		    	}
			}
			catch (Throwable t)
			{ 
				//you should always ultimately wrap in a try catch
				//else any exception will crash the service
				Log.e("TimerTick","Timer Tick Failed.",t); 
			}
		}
	}
}
