// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. One tracker per process; like every tracker here it sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}
}
