/*
 * Runs the sign-in screen where the user either logs in with Facebook or picks a profile photo,
 * then stores a name and picture for the owner and moves on to MainActivity. Facebook login state
 * reaches the activity through a UiLifecycleHelper, which is fed every lifecycle call and activity
 * result. A status callback records whether a session opened, and a LoginButton callback copies
 * the fetched user into the shared FacebookUserEntry and starts the picture download. Taps on the
 * picture open a camera or gallery chooser whose results come back in onActivityResult, and the
 * continue button saves everything and finishes this screen.
 */
package com.mirarix.zbaboIM.gui.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.db.ServerDB;
import com.mirarix.zbaboIM.gui.Additions;
import com.mirarix.zbaboIM.gui.MainActivity;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import support.BitmapUtilities;

public class FacebookConnection extends FragmentActivity {
	/**
	 * Record id passed to saveUserParameters when the name and picture are stored on continue.
	 */
	private static final int OWNER_ID = 1;

	private LoginButton loginBtn;
	private ImageView fb_profile_picture;
	private TextView user_name;
	private Context ctx;
	private ProgressBar profileBar;
	private FacebookUserEntry facebookUser; 

	private TextView fb_profile_text;
	private Button btn_continue;
	
	private UiLifecycleHelper uiHelper;
	private UserManager UM;
	private SettingManager SM;
	
	/**
	 * Request codes for the two picture sources; onActivityResult tells camera results from
	 * gallery results by these values, so they must differ.
	 */
	protected static final int CAMERA_REQUEST = 1888;
	protected static final int SELECT_PICTURE = 1889;

