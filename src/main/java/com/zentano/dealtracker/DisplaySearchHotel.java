/*
 * Shows hotel search results as cards built in code, one card per JSON object in an array. The
 * array comes from the launching intent's "displayitem" extra or, when that is empty, from the
 * search result saved in SharedPrefManager. Each card starts a DownloadImageTask that fills its
 * image view, and the share and track buttons later read whatever bitmap that view holds. Tracking
 * stores the item through SharedPrefManager and, for a new entry, posts a notification whose tap
 * opens DisplayUpdateHotel with the same JSON. With no results at all the screen closes and opens
 * SearchHotel instead.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything under the title is generated per result; only the container LinearLayout comes from
 * the layout resource.
 */
public class DisplaySearchHotel extends AppCompatActivity {
    /**
     * Time of the last back press while this is the task root; it is 0 until the first press, so a
     * first press never exits.
     */
    private long back_pressed;
    /**
     * Both default to empty so the contentEquals checks in onCreate work when an extra is missing;
     * oldobjectstring is only read from the intent here.
     */
    private String objectstring="",oldobjectstring="";
    /**
     * Channel id handed to every notification builder; on Android 8 and above a notification
     * posted to a channel id that does not exist is not shown.
     */
    private final String CHANNEL_ID = "kryxshopping1";
    /**
     * Prices always show two decimals: 12.5 becomes "12.50" and 99 becomes "99.00"; DecimalFormat
     * rounds half-even by default, so 0.125 becomes "0.12".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_search_hotel);
        // Both extras are optional; a missing one leaves its field empty.
        if (getIntent().hasExtra("displayitem")) {
            Bundle extras = getIntent().getExtras();
            objectstring=extras.getString("displayitem");
        }
        if (getIntent().hasExtra("displayolditem")) {
            Bundle extras = getIntent().getExtras();
            oldobjectstring=extras.getString("displayolditem");
        }

        String results="";

        // An item passed in explicitly wins; otherwise the last saved search result is used.
        if (objectstring.contentEquals("")) {
            results = SharedPrefManager.getInstance(this).getSearchResult();
        }else{
            results=objectstring;
        }
        // finish() only marks the activity to close and the method keeps running, so SearchHotel
        // is still started and no card is built.
        if (results.contentEquals("")) {
            finish();
            Intent intent = new Intent(this, SearchHotel.class);
            startActivity(intent);
        }else{
            LinearLayout ln = findViewById(R.id.LinearLayoutSearchHotelDisplay);
            // These margins are raw pixels, unlike the convertdp values used inside the cards.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,2f);
            parms.setMargins(0,10,0,30);

            TextView tv = new TextView(this);
            tv.setLayoutParams(parms);
            tv.setText("Displaying Hotels");
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setTextSize(24);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.BLACK);
            ln.addView(tv);
            // A JSONException from any item ends the loop, so that item and every later one get no
            // card while earlier cards stay.
            try {
                JSONArray jsonarray = new JSONArray(results);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    // getString throws when a key is absent, so each of these keys is required for
                    // the card; an empty value is allowed and only hides the matching optional row
                    // below.
                    String tempimage = jsonobject.getString("image");
                    String tempshop = jsonobject.getString("shop");
                    String tempname = jsonobject.getString("name");
                    String tempunit = jsonobject.getString("hotelunit");
                    // Stored as a float, so a price with many significant digits loses precision
                    // before formatting.
                    float tempprice = (float) jsonobject.getDouble("price");
                    String tempreview = jsonobject.getString("hotelreview");
                    String tempbookingdates = jsonobject.getString("hotelbookingdates");
                    String tempbookingpax = jsonobject.getString("hotelbookingpax");
                    // The results are discarded; these calls only make the item fail with
                    // JSONException when the keys are missing or not numeric.
                    jsonobject.getInt("itemid");
                    jsonobject.getInt("id");
                    jsonobject.getDouble("hotelwasprice");
                    String temphoteladdress = jsonobject.getString("hoteladdress");

                    String tempitemurl=jsonobject.getString("itemurl");

                    String tempitemshortlink = jsonobject.getString("hotelshortlink");

                    // Each result becomes one TableLayout card with a drawable background, 20dp
                    // side padding, 30dp top and bottom padding and 20dp vertical margins from
                    // iparms.
                    TableLayout itemlayout = new TableLayout(this);
                    itemlayout.setBackground(getResources().getDrawable(
                            R.drawable.layout_bg));
                    itemlayout.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                    TableRow.LayoutParams iparms = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1.f);
                    // parms1 is a single object set on many views below; each later setMargins
                    // call also changes the margins of views already given it, so they all end
                    // with the values from the last call.
                    TableRow.LayoutParams parms1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.f);
                    parms1.setMargins(0, 10, 0, 10);

                    TableRow.LayoutParams parms1v = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.f);
                    parms1v.setMargins(0, 10, 0, 10);
                    // The image row is fixed at 200dp tall and fills the width.
                    parms1v.height = convertdp(200);

                    iparms.setMargins(0, convertdp(20), 0, convertdp(20));
                    itemlayout.setLayoutParams(iparms);
                    TableRow trow31 = new TableRow(this);
                    final ImageView productimage = new ImageView(this);
                    productimage.setLayoutParams(parms1v);

                    //Download Image; relative paths are served from the image host
                    if (tempimage.contains("pimages/")) {
                        // With the default AsyncTask executor these downloads run one after
                        // another, so cards further down get their images later.
                        new DisplaySearchHotel.DownloadImageTask(productimage, i).execute("https://images.dealapp.example/" + tempimage);
                    }else{
                        // Any other value is taken as a full URL; a malformed one makes the task
                        // fetch the placeholder image.
                        new DisplaySearchHotel.DownloadImageTask(productimage, i).execute(tempimage);
                    }

                    trow31.addView(productimage);

                    TableRow trow = new TableRow(this);
                    TextView tvterm = new TextView(this);
                    tvterm.setLayoutParams(parms1);
                    tvterm.setText("Platform : " + tempshop);
                    tvterm.setTextSize(18);
                    tvterm.setTextColor(Color.BLACK);
                    trow.addView(tvterm);

                    TableRow trow12 = new TableRow(this);
                    TextView tvsp = new TextView(this);
                    tvsp.setLayoutParams(parms1);
                    tvsp.setText("Hotel : " + tempname);
                    tvsp.setTextSize(18);
                    tvsp.setTextColor(Color.BLACK);
                    trow12.addView(tvsp);

                    TableRow trow14 = new TableRow(this);
                    TextView tvc = new TextView(this);
                    tvc.setLayoutParams(parms1);
                    // A price of 149.5 shows as "Price : $ 149.50".
                    tvc.setText("Price : $ "+df.format(tempprice));
                    tvc.setTextSize(18);
                    tvc.setTextColor(Color.BLACK);
                    tvc.setTypeface(null, Typeface.BOLD);
                    trow14.addView(tvc);

                    TableRow trow151 = new TableRow(this);
                    TextView gg = new TextView(this);
                    gg.setLayoutParams(parms1);
                    gg.setGravity(Gravity.CENTER_HORIZONTAL);
                    trow151.addView(gg);

                    TableRow trow17 = new TableRow(this);
                    LinearLayout lineartracks = new LinearLayout(this);
                    lineartracks.setOrientation(LinearLayout.HORIZONTAL);
                    // A weight sum of 3 with weight 1 on each button splits the row's spare width
                    // evenly among the three buttons, each starting from 60dp square.
                    lineartracks.setWeightSum(3);
                    parms1.setMargins(0, 10, 0, 0);
                    lineartracks.setLayoutParams(parms1);

                    LinearLayout.LayoutParams parms_btn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    parms_btn.weight = 1.0f;
                    parms_btn.width = convertdp(60);
                    parms_btn.height = convertdp(60);

                    ImageButton ibshare = new ImageButton(this);
                    ibshare.setBackgroundColor(Color.WHITE);
                    ibshare.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                    ibshare.setLayoutParams(parms_btn);
                    ibshare.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Share builds a text message and, when a bitmap is loaded, attaches it as a
                    // JPEG.
                    ibshare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String btname = "";
                            String sreview = "";
                            // Optional parts and their blank lines are added only when non-empty,
                            // so an empty review or unit leaves no bare label in the message.
                            if (!tempreview.contentEquals("")) {
                                sreview = "Review : " + tempreview + "\n\n";
                            }
                            if (!tempunit.contentEquals("")) {
                                btname = "Details : " + tempunit + "\n\n";
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // With an empty unit and review the message holds the heading,
                            // platform, name, dates, pax, price and short link, each but the link
                            // followed by a blank line.
                            String temptext = "Check out this Hotel :\n\n" +
                                    "Platform : " + tempshop + "\n\n" +
                                    tempname + "\n\n" +
                                    btname + sreview +
                                    tempbookingdates + "\n\n" +
                                    tempbookingpax + "\n\n" +
                                    "Now Price : $ " + df.format(tempprice) + "\n\n" +
                                    Uri.parse(tempitemshortlink);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, temptext);

                            try {
                                // The image view holds whatever bitmap the download task set. It
                                // is read at click time, not when the card is built; before the
                                // download ends, or when it failed, there is none and the text is
                                // shared alone.
                                Bitmap bmp = productimage.getDrawable() instanceof BitmapDrawable
                                        ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                if (bmp != null) {
                                    // A fixed file name in the app's external pictures directory,
                                    // so each share overwrites the previous image; no storage
                                    // permission is needed for this directory.
                                    File filepath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                            "share_image.jpg");
                                    FileOutputStream fout = new FileOutputStream(filepath);
                                    // JPEG at quality 80 keeps the shared file smaller than a
                                    // lossless copy.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                                    fout.close();
                                    // The authority must match a FileProvider declared under this
                                    // package-based name, or getUriForFile throws.
                                    Uri uri = FileProvider.getUriForFile(DisplaySearchHotel.this,
                                            getPackageName() + ".provider", filepath);
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                }
                            } catch (IOException e) {
                            }
                            sendIntent.setType(sendIntent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                            // Lets the receiving app read the content URI of the image.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
                            startActivity(shareIntent);
                        }
                    });

                    ImageButton iratings = new ImageButton(this);
                    iratings.setBackgroundColor(Color.WHITE);
                    iratings.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                    iratings.setLayoutParams(parms_btn);
                    iratings.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Price trend hands the item to PriceTrend.
                    iratings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DisplaySearchHotel.this, PriceTrend.class);
                            //Pass all data
                            intent.putExtra("trenditem", jsonobject.toString());

                            String temptxt = "Viewing Price Trend : \n" + tempname;
                            Toast.makeText(DisplaySearchHotel.this, temptxt, Toast.LENGTH_SHORT).show();
                            startActivity(intent);
                        }
                    });

                    ImageButton trackpricing = new ImageButton(this);
                    trackpricing.setBackgroundColor(Color.WHITE);
                    trackpricing.setImageDrawable(getResources().getDrawable(R.drawable.trackpricing));
                    trackpricing.setLayoutParams(parms_btn);
                    trackpricing.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    trackpricing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Null while the image is not loaded, or when it failed.
                                Bitmap bitmap = productimage.getDrawable() instanceof BitmapDrawable
                                        ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                // A true result is treated as a newly stored item and false is
                                // reported as already tracked; the bitmap passed may be null.
                                boolean trackingresults = SharedPrefManager.getInstance(DisplaySearchHotel.this).setTrackItem(
                                        jsonobject.toString(), bitmap);
                                if (trackingresults) {
                                    String temptxt = "New Tracking Hotel : \n" + tempname;
                                    Toast.makeText(DisplaySearchHotel.this, temptxt, Toast.LENGTH_SHORT).show();
                                    // The notification is posted only for a new track, so tapping
                                    // track again on the same hotel raises no second one.
                                    createkryxnotification(jsonobject.toString(), bitmap);
                                } else {
                                    String temptxt = "Already Tracking Hotel...";
                                    Toast.makeText(DisplaySearchHotel.this, temptxt, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException | ParseException | ExecutionException | InterruptedException | IOException e) {
                            }
                        }
                    });

                    lineartracks.addView(ibshare);
                    lineartracks.addView(iratings);
                    lineartracks.addView(trackpricing);
                    trow17.addView(lineartracks);

                    TableRow trowimagetext = new TableRow(this);
                    LinearLayout lineartrackstext = new LinearLayout(this);
                    parms1.setMargins(0, 0, 0, 30);
                    lineartrackstext.setOrientation(LinearLayout.HORIZONTAL);
                    lineartrackstext.setWeightSum(3);
                    lineartrackstext.setLayoutParams(parms1);

                    TextView ibsharetext = new TextView(this);
                    ibsharetext.setLayoutParams(parms1);
                    ibsharetext.setText("Share Item");
                    ibsharetext.setTextSize(12);
                    ibsharetext.setTextColor(Color.GRAY);
                    ibsharetext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    TextView iratingstext = new TextView(this);
                    iratingstext.setLayoutParams(parms1);
                    iratingstext.setText("Price Trend");
                    iratingstext.setTextSize(12);
                    iratingstext.setTextColor(Color.GRAY);
                    iratingstext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    TextView trackpricingtext = new TextView(this);
                    trackpricingtext.setLayoutParams(parms1);
                    trackpricingtext.setText("Track Item");
                    trackpricingtext.setTextSize(12);
                    trackpricingtext.setTextColor(Color.GRAY);
                    trackpricingtext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    lineartrackstext.addView(ibsharetext);
                    lineartrackstext.addView(iratingstext);
                    lineartrackstext.addView(trackpricingtext);
                    trowimagetext.addView(lineartrackstext);

                    // Card order: image, action buttons, their labels, platform, hotel name,
                    // optional rows, price, then the booking button.
                    itemlayout.addView(trow31);
                    itemlayout.addView(trow17);
                    itemlayout.addView(trowimagetext);
                    itemlayout.addView(trow);

                    itemlayout.addView(trow12);
                    parms1.setMargins(0, 10, 0, 10);
                    // Optional rows appear only for non-empty values, in the order details,
                    // location, review, dates, pax.
                    if (!tempunit.contentEquals("")) {
                        TableRow trow13 = new TableRow(this);
                        TextView tvd = new TextView(this);
                        tvd.setLayoutParams(parms1);
                        tvd.setText("Details : " + tempunit);
                        tvd.setTextSize(18);
                        tvd.setTextColor(Color.BLACK);
                        trow13.addView(tvd);
                        itemlayout.addView(trow13);
                    }
                    if (!temphoteladdress.contentEquals("")) {
                        TableRow trow13 = new TableRow(this);
                        TextView tvd = new TextView(this);
                        tvd.setLayoutParams(parms1);
                        tvd.setText("Location : " + temphoteladdress);
                        tvd.setTextSize(18);
                        tvd.setTextColor(Color.BLACK);
                        trow13.addView(tvd);
                        itemlayout.addView(trow13);
                    }
                    if (!tempreview.contentEquals("")) {
                        TableRow trow13r = new TableRow(this);
                        TextView tvdr = new TextView(this);
                        tvdr.setLayoutParams(parms1);
                        tvdr.setText("Review : " + tempreview);
                        tvdr.setTextSize(18);
                        tvdr.setTextColor(Color.BLACK);
                        trow13r.addView(tvdr);
                        itemlayout.addView(trow13r);
                    }
                    if (!tempbookingdates.contentEquals("")) {
                        TableRow trow13d = new TableRow(this);
                        TextView tvdd = new TextView(this);
                        tvdd.setLayoutParams(parms1);
                        // The booking dates text is shown as given, with no label.
                        tvdd.setText("" + tempbookingdates);
                        tvdd.setTextSize(18);
                        tvdd.setTextColor(Color.BLACK);
                        trow13d.addView(tvdd);
                        itemlayout.addView(trow13d);
                    }
                    if (!tempbookingpax.contentEquals("")) {
                        TableRow trow13d = new TableRow(this);
                        TextView tvdd = new TextView(this);
                        tvdd.setLayoutParams(parms1);
                        tvdd.setText("" + tempbookingpax);
                        tvdd.setTextSize(18);
                        tvdd.setTextColor(Color.BLACK);
                        trow13d.addView(tvdd);
                        itemlayout.addView(trow13d);
                    }

                    itemlayout.addView(trow14);

                            // Book Now opens itemurl with ACTION_VIEW so the system picks a
                            // browser or app; the short link is used only when sharing.
                            TableRow trow15 = new TableRow(this);
                            Button indbutton = new Button(this);
                            indbutton.setLayoutParams(parms1);
                            ViewCompat.setBackgroundTintList(indbutton, ContextCompat.getColorStateList(this, R.color.buybuttoncolor));

                            indbutton.setText("Book Now");
                            indbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(tempitemurl));
                                    startActivity(intent);
                                }
                            });
                            trow15.addView(indbutton);
                            itemlayout.addView(trow15);

                    // Cards are appended under the title in array order.
                    ln.addView(itemlayout);
                }

            } catch (
                    JSONException e) {
            }
        }
    }
    public void onRestart () {
        super.onRestart();
    }


    /**
     * Converts dp to pixels by screen density, truncating toward zero: at density 2.625, 20dp is
     * 52.5 and returns 52.
     */
    private int convertdp(int dpvalue){
        //converting dp to pixel
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpvalue * scale);
    }

    /**
     * The item is parsed again for the text; a parse failure keeps the defaults, so the
     * notification shows empty fields, price "0.00" and id 0.
     */
    private void createkryxnotification(String displayresults,Bitmap bitmap) throws JSONException, ParseException {
        String tempplatform="",temptitle="",tempbookingdates="",temppax="";
        float tempprice=0;
        int tempitemid=0;
        Integer notificationid = 0;
        try {
            JSONObject jsonobject = new JSONObject(displayresults);
            temptitle = jsonobject.getString("name");
            tempplatform = jsonobject.getString("shop");
            jsonobject.getString("image");
            tempprice = (float) jsonobject.getDouble("price");
            tempbookingdates="" + jsonobject.getString("hotelbookingdates");
            temppax="" + jsonobject.getString("hotelbookingpax");
            tempitemid = jsonobject.getInt("itemid");
            // The item id is both the notification id and the PendingIntent request code, so
            // tracking another item with the same id replaces its notification.
            notificationid=tempitemid;
        } catch (JSONException ex) {
        }

        String textTitle = "Tracked Hotel Details";
        String textContent = "Booking Platform : " + tempplatform + "\n" +
                "" + temptitle + "\n" +
                tempbookingdates + "\n" +
                temppax + "\n" +
                "Price : $ " + df.format(tempprice);

        // Code for the notification
        Intent intent = new Intent(getApplicationContext(), DisplayUpdateHotel.class);
        // Needed because the activity is started from a notification, outside the caller's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Pass all data
        intent.putExtra("displayitem", displayresults);
        // A unique action makes each Intent differ under filterEquals, so a new PendingIntent is
        // made rather than matching an earlier one with older extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = null;
        // Android 12 and above requires a mutability flag on every PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The custom expanded view carries the full title, content and image; the collapsed view
        // shows only the short title and the prompt to expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Hotel Tracking Added")
                .setContentText("Expand to view more Details")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomBigContentView(remoteView(textTitle, textContent,bitmap))
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(textTitle);
        inboxStyle.addLine("Booking Platform : " + tempplatform);
        inboxStyle.addLine("" + temptitle);
        inboxStyle.addLine("Price : $ " + df.format(tempprice));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // On Android 13 and above posting needs the POST_NOTIFICATIONS runtime permission; without
        // it the item is still tracked but no notification appears.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(notificationid, builder.build());
        }
    }


    /**
     * Fills the custom notification layout with the given image, the app icon, the title and the
     * content text.
     */
    private RemoteViews remoteView(String notificationTitle, String notificationContent, Bitmap bitmap) {
        String packageName = this.getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.notificationlayout);
        remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, bitmap);
        remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
        remoteViews.setTextViewText(R.id.textViewNotificationTitle, notificationTitle);
        remoteViews.setTextViewText(R.id.textViewNotificationContents, notificationContent);
        return remoteViews;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is delegated to MenuActions, which also decides the returned boolean.
        return MenuActions.menuselect(this,item);
    }

    @Override
    public void onBackPressed(){
        // Only when this is the last activity in its task does back need a second press; otherwise
        // it behaves as usual.
        if (isTaskRoot()) {
            // A second press within 3000 ms exits: a press at 10000 after one at 8500 exits, while
            // one at 12000 after 8500 only shows the toast.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            // Updated on every press, so each toast starts a new 3-second window.
            back_pressed = System.currentTimeMillis();
        } else super.onBackPressed();
    }

    /**
     * Downloads one bitmap off the main thread and sets it on the view it was given, so each card
     * receives its own image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int temppos;
        /**
         * Placeholder fetched when the main download throws.
         */
        String noimageurl = "https://images.dealapp.example/myimages/noproductimage.jpg";

        public DownloadImageTask(ImageView bmImage, int temppos) {
            this.bmImage = bmImage;
            this.temppos = temppos;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // Any exception here, such as a malformed URL or a network error, triggers the
                // placeholder fetch; a response that is not a decodable image throws nothing and
                // yields null.
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException ex) {
                }
            }
            // Null when both downloads fail or the data could not be decoded.
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; with a null result the share and track handlers later read
            // a null bitmap.
            bmImage.setImageBitmap(result);
        }
    }
}
