/*
 * Schedules an inexact repeating wall-clock alarm, first due now and then about every 60 000 ms,
 * whose broadcast reaches ClockWidget; RTC does not wake a sleeping device.
 */
package com.callanix.widget.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.callanix.widget.customComponents.ClockWidget;

/**
 * Keeps the clock widget current: a broadcast to ClockWidget about once a minute.
 */
public class AlarmService {
    private final Context context;

    public AlarmService(Context context) {
        this.context = context;
    }

    public void startAlarm() {
        // Uses the same request code and intent on each call, so scheduling again replaces the
        // earlier alarm.
        PendingIntent tick = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ClockWidget.class), PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.RTC, System.currentTimeMillis(), 60 * 1000, tick);
    }
}
