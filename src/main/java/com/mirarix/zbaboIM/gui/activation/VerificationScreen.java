/*
 * Screen where the user types a received verification code and waits for the result, which arrives
 * later through onEventCompleted. Each outgoing request's id is stored in method_map with the
 * public method that should handle its reply, and onEventCompleted looks that method up and calls
 * it by reflection. On a positive reply it stores the owner record, sends refreshed requester info
 * with the loaded contacts, tells ZbaboService to update, opens FacebookConnection and finishes
 * with RESULT_OK. The managers are built in onCreate before any click can send a request.
 */
package com.mirarix.zbaboIM.gui.activation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.Additions;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class VerificationScreen extends Activity implements View.OnClickListener, UIEventListener{
    private static final String LOG_CAT_TAG = "Zbabo";
	private static final int OWNER_ID = 1;
	private Context ctx;
	private Button continue_btn;
    private EditText key_txt;
    private ProgressDialog progressBar;
    private String cc;
    private String cn;
    private String phone;
    private String clear_phone;
	private UserManager UM;
	private SettingManager SM;
	private ContactManager COM;
	/**
	 * Request id to the handler method for that request's reply; onEventCompleted removes an entry
	 * before calling it, so each handler runs at most once per id.
	 */
	ConcurrentHashMap<Integer, Method> method_map;
	
	/**
	 * The owner requester JSON from UM is read first and handed to both SM and COM, so UM must be
	 * built before the other two.
	 */
	private void createManagers() {
		UM = new UserManager(this);
		String json_requester_info = UM.getOwnerRequesterInfo();
		SM = new SettingManager(this, json_requester_info);
		COM = new ContactManager(this, json_requester_info);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so this
		// has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_screen);
		method_map = new ConcurrentHashMap<Integer, Method>();		
		ctx = this;
		Intent intent = getIntent();
		// Missing extras leave these fields null, and they are passed on unchanged to the verify
		// request.
		cc = intent.getStringExtra("cc");
		cn = intent.getStringExtra("cn");
		phone = intent.getStringExtra("phone");
		clear_phone = intent.getStringExtra("clear_phone");
		createManagers();
		initGUIControls();		
	}
	
	private void initGUIControls() {
		Additions.getPrivacyLink(ctx, (TextView) findViewById(R.id.privacy_link));
		continue_btn = (Button) findViewById(R.id.continue_btn);
		continue_btn.setOnClickListener(this);
		continue_btn.setEnabled(false);
		key_txt = (EditText) findViewById(R.id.key_txt);
		key_txt.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		    public void onTextChanged(CharSequence s, int start,int before, int count) {
		      // The button is enabled only while the field holds at least one character, so an
		      // empty code cannot be sent.
		      if (key_txt.length() == 0) {
		        continue_btn.setEnabled(false);
		      } else {
		        continue_btn.setEnabled(true);
		      }
		    }
		});		
	}

	private void activateProgress() {
		// A new dialog is built only when none is showing, so repeated clicks do not stack
		// spinners; back can cancel it but an outside touch cannot.
		if (progressBar == null || (progressBar.isShowing() == false)) {
			try {
				progressBar = new ProgressDialog(this);
				progressBar.setCancelable(true);
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setCanceledOnTouchOutside(false);
				progressBar.setMessage(getString(R.string.verify_waiting));
				progressBar.show();
			} catch (Exception e) {}		
		}
	}
	
	private void deactivateProgress() {
		if (progressBar != null && progressBar.isShowing()) {
			try {
				progressBar.dismiss();
				// Reset to null so the next activateProgress builds a fresh dialog.
				progressBar = null;				
			} catch (Exception e) {}
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.verification_screen, menu);
		return true;
	}
	
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
        case R.id.continue_btn:
        	activateProgress();
        	String key = key_txt.getText().toString();
   		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(key_txt.getWindowToken(), 0); 
        	verifyUser(key, cc, cn, phone);
        	break;
        default:
            break;
        }
	}
	
	private void verifyUser(String key, String cc, String cn, String phone) {
		// The returned id is the key that onEventCompleted will receive for this request's reply.
		int request_id = UM.verifyUser(this, key, cc, cn, phone, SM.getReferrer());
		SM.setWaitingForMsg(true);
		try {
			// getMethod only finds public methods, so the handler must stay public, and its (int,
			// boolean) signature must match what invoke is given, or invoke throws an exception
			// that onEventCompleted logs.
			method_map.put(request_id, VerificationScreen.class.getMethod ("verifyUserRespond", int.class, boolean.class));
		} catch (NoSuchMethodException e) {
	    	Log.e(LOG_CAT_TAG, "VerificationScreen-verifyUserRespond-NoSuchMethod-" + e.toString());
	    }	  	
	}
	
	/**
	 * Called only by reflection from onEventCompleted; a Boolean reply is unboxed into
	 * is_verified.
	 */
	public void verifyUserRespond(int request_id, boolean is_verified) {
		deactivateProgress();
		if(is_verified) {
			// The owner is stored under row id 1 with the phone from the clear_phone extra.
			UM.setUser(OWNER_ID, "New Zbaboer", null, clear_phone, null, true);
			afterVerified();
		} else {
			MyToast.show(this, R.drawable.main_logo, getString(R.string.err_code), Toast.LENGTH_SHORT);			
		}		
	}
	
	/**
	 * The contact update request is sent and the service update is started before this activity
	 * finishes.
	 */
	private void afterVerified() {
		resendOwner();
		updateService(); //Update the service
		moveToMain();
	}
	
	/**
	 * Starts the service if it is not found, then reads the flag from SM.
	 */
	private synchronized boolean isExistingPhonesLoaded() {
		openService();
		return SM.getExistingPhonesLoaded();
	}	
	
	private void finishThisActivityAndPrevious() {
		Intent active_intent = new Intent();
		// The empty intent with RESULT_OK is delivered to whichever activity started this one for
		// a result.
		setResult(RESULT_OK, active_intent);
		finish();
	}
	
	//Verify the service is not running. If not, ->start it.
	private void openService() {
		if(!isMyServiceRunning()) { 
			Log.e(LOG_CAT_TAG, "VerificationScreen-service is now started properly");
			startService(new Intent(this, ZbaboService.class)); 
		}
		else {
			Log.e(LOG_CAT_TAG, "VerificationScreen-service was not started properly");
		}
	}	
	
	//Verify if the service is running
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE lists every running service; a match is decided by comparing fully
	    // qualified class names.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	Log.d(LOG_CAT_TAG, "isMyServiceRunning-a" + ZbaboService.class.getName());
	        Log.d(LOG_CAT_TAG, "isMyServiceRunning-b" + service.service.getClassName());
	    	if (ZbaboService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}	
	
	private void moveToMain() {
		Intent intent = new Intent(this, FacebookConnection.class);
		startActivity(intent);
		finishThisActivityAndPrevious();
	}

	private void resendOwner() {
		// The refreshed requester JSON is passed to COM before the contacts request, so that
		// request carries the updated info.
		String json_requester_info = UM.updateRequester();
		Log.e(LOG_CAT_TAG, "Updated requester is:" + json_requester_info + ",cc:" + cc);
		COM.updateRequester(json_requester_info);
		int request_id = COM.updateLoadedContacts(this, cc);
		try {
			method_map.put(request_id, VerificationScreen.class.getMethod ("resendOwnerRespond", int.class, String.class));
		} catch (NoSuchMethodException e) {
	    	Log.e(LOG_CAT_TAG, "VerificationScreen-resendOwnerRespond-NoSuchMethod-" + e.toString());
	    }	  
	}	
	
	public void resendOwnerRespond(int request_id, String response) {
		
	}
	
	private void updateService() {
		Intent service_intent = new Intent(this, ZbaboService.class);
		// startService on a running service still delivers this intent to it, carrying the
		// "update" flag.
		service_intent.putExtra("update", true);
		startService(service_intent);
	}

	@Override
	public void onEventCompleted(int request_id, Object response) {
		try {
			Method method = method_map.remove(request_id);
			if(method != null) {
				Log.e(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
				method.invoke(this, request_id, response);
			} else {
		    	Log.e(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id + " On VerificationScreen");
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
