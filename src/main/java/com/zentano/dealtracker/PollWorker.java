/*
 * Polls a deal server in the background and turns its replies into stored lists and system
 * notifications. doWork starts four independent checks (recommendations, trending, vouchers, push
 * messages) and then one price check per tracked item. Each check is an AsyncTask: doInBackground
 * posts a form through RequestHandler, and onPostExecute parses a JSON reply carrying an "error"
 * flag and a "result" array. It then reconciles the reply with lists kept through the
 * SharedPrefManager singleton. New or changed entries go to a notify or create method, which
 * starts a second AsyncTask to fetch an image and post a notification with a custom expanded view.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network reply is handled in an AsyncTask's onPostExecute, so all SharedPrefManager writes
 * and notification posts below happen there, not on the worker's own thread.
 */
public class PollWorker extends Worker {

    /**
     * Context handed in by WorkManager and kept so every check and notification method can reach
     * SharedPrefManager, layouts and the notification manager.
     */
    Context myworkercontext;
    /**
     * State for the tracked-item pass in doWork: the raw stored JSON, the parsed object, and its
     * "kryxtrack" array. These fields are set and read only within doWork.
     */
    String trackobjstring;
    JSONObject trackobj;
    JSONArray trackarray;
    private static final int requestcode = 4424;
    /**
     * Pattern "0.00" always prints two decimals, so 3 becomes "3.00" and 12.5 becomes "12.50". The
     * price text of the recommendation, price-drop, hotel, stock and item-deal notifications all
     * uses this one formatter.
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Every NotificationCompat.Builder in this class posts to this channel id. The channel itself
     * is not created here.
     */
    static private final String CHANNEL_ID = "kryxshopping1";

