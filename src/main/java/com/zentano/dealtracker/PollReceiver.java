/*
 * Runs an hourly background poll: each broadcast re-arms an exact alarm that sends the same
 * broadcast an hour later, then, on a worker thread under a partial wake lock, starts three
 * asynchronous server requests. The recommendation and voucher requests reconcile the server's
 * result list against lists kept through SharedPrefManager: stored entries the server no longer
 * returns are removed, and the returned entries are added. The trending request only stores the
 * returned array. Flagged recommendations are posted at most three at a time and only in certain
 * hours, while vouchers are posted when storing them returns true and the user's choice is YES. An
 * error reply from the server is sent back to it as an error report, and each asynchronous step
 * holds its own wake lock from onPreExecute to the end of onPostExecute.
 */
package com.zentano.dealtracker;

import android.Manifest;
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

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver for the self-rescheduling poll alarm. It keeps no state between broadcasts except what
 * it writes through SharedPrefManager.
 */
public class PollReceiver extends BroadcastReceiver {

    /**
     * Fixed request code, so every re-arm builds an equal PendingIntent and AlarmManager replaces
     * the pending alarm instead of adding a second one.
     */
    private static final int requestcode = 4424;
    /**
     * Used both as the action of the poll intent and as the channel id given to every notification
     * built here.
     */
    private static final String CHANNEL_ID = "kryxshopping1";
    JSONObject trackobj;
    String trackobjstring;
    JSONArray trackarray;

    /**
     * Always formats with two decimals, so a price of 12.5 is shown as "12.50". It is used only
     * for the recommendation price line.
     */
    private  DecimalFormat df = new DecimalFormat("0.00");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicit intent back to this receiver, which gives a chain: every delivery schedules the
        // next one.
        Intent pollIntent = new Intent(context, PollReceiver.class);
        pollIntent.setAction(CHANNEL_ID);  // A String identifying the action for the intent

