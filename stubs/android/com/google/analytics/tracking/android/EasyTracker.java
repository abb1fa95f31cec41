// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. Like every tracker here it sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

	public static EasyTracker getInstance(Context context) {
		return new EasyTracker();
	}
}
