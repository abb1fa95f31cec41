/*
 * Runs first-time phone activation: a country is detected or picked, the user enters a number and
 * confirms it in a dialog, and the screen asks UserManager to authenticate it. Once authentication
 * returns a request id, a timer polls a settings flag every two seconds; when the flag turns false
 * the owner's stored name is sent for verification, and after about twenty polls without it the
 * user goes to VerificationScreen. Server replies reach onEventCompleted, which looks up the
 * handler registered for that request id in method_map and invokes it by reflection. A second path
 * scans recent inbox SMS for a session link; if the server maps it to a phone, the owner is marked
 * verified and the manual flow is skipped. Both success paths store the owner, refresh contacts
 * with retries, ask the background service to update and open the next screen.
 */
package com.mirarix.zbaboIM.gui.activation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.contacts.ContactManager;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.db.UIEventListener;
import com.mirarix.zbaboIM.gui.Additions;
import com.mirarix.zbaboIM.gui.countrycodes.CountryCodes;
import com.mirarix.zbaboIM.gui.dialogs.MyAlertDialog;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.service.ZbaboService;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.HTTPUtilities;
import network.PhoneUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import support.SingleCountry;

/**
 * This class is the welcome screen of the application [first screen].
 * The class requests authentication through the user manager and, once the verification
 * message arrived, makes another request as required: <b>verifyUser</b>.
 * If the verification doesn't arrive in time the user is moved to the verification screen.
 * 
 * There are few cases in this class: 
 * <ul> 
 * 	<li> When the app loads it starts the ZbaboService if it isn't running </li>
 * 	<li> The class loads the country of the device and lets the user select another one </li>
 * 	<li> The class sends the request on the "continue" click </li>
 * 	<li> The class looks in the sms inbox for a session id for external verification </li>
 * </ul>
 * 
 */


public class ActivationScreen extends Activity implements UIEventListener {
	private static final String LOG_CAT_TAG = "Zbabo";

	/**
	 * Row id of the device owner in UserManager; every owner read and write here uses it.
	 */
	private static final int OWNER_ID = 1;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int VERIFY_RESULT = 722;

	private static final int COUNTRY_SELECT_CODE = 12;
	private SettingManager SM;
	private UserManager UM;
	private ContactManager COM;

	/**
	 * Holds this activity so background tasks can hand it to UserManager, which routes replies
	 * back to onEventCompleted and onEventFailed.
	 */
	private UIEventListener ui_listener;
	private Context ctx;

	private LinearLayout select_country_btn; // layout for select country
	private Button continue_btn_active;
	private EditText phone_number_txt;
	private ProgressBar verificationProgressBar;
	private TextView country_cc_txt, privacy_link;

	/** Map The key is the request_id */
	private ConcurrentHashMap<Integer, Method> method_map;

