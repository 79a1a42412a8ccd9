/*
 * Re-arms two exact wake-up alarms after the device boots, the clock changes or the app is
 * updated. One broadcast goes to PollReceiver and is due at once, and the other goes to
 * TrackingReceiver. Each alarm uses a PendingIntent with its own request code and action. Because
 * of FLAG_UPDATE_CURRENT, each run replaces the pending alarm instead of stacking another one.
 */
package com.zentano.dealtracker;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootAlarmReceiver extends BroadcastReceiver {
    private static final int requestcode = 4424;
    private static final String POLL_ID = "kryxtrack";
    private static final String CHANNEL_ID = "kryxshopping1";
    private final int trackcode = 5566;
    String trackchoice;
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these five actions re-arm the alarms; QUICKBOOT_POWERON is matched by its raw
        // string because Intent has no constant for it.
        if (intent.getAction().contentEquals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().contentEquals("android.intent.action.QUICKBOOT_POWERON") ||
                intent.getAction().contentEquals(Intent.ACTION_LOCKED_BOOT_COMPLETED) ||
                intent.getAction().contentEquals(Intent.ACTION_TIME_CHANGED) ||
                intent.getAction().contentEquals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

            Intent i = new Intent(context, PollReceiver.class);
            i.setAction(CHANNEL_ID);

            PendingIntent pIntent = null;
            // From Android 12 (API 31) a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is added there, while earlier versions take FLAG_UPDATE_CURRENT
            // alone.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pIntent = PendingIntent.getBroadcast(context, requestcode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getBroadcast(context, requestcode, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Without the exact alarm grant (Android 12 and later) StartUpActivity set no alarms and
            // left polling to PollWorker, whose periodic work survives a reboot; the exact alarm
            // calls below would throw a SecurityException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                return;
            }

            // Using the current time as the trigger makes PollReceiver run as soon as the alarm is
            // delivered, and setExactAndAllowWhileIdle lets it fire even in Doze.
            long mytime = System.currentTimeMillis() ;
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,mytime,pIntent);

            // Tracking alarm fires 15 minutes later
            Intent i1 = new Intent(context, TrackingReceiver.class);
            i1.setAction(POLL_ID);

            PendingIntent pIntent1 = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A separate request code and action keep this PendingIntent apart from the poll
                // one.
                pIntent1 = PendingIntent.getBroadcast(context, trackcode, i1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent1 = PendingIntent.getBroadcast(context, trackcode, i1, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // INTERVAL_FIFTEEN_MINUTES is 900000 ms, so a boot at time T schedules tracking for T
            // + 900000.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent1);
        }
    }
}
