/*
 * Starts ZbaboService on every broadcast it receives; the repeating alarm in ScheduleReceiver
 * targets this receiver.
 */
package com.mirarix.zbaboIM.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartServiceReceiver", "onReceive");
         
        Intent background = new Intent(context, ZbaboService.class);
        context.startService(background);
    }

}
