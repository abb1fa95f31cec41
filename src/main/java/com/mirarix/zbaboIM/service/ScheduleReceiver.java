package com.mirarix.zbaboIM.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Arms a repeating RTC_WAKEUP alarm that fires StartServiceReceiver. The first run is about 20 s
 * from now, then roughly every 20 s. Inexact timing lets the system batch it.
 */
public class ScheduleReceiver extends BroadcastReceiver {

    private final static int SCHEDULE_TIME = 20; // in seconds
    private final static long REPEAT_TIME = 1000 * 20; // in millis

    @Override
    public void onReceive(Context context, Intent intent) {

        // The same request code and intent are used each time, so running this receiver again
        // replaces the alarm instead of adding one.
        Intent i = new Intent(context, StartServiceReceiver.class);
 
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
 
        // Perform schedule in SCHEDULE_TIME seconds
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, SCHEDULE_TIME);
        
 
        // Get the AlarmManager Service
        AlarmManager alarmService = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
 
        // Repeat every REPEAT_TIME milliseconds
        alarmService.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(), REPEAT_TIME, pIntent);

    }

}
