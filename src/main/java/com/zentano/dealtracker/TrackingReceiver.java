/*
 * Runs a repeating background poll. Each broadcast first re-arms an exact alarm that sends the
 * same broadcast again in thirty minutes, then purges stored tracked items from two shops, then
 * starts a worker thread that holds a partial wake lock. The worker fetches server push messages
 * and, if tracking is switched on in shared preferences, posts each stored tracked item to a
 * server endpoint chosen by its shop, one blocking request at a time. Each answer is compared with
 * the stored item to pick a price-drop, hotel, stock-range, new-deal, out-of-stock or error-report
 * path. Each notification path runs in its own AsyncTask: it downloads an image in the background,
 * then on the main thread builds a custom expanded view, a tap action and a high-priority
 * notification, holding its own wake lock from start to finish.
 */
package com.zentano.dealtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields below are written by the worker thread started in onReceive, and the
 * formatter is read by notification tasks on the main thread.
 */
public class TrackingReceiver extends BroadcastReceiver {
    /**
     * Channel id passed to every NotificationCompat.Builder in this class; on Android 8 and later
     * a notification appears only if a channel with this id has been created.
     */
    private static final String CHANNEL_ID = "kryxshopping1";
    /**
     * Action set on the alarm's Intent, so the rescheduled broadcast carries this action.
     */
    private static final String POLL_ID = "kryxtrack";
    /**
     * Two-decimal formatter for amounts in notification text; for example 19.9f formats as "19.90"
     * and 5 as "5.00".
     */
    private DecimalFormat df;
    /**
     * Parsed stored-item object and its item array, set by the worker thread on each poll and read
     * only within that same run.
     */
    JSONObject trackobj;
    JSONArray trackarray;
    /**
     * Raw JSON of the stored tracked items, read from shared preferences at the start of the
     * worker's loop.
     */
    String trackobjstring;
    /**
     * Request code for the alarm PendingIntent. It stays constant and the explicit Intent is the
     * same each time, so every reschedule addresses the same PendingIntent and the new alarm
     * replaces a pending one rather than adding another.
     */
    private final int trackcode = 5566;



    /**
     * Public no-argument constructor, which the system needs in order to instantiate a receiver;
     * it only sets up the two-decimal formatter.
     */
    public TrackingReceiver() {
        df = new DecimalFormat("0.00");
    }

