/*
 * Makes sure exact alarms may be scheduled before handing off to StartUpActivity. On Android 12
 * and later, when the grant is missing, a dialog either opens the system exact-alarm settings page
 * or lets the user go on without it. In every other case the activity forwards at once and
 * finishes. Coming back from the settings page triggers onRestart, which forwards to
 * StartUpActivity whatever the user chose there.
 */
package com.zentano.dealtracker;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class CheckAlarm extends AppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_alarm);
        // Check Permission and request for it
        checkalarmpermission();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Calling finish() after startActivity takes this screen off the back stack, so pressing
        // Back cannot return to the dialog.
        startActivity(new Intent(this, StartUpActivity.class));
        finish();
    }

    private void checkalarmpermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!mgr.canScheduleExactAlarms()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(CheckAlarm.this);
                // setCancelable(false) blocks dismissal by Back or an outside touch, so the user
                // must pick one of the two buttons.
                builder.setMessage("Price Tracker SG Requires Alarm Permission to perform Price Tracking.\n\nPlease Kindly Allow in Settings to continue.").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        // This settings action exists from API 31, which the enclosing version
                        // check ensures; the activity does not finish here, so onRestart handles
                        // the return.
                        i.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        startActivity(i);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing No goes on without the grant, the case in which
                        // BootAlarmReceiver returns early instead of setting alarms.
                        dialog.cancel();
                        startActivity(new Intent(CheckAlarm.this, StartUpActivity.class));
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                startActivity(new Intent(CheckAlarm.this, StartUpActivity.class));
                finish();
            }
        } else {
            // Below Android 12 exact alarms need no runtime grant, so the check is skipped.
            startActivity(new Intent(CheckAlarm.this, StartUpActivity.class));
            finish();
        }


    }

}
