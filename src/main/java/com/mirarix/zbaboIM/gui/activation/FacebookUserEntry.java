package com.mirarix.zbaboIM.gui.activation;

import android.graphics.Bitmap;

import com.mirarix.zbaboIM.users.UserManager;
import com.facebook.Session;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owner's details gathered on the Facebook screen. One instance, so the chosen picture
 * survives the activity being recreated.
 */
public class FacebookUserEntry {
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final int JPG_QUALITY = 100;

	private static FacebookUserEntry instance;

	private String facebook_id;
	private String name;
	private Bitmap profile_pic;

	private FacebookUserEntry() {
	}

	public static synchronized FacebookUserEntry getInstance() {
		if (instance == null)
			instance = new FacebookUserEntry();
		return instance;
	}

	/**
	 * Reads id and name from the Graph user object; either one missing throws.
	 */
	public void setUserParameters(JSONObject user_json) throws JSONException {
		facebook_id = user_json.getString(ID);
		name = user_json.getString(NAME);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getProfilePic() {
		return profile_pic;
	}

	public void setProfilePic(Bitmap profile_pic) {
		this.profile_pic = profile_pic;
	}

	/**
	 * Sends the Facebook id to the server, only while a Facebook session is open.
	 */
	public void serverUpdates(UserManager UM) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() && facebook_id != null)
			UM.SaveFacebookID(facebook_id);
	}

	/**
	 * Stores the name and, when there is one, the picture as JPEG on the owner's local row.
	 */
	public void saveUserParameters(UserManager UM, int owner_id) {
		UM.setUserLocalName(owner_id, name);
		if (profile_pic != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			profile_pic.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, bos);
			UM.setUserLocalPicture(owner_id, bos.toByteArray());
		}
	}
}
