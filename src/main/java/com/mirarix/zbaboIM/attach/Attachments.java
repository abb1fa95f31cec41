/*
 * Builds and launches Android intents for attaching and sharing content: camera photos and videos
 * written to a file the caller names, gallery images, contact and notification-tone pickers, the
 * dialer, email, plain-text sharing, and viewers for local files. Every picker is started with
 * startActivityForResult, so its result comes back to the activity's onActivityResult tagged with
 * a request code. The static helpers create temp files and return their absolute paths, the form
 * the capture and open methods build file URIs from. The bitmap getters turn a stored file into a
 * small preview and return null when anything fails.
 */
package com.mirarix.zbaboIM.attach;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Log;

import com.mirarix.zbaboIM.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Attachments {
	/**
	 * Values for the type argument of getOutputMediaFile; any other value gives a null file.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1; 
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Request codes for startActivityForResult; the pickers in this class use 101 to 104, so each
	 * result can be told apart in onActivityResult.
	 */
	public static final int GALLERY_ACTIVITY_REQUEST_CODE = 101;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 102;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 103;
	public static final int PICK_CONTACT_REQUEST_CODE = 104;
	/**
	 * Codes for tone pickers; getTone takes its request code from the caller instead of fixing
	 * one.
	 */
	public static final int NOTIFICATION_REQUEST_CODE = 5;
	public static final int GROUP_NOTIFICATION_REQUEST_CODE = 6;
	public static final int BROADCAST_NOTIFICATION_REQUEST_CODE = 7;

	private final static String LOG_CAT_TAG = "Zbabo";
	/**
	 * Passed as EXTRA_DURATION_LIMIT, so the camera app stops recording after 10 seconds.
	 */
	private final static int VIDEO_DURATION_LIMIT = 10; // seconds
	/**
	 * EXTRA_VIDEO_QUALITY takes 0 for low and 1 for high quality, so 1 asks for high quality.
	 */
	private final static int VIDEO_QUALITY = 1;
	
	/* Camera */
	public void takePicture(Activity activity, String captured_temp_filename) {
		Log.d(LOG_CAT_TAG, "Attachments - takePicture - captured_temp_filename is " + captured_temp_filename);
		
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

	    // With EXTRA_OUTPUT set, the camera app writes the full-size image to this file instead of
	    // returning a small bitmap in the result.
	    File file_path = new File(captured_temp_filename);
	    Uri fileLocation = Uri.fromFile(file_path);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileLocation); 
	    
	    activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/* Video Camera */
	public void takeVideo(Activity activity, String captured_temp_filename) {
	    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); 
	    
	    File file_path = new File(captured_temp_filename);
	    Uri fileLocation = Uri.fromFile(file_path);
	    // The recording goes to the caller's file in the same way as takePicture.
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileLocation);
	    
	    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_DURATION_LIMIT);	    
	    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, VIDEO_QUALITY);
	    
	    activity.startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}
	
	/* Gallery */
	public void getPictureFromGallery(Activity activity, String title) {
		Intent gallery_pictures_intent = new Intent(Intent.ACTION_GET_CONTENT);
		gallery_pictures_intent.setType("image/*");
		Intent gallery_intent = Intent.createChooser(gallery_pictures_intent, title);
		activity.startActivityForResult(gallery_intent, GALLERY_ACTIVITY_REQUEST_CODE);
	}
	
	/* Contacts */
	public void pickContact(Activity activity) {
	    // Limits the pick to phone-number entries; the chosen entry's content URI comes back in
	    // the result data under PICK_CONTACT_REQUEST_CODE.
	    Intent pick_friend_intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
	    pick_friend_intent.setType(Phone.CONTENT_TYPE);
	    activity.startActivityForResult(pick_friend_intent, PICK_CONTACT_REQUEST_CODE);
	}
	
	/**
	 * Opens the system picker for notification sounds with existing_uri pre-selected. The chosen
	 * URI comes back under the caller's request_code, so one method can serve several tone
	 * settings.
	 */
	public void getTone(Activity activity, String title, int request_code, Uri existing_uri) {
	    Intent notification_tone_intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    notification_tone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	    notification_tone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
	    notification_tone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing_uri);
	    activity.startActivityForResult(notification_tone_intent, request_code);
	}
	
	/* Phone Call */
	public void callPhone(Context context, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call. The number is appended as is, so 123 gives tel:123.
		Uri tel_uri = Uri.parse("tel:"+phone);
		Intent call_intent = new Intent(Intent.ACTION_DIAL, tel_uri);
		context.startActivity(call_intent);
	}
	
	/* Send E-Mail */
	public void sendEmail(Context context, String intent_title, String subject, String content) {
	    // A mailto URI with an empty address limits ACTION_SENDTO to email apps and leaves the
	    // recipient for the user to enter.
	    Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	    		"mailto","", null));
	    email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    email_intent.putExtra(Intent.EXTRA_TEXT, content);
	    context.startActivity(Intent.createChooser(email_intent, intent_title));
	}
	
	/* Share an invitation text */
	public void inviteFriends(Context context, String intent_title, String subject, String content) {
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
	    Intent invite_intent = Intent.createChooser(sendIntent, intent_title);
	    // Starting an activity from a Context that is not an Activity throws without this flag.
	    invite_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(invite_intent);
	}
	
    private Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }
    
    /**
     * Returns a timestamped file under the public Pictures/Zbabo directory and creates the
     * directory first. Returns null if the directory can't be made or type is neither
     * MEDIA_TYPE_IMAGE nor MEDIA_TYPE_VIDEO. The file itself is not created.
     */
    private File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Zbabo");

        /* Create the storage directory if it does not exist */
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("Zbabo", "Attachments-getOutputMediaFile-failed to create directory");
                return null;
            }
        }

        /* Create a media file name */
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", 
        		new Locale("hebrew")).format(new Date());
        // Names carry the time only to the second, so two calls within one second give the same
        // name, in the form IMG_yyyyMMdd_HHmmss.jpg.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } 

        return mediaFile;
    }
    
    /* Open Picture */
    public static void openPicture(Context context, String filename) {
    	Intent show_image_intent = new Intent();
    	show_image_intent.setAction(Intent.ACTION_VIEW);
    	show_image_intent.setDataAndType(Uri.parse("file://" + filename), "image/*");
    	context.startActivity(show_image_intent);
    }
    
    /* Open Video */
    public static void openVideo(Context context, String filename) {
    	Intent show_video_intent = new Intent();
    	show_video_intent.setAction(Intent.ACTION_VIEW);
    	// Works like openPicture but is matched against video players.
    	show_video_intent.setDataAndType(Uri.parse("file://" + filename), "video/*");
    	context.startActivity(show_video_intent);
    }    
    
    /* Open Audio */
    public static void openAudio(Context context, String filename) {
    	Intent show_audio_intent = new Intent();
    	show_audio_intent.setAction(Intent.ACTION_VIEW);
    	// Works like openPicture but is matched against audio players.
    	show_audio_intent.setDataAndType(Uri.parse("file://" + filename), "audio/*");
    	context.startActivity(show_audio_intent);
    }
    
    /* Create a temp file */
    public static File createNewFile(String path, String prefix, String suffix) throws Exception {
    	File directory = new File(path); 
	    // The result of mkdirs is ignored; if the directory can't be made, createTempFile throws
	    // IOException.
	    directory.mkdirs();
	    // createTempFile needs a prefix of at least three characters and adds random digits before
	    // the suffix, so the new name is not already in the directory. A null suffix gives .tmp.
	    return File.createTempFile(prefix, suffix, directory);
    }
    
    /* Create a temp file filename */
    public static String createNewFilename(String path, String prefix, String suffix) throws Exception {
    	File file = createNewFile(path, prefix, suffix);
    	if (file==null) throw new Exception();
    	return file.getAbsolutePath();
    }
    
    /* Load video bitmap from filename */
    public Bitmap getVideoBitmap(Activity activity, String filename) {
		Log.d(LOG_CAT_TAG, "Attachments-getVideoDrawable");
		Bitmap b = null;
        
        try {
		    // Finds the video's MediaStore row by display name, matching only the last path
		    // segment. For example, /sdcard/Zbabo/VID_1.mp4 is searched as VID_1.mp4, so any
		    // indexed video with that name qualifies and the first row wins.
		    String[] proj = { MediaStore.Video.Media._ID,
		    		MediaStore.Video.Media.DISPLAY_NAME,
		    		MediaStore.Video.Media.DATA};
		    // managedQuery ties the cursor to the activity's lifecycle, which is why it is not
		    // closed here.
		    Cursor thumb_cursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		            proj, // Which columns to return
		            MediaStore.Video.Media.DISPLAY_NAME + "=?",       // WHERE clause; match by display name
		            new String[]{filename.substring(filename.lastIndexOf("/")+1, 
		            		filename.length())},       // file name without its directory
		            null);
		    
		    // If no row matches, the cursor stays before the first row and getLong throws; the
		    // catch turns that into a null result.
		    thumb_cursor.moveToFirst();
        	long thumb_id = thumb_cursor.getLong(thumb_cursor
            	     .getColumnIndex(MediaStore.Video.Media._ID));
	       	
	    	ContentResolver crThumb = activity.getContentResolver();
	    	BitmapFactory.Options options=new BitmapFactory.Options();  
	    	// inSampleSize 1 decodes without further downscaling; MICRO_KIND is already the small
	    	// square thumbnail kind.
	    	options.inSampleSize = 1;  
	    	b = MediaStore.Video.Thumbnails.getThumbnail(crThumb, thumb_id, MediaStore.Video.Thumbnails.MICRO_KIND, options);  
        } catch (Exception e) {
        	Log.e(LOG_CAT_TAG, "Attachments-getVideoBitmap-"+e.toString());
		}
		return b;
	}
    
    /* Load image bitmap from filename */
    public Bitmap getImageBitmap(String filename) {
		Log.d(LOG_CAT_TAG, "Attachments-getImageDrawable");
        Bitmap b = null;
        
        try {
        	// Any exception from loading is logged and leaves b null, so callers must handle a
        	// null preview.
        	b = BitmapLoader.loadBitmap(filename, 100, 100);
        } catch (Exception e) {
        	Log.e(LOG_CAT_TAG, "Attachments-getImageBitmap-"+e.toString());
		}
		return b;
	}
    
    /* Load icon audio bitmap */
    public Bitmap getAudioBitmap(Context context) {
		Log.d(LOG_CAT_TAG, "Attachments-getAudioDrawable");
        Bitmap b = null;
        
        try {
        	// Audio has no preview image, so every audio file gets the same drawable icon and no
        	// filename is needed.
        	b = BitmapFactory.decodeResource(context.getResources(), R.drawable.record);
        } catch (Exception e) {
        	Log.e(LOG_CAT_TAG, "Attachments-getAudioBitmap-"+e.toString());
		}
		return b;
	}
}
