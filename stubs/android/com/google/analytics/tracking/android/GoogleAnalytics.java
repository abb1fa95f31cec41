// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. Every property id gets a tracker that sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