    /**
     * WorkManager builds the worker with these arguments; the context is kept for the methods
     * below.
     */
    public PollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        myworkercontext = context;
    }

    /**
     * Each check only starts an AsyncTask and returns at once, so these calls set the order in
     * which requests start, not the order in which replies arrive. The separate try blocks let a
     * JSONException from one check still allow the later checks to start. The method returns
     * success right after starting the tasks, without waiting for any reply.
     */
    @NonNull
    @Override
    public Result doWork() {

        // CHECK FOR RECOMMENDATIONS
        try {
            checkrecommendations(myworkercontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CHECK FOR NEW TRENDING
        try {
            checktrending(myworkercontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CHECK FOR NEW VOUCHERS
        try {
            checkvouchers(myworkercontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CHECK FOR PUSH MESSAGES
        try {
            checkpushmessage(myworkercontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tracking has to be switched on with the exact string "YES"; any other value skips the
        // tracked-item pass entirely.
        if ((SharedPrefManager.getInstance(myworkercontext).getTracking()).contentEquals("YES")) {  // items being tracked

            trackobjstring = SharedPrefManager.getInstance(myworkercontext).getTrackItem();
            // An empty stored string means nothing is tracked. Skipping it avoids the
            // JSONException that parsing "" would raise.
            if (!trackobjstring.contentEquals(""))  {   // Items are being Tracked

                try {

                    // The stored value is an object whose "kryxtrack" array holds one object per
                    // tracked item. A JSONException here or at any getJSONObject call ends the
                    // loop for all remaining items.
                    trackobj = new JSONObject(trackobjstring);
                    trackarray = trackobj.getJSONArray("kryxtrack");

                    for (int i = 0; i < trackarray.length(); i++) {   // For each tracked item
                        JSONObject checkitem = trackarray.getJSONObject(i);

                        // Each item gets its own request task. checkitem is the stored snapshot
                        // taken before the request, so kryxupdate compares server values against
                        // these old values.
                        kryxupdate(myworkercontext, checkitem);     // update track item

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // Indicate success or failure with your return value:
        return Result.success();

    }

    /**
     * Posts the stored recommendations that are still pending, but only while the deals choice is
     * "YES". At most three are posted per call, and each is marked as done in storage before its
     * notification is built.
     */
    private void notifyrecommendations(Context context) throws JSONException {

        if((SharedPrefManager.getInstance(context).getDealsChoice()).contentEquals("YES")) {

            String recommendations = SharedPrefManager.getInstance(context).getRecommendations();

            if (!recommendations.contentEquals("")) {

                // The counter starts at 1 and the loop stops once it passes 3. After three posts
                // it reads 4, so the fourth pending entry hits the break and at most three
                // notifications go out per call. Entries that are already done do not count toward
                // the limit.
                int notified = 1;
                JSONArray recommendationsarray = new JSONArray(recommendations);
                for (int i = 0; i < recommendationsarray.length(); i++) {

                    if (notified > 3) {
                        break;
                    }

                    JSONObject recommendationobj = recommendationsarray.getJSONObject(i);

                    // A RecommendNotify above 0 marks a pending entry. It is set to 0 and saved
                    // through updateRecommendations before the notification is built, so a later
                    // notify hour skips it even if the image download or the post fails.
                    if (recommendationobj.getInt("RecommendNotify") > 0) {  // Recommendation Has Not Been Notified

                        notified++;

                        recommendationobj.put("RecommendNotify", 0);
                        SharedPrefManager.getInstance(context).updateRecommendations(recommendationobj.toString());

                        // RecommendID is used as both the notification id and the PendingIntent
                        // request code, so a later notification with the same id replaces this one
                        // in the shade.
                        int recommendid = recommendationobj.getInt("RecommendID");
                        String recommendtext = recommendationobj.optString("RecommendText", "");
                        String recommendcontents1 = recommendationobj.optString("RecommendContents1", "");
                        String recommendcontents2 = recommendationobj.optString("RecommendContents2", "");
                        String recommendshop = recommendationobj.optString("RecommendShop", "");
                        String recommendimage = recommendationobj.optString("RecommendImage", "");
                        String recommendurl = recommendationobj.optString("RecommendUrl", "");

                        String recommendtype = recommendationobj.optString("RecommendType", "");
                        // Price stays 0 for any type other than "Product", and
                        // createrecommendnotification leaves out the price line unless the price
                        // is above 0. For "Product" a missing RecommendPrice throws, which ends
                        // the loop for the remaining entries.
                        float recommendprice = 0.00f;

                        if (recommendtype.contentEquals("Product")) {
                            recommendprice = (float) recommendationobj.getDouble("RecommendPrice");
                        }

                        createrecommendnotification(recommendid, recommendurl, recommendshop, recommendtext, recommendcontents1, recommendcontents2, recommendimage, recommendprice, context);

                    }

                }
            }
        }

    }

    /**
     * Downloads the image off the main thread and then builds and posts the notification on the
     * main thread. All inputs are captured as finals by the local task class, so execute needs no
     * arguments.
     */
    private void createrecommendnotification(final int recommendid, final String url, final String recommendshop, final String recommendtext, final String recommendcontents1, final String recommendcontents2, final String productimage, final float recommendprice, final Context appContext) {

        class CreateRecommendView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                try {
                    // An empty or unparseable productimage makes new URL throw, and the catch
                    // leaves the bitmap null. The notification is still posted, just without a
                    // picture.
                    URL uri = new URL(productimage);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                // Builds the body text. For example, contents1 "A", contents2 "B", shop "S" and
                // price 9.5 give "A" + "\nB\n" + "\nDeal by : S\n" + "\nPrice : $ 9.50\n". An
                // empty contents2 adds nothing, so "A" is followed directly by the shop line.
                String mynotifshop = recommendshop;
                String mynotifmessage = recommendtext;
                String mynotifine1 = recommendcontents1;
                String mynotifine2 = recommendcontents2;
                String mynotifine3 = "";

                if(!mynotifine2.contentEquals("") ) {
                    mynotifine2 = "\n" + mynotifine2 + "\n";
                }

                mynotifine3 += "\nDeal by : " + mynotifshop;
                mynotifine3 += "\n";

                if(recommendprice > 0.00f ) {
                    mynotifine3 += "\nPrice : $ " + df.format(recommendprice);
                    mynotifine3 += "\n";
                }


                // The RemoteViews fill the expanded view from notificationlayout; the collapsed
                // view uses the title and text set on the builder below.
                RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, mynotifmessage);
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (mynotifine1 + mynotifine2 + mynotifine3));

                // Tapping opens the recommendation link with whatever app handles ACTION_VIEW for
                // that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                int notifyid = recommendid;

                PendingIntent pi;

                // From API level S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                // is added there. FLAG_UPDATE_CURRENT makes a later PendingIntent with the same
                // request code and an equal intent reuse the slot with the new extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(appContext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(appContext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Deal Recommendation")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appContext);

                // Below TIRAMISU posting needs no runtime permission. From TIRAMISU on,
                // POST_NOTIFICATIONS must be granted; if it is not, nothing is posted and no error
                // is raised.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }

            }
        }

        CreateRecommendView newview = new CreateRecommendView();
        newview.execute();

    }

    /**
     * Fetches the current recommendation list, brings the stored list in line with it, and at a
     * few fixed hours triggers notifyrecommendations.
     */
    private void checkrecommendations(Context recommendcontext) throws JSONException {

        class CheckRecommend extends AsyncTask<Void, Void, String> {

            protected void onPreExecute() {
                super.onPreExecute();
            }


            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject obj = new JSONObject(s);

                    // The reply must be an object with a boolean "error"; a missing key or a
                    // non-JSON reply throws and is only logged. When "error" is true the sync is
                    // skipped, but the notify-time check below still runs, because it sits outside
                    // this block.
                    if (!obj.getBoolean("error")) {   // No error

                        JSONArray jsonarray = obj.getJSONArray("result");


                        String currentrecommendations = SharedPrefManager.getInstance(recommendcontext).getRecommendations();

                        if (!currentrecommendations.contentEquals("")) {   // There are recommendations

                            JSONArray currentrecommendationsarray = new JSONArray(currentrecommendations);

                            // Each stored recommendation is looked up by RecommendID in the server
                            // list. A stored entry that is matched is kept or refreshed, and an
                            // entry the server no longer returns is removed.
                            for (int i = 0; i < currentrecommendationsarray.length(); i++) {   // Check each current recommendation

                                JSONObject currentrecommendation = currentrecommendationsarray.getJSONObject(i);
                                boolean recommendationstillvalid = false;

                                for (int j = 0; j < jsonarray.length(); j++) {  // Check against each recommendation from server

                                    JSONObject serverrecommend = jsonarray.getJSONObject(j);

                                    if (currentrecommendation.getInt("RecommendID") == serverrecommend.getInt("RecommendID")) {  // Recommendation still available

                                        recommendationstillvalid = true;

                                        // A matching RecommendEnd leaves the stored copy as it is.
                                        // Otherwise the server copy replaces it, carrying over the
                                        // stored RecommendNotify so an entry already posted (0) is
                                        // not posted again just because it changed.
                                        if (currentrecommendation.getInt("RecommendEnd") == serverrecommend.getInt("RecommendEnd")) { // No Update Found
                                            // Do Nothing
                                        } else {    // Update Recommendation

                                            serverrecommend.put("RecommendNotify", currentrecommendation.getInt("RecommendNotify"));

                                            SharedPrefManager.getInstance(recommendcontext).updateRecommendations(serverrecommend.toString());

                                        }

                                        // Only the first server entry with a matching RecommendID
                                        // is considered for each stored entry.
                                        break;

                                    }

                                }

                                if (recommendationstillvalid == false) {     // Recommendation is not available from server

                                    // The stored entry is removed by passing its full JSON text to
                                    // removeRecommendations.
                                    SharedPrefManager.getInstance(recommendcontext).removeRecommendations(currentrecommendation.toString());

                                }

                            }

                        }


                        // getJSONArray returns the same array object as jsonarray, so any
                        // RecommendNotify copied in above is part of the entries passed here.
                        // Every server entry goes to addRecommendations; how it treats entries
                        // already stored is decided there.
                        JSONArray jsonarray2 = obj.getJSONArray("result");

                        for (int i = 0; i < jsonarray2.length(); i++) {    // Check each recommendation from server against current recommendations

                            JSONObject server = jsonarray2.getJSONObject(i);
                            SharedPrefManager.getInstance(recommendcontext).addRecommendations(server.toString());

                        }

                    }

                    // Check if its time to Notify Customers of recommendations

                    int currenthour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // Notifications go out only during hours 0, 6, 8, 12, 17, 20 and 22 of the
                    // local day.
                    if (currenthour == 0 || currenthour == 6 || currenthour == 8 || currenthour == 12 || currenthour == 17 || currenthour == 20 || currenthour == 22) {

                        Calendar cpcal = Calendar.getInstance();

                        cpcal.add(Calendar.MINUTE, 30);

                        // Adding 30 minutes keeps the same hour only when the current minute is
                        // below 30. So 12:10 becomes 12:40 and notifies, while 12:45 becomes 13:15
                        // and does not; this limits posting to the first half of each listed hour.
                        if (cpcal.get(Calendar.HOUR_OF_DAY) == currenthour) {

                            try {
                                notifyrecommendations(recommendcontext);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    // These two checked exceptions are declared by a call in this block. Unlike
                    // JSON errors, which are only logged, they are rethrown unchecked.
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }


            @Override
            protected String doInBackground(Void... voids) {

                // Runs on a background thread. The form carries only the key parameter, and the
                // raw reply string becomes the argument of onPostExecute.
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_KRYXRECOMMEND, params);

            }

        }

        CheckRecommend recommendview = new CheckRecommend();
        recommendview.execute();

    }

    /**
     * Fetches the current push messages, drops stored ones the server no longer lists, and posts
     * each message that addPushMessage accepts as new.
     */
    private void checkpushmessage(Context pmcontext) throws JSONException {

        class CheckPM extends AsyncTask<Void, Void, String> {

            protected void onPreExecute() {
                super.onPreExecute();
            }


            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject obj = new JSONObject(s);

                    if (!obj.getBoolean("error")) {   // No error

                        JSONArray jsonarray = obj.getJSONArray("result");


                        String currentpm = SharedPrefManager.getInstance(pmcontext).getPushMessage();

                        if (!currentpm.contentEquals("")) {   // There are current pm

                            JSONArray currentpmarray = new JSONArray(currentpm);

                            for (int i = 0; i < currentpmarray.length(); i++) {   // Check each current pm

                                JSONObject currentpmobj = currentpmarray.getJSONObject(i);
                                boolean pmstillvalid = false;

                                // The inner loop has no break, so every server entry is scanned.
                                // Any PMID match keeps the stored message.
                                for (int j = 0; j < jsonarray.length(); j++) {  // Check against each pm from server

                                    JSONObject serverpm = jsonarray.getJSONObject(j);

                                    if (currentpmobj.getInt("PMID") == serverpm.getInt("PMID")) {  // pm still available

                                        pmstillvalid = true;

                                    }

                                }

                                if (pmstillvalid == false) {     // pm is not available from server

                                    SharedPrefManager.getInstance(pmcontext).removePushMessage(currentpmobj.toString());

                                }

                            }

                        }


                        // This is the same array object as jsonarray, read again through the key.
                        JSONArray jsonarray2 = obj.getJSONArray("result");

                        for (int i = 0; i < jsonarray2.length(); i++) {    // Notify if pm not notified before

                            JSONObject server = jsonarray2.getJSONObject(i);

                            int notif_kryxid = server.getInt("PMID");
                            // All six fields are read with getString before the message is stored.
                            // A missing field throws, leaves that message unstored, and ends the
                            // loop for the remaining messages.
                            String notif_kryxtitle = server.getString("PMTitle");
                            String notif_kryxml1 = server.getString("PMContents1");
                            String notif_kryxml2 = server.getString("PMContents2");
                            String notif_kryximageurl = server.getString("PMImage");
                            String notif_kryxurl = server.getString("PMUrl");

                            // The boolean from addPushMessage decides whether to notify, so a
                            // message is posted only on the run where this call returns true.
                            if (SharedPrefManager.getInstance(pmcontext).addPushMessage(server.toString())) {

                                notifypm(pmcontext, notif_kryxid, notif_kryxtitle, notif_kryxml1, notif_kryxml2, notif_kryximageurl, notif_kryxurl);

                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


            @Override
            protected String doInBackground(Void... voids) {

                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_KRYXPUSHMESSAGE, params);

            }

        }

        CheckPM pmview = new CheckPM();
        pmview.execute();

    }

    /**
     * Builds one push-message notification. An empty link opens the dashboard screen, and any
     * other link is opened as a URI; both branches post with PMID as the notification id.
     */
    private void notifypm(final Context notifypmContext, final int pmid, String pmtitle, String pmcontents1, String pmcontents2, final String pmimage, final String pmurl) {

        class CreatePMView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                // An empty image URL skips the download, and the notification is posted without a
                // picture.
                if(!pmimage.contentEquals("")) {

                    try {
                        URL uri = new URL(pmimage);
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                return productImage;

            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String mynotiftitle = pmtitle;
                String mynotifine1 = pmcontents1;
                String mynotifine2 = pmcontents2;

                // The two lines are always joined with a newline, so an empty contents2 leaves a
                // trailing blank line.
                String combinedmessage = mynotifine1 + "\n" + mynotifine2;

                RemoteViews remoteViews = new RemoteViews(notifypmContext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, mynotiftitle);
                remoteViews.setTextViewText(R.id.textViewNotificationContents, combinedmessage);

                // An empty pmurl opens the dashboard activity instead of a link.
                if (pmurl.contentEquals("")) {


                    Intent intent = new Intent(notifypmContext, MyDashboard.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
                    // not an activity. Intent equality ignores extras but compares the action, so
                    // the timestamp action keeps this intent from matching an earlier
                    // PendingIntent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Long.toString(System.currentTimeMillis()));

                    int notifyid = pmid;

                    PendingIntent pi;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pi = PendingIntent.getActivity(notifypmContext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pi = PendingIntent.getActivity(notifypmContext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(notifypmContext, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(mynotiftitle)
                            .setContentText("Expand to view more Details")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pi)
                            .setCustomBigContentView(remoteViews)
                            .setLargeIcon(image)
                            .setAutoCancel(true);

                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(notifypmContext);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    } else {
                        if (ActivityCompat.checkSelfPermission(notifypmContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManagerCompat.notify(notifyid, mBuilder.build());
                        }
                    }


                } else {


                    // A non-empty pmurl is opened through ACTION_VIEW. Apart from the intent, this
                    // branch builds the same notification as the dashboard branch.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pmurl));

                    int notifyid = pmid;

                    PendingIntent pi;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pi = PendingIntent.getActivity(notifypmContext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pi = PendingIntent.getActivity(notifypmContext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(notifypmContext, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(mynotiftitle)
                            .setContentText("Expand to view more Details")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pi)
                            .setCustomBigContentView(remoteViews)
                            .setLargeIcon(image)
                            .setAutoCancel(true);

                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(notifypmContext);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    } else {
                        if (ActivityCompat.checkSelfPermission(notifypmContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManagerCompat.notify(notifyid, mBuilder.build());
                        }
                    }


                }


            }
        }

        CreatePMView newview = new CreatePMView();
        newview.execute();


    }

    /**
     * Fetches the trending list and hands the whole result array to addTrending. Unlike the other
     * checks, it does no per-entry reconciliation and posts no notification.
     */
    private void checktrending(Context trendingcontext) throws JSONException {

        class CheckNewTrending extends AsyncTask<Void, Void, String> {

            protected void onPreExecute() {
                super.onPreExecute();
            }


            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject obj = new JSONObject(s);


                    // An "error" of true leaves the stored trending data untouched.
                    if (!obj.getBoolean("error")) {   // No error

                        JSONArray jsonarray = obj.getJSONArray("result");
                        SharedPrefManager.getInstance(trendingcontext).addTrending(jsonarray);


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }


            @Override
            protected String doInBackground(Void... voids) {

                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_KRYXTRENDING, params);

            }

        }

        CheckNewTrending trendview = new CheckNewTrending();
        trendview.execute();

    }

    /**
     * Fetches the current vouchers, removes stored vouchers the server no longer lists, stores the
     * new ones, and posts those while the voucher choice is "YES".
     */
    private void checkvouchers(Context vouchercontext) throws JSONException {

        class CheckNewVoucher extends AsyncTask<Void, Void, String> {

            protected void onPreExecute() {
                super.onPreExecute();
            }


            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject obj = new JSONObject(s);


                    if (!obj.getBoolean("error")) {   // No error

                        JSONArray jsonarray = obj.getJSONArray("result");

                        String currentvouchers = SharedPrefManager.getInstance(vouchercontext).getVouchers();

                        if (!currentvouchers.contentEquals("")) {   // There are current vouchers

                            JSONArray currentvouchersarray = new JSONArray(currentvouchers);

                            for (int i = 0; i < currentvouchersarray.length(); i++) {   // Check each current Voucher

                                JSONObject currentvoucher = currentvouchersarray.getJSONObject(i);
                                boolean vouchervalid = false;

                                // There is no break, so every server voucher is checked; any
                                // single match keeps the stored voucher.
                                for (int j = 0; j < jsonarray.length(); j++) {  // Check against each voucher from server

                                    JSONObject servervoucher = jsonarray.getJSONObject(j);

                                    // The rule used depends on the server voucher's shop. For the
                                    // one shop named here, a match needs equal title, details,
                                    // category and image. For every other shop the match is by
                                    // promotion ID.
                                    if(servervoucher.getString("shop").contentEquals("Qoo10")) {   // Qoo10, check by title, details, category and image

                                        if (currentvoucher.getString("title").contentEquals(servervoucher.getString("title"))
                                                && currentvoucher.getString("details").contentEquals(servervoucher.getString("details"))
                                                && currentvoucher.getString("category").contentEquals(servervoucher.getString("category"))
                                                && currentvoucher.getString("image").contentEquals(servervoucher.getString("image"))) { // Voucher still available

                                            vouchervalid = true;

                                        }

                                    } else {    // Check by Promotion ID

                                        // A stored voucher without promotionid counts as 0 here.
                                        // The server voucher must have a promotionid, or getInt
                                        // throws and the whole reply handling stops.
                                        if (currentvoucher.optInt("promotionid",0) == servervoucher.getInt("promotionid")) {  // Voucher still available

                                            vouchervalid = true;

                                        }

                                    }


                                }

                                if (vouchervalid == false) {     // Voucher is not available from server

                                    SharedPrefManager.getInstance(vouchercontext).removeVouchers(currentvoucher.toString());

                                }

                            }

                        }


                        JSONArray jsonarray2 = obj.getJSONArray("result");

                        // The voucher is added whatever the voucher choice is; the choice only
                        // decides whether a notification follows.
                        for (int i = 0; i < jsonarray2.length(); i++) {    // Notify if voucher not notified before

                            JSONObject server = jsonarray2.getJSONObject(i);

                            if (SharedPrefManager.getInstance(vouchercontext).addVouchers(server.toString())) {

                                if(SharedPrefManager.getInstance(vouchercontext).getVoucherChoice().contentEquals("YES")) {

                                    // The six fields are read only after addVouchers has accepted
                                    // the voucher. A missing one throws, leaving this voucher
                                    // stored but not notified, and ends the loop for the remaining
                                    // vouchers.
                                    notifyvouchers(vouchercontext, server.getString("shop"), server.getString("title"), server.getString("details"), server.getString("category"), server.getString("image"), server.getString("urllink"));

                                }

                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


            @Override
            protected String doInBackground(Void... voids) {

                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_KRYXVOUCHER, params);

            }

        }

        CheckNewVoucher vouchersview = new CheckNewVoucher();
        vouchersview.execute();


    }

    /**
     * Builds one voucher notification. The image is the voucher's own when it has one, otherwise a
     * logo picked by shop, and the text layout also depends on the shop.
     */
    private void notifyvouchers(final Context notifyVoucherContext, final String vouchershop, String vouchertitle, String voucherdetails, String vouchercategory, final String voucherimage, final String url) {

        class CreateVoucherView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap priceimage = null;

                String imageurl = "";

                // When the voucher has no image, a fixed logo URL is chosen by shop name. For a
                // shop not listed here imageurl stays empty, new URL("") throws, and the bitmap
                // stays null.
                if(voucherimage.contentEquals("")) {

                    if (vouchershop.contentEquals("Shopee")) {
                        imageurl = "https://api.dealserver.example/myimages/shopeelogo.png";
                    }

                    if (vouchershop.contentEquals("Qoo10")) {
                        imageurl = "https://api.dealserver.example/myimages/qoo10logo.jpg";
                    }

                    if (vouchershop.contentEquals("Lazada")) {
                        imageurl = "https://api.dealserver.example/myimages/lazadavoucher.jpg";
                    }

                    if (vouchershop.contentEquals("Amazon")) {
                        imageurl = "https://api.dealserver.example/myimages/amazonsg_logo.jpg";
                    }

                    if (vouchershop.contentEquals("Ntuc")) {
                        imageurl = "https://api.dealserver.example/myimages/fairprice_logo.jpg";
                    }

                    if (vouchershop.contentEquals("Agoda")) {
                        imageurl = "https://api.dealserver.example/myimages/agoda_logo.jpg";
                    }

                    if (vouchershop.contentEquals("Booking")) {
                        imageurl = "https://api.dealserver.example/myimages/booking_logo.jpg";
                    }

                } else {
                    imageurl = voucherimage;
                }


                try {
                    URL uri = new URL(imageurl);
                    InputStream in = uri.openStream();
                    priceimage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return priceimage;

            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String myvoucherad = "";
                String myvouchercategory = "";
                String myvoucherdetails = "";

                // For the shops in this list the body reads, for example, "Shop : X\nCategory :
                // Food\n\nT\nD" for category "Food", title "T" and details "D". An empty category
                // drops its line. For a shop in neither list all three parts stay empty and the
                // body is just "\n".
                if(vouchershop.contentEquals("Shopee") || vouchershop.contentEquals("Lazada") || vouchershop.contentEquals("Amazon") || vouchershop.contentEquals("Ntuc") || vouchershop.contentEquals("Agoda") || vouchershop.contentEquals("Booking")) {

                    myvoucherad = "Shop : " + vouchershop;

                    if(!vouchercategory.contentEquals("")) {
                        myvouchercategory = "Category : " + vouchercategory + "\n";
                    }

                    myvoucherdetails = "\n" + vouchertitle + "\n" + voucherdetails;

                }

                // For this shop the title takes the place of the category line.
                if(vouchershop.contentEquals("Qoo10")) {

                    myvoucherad = "Shop : Qoo10";

                    myvouchercategory = "\n" + vouchertitle;

                    myvoucherdetails = "\n" + voucherdetails;

                }




                RemoteViews remoteViews = new RemoteViews(notifyVoucherContext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, "Voucher Details");
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (myvoucherad + "\n" + myvouchercategory + myvoucherdetails));


                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                // The current time in milliseconds cast to int keeps only the low 32 bits and can
                // be negative. The id changes from one millisecond to the next, so voucher
                // notifications stack rather than replace each other.
                int notifyid = (int) System.currentTimeMillis();

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(notifyVoucherContext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(notifyVoucherContext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(notifyVoucherContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Voucher")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(notifyVoucherContext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(notifyVoucherContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }

            }
        }

        CreateVoucherView newview = new CreateVoucherView();
        newview.execute();

    }

    /**
     * Checks one tracked item against the server. What happens next depends on the shop and the
     * reply: a hotel price drop, a stock leaving its range, a price drop, a new item deal, or out
     * of stock, each leading to its own notification.
     */
    private void kryxupdate(Context updatecontext, JSONObject checkitem) throws JSONException {   // For each checked item

        String kryxsearchurl = checkitem.optString("itemurl", "");
        String kryxsearchname = checkitem.optString("name", "");
        String kryxshop = checkitem.optString("shop", "");
        // The user is read once, when the task is set up; only its username is sent, from
        // doInBackground.
        final User kryxsearchuser = SharedPrefManager.getInstance(updatecontext).getUser();

        class SearchKryx extends AsyncTask<Void, Void, String> {


            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {

                    JSONObject obj = new JSONObject(s);

                    // A reply without error can hold several result items. Each one is stored, and
                    // it is compared with the stored snapshot only after storing succeeds.
                    if (!obj.getBoolean("error")) {   // No error


                        JSONArray jsonarray = obj.getJSONArray("result");

                        for (int i = 0; i < jsonarray.length(); i++) {

                            JSONObject serveritem = jsonarray.getJSONObject(i);

                            // updateTrackItem stores the server copy under the item ID, and its
                            // boolean gates every comparison below. checkitem still holds the old
                            // values, because the stored copy is passed as a string and checkitem
                            // itself is not changed.
                            if (SharedPrefManager.getInstance(updatecontext).updateTrackItem(checkitem.getInt("itemid"), serveritem.toString())) {

                                // The four hotel booking shops are listed identically here and in
                                // the checks further down and in doInBackground, so a change to
                                // the set has to be made in every one of them.
                                if(kryxshop.contentEquals("Agoda") || kryxshop.contentEquals("Booking") || kryxshop.contentEquals("Trip") || kryxshop.contentEquals("Expedia")) {  // Check for Hotel Price Drop

                                    if (serveritem.getDouble("price") < checkitem.getDouble("price")) { // Price is lower, notify

                                        createkryxhotelnotification(serveritem.toString(), checkitem.toString(), updatecontext);

                                    }

                                } else {

                                    if(kryxshop.contentEquals("Stocks")) {   // Check for Stocks Price Changes

                                        // optDouble without a default returns NaN for a missing
                                        // key, and any comparison with NaN is false. So a stock
                                        // with neither bound stored never alerts, and with only
                                        // one bound stored only that side is checked.
                                        if( (serveritem.getDouble("price") < checkitem.optDouble("minprice")) || (serveritem.getDouble("price") > checkitem.optDouble("maxprice")) ) {

                                            // An alert needs the price to differ from the stored
                                            // one. With min 100 and max 150, a stored 160 followed
                                            // by a new 160 stays silent, while 161 alerts again.
                                            if(serveritem.getDouble("price") != checkitem.optDouble("price")) { // Price has changed, notify

                                                createkryxstocksnotification(serveritem.toString(), checkitem.toString(), updatecontext);

                                            }

                                        }

                                    } else {

                                        // A drop below the stored price and a new deal can both
                                        // fire in one pass. Both notifications use the item ID
                                        // with no tag, so the one posted last replaces the other.
                                        if (serveritem.getDouble("price") < checkitem.getDouble("price")) { // Price is lower, notify

                                            createkryxnotification(serveritem.toString(), checkitem.toString(), updatecontext);

                                        }

                                        if (!(serveritem.optString("itemdeal", "")).contentEquals("")) {   // There currently is an item deal

                                            // getString throws when the stored item has no
                                            // "itemdeal". This ends the handling of the remaining
                                            // result items.
                                            if (!(serveritem.getString("itemdeal").contentEquals(checkitem.getString("itemdeal")))) {  // New Item deal found

                                                createitemdealnotification(serveritem.toString(), checkitem.toString(), updatecontext);

                                            }

                                        }

                                    }

                                }


                            }

                        }

                    } else {    // Error in tracking item

                        // Only these two messages are acted on; any other error message is
                        // ignored.
                        if (obj.getString("message").contentEquals("Item Out of Stock") || obj.getString("message").contentEquals("Room Out of Stock")) { // Out of stock

                            String roomdates = "";
                            boolean availability = true;

                            // Hotel bookings are removed from tracking on either message, while
                            // other items stay tracked. Availability is false only for "Room Out
                            // of Stock", so a hotel reported with "Item Out of Stock" gets the
                            // check-in-passed text.
                            if(checkitem.getString("shop").contentEquals("Agoda") || checkitem.getString("shop").contentEquals("Booking") || checkitem.getString("shop").contentEquals("Trip") || checkitem.getString("shop").contentEquals("Expedia")) { // Check for Hotel

                                roomdates = checkitem.getString("hotelbookingdates");
                                availability = true;

                                if (obj.getString("message").contentEquals("Room Out of Stock")) {
                                    availability = false;
                                }

                                // Remove from tracking

                                SharedPrefManager.getInstance(updatecontext).removeTrackItem(checkitem.toString());

                            }

                            // Other items get empty dates and availability true; those two values
                            // only affect the hotel text.
                            createoosNotification(updatecontext, checkitem.getString("name"), checkitem.getString("shop"), checkitem.getString("image"), checkitem.getInt("itemid"), roomdates, availability);

                        }

                    }

                } catch (JSONException | ParseException | ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }


            }


            @Override
            protected String doInBackground(Void... voids) {  // Perform the Search

                RequestHandler requestHandler = new RequestHandler();

                // The default search URL is replaced by the hotel search URL for the four hotel
                // shops, or by the stock URL for "Stocks", which also sends the stored symbol (""
                // if missing). A shop cannot be both, so at most one override applies.
                String kryxurl = URLs.URL_KRYXSEARCHURL;

                if(kryxshop.contentEquals("Agoda") || kryxshop.contentEquals("Booking") || kryxshop.contentEquals("Trip") || kryxshop.contentEquals("Expedia")) {  // Check for Hotel Price Drop
                    kryxurl = URLs.URL_KRYXHOTELSEARCHURL;
                }

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxsearchurl", kryxsearchurl);
                params.put("kryxsearchname", kryxsearchname);
                params.put("kryxsearchuser", kryxsearchuser.getUsername());
                params.put("kryxkey", "YOUR_API_KEY");

                if(kryxshop.contentEquals("Stocks")) {  // Check Stocks

                    params.put("kryxsearchkey", checkitem.optString("symbol",""));

                    kryxurl = URLs.URL_KRYXSTOCKTRACK;

                }

                return requestHandler.sendPostRequest(kryxurl, params);


            }

        }

        SearchKryx searchkryxview = new SearchKryx();
        searchkryxview.execute();

    }

    /**
     * Builds the out-of-stock notification; the image URL comes in through execute as params[0].
     */
    private void createoosNotification(final Context ooscontext, String itemname, final String itemshop, String productImageUrl, final int itemid, final String hoteldates, final boolean hotelavailability) throws JSONException, ParseException {

        class CreateOosView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                try {
                    URL uri = new URL(params[0]);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    // If the item image fails, for example because of an empty URL, a fixed
                    // fallback image is tried. If that fails as well the bitmap stays null.
                    try {
                        URL uri = new URL("https://api.dealserver.example/myimages/noproductimage.jpg");
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }


                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String myooskname = itemname;
                String myoosshop = itemshop;

                String ooshotelname = "";
                String ooshotelrealname = "";
                String mynotiftitle = "";
                String myremotetitle = "";
                String oosremovalnote = "";
                String ooshotelfineprint = "";

                // There are three texts: a hotel whose dates have passed, a hotel with no room,
                // and a plain item. For a plain item the removal note stays empty, so the body
                // ends with a newline.
                if (myoosshop.contentEquals("Agoda") || myoosshop.contentEquals("Booking") || myoosshop.contentEquals("Trip") || myoosshop.contentEquals("Expedia")) { // Hotel Booking

                    if (hotelavailability) {
                        ooshotelname = "Booking Platform : " + myoosshop;
                        ooshotelrealname = "Hotel : " + myooskname;
                        ooshotelfineprint = hoteldates;
                        mynotiftitle = "Hotel Check-in Date Has Passed";
                        myremotetitle = "Hotel Details";
                        oosremovalnote = "Hotel Booking has been removed from Tracking";
                    } else {
                        ooshotelname = "Booking Platform : " + myoosshop;
                        ooshotelrealname = "Hotel : " + myooskname;
                        ooshotelfineprint = hoteldates;
                        mynotiftitle = "Hotel Has No Room Available On Selected Dates";
                        myremotetitle = "Hotel Details";
                        oosremovalnote = "No Room Available. Hotel Booking has been removed from Tracking";
                    }

                } else {
                    ooshotelname = "Item Name : " + myooskname;
                    ooshotelrealname = "Shop : " + myoosshop;
                    ooshotelfineprint = "Remove item to Stop Tracking";
                    mynotiftitle = "Item Appears to be Out of Stock";
                    myremotetitle = "Out of Stock Item Details";
                }

                RemoteViews remoteViews = new RemoteViews(ooscontext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, myremotetitle);
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (ooshotelname + "\n" + ooshotelrealname + "\n" + ooshotelfineprint + "\n" + oosremovalnote));


                // Tapping opens the tracking screen; the timestamp action keeps each intent
                // distinct.
                Intent intent = new Intent(ooscontext, TrackItem.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                // Using the item ID as the notification id means this replaces any earlier
                // notification posted for the same item, such as a price drop.
                int notifyid = itemid;

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(ooscontext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(ooscontext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ooscontext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(mynotiftitle)
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ooscontext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(ooscontext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }


            }
        }

        CreateOosView newview = new CreateOosView();
        newview.execute(productImageUrl);

    }

    /**
     * Parsing happens in the caller's onPostExecute before the task starts, so a JSONException
     * here is thrown into kryxupdate and ends its result loop there.
     */
    private void createkryxnotification(String resulttext, String olditem, Context kryxcontext) throws JSONException, ParseException {


        JSONObject resultobj = new JSONObject(resulttext);

        final String finalItemname = resultobj.getString("name");
        final String finalItemshop = resultobj.getString("shop");
        String imageUrl = resultobj.getString("image");
        // Prices are cast to float before display; "0.00" formatting then shows, for example, 19.9
        // as "19.90".
        final float finalItemprice = (float) resultobj.getDouble("price");
        final int finalItemid = resultobj.getInt("itemid");
        // Fails early when the item deal is missing
        resultobj.getString("itemdeal");
        JSONObject olditemobj = new JSONObject(olditem);
        final float finalItemoldprice = (float) olditemobj.getDouble("price");
        // Both JSON texts are passed unchanged to the detail screen as the "displayitem" and
        // "displayolditem" extras.
        final String diplayupdateitem = resulttext;
        final String displayoldupdateitem = olditem;


        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                // The image URL comes from the server item and is tried first; the fallback below
                // covers a bad URL or a failed download.
                try {
                    URL uri = new URL(params[0]);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        URL uri = new URL("https://api.dealserver.example/myimages/noproductimage.jpg");
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }


                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String myooskname = "Item Name : " + finalItemname;
                String myoosshop = "Shop : " + finalItemshop;
                // For example, old 25 and new 19.9 give "Previous Pricing : $ 25.00" and "NOW
                // PRICE : $ 19.90".
                String oldprice = "Previous Pricing : $ " + df.format(finalItemoldprice);
                String newprice = "NOW PRICE : $ " + df.format(finalItemprice);

                RemoteViews remoteViews = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, "Price Dropped Item Details");
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (myooskname + "\n" + myoosshop + "\n" + oldprice + "\n" + newprice));


                Intent intent = new Intent(kryxcontext, DisplayUpdateActivity.class);
                intent.putExtra("displayitem", diplayupdateitem);
                intent.putExtra("displayolditem", displayoldupdateitem);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                int notifyid = finalItemid;

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Item Price Dropped !!")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(kryxcontext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }


            }
        }

        CreateKryxView newview = new CreateKryxView();
        newview.execute(imageUrl);


    }

    /**
     * Hotel counterpart of the price-drop notification: it requires the hotel fields, shows the
     * platform and hotel name, and opens the hotel detail screen with the same two extras.
     */
    private void createkryxhotelnotification(String resulttext, String olditem, Context kryxcontext) throws JSONException, ParseException {


        JSONObject resultobj = new JSONObject(resulttext);

        final String finalItemname = resultobj.getString("name");
        final String finalItemshop = resultobj.getString("shop");
        String imageUrl = resultobj.getString("image");
        final float finalItemprice = (float) resultobj.getDouble("price");
        final int finalItemid = resultobj.getInt("itemid");
        // Fails early when any hotel field is missing
        resultobj.getString("hotelreview");
        resultobj.getString("hotelunit");
        resultobj.getString("hoteladdress");
        JSONObject olditemobj = new JSONObject(olditem);
        final float finalItemoldprice = (float) olditemobj.getDouble("price");
        final String diplayupdateitem = resulttext;
        final String displayoldupdateitem = olditem;


        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                try {
                    URL uri = new URL(params[0]);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        URL uri = new URL("https://api.dealserver.example/myimages/noproductimage.jpg");
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }


                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                // The hotel name gets its own line with no label, below the platform line.
                String myoosshop = "Booking Platform : " + finalItemshop;
                String myooskname = "" + finalItemname;
                String oldprice = "Previous Pricing : $ " + df.format(finalItemoldprice);
                String newprice = "NOW PRICE : $ " + df.format(finalItemprice);

                RemoteViews remoteViews = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, "Price Dropped Hotel Details");
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (myoosshop + "\n" + myooskname + "\n" + oldprice + "\n" + newprice));


                Intent intent = new Intent(kryxcontext, DisplayUpdateHotel.class);
                intent.putExtra("displayitem", diplayupdateitem);
                intent.putExtra("displayolditem", displayoldupdateitem);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                int notifyid = finalItemid;

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Hotel Price Dropped !!")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(kryxcontext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }


            }
        }

        CreateKryxView newview = new CreateKryxView();
        newview.execute(imageUrl);


    }

    /**
     * Builds a stock alert. Most fields fall back to "" when missing, but price and itemid are
     * required and throw when absent.
     */
    private void createkryxstocksnotification(String resulttext, String olditem, Context kryxcontext) throws JSONException, ParseException {


        JSONObject resultobj = new JSONObject(resulttext);

        final String finalitemsymbol = resultobj.optString("symbol", "");
        final String finalItemexchange = resultobj.optString("exchange", "");
        final String finalItemcurrency = resultobj.optString("currency", "");
        final String finaldatetime = resultobj.optString("stocktime", "");
        final String finalsector = resultobj.optString("sector", "");
        final String finalItemname = resultobj.optString("name", "");
        final String finalitemtype = resultobj.optString("type", "");
        String imageUrl = resultobj.optString("image", "");
        final float finalItemprice = (float) resultobj.getDouble("price");
        final int finalItemid = resultobj.getInt("itemid");

        // A stock without an image uses a fixed default picture. If that picture fails to load,
        // the download falls back to the no-product image.
        if(imageUrl.contentEquals("")) {
            imageUrl = "https://api.dealserver.example/myimages/pricetrackersgfinance.jpg";
        }

        JSONObject olditemobj = new JSONObject(olditem);
        final float finalItemoldprice = (float) olditemobj.getDouble("price");
        // Bounds missing from the stored item default to 0 here, and a max of 0 means none is
        // set, as in the stored items; the title below only compares with a max above 0.
        final float finalmaxprice = (float) olditemobj.optDouble("maxprice", 0.00f);
        final float finalminprice = (float) olditemobj.optDouble("minprice", 0.00f);


        class CreateKryxView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                try {
                    URL uri = new URL(params[0]);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        URL uri = new URL("https://api.dealserver.example/myimages/noproductimage.jpg");
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }


                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String mystocksfound = "";

                // Anything not above a set max is labelled as below min. This label is correct
                // because the caller only posts prices outside the range.
                if (finalmaxprice > 0 && finalItemprice > finalmaxprice) {
                    // For example, with max 150 and min 100, a price of 160 in currency "USD"
                    // gives "Tracked <type> Price > USD 150.00 !!", and a price of 90 gives "...
                    // Price < USD 100.00 !!".
                    mystocksfound = "Tracked " + finalitemtype + " Price > " + finalItemcurrency + " " + df.format(finalmaxprice) + " !!";
                } else {    // closing price < finalminprice
                    mystocksfound = "Tracked " + finalitemtype + " Price < " + finalItemcurrency + " " + df.format(finalminprice) + " !!";
                }

                String mystocksad = "Tracked " + finalitemtype + " Details";
                String symboltext = "Symbol : " + finalitemsymbol + "\nName : " + finalItemname;
                String sectortext = "Sector : " + finalsector + "\nExchange : " + finalItemexchange;
                String oldprice = "Previous Pricing  : " + finalItemcurrency + " " + df.format(finalItemoldprice);
                // The stock time is added on its own line after the new price.
                String newprice = "NOW PRICE : " + finalItemcurrency + " " + df.format(finalItemprice) + "\n" + "At " + finaldatetime;

                RemoteViews remoteViews = new RemoteViews(kryxcontext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, mystocksad);
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (symboltext + "\n" + sectortext + "\n" + oldprice + "\n" + newprice));


                // Tapping opens the stock detail screen with the new and old item JSON as extras.
                Intent intent = new Intent(kryxcontext, DisplayStockUpdate.class);
                intent.putExtra("displayitem", resulttext);
                intent.putExtra("displayolditem", olditem);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                int notifyid = finalItemid;

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(kryxcontext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(kryxcontext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(mystocksfound)
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(kryxcontext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // The notification is keyed by the symbol as tag together with a fixed id.
                    // Each symbol therefore has one slot, and a newer alert for the same symbol
                    // replaces the older one; the item ID serves only as the PendingIntent request
                    // code.
                    notificationManagerCompat.notify(finalitemsymbol, 5566, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(kryxcontext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(finalitemsymbol, 5566, mBuilder.build());
                    }
                }


            }
        }

        CreateKryxView newview = new CreateKryxView();
        newview.execute(imageUrl);


    }

    /**
     * Builds the new-deal notification. The caller only reaches it when the server item has a
     * non-empty deal that differs from the stored one.
     */
    private void createitemdealnotification(String resulttext, String olditem, Context dealcontext) throws JSONException, ParseException {

        JSONObject resultobj = new JSONObject(resulttext);

        final String finalItemname = resultobj.getString("name");
        final String finalItemshop = resultobj.getString("shop");
        String imageUrl = resultobj.getString("image");
        final float finalItemprice = (float) resultobj.getDouble("price");
        final int finalItemid = resultobj.getInt("itemid");
        final String finalItemdeal = resultobj.getString("itemdeal");
        JSONObject olditemobj = new JSONObject(olditem);
        // Fails early when the old price is missing
        olditemobj.getDouble("price");


        class CreateDealView extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap productImage = null;

                try {
                    URL uri = new URL(params[0]);
                    InputStream in = uri.openStream();
                    productImage = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        URL uri = new URL("https://api.dealserver.example/myimages/noproductimage.jpg");
                        InputStream in = uri.openStream();
                        productImage = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }

                return productImage;
            }


            @Override
            protected void onPostExecute(Bitmap image) {

                String myooskname = "Item Name : " + finalItemname;
                String myoosshop = "Shop : " + finalItemshop;
                String newprice = "Price : $ " + df.format(finalItemprice);
                String newdeal = "";

                // Because of that caller check the deal line always shows; an empty deal would
                // leave the last line blank.
                if (!finalItemdeal.contentEquals("")) {
                    newdeal = "New Deal : " + finalItemdeal;
                }

                RemoteViews remoteViews = new RemoteViews(dealcontext.getPackageName(), R.layout.notificationlayout);

                remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, image);
                remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
                remoteViews.setTextViewText(R.id.textViewNotificationTitle, "Item New Deal Details");
                remoteViews.setTextViewText(R.id.textViewNotificationContents, (myooskname + "\n" + myoosshop + "\n" + newprice + "\n" + newdeal));


                // Opens the same detail screen as the price-drop notification, with the same two
                // extras.
                Intent intent = new Intent(dealcontext, DisplayUpdateActivity.class);
                intent.putExtra("displayitem", resulttext);
                intent.putExtra("displayolditem", olditem);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                // Shares the item-ID slot with the price-drop and out-of-stock notifications, so
                // whichever of them is posted last is the one that stays visible.
                int notifyid = finalItemid;

                PendingIntent pi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getActivity(dealcontext, notifyid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getActivity(dealcontext, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(dealcontext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Item Deal !!")
                        .setContentText("Expand to view more Details")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setCustomBigContentView(remoteViews)
                        .setLargeIcon(image)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(dealcontext);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationManagerCompat.notify(notifyid, mBuilder.build());
                } else {
                    if (ActivityCompat.checkSelfPermission(dealcontext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManagerCompat.notify(notifyid, mBuilder.build());
                    }
                }


            }
        }

        CreateDealView newview = new CreateDealView();
        newview.execute(imageUrl);


    }

}
