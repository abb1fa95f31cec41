/*
 * Shows and edits the local owner's profile, kept in UserManager under OWNER_ID. onCreate installs
 * the custom title and layout, creates the UserManager, then fills in the name and picture. A
 * gallery pick returns through onActivityResult to addGalleryPicture, which resolves the file
 * path, loads a bitmap, shows it, and stores it both as re-encoded bytes and as the path. The edit
 * button opens an input box whose InputOkListener writes the new name back.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.attach.BitmapLoader;
import com.mirarix.zbaboIM.attach.Bitmaps;
import com.mirarix.zbaboIM.gui.dialogs.MyAlertDialog;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.users.UserManager;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class ProfileSettingsActivity extends Activity implements View.OnClickListener{

	private static final String LOG_CAT_TAG ="Zbabo";
	private static final int OWNER_ID = 1; // owner ID is always 1 in local DB
	private ImageButton profile_pic;
	private ImageButton edit_btn;
	private TextView profile_name;
	private static final int BITMAP_WIDTH = 100;
	private static final int BITMAP_HEIGHT = 100;
	/**
	 * Fixed locale for lowercasing file extensions, so the result does not depend on the device's
	 * default locale.
	 */
	Locale locale = Locale.ENGLISH;
	private UserManager UM;
	
	private void createManagers(){

		UM = new UserManager(ProfileSettingsActivity.this);
		
	}
	
	/**
	 * Must run first in onCreate. It calls requestWindowFeature before setContentView, which
	 * Android requires, and every findViewById that follows needs the layout it sets.
	 */
	private void setTitle(){
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_profile_settings);
		Window window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_back);
		TextView nameText = (TextView)window.findViewById(R.id.title_back);
		nameText.setText(getString(R.string.title_profile_settings));
		
		ImageButton back_btn = (ImageButton)window.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Reads the owner's name and picture bytes; with no stored picture the add_pic placeholder is
	 * shown. It needs profile_pic and profile_name already bound, which onCreate does before
	 * calling it.
	 */
	public void updateProfile(){
		String name = UM.getUserLocalName(OWNER_ID);
		byte[] picture = UM.getUserLocalPicture(OWNER_ID);
		if(picture != null)
			Bitmaps.setImage(profile_pic,picture);
		else
			profile_pic.setImageResource(R.drawable.add_pic);	        
		
		profile_pic.setBackgroundResource(R.drawable.button_press);
		profile_name.setText(name);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle();
		createManagers();
		String name = UM.getUserLocalName(OWNER_ID);
		profile_name = (TextView) findViewById(R.id.profile_name);
		profile_name.setText(name);
		edit_btn = (ImageButton) findViewById(R.id.edit_btn);
		edit_btn.setOnClickListener(this);
		profile_pic = (ImageButton) findViewById(R.id.profile_pic);
		profile_pic.setOnClickListener(this);
		updateProfile();
	}
	
	private Bitmap getImageBitmap(String filename){	
		Log.d(LOG_CAT_TAG, "ProfileSettingsActivity-getImageBitmap");
	    return BitmapLoader.loadBitmap(filename,BITMAP_WIDTH,BITMAP_HEIGHT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.profile_pic:
			Attachments attach_pic = new Attachments();
			attach_pic.getPictureFromGallery(ProfileSettingsActivity.this,getString(R.string.title_select_picture));
			break;
		case R.id.edit_btn:
			MyAlertDialog dialog = new MyAlertDialog(this);
			String title =getString(R.string.profile_title); 
			String message =getString(R.string.profile_msg);
			
			dialog.inputBox(title, message, profile_name.getText().toString(), new InputOkListener());
			break;
		}

	}

	/**
	 * Passed to MyAlertDialog.inputBox. When its onClick(String) is called, the label and the
	 * stored name for OWNER_ID are both set to the value as given, an empty string included.
	 */
	public class InputOkListener {

		public void onClick(String value) {
			profile_name.setText(value);
			UM.setUserLocalName(OWNER_ID, value);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(LOG_CAT_TAG, "ProfileSettingsActivity-onActivityResult");
		
		// Cancel does nothing and any other non-OK code shows the image error toast. An OK result
		// is acted on only for GALLERY_ACTIVITY_REQUEST_CODE; other codes are dropped.
		if( resultCode == RESULT_CANCELED){ //Canceled	
			return;
			
		} else if( resultCode != RESULT_OK ){

			MyToast.show(ProfileSettingsActivity.this, R.drawable.main_logo, getString(R.string.err_image_capture), Toast.LENGTH_LONG);
			
		} else if( requestCode == Attachments.GALLERY_ACTIVITY_REQUEST_CODE ){ // gallery picture request
			addGalleryPicture(data);
		}


	}

	private void addGalleryPicture(Intent data){
		
		Uri selectedImageUri = data.getData();
		String filename = getPath(selectedImageUri);
		// A provider that fills no file path gives nothing to load.
		if( filename == null )
			return;
		// Takes the text after the last dot, lowercased, so "/sdcard/DCIM/IMG_01.JPG" gives "jpg".
		// With no dot, lastIndexOf returns -1 and the whole path becomes the extension.
		String file_ext = filename.substring(filename.lastIndexOf('.')+1).toLowerCase(locale);

		Bitmap bitmap = getImageBitmap(filename);
		// A null bitmap is only logged; the previous picture stays on screen and in storage.
		if( bitmap == null ){
			Log.d(LOG_CAT_TAG, "ProfileSettingsActivity-onActivityResult - GALLERY_ACTIVITY_REQUEST_CODE - Couldn't Load Image");
		} else {

			profile_pic.setImageBitmap(bitmap);
			profile_pic.setScaleType(ImageView.ScaleType.FIT_XY);
			profile_pic.setBackgroundResource(R.color.transparent);	           
			
			// The stored bytes re-encode the loaded bitmap, not the original file. Any extension
			// other than png, jpg or jpeg is stored as PNG.
			byte[] picture = getByteArray(bitmap, file_ext);
			if( picture == null )
				Log.e(LOG_CAT_TAG, "ProfileSettingsActivity-picture null");
			if( picture!= null ){
				// Only the result of storing the bytes is checked; the file path is saved
				// alongside regardless.
				boolean picture_updated = UM.setUserLocalPicture(OWNER_ID, picture);
				UM.setUserPicture(OWNER_ID, filename);
				if(picture_updated)
					Log.e(LOG_CAT_TAG, "picture was updated");
				else
					Log.e(LOG_CAT_TAG, "ProfileSettingsActivity-picture not updated");
			}
		}
	}

	/**
	 * Encodes the bitmap at quality 100: PNG when the extension contains "png", JPEG when it
	 * contains "jpg" or "jpeg". It returns null only for a null bitmap.
	 */
	public byte[] getByteArray(Bitmap bitmap, String file_ext){

		byte[] picture = null;

		if( bitmap != null ){
			Log.e(LOG_CAT_TAG, "ProfileSettingsActivity-extention is:"+file_ext);				
			Bitmap.CompressFormat format;
			if(file_ext.contains("png"))
				format = Bitmap.CompressFormat.PNG;
			else if(file_ext.contains("jpg") || file_ext.contains("jpeg"))
				format = Bitmap.CompressFormat.JPEG;
			else format = Bitmap.CompressFormat.PNG;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(format,100, bos);
			picture = bos.toByteArray();
		}

		return picture;
	}

	/**
	 * Resolves a gallery content URI to a file path by reading the MediaStore DATA column of the
	 * first row. managedQuery hands the cursor to the activity to manage, so it is not closed
	 * here.
	 */
	public String getPath(Uri uri){

		Log.d(LOG_CAT_TAG, "ProfileSettingsActivity-getPath");
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection,	null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);

	}
}