        final PendingIntent pollPendingIntent;

        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pollPendingIntent = PendingIntent.getBroadcast(context, requestcode, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pollPendingIntent = PendingIntent.getBroadcast(context, requestcode, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Read once so the next fire time is relative to now. A poll delivered at 10:00:05
        // schedules the next one for 11:00:05, so any delivery lateness carries into later polls.
        long currenttimestamp = System.currentTimeMillis();
        // 1 × HOUR_IN_MILLIS is 3,600,000 ms. setExactAndAllowWhileIdle with RTC_WAKEUP fires at
        // that wall-clock time even in Doze.
        long nextupdatetimestamp = currenttimestamp + (1 * DateUtils.HOUR_IN_MILLIS); //next poll in one hour

        // Get the AlarmManager Service
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule the next poll
        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextupdatetimestamp, pollPendingIntent);

        // The network and preference work below must not run on the receiver's main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off while the tasks
                // are started.
                final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::POLL");
                wakeLock.acquire();
                try {
                    // The three check methods only build and start AsyncTasks and then return.
                    // This lock therefore covers the launch, and each task takes its own lock for
                    // its own request and handling.
                    checkrecommendations(context);
                    checktrending(context);
                    checkvouchers(context);
                } catch (JSONException e) {
                }
                // Released after all three tasks have been started, including when a JSONException
                // ends the try early.
                wakeLock.release();
            }
        }).start();

    }  //end-on-receive


    /**
     * Posts notifications for stored recommendations whose RecommendNotify is above zero, up to
     * three per call. It runs only when the deals choice is "YES".
     */
    private void notifyrecommendations(Context context) throws JSONException {
        String dealschoice = SharedPrefManager.getInstance(context).getDealsChoice();
        if (dealschoice.contentEquals("YES")) {

            String recommendations = SharedPrefManager.getInstance(context).getRecommendations();
            // An empty string means nothing is stored. It is skipped because parsing it as a
            // JSONArray would throw.
            if (!recommendations.contentEquals("")) {
                JSONArray recommendarray = new JSONArray(recommendations);
                int count = 0;
                // The loop stops when count reaches 3 or the array ends. With five flagged
                // entries, the first three are posted and the other two stay flagged for a later
                // call.
                for(int n = 0; n < recommendarray.length() && ((count + 1) <= 3) ; n++){
                    JSONObject object = recommendarray.getJSONObject(n);
                    int recommendnotify = object.getInt("RecommendNotify");
                    if (recommendnotify > 0) {
                        count++;
                        // The flag is cleared and written back through updateRecommendations
                        // before notifying, so the same entry is not posted again at the next
                        // notifying hour.
                        object.put("RecommendNotify",0); //reset to 0 so not to notify
                        SharedPrefManager.getInstance(context).updateRecommendations(object.toString()); //updates shared pref

                        int recommendid = object.getInt("RecommendID");
                        String recommendurl = object.optString("RecommendUrl","");
                        String recommendshop = object.optString("RecommendShop","");
                        String recommendtext = object.optString("RecommendText","");
                        String recommendcontents1 = object.optString("RecommendContents1","");
                        String recommendcontents2 = object.optString("RecommendContents2","");
                        String productimage = object.optString("RecommendImage","");
                        String recommendtype = object.optString("RecommendType","");
                        // Price is read only for type "Product", and getDouble throws if it is
                        // missing. Other types keep 0, which later suppresses the price line.
                        float recommendprice = 0;
                        if (recommendtype.contentEquals("Product")){
                            recommendprice = (float) object.getDouble("RecommendPrice");
                        }
                        // Starts a separate async task per recommendation, so each notification
                        // appears once its image download finishes.
                        createrecommendnotification(recommendid,recommendurl,recommendshop,recommendtext,recommendcontents1,recommendcontents2,productimage,recommendprice,context);
                    }
                }
            }
        }
    }


    /**
     * Downloads the product image in the background, then builds and posts an expandable
     * notification that opens the recommendation URL when tapped.
     */
    private void createrecommendnotification(final int recommendid, final String url, final String recommendshop, final String recommendtext, final String recommendcontents1, final String recommendcontents2, final String productimage, final float recommendprice, final Context appContext) {

        // Local AsyncTask: doInBackground fetches the bitmap and onPostExecute builds the
        // notification with it.
        class CreateRecommendView extends AsyncTask<String, Void, Bitmap> {
            PowerManager powerManager;
            PowerManager.WakeLock recommendnotifywakeLock;

            CreateRecommendView(){
                powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // Each task creates its own wake lock, so it stays held until onPostExecute
                // finishes, independently of the poll thread's lock.
                recommendnotifywakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PriceTrackerSG::POLLRecommendnotify");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recommendnotifywakeLock.acquire();
            }


            @Override
            protected Bitmap doInBackground(String... strings) {

                Bitmap bitmap = null;
                try {
                    // An empty or malformed address makes the URL constructor throw. The catch
                    // then leaves the bitmap null, and a notification is still posted without an
                    // image.
                    URL url1 = new URL(productimage);
                    InputStream in = url1.openStream();
                    // decodeStream returns null when the data is not a decodable image, which has
                    // the same null result as a failed download.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e){
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {



                // The first description part is the first contents string as is, or empty.
                String notidescription1="";
                if (!recommendcontents1.contentEquals("")){
                    notidescription1 = recommendcontents1;
                }


                String notidescription2="";
                if (!recommendcontents2.contentEquals("")){
                    // The second contents string is wrapped in newlines so it sits on its own line
                    // below the first.
                    notidescription2 = "\n" + recommendcontents2 + "\n";
                }

                String notidescription3="";

                // The shop line is always present.
                notidescription3 = notidescription3 + "\nDeal by : " + recommendshop + "\n";

                // The price line is added only for a positive price. For contents "A" and "B",
                // shop "S" and price 9.9, the text is "A\nB\n\nDeal by : S\n\nPrice : $ 9.90\n".
                if(recommendprice > 0){
                    String trackprice_string = df.format(recommendprice);
                    notidescription3 = notidescription3 + "\nPrice : $ " + trackprice_string + "\n";
                }

                String notidescription = notidescription1 + notidescription2 + notidescription3;

                // The custom layout is used as the expanded view. A null bitmap leaves the image
                // view empty.
                RemoteViews customNotificationLayout = new RemoteViews(appContext.getPackageName(), R.layout.notificationlayout);
                customNotificationLayout.setImageViewBitmap(R.id.imageViewNotificationImage, bitmap);
                customNotificationLayout.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                customNotificationLayout.setTextViewText(R.id.textViewNotificationTitle, recommendtext);
                customNotificationLayout.setTextViewText(R.id.textViewNotificationContents, notidescription);


                //Create an intent, so it will be activated when notification is clicked.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Tapping the notification sends ACTION_VIEW for the recommendation URL, which the
                // system resolves to an app or browser.
                intent.setData(Uri.parse(url));

                //PendingIntents and their flags
                PendingIntent pendingIntent;
                // The request code is the recommendation id, so each recommendation gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT does not overwrite another recommendation's
                // URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(appContext, recommendid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(appContext, recommendid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Collapsed, the notification shows the fixed title and text. Expanded, it shows
                // the custom layout. Auto-cancel removes it after a tap.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                        .setCustomBigContentView(customNotificationLayout)
                        .setLargeIcon(bitmap)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Deal Recommendation")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);


                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appContext);

                // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. Without it
                // the notification is skipped silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //notify only if notification permission is granted
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // The notification id is the recommendation id, so posting the same
                        // recommendation again replaces its earlier notification instead of
                        // stacking.
                        notificationManagerCompat.notify(recommendid, builder.build());
                    }
                } else{
                    notificationManagerCompat.notify(recommendid, builder.build());
                }
                // Released only after the notification is handed to the system.
                recommendnotifywakeLock.release();
            }
        }

        CreateRecommendView cdv = new CreateRecommendView();
        cdv.execute();
    }


    /**
     * Fetches the current recommendation list from the server, reconciles it with the stored list,
     * stores the new entries, and during certain hours posts the flagged ones.
     */
    private void checkrecommendations(final Context recommendcontext) throws JSONException {

        class CheckRecommend extends AsyncTask<Void, Void, String> {
            PowerManager powerManager;
            PowerManager.WakeLock recommendwakeLock;

            CheckRecommend(){
                powerManager = (PowerManager) recommendcontext.getSystemService(Context.POWER_SERVICE);
                recommendwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PriceTrackerSG::POLLRecommend");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recommendwakeLock.acquire();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    // The reply must be a JSON object with a boolean "error". It holds "result" on
                    // success and "message" on failure.
                    JSONObject obj = new JSONObject(s);
                    if(!obj.getBoolean("error")){
                        JSONArray array = obj.getJSONArray("result");
                        //first check for any old deals to be removed from shared pref

                        //retrieve recommendations from shared preferences
                        String recommendations = SharedPrefManager.getInstance(recommendcontext).getRecommendations();
                        // An empty stored string means there is nothing to reconcile.
                        boolean recommendemptyarray = recommendations.contentEquals("");
                        if (!recommendemptyarray) {
                            JSONArray trackingarray = new JSONArray(recommendations);
                            // Nested scan over stored × returned entries by RecommendID. Its cost
                            // grows as the product of the two list sizes.
                            for(int m = 0; m < trackingarray.length(); m++) {
                                JSONObject recommendobj = trackingarray.getJSONObject(m);
                                boolean deleteflag = true;
                                for(int n = 0; n < array.length(); n++){
                                    JSONObject newdealobj = array.getJSONObject(n);
                                    // RecommendID is the identity used to match a stored entry
                                    // with a returned one.
                                    if (recommendobj.getInt("RecommendID") == newdealobj.getInt("RecommendID")) {
                                        deleteflag = false;
                                        //update new deal only if end values are different
                                        if (recommendobj.getInt("RecommendEnd") != newdealobj.getInt("RecommendEnd")) {
                                            newdealobj.put("RecommendNotify", recommendobj.getInt("RecommendNotify")); //use old notify value
                                            SharedPrefManager.getInstance(recommendcontext).updateRecommendations(newdealobj.toString());
                                        }
                                        // IDs are treated as unique, so the first match ends the
                                        // search for this stored entry.
                                        break; //break from inner loop
                                    }
                                }
                                // Entries absent from the server's list are removed from storage.
                                if (deleteflag) {
                                    //new list does not have track object, so delete from sharedpref
                                    SharedPrefManager.getInstance(recommendcontext).removeRecommendations(recommendobj.toString());
                                }
                            }
                        }

                        // After reconciliation, every returned entry is passed to
                        // addRecommendations, including those matched above.
                        JSONArray newdealsarray = obj.getJSONArray("result");
                        for(int i=0; i < newdealsarray.length();i++){
                            JSONObject newobject = newdealsarray.getJSONObject(i);
                            SharedPrefManager.getInstance(recommendcontext).addRecommendations(newobject.toString());
                        }

                    } else {
                        // The server's own message is forwarded as an error report.
                        notifyError(recommendcontext,"Recommendations Poll Error",obj.getString("message"));
                    }

                    //Notify for New Deals Recommendations
                    Calendar rightnow = Calendar.getInstance();
                    int hour = rightnow.get(Calendar.HOUR_OF_DAY);
                    // Notices go out only when the local hour is one of seven listed hours. With
                    // hourly polls, that is about seven checks a day. This check also runs after
                    // an error reply and then uses whatever is already stored.
                    if (hour == 1 || hour == 7 || hour == 12 || hour == 17 || hour == 19 || hour == 21 || hour == 23) {
                        //add 30minutes to current datetime
                        Calendar nextscheddate = Calendar.getInstance();
                        nextscheddate.add(Calendar.MINUTE,30);
                        int schedhour = nextscheddate.get(Calendar.HOUR_OF_DAY);
                        // A JSONException thrown while posting lands in the catch below, so the
                        // wake lock is still released.
                        notifyrecommendations(recommendcontext);
                    }


                } catch (JSONException e) {
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
                // Reached after every caught exception, so the lock is released on every handled
                // path.
                recommendwakeLock.release();
            }


            @Override
            protected String doInBackground(Void... voids) {
                // POSTs the key parameter to the recommendations endpoint. The returned reply
                // string goes to onPostExecute.
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("kryxkey","YOUR_API_KEY");
                return requestHandler.sendPostRequest(URLs.URL_KRYXRECOMMEND,params);
            }
        }

        CheckRecommend cr = new CheckRecommend();
        cr.execute();
    }


    /**
     * Fetches trending data and hands the returned array to SharedPrefManager without reconciling
     * it.
     */
    private void checktrending(final Context trendingcontext) throws JSONException {

        class CheckNewTrending extends AsyncTask<Void, Void, String> {
            PowerManager powerManager;
            PowerManager.WakeLock trendwakeLock;

            CheckNewTrending(){
                powerManager = (PowerManager) trendingcontext.getSystemService(Context.POWER_SERVICE);
                trendwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PriceTrackerSG::POLLTrend");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                trendwakeLock.acquire();
            }

            @Override
            protected void onPostExecute(String st) {
                super.onPostExecute(st);

                try {
                    // Same reply shape as the recommendations request: an "error" flag plus
                    // "result" or "message".
                    JSONObject obj = new JSONObject(st);
                    if(!obj.getBoolean("error")){
                        JSONArray array = obj.getJSONArray("result");

                        //add trending stats to shared preferences
                        SharedPrefManager.getInstance(trendingcontext).addTrending(array);

                    } else {
                        // An error reply is reported back to the server instead of changing stored
                        // trending data.
                        notifyError(trendingcontext,"Trending Poll Error",obj.getString("message"));
                    }

                } catch (JSONException e) {
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
                // Released after parsing, storing or reporting, and also after a caught exception.
                trendwakeLock.release();
            }


            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("kryxkey","YOUR_API_KEY");
                // Same request pattern as the other polls, using the trending endpoint.
                return requestHandler.sendPostRequest(URLs.URL_KRYXTRENDING,params);
            }
        }

        CheckNewTrending ct = new CheckNewTrending();
        ct.execute();
    }




    /**
     * Fetches the voucher list, removes stored vouchers the server no longer returns, stores the
     * returned ones, and posts a notification for each one whose store call returns true.
     */
    private void checkvouchers(final Context vouchercontext) throws JSONException {

        class CheckNewVoucher extends AsyncTask<Void, Void, String> {
            PowerManager powerManager;
            PowerManager.WakeLock voucherwakeLock;

            CheckNewVoucher() {
                powerManager = (PowerManager) vouchercontext.getSystemService(Context.POWER_SERVICE);
                voucherwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::POLLVoucher");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                voucherwakeLock.acquire();
            }

            @Override
            protected void onPostExecute(String vt) {
                super.onPostExecute(vt);

                try {
                    JSONObject obj = new JSONObject(vt);

                    if (!obj.getBoolean("error")) {
                        JSONArray array = obj.getJSONArray("result");


                        //first check for any old vouchers to be removed from shared pref
                        //retrieve vouchers from shared preferences
                        String vouchers = SharedPrefManager.getInstance(vouchercontext).getVouchers();
                        // An empty stored string skips reconciliation, because there is nothing to
                        // compare.
                        boolean emptyarray = vouchers.contentEquals("");
                        if (!emptyarray) {
                            JSONArray voucherarray = new JSONArray(vouchers);
                            // Each stored voucher starts marked for deletion and is kept only if
                            // some returned voucher matches it.
                            for (int m = 0; m < voucherarray.length(); m++) {
                                JSONObject voucherobj = voucherarray.getJSONObject(m);
                                boolean deleteflag = true;
                                // There is no break here, so every returned voucher is compared,
                                // and any single match keeps the stored one.
                                for (int n = 0; n < array.length(); n++) {
                                    JSONObject newvoucherobj = array.getJSONObject(n);
                                    // The returned voucher's shop chooses the rule. For the one
                                    // shop tested here, the title, details, category and image
                                    // strings must all be equal. Every other shop compares
                                    // promotionid.
                                    if (newvoucherobj.getString("shop").contentEquals("Qoo10")) {
                                        //Qoo10 vouchers are matched by their contents, other shops by promotion id
                                        if (voucherobj.getString("title").contentEquals(newvoucherobj.getString("title"))
                                                && voucherobj.getString("details").contentEquals(newvoucherobj.getString("details"))
                                                && voucherobj.getString("category").contentEquals(newvoucherobj.getString("category"))
                                                && voucherobj.getString("image").contentEquals(newvoucherobj.getString("image"))) {
                                            deleteflag = false;
                                        }

                                    } else if (voucherobj.optInt("promotionid", 0) == newvoucherobj.getInt("promotionid")) {
                                        deleteflag = false;
                                    }
                                }
                                // Stored vouchers with no match are removed through removeVouchers
                                // using their JSON text.
                                if (deleteflag) {
                                    //new list does not have voucher object, so delete from sharedpref
                                    SharedPrefManager.getInstance(vouchercontext).removeVouchers(voucherobj.toString());
                                }
                            }
                        }

                        JSONArray newvouchersarray = obj.getJSONArray("result");
                        for (int k = 0; k < newvouchersarray.length(); k++) {
                            JSONObject newvoucherobject = newvouchersarray.getJSONObject(k);
                            // The boolean from addVouchers decides whether a notification is
                            // posted for this voucher.
                            boolean flag = SharedPrefManager.getInstance(vouchercontext).addVouchers(newvoucherobject.toString());


                            if (flag) {
                                //notify if user's switch for notifications is ON
                                String notifyuservouchers = SharedPrefManager.getInstance(vouchercontext).getVoucherChoice();
                                // The user's voucher choice is re-read for each voucher, and only
                                // "YES" allows a notice.
                                if (notifyuservouchers.contentEquals("YES")) {
                                    // getString throws if any of these six fields is missing, and
                                    // that ends the loop for the remaining vouchers.
                                    notifyvouchers(vouchercontext, newvoucherobject.getString("shop"), newvoucherobject.getString("title"),
                                            newvoucherobject.getString("details"), newvoucherobject.getString("category"), newvoucherobject.getString("image"), newvoucherobject.getString("urllink"));

                                }
                            }
                        }

                    } else {
                        // Server-reported errors are forwarded as a report, and stored vouchers
                        // stay unchanged.
                        notifyError(vouchercontext, "Vouchers Poll Error", obj.getString("message"));
                    }

                } catch (JSONException e) {
                }
                // Released on the success path, the error path and after a JSONException.
                voucherwakeLock.release();
            }


            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("kryxkey", "YOUR_API_KEY");
                // Same request pattern as the other polls, using the voucher endpoint.
                return requestHandler.sendPostRequest(URLs.URL_KRYXVOUCHER, params);
            }
        }


        CheckNewVoucher cv = new CheckNewVoucher();
        cv.execute();
    }




    /**
     * Gets a voucher image in the background, then posts an expandable notification that opens the
     * voucher link when tapped.
     */
    private void notifyvouchers(final Context notifyVoucherContext, final String vouchershop, final String vouchertitle, final String voucherdetails, final String vouchercategory, final String voucherimage, final String url) {

        class CreateVoucherView extends AsyncTask<String, Void, Bitmap> {
            PowerManager powerManager;
            PowerManager.WakeLock notifyvoucherwakeLock;

            CreateVoucherView() {
                powerManager = (PowerManager) notifyVoucherContext.getSystemService(Context.POWER_SERVICE);
                notifyvoucherwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::NotifyVoucher");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                notifyvoucherwakeLock.acquire();
            }


            @Override
            protected Bitmap doInBackground(String... strings) {
                // The image source is chosen in order: the voucher's own image address, else a
                // per-shop fallback, else none.
                String imageurl = "";
                Bitmap bitmap = null;

                // With no voucher image, one shop uses a bundled drawable and the listed others
                // use fixed image addresses. An unlisted shop keeps an empty address.
                if(voucherimage.contentEquals("")){
                    if (vouchershop.contentEquals("Shopee")){
                        bitmap = BitmapFactory.decodeResource(notifyVoucherContext.getResources(), R.drawable.shopeevoucher);
                    }
                    if (vouchershop.contentEquals("Qoo10")){
                        imageurl = "https://api.dealhub.example/myimages/qoo10logo.jpg";
                    }
                    if (vouchershop.contentEquals("Lazada")){
                        imageurl = "https://api.dealhub.example/myimages/lazadavoucher.jpg";
                    }
                    if (vouchershop.contentEquals("Amazon")){
                        imageurl = "https://api.dealhub.example/myimages/amazonsg_logo.jpg";
                    }
                    if (vouchershop.contentEquals("Ntuc")){
                        imageurl = "https://api.dealhub.example/myimages/fairprice_logo.jpg";
                    }
                    if (vouchershop.contentEquals("Agoda")){
                        imageurl = "https://api.dealhub.example/myimages/agoda_logo.jpg";
                    }
                    if (vouchershop.contentEquals("Booking")){
                        imageurl = "https://api.dealhub.example/myimages/booking_logo.jpg";
                    }

                } else {
                    imageurl = voucherimage;
                }

                // A download is attempted only when no bundled drawable was chosen.
                if (bitmap == null){
                    try {
                        // An empty address makes the URL constructor throw. The exception is
                        // swallowed and the bitmap stays null.
                        URL url2 = new URL(imageurl);
                        InputStream in = url2.openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                    }
                }

                // May be null, in which case the notification is shown without an image.
                return bitmap;
            }


            @Override
            protected void onPostExecute(Bitmap bitmap) {



                // The three text pieces are filled by shop group below. An unlisted shop leaves
                // all three empty, so the content text is just "\n".
                String detail_data ="";
                String notificationdetails ="";
                String category_data = "";

                // For these six shops, the text is "Shop : X\nCategory : C\n\nTitle\nDetails". The
                // category line is left out when the category is empty.
                if (vouchershop.contentEquals("Shopee") || vouchershop.contentEquals("Lazada") || vouchershop.contentEquals("Amazon") || vouchershop.contentEquals("Ntuc") || vouchershop.contentEquals("Agoda") || vouchershop.contentEquals("Booking")){
                    notificationdetails = "Shop : " + vouchershop;
                    if (!vouchercategory.contentEquals("")){
                        category_data = "Category : " + vouchercategory + "\n";
                    }
                    detail_data = "\n" + vouchertitle + "\n" + voucherdetails;
                }
                // This shop's layout puts the title where the category line would be, so the
                // content text is "Shop : Name\n\nTitle\nDetails".
                if (vouchershop.contentEquals("Qoo10")){
                    notificationdetails = "Shop : Qoo10";
                    category_data = "\n" + vouchertitle;
                    detail_data = "\n" + voucherdetails;
                }

                RemoteViews customNotificationLayout = new RemoteViews(notifyVoucherContext.getPackageName(), R.layout.notificationlayout);
                customNotificationLayout.setImageViewBitmap(R.id.imageViewNotificationImage, bitmap);
                customNotificationLayout.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                customNotificationLayout.setTextViewText(R.id.textViewNotificationTitle, "Voucher Details");
                // The shop line and the rest are always joined by a newline, whatever the shop
                // group.
                customNotificationLayout.setTextViewText(R.id.textViewNotificationContents, notificationdetails + "\n" + category_data + detail_data);


                //Create an intent, so it will be activated when notification is clicked.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Tapping the notification opens the voucher link through ACTION_VIEW.
                intent.setData(Uri.parse(url));

                // The cast keeps the low 32 bits of the current milliseconds, so the value may be
                // negative. It is used as both the request code and the notification id, giving
                // each voucher notification its own slot.
                int notify_ID = (int) System.currentTimeMillis();

                //PendingIntents and their flags
                PendingIntent pendingIntent;
                // A distinct request code per notification keeps each voucher's PendingIntent and
                // link separate under FLAG_UPDATE_CURRENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(notifyVoucherContext, notify_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(notifyVoucherContext, notify_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Same shape as the recommendation notification, with a fixed title and the custom
                // layout as the expanded view.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notifyVoucherContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Voucher")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)

                        .setContentIntent(pendingIntent)
                        .setCustomBigContentView(customNotificationLayout)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(notifyVoucherContext);

                // From API 33, the notification is posted only if POST_NOTIFICATIONS has been
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //notify only if notification permission is granted
                    if (ActivityCompat.checkSelfPermission(notifyVoucherContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notify_ID, builder.build());
                    }
                } else{
                    notificationManagerCompat.notify(notify_ID, builder.build());
                }

                // Released only after the notification has been handed to the system or skipped.
                notifyvoucherwakeLock.release();
            }
        }

        CreateVoucherView cdv = new CreateVoucherView();
        cdv.execute();
    }

    /**
     * Sends a subject and details to the error-report endpoint in the background, holding a wake
     * lock until the reply has been parsed.
     */
    private void notifyError(final Context errorContext, final String errorsubject, final String errordetails) {


        class NotifyError extends AsyncTask<Void, Void, String> {
            PowerManager powerManager;
            PowerManager.WakeLock notifyerrorwakeLock;

            NotifyError(){
                powerManager = (PowerManager) errorContext.getSystemService(Context.POWER_SERVICE);
                notifyerrorwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PriceTrackerSG::NotifyError");
            }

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
                    // The reply is parsed and its flag read, but the report's outcome changes
                    // nothing here.
                    obj.getBoolean("error");
                } catch (JSONException e) {
                }
                // Released whether or not the reply parses.
                notifyerrorwakeLock.release();
            }

            @Override
            protected String doInBackground(Void... voids) {
                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                // The subject names which poll failed, and the details carry the server's message.
                params.put("subject",errorsubject);
                params.put("details",errordetails);
                params.put("kryxkey","YOUR_API_KEY");

                //send the error report
                return requestHandler.sendPostRequest(URLs.URL_NOTIFYERROR,params);
            }
        }

        // The report is sent asynchronously, so the caller's onPostExecute goes on to release its
        // own lock without waiting.
        NotifyError ner = new NotifyError();
        ner.execute();
    }


}
