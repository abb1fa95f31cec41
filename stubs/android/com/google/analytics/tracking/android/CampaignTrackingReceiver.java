// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. The real receiver forwards install referrers to Analytics; this one does nothing.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
