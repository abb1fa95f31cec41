// Stand-in for the Facebook SDK 3 for Android, which no registry serves. A Graph API user; the
// stand-in never produces one.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

	String getId();

	JSONObject getInnerJSONObject();
}
