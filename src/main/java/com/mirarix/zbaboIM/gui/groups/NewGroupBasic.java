package com.mirarix.zbaboIM.gui.groups;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.attach.BitmapLoader;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.gui.select.SelectedUsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

/**
 * Screen for naming a new group and optionally choosing its picture. Both go to SelectedUsers as
 * the GROUP_NAME and PICTURE extras, then this screen closes.
 */
public class NewGroupBasic extends Activity implements View.OnClickListener {

	private static final int BITMAP_WIDTH = 100;
	private static final int BITMAP_HEIGHT = 100;

	private static final String LOG_CAT_TAG = "Zbabo";

	private static final String GROUP_NAME = "GROUP_NAME";
	private static final String PICTURE = "PICTURE";

	private EditText group_name_txt;
	private Button any_btn;

	private String group_name;

	private static final int GROUP_CREATION = 566;

	private static final int OWNER_ID = 1;

	private TextView name_text;

	ChatManager CHM;

	ImageButton add_group_pic;
	Locale locale = Locale.ENGLISH;
	private byte[] picture = null;
	String img_filename = null;

	private void setTitle() {
		// The custom title feature must be requested before setContentView, and setFeatureInt only
		// works after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_new_group_basic);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_btn_txt_back);

		// Set up the title bar buttons
		any_btn = (Button) getWindow().findViewById(R.id.any_btn);
		any_btn.setText(R.string.next_btn, TextView.BufferType.NORMAL);
		any_btn.setOnClickListener(this);
		// Set up the title text
		name_text = (TextView) getWindow().findViewById(
				R.id.title_btn_back_name);
		name_text.setText(getString(R.string.title_new_group));

		ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);

		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				NewGroupBasic.this.finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title bar
		setTitle();
		group_name_txt = (EditText) findViewById(R.id.group_name);
		add_group_pic = (ImageButton) findViewById(R.id.add_group_pic);
		add_group_pic.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.any_btn:

			Intent groupSelectedIntent = new Intent(this, SelectedUsers.class);
			group_name = group_name_txt.getText().toString();

			// A name made only of whitespace is rejected, but the untrimmed text is what gets
			// passed on.
			if (group_name.trim().equals("")) {

				MyToast.show(NewGroupBasic.this, R.drawable.main_logo,
						getString(R.string.err_group_name), Toast.LENGTH_LONG);

			}

			else {

				groupSelectedIntent.putExtra(GROUP_NAME,
						group_name_txt.getText().toString());

				// Null when no picture was chosen; the extra is
				// still put.
				groupSelectedIntent.putExtra(PICTURE, picture);
				startActivity(groupSelectedIntent);

				// Closing here means going back from SelectedUsers skips this screen.
				finish();
			}

			break;
		case R.id.add_group_pic:

			Attachments attach_group = new Attachments();
			attach_group.getPictureFromGallery(NewGroupBasic.this,
					getString(R.string.title_select_picture));

			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returns from creating a group to populate its members first
		if ((requestCode == GROUP_CREATION) && (resultCode == RESULT_OK)) {
			finish();
		}
		
		// Any result code other than RESULT_CANCELED and RESULT_OK shows the image error toast.
		// Only the gallery request adds a picture.
		switch (resultCode) {
		case RESULT_CANCELED:
			break;
		case RESULT_OK:
			switch (requestCode) {
			case Attachments.GALLERY_ACTIVITY_REQUEST_CODE:
				addGalleryPicture(data);
			}
			break;
		default:
			MyToast.show(NewGroupBasic.this, R.drawable.main_logo,
					getString(R.string.err_image_capture), Toast.LENGTH_LONG);
		}

	}

	/**
	 * The preview shows a bitmap scaled to 100x100, and picture holds that bitmap encoded again, so
	 * a camera photo fits in the intent. If the bitmap cannot load, picture keeps its earlier value.
	 */
	private void addGalleryPicture(Intent data) {
		Uri selectedImageUri = data.getData();
		String img_filename = getPath(selectedImageUri);
		if (img_filename == null) {
			Log.d(LOG_CAT_TAG, "NewGroupBasic-addGalleryPicture - no file path");
			return;
		}
		String file_ext = (img_filename.substring(
				img_filename.lastIndexOf('.') + 1).toLowerCase(locale));
		Bitmap bitmap = getImageBitmap(img_filename);
		if (bitmap == null) {
			Log.d(LOG_CAT_TAG,
					"NewGroupBasic-onActivityResult - GALLERY_ACTIVITY_REQUEST_CODE - Couldn't Load Image");
		} else {
			add_group_pic.setImageBitmap(bitmap);
			add_group_pic.setScaleType(ImageView.ScaleType.FIT_XY);
			add_group_pic.setBackgroundResource(R.color.transparent);

			File file = new File(img_filename);
			if (file.exists()) {
				Log.e(LOG_CAT_TAG, "picture file exists");
				picture = getByteArray(bitmap, file_ext);
			} else
				Log.e(LOG_CAT_TAG, "picture file not exists");

			if (picture == null)
				Log.e(LOG_CAT_TAG, "NewGroupBasic-picture null");
		}
	}

	private byte[] getByteArray(Bitmap bitmap, String file_ext) {
		byte[] picture = null;

		if (bitmap != null) {
			Log.e(LOG_CAT_TAG, "NewGroupBasic-extention is:" + file_ext);
			Bitmap.CompressFormat format;
			if (file_ext.contains("png"))
				format = Bitmap.CompressFormat.PNG;
			else if (file_ext.contains("jpg") || file_ext.contains("jpeg"))
				format = Bitmap.CompressFormat.JPEG;
			else
				format = Bitmap.CompressFormat.PNG;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(format, 100, bos);
			picture = bos.toByteArray();
		}
		return picture;
	}

	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPath(Uri uri) {
		Log.d(LOG_CAT_TAG, "NewGroupBasic-getPath");
		// retrieve the image path from the media store
		String[] projection = { MediaStore.Images.Media.DATA };
		// The cursor is managed by the activity, so it is not closed here. Only the first row's
		// DATA column is read.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		// Not the media store: the uri's own path, as the chat's gallery picture does. A cursor
		// without the DATA column gives no path.
		if (cursor == null)
			return uri.getPath();
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index == -1)
			return null;
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private Bitmap getImageBitmap(String filename) {
		Log.d(LOG_CAT_TAG, "NewGroupBasic-getImageBitmap");
		// The bitmap is requested at BITMAP_WIDTH x BITMAP_HEIGHT.
		return BitmapLoader.loadBitmap(filename, BITMAP_WIDTH, BITMAP_HEIGHT);
	}

}
