/*
 * Runs the app's home dashboard. Six image shortcuts open other screens or a support page, two
 * counters show how many searches and tracked items are stored, and two cards list live
 * recommendations and trending deals read as JSON strings from SharedPrefManager. onCreate first
 * hides the main table behind a progress panel. It then polls on the main looper until a trending
 * string is stored or fifteen rounds pass, and only then builds the recommendation card and after
 * it the trending card. Remote images load in AsyncTask subclasses that fill their ImageView
 * later; the share and track handlers read whatever bitmap that view holds at click time. Tracking
 * an item stores it, shows a toast and posts a notification, while a launch counter in its own
 * preferences file decides when to ask for an in-app review.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card data is read from SharedPrefManager only while the views are built, and no parsed JSON is
 * kept in fields afterwards, so each card shows storage as it was at that moment.
 */
public class MyDashboard extends AppCompatActivity {
    /**
     * Channel id for every notification built here; on Android 8.0 (API 26) and later, a
     * notification posted to a channel that does not exist is not shown.
     */
    private final String CHANNEL_ID = "kryxshopping1";
    private final int requestcode = 4424;
    private final int trackcode = 5566;
    /**
     * Request code sent with the notification permission request in onCreate, so a result callback
     * can tell that request apart by this value.
     */
    private final int permissionrequestcode = 7896;
    /**
     * Counts polling rounds that found no trending data. It is never reset, so it lasts for the
     * life of this activity instance, and the polling stops when it reaches 15.
     */
    private Integer trendingtimeoutcount = 0;
    /**
     * Formats every price with exactly two decimals, using the DecimalFormat default HALF_EVEN
     * rounding: 12.5 gives 12.50 and 2.125 gives 2.12.
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Delay in milliseconds before the first trending poll; each later poll waits 1000 ms.
     */
    private long delaytime = 100;
    /**
     * Time in ms of the last back press made while this activity was the task root. It is zero
     * until the first press, so the first press always only shows the exit hint.
     */
    private long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        setContentView(R.layout.activity_mydashboard);
        // From Android 13 (API 33), posting notifications needs a runtime grant, so it is
        // requested here when missing. The answer arrives later, and the dashboard keeps loading
        // in the meantime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionrequestcode);
        }
        TableLayout maintable = findViewById(R.id.tablelayoutMyDashboard);
        TableLayout progresstable = findViewById(R.id.TableLayoutProgressbar);
        ProgressBar bar = findViewById(R.id.initprogressBar);
        TextView status = findViewById(R.id.textViewProgressbar);
        // The main table stays hidden behind the progress panel until the polling below ends, or
        // at once where no polling runs.
        maintable.setVisibility(View.GONE);
        progresstable.setVisibility(View.VISIBLE);
        ImageView searchurl = findViewById(R.id.imageViewProductUrl);
        ImageView searchhotel = findViewById(R.id.imageViewHotelSearch);
        ImageView searchstock = findViewById(R.id.imageViewStockSearch);
        ImageView searchkey = findViewById(R.id.imageViewProductKey);
        ImageView servicestatus = findViewById(R.id.imageViewServiceStatus);
        ImageView support = findViewById(R.id.imageViewSupport);
        // Each shortcut starts its screen from the application context without extras, so the
        // target screen opens in its default state.
        searchkey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // display keyword search
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
        searchurl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // display search url
                Intent intent = new Intent(getApplicationContext(), SearchUrl.class);
                startActivity(intent);
            }
        });
        searchhotel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // display search hotel
                Intent intent = new Intent(getApplicationContext(), SearchHotel.class);
                startActivity(intent);
            }
        });
        searchstock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // display stock search
                Intent intent = new Intent(getApplicationContext(), SearchStocks.class);
                startActivity(intent);
            }
        });
        servicestatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // display service status
                Intent intent = new Intent(getApplicationContext(), ServiceStatus.class);
                startActivity(intent);
            }
        });
        support.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // open support page in browser
                Intent browserintent = new Intent(Intent.ACTION_VIEW);
                // Opens the support page in whatever app handles ACTION_VIEW for web addresses.
                browserintent.setData(Uri.parse("https://support.example/support/"));
                startActivity(browserintent);
            }
        });
        welcomemessage();
        // summary parses stored JSON, so a malformed search history or track list ends onCreate
        // with a RuntimeException instead of showing counts.
        try {
            summary();
            // The review counter runs on every onCreate. That includes recreation after a
            // configuration change such as rotation, so one visit can be counted more than once.
            app_launched(getApplicationContext());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        //get recommendations and trending details
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(am.canScheduleExactAlarms()){
                // Polling runs on the main looper so the runnable can touch views directly. Each
                // round re-posts itself instead of looping, which keeps the UI thread free between
                // checks.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Data counts as ready once the stored trending string is non-empty. The
                        // first round runs at 100 ms and then one every 1000 ms, so the fifteenth
                        // empty round, at about 100 + 14 × 1000 = 14,100 ms, gives up and shows
                        // the dashboard without either card.
                        if(SharedPrefManager.getInstance(getApplicationContext()).getTrending().contentEquals("")){
                            trendingtimeoutcount ++;
                            if(trendingtimeoutcount == 15) {
                                //trending never updated
                                // hide progression bar
                                // break
                                handler.removeCallbacks(this);
                                progresstable.setVisibility(View.GONE);
                                maintable.setVisibility(View.VISIBLE);
                            }else{
                                // Re-posting is what keeps the loop alive. A round that does not
                                // re-post ends it, and removeCallbacks only clears a copy of this
                                // runnable that is still queued.
                                handler.postDelayed(this, 1000);
                            }
                        } else {
                            // trending and recommendations available
                            // show main layout and dismiss progression bar
                            // break
                            try {
                                // Recommendations are built before trending inside one try, so an
                                // exception in recommendations() also skips trending(). The
                                // exception is ignored, and the progress panel is dismissed
                                // anyway.
                                recommendations();
                                trending();
                            } catch (JSONException | ExecutionException | InterruptedException e) {
                                ;
                            }
                            progresstable.setVisibility(View.GONE);
                            maintable.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(this);
                        }
                    }
                },delaytime);
            }else{
                progresstable.setVisibility(View.GONE);
                maintable.setVisibility(View.VISIBLE);
            }
        } else {
            // Below Android 12 there is no exact-alarm check, so this branch always polls, with
            // the same 15-round limit and the same build order as above.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        if(SharedPrefManager.getInstance(getApplicationContext()).getTrending().contentEquals("")){
                            trendingtimeoutcount ++;
                            if(trendingtimeoutcount == 15) {
                                //trending never updated
                                // hide progression bar
                                // break
                                handler.removeCallbacks(this);
                                progresstable.setVisibility(View.GONE);
                                maintable.setVisibility(View.VISIBLE);
                            }else{
                                handler.postDelayed(this, 1000);
                            }
                        } else {
                            // trending and recommendations available
                            // show main layout and dismiss progression bar
                            // break
                            try {
                                recommendations();
                                trending();
                            } catch (JSONException | ExecutionException | InterruptedException e) {;}
                            progresstable.setVisibility(View.GONE);
                            maintable.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(this);
                        }
                }
            },delaytime);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // onRestart runs when the user comes back to this stopped activity, so both counters
            // are refreshed after other screens may have added searches or tracked items. The
            // cards themselves are not rebuilt here.
            summary();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------------------------
    // App Rater
    // -----------------------------------------------------

    /**
     * Launches the in-app review flow once enough launches and days have passed.
     * <p>
     * Shared Preferences
     * <p/>
     * <b>dontshowagain</b> - If TRUE, then never prompt for a review.
     * Otherwise if FALSE / absent, then continue to check if needing to prompt.
     * </p>
     */

    private static final String POLL_ID = "kryxtrack";

    /**
     * Both thresholds must be met: at least three launches since the last reset, and at least
     * three days since the stored first-launch time.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Counts launches in the "apprater" preferences file and starts the review flow once both
     * thresholds are met, then resets the count and restarts the three-day window. Example:
     * launches on days 0, 1 and 2 bring the count to 3, but only 2 days have passed, so nothing
     * happens. A launch on day 3 makes the count 4, passes both checks and prompts; after that the
     * count is 0 and the window starts again from that moment.
     */
    public void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // With dontshowagain set to true, the method returns before the editor is created, so
        // nothing is counted or written.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time is stored yet, so the current time becomes the start of
        // the window.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, or three days; this fits in an int before
            // it is added to the long.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // Resetting both values here means the next prompt needs another three launches
                // and three more days, counted from this prompt.
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                editor.putLong("launch_count",0);
                RateApp(mContext);
            }
        }
        // commit writes synchronously on the calling thread, so the new values are stored before
        // this method returns; without it, none of the puts above would be saved.
        editor.commit();
    }
    /**
     * Asks the Play review library for a review flow and launches it only when that request
     * succeeds; a failed request shows nothing. The flow always launches on this activity,
     * whatever context is passed in.
     */
    public void RateApp(Context context) {
        // Initialize the ReviewManager
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Retrieve the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // Launch the review flow
                Task<Void> flow = manager.launchReviewFlow(MyDashboard.this, reviewInfo);
                flow.addOnCompleteListener(taskcomplete -> {
                    // The flow has finished; nothing else to do.
                });
            }
        });
    }
    // -----------------------------------------------------
    // Welcome Message
    // -----------------------------------------------------

    private void welcomemessage(){
        TextView textViewTitleMessage = findViewById(R.id.textViewMyDashboardTitle);
        // The greeting always uses this fixed name, which gives "Hello Shopper, ".
        String username = "Shopper";
        textViewTitleMessage.setText("Hello "+username+", ");
    }

    // -----------------------------------------------------
    // Navigation Button Counts
    // -----------------------------------------------------

    private void summary() throws JSONException {
        // The search history is stored as a JSON array and its length is shown; the track list is
        // a JSON object, and the length of its "kryxtrack" array is shown. An empty string shows
        // 0; for example, a history holding two objects shows 2.
        TextView searchcount = findViewById(R.id.textViewSummaySearchData);
        TextView trackcount = findViewById(R.id.textViewSummaryTrackData);
        String displaysearch = SharedPrefManager.getInstance(getApplicationContext()).getSearchHistory();
        if(displaysearch.contentEquals("")){
            searchcount.setText("0");
        } else {
            //display search history

            JSONArray array = new JSONArray(displaysearch);
            searchcount.setText(array.length()+"");
        }
        String tracklist = SharedPrefManager.getInstance(getApplicationContext()).getTrackItem();
        if(tracklist.contentEquals("")){
            trackcount.setText("0");
        } else {
            //display tracking list
            JSONObject object = new JSONObject(tracklist);
            // A track list without the "kryxtrack" key throws JSONException here, and both callers
            // turn that into a RuntimeException.
            JSONArray array = object.getJSONArray("kryxtrack");
            trackcount.setText(array.length()+"");
        }
    }

    // -----------------------------------------------------
    // Get Recommended List
    // -----------------------------------------------------

    private class DownloadRecommendImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Downloads one image off the main thread and sets it on the given ImageView when done.
         * Any exception on the first URL, including a malformed one, leads to a second try with
         * the shared no-image URL. If that also fails with an I/O error, the result is null and
         * the view is left empty.
         */
        ImageView bmImage;
        int temppos;
        String noimageurl = "https://media.example/myimages/noproductimage.jpg";

        public DownloadRecommendImageTask(ImageView bmImage,int temppos) {
            this.bmImage = bmImage;
            this.temppos = temppos;
        }

        /**
         * Runs on a background executor, where network access is allowed.
         * BitmapFactory.decodeStream returns null instead of throwing when the bytes are not an
         * image, so in that case null comes back without trying the fallback URL.
         */
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException exception) {
                }
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread after doInBackground, which is why the view can be changed here.
         * Until this runs, the view has no bitmap.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Builds one card from the stored recommendations JSON array and adds it to the recommendation
     * container; empty storage adds nothing. An entry is shown only while its end time lies in the
     * future, and entries that have ended are removed from storage as the loop reaches them.
     */
    private void recommendations() throws JSONException, ExecutionException, InterruptedException {
        String displayrecommend = SharedPrefManager.getInstance(getApplicationContext()).getRecommendations();
        if(displayrecommend.contentEquals("")){
            //do nothing and exit
        } else {
            //display recommendations
            LinearLayout linear = findViewById(R.id.LinearLayoutRecommend);
        // ...FOR TABLE INSIDE PARENT LINEAR LAYOUT...
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // convertdp turns dp into pixels for the current screen density, while the plain 10s
            // used in the row margins below are raw pixels.
            layoutParams.setMargins(0, convertdp(30),0, 0);
            layoutParams.weight = 1;
        // ...FOR TABLE ROWS...
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            TableRow.LayoutParams textspace = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 10, 0, 10);
            textspace.setMargins(0, convertdp(30), 0, convertdp(0));
            TableRow.LayoutParams paramimg = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            paramimg.setMargins(0, 10, 0, 10);
            // Images get a fixed 200 dp height, for example 400 px at density 2.0.
            paramimg.height = convertdp(200);
            // A malformed array, or an entry without RecommendEnd or RecommendPrice, throws before
            // linear.addView runs, so then no recommendation card appears at all.
            JSONArray array = new JSONArray(displayrecommend);
            // The card is a TableLayout built in code, and each block of information is a TableRow
            // added to it in display order.
            TableLayout table = new TableLayout(getApplicationContext());
            table.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            table.setPadding( convertdp(20), convertdp(30), convertdp(20), convertdp(30));
            table.setLayoutParams(layoutParams);
            // Marks whether the card title exists: 1 until the first live entry adds
            // "Recommendations", then 2. If every entry has ended, the card is still added, but
            // empty and without a title.
            int recommendrunning = 1;
            for (int i = 0; i < array.length(); i++) {
                //add item to list
                JSONObject object = array.getJSONObject(i);
                long endtimestamp = object.getLong("RecommendEnd");
                // RecommendEnd is in seconds and is scaled to milliseconds to compare with the
                // clock. For example, 2,000 s becomes 2,000,000 ms, and the entry is shown only
                // while the current time is below that.
                endtimestamp = endtimestamp * 1000L;
                Calendar now = Calendar.getInstance();
                long timeRightNow = now.getTimeInMillis();
                if(timeRightNow < endtimestamp){
                    if(recommendrunning == 1) {
                        //initial text title
                        TextView nameView = new TextView(this);
                        nameView.setLayoutParams(params);
                        nameView.setText("Recommendations");
                        nameView.setTextSize(18);
                        nameView.setTypeface(null, Typeface.BOLD);
                        nameView.setTextColor(Color.BLACK);
                        table.addView(nameView);
                        recommendrunning = 2;
                    }
        // ...pull json from recommendation to be displayed
                    String tempimage = object.optString("RecommendImage",""); //image url / path
                    String tempshop = object.optString("RecommendShop",""); //shop name
                    String temptext = object.optString("RecommendText",""); //additional text
                    String contents1 = object.optString("RecommendContents1",""); //additional contents
                    String contents2 = object.optString("RecommendContents2",""); //additional contents
                    // Optional contents carry their own trailing newline and stay empty when
                    // absent, so the share text and the row checks below can use them as they are.
                    String tempcontents1 = !contents1.contentEquals("") ? contents1 + "\n" : "";
                    String tempcontents2 = !contents2.contentEquals("") ? contents2 + "\n" : "";
                    // getDouble makes RecommendPrice required for every entry, including entries
                    // whose type is not Product, where the price is neither shown nor shared.
                    float tempprice = (float) object.getDouble("RecommendPrice"); //price
                    String temptype = object.optString("RecommendType",""); //type
                    String tempitemurl = object.optString("RecommendUrl",""); //itemurl
                    String tempitemshortlink = object.optString("RecommendShortLink",""); //short link
        // ...create table rows to add the contents...
       // ...Image...
                    TableRow nameRow = new TableRow(this);
                    ImageView productimage = new ImageView(this);
                    productimage.setLayoutParams(paramimg);
                    // Any path containing "http" is fetched remotely. Anything else is read as a
                    // file name inside the app's external Pictures folder, and the bundled
                    // no-image drawable is used when that file is missing.
                    if(tempimage.contains("http")){
                        // The remote image loads without blocking and appears when the download
                        // ends.
                        new DownloadRecommendImageTask(productimage,i).execute(tempimage+"");
                    } else {
                        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File file = new File(dir, tempimage);
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                        if (file.exists()) {
                            String path = file.getAbsolutePath();
                            // decodeFile returns null for a file that is not a readable image,
                            // which leaves the view blank.
                            bmp = BitmapFactory.decodeFile(path);
                        }
                        productimage.setImageBitmap(bmp);
                    }
                    nameRow.addView(productimage);
        // ...Shopping Platform...
                    TableRow shopRow = new TableRow(this);
                    TextView shopView = new TextView(this);
                    shopView.setLayoutParams(params);
                    shopView.setText("Shopping Platform : "+tempshop);
                    shopView.setTextSize(18);
                    shopView.setTextColor(Color.BLACK);
                    shopRow.addView(shopView);
        // ...Text...
                    TableRow textRow = new TableRow(this);
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(params);
                    textView.setText(temptext);
                    textView.setTextSize(18);
                    textView.setTypeface(null, Typeface.BOLD_ITALIC);
                    textView.setTextColor(Color.BLACK);
                    textRow.addView(textView);
        // ...Content 1...
                    TableRow content1Row = new TableRow(this);
                    TextView content1View = new TextView(this);
                    content1View.setLayoutParams(params);
                    content1View.setText(tempcontents1);
                    content1View.setTextSize(18);
                    content1View.setTextColor(Color.BLACK);
                    content1Row.addView(content1View);
        // ...Content 2...
                    TableRow content2Row = new TableRow(this);
                    TextView content2View = new TextView(this);
                    content2View.setLayoutParams(params);
                    content2View.setText(tempcontents2);
                    content2View.setTextSize(18);
                    content2View.setTextColor(Color.BLACK);
                    content2Row.addView(content2View);
        // ...Price...
                    TableRow priceRow = new TableRow(this);
                    // Only a Product entry gets price text; for other types this row stays empty
                    // and is never added.
                    if(temptype.contentEquals("Product")) {
                        TextView priceView = new TextView(this);
                        priceView.setLayoutParams(params);
                        priceView.setText("Price : $ " + df.format(tempprice));
                        priceView.setTextSize(18);
                        priceView.setTextColor(Color.BLACK);
                        priceRow.addView(priceView);
                    }
        // ...SPACE...
                    TableRow whitespace = new TableRow(this);
                    TextView spaceView = new TextView(this);
                    spaceView.setLayoutParams(textspace);
                    spaceView.setGravity(Gravity.CENTER_HORIZONTAL);
                    whitespace.addView(spaceView);
        // ...add components to table - with spacing...
                    TableRow Imagerow = new TableRow(getApplicationContext());
                    Imagerow.setLayoutParams(params);
                    LinearLayout imagecontainer = new LinearLayout(getApplicationContext());
                    imagecontainer.setOrientation(LinearLayout.HORIZONTAL);
                    // One button of weight 1 in a weight sum of 1 takes all the leftover width of
                    // the row.
                    imagecontainer.setWeightSum(1.0f);
                    imagecontainer.setLayoutParams(params);
                    LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    imgparams.weight = 1.0f;
                    imgparams.width = convertdp(60);
                    imgparams.height = convertdp(60);
                    ImageButton shareit = new ImageButton(this);
                    shareit.setBackgroundColor(Color.WHITE);
                    shareit.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                    shareit.setLayoutParams(imgparams);
                    shareit.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The share text is built from the values captured for this entry. A Product
                    // adds its two-decimal price, any other type adds its optional contents, and
                    // both end with the short link.
                    shareit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //share product
                            final Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            if(temptype.contentEquals("Product")){
                                intent.putExtra(Intent.EXTRA_TEXT, "Check out this item :\n\n" + tempshop + "\n" + temptext + "\n\nNow Price : $ "+df.format(tempprice)+"\n\n" + Uri.parse(tempitemshortlink));
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, "Check this out :\n\n" + tempshop + "\n" + temptext + "\n" + tempcontents1 + tempcontents2 + "\n" + Uri.parse(tempitemshortlink));
                            }
                            try {
                                // There is no bitmap while the image loads or after the download
                                // returned null; the text is then shared alone.
                                Bitmap image = productimage.getDrawable() instanceof BitmapDrawable
                                        ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                if (image != null) {
                                    // Every share overwrites this same file. getUriForFile needs a
                                    // FileProvider declared with the authority
                                    // "<package>.provider" whose paths include this folder;
                                    // otherwise it throws IllegalArgumentException.
                                    File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg");
                                    FileOutputStream stream = new FileOutputStream(cachePath);
                                    // JPEG at quality 80 out of 100 keeps the file small at the
                                    // cost of some detail.
                                    image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    stream.close();
                                    Uri contentUri = FileProvider.getUriForFile(MyDashboard.this, getPackageName() + ".provider", cachePath);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                }
                            } catch (IOException e) {
                            }
                            intent.setType(intent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                            // Lets the receiving app read the content URI; without this grant it
                            // could not open the shared file.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // createChooser shows the app picker every time, even if the user has
                            // set a default share target.
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                    });
                    imagecontainer.addView(shareit);
                    Imagerow.addView(imagecontainer);
        // ...end components - with spacing...
        // ...add components to table...
                    table.addView(whitespace);
                    table.addView(nameRow); //add image
                    table.addView(Imagerow); //share product with button inside
                    table.addView(shopRow); //add shopping platform
                    table.addView(textRow); //add text
                    if(!tempcontents1.contentEquals("")) {
                        table.addView(content1Row);
                    }
                    if(!tempcontents2.contentEquals("")) {
                        table.addView(content2Row);
                    }
                    if(temptype.contentEquals("Product")) {
                        table.addView(priceRow);
                    }
                    // ...components added to table
                    //create button to bottom of row
                    TableRow buttonRow = new TableRow(getApplicationContext());
                    Button purchasebutton = new Button(getApplicationContext());
                    purchasebutton.setLayoutParams(params);
                    ViewCompat.setBackgroundTintList(purchasebutton, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                    // Product entries get "Buy Now" and every other type gets "View Now"; both
                    // open the same RecommendUrl.
                    if(temptype.contentEquals("Product")){
                        purchasebutton.setText("Buy Now");
                    } else {
                        purchasebutton.setText("View Now");
                    }
                    purchasebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //go to webpage to view item, when there is one
                            String url = tempitemurl;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            // An empty RecommendUrl makes the button do nothing; any other value
                            // is opened with ACTION_VIEW.
                            if (!url.isEmpty()) {
                                startActivity(i);
                            }
                        }
                    });
                    buttonRow.addView(purchasebutton); //add button
                    table.addView(buttonRow); //add button to bottom of row
                } else {
                    //if recommendation has ended, then remove from shared preference recommendation group
                    SharedPrefManager.getInstance(getApplicationContext()).removeRecommendations(object.toString());
                }
            }
            // The card is attached only after the loop finishes, so an exception inside the loop
            // leaves the screen without it.
            linear.addView(table);
        }
    }

    // -----------------------------------------------------
    // Get Trending List
    // -----------------------------------------------------

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Same download-with-fallback behaviour as the recommendation task, used by the trending
         * card.
         */
        ImageView bmImage;
        int temppos;
        String noimageurl = "https://media.example/myimages/noproductimage.jpg";

        public DownloadImageTask(ImageView bmImage,int temppos) {
            this.bmImage = bmImage;
            this.temppos = temppos;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException exception) {
                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Builds the trending card from the stored trending JSON array: a fixed "Now Trending" title,
     * then either one "No Products Trending Yet" row for an empty array, or one block per entry.
     * Entries whose shop matches one of four hotel platform names use the hotel layout and all
     * others use the product layout. Each block's click handlers capture that entry's own values
     * and JSON object.
     */
    private void trending() throws JSONException, ExecutionException, InterruptedException {
        String displaytrending = SharedPrefManager.getInstance(getApplicationContext()).getTrending();
        if (displaytrending.contentEquals("")) {
            //do nothing and exit
        } else {
            //display trending
            LinearLayout linear = findViewById(R.id.LinearLayoutTrending);
            // ...FOR TABLE INSIDE PARENT LINEAR LAYOUT...
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMargins(0, convertdp(30),0,0);
            layoutParams.weight = 1;
            // ...FOR TABLE ROWS...
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            TableRow.LayoutParams textspace = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 10 , 0, 10);
            textspace.setMargins(0, convertdp(30), 0, convertdp(0));
            TableRow.LayoutParams paramimg = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            paramimg.setMargins(0, 10, 0, 10);
            paramimg.height = convertdp(200);
            TableLayout table = new TableLayout(getApplicationContext());
            table.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            table.setPadding( convertdp(20), convertdp(30), convertdp(20), convertdp(30));
            table.setLayoutParams(layoutParams);
            // ...title of the trending table
            TextView nameView = new TextView(this);
            nameView.setLayoutParams(params);
            nameView.setText("Now Trending");
            nameView.setTextSize(18);
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setTextColor(Color.BLACK);
            table.addView(nameView);
            // Parsing happens after the title is added, but a malformed string still throws before
            // linear.addView, so neither the title nor any row appears.
            JSONArray array = new JSONArray(displaytrending);
            if (array.length() == 0) {
                //no trending items
                TableRow summaryRow = new TableRow(this);
                TextView summaryView = new TextView(this);
                summaryView.setLayoutParams(params);
                summaryView.setText("No Products Trending Yet");
                summaryView.setTextSize(18);
                summaryView.setTextColor(Color.BLACK);
                summaryRow.addView(summaryView);
                // add the rows to the table
                table.addView(summaryRow);
            } else {
                for (int i = 0; i < array.length(); i++) {
                    //add item to list
                    JSONObject object = array.getJSONObject(i);
                    String tempshop = object.getString("shop");
                    // The match is exact and case-sensitive, so a shop name that differs only in
                    // letter case gets the product layout.
                    if (tempshop.contentEquals("Agoda") || tempshop.contentEquals("Booking") || tempshop.contentEquals("Trip") || tempshop.contentEquals("Expedia")) {
        // ...hotel will be displayed differently from products, so display differently
                        // ...pull json from trending to be all be displayed
                        String tempimage = object.getString("image"); //image
                        // Every key in this block is read with get*, so a missing one throws
                        // JSONException and stops the whole card from being added.
                        String tempname = object.getString("name"); //name
                        String tempunit = object.getString("hotelunit"); //unit
                        float tempprice = (float) object.getDouble("price"); //price
                        String temphotelreview = object.getString("hotelreview"); //review
                        String temphoteladdress = object.getString("hoteladdress"); //address
                        int tempitemid = object.getInt("itemid"); //itemid
                        int tempid = object.getInt("id"); //id
                        String tempitemurl = object.getString("itemurl"); //itemurl
                        String tempitemshortlink = object.getString("hotelshortlink"); //short link
        // ...create table rows to add the contents...
                        //icon generate
                        TableRow nameRow = new TableRow(this);
                        ImageView productimage = new ImageView(this);
                        productimage.setLayoutParams(paramimg);
                        // A relative "pimages/" path gets the media host added in front; like a full
                        // http URL below, it loads without blocking.
                        if (tempimage.contains("pimages/")) {
                            new DownloadImageTask(productimage, i).execute("https://media.example/" + tempimage);
                        } else if (tempimage.contains("http")) {
                            new DownloadImageTask(productimage, i).execute(tempimage + "");
                        } else {
                            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File file = new File(dir, tempimage);
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                            if (file.exists()) {
                                String path = file.getAbsolutePath();
                                bmp = BitmapFactory.decodeFile(path);
                            }
                            productimage.setImageBitmap(bmp);
                        }
                        nameRow.addView(productimage);
        // ...Shopping Platform...
                        TableRow shopRow = new TableRow(this);
                        TextView shopView = new TextView(this);
                        shopView.setLayoutParams(params);
                        shopView.setText("Platform : " + tempshop);
                        shopView.setTextSize(18);
                        shopView.setTextColor(Color.BLACK);
                        shopRow.addView(shopView);
        // ...Name...
                        TableRow nameHotelRow = new TableRow(this);
                        TextView nameHotelView = new TextView(this);
                        nameHotelView.setLayoutParams(params);
                        nameHotelView.setText("Hotel : " + tempname);
                        nameHotelView.setTextSize(18);
                        nameHotelView.setTextColor(Color.BLACK);
                        nameHotelRow.addView(nameHotelView);
        // ...Price...
                        TableRow priceHotelRow = new TableRow(this);
                        TextView priceHotelView = new TextView(this);
                        priceHotelView.setLayoutParams(params);
                        priceHotelView.setText("Price : $ " + df.format(tempprice));
                        priceHotelView.setTextSize(18);
                        priceHotelView.setTextColor(Color.BLACK);
                        priceHotelView.setTypeface(null, Typeface.BOLD_ITALIC);
                        priceHotelRow.addView(priceHotelView);
        // ...SPACE...
                        TableRow whitespace = new TableRow(this);
                        TextView spaceView = new TextView(this);
                        spaceView.setLayoutParams(textspace);
                        spaceView.setGravity(Gravity.CENTER_HORIZONTAL);
                        whitespace.addView(spaceView);
        // ...add components to table - with spacing...
                        TableRow Imagerow = new TableRow(getApplicationContext());
                        Imagerow.setLayoutParams(params);
                        LinearLayout imagecontainer = new LinearLayout(getApplicationContext());
                        imagecontainer.setOrientation(LinearLayout.HORIZONTAL);
                        // Three buttons of weight 1 in a weight sum of 3 each take a third of the
                        // leftover width.
                        imagecontainer.setWeightSum(3.0f);
                        imagecontainer.setLayoutParams(params);
                        LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        imgparams.weight = 1.0f;
                        imgparams.width = convertdp(60);
                        imgparams.height = convertdp(60);
                        ImageButton shareit = new ImageButton(this);
                        shareit.setBackgroundColor(Color.WHITE);
                        shareit.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        shareit.setLayoutParams(imgparams);
                        shareit.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        shareit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //share hotel
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                // Hotel sharing uses the hotel short link and price, and writes
                                // the image as a PNG under its own file name.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this Hotel :\n\nPlatform : " + tempshop + "\n\n" + tempname + "\n\n\n\nNow Price : $ " + df.format(tempprice) + "\n\n" + Uri.parse(tempitemshortlink));
                                try {
                                    Bitmap image = productimage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                    if (image != null) {
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.png");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        // For PNG, Bitmap.compress ignores the quality argument,
                                        // so the file is lossless whatever value is passed.
                                        image.compress(Bitmap.CompressFormat.PNG, 80, stream);
                                        stream.close();
                                        Uri contentUri = FileProvider.getUriForFile(MyDashboard.this, getPackageName() + ".provider", cachePath);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    }
                                } catch (IOException e) {
                                }
                                shareIntent.setType(shareIntent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(shareIntent, "Share via"));
                            }
                        });
                        ImageButton trend = new ImageButton(this);
                        trend.setBackgroundColor(Color.WHITE);
                        trend.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        trend.setLayoutParams(imgparams);
                        trend.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //view price trend graph
                                Intent intent = new Intent(getApplicationContext(), PriceTrend.class);
                                // The entry's whole JSON goes to PriceTrend as the "trenditem"
                                // extra, so that screen gets every field, not only the ones shown
                                // here.
                                intent.putExtra("trenditem", object.toString());
                                Toast.makeText(getApplicationContext(), "Viewing Price Trend : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });
                        ImageButton track = new ImageButton(this);
                        track.setBackgroundColor(Color.WHITE);
                        track.setImageDrawable(getResources().getDrawable(R.drawable.trackpricing));
                        track.setLayoutParams(imgparams);
                        track.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        track.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // if not tracking yet, add to tracking list
                                try {
                                    Bitmap image = productimage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                    // setTrackItem decides whether the entry is new: true leads to
                                    // a toast and a notification, false to an "already tracking"
                                    // toast. The image passed is whatever bitmap the view holds
                                    // now, or null if it has not loaded yet. Any exception is
                                    // ignored, and the click then shows nothing.
                                    boolean status = SharedPrefManager.getInstance(getApplicationContext()).setTrackItem(object.toString(), image);
                                    if (status) {
                                        //notify new tracking entry
                                        Toast.makeText(MyDashboard.this, "New Tracking Hotel : \n" + tempname, Toast.LENGTH_SHORT).show();
                                        // The notification id is the entry's itemid, so tracking
                                        // another entry with the same itemid replaces the earlier
                                        // notification.
                                        createkryxnotification(object.toString(), image);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Already Tracking Hotel...", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException | ParseException | ExecutionException | InterruptedException | IOException e) {
                                    ;
                                }
                            }
                        });
                        imagecontainer.addView(shareit);
                        imagecontainer.addView(trend);
                        imagecontainer.addView(track);
                        Imagerow.addView(imagecontainer);
        // ...end components - with spacing...
        // ...add components to table...
                        table.addView(whitespace);
                        table.addView(nameRow); //add image
                        table.addView(shopRow); //add shopping platform
                        table.addView(nameHotelRow); //add name
                        // Optional hotel rows are added only when their text is non-empty, in the
                        // order unit, address, review.
                        if (!tempunit.contentEquals("")) {
                            TableRow unitRow = new TableRow(getApplicationContext());
                            TextView unitView = new TextView(getApplicationContext());
                            unitView.setLayoutParams(params);
                            unitView.setText("Details : " + tempunit);
                            unitView.setTextSize(18);
                            unitView.setTextColor(Color.BLACK);
                            unitRow.addView(unitView);
                            table.addView(unitRow); //add unit
                        }
                        if (!temphoteladdress.contentEquals("")) {
                            TableRow addressRow = new TableRow(getApplicationContext());
                            TextView addressView = new TextView(getApplicationContext());
                            addressView.setLayoutParams(params);
                            addressView.setText("Location : " + temphoteladdress);
                            addressView.setTextSize(18);
                            addressView.setTextColor(Color.BLACK);
                            addressRow.addView(addressView);
                            table.addView(addressRow); //add address
                        }
                        if (!temphotelreview.contentEquals("")) {
                            TableRow reviewRow = new TableRow(getApplicationContext());
                            TextView reviewView = new TextView(getApplicationContext());
                            reviewView.setLayoutParams(params);
                            reviewView.setText("Review : " + temphotelreview);
                            reviewView.setTextSize(18);
                            reviewView.setTextColor(Color.BLACK);
                            reviewRow.addView(reviewView);
                            table.addView(reviewRow); //add review
                        }
                        // ...components added to table
                        //create button to bottom of row
                        TableRow buttonRow = new TableRow(getApplicationContext());
                        Button purchasebutton = new Button(getApplicationContext());
                        purchasebutton.setLayoutParams(params);
                        ViewCompat.setBackgroundTintList(purchasebutton, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                        purchasebutton.setText("Search Dates");
                        purchasebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // search hotel dates
                                Intent intent = new Intent(getApplicationContext(), SearchHotel.class);
                                // The hotel name goes in the "searchterm" extra, giving the hotel
                                // search screen a term to start from.
                                intent.putExtra("searchterm", tempname);
                                startActivity(intent);
                            }
                        });
                        buttonRow.addView(purchasebutton); //add button
                        table.addView(buttonRow); //add button to bottom of row

                    } else {
        // ...products will be displayed out below
                        // ...pull json from trending to be all be displayed
                        String tempimage = object.getString("image"); //image
                        String tempname = object.getString("name"); //name
                        float tempprice = (float) object.getDouble("price"); //price
                        // itemdeal is the only optional key in the product layout; every other key
                        // is read with get* and must be present.
                        String tempitemdeal = object.optString("itemdeal", ""); //itemdeal
                        int tempitemid = object.getInt("itemid"); //itemid
                        int tempid = object.getInt("id"); //id
                        String tempbrand = object.getString("brand"); //brand
                        int tempstock = object.getInt("stock"); //stock
                        int tempsold = object.getInt("sold"); //sold
                        double temporiginalprice = object.getDouble("originalprice"); //originalprice
                        int tempshopid = object.getInt("shopid"); //shopid
                        String tempshoplocation = object.getString("shoplocation"); //shoplocation
                        String tempitemurl = object.getString("itemurl"); //itemurl
                        String tempitemshortlink = object.getString("itemshortlink"); //short link
        // ...create table rows to add the contents...
                        //icon generate
                        TableRow nameRow = new TableRow(this);
                        ImageView productimage = new ImageView(this);
                        productimage.setLayoutParams(paramimg);
                        // The "pimages/" check comes before the "http" check, so any path
                        // containing "pimages/" gets the fixed media host put in front; for
                        // example "pimages/a.jpg" becomes that host followed by "pimages/a.jpg".
                        if (tempimage.contains("pimages/")) {
                            new DownloadImageTask(productimage, i).execute("https://media.example/" + tempimage);
                        } else if (tempimage.contains("http")) {
                            // As in the hotel branch, a product http image loads without blocking
                            // and appears when the download ends.
                            new DownloadImageTask(productimage, i).execute(tempimage + "");
                        } else {
                            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File file = new File(dir, tempimage);
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                            if (file.exists()) {
                                String path = file.getAbsolutePath();
                                bmp = BitmapFactory.decodeFile(path);
                            }
                            productimage.setImageBitmap(bmp);
                        }
                        nameRow.addView(productimage);
        // ...Shopping Platform...
                        TableRow shopRow = new TableRow(this);
                        TextView shopView = new TextView(this);
                        shopView.setLayoutParams(params);
                        shopView.setText("Shopping Platform : " + tempshop);
                        shopView.setTextSize(18);
                        shopView.setTextColor(Color.BLACK);
                        shopRow.addView(shopView);
        // ...Name...
                        TableRow nameHotelRow = new TableRow(this);
                        TextView nameHotelView = new TextView(this);
                        nameHotelView.setLayoutParams(params);
                        nameHotelView.setText("Item Name : " + tempname);
                        nameHotelView.setTextSize(18);
                        nameHotelView.setTextColor(Color.BLACK);
                        nameHotelRow.addView(nameHotelView);
        // ...Price...
                        TableRow priceHotelRow = new TableRow(this);
                        TextView priceHotelView = new TextView(this);
                        priceHotelView.setLayoutParams(params);
                        priceHotelView.setText("Price : $ " + df.format(tempprice));
                        priceHotelView.setTextSize(18);
                        priceHotelView.setTextColor(Color.BLACK);
                        priceHotelView.setTypeface(null, Typeface.BOLD_ITALIC);
                        priceHotelRow.addView(priceHotelView);
        // ...SPACE...
                        TableRow whitespace = new TableRow(this);
                        TextView spaceView = new TextView(this);
                        spaceView.setLayoutParams(textspace);
                        spaceView.setGravity(Gravity.CENTER_HORIZONTAL);
                        whitespace.addView(spaceView);
        // ...add components to table - with spacing...
                        TableRow Imagerow = new TableRow(getApplicationContext());
                        Imagerow.setLayoutParams(params);
                        LinearLayout imagecontainer = new LinearLayout(getApplicationContext());
                        imagecontainer.setOrientation(LinearLayout.HORIZONTAL);
                        imagecontainer.setWeightSum(3.0f);
                        imagecontainer.setLayoutParams(params);
                        LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        imgparams.weight = 1.0f;
                        imgparams.width = convertdp(60);
                        imgparams.height = convertdp(60);
                        ImageButton shareit = new ImageButton(this);
                        shareit.setBackgroundColor(Color.WHITE);
                        shareit.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        shareit.setLayoutParams(imgparams);
                        shareit.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        shareit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //share product
                                final Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, "Check out this item :\n\n" + tempshop + "\n" + tempname + "\n\nNow Price : $ " + df.format(tempprice) + "\n\n" + Uri.parse(tempitemshortlink));
                                try {
                                    Bitmap image = productimage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                    if (image != null) {
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.png");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        image.compress(Bitmap.CompressFormat.PNG, 80, stream);
                                        stream.close();
                                        Uri contentUri = FileProvider.getUriForFile(MyDashboard.this, getPackageName() + ".provider", cachePath);
                                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    }
                                } catch (IOException e) {
                                }
                                intent.setType(intent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, "Share via"));
                            }
                        });
                        ImageButton trend = new ImageButton(this);
                        trend.setBackgroundColor(Color.WHITE);
                        trend.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        trend.setLayoutParams(imgparams);
                        trend.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //view price trend graph
                                Intent intent = new Intent(getApplicationContext(), PriceTrend.class);
                                intent.putExtra("trenditem", object.toString());
                                Toast.makeText(getApplicationContext(), "Viewing Price Trend Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });
                        ImageButton track = new ImageButton(this);
                        track.setBackgroundColor(Color.WHITE);
                        track.setImageDrawable(getResources().getDrawable(R.drawable.trackpricing));
                        track.setLayoutParams(imgparams);
                        track.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        track.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // if not tracking yet, add to tracking list
                                try {
                                    Bitmap image = productimage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                    boolean status = SharedPrefManager.getInstance(getApplicationContext()).setTrackItem(object.toString(), image);
                                    if (status) {
                                        //notify new tracking entry
                                        Toast.makeText(MyDashboard.this, "New Tracking Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                        createkryxnotification(object.toString(), image);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Already Tracking Item...", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException | ParseException | InterruptedException | ExecutionException | IOException e) {
                                    ;
                                }
                            }
                        });
                        imagecontainer.addView(shareit);
                        imagecontainer.addView(trend);
                        imagecontainer.addView(track);
                        Imagerow.addView(imagecontainer);
        // ...end components - with spacing...
        // ...add components to table...
                        table.addView(whitespace);
                        // Product rows go in this order: spacer, image, buttons, platform, name,
                        // then stock and sold when above zero, location when non-empty, price,
                        // deal when non-empty, and the buy button.
                        table.addView(nameRow); //add image
                        table.addView(Imagerow); //share product with button inside
                        table.addView(shopRow); //add shopping platform
                        table.addView(nameHotelRow); //add name
                        //add stocks left
                        if (tempstock > 0) {
                            TableRow stockRow = new TableRow(getApplicationContext());
                            TextView stockView = new TextView(getApplicationContext());
                            stockView.setLayoutParams(params);
                            stockView.setText("Stock Quantity : " + tempstock);
                            stockView.setTextSize(18);
                            stockView.setTextColor(Color.BLACK);
                            stockRow.addView(stockView);
                            table.addView(stockRow); //add stocks
                        }
                        //add quantity sold
                        if (tempsold > 0) {
                            TableRow soldRow = new TableRow(getApplicationContext());
                            TextView soldView = new TextView(getApplicationContext());
                            soldView.setLayoutParams(params);
                            soldView.setText("No. of Items Sold : " + tempsold);
                            soldView.setTextSize(18);
                            soldView.setTextColor(Color.BLACK);
                            soldRow.addView(soldView);
                            table.addView(soldRow); //add sold
                        }
                        //add shop location
                        if (!tempshoplocation.contentEquals("")) {
                            TableRow shoplocationRow = new TableRow(getApplicationContext());
                            TextView shoplocationView = new TextView(getApplicationContext());
                            shoplocationView.setLayoutParams(params);
                            shoplocationView.setText("Selling From : " + tempshoplocation);
                            shoplocationView.setTextSize(18);
                            shoplocationView.setTextColor(Color.BLACK);
                            shoplocationRow.addView(shoplocationView);
                            table.addView(shoplocationRow); //add shoplocation
                        }
                        table.addView(priceHotelRow); //add price
                        // ...components added to table
                        //add item deal
                        if (!tempitemdeal.contentEquals("")) {
                            TableRow dealRow = new TableRow(getApplicationContext());
                            TextView dealView = new TextView(getApplicationContext());
                            dealView.setLayoutParams(params);
                            dealView.setText("Deal : " + tempitemdeal);
                            dealView.setTextSize(18);
                            dealView.setTextColor(Color.BLACK);
                            dealRow.addView(dealView);
                            table.addView(dealRow); //add deal
                        }
                        //create button to bottom of row
                        TableRow buttonRow = new TableRow(getApplicationContext());
                        Button purchasebutton = new Button(getApplicationContext());
                        purchasebutton.setLayoutParams(params);
                        ViewCompat.setBackgroundTintList(purchasebutton, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                        purchasebutton.setText("Buy Now");
                        purchasebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //go to webpage to purchase item
                                String url = tempitemurl;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                // The item URL is opened with ACTION_VIEW as it is, with no empty
                                // check before startActivity.
                                startActivity(i);
                            }
                        });
                        buttonRow.addView(purchasebutton); //add button
                        table.addView(buttonRow); //add button to bottom of row

                    }
                }
            }
            linear.addView(table);
        }
    }

    // -----------------------------------------------------
    // Convert DP to Pixel
    // -----------------------------------------------------
    private int convertdp(int originaldp) {
        // Multiplies by the display density and truncates toward zero. For example, 30 dp at
        // density 2.0 gives 60, and 30 dp at 2.625 gives 78.75, returned as 78.
        float density = getResources().getDisplayMetrics().density;
        return (int) (originaldp*density);
    }

    /**
     * Reads name, shop, image, price and itemid from the entry JSON in that order. A missing key
     * stops the reading there and keeps the values read so far, so a failure before itemid leaves
     * it at 0, and the notification then uses id 0 and request code 0.
     */
    private void createkryxnotification(String responseitem, Bitmap image) throws JSONException, ParseException {
        String productname = "";
        String productshop = "";
        String productimage = "";
        float productprice = 0;
        int productitemid = 0;
        int alarmtimeindex = 0;
        JSONArray jsonarray = new JSONArray();
        try {
            JSONObject jresponseitem = new JSONObject(responseitem);
            productname = jresponseitem.getString("name");
            productshop = jresponseitem.getString("shop");
            productimage = jresponseitem.getString("image");
            productprice = (float) jresponseitem.getDouble("price");
            productitemid = jresponseitem.getInt("itemid");
        } catch (JSONException e) {
            // keep the values read before the failure
        }

// ...top text
        String summarymessage = "Tracked Item Details";
        // three lines for display
        String line1 = "Item : " + productname ;
        String line2 = "Shop : " + productshop ;
        String line3 = "Price : $ " + df.format(productprice) ;
        Integer productpushcode = productitemid + 1000000;
        Intent intent = new Intent(getApplicationContext(), DisplayUpdateActivity.class);
        intent.putExtra("displayitem",responseitem);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A new action on every call makes this intent differ from earlier ones, so each
        // notification gets its own PendingIntent. The request code, the itemid, would otherwise
        // match an earlier intent for the same item and reuse it.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = null;
        // From Android 12, every PendingIntent must state whether it is mutable, and creating one
        // without that flag throws, so FLAG_IMMUTABLE is added on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Use FLAG_IMMUTABLE for Android 12 and higher
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), productitemid, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Use FLAG_UPDATE_CURRENT for older versions
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), productitemid, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
            // The collapsed notification shows fixed text; expanding it shows the custom layout
            // with the image and the three detail lines. Tapping it opens DisplayUpdateActivity
            // with the entry JSON, and the notification then closes.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Item Tracking Added")
                .setContentText("Expand to view more Details")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomBigContentView(remoteView(summarymessage,line1+"\n"+line2+"\n"+line3, image))
                .setLargeIcon(image)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(summarymessage);
        style.addLine(line1);
        style.addLine(line2);
        style.addLine(line3);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // notificationId is a unique int for each notification that you must define
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(productitemid, builder.build());
        }
    }

    /**
     * Fills the custom expanded notification layout with the tracked image, the app icon, the
     * title line and the multi-line text.
     */
    private RemoteViews remoteView(String titleline, String textline, Bitmap imageline) {
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notificationlayout);
        remoteView.setImageViewBitmap(R.id.imageViewNotificationImage, imageline);
        remoteView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
        remoteView.setTextViewText(R.id.textViewNotificationTitle, titleline);
        remoteView.setTextViewText(R.id.textViewNotificationContents, textline);
        return remoteView;
    }

    // -----------------------------------------------------
    // Common menu
    // -----------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared options menu; returning true lets it be shown.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling goes to MenuActions.menuselect, and its result tells the framework whether
        // the item was handled.
        return MenuActions.menuselect(this, item);
    }

    // -----------------------------------------------------
    // Back Press
    // -----------------------------------------------------

    @Override
    public void onBackPressed() {
    // Require a second back press within 3 seconds to exit when this is the task root
        if(isTaskRoot()){
            // Example: a first press at 10,000 ms compares 0 + 3000 with 10,000, so only the hint
            // shows and 10,000 is stored. A second press at 11,500 sees 13,000 > 11,500 and exits.
            // A press after 13,000 would show the hint again.
            if (back_pressed + 3000 > System.currentTimeMillis()){
                // finish() is followed by the default back handling, and both close this root
                // activity.
                finish();
                super.onBackPressed();
            } else{
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
                }
            back_pressed = System.currentTimeMillis();
        }else {
            // When other activities lie below this one in the task, back works as usual with no
            // confirmation.
            super.onBackPressed();
        }
    }
}
