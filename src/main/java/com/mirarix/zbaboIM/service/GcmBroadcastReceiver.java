/*
 * Forwards each push broadcast's "msg" extra to ZbaboService, using "update" when the extra is
 * absent. startWakefulService holds a wake lock until the service completes the wakeful intent.
 */
package com.mirarix.zbaboIM.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String LOG_CAT_TAG = "Zbabo";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_CAT_TAG, "obz-Received!!");
	
		Intent service_intent =  new Intent(context, ZbaboService.class);
		if (intent.getStringExtra("msg") != null) {
			service_intent.putExtra("msg", intent.getStringExtra("msg"));
		} else {
			service_intent.putExtra("msg", "update");
		}
		
		setResultCode(Activity.RESULT_OK);
		startWakefulService(context, service_intent);

	}
}
