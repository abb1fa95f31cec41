// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. A tracker that records and sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
