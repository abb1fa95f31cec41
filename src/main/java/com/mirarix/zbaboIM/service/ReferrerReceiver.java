/*
 * Handles the install-referrer broadcast by URL-decoding its "referrer" extra and storing it
 * through SettingManager. Afterwards it always hands the same intent to the analytics library's
 * CampaignTrackingReceiver. Any exception in the decode-and-store path is caught and logged, so
 * the hand-off still runs.
 */
package com.mirarix.zbaboIM.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirarix.zbaboIM.settings.SettingManager;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("campaign-referrer","campaign-referrer-received something");
		try{
			Log.e("campaign-referrer","campaign-referrer-received something-2");
			if( intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER") ){
				Log.e("campaign-referrer","campaign-referrer-received something-3");
				String rawReferrer = intent.getStringExtra("referrer");
				Log.e("campaign-referrer","campaign-referrer-received something-4-"+rawReferrer);
				if( rawReferrer != null ) {
					Log.e("campaign-referrer","campaign-referrer-received something-5");
					// UTF-8 decoding turns, for example, "a%3Db" into "a=b" before it is stored.
					String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
					Log.e("campaign-referrer","campaign-referrer-received something-6-"+referrer);
					Log.e("campaign-referrer","campaign-referrer-"+referrer);
					SettingManager SM = new SettingManager(context, null);
					Log.e("campaign-referrer","campaign-referrer-now setting this value to referrer:"+referrer);
					SM.setReferrer(referrer);
				}
			}
		} catch(Exception e) {
			Log.e("campaign-referrer","campaign-referrer-received something-7-error-"+e.toString());
		}
		// This sits outside the try, so it runs for every intent, including other actions, a
		// missing referrer or a failed store.
		CampaignTrackingReceiver r = new CampaignTrackingReceiver();
		r.onReceive(context, intent);
	}


	/**
	 * Sets the screen field "&cd" on the shared EasyTracker, then sends one app-view hit that
	 * carries four fixed campaign fields.
	 */
	private void setReferrerToGoogle(Context context) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
	
		// Set page.
		easyTracker.set("&cd", "Home Screen");
		
		// Send Campaign Data.
		HashMap<String, String> campaignData = new HashMap<String, String>();
		campaignData.put("&cs", "email");
		campaignData.put("&cm", "email marketing");
		campaignData.put("&cn", "summer_campaign");
		campaignData.put("&cc", "email_variation_1");

	
		MapBuilder paramMap = MapBuilder.createAppView();
		easyTracker.send(paramMap
			    .setAll(campaignData)
			    .build());

	}
}