	/**
	 * Set true when a session opens and false when it closes; chatRoomRedirection sends the server
	 * updates only while it is true and then clears it, so one login triggers them once.
	 */
	private boolean fb_connect_status;

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		public void call(Session session, SessionState state, Exception exception) {
			if(state.isOpened()){
				fb_connect_status=true; 
			}else if(state.isClosed()){
				fb_connect_status=false;
			}
		}
	};
	
	@Override
    	public void onCreate(Bundle savedInstanceState)   { 
		super.onCreate(savedInstanceState); 
		// The helper is created with statusCallback and given the saved state before anything
		// else, because every later lifecycle method forwards to it.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebook_layout); 
		setSeparateTextView();
		profileBar = (ProgressBar)findViewById(R.id.profileBar);   
		facebookUser=FacebookUserEntry.getInstance();
		// The managers must exist before any click, since continue uses UM to save the user and
		// the statistics thread reads SM.
		createManagers();
		ctx=FacebookConnection.this;
		fb_connect_status=false; 

		btn_continue = (Button)findViewById(R.id.btn_continue);
		btn_continue.setOnClickListener(pageClickListener);
		
	    Additions.getPrivacyLink(ctx, (TextView) findViewById(R.id.privacy_link));

		fb_profile_text = (TextView)findViewById(R.id.fb_profile_text);
		fb_profile_text.setOnClickListener(pageClickListener);
		
		fb_profile_picture = (ImageView) findViewById(R.id.fb_profile_picture);
		fb_profile_picture.setOnClickListener(pageClickListener); 
		
		user_name = (TextView) findViewById(R.id.user_name);

		loginBtn=(LoginButton) findViewById(R.id.fb_login_button);
		// With a user, its JSON fills the shared entry, the name is shown and the large picture is
		// fetched. With null, the picture already held by the entry is shown if there is one,
		// otherwise the tap-to-add text comes back.
		loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

			public void onUserInfoFetched(GraphUser user) {
				if(user!=null){
					try {
						facebookUser.setUserParameters(user.getInnerJSONObject());
						user_name.setText(facebookUser.getName());
						
						downloadFacebookImage(user.getId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{ 
					Bitmap photo=facebookUser.getProfilePic();
					if (photo!=null){
						fb_profile_text.setVisibility(View.GONE); 
						fb_profile_picture.setImageBitmap(photo);
						fb_profile_picture.setVisibility(View.VISIBLE);
					}else{  
						fb_profile_text.setVisibility(View.VISIBLE);
						fb_profile_picture.setVisibility(View.GONE);
					}
				}
			}
		});  
	}

	/**
	 * onPreExecute hides the prompt and shows the spinner on the UI thread, doInBackground decodes
	 * the Graph picture stream off it and returns null on any URL or IO error, and onPostExecute
	 * shows either the bitmap or the prompt again.
	 */
	private void downloadFacebookImage(final String USER_ID) {
		// Asynchronous task that downloads the Facebook profile picture
	    AsyncTask<Void, Void, Bitmap> intializationTask = new AsyncTask<Void, Void, Bitmap>() {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            fb_profile_text.setVisibility(View.GONE);
	            profileBar.setVisibility(View.VISIBLE);
	        }

	        @Override
	        public Bitmap doInBackground(Void... params) {
	        	URL fbAvatarUrl = null;  
	        	Bitmap fbAvatarBitmap = null;

				try {
					fbAvatarUrl = new URL("https://graph.facebook.com/" + USER_ID + "/picture?type=large");
					fbAvatarBitmap = BitmapFactory.decodeStream(fbAvatarUrl.openConnection().getInputStream());
					return fbAvatarBitmap;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
	        }

	        @Override
	        protected void onPostExecute(Bitmap result) {
	        	if (result!=null){
	        		fb_profile_picture.setImageBitmap(result);  
		            fb_profile_picture.setVisibility(View.VISIBLE);
	        	} 
	        	else{
	        		fb_profile_picture.setVisibility(View.GONE);  
	        		fb_profile_text.setVisibility(View.VISIBLE);
	        	}
	        	
        		profileBar.setVisibility(View.GONE);
        		// The result, null included, is handed to the entry, so onUserInfoFetched with a
        		// null user later shows whatever this download produced.
        		facebookUser.setProfilePic(result);
	        }

	    };

	    // Execute the task that will download the profile picture
	    intializationTask.execute();
	}
	
	
	/**
	 * The picture and its text prompt both open the chooser; only the continue button saves and
	 * leaves.
	 */
	View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.fb_profile_text:
				case R.id.fb_profile_picture:
					openTakePictureDialog();
					break;
				case R.id.btn_continue:
					chatRoomRedirection();
			}
		}

		// Sending server update and moving to main page
		private void chatRoomRedirection() {
			if (fb_connect_status) {
				statisticsUpdates();
				facebookUser.serverUpdates(UM);
				fb_connect_status = false;
			}

			// An empty name field falls back to the new_user string, so a name is always saved.
			String userName = user_name.getText().toString();
			if (userName.length() == 0)
				// If text is empty
				userName = getString(R.string.new_user);
			
			facebookUser.setName(userName);
			facebookUser.saveUserParameters(UM, OWNER_ID);
			// Disabling the button keeps a second tap from saving and starting MainActivity again
			// before finish takes effect.
			btn_continue.setEnabled(false);
			redirection();
		}

		private void redirection() {
			Intent intent = new Intent(ctx, MainActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so Back from the main screen does
			// not return here.
			finish();
		}

		private void statisticsUpdates() {
			
			// The post runs on its own thread because Android forbids network calls on the main
			// thread; its result is not read.
			Thread statThread=new Thread(new Runnable() {

				@Override
				public void run() {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("ref", SM.getReferrer()));
					ServerDB sdb = new ServerDB(null, ctx); // No user identification requirement
					sdb.simplePostData("http://www.chatapp.example/a/facebook_pixel.gif", nameValuePairs);				
				}
			});
			statThread.start();
		}

		public void openTakePictureDialog() {
			// ctx is this activity, so the cast holds and the camera or gallery result comes back
			// to onActivityResult here.
			final Activity resultActivity = (Activity) ctx;

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setItems(R.array.picture_dialog_items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent pictureIntent;
							// Indexes follow the order of picture_dialog_items: 0 starts the
							// camera, 1 the gallery picker, and any other index only dismisses.
							switch (which) {
							case 0:
								pictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								resultActivity.startActivityForResult(pictureIntent, CAMERA_REQUEST);
								break;
							case 1:
								pictureIntent = new Intent(Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								resultActivity.startActivityForResult(pictureIntent, SELECT_PICTURE);
							}
							dialog.dismiss();
						}
					}).setCancelable(false).setNeutralButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} 
	};
	
	/**
	 * The settings manager is built from the owner's requester info and consent is recorded as
	 * given, which lets OpeningPage skip its consent screen on later launches.
	 */
	private void createManagers() {
		UM = new UserManager(this);
		String json_requester_info = UM.getOwnerRequesterInfo();
		SM = new SettingManager(this, json_requester_info);
		SM.setIsLegalConsent(true);
	}

	// Facebook api reusable code
	@Override
	public void onResume() { 
		super.onResume();
		uiHelper.onResume(); 
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's own login result is passed to the helper first; the code below only acts on
		// the two picture request codes.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		Uri selectedImage = null;
		int width=fb_profile_picture.getWidth(); 
		int height=fb_profile_picture.getHeight();
		
		if (resultCode == RESULT_OK) {
			selectedImage = data.getData();
			// A camera that returns no Uri hands back a bitmap in the "data" extra instead; it is
			// resized, saved, and turned into a file Uri so the shared block below loads it like a
			// gallery pick.
			if(selectedImage==null){	// If phone onboard camera (simple photo)
				if(requestCode == CAMERA_REQUEST){
					width = fb_profile_picture.getWidth();  	//If the picture placeholder is empty
					// A view that has not been laid out or is GONE reports 0, so the dimension
					// resources give the target size instead.
					if(width==0)
						width=(int)getResources().getDimension(R.dimen.fb_width);
					
					height=fb_profile_picture.getHeight();
					if(height==0)
						height=(int)getResources().getDimension(R.dimen.fb_height);
					
					Bitmap photo = (Bitmap)data.getExtras().get("data"); //getting the camera's returned picture
					photo = BitmapUtilities.getResizeBitmap(photo, width, height);
					
					String img_name = BitmapUtilities.savingImage(photo, ctx);
					
					// The Uri is built from the external storage root plus the name savingImage
					// returned.
					final String path = Environment.getExternalStorageDirectory().toString();
					final File file = new File(path, img_name);
					selectedImage  = Uri.fromFile(file);
					facebookUser.setProfilePic(photo);
				}
			}
		}
					
		 // Load, resize and show the selected picture
		if (selectedImage != null){
			try {
				fb_profile_text.setVisibility(View.GONE); 
				fb_profile_picture.setVisibility(View.VISIBLE);
				
				// The size is read again because the view was just made visible; the same 0
				// fallback applies.
				width = fb_profile_picture.getWidth();  	//If the picture placeholder is empty
				if(width==0)
					width=(int)getResources().getDimension(R.dimen.fb_width);
				
				height=fb_profile_picture.getHeight();
				if(height==0)
					height=(int)getResources().getDimension(R.dimen.fb_height);
				
				 
				// A missing or unreadable image throws, which is caught and printed below, leaving
				// the previous picture in the entry.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
				bitmap = BitmapUtilities.getResizeBitmap(bitmap, width, height);
				facebookUser.setProfilePic(bitmap);
				fb_profile_picture.setImageBitmap(bitmap);
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}					
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}
	
	/**
	 * Formats the or_label string into the %s of an HTML template and loads it into a WebView,
	 * drawing the label on a thin horizontal line between the two sign-in options.
	 */
	private void setSeparateTextView() {
		String temlate ="<p style=\"height: 2px; background-color:#e9e9e9; text-align: center;\"><span style=\"background-color: white; position: relative; top: -0.5em;color:#e9e9e9;\">&nbsp; %s &nbsp; </span></p>"; 
		WebView separateOrLine = (WebView) findViewById(R.id.separateOrLine);
		String display_txt = String.format(temlate, getString(R.string.or_label));
		separateOrLine.loadDataWithBaseURL(null, display_txt , "text/html",  "UTF-8", null);
	}
}
