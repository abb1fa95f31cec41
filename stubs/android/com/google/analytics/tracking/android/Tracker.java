// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. A tracker keeps the fields set on it; send() sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker() {
	}

	public void set(String key, String value) {
		synchronized (fields) {
			fields.put(key, value);
		}
	}

	public void send(Map<String, String> params) {
	}
}