	/**
	 * input_phone_number holds the internationally formatted number from getClearPhone; cn is the
	 * region ISO code and cc its dialing code as text, both set in continueExecute.
	 */
	private String input_phone_number, cn, cc;
	/**
	 * Filled on a background thread by the country lookup and read only in that task's
	 * onPostExecute.
	 */
	private Map<String, String> data;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation_screen);
		ctx = this;
		ui_listener = this;
		input_phone_number = null;
		method_map = new ConcurrentHashMap<Integer, Method>();
		// Managers are built first because the GUI listeners and the SMS check below call UM, SM
		// and COM.
		createManagers();
		openService();
		guiInitialization();
		externalUserVerification(); //Test for external user verification
	}

	/** Creating the managers that we are working with */
	private void createManagers() {
		UM = new UserManager(this);
		// The owner's requester JSON configures both the settings and contact managers.
		String json_requester_info = UM.getOwnerRequesterInfo();
		SM = new SettingManager(this,json_requester_info);
		SM.setIsLegalConsent(true);
		
		COM = new ContactManager(this, json_requester_info);
	}


	/** GUI element initialization: */
	private void guiInitialization() {
		privacy_link=(TextView) findViewById(R.id.privacy_link);
		Additions.getPrivacyLink(ctx, privacy_link);
		
		select_country_btn = (LinearLayout) findViewById(R.id.select_country_btn);
		select_country_btn.setOnClickListener(pageClickListner);

		continue_btn_active = (Button) findViewById(R.id.continue_btn_active);
		continue_btn_active.setEnabled(false);
		continue_btn_active.setOnClickListener(pageClickListner);

		country_cc_txt = (TextView) findViewById(R.id.country_cc_txt);
		// Country detection runs off the main thread; the label shows a loading text until
		// setCountryTextView fills it and sets its tag.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				country_cc_txt.setText(ctx.getString(R.string.activation_loading));
			};

			@Override
			protected Void doInBackground(Void... params) {
				data = PhoneUtilities.getCountryDialingCodeAndName(ctx);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setCountryTextView(data.get("countryName"),data.get("countryCode"),data.get("countryISO") );
			}
		}.execute();

		verificationProgressBar = (ProgressBar) findViewById(R.id.verificationProgressBar);
		verificationProgressBar.setVisibility(View.GONE);

		phone_number_txt = (EditText) findViewById(R.id.phone_number_txt);
		phone_number_txt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				 // Continue is enabled only while the field holds at least one character.
				 boolean btn_status=false;
				if (s.length() > 0)
					btn_status=true;
				continue_btn_active.setEnabled(btn_status);
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
	}

	/** Click listener for the country selection and the continue button */
	private View.OnClickListener pageClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.select_country_btn:
					Intent select_country_intent = new Intent(ActivationScreen.this.ctx, CountryCodes.class);
					startActivityForResult(select_country_intent, COUNTRY_SELECT_CODE);
					break;

				case R.id.continue_btn_active:
					submitSequence();
					break;
			}
		}

		// Returns the ISO code stored as the label's tag, or null while no country is known yet
		// (getTag() is null and the resulting exception is swallowed).
		private String isoInputStatus() {
			String countryISO=null;
			try {
				countryISO = country_cc_txt.getTag().toString();
			} catch (NullPointerException ne) {
			}
			return countryISO;
		}

		private void submitSequence() {
			// Continue stays disabled until a dialog button or deactivateProgressBar turns it back
			// on, so a second tap cannot start another submission.
			continue_btn_active.setEnabled(false);
			privacy_link.setEnabled(false);

			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					
					// The spinner is shown only when the country is still unknown, since only then
					// does doInBackground have to wait.
					if(isoInputStatus()==null)//have no location 
						verificationProgressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected String doInBackground(Void... params) {
					String countryISO=isoInputStatus();
					// Polls the tag every sent_time_out ms (3000) until country detection or a
					// manual pick stores an ISO code.
					while(countryISO==null)
					{
						try {
							Thread.sleep(sent_time_out);//wait for country
							countryISO=isoInputStatus();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return countryISO;
				};

				@Override
				protected void onPostExecute(String countryISO) {	
						
					String phone_number = phone_number_txt.getText().toString();
					verificationProgressBar.setVisibility(View.GONE);
					
					// The number is checked against the region first; only a valid one is
					// formatted and offered for confirmation.
					if (PhoneUtilities.checkPhoneNumberValidation(phone_number,countryISO)) {
						
						ActivationScreen.this.input_phone_number=getClearPhone(phone_number,countryISO);
						
						displayPhoneAlertDialog(ActivationScreen.this.input_phone_number);
						
					} else {
						displayOKAlertDialog(getString(R.string.activation_illegal_phone));
					}
				}
			}.execute();
		}

		private void displayOKAlertDialog(String msg) {
			// The OK button re-enables continue so the user can correct the number.
			AlertDialog.Builder builder = new MyAlertDialog(ctx).createBasicAlertDialog();
			builder.setMessage(msg)
					.setCancelable(false)
					.setNeutralButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							continue_btn_active.setEnabled(true);
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
		
		private void displayPhoneAlertDialog(String phone) {
			
			AlertDialog.Builder builder = new MyAlertDialog(ctx).createBasicAlertDialog();
			// Message is the first prompt, a blank line, the formatted number, then the second
			// prompt.
			String message_body = String.format("%s\n\n%s\n%s", getString(R.string.activation_check_phone), phone,
					getString(R.string.activation_check_phone2));
			builder.setMessage(message_body)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.activation_edit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							continue_btn_active.setEnabled(true);
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Without a network the request is not sent and continue is re-enabled
							// after the alert.
							if (HTTPUtilities.isNetworkAvailable(ctx)) {
								continueExecute();
							} else {
								continue_btn_active.setEnabled(true);
								Additions.networkProblemAlert(ctx);
							}
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	};

	
	private void continueExecute() {
		
		// The raw typed text is captured as final so the nested verification task can send it
		// alongside cc and cn.
		final String continue_phone=phone_number_txt.getText().toString();
		
		cn = country_cc_txt.getTag().toString();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// Maps the region code to its dialing code, e.g. "US" gives 1.
		cc = Integer.toString(phoneUtil.getCountryCodeForRegion(cn));
		
		// Shared by the polling task and onPostExecute so a failed authentication can stop the
		// polling.
		final Timer activateTimer = new Timer(); 
		
		new AsyncTask<Void, Void,Integer>() {
			
			/* Polls until the verification message arrived, or moves to the verification screen after 20 runs */
			class ActivateVerificationTask extends TimerTask {
				private int counter=1;
				
				public ActivateVerificationTask() {
					// Raising the flag at construction means the poll only verifies once something
					// sets it false again.
					SM.setWaitingForMsg(true);
				}
				
			    @Override
			    public void run() {
			    	if (counter>=20){
			    		moveToVerify();
			    		cancel();
			    	}
			    	else if (SM.getWaitingForMsg()==false){
			    		// The owner's stored local name is the uid sent for verification.
			    		String key=UM.getUserLocalName(OWNER_ID);
			    		verifyUser(key);
				  		cancel();
			    	}
			    	counter++;
			    }
			    
			}			

			@Override
			protected void onPreExecute() {
				super.onPreExecute();     
				// First poll runs at once, then every 2000 ms, on the timer's own thread.
				activateTimer.schedule(new ActivateVerificationTask(), 0, 2000); 

				select_country_btn.setEnabled(false);
				// Phone input and country picking are locked and the keyboard hidden while the
				// request is in flight; deactivateProgressBar reverses this.
				phone_number_txt.clearFocus();
				phone_number_txt.setFocusable(false);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phone_number_txt.getWindowToken(), 0);
				verificationProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Integer doInBackground(Void... params) { // if request id is 0 - fail. otherwise success
				// UserManager returns a request id; 0 means the request failed.
				return UM.authenticateUser(ui_listener, cc, cn, input_phone_number,SM.getReferrer());
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				Log.i(LOG_CAT_TAG, Integer.toString(result));
				// On failure polling stops, the controls come back and a toast reports the error;
				// on success polling continues and a statistics post is sent.
				if (result == 0) {
					activateTimer.cancel();
					deactivateProgressBar();
					MyToast.show(ActivationScreen.this, R.drawable.main_logo, getString(R.string.err_phone), Toast.LENGTH_LONG);
				} else {
					statisticUpdate();
				}
			}

			private void verifyUser(final String recived_uid){
				// Sends verification in the background; the reply comes later through
				// onEventCompleted under the returned id.
				new AsyncTask<String, Void,Integer>() {
					@Override
					protected Integer doInBackground(String... params) { // if request id is 0 - fail. otherwise success
							String recived_uid =params[0];
							return UM.verifyUser(ui_listener, recived_uid, cc, cn, continue_phone, SM.getReferrer());
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						try { // the server's answer comes to verifyUserRespond
							// Registers verifyUserRespond(int, boolean) under the returned id;
							// onEventCompleted passes the reply object as the second argument, so
							// it has to be a Boolean for the call to succeed.
							method_map.put(result, ActivationScreen.class.getMethod("verifyUserRespond", int.class, boolean.class));
						} catch (NoSuchMethodException e) {
							Log.e(LOG_CAT_TAG, "ActivationScreen-verifyUserRespond-NoSuchMethod-" + e.toString());
						}
					}

				}.execute(recived_uid);
			}
			
			private void statisticUpdate(){
				 // Posts the number and referrer on a separate thread; its result is not read.
				 new Thread(new Runnable() {
					 	public void run() {
					 		List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>();    		
				    		nameValuePairs.add(new BasicNameValuePair("num", input_phone_number));
				    		nameValuePairs.add(new BasicNameValuePair("ref", SM.getReferrer()));
				    		new ServerDB(null, ctx).simplePostData("https://www.im-service.example/a/pixel.gif", nameValuePairs);
					 	}
					 }).start();		
			}
		}.execute();
	}

	/**
	 * Called by reflection from onEventCompleted with the verification reply: true stores the
	 * owner and leaves for the main flow, false opens the manual verification screen.
	 */
	public void verifyUserRespond(int request_id, boolean is_verified) {
		if (is_verified) {
			// Stores the owner under OWNER_ID with the default new-user name, the formatted number
			// and verified set to true.
			UM.setUser(OWNER_ID, getString(R.string.new_user),
					null, input_phone_number, null, true);
			resendOwner();
			updateService();
			moveToMain();
			
			/* Update the server with the phone number */
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>(2);    		
		    		nameValuePairs.add(new BasicNameValuePair("num", input_phone_number));
		    		nameValuePairs.add(new BasicNameValuePair("ref", SM.getReferrer()));
		    		new ServerDB(null, ctx).simplePostData("https://www.im-service.example/a/authentication_pixel.gif", nameValuePairs);
				}
			}).start();
			
		} else {
			moveToVerify();
		}
	}

	private void moveToVerify() {
		// Passes both the raw typed number and the formatted one, along with cn and cc, so the
		// next screen can resend without redoing detection.
		Intent intent_activation = new Intent(ctx, VerificationScreen.class);
		intent_activation.putExtra("cn", cn);
		intent_activation.putExtra("cc", cc);
		String phone = phone_number_txt.getText().toString();
		intent_activation.putExtra("phone", phone);
		intent_activation.putExtra("clear_phone", input_phone_number);
		startActivityForResult(intent_activation, VERIFY_RESULT);
	}

	/**
	 * Restores every control that submitSequence and continueExecute disabled.
	 */
	private void deactivateProgressBar() {
		verificationProgressBar.setVisibility(View.GONE);
		select_country_btn.setEnabled(true);
		phone_number_txt.setFocusable(true);
		continue_btn_active.setEnabled(true);
		privacy_link.setEnabled(true);
	
	}

	private void moveToMain() {
		Intent intent = new Intent(this, FacebookConnection.class);
		startActivity(intent);
		// This screen finishes after starting the next one, so back does not return to activation.
		finish();
	}

	/**
	 * sendCounter is a field, so its count carries over between resendOwner calls; sent_time_out
	 * is also the country wait in submitSequence.
	 */
	int sendCounter = 0;
	int sent_time_out = 3000;
	/**
	 * Refreshes the requester JSON, hands it to ContactManager and uploads contacts in the
	 * background; an id of 0 means the upload failed.
	 */
	private void resendOwner() {
		new Thread(new Runnable() {
			public void run() {
				String json_requester_info = UM.updateRequester();
				Log.i(LOG_CAT_TAG, "Updated requester is:" + json_requester_info + ",cc:" + cc);
				COM.updateRequester(json_requester_info);
				int request_id = COM.updateLoadedContacts(ActivationScreen.this, cc);
				// Each retry calls, sleeps 3000 ms and checks the counter; from zero the loop
				// breaks once sendCounter exceeds 5, after seven retries, so up to eight attempts
				// in all.
				while (request_id == 0) {
					request_id = COM.updateLoadedContacts(ActivationScreen.this, cc);
					try {
						Thread.sleep(sent_time_out);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (sendCounter>5) break;
					sendCounter++;
				}
			}
		}).start();
	}

	/** Asks the Zbabo service (started if need be) for an update */
	private void updateService() {
		// The "update" extra is delivered to the service, which startService creates first if it
		// is not running.
		Intent service_intent = new Intent(this, ZbaboService.class);
		service_intent.putExtra("update", true);
		startService(service_intent);
	}

	private void setCountryTextView(String country_name,String country_code,String country_iso){
		// Shows e.g. "France (+33)" and stores the ISO code as the tag that isoInputStatus and
		// continueExecute read.
		country_cc_txt.setText(String.format("%s (+%s)",country_name, country_code));
		country_cc_txt.setTag(country_iso);
	}
		
	/**
	 * Returns the number in libphonenumber INTERNATIONAL format, e.g. "2015550123" with "US" gives
	 * "+1 201-555-0123"; returns null on empty input or a parse error.
	 */
	private String getClearPhone(String phone,String countryISO){
		
		String phone_number=null;
		if (phone.length()==0 || countryISO.length()==0)
			return phone_number;
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(phone, countryISO);
			phone_number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
		}
		return phone_number;
	}
	
	@Override
	/** Return from the country selection or the verification activity */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the user leaves the picker without choosing, and then the current
		// country is kept.
		if (requestCode == COUNTRY_SELECT_CODE && data != null) {
			SingleCountry country_code = data.getExtras().getParcelable("country_code");
			
			setCountryTextView(country_code.getCountry_name(), Integer.toString(country_code.getCountryCode()),
										country_code.getRegion_short() );
		} else if (requestCode == VERIFY_RESULT) {
			// Whatever the verification screen returns, the controls come back; RESULT_OK also
			// closes this screen.
			deactivateProgressBar();
			if (resultCode == Activity.RESULT_OK)
				finish();
		}
	}

	/*****************************************************************/
	/*************** UIEventListener Interface ******************/
	public void onEventCompleted(int request_id, Object response) { // if it success invoke the actual method by the request id
																		
		try {
			// remove makes each request id dispatch at most once; replies with no registered
			// handler are only logged.
			Method method = method_map.remove(request_id);
			if (method != null) {
				Log.i(LOG_CAT_TAG, "OK Invoking method for request_id=" + request_id);
				// Handlers are invoked as handler(request_id, response), matching the (int,
				// boolean) signature registered above.
				method.invoke(this, new Object[] { request_id, response });
			} else {
				Log.i(LOG_CAT_TAG, "Error invoking method for request_id=" + request_id + " On ActivationScreen");
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		} catch (InvocationTargetException e) {
			Log.e(LOG_CAT_TAG, "onEventCompleted-" + e.toString());
		}
	}

	/**
	 * Failed requests are ignored here; the polling timer or the user's own retry is the only
	 * recovery.
	 */
	public void onEventFailed(int request_id, Object response) {}
	
	/*****************************************************************/
	/* Start the service. First we need to check if it's already running.
	 */
	private void openService() {
		// Starts the background service only when isMyServiceRunning finds no running instance of
		// it.
		boolean isServiceRun = isMyServiceRunning();

		// Start service [if need]
		if (!isServiceRun) {
			Log.d(LOG_CAT_TAG, "ActivationScreen-service is now started properly");
			Intent in = new Intent(this, ZbaboService.class);
			startService(in);
		} else
			Log.d(LOG_CAT_TAG, "ActivationScreen-service was not started properly");
	}

	/** 
	 * Check if the service is already working 
	 * */
	private boolean isMyServiceRunning() {
		// check if the service is already running
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Matches by fully qualified class name over all running services the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ZbaboService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
	
	/************************/
	/*   External verification
	 * */
	private void externalUserVerification() {	
		// Runs the inbox scan off the main thread and asks the server about any session found.
		new AsyncTask<Void, Void, String>() {
					
			protected String doInBackground(Void... args) {
				return getMessageSessionId();
			}

			protected void onPostExecute(String session_id) {
				super.onPostExecute(session_id);
				if (session_id != null) // the server answers the phone this session was sent to
					UM.autoVerify(new UIEventListener() {
						public void onEventCompleted(int request_id, Object phone) {
							autoVerifyRespond((String) phone);
						}

						public void onEventFailed(int request_id, Object response) {}
					}, session_id);
			}

			private void autoVerifyRespond(String phone) {
				if ((phone != null)){
					// A reply containing "Error" starts the whole scan and server lookup again.
					if (phone.contains("Error")){
						Log.i("yyy-imp-autoVerifyRespond", "yyy-imp-autoVerifyRespond-4");
						externalUserVerification();
					}
					else if (phone != null && phone != "" && !phone.equals("-1"))
						userRedirection(phone);
					else
						Log.i("yyy-imp-autoVerifyRespond", "yyy-imp-autoVerifyRespond-5 phone= " + phone);
				}
			}

			// Marks the owner verified straight from the server's phone, then follows the same
			// steps as a successful verifyUserRespond.
			private void userRedirection(String phone) {
				Log.e("yyy-imp-autoVerifyRespond", "yyy-imp-autoVerifyRespond-2-" + phone);
				UM.setUserLocalName(OWNER_ID,getString(R.string.new_user));
				UM.setUserPhone(OWNER_ID, phone);
				UM.setIsUserVerified(OWNER_ID, true);
				
				Log.i("yyy-imp-autoVerifyRespond", "yyy-imp-autoVerifyRespond-3");
				resendOwner();
				updateService();
				moveToMain();
			}

			/* Getting the session id from the received message */
			private String getMessageSessionId() {
				// Messages are read newest first, so the loop can stop at the first one outside
				// the window.
				Uri uri = Uri.parse("content://sms/inbox");
				Date date = new Date(System.currentTimeMillis());
				long l_date = date.getTime();
				
				Cursor cur = getContentResolver().query(uri, null, null, null, "date desc");
				if (cur != null && cur.moveToFirst()) 
				{
					// Group 1 captures the value of an i= or si= parameter, up to the next & or ;,
					// in a link preceded by a space.
					Pattern pattern = Pattern.compile(" http://(?:sn\\.im/[A-Za-z0-9]+|play\\.im-service\\.example/[a-z/]+)\\?s?i=([^&;]+)");
					while (true) 
					{
						// The SMS date column holds milliseconds since the epoch, the same unit as
						// System.currentTimeMillis().
						long msg_date = Long.parseLong(cur.getString(cur.getColumnIndex("date")));
						Log.e("yyy-imp-autoVerifyRespond", "yyy-imp-messagedate=" + msg_date);
						// Dividing the age by 1000 gives seconds; 1209600 seconds is the 14-day
						// window.
						if ((l_date - msg_date) / 1000 <= 1209600) { // not older than 14 days
							String mBody = cur.getString(cur.getColumnIndex("body"));
							Log.e("yyy-imp-autoVerifyRespond", "yyy-imp-body");
							
							Matcher matcher = pattern.matcher(mBody);
							if (matcher.find()) {
								String session_id = matcher.group(1);
								Log.e("yyy-imp-autoVerifyRespond", "yyy-imp-foundssid");
								cur.close();
								return session_id;
							}
							// Moves to the next message; when none is left, or a message is too
							// old, the cursor is closed and null returned.
							if (cur.moveToNext()) {
								continue;
							}
						}
						cur.close();
						break;
					}
				}
				
				return null;
				
			}
			
		}.execute();
	}

}
