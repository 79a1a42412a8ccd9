/*
 * Launches the app from its launcher and checks the first-run work that happens on the way to the
 * dashboard. That work is the install notice sent to notifyinstall.php with the generated user
 * name, the stored user, both polling alarms, and dashboard content drawn from the served data.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import dealserver.DealServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launcherReachesDashboardWithServerData() throws Exception {
        Phone phone = Phone.boot();
        assertTrue(phone.launch() instanceof MyDashboard);

        // The install notice may come among other requests, so any request carrying the generated
        // name passes.
        assertTrue(DealServer.received("notifyinstall.php").stream().anyMatch(p -> "phone0001".equals(p.get("username"))));
        assertEquals("phone0001", SharedPrefManager.getInstance(phone.app).getUser().getUsername());

        Set<String> armed = new HashSet<>();
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // Collects the receiver behind every scheduled alarm, using the short class name of the
        // intent each PendingIntent holds. Both the poll receiver and the tracking receiver must
        // be armed after launch.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertTrue(armed.toString(), armed.contains(".PollReceiver") && armed.contains(".TrackingReceiver"));

        String shown = phone.texts();
        assertTrue(shown, shown.contains("Redmi Note 13 at its lowest price"));
        assertTrue(shown, shown.contains("Galaxy Buds FE Wireless Earbuds"));
        assertTrue(shown, shown.contains("Marina Bay Harbour Hotel"));
    }
}