    /**
     * Order of work: re-arm the next alarm, purge items synchronously, then hand the network work
     * to a thread and return. Re-arming comes first because setExactAndAllowWhileIdle alarms fire
     * once and do not repeat, so the chain continues even if the poll below fails or the process
     * dies mid-poll.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final int pollingInterval = 30 * 60; // Poll every 30 min
        Intent i = new Intent(context, TrackingReceiver.class); // Explicit Intent
        i.setAction(POLL_ID);
        final PendingIntent pi;
        // Android 12 (S) and later reject a PendingIntent created without a mutability flag, so
        // FLAG_IMMUTABLE is added there; older releases get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, trackcode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, trackcode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // The next alarm time is now plus the interval, so a late delivery pushes every later poll
        // back by the same amount.
        final long current = System.currentTimeMillis();
        // 1800 seconds times SECOND_IN_MILLIS (a long, 1000) gives 1,800,000 ms; the int interval
        // is widened to long by the multiplication.
        final long delay = pollingInterval * DateUtils.SECOND_IN_MILLIS;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and the allow-while-idle variant
        // lets the alarm fire during Doze, subject to the system's rate limits on such alarms.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, current + delay, pi);


        // Runs on the calling thread before the worker starts, so the worker's later read of the
        // stored items no longer sees the purged entries.
        deletelazamazontrack(context);




        // onReceive returns as soon as this thread starts, so the poll runs beyond the receiver
        // callback; the wake lock taken inside keeps the CPU running until the loop below ends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Acquired without a timeout and released only at the end of run(), so all the
                // work in between holds the CPU awake.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACK");
                wakeLock.acquire();

                //CHECK FOR PUSH MESSAGE
                try {
                    // Queues an AsyncTask and returns at once. With AsyncTask's default serial
                    // executor, that fetch runs before the first tracking request below can start.
                    checkpushmessage(context);
                } catch (JSONException e) {

                }
                //END CHECK MESSAGE


                if(SharedPrefManager.getInstance(context).getTracking().contentEquals("YES")) {
                    trackobjstring = SharedPrefManager.getInstance(context).getTrackItem();
                    // An empty string means no items are stored, so parsing is skipped.
                    if(!trackobjstring.contentEquals("")) {
                        // The single try wraps the whole loop. A non-object entry in the array, or
                        // a failed wait inside kryxupdate, throws out of the loop and skips every
                        // later item until the next alarm.
                        try {
                            trackobj = new JSONObject(trackobjstring);
                            // Stored items live as an array of objects under the key "kryxtrack".
                            // kryxupdate reads shop, itemurl, name, itemid and price from each of
                            // them.
                            trackarray = trackobj.getJSONArray("kryxtrack");
                            for(int i=0; i<trackarray.length(); i++) {
                                // kryxupdate blocks until the server answers for this item, so
                                // items are checked strictly one after another.
                                JSONObject checkitem = trackarray.getJSONObject(i);
                                //KRYXUPDATE
                                kryxupdate(context, checkitem);
                                //END KRYXUPDATE


                            }
                        } catch (JSONException | ExecutionException | InterruptedException e) {

                        }
                    }
                }

                // Reached only after every item's request has completed, since each kryxupdate
                // call waited for its answer; notification tasks started along the way hold and
                // release their own locks.
                wakeLock.release();
            }
        });

        thread.start();

    }

    /**
     * Removes each stored tracked item whose shop field equals either of the two names checked
     * below, by passing that item's JSON text to removeTrackItem. It walks a parsed snapshot of
     * the stored string, so removals do not shift the loop's indices. Items without a shop key
     * read as empty and are kept. A JSON error stops the scan, and removals already made stay in
     * place.
     */
    private void deletelazamazontrack(Context context) {
        String trackobjstring = SharedPrefManager.getInstance(context).getTrackItem();
        if(!trackobjstring.contentEquals("")) {
            try {
                JSONObject trackobj = new JSONObject(trackobjstring);
                JSONArray trackarray = trackobj.getJSONArray("kryxtrack");
                for(int i=0; i<trackarray.length(); i++) {
                    JSONObject checkitem = trackarray.getJSONObject(i);
                    String trackshop = checkitem.optString("shop", "");
                    if(trackshop.contentEquals("Amazon") || trackshop.contentEquals("Lazada")) {
                        SharedPrefManager.getInstance(context).removeTrackItem(checkitem.toString());
                    }
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Fetches the server's current push-message list and syncs it with the messages saved in
     * shared preferences. Saved messages whose PMID is no longer on the server are dropped. Each
     * server message is then offered to addPushMessage, and a notification is shown only when that
     * call returns true. The network call runs in doInBackground, while parsing and preference
     * writes run in onPostExecute.
     */
    private void checkpushmessage(Context pmcontext) throws JSONException {
        class CheckPM extends AsyncTask<Void, Void, String> {

            /**
             * The wake lock is created when the task object is constructed, on the worker thread.
             * It is acquired in onPreExecute, which runs on the thread that calls execute().
             */
            PowerManager powerManager = (PowerManager) pmcontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock pmwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKpm");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pmwakeLock.acquire();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // onPostExecute runs on the main thread, so the preference reads and writes below
                // happen there.
                try {
                    JSONObject obj = new JSONObject(s);
                    // Only an explicit error value of false proceeds. A missing error key, or a
                    // response that is not a JSON object, throws and ends in the catch with
                    // nothing changed.
                    if(!obj.getBoolean("error")) {
                        JSONArray arr = obj.getJSONArray("result");
                        String savedpushmessages = SharedPrefManager.getInstance(pmcontext).getPushMessage();
                        // With nothing saved yet, the pruning pass is skipped and every server
                        // message goes straight to the add loop.
                        if(!savedpushmessages.contentEquals("")) {
                            //Remove Saved Messages that have been deleted.
                            JSONArray arrsaved = new JSONArray(savedpushmessages);
                            // Pruning compares every saved message with every server message by
                            // PMID. Example: saved PMIDs 3 and 7, server PMIDs 7 and 9. Only 3 has
                            // no match, so only it is removed, and 7 and 9 then go through the add
                            // loop.
                            for(int i=0; i<arrsaved.length(); i++) {
                                boolean savedremove = true;
                                JSONObject savepmobj = arrsaved.getJSONObject(i);
                                for(int j=0; j<arr.length(); j++) {
                                    JSONObject newpmobj = arr.getJSONObject(j);
                                    // getInt throws if either side lacks PMID, which abandons the
                                    // rest of the sync for this run.
                                    if(savepmobj.getInt("PMID") == newpmobj.getInt("PMID")) {
                                        savedremove = false;
                                    }
                                }
                                if(savedremove) {
                                    // Removal is keyed by the saved entry's JSON text, matching
                                    // the add step below, which also passes each message as its
                                    // JSON text.
                                    SharedPrefManager.getInstance(pmcontext).removePushMessage(savepmobj.toString());
                                }

                            }
                            //End Remove
                        }

                        // Each message must carry PMID, PMTitle, PMContents1, PMContents2, PMImage
                        // and PMUrl. One missing key throws and skips that message and every one
                        // after it.
                        for(int i=0; i<arr.length(); i++) {
                            JSONObject pmobj = arr.getJSONObject(i);
                            int pmid = pmobj.getInt("PMID");
                            String pmtitle = pmobj.getString("PMTitle");
                            String pmcontents1 = pmobj.getString("PMContents1");
                            String pmcontents2 = pmobj.getString("PMContents2");
                            String pmimage = pmobj.getString("PMImage");
                            String pmurl = pmobj.getString("PMUrl");

                            // The boolean result decides whether the message is shown, so whether
                            // a message that was already saved notifies again depends on
                            // addPushMessage.
                            boolean checkpushadd = SharedPrefManager.getInstance(pmcontext).addPushMessage(pmobj.toString());
                            if(checkpushadd) {
                                notifypm(pmcontext, pmid, pmtitle, pmcontents1, pmcontents2, pmimage, pmurl);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
                // Placed after the catch so the lock is released whether or not parsing succeeded.
                pmwakeLock.release();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Sends only the API key. The reply is treated above as the complete current list,
                // since any saved message absent from it gets pruned.
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> map = new HashMap<>();
                map.put("kryxkey", "YOUR_API_KEY");
                return requestHandler.sendPostRequest(URLs.URL_KRYXPUSHMESSAGE, map);
            }
        }

        // Fire-and-forget; nothing waits for this task's result.
        CheckPM cm = new CheckPM();
        cm.execute();
    }
    /**
     * Shows one push message as a notification. An optional image is downloaded in the background,
     * then a custom expanded view with title, two content lines and image is built. The tap action
     * opens the dashboard when the URL is empty, or views the URL otherwise. The PMID serves as
     * both PendingIntent request code and notification id, so a message whose PMID is already
     * showing replaces that notification.
     */
    private void notifypm(Context notifypmContext, int pmid, String pmtitle, String pmcontents1, String pmcontents2, String pmimage, String pmurl) {
        class CreatePMView extends AsyncTask<String, Void, Bitmap> {

            PowerManager powerManager = (PowerManager) notifypmContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifypmwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotifypm");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifypmwakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                // Returning null rather than throwing lets onPostExecute always run and release
                // the wake lock.
                Bitmap photoitem = null;

                // An empty image URL skips the download and leaves the bitmap null. A failed
                // download or undecodable data also yields null; this path, unlike the item paths,
                // tries no placeholder image.
                if(!pmimage.contentEquals("")) {
                    try {
                        URL url = new URL(pmimage);
                        InputStream in = url.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        photoitem = null;
                    }
                }

                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {



                String title = pmtitle;
                String content = pmcontents1;
                String contentv2 = pmcontents2;



                RemoteViews contentView = new RemoteViews(notifypmContext.getPackageName(), R.layout.notificationlayout);
                // A null bitmap is passed as is, both here and to setLargeIcon below, and the
                // notification is still posted.
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, title);
                // Both content strings share one text view, separated by a line break.
                contentView.setTextViewText(R.id.textViewNotificationContents, content + "\n" + contentv2);


                // An empty URL opens the app's dashboard. Any other value goes to ACTION_VIEW, so
                // which app opens it depends on the URL's scheme and the handlers installed.
                if(pmurl.contentEquals("")) {
                    Intent notificationIntent = new Intent(notifypmContext, MyDashboard.class);
                    // NEW_TASK is needed because the activity is started from a notification,
                    // outside any existing activity task.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A time-based action makes this Intent differ from earlier ones under
                    // Intent.filterEquals. FLAG_UPDATE_CURRENT then creates a fresh PendingIntent
                    // instead of rewriting one already attached to another notification.
                    notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                    final PendingIntent pmIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pmIntent = PendingIntent.getActivity(notifypmContext, pmid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pmIntent = PendingIntent.getActivity(notifypmContext, pmid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }



                    // The collapsed notification shows the title and a fixed hint, and the custom
                    // view replaces only the expanded layout. Auto-cancel removes the notification
                    // when it is tapped.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(notifypmContext, CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(title)
                                    .setContentText("Expand to view more Details")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(pmIntent)
                                    .setCustomBigContentView(contentView)
                                    .setLargeIcon(photoitem)
                                    .setAutoCancel(true);


                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(notifypmContext);

                    // On Android 13 and later, posting needs the POST_NOTIFICATIONS runtime
                    // permission. Without it the notification is skipped silently, though the wake
                    // lock below is still released.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(notifypmContext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            // notificationId is a unique int for each notification that you must define
                            notificationManager.notify(pmid, mBuilder.build());
                        }
                    }else{
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(pmid, mBuilder.build());
                    }


                } else {
                    // Uri.parse accepts any string without checking it, and the URL is matched to
                    // an app only when the notification is tapped.
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.setData(Uri.parse(pmurl));
                    final PendingIntent pmIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pmIntent = PendingIntent.getActivity(notifypmContext, pmid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pmIntent = PendingIntent.getActivity(notifypmContext, pmid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(notifypmContext, CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(title)
                                    .setContentText("Expand to view more Details")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(pmIntent)
                                    .setCustomBigContentView(contentView)
                                    .setLargeIcon(photoitem)
                                    .setAutoCancel(true);


                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(notifypmContext);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(notifypmContext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            // notificationId is a unique int for each notification that you must define
                            notificationManager.notify(pmid, mBuilder.build());
                        }
                    }else{
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(pmid, mBuilder.build());
                    }
                }

                // Runs after the notify attempt on both branches, whatever the permission state.
                notifypmwakeLock.release();
            }
        }

        // The task takes no arguments; the image URL and texts come from the enclosing method's
        // parameters, captured by the local class.
        CreatePMView cn = new CreatePMView();
        cn.execute();
    }
    /**
     * Checks one stored item against the server and routes the outcome. The request goes through
     * an AsyncTask whose result is awaited with get(), so the calling worker thread blocks until
     * the answer arrives and the comparisons run on that thread. A success response is saved
     * through updateTrackItem and compared with the stored snapshot. An out-of-stock message leads
     * to an out-of-stock notification, and any other error message is reported to the server.
     */
    private void kryxupdate(Context updatecontext, JSONObject checkitem) throws JSONException, ExecutionException, InterruptedException {
        String kryxsearchurl = checkitem.optString("itemurl", "");
        String kryxsearchname = checkitem.optString("name", "");
        String kryxshop = checkitem.optString("shop", "");
        // Read once per item; its username is sent with the request.
        User kryxsearchuser = SharedPrefManager.getInstance(updatecontext).getUser();



        class SearchKryx extends AsyncTask<Void, Void, String> {
                /**
                 * The wake lock is acquired in onPreExecute on the worker thread and released in
                 * onPostExecute on the main thread, which may run after get() below has already
                 * returned.
                 */
                PowerManager powerManager = (PowerManager) updatecontext.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock updatewakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKupdate");
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    updatewakeLock.acquire();
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    updatewakeLock.release();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    RequestHandler requestHandler = new RequestHandler();
                    // Endpoint choice: the default search URL, the hotel URL for the four hotel
                    // booking shop names, or the stock URL for "Stocks", which is assigned last.
                    String url = URLs.URL_KRYXSEARCHURL;
                    if(kryxshop.contentEquals("Agoda") || kryxshop.contentEquals("Booking") || kryxshop.contentEquals("Trip") || kryxshop.contentEquals("Expedia")) {
                        url = URLs.URL_KRYXHOTELSEARCHURL;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    // Missing itemurl or name fields are sent as empty strings, since optString
                    // defaults them.
                    map.put("kryxsearchurl", kryxsearchurl);
                    map.put("kryxsearchname", kryxsearchname);
                    map.put("kryxsearchuser", kryxsearchuser.getUsername());
                    map.put("kryxkey", "YOUR_API_KEY");
                    //KRYXSTOCKS
                    if(kryxshop.contentEquals("Stocks")) {
                        // Stock items add their symbol under kryxsearchkey; a missing symbol is
                        // sent as an empty string.
                        String kryxsearchkey = checkitem.optString("symbol", "");
                        map.put("kryxsearchkey", kryxsearchkey);
                        url = URLs.URL_KRYXSTOCKTRACK;
                    }
                    //ENDKRYXSTOCKS
                    return requestHandler.sendPostRequest(url, map);
                }
            }
            SearchKryx sk = new SearchKryx();
            // execute() queues on AsyncTask's default serial executor and get() waits for the
            // result. This call therefore also waits behind any tasks queued earlier, such as the
            // push-message fetch and earlier notifications' image downloads. InterruptedException
            // and ExecutionException propagate to the worker's loop.
            String response = sk.execute().get();


        // A response that is not a JSON object, or that lacks a key read with a get method, ends
        // in the catch and stops handling of this item without a notification.
        try {
            JSONObject obj = new JSONObject(response);
            // An error value of false means current data is in result; true carries a reason in
            // message.
            if(!obj.getBoolean("error")) {
                //check new price and compare then create notification
                JSONArray arr = obj.getJSONArray("result");
                for(int i=0; i<arr.length(); i++) {
                    JSONObject recommendo = arr.getJSONObject(i);
                    // Each result is saved under the stored item's itemid and compared only if
                    // updateTrackItem returns true. The comparisons use checkitem, which was
                    // parsed before the save, so they see the previous stored price even after the
                    // store holds the new one.
                    boolean updateitem = SharedPrefManager.getInstance(updatecontext).updateTrackItem(checkitem.getInt("itemid"), recommendo.toString());
                    if(updateitem) {
                        // Hotel rule: notify only on a strict drop below the stored price.
                        // Example: stored 120.00 and new 99.00 notifies; new 120.00 does not.
                        if(kryxshop.contentEquals("Agoda") || kryxshop.contentEquals("Booking") || kryxshop.contentEquals("Trip") || kryxshop.contentEquals("Expedia")) {
                            //KRYXHOTEL
                            if(recommendo.getDouble("price") < checkitem.getDouble("price")) {
                                createkryxhotelnotification(recommendo.toString(), checkitem.toString(), updatecontext);
                            }
                            //END KRYXHOTEL
                        } else {
                            //KRYXSTOCKS
                            if(kryxshop.contentEquals("Stocks")) {
                                // Stock rule: the new price must lie outside [minprice, maxprice]
                                // and differ from the stored price. optDouble without a default
                                // returns NaN for a missing bound, and any comparison with NaN is
                                // false, so a missing bound can never be crossed. Example: min 10,
                                // max 20, stored 18, new 25: 25 > 20 and 25 ≠ 18, so it notifies.
                                if(recommendo.getDouble("price") < checkitem.optDouble("minprice") || recommendo.getDouble("price") > checkitem.optDouble("maxprice") ) {
                                    if(recommendo.getDouble("price") != checkitem.optDouble("price")) {
                                        createkryxstocksnotification(recommendo.toString(), checkitem.toString(), updatecontext);
                                    }
                                }

                            //ENDKRYXSTOCKS
                            } else {
                                // Other shops: a maxprice of 0, or none (defaulted here to 0.00),
                                // means the new price is compared with the stored price; otherwise
                                // maxprice acts as the target. Example: maxprice 50, stored 40,
                                // new 45: 45 < 50 notifies even though the price rose from 40.
                                if (checkitem.optDouble("maxprice", 0.00) == 0.00) {
                                    if (recommendo.getDouble("price") < checkitem.getDouble("price")) {
                                        createkryxnotification(recommendo.toString(), checkitem.toString(), updatecontext);
                                    }
                                } else {
                                    if (recommendo.getDouble("price") < checkitem.getDouble("maxprice")) {
                                        createkryxnotification(recommendo.toString(), checkitem.toString(), updatecontext);
                                    }
                                }

                                // The deal check runs whatever the price checks decided. getString
                                // throws if the stored item has no itemdeal, which skips the
                                // remaining results.
                                if (!recommendo.optString("itemdeal", "").contentEquals("")) {
                                    if (!recommendo.getString("itemdeal").contentEquals(checkitem.getString("itemdeal"))) {
                                        createitemdealnotification(recommendo.toString(), checkitem.toString(), updatecontext);
                                    }
                                }
                            }
                        }

                    }
                }
            }  else {

                // Only these two exact message texts count as out of stock; any other error text
                // goes to notifyError.
                if(obj.getString("message").contentEquals("Item Out of Stock") || obj.getString("message").contentEquals("Room Out of Stock")) {
                    String hoteldates = "";
                    boolean hoteloos = true;
                    // Hotel entries are removed from tracking at once and must have a
                    // hotelbookingdates field. Items from other shops stay tracked, so later polls
                    // that get the same message notify again.
                    if(checkitem.getString("shop").contentEquals("Agoda") || checkitem.getString("shop").contentEquals("Booking") || checkitem.getString("shop").contentEquals("Trip") || checkitem.getString("shop").contentEquals("Expedia")) {

                        //KRYHOTELOOS
                        hoteldates = checkitem.getString("hotelbookingdates");
                        // hoteloos stays true for "Item Out of Stock", which the notification
                        // words as a passed check-in date; "Room Out of Stock" sets it false for
                        // the no-room wording.
                        hoteloos = true;
                        if(obj.getString("message").contentEquals("Room Out of Stock")) {
                            hoteloos = false;
                        }
                        SharedPrefManager.getInstance(updatecontext).removeTrackItem(checkitem.toString());

                        //ENDKRYXHOTELOOS

                    }
                    // For non-hotel items hoteldates stays empty and hoteloos true, but the
                    // notification reads both only when the shop is a hotel shop.
                    createoosNotification(updatecontext, checkitem.getString("name"), checkitem.getString("shop"), checkitem.getString("image"), checkitem.getInt("itemid"), hoteldates, hoteloos);
                } else {

                    // Reports unexpected server messages with the item URL appended after a blank
                    // line; the user sees no notification for these.
                    notifyError(updatecontext, "Tracking Poll Error", obj.getString("message") + "\n\n" + kryxsearchurl);
                }

            }
        } catch (JSONException | ParseException e) {

        }
    }
    /**
     * Posts an out-of-stock notification for a stored item, or for hotel items a check-in-passed
     * or no-room notice. The image URL is passed to execute() and fetched in doInBackground,
     * falling back to a fixed placeholder image, and tapping opens the TrackItem screen. The
     * stored item id is both the PendingIntent request code and the notification id, so a later
     * notification posted with that id replaces this one.
     */
    private void createoosNotification(Context ooscontext, String olditemname, String olditemshop, String olditemimage, int olditemid, String hoteldates, boolean hoteloos) throws JSONException, ParseException {

        class CreateOosView extends AsyncTask<String, Void, Bitmap> {


            PowerManager powerManager = (PowerManager) ooscontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock ooswakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKoos");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ooswakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                // If the item image fails to load for any reason, including a malformed URL, the
                // placeholder image is tried. If that also fails, the bitmap stays null and the
                // notification is still posted.
                String imageurl = strings[0];
                Bitmap photoitem = null;
                try {
                    URL url = new URL(imageurl);
                    InputStream in = url.openStream();
                    photoitem = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    try {
                        URL urlnot = new URL("https://backend.dealalerts.example/myimages/noproductimage.jpg");
                        InputStream in = urlnot.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {

                    }
                }
                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {

                // The defaults describe an ordinary shop item; the block below replaces every line
                // with hotel wording.
                String title = "Item Appears to be Out of Stock";
                String line1 = "Item Name : " + olditemname;
                String line2 = "Shop : " + olditemshop;
                String line3 = "Remove item to Stop Tracking";
                String line4 = "";
                String titlenotif = "Out of Stock Item Details";

                if(olditemshop.contentEquals("Agoda") || olditemshop.contentEquals("Booking") || olditemshop.contentEquals("Trip") || olditemshop.contentEquals("Expedia")) {
                    titlenotif = "Hotel Details";
                    if(hoteloos) {
                        title = "Hotel Check-in Date Has Passed";
                        line1 = "Booking Platform : " + olditemshop;
                        line2 = "Hotel : " + olditemname;;
                        line3 = hoteldates;
                        line4 = "Hotel Booking has been removed from Tracking";
                    } else {
                        title = "Hotel Has No Room Available On Selected Dates";
                        line1 = "Booking Platform : " + olditemshop;
                        line2 = "Hotel : " + olditemname;;
                        line3 = hoteldates;
                        line4 = "No Room Available. Hotel Booking has been removed from Tracking";
                    }
                }

                //END KRYXHOTEL

                String content = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;


                RemoteViews contentView = new RemoteViews(ooscontext.getPackageName(), R.layout.notificationlayout);
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, titlenotif);
                contentView.setTextViewText(R.id.textViewNotificationContents, content);




                // The tap opens the tracked-item screen with no extras.
                Intent notificationIntent = new Intent(ooscontext, TrackItem.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                final PendingIntent oosIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    oosIntent = PendingIntent.getActivity(ooscontext, olditemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    oosIntent = PendingIntent.getActivity(ooscontext, olditemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }



                // PRIORITY_HIGH affects heads-up display only before Android 8; from Android 8 on,
                // the channel's importance decides.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(ooscontext, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(title)
                                .setContentText("Expand to view more Details")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(oosIntent)
                                .setCustomBigContentView(contentView)
                                .setLargeIcon(photoitem)
                                .setAutoCancel(true);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ooscontext);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(ooscontext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(olditemid, mBuilder.build());
                    }
                }else{
                    // notificationId is a unique int for each notification that you must define
                    notificationManager.notify(olditemid, mBuilder.build());
                }


                ooswakeLock.release();

            }
        }

        CreateOosView ooscv = new CreateOosView();
        // The image URL travels as the task's first argument, read as strings[0].
        ooscv.execute(olditemimage);


    }
    /**
     * Builds a price-drop notification from the server result and the stored snapshot. Every key
     * is read before the task starts: name, shop, image, price, itemid and itemdeal from the
     * result, and price from the snapshot; a missing one throws JSONException back to kryxupdate.
     * Prices are narrowed to float for display, and both raw JSON strings go to the detail screen
     * opened on tap.
     */
    private void createkryxnotification(String recommendithem, String olditemthem, Context kryxcontext) throws JSONException, ParseException {
        JSONObject recommendobj = new JSONObject(recommendithem);
        String itemname = recommendobj.getString("name");
        String itemshop = recommendobj.getString("shop");
        String itemimage = recommendobj.getString("image");
        double itemprice = recommendobj.getDouble("price");
        int itemid = recommendobj.getInt("itemid");
        String itemdeal = recommendobj.getString("itemdeal");
        JSONObject oldobj = new JSONObject(olditemthem);
        double olditemprice = oldobj.getDouble("price");


        // Copies captured by the local task class below.
        final String finalItemname = itemname;
        final String finalItemshop = itemshop;
        // Narrowing to float can shift far digits, but df rounds to two decimals, so 19.99 still
        // shows as "19.99".
        final float finalItemprice = (float) itemprice;
        final float finalItemoldprice = (float) olditemprice;
        final int finalItemid = itemid;
        final String finalItemimage = itemimage;

        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {


            PowerManager powerManager = (PowerManager) kryxcontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifywakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotify");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifywakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                String imageurl = strings[0];
                Bitmap photoitem = null;
                // Same fallback order as the out-of-stock task: item image, then placeholder, then
                // null.
                try {
                    URL url = new URL(imageurl);
                    InputStream in = url.openStream();
                    photoitem = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    try {
                        URL urlnot = new URL("https://backend.dealalerts.example/myimages/noproductimage.jpg");
                        InputStream in = urlnot.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {

                    }
                }
                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {
                String line1 = "Item Name : " + finalItemname;
                String line2 = "Shop : " + finalItemshop;
                // Example: stored 24.5 and new 19.9 render as "Previous Pricing : $ 24.50" and
                // "NOW PRICE : $ 19.90".
                String line3 = "Previous Pricing : $ " + df.format(finalItemoldprice);
                String line4 = "NOW PRICE : $ " + df.format(finalItemprice);
                String content = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
                RemoteViews contentView = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, "Price Dropped Item Details");
                contentView.setTextViewText(R.id.textViewNotificationContents, content);

                //CHECK ITEM DETAILS
                Intent notificationIntent = new Intent(kryxcontext, DisplayUpdateActivity.class);
                // The detail screen receives the new result and the stored snapshot as raw JSON
                // strings under these two extra names.
                notificationIntent.putExtra("displayitem", recommendithem);
                notificationIntent.putExtra("displayolditem", olditemthem);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                final PendingIntent kryxIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                //END CHECK ITEM DETAILS


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Item Price Dropped !!")
                                .setContentText("Expand to view more Details")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(kryxIntent)
                                .setCustomBigContentView(contentView)
                                .setLargeIcon(photoitem)
                                .setAutoCancel(true);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(kryxcontext);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(finalItemid, mBuilder.build());
                    }
                }else{
                    // notificationId is a unique int for each notification that you must define
                    notificationManager.notify(finalItemid, mBuilder.build());
                }


                notifywakeLock.release();

            }
        }

        CreateKryxView kryxcv = new CreateKryxView();
        kryxcv.execute(finalItemimage);
    }
    /**
     * Same flow as the price-drop notification. It also needs hotelreview, hotelunit and
     * hoteladdress in the result, shows the booking platform and hotel name, and opens the hotel
     * detail screen on tap.
     */
    private void createkryxhotelnotification(String recommendithem, String olditemthem, Context kryxcontext) throws JSONException, ParseException {
        JSONObject recommendobj = new JSONObject(recommendithem);
        String itemname = recommendobj.getString("name");
        String itemshop = recommendobj.getString("shop");
        String itemimage = recommendobj.getString("image");
        double itemprice = recommendobj.getDouble("price");
        int itemid = recommendobj.getInt("itemid");
        String hotelreview = recommendobj.getString("hotelreview");
        String hotelunit = recommendobj.getString("hotelunit");
        String hoteladdress = recommendobj.getString("hoteladdress");
        JSONObject oldobj = new JSONObject(olditemthem);
        double olditemprice = oldobj.getDouble("price");


        final String finalItemname = itemname;
        final String finalItemshop = itemshop;
        final float finalItemprice = (float) itemprice;
        final float finalItemoldprice = (float) olditemprice;
        final int finalItemid = itemid;
        final String finalItemimage = itemimage;

        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {


            PowerManager powerManager = (PowerManager) kryxcontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifyhotelwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotifyhotel");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifyhotelwakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                String imageurl = strings[0];
                Bitmap photoitem = null;
                try {
                    URL url = new URL(imageurl);
                    InputStream in = url.openStream();
                    photoitem = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    try {
                        URL urlnot = new URL("https://backend.dealalerts.example/myimages/noproductimage.jpg");
                        InputStream in = urlnot.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {

                    }
                }
                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {
                String line1 = "Booking Platform : " + finalItemshop;
                // The hotel name stands alone on this line, without a label.
                String line2 = "" + finalItemname;
                String line3 = "Previous Pricing : $ " + df.format(finalItemoldprice);
                String line4 = "NOW PRICE : $ " + df.format(finalItemprice);

                String content = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
                RemoteViews contentView = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, "Price Dropped Hotel Details");
                contentView.setTextViewText(R.id.textViewNotificationContents, content);

                //CHECK ITEM DETAILS
                Intent notificationIntent = new Intent(kryxcontext, DisplayUpdateHotel.class);
                // Uses the same two extra names as the item path.
                notificationIntent.putExtra("displayitem", recommendithem);
                notificationIntent.putExtra("displayolditem", olditemthem);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                final PendingIntent kryxIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                //END CHECK ITEM DETAILS


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Hotel Price Dropped !!")
                                .setContentText("Expand to view more Details")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(kryxIntent)
                                .setCustomBigContentView(contentView)
                                .setLargeIcon(photoitem)
                                .setAutoCancel(true);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(kryxcontext);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(finalItemid, mBuilder.build());
                    }
                }else{
                    // notificationId is a unique int for each notification that you must define
                    notificationManager.notify(finalItemid, mBuilder.build());
                }


                notifyhotelwakeLock.release();

            }
        }

        CreateKryxView kryxcv = new CreateKryxView();
        kryxcv.execute(finalItemimage);
    }

    //KRYXSTOCKS
    private void createkryxstocksnotification(String recommendithem, String olditemthem, Context kryxcontext) throws JSONException, ParseException {

        // Builds a stock-range notification. Unlike the other builders, most fields are read with
        // optString, so missing text fields show as empty strings and an empty image is replaced
        // by a fixed finance image. Only price and itemid in the result and price in the snapshot
        // are required.
        JSONObject recommendobj = new JSONObject(recommendithem);
        String itemsymbol = recommendobj.optString("symbol", "");
        String itemexchange = recommendobj.optString("exchange", "");
        String itemcurrency = recommendobj.optString("currency", "");
        String itemdatetime = recommendobj.optString("stocktime", "");
        String itemsector = recommendobj.optString("sector", "");
        String itemname = recommendobj.optString("name", "");
        String itemxtype = recommendobj.optString("type", "");
        String itemimage = recommendobj.optString("image", "");
        if(itemimage.contentEquals("")) {
            itemimage = "https://backend.dealalerts.example/myimages/pricetrackersgfinance.jpg";
        }
        double itemprice = recommendobj.getDouble("price");
        int itemid = recommendobj.getInt("itemid");
        JSONObject oldobj = new JSONObject(olditemthem);
        double olditemprice = oldobj.getDouble("price");
        // Missing bounds default to 0 here, and a max of 0 means none is set, as in the stored
        // items; the title below only compares with a max above 0.
        double olditemmax = oldobj.optDouble("maxprice", 0.00);
        double olditemmin = oldobj.optDouble("minprice", 0.00);


        final String finalitemsymbol = itemsymbol;
        final String finalItemexchange = itemexchange;
        final String finalItemcurrency = itemcurrency;
        final String finaldatetime = itemdatetime;
        final String finalsector = itemsector;
        final String finalItemname = itemname;
        final String finalitemtype = itemxtype;
        final float finalItemprice = (float) itemprice;
        final float finalItemoldprice = (float) olditemprice;
        final float finalmaxprice = (float) olditemmax;
        final float finalminprice = (float) olditemmin;
        final int finalItemid = itemid;
        final String finalItemimage = itemimage;


        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {


            PowerManager powerManager = (PowerManager) kryxcontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifystockswakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotifystocks");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifystockswakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                // Same fallback order as the other tasks; the finance image chosen above is tried
                // first.
                String imageurl = strings[0];
                Bitmap photoitem = null;
                try {
                    URL url = new URL(imageurl);
                    InputStream in = url.openStream();
                    photoitem = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    try {
                        URL urlnot = new URL("https://backend.dealalerts.example/myimages/noproductimage.jpg");
                        InputStream in = urlnot.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {

                    }
                }
                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {

                // The title assumes a drop below the minimum unless the price is above a set
                // maximum. With min 10, max 20 and price 25, it reads "Price > … 20.00".
                String title = "Tracked " + finalitemtype + " Price < " + finalItemcurrency + " " + df.format(finalminprice) + " !!";

                if(finalmaxprice > 0 && finalItemprice > finalmaxprice) {
                    title = "Tracked " + finalitemtype + " Price > " + finalItemcurrency + " " + df.format(finalmaxprice) + " !!";

                }
                // The heading of the expanded view uses the type field, so a type of X gives
                // "Tracked X Details".
                String notificationtitle = "Tracked " + finalitemtype + " Details";
                String line1 = "Symbol : " + finalitemsymbol + "\n" + "Name : " + finalItemname;
                String line2 = "Sector : " + finalsector + "\n" + "Exchange : " + finalItemexchange;
                String line3 = "Previous Pricing  : " +  finalItemcurrency + " " + df.format(finalItemoldprice);
                // The quote time from stocktime is appended on its own line after the current
                // price.
                String line4 = "NOW PRICE : " +  finalItemcurrency + " " + df.format(finalItemprice) + "\n" + "At " + finaldatetime;

                String content = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
                RemoteViews contentView = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, notificationtitle);
                contentView.setTextViewText(R.id.textViewNotificationContents, content);

                //CHECK ITEM DETAILS
                Intent notificationIntent = new Intent(kryxcontext, DisplayStockUpdate.class);
                // Stock details open a separate screen with the same two extras.
                notificationIntent.putExtra("displayitem", recommendithem);
                notificationIntent.putExtra("displayolditem", olditemthem);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                final PendingIntent kryxIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    kryxIntent = PendingIntent.getActivity(kryxcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                //END CHECK ITEM DETAILS


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(title)
                                .setContentText("Expand to view more Details")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(kryxIntent)
                                .setCustomBigContentView(contentView)
                                .setLargeIcon(photoitem)
                                .setAutoCancel(true);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(kryxcontext);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // one notification per symbol, tagged by the symbol
                        notificationManager.notify(finalitemsymbol, 5566, mBuilder.build());
                    }
                }else{
                    notificationManager.notify(finalitemsymbol, 5566, mBuilder.build());
                }


                notifystockswakeLock.release();

            }
        }

        CreateKryxView kryxcv = new CreateKryxView();
        kryxcv.execute(finalItemimage);

    }
    //END KRYXSTOCKS

    private void createitemdealnotification(String recommendithem, String olditemthem, Context dealcontext) throws JSONException, ParseException {
        // Builds a new-deal notification. It reads the same required keys as the price-drop
        // builder, shows the new price and deal text, and opens the same detail screen on tap.
        JSONObject recommendobj = new JSONObject(recommendithem);
        String itemname = recommendobj.getString("name");
        String itemshop = recommendobj.getString("shop");
        String itemimage = recommendobj.getString("image");
        double itemprice = recommendobj.getDouble("price");
        int itemid = recommendobj.getInt("itemid");
        String itemdeal = recommendobj.getString("itemdeal");
        JSONObject oldobj = new JSONObject(olditemthem);
        double olditemprice = oldobj.getDouble("price");


        final String finalItemname = itemname;
        final String finalItemshop = itemshop;
        final float finalItemprice = (float) itemprice;
        final String finalItemdeal = itemdeal;
        final int finalItemid = itemid;
        final String finalItemimage = itemimage;

        class CreateDealView extends AsyncTask<String, Void, Bitmap> {


            PowerManager powerManager = (PowerManager) dealcontext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifydealwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotifydeal");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifydealwakeLock.acquire();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                String imageurl = strings[0];
                Bitmap photoitem = null;
                try {
                    URL url = new URL(imageurl);
                    InputStream in = url.openStream();
                    photoitem = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    try {
                        URL urlnot = new URL("https://backend.dealalerts.example/myimages/noproductimage.jpg");
                        InputStream in = urlnot.openStream();
                        photoitem = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {

                    }
                }
                return photoitem;
            }

            @Override
            protected void onPostExecute(Bitmap photoitem) {
                String line1 = "Item Name : " + finalItemname;
                String line2 = "Shop : " + finalItemshop;
                String line3 = "Price : $ " + df.format(finalItemprice);
                String line4 = "";
                // kryxupdate calls this only when the deal text is non-empty, so from that caller
                // this line is always set; an empty deal would leave a blank last line.
                if(!finalItemdeal.contentEquals("")) {
                    line4 = "New Deal : " + finalItemdeal;
                }


                String content = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
                RemoteViews contentView = new RemoteViews(dealcontext.getPackageName(), R.layout.notificationlayout);
                contentView.setImageViewBitmap(R.id.imageViewNotificationImage, photoitem);
                contentView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                contentView.setTextViewText(R.id.textViewNotificationTitle, "Item New Deal Details");
                contentView.setTextViewText(R.id.textViewNotificationContents, content);

                //CHECK ITEM DETAILS
                Intent notificationIntent = new Intent(dealcontext, DisplayUpdateActivity.class);
                notificationIntent.putExtra("displayitem", recommendithem);
                notificationIntent.putExtra("displayolditem", olditemthem);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                final PendingIntent kryxIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    kryxIntent = PendingIntent.getActivity(dealcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    kryxIntent = PendingIntent.getActivity(dealcontext, finalItemid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                //END CHECK ITEM DETAILS


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(dealcontext, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("New Item Deal !!")
                                .setContentText("Expand to view more Details")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(kryxIntent)
                                .setCustomBigContentView(contentView)
                                .setLargeIcon(photoitem)
                                .setAutoCancel(true);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(dealcontext);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(dealcontext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(finalItemid, mBuilder.build());
                    }
                }else{
                    // notificationId is a unique int for each notification that you must define
                    notificationManager.notify(finalItemid, mBuilder.build());
                }


                notifydealwakeLock.release();

            }
        }

        CreateDealView kryxcv = new CreateDealView();
        kryxcv.execute(finalItemimage);
    }

    /**
     * Sends an error subject and details, with the API key, to the server's error endpoint in the
     * background. The reply is parsed only to read error and is then ignored, so a failed report
     * has no visible effect; the wake lock is released either way.
     */
    private void notifyError(Context errorContext, String errorsubject, String errordetails) {
        class NotifyError extends AsyncTask<Void, Void, String> {

            PowerManager powerManager = (PowerManager) errorContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock notifyerrorwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::TRACKnotifyerror");
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifyerrorwakeLock.acquire();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    JSONObject obj = new JSONObject(s);
                    obj.getBoolean("error");
                } catch (JSONException e) {

                }
                notifyerrorwakeLock.release();
            }

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> map = new HashMap<>();
                map.put("subject", errorsubject);
                map.put("details", errordetails);
                map.put("kryxkey", "YOUR_API_KEY");
                return requestHandler.sendPostRequest(URLs.URL_NOTIFYERROR, map);
            }
        }

        // Fire-and-forget; kryxupdate does not wait for the report.
        NotifyError ne = new NotifyError();
        ne.execute();
    }
}
