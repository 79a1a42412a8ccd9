/*
 * Shows a startup screen that prepares the app's stored state and then opens MyDashboard. On every
 * launch it creates the notification channel, registers the device's ANDROID_ID with the server if
 * the user is not logged in, and fills empty voucher and deals choices with "YES". When exact
 * alarms may be used, settrackingalarm runs on a separate thread and schedules a poll broadcast
 * now and a tracking broadcast fifteen minutes later. At the same time, four main-thread Handler
 * loops check the stored recommendations, trending and vouchers once a second and open the
 * dashboard when all are done or one times out. On Android 12+ without the exact-alarm permission
 * it turns tracking and both choices off, enqueues an hourly PollWorker once and opens the
 * dashboard at once.
 */
package com.zentano.dealtracker;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared by the Runnables posted from onCreate; all of them run on the main looper,
 * so the flags and counters are read and written on a single thread.
 */
public class StartUpActivity extends AppCompatActivity {
    /**
     * The same string serves as the notification channel ID and as the action of the PollReceiver
     * intent, so the lookups in settrackingalarm only match if both uses stay equal.
     */
    private final String CHANNEL_ID = "kryxshopping1";
    /**
     * This request code, together with the PollReceiver component and its action, defines the poll
     * PendingIntent; the creation and the FLAG_NO_CREATE lookup must both use it.
     */
    private final int requestcode = 4424;
    /**
     * This is the request code for the TrackingReceiver PendingIntent, and it must differ from
     * requestcode so the two alarms do not replace each other.
     */
    private final int trackcode = 5566;
    private String android_id;
    /**
     * This is the action of the TrackingReceiver intent, not of the PollReceiver one.
     */
    private static final String POLL_ID = "kryxtrack";
    /**
     * The three result flags are set to true when a status loop finds its stored value non-empty,
     * and completetask reads them.
     */
    private boolean trendingresult = false;
    private boolean recommendationresult = false;
    private boolean voucherresult = false;
    /**
     * Each counter counts empty checks for one loop; at 20 that loop shows "Time Out" and stops,
     * and completetask treats any count above 19 as a reason to leave.
     */
    private Integer trendingtimeoutcount = 0;
    private Integer recommendationtimeoutcount = 0;
    private Integer vouchertimeoutcount = 0;



    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_up);
        Window window = this.getWindow();
        // The screen stays on while the loops may wait up to about twenty seconds.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    NotificationChannelFactory.create(CHANNEL_ID, "Deal Tracker", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // ANDROID_ID is sent as the username in notifyInstall and is later stored by userLogin
        // when the server accepts it.
        android_id = android.provider.Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // Registration is tried only while not logged in, so after one accepted reply later
        // launches no longer contact the server.
        if (!SharedPrefManager.getInstance(this).isLoggedIn()) {
            notifyInstall(android_id);
        }

        // An empty value means never set, so only an unset choice becomes "YES" and a stored "NO"
        // is kept.
        if (SharedPrefManager.getInstance(this.getApplicationContext()).getVoucherChoice().contentEquals("")) {
            SharedPrefManager.getInstance(this.getApplicationContext()).setVoucherChoice("YES");
        }
        if (SharedPrefManager.getInstance(this.getApplicationContext()).getDealsChoice().contentEquals("")) {
            SharedPrefManager.getInstance(this.getApplicationContext()).setDealsChoice("YES");
        }

        // From API 31 exact alarms need permission, and canScheduleExactAlarms tells which startup
        // path to take.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager.canScheduleExactAlarms()) {
                // alarm can be scheduled
                Thread aThread = new Thread(new Runnable() {
                    public void run() {
                        settrackingalarm();
                    }
                });
                // settrackingalarm runs concurrently with the Handler loops below; it uses
                // AlarmManager and preferences but no views.
                aThread.start();

                // Instantiating the Handler associated with the main thread.
                Handler recommendationhandler = new Handler(Looper.getMainLooper());
                // The start delays of 25, 50, 75 and 100 ms start the recommendation, trending,
                // voucher and completion checks in that order, so the completion check follows the
                // three status checks.
                Integer recommendationdelay = 25;
                // Defining the task to run
                Runnable recommendationtask = new Runnable() {
                    @Override
                    public void run() {
                        // An empty stored value counts as not yet available, and the loop tries
                        // again a second later.
                        if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getRecommendations().contentEquals(""))
                        {
                            recommendationtimeoutcount = recommendationtimeoutcount + 1;
                            // Example: the first check at 25 ms sets the count to 1, and every
                            // empty check reposts 1000 ms later, so the 20th empty check, at about
                            // 19 s, gives up; the count then stays at 20.
                            if (recommendationtimeoutcount == 20) {
                                ((TextView) findViewById(R.id.textViewRecommendationsResult)).setText("Time Out");
                                // Not reposting already ends the loop; removeCallbacks also drops
                                // any copy of this Runnable still queued.
                                recommendationhandler.removeCallbacks(this);
                            }
                            else {
                                recommendationhandler.postDelayed(this, 1000);
                            }
                        }
                        else {
                            ((TextView) findViewById(R.id.textViewRecommendationsResult)).setText("Done");
                            // Only this flag and the label change, and completetask picks up the
                            // flag on its next run.
                            recommendationresult = true;
                            recommendationhandler.removeCallbacks(this);
                        }
                    }
                };
                // Using the handler to delay execution of the task
                recommendationhandler.postDelayed(recommendationtask, recommendationdelay);


                // Instantiating the Handler associated with the main thread.
                Handler trendinghandler = new Handler(Looper.getMainLooper());
                // This loop works like the recommendation loop but watches the trending value and
                // its own counter.
                Integer trendingdelay = 50;
                // Defining the task to run
                Runnable trendingtask = new Runnable() {
                    @Override
                    public void run() {
                        if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getTrending().contentEquals(""))
                        {
                            trendingtimeoutcount = trendingtimeoutcount + 1;
                            if (trendingtimeoutcount == 20) {
                                ((TextView) findViewById(R.id.textViewTrendingResult)).setText("Time Out");
                                trendinghandler.removeCallbacks(this);
                            }
                            else {
                                trendinghandler.postDelayed(this, 1000);
                            }
                        }
                        else {
                            ((TextView) findViewById(R.id.textViewTrendingResult)).setText("Done");
                            trendingresult = true;
                            trendinghandler.removeCallbacks(this);
                        }
                    }
                };
                // Using the handler to delay execution of the task
                trendinghandler.postDelayed(trendingtask, trendingdelay);


                // Instantiating the Handler associated with the main thread.
                Handler voucherhandler = new Handler(Looper.getMainLooper());
                // This loop works like the recommendation loop but watches the vouchers value.
                Integer voucherdelay = 75;
                // Defining the task to run
                Runnable vouchertask = new Runnable() {
                    @Override
                    public void run() {
                        if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getVouchers().contentEquals(""))
                        {
                            vouchertimeoutcount = vouchertimeoutcount + 1;
                            if (vouchertimeoutcount == 20) {
                                ((TextView) findViewById(R.id.textViewVouchersResult)).setText("Time Out");
                                voucherhandler.removeCallbacks(this);
                            }
                            else {
                                voucherhandler.postDelayed(this, 1000);
                            }
                        }
                        else {
                            ((TextView) findViewById(R.id.textViewVouchersResult)).setText("Done");
                            voucherresult = true;
                            voucherhandler.removeCallbacks(this);
                        }
                    }
                };
                // Using the handler to delay execution of the task
                voucherhandler.postDelayed(vouchertask, voucherdelay);


                // Instantiating the Handler associated with the main thread.
                Handler completehandler = new Handler(Looper.getMainLooper());
                Integer completedelay = 100;
                // Defining the task to run
                Runnable completetask = new Runnable() {
                    @Override
                    public void run() {
                        // Because && binds tighter than ||, this reads as (all three done) or (any
                        // count above 19), so a single timeout opens the dashboard even while
                        // other loops are still waiting.
                        if (recommendationresult && trendingresult && voucherresult
                                || recommendationtimeoutcount > 19 || trendingtimeoutcount > 19 || vouchertimeoutcount > 19 ) {
                            Intent intent = new Intent(StartUpActivity.this, MyDashboard.class);
                            startActivity(intent);
                            // finish removes the startup screen, so Back from the dashboard does
                            // not return here.
                            finish();
                            completehandler.removeCallbacks(this);
                        } else {
                            // While nothing has finished, the check repeats every second; it ends
                            // at the latest when a counter reaches 20, about 19 s after start.
                            completehandler.postDelayed(this, 1000);
                        }
                    }
                };
                // Using the handler to delay execution of the task
                completehandler.postDelayed(completetask, completedelay);
            }
            else {
                // exact alarms not allowed: switch tracking off and go straight to the dashboard
                SharedPrefManager.getInstance(this.getApplicationContext()).setTracking("NO");
                // These lines override the "YES" defaults set above, so without exact alarms both
                // choices are stored as off.
                SharedPrefManager.getInstance(this.getApplicationContext()).setVoucherChoice("NO");
                SharedPrefManager.getInstance(this.getApplicationContext()).setDealsChoice("NO");
                // Without exact alarms the hourly poll runs as periodic work, enqueued once.
                if (SharedPrefManager.getInstance(this.getApplicationContext()).getWorker().contentEquals("")) {
                    SharedPrefManager.getInstance(this.getApplicationContext()).setWorker("YES");
                    // The request repeats every hour under the unique name, which is above
                    // WorkManager's 15-minute minimum period.
                    WorkManager.getInstance(this.getApplicationContext()).enqueueUniquePeriodicWork("kryxpollworker",
                            ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(PollWorker.class, 1, TimeUnit.HOURS).build());
                }
                Intent intent = new Intent(StartUpActivity.this, MyDashboard.class);
                startActivity(intent);
                finish();
            }
        }
        else {
            // Below API 31 exact alarms need no permission check, so the alarm setup and the same
            // four loops always run.
            Thread aThread = new Thread(new Runnable() {
                public void run() {
                    settrackingalarm();
                }
            });
            aThread.start();

            // Instantiating the Handler associated with the main thread.
            Handler recommendationhandler = new Handler(Looper.getMainLooper());
            // These loops match the API 31+ branch: the same delays, a 20-check limit and the same
            // completion rule.
            Integer recommendationdelay = 25;
            // Defining the task to run
            Runnable recommendationtask = new Runnable() {
                @Override
                public void run() {
                    if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getRecommendations().contentEquals(""))
                    {
                        recommendationtimeoutcount = recommendationtimeoutcount + 1;
                        if (recommendationtimeoutcount == 20) {
                            ((TextView) findViewById(R.id.textViewRecommendationsResult)).setText("Time Out");
                            recommendationhandler.removeCallbacks(this);
                        }
                        else {
                            recommendationhandler.postDelayed(this, 1000);
                        }
                    }
                    else {
                        ((TextView) findViewById(R.id.textViewRecommendationsResult)).setText("Done");
                        recommendationresult = true;
                        recommendationhandler.removeCallbacks(this);
                    }
                }
            };
            // Using the handler to delay execution of the task
            recommendationhandler.postDelayed(recommendationtask, recommendationdelay);


            // Instantiating the Handler associated with the main thread.
            Handler trendinghandler = new Handler(Looper.getMainLooper());
            Integer trendingdelay = 50;
            // Defining the task to run
            Runnable trendingtask = new Runnable() {
                @Override
                public void run() {
                    if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getTrending().contentEquals(""))
                    {
                        trendingtimeoutcount = trendingtimeoutcount + 1;
                        if (trendingtimeoutcount == 20) {
                            ((TextView) findViewById(R.id.textViewTrendingResult)).setText("Time Out");
                            trendinghandler.removeCallbacks(this);
                        }
                        else {
                            trendinghandler.postDelayed(this, 1000);
                        }
                    }
                    else {
                        ((TextView) findViewById(R.id.textViewTrendingResult)).setText("Done");
                        trendingresult = true;
                        trendinghandler.removeCallbacks(this);
                    }
                }
            };
            // Using the handler to delay execution of the task
            trendinghandler.postDelayed(trendingtask, trendingdelay);


            // Instantiating the Handler associated with the main thread.
            Handler voucherhandler = new Handler(Looper.getMainLooper());
            Integer voucherdelay = 75;
            // Defining the task to run
            Runnable vouchertask = new Runnable() {
                @Override
                public void run() {
                    if (SharedPrefManager.getInstance(StartUpActivity.this.getApplicationContext()).getVouchers().contentEquals(""))
                    {
                        vouchertimeoutcount = vouchertimeoutcount + 1;
                        if (vouchertimeoutcount == 20) {
                            ((TextView) findViewById(R.id.textViewVouchersResult)).setText("Time Out");
                            voucherhandler.removeCallbacks(this);
                        }
                        else {
                            voucherhandler.postDelayed(this, 1000);
                        }
                    }
                    else {
                        ((TextView) findViewById(R.id.textViewVouchersResult)).setText("Done");
                        voucherresult = true;
                        voucherhandler.removeCallbacks(this);
                    }
                }
            };
            // Using the handler to delay execution of the task
            voucherhandler.postDelayed(vouchertask, voucherdelay);


            // Instantiating the Handler associated with the main thread.
            Handler completehandler = new Handler(Looper.getMainLooper());
            Integer completedelay = 100;
            // Defining the task to run
            Runnable completetask = new Runnable() {
                @Override
                public void run() {
                    // This is the same completion rule as above: all three results, or any loop
                    // past 19 empty checks.
                    if (recommendationresult && trendingresult && voucherresult
                            || recommendationtimeoutcount > 19 || trendingtimeoutcount > 19 || vouchertimeoutcount > 19 ) {
                        Intent intent = new Intent(StartUpActivity.this, MyDashboard.class);
                        startActivity(intent);
                        finish();
                        completehandler.removeCallbacks(this);
                    } else {
                        completehandler.postDelayed(this, 1000);
                    }
                }
            };
            // Using the handler to delay execution of the task
            completehandler.postDelayed(completetask, completedelay);
        }
    }

    /**
     * Posts the device ID to URL_NOTIFYINSTALL in the background and, when the reply's "error"
     * field is false, records the login in SharedPrefManager; the nested AsyncTask keeps a
     * reference to this activity, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private void notifyInstall(final String newandroidid) {
        class NotifyInstall extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // A reply that is not JSON or lacks "error" throws JSONException, which is
                    // swallowed, so the user stays logged out and registration runs again on the
                    // next launch.
                    JSONObject obj = new JSONObject(s);
                    if (!obj.getBoolean("error")) {
                        // userLogin gets the android_id field, which holds the same value onCreate
                        // passed in as newandroidid.
                        SharedPrefManager.getInstance(StartUpActivity.this).userLogin(android_id);
                                        }
                } catch (JSONException ignored) {

                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("username", newandroidid);
                params.put("kryxkey", "YOUR_API_KEY");

                // The reply body returned here is passed to onPostExecute on the main thread.
                return requestHandler.sendPostRequest(URLs.URL_NOTIFYINSTALL, params);
            }
        }

        NotifyInstall ul = new NotifyInstall();
        // execute runs doInBackground off the main thread and delivers its result to onPostExecute
        // on the main thread.
        ul.execute();
    }

    /**
     * Runs in two parts: if tracking is still unset it marks it "YES" and schedules both alarms;
     * then, whatever the stored value, it looks up both PendingIntents and schedules any alarm
     * that has none.
     */
    private void settrackingalarm() {
        // set alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Only an empty value counts as the first run; "YES" or "NO" skip this block, but the
        // pending checks below still run.
        if (SharedPrefManager.getInstance(this.getApplicationContext()).getTracking().contentEquals(""))  {
            SharedPrefManager.getInstance(this.getApplicationContext()).setTracking("YES");

            Intent poll_intent = new Intent(this.getApplicationContext(), PollReceiver.class);
            // The component, action and request code together form the PendingIntent identity that
            // the lookups with the same values must match.
            poll_intent.setAction(CHANNEL_ID);

            PendingIntent poll_pendingIntent;

            // From API 31 every PendingIntent has to declare its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same identity
                // instead of making a second one.
                poll_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), requestcode, poll_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                poll_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), requestcode, poll_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

                // This is a one-shot alarm set for the current time; RTC_WAKEUP wakes the device
                // and setExactAndAllowWhileIdle lets it fire during Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), poll_pendingIntent);



            Intent tracking_intent = new Intent(this.getApplicationContext(), TrackingReceiver.class);
            tracking_intent.setAction(POLL_ID);

            PendingIntent tracking_pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                tracking_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), trackcode, tracking_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                tracking_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), trackcode, tracking_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

                // first tracking run 15 minutes from now
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, tracking_pendingIntent);
        }

        // These intents are rebuilt with the same component and action as above so that the
        // lookups find the PendingIntents created earlier.
        Intent poll1_intent = new Intent(this.getApplicationContext(), PollReceiver.class);
        poll1_intent.setAction(CHANNEL_ID);

        Intent track_intent = new Intent(this.getApplicationContext(), TrackingReceiver.class);
        track_intent.setAction(POLL_ID);

        // check whether the alarms are already pending
        // FLAG_IMMUTABLE is part of a PendingIntent's identity, so it is added only where the
        // PendingIntents above were created with it.
        int lookupflags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so non-null is taken
        // to mean the alarm is still set; just after the first-run block both lookups succeed and
        // nothing is scheduled twice.
        boolean poll_pending = (PendingIntent.getBroadcast(this.getApplicationContext(), requestcode, poll1_intent, lookupflags) != null);
        boolean tracking_pending = (PendingIntent.getBroadcast(this.getApplicationContext(), trackcode, track_intent, lookupflags) != null);

        // A missing poll PendingIntent means its alarm is gone, so it is recreated and set to fire
        // now.
        if (!poll_pending) {
            PendingIntent poll_pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                poll_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), requestcode, poll1_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                poll_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), requestcode, poll1_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), poll_pendingIntent);

        }
        // A missing tracking alarm is set 900,000 ms (INTERVAL_FIFTEEN_MINUTES) from now, matching
        // the first-run delay.
        if (!tracking_pending) {
            PendingIntent tracking_pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                tracking_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), trackcode, track_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                tracking_pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), trackcode, track_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, tracking_pendingIntent);
        }
    }
}
