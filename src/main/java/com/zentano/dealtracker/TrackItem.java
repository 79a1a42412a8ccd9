/*
 * Builds a scrollable list of tracked items entirely in code, reading one JSON string from
 * SharedPrefManager and adding one card per entry of its "kryxtrack" array under the heading. The
 * entry's "shop" value picks one of three card layouts: hotel platforms, "Stocks", or a general
 * shop listing. Each card's share, price-trend and remove buttons close over that entry's
 * JSONObject. Removing an entry, or saving new tracking prices from a popup, writes back through
 * SharedPrefManager and then finishes and relaunches this activity so the list is rebuilt from the
 * stored string. Remote images load on DownloadImageTask's background thread and appear after the
 * card is already shown.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All views are created inside onCreate, with no adapter or recycling, so each relaunch after a
 * remove or an edit rebuilds every card from the stored JSON.
 */
public class TrackItem extends AppCompatActivity {
    /**
     * back_pressed holds the clock time in milliseconds of the last back press at the task root
     * and is compared against the next press in onBackPressed. The three JSON fields are written
     * only in onCreate and hold the stored string, its parsed object and the "kryxtrack" array
     * being walked.
     */
    private long back_pressed; JSONObject trackobj; JSONArray trackarray; String trackobjstring;
    /**
     * Every price on screen and in share text passes through this pattern, so it always shows
     * exactly two decimals and no grouping separators, e.g. 3 becomes "3.00" and 1234.5 becomes
     * "1234.50".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView so that the AppCompat theme and window are
        // set up before the layout is inflated.
        super.onCreate(savedInstanceState);
        // The layout must contain LinearLayoutTrackItem, because every card is appended to it in
        // the order it is built, which keeps the screen order the same as the array order.
        setContentView(R.layout.activity_trackitem);
        LinearLayout layout = findViewById(R.id.LinearLayoutTrackItem);
        // These params are only used by the heading; the weight of 2 and the margins of 10 and 30
        // are raw pixels, not converted through convertdp.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
        buttonParams.setMargins(0, 10, 0, 30);

        // The heading is added before any branch below, so it shows whether or not anything is
        // tracked.
        TextView mydisplays = new TextView(getApplicationContext());
        mydisplays.setLayoutParams(buttonParams);
        mydisplays.setText("Displaying Tracked Items");
        mydisplays.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mydisplays.setTypeface(null, Typeface.BOLD);
        mydisplays.setTextSize(24);
        mydisplays.setTextColor(Color.BLACK);
        layout.addView(mydisplays);

        // getTrackItem returns the whole stored tracking list as one JSON string; an empty string
        // selects the single placeholder card instead of parsing.
        trackobjstring =  SharedPrefManager.getInstance(getApplicationContext()).getTrackItem();
        if(trackobjstring.contentEquals("")){
            TableLayout mytable = new TableLayout(getApplicationContext());
            mytable.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            // Padding goes through convertdp so the card insets keep the same physical size on
            // screens of different density.
            mytable.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
            TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            TableRow.LayoutParams trithrelsize = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            // The margins are set on the params object before it is attached to the table, and the
            // same object is reused below for the table's own layout.
            tableParams.setMargins(0, convertdp(20), 0, convertdp(20));
            mytable.setLayoutParams(tableParams);

            TableRow tr0 = new TableRow(getApplicationContext());
            TextView spaces = new TextView(getApplicationContext());
            spaces.setLayoutParams(trithrelsize);
            tr0.addView(spaces);
            TableRow tr100 = new TableRow(getApplicationContext());
            TextView myarr = new TextView(getApplicationContext());
            myarr.setLayoutParams(trithrelsize);
            myarr.setText("Not Tracking Any Items");
            myarr.setGravity(Gravity.CENTER_HORIZONTAL);
            myarr.setTextSize(20);
            myarr.setTextColor(Color.RED);
            tr100.addView(myarr);
            mytable.addView(tr100);
            layout.addView(mytable);
        }
        else{
            // A "NO" tracking setting only adds an explanatory card at the top; it does not
            // return, so the stored items are still parsed and listed beneath it.
            if(SharedPrefManager.getInstance(getApplicationContext()).getTracking().contentEquals("NO")){
                TableLayout mytabler = new TableLayout(getApplicationContext());
                mytabler.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                mytabler.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                TableRow.LayoutParams tableParamr = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                tableParamr.setMargins(0, convertdp(20), 0, convertdp(20));
                TableRow.LayoutParams trithrelsizer = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                mytabler.setLayoutParams(tableParamr);

                TableRow tr0r = new TableRow(getApplicationContext());
                TextView myd1r = new TextView(getApplicationContext());
                myd1r.setLayoutParams(trithrelsizer);
                myd1r.setText("Product Tracking : OFF\n");
                myd1r.setTextSize(18);
                myd1r.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                myd1r.setTextColor(Color.RED);
                tr0r.addView(myd1r);
                TableRow tr100r = new TableRow(getApplicationContext());
                TextView myarrr = new TextView(getApplicationContext());
                myarrr.setLayoutParams(trithrelsizer);
                myarrr.setText("To Start Tracking Items, Turn on Product Tracking under Settings.");
                myarrr.setTextSize(14);
                myarrr.setTextColor(Color.BLACK);
                tr100r.addView(myarrr);
                mytabler.addView(tr0r);
                mytabler.addView(tr100r);
                layout.addView(mytabler);
            }
            // One try block wraps the parse and the entire loop. A JSONException on the entry at
            // index k keeps cards 0 to k-1 on screen, drops entry k and every later one, and shows
            // no message.
            try {
                trackobj = new JSONObject(trackobjstring);
                // The stored string must be an object holding the array under "kryxtrack"; if that
                // key is missing, getJSONArray throws and no card is listed.
                trackarray = trackobj.getJSONArray("kryxtrack");
                // The per-item locals declared in each iteration are never reassigned, so the
                // anonymous listeners can capture them, and each button acts on its own entry
                // rather than on the last one in the loop.
                for (int t = 0; t < trackarray.length(); t++) {
                    JSONObject trackitemobj= trackarray.getJSONObject(t);
                    // getString throws if "shop" is absent, which ends the listing at this entry;
                    // its value then chooses between the hotel, stock and general card layouts.
                    String tempshop= trackitemobj.getString("shop");

                    // contentEquals is an exact, case-sensitive match, so only these four
                    // spellings get the hotel layout; any other value except "Stocks" falls
                    // through to the general shop card.
                    if(tempshop.contentEquals("Agoda") || tempshop.contentEquals("Booking") || tempshop.contentEquals("Trip") || tempshop.contentEquals("Expedia")){
                        String image= trackitemobj.getString("image");
                        String tempname= trackitemobj.getString("name");
                        String tempunit= trackitemobj.getString("hotelunit");
                        // The price is read as a double and narrowed to float; getDouble throws
                        // when the key is absent or not convertible to a number, which aborts the
                        // listing here.
                        float tempprice = (float) trackitemobj.getDouble("price");
                        String tempreview= trackitemobj.getString("hotelreview");
                        String tempbookingdates= trackitemobj.getString("hotelbookingdates");
                        String tempbookingpax= trackitemobj.getString("hotelbookingpax");
                        // required fields; a missing one aborts the listing
                        trackitemobj.getInt("itemid");
                        trackitemobj.getInt("id");
                        trackitemobj.getDouble("hotelwasprice");
                        // Two links are kept apart: the short link goes into the share text and
                        // the full item URL is opened by the "View Now" button.
                        String tempaddress= trackitemobj.getString("hoteladdress");
                        String tempitemurl= trackitemobj.getString("itemurl");
                        String tempitemshortlink= trackitemobj.getString("hotelshortlink");

                        //TABLE LAYOUT PARAMETERS SETTINGS
                        TableLayout mytable = new TableLayout(getApplicationContext());
                        mytable.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        mytable.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                        TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        TableRow.LayoutParams trithrelsize = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        trithrelsize.setMargins(0, 10, 0, 10);
                        TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        imageParams.setMargins(0, 10, 0, 10);
                        // The image row is fixed at 200 dp tall whatever the bitmap size, so cards
                        // keep the same image height before and after a download finishes.
                        imageParams.height = convertdp(200);
                        tableParams.setMargins(0, convertdp(20), 0, convertdp(20));
                        mytable.setLayoutParams(tableParams);

                        //IMAGE ADD
                        TableRow tr0 = new TableRow(getApplicationContext());
                        ImageView imageview = new ImageView(getApplicationContext());
                        imageview.setLayoutParams(imageParams);
                        // The image string picks the source: a relative path containing "pimages/"
                        // is appended to the media host, a string containing "http" is fetched as
                        // is, and anything else is taken as a file name under the app's external
                        // Pictures folder.
                        if(image.contains("pimages/")){
                            // The download runs on a background thread and sets the bitmap later,
                            // so the card appears first with an empty image, and sharing before
                            // the download ends sends text only.
                            new DownloadImageTask(imageview, t).execute("https://media.example/"+image);
                        }
                        else {
                            // contains is a substring test, so both "http" and "https" addresses
                            // match, and so does any file name that happens to contain those
                            // letters.
                            if(image.contains("http")){
                                new DownloadImageTask(imageview, t).execute(image);
                            }
                            else{
                                File imageServer = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), image);
                                // The bundled placeholder is decoded first so the view still shows
                                // something when the local file does not exist; decodeFile returns
                                // null for an unreadable file, which leaves the view empty.
                                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                                if (imageServer.exists()) {
                                    myBitmap = BitmapFactory.decodeFile(imageServer.getAbsolutePath());
                                }
                                imageview.setImageBitmap(myBitmap);
                            }
                        }
                        tr0.addView(imageview);

                        //SHOP ADD
                        TableRow trshop = new TableRow(getApplicationContext());
                        TextView myshop = new TextView(getApplicationContext());
                        myshop.setLayoutParams(trithrelsize);
                        myshop.setText("Platform : " + tempshop);
                        myshop.setTextSize(18);
                        myshop.setTextColor(Color.BLACK);
                        trshop.addView(myshop);

                        //NAME ADD
                        TableRow trname = new TableRow(getApplicationContext());
                        TextView myname = new TextView(getApplicationContext());
                        myname.setLayoutParams(trithrelsize);
                        myname.setText("Hotel : " + tempname);
                        myname.setTextSize(18);
                        myname.setTextColor(Color.BLACK);
                        trname.addView(myname);

                        //PRODUCT PRICE ADD
                        TableRow trpprice = new TableRow(getApplicationContext());
                        TextView myporgprice = new TextView(getApplicationContext());
                        myporgprice.setLayoutParams(trithrelsize);

                        // The hotel price is always labelled with a dollar sign, e.g. a stored
                        // 89.5 shows as "Price : $ 89.50".
                        myporgprice.setText("Price : $ " + df.format(tempprice));
                        myporgprice.setTextSize(18);
                        myporgprice.setTextColor(Color.BLACK);
                        myporgprice.setTypeface(null, Typeface.BOLD);
                        trpprice.addView(myporgprice);

                        //EMPTY ROW ADD
                        TableRow trempty = new TableRow(getApplicationContext());
                        TextView spacetxt = new TextView(getApplicationContext());
                        spacetxt.setLayoutParams(trithrelsize);
                        spacetxt.setGravity(Gravity.CENTER_HORIZONTAL);
                        trempty.addView(spacetxt);

                        //BUTTON ADD (SHARE IT)
                        TableRow trbutton = new TableRow(getApplicationContext());
                        LinearLayout buttonlin= new LinearLayout(getApplicationContext());
                        buttonlin.setOrientation(LinearLayout.HORIZONTAL);
                        buttonlin.setWeightSum(3);
                        // The button strip has a weight sum of 3, and each of the three image
                        // buttons below carries weight 1, so they share the strip's width evenly.
                        buttonlin.setLayoutParams(trithrelsize);
                        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageButtonParams.weight = 1;
                        // With a fixed 60 dp width and weight 1, each button gets 60 dp plus a
                        // third of the space left over in the strip, and its height stays at 60
                        // dp.
                        imageButtonParams.width = convertdp(60);
                        imageButtonParams.height = convertdp(60);
                        ImageButton sharebutton = new ImageButton(this);
                        sharebutton.setBackgroundColor(Color.WHITE);
                        sharebutton.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        sharebutton.setLayoutParams(imageButtonParams);
                        sharebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        sharebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { String tempstringunit= "";
                                if(!tempunit.contentEquals("")){ tempstringunit= "Details : "+tempunit+"\n\n"; }
                                String tempstringreview="";
                                if(!tempreview.contentEquals("")){ tempstringreview= "Review : "+tempreview+"\n\n"; }

                                Intent sendIntent = new Intent();
                                // Concatenating the parsed Uri uses its toString, which returns
                                // the short link text as stored, so the link appears unchanged at
                                // the end of the message.
                                sendIntent.setAction(Intent.ACTION_SEND); sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this Hotel :\n\nPlatform : "+tempshop+"\n\n"+tempname+"\n\n"+tempstringunit+tempstringreview+tempbookingdates+"\n\n"+tempbookingpax+"\n\nNow Price : $ "+df.format(tempprice)+"\n\n"+ Uri.parse(tempitemshortlink));
                                try{
                                    // The image may not be loaded yet, or may have failed to load
                                    Bitmap shareimage = imageview.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) imageview.getDrawable()).getBitmap() : null;
                                    if (shareimage != null) {
                                        // The same fixed file name is overwritten on each hotel
                                        // share, so only the most recent shared image is kept on
                                        // disk.
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        // The JPEG is written at quality 80 and the stream is
                                        // closed before the content Uri is built, so the receiving
                                        // app reads a complete file.
                                        shareimage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                        stream.close();
                                        // FileProvider.getUriForFile needs a provider declared
                                        // with the authority package name plus ".provider" whose
                                        // paths cover this folder; otherwise it throws
                                        // IllegalArgumentException, which this catch does not
                                        // handle.
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(TrackItem.this, getPackageName() + ".provider", cachePath));
                                    }
                                }
                                catch (IOException e){} sendIntent.setType("text/html"); sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Wrapping the intent in a chooser makes the app picker appear on
                                // every share instead of reusing a remembered default.
                                Intent shareIntent=Intent.createChooser(sendIntent, "Share via");
                                startActivity(shareIntent);
                            }
                        });

                        //BUTTON CANCEL
                        ImageButton removebutton = new ImageButton(this);
                        removebutton.setBackgroundColor(Color.WHITE);
                        removebutton.setImageDrawable(getResources().getDrawable(R.drawable.cancelitem));
                        removebutton.setLayoutParams(imageButtonParams);
                        removebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        removebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The entry to remove is identified by its serialized JSON
                                    // text. On success this activity is finished and a fresh copy
                                    // started, so the list is rebuilt from the updated store
                                    // instead of the removed card being taken off in place.
                                    if (SharedPrefManager.getInstance(TrackItem.this.getApplicationContext()).removeTrackItem(trackitemobj.toString())) {
                                        Toast.makeText(getApplicationContext(), "Removed Tracking Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                        TrackItem.this.finish();
                                        startActivity(new Intent(getApplicationContext(), TrackItem.class));
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error in removing tracking item", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException ignored) {}
                            }
                        });

                        //BUTTON TREND
                        ImageButton trendbutton = new ImageButton(this);
                        trendbutton.setBackgroundColor(Color.WHITE);
                        trendbutton.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        trendbutton.setLayoutParams(imageButtonParams);
                        trendbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trendbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), PriceTrend.class);
                                // PriceTrend receives the whole entry as a JSON string under
                                // "trenditem" rather than a single id, so it gets every field this
                                // card read.
                                intent.putExtra("trenditem", trackitemobj.toString());
                                Toast.makeText(getApplicationContext(), "Viewing Price Trend Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });

                        //ADDING BUTTONS
                        buttonlin.addView(sharebutton); buttonlin.addView(trendbutton); buttonlin.addView(removebutton);
                        trbutton.addView(buttonlin);

                        //ADDING ALL ROWS
                        mytable.addView(tr0); mytable.addView(trbutton);
                        mytable.addView(trshop);
                        mytable.addView(trname);

                        //UNIT DETAILS ADD
                        if(!tempunit.contentEquals("")){ TableRow trunit = new TableRow(getApplicationContext());
                            TextView myunit = new TextView(getApplicationContext());
                            myunit.setLayoutParams(trithrelsize);
                            myunit.setText("Details : "+tempunit);
                            myunit.setTextSize(18);
                            myunit.setTextColor(Color.BLACK);
                            trunit.addView(myunit);
                            mytable.addView(trunit);
                        }
                        //ADDRESS ADD
                        if(!tempaddress.contentEquals("")){ TableRow traddr = new TableRow(getApplicationContext());
                            TextView myaddr = new TextView(getApplicationContext());
                            myaddr.setLayoutParams(trithrelsize);
                            myaddr.setText("Location : "+tempaddress);
                            myaddr.setTextSize(18);
                            myaddr.setTextColor(Color.BLACK);
                            traddr.addView(myaddr);
                            mytable.addView(traddr);
                        }
                        //REVIEW ADD
                        if(!tempreview.contentEquals("")){ TableRow trreview = new TableRow(getApplicationContext());
                            TextView myreview = new TextView(getApplicationContext());
                            myreview.setLayoutParams(trithrelsize);
                            myreview.setText("Review : "+tempreview);
                            myreview.setTextSize(18);
                            myreview.setTextColor(Color.BLACK);
                            trreview.addView(myreview);
                            mytable.addView(trreview);
                        }
                        //BOOKINGDATES ADD
                        if(!tempbookingdates.contentEquals("")){ TableRow trbookedates = new TableRow(getApplicationContext());
                            TextView mybookdates = new TextView(getApplicationContext());
                            mybookdates.setLayoutParams(trithrelsize);
                            // Dates and guest text are shown as stored, with no label, unlike the
                            // other detail rows.
                            mybookdates.setText(""+tempbookingdates);
                            mybookdates.setTextSize(18);
                            mybookdates.setTextColor(Color.BLACK);
                            trbookedates.addView(mybookdates);
                            mytable.addView(trbookedates);
                        }
                        //BOOKINGPAX ADD
                        if(!tempbookingpax.contentEquals("")){ TableRow trbookepax = new TableRow(getApplicationContext());
                            TextView mybookpax = new TextView(getApplicationContext());
                            mybookpax.setLayoutParams(trithrelsize);
                            mybookpax.setText(""+tempbookingpax);
                            mybookpax.setTextSize(18);
                            mybookpax.setTextColor(Color.BLACK);
                            trbookepax.addView(mybookpax);
                            mytable.addView(trbookepax);
                        }
                        //PRODUCT PRICE ROW ADD
                        mytable.addView(trpprice);

                        //BUTTON ADD
                        TableRow trbtn3 = new TableRow(getApplicationContext());
                        Button button3 = new Button(getApplicationContext());
                        button3.setLayoutParams(trithrelsize);
                        // The tint goes through ViewCompat and ContextCompat so the colour state
                        // list is applied on older platform versions too.
                        ViewCompat.setBackgroundTintList(button3, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                        button3.setText("View Now");
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = tempitemurl;
                                // Uri.parse does not check its input. An empty itemurl would leave
                                // no activity able to handle the intent, and startActivity would
                                // throw ActivityNotFoundException, so nothing is started for it.
                                if (!url.isEmpty()) { Intent browserIntent = new Intent(Intent.ACTION_VIEW); browserIntent.setData(Uri.parse(url)); startActivity(browserIntent); }
                            } });
                        trbtn3.addView(button3); mytable.addView(trbtn3);

                        layout.addView(mytable);
                    }
                    else if(tempshop.contentEquals("Stocks")){
                        // Stock entries use optString and optDouble with defaults, so a missing
                        // optional field shows as empty text; only "price" and "itemid" are read
                        // with throwing getters and end the listing when absent.
                        String image= trackitemobj.optString("image", "");
                        String tempname= trackitemobj.optString("name", "");
                        float tempprice = (float) trackitemobj.getDouble("price");
                        // Both bounds default to 0 when absent; 0 for maxprice means no tracking
                        // bounds are set, which hides the bounds row further down and prefills the
                        // popup with "0.0".
                        float maxprice = (float) trackitemobj.optDouble("maxprice", 0);
                        float minprice = (float) trackitemobj.optDouble("minprice", 0);
                        String tempsymbol= trackitemobj.optString("symbol", "");
                        // itemid is the key later passed to updateTrackItem when the tracking
                        // bounds are saved.
                        int tempid= trackitemobj.getInt("itemid");
                        String temptype= trackitemobj.optString("type", "");
                        String tempcurrency= trackitemobj.optString("currency", "");
                        String tempexchange= trackitemobj.optString("exchange", "");
                        String tempsector= trackitemobj.optString("sector", "");
                        String tempitemurl= trackitemobj.optString("itemurl", "");
                        String tempitemshortlink= trackitemobj.optString("itemshortlink", "");
                        String tempstocktime= trackitemobj.optString("stocktime", "");

                        //TABLE LAYOUT PARAMETERS SETTINGS
                        final TableLayout mytable = new TableLayout(getApplicationContext());
                        mytable.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        mytable.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                        TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        TableRow.LayoutParams trithrelsize = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        trithrelsize.setMargins(0, 10, 0, 10);
                        TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        imageParams.setMargins(0, 10, 0, 10);
                        imageParams.height = convertdp(200);
                        tableParams.setMargins(0, convertdp(20), 0, convertdp(20));
                        mytable.setLayoutParams(tableParams);

                        //IMAGE ADD
                        TableRow tr0 = new TableRow(getApplicationContext());
                        final ImageView imageview = new ImageView(getApplicationContext());
                        imageview.setLayoutParams(imageParams);
                        // An empty image string shows the bundled finance icon; this branch has no
                        // "pimages/" prefix case, so a value without "http" is treated as a local
                        // file name.
                        if(image.contentEquals("")){ imageview.setImageDrawable(getResources().getDrawable(R.drawable.pricetrackersgfinanceicon)); }
                        else if(image.contains("http")){
                            new DownloadImageTask(imageview, t).execute(image);
                        }
                        else{
                            File imageServer = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), image);
                            Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                            if (imageServer.exists()) {
                                myBitmap = BitmapFactory.decodeFile(imageServer.getAbsolutePath());
                            }
                            imageview.setImageBitmap(myBitmap);
                        }
                        tr0.addView(imageview);

                        //SYMBOL ADD
                        TableRow trname = new TableRow(getApplicationContext());
                        final TextView myname = new TextView(getApplicationContext());
                        myname.setLayoutParams(trithrelsize);
                        myname.setText("Stock Symbol : " + tempsymbol);
                        myname.setTextSize(18);
                        myname.setTextColor(Color.BLACK);
                        trname.addView(myname);

                        //NAME ADD
                        TableRow trsname = new TableRow(getApplicationContext());
                        final TextView mysname = new TextView(getApplicationContext());
                        mysname.setLayoutParams(trithrelsize);
                        mysname.setText("Name : " + tempname);
                        mysname.setTextSize(18);
                        mysname.setTextColor(Color.BLACK);
                        trsname.addView(mysname);

                        //PRODUCT PRICE ADD
                        TableRow trpprice = new TableRow(getApplicationContext());
                        final TextView myporgprice = new TextView(getApplicationContext());
                        myporgprice.setLayoutParams(trithrelsize);
                        // The stock price is prefixed by its currency text and followed by the
                        // quote time on a second line, e.g. currency "USD" and price 187.3 give
                        // "Price : USD 187.30" then "At " and the stored time.
                        myporgprice.setText("Price : "+tempcurrency+" " + df.format(tempprice)+"\nAt "+tempstocktime);
                        myporgprice.setTextSize(18);
                        myporgprice.setTextColor(Color.BLACK);
                        myporgprice.setTypeface(null, Typeface.BOLD);
                        trpprice.addView(myporgprice);

                        //EMPTY ROW ADD
                        TableRow trempty = new TableRow(getApplicationContext());
                        TextView spacetxt = new TextView(getApplicationContext());
                        spacetxt.setLayoutParams(trithrelsize);
                        spacetxt.setGravity(Gravity.CENTER_HORIZONTAL);
                        trempty.addView(spacetxt);

                        //BUTTON ADD (SHARE IT)
                        TableRow trbutton = new TableRow(getApplicationContext());
                        LinearLayout buttonlin= new LinearLayout(getApplicationContext());
                        buttonlin.setOrientation(LinearLayout.HORIZONTAL);
                        buttonlin.setWeightSum(3);
                        buttonlin.setLayoutParams(trithrelsize);
                        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageButtonParams.weight = 1;
                        imageButtonParams.width = convertdp(60);
                        imageButtonParams.height = convertdp(60);
                        ImageButton sharebutton = new ImageButton(this);
                        sharebutton.setBackgroundColor(Color.WHITE);
                        sharebutton.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        sharebutton.setLayoutParams(imageButtonParams);
                        sharebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        sharebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent sendIntent = new Intent();
                                // The share message is assembled from the optional stock fields,
                                // so any that are missing appear as empty text after their labels
                                // rather than being left out.
                                sendIntent.setAction(Intent.ACTION_SEND); sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this " + temptype + " :\n\nSymbol : " + tempsymbol + "\nName : "+tempname+"\n\nExchange : " + tempexchange + "\n\nPrice : " + tempcurrency +" "+ df.format(tempprice)+" ("+ tempstocktime+")"+"\n\n" + Uri.parse(tempitemshortlink));
                                try{
                                    // The image may not be loaded yet, or may have failed to load
                                    Bitmap shareimage = imageview.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) imageview.getDrawable()).getBitmap() : null;
                                    if (shareimage != null) {
                                        // Stock and shop shares write a PNG to a different fixed
                                        // name than the hotel JPEG, so the two kinds of share file
                                        // do not overwrite each other.
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.png");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        // The quality argument of 80 has no effect for PNG, which
                                        // is compressed losslessly.
                                        shareimage.compress(Bitmap.CompressFormat.PNG, 80, stream);
                                        stream.close();
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(TrackItem.this, getPackageName() + ".provider", cachePath));
                                    }
                                }
                                catch (IOException e){} sendIntent.setType("text/html"); sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Intent shareIntent=Intent.createChooser(sendIntent, "Share via");
                                startActivity(shareIntent);
                            }
                        });

                        //BUTTON CANCEL
                        ImageButton removebutton = new ImageButton(this);
                        removebutton.setBackgroundColor(Color.WHITE);
                        removebutton.setImageDrawable(getResources().getDrawable(R.drawable.cancelitem));
                        removebutton.setLayoutParams(imageButtonParams);
                        removebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        removebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (SharedPrefManager.getInstance(TrackItem.this.getApplicationContext()).removeTrackItem(trackitemobj.toString())) {
                                        // The toast names the entry's own type string, e.g.
                                        // "Removed Tracking " followed by that type and the name,
                                        // and the error toast uses the same word.
                                        Toast.makeText(getApplicationContext(), "Removed Tracking " + temptype + " : \n" + tempname, Toast.LENGTH_SHORT).show();
                                        TrackItem.this.finish();
                                        startActivity(new Intent(getApplicationContext(), TrackItem.class));
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error in removing tracking " + temptype, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException ignored) {}
                            }
                        });

                        //BUTTON TREND
                        ImageButton trendbutton = new ImageButton(this);
                        trendbutton.setBackgroundColor(Color.WHITE);
                        trendbutton.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        trendbutton.setLayoutParams(imageButtonParams);
                        trendbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trendbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), PriceTrend.class);
                                intent.putExtra("trenditem", trackitemobj.toString());
                                Toast.makeText(getApplicationContext(), "Viewing Price Trend : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });

                        //ADDING BUTTONS
                        buttonlin.addView(sharebutton); buttonlin.addView(trendbutton); buttonlin.addView(removebutton);
                        trbutton.addView(buttonlin);

                        //ADDING BUTTONS DESCRIPTION
                        TableRow trbuttondesc = new TableRow(this);
                        LinearLayout buttondesclin= new LinearLayout(this);
                        // trithrelsize is one shared object, so this change to a 30-pixel bottom
                        // margin also applies to every view of this card already given it, and to
                        // all rows added after it.
                        trithrelsize.setMargins(0, 0, 0, 30);
                        buttondesclin.setOrientation(LinearLayout.HORIZONTAL);
                        buttondesclin.setWeightSum(3);
                        // The caption strip mirrors the button strip with a weight sum of 3, so
                        // each caption takes a third of the width and sits under its button.
                        buttondesclin.setLayoutParams(trithrelsize);
                        TextView sharedesc = new TextView(this);
                        sharedesc.setLayoutParams(trithrelsize);
                        sharedesc.setText("Share");
                        sharedesc.setTextSize(12);
                        sharedesc.setTextColor(Color.GRAY);
                        sharedesc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        TextView trenddesc = new TextView(this);
                        trenddesc.setLayoutParams(trithrelsize);
                        trenddesc.setText("Price Trend");
                        trenddesc.setTextSize(12);
                        trenddesc.setTextColor(Color.GRAY);
                        trenddesc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        TextView removedesc = new TextView(this);
                        removedesc.setLayoutParams(trithrelsize);
                        removedesc.setText("Remove");
                        removedesc.setTextSize(12);
                        removedesc.setTextColor(Color.GRAY);
                        removedesc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        buttondesclin.addView(sharedesc); buttondesclin.addView(trenddesc); buttondesclin.addView(removedesc);
                        trbuttondesc.addView(buttondesclin);

                        //ADDING ALL ROWS
                        mytable.addView(tr0); mytable.addView(trbutton); mytable.addView(trbuttondesc);
                        mytable.addView(trname); mytable.addView(trsname);

                        //SECTOR ROW ADD
                        if(!tempsector.contentEquals("")){ TableRow trsector = new TableRow(this);
                            TextView mysector = new TextView(this);
                            mysector.setLayoutParams(trithrelsize);
                            mysector.setText("Sector : " + tempsector);
                            mysector.setTextSize(18);
                            mysector.setTextColor(Color.BLACK);
                            trsector.addView(mysector);
                            mytable.addView(trsector);
                        }
                        //EXCHANGE ROW ADD
                        TableRow trexchange = new TableRow(this);
                        TextView myexchange = new TextView(this);
                        myexchange.setLayoutParams(trithrelsize);
                        myexchange.setText("Exchange : " + tempexchange);
                        myexchange.setTextSize(18);
                        myexchange.setTextColor(Color.BLACK);
                        trexchange.addView(myexchange);
                        mytable.addView(trexchange);
                        //TYPE ROW ADD
                        TableRow trtype = new TableRow(this);
                        TextView mytype = new TextView(this);
                        mytype.setLayoutParams(trithrelsize);
                        mytype.setText("Type : " + temptype);
                        mytype.setTextSize(18);
                        mytype.setTextColor(Color.BLACK);
                        trtype.addView(mytype);
                        mytable.addView(trtype);
                        //CURRENCY ROW ADD
                        TableRow trcurrency = new TableRow(this);
                        TextView mycurrency = new TextView(this);
                        mycurrency.setLayoutParams(trithrelsize);
                        mycurrency.setText("Currency : "+tempcurrency);
                        mycurrency.setTextSize(18);
                        mycurrency.setTextColor(Color.BLACK);
                        trcurrency.addView(mycurrency);
                        mytable.addView(trcurrency);

                        //PRODUCT PRICE ROW ADD
                        mytable.addView(trpprice);

                        //EDIT TRACKING PRICES BUTTON
                        TableRow truser = new TableRow(getApplicationContext());
                        Button userbutton = new Button(getApplicationContext());
                        userbutton.setLayoutParams(trithrelsize);
                        ViewCompat.setBackgroundTintList(userbutton, ContextCompat.getColorStateList(getApplicationContext(), R.color.editbuttoncolor));
                        userbutton.setText("Edit Tracking Prices");
                        userbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Any exception while building or showing the popup is caught by
                                // the outer catch, so a failure there leaves the screen unchanged
                                // with no message.
                                try { LayoutInflater inflater = (LayoutInflater) TrackItem.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                                    //INFLATE POPUP VIEW THROUGH THE CONTAINER ELEMENT
                                    View layout = inflater.inflate(R.layout.trackpopup_layout, (ViewGroup) findViewById(R.id.popup_element));
                                    // create a wrap-content focusable PopupWindow
                                    final PopupWindow pwindo = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                                    // The final true makes the popup focusable so its two text
                                    // fields can receive keyboard input; it is shown centred on
                                    // the screen.
                                    pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
                                    final EditText editmaxprice = layout.findViewById(R.id.editTextMaxPrice);
                                    final EditText editminprice = layout.findViewById(R.id.editTextMinPrice);
                                    // Float.toString prefills the current bounds, so unset bounds
                                    // appear as "0.0" and stored values in their shortest float
                                    // text, e.g. 12.5 as "12.5".
                                    editmaxprice.setText(Float.toString(maxprice));
                                    editminprice.setText(Float.toString(minprice));
                                    //CLOSE POPUP BUTTON ACTION
                                    Button btnclosepupop = layout.findViewById(R.id.btn_close_popup);
                                    btnclosepupop.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) { pwindo.dismiss(); }
                                    });
                                    //SUBMIT BUTTON ACTION
                                    Button btnsubmitpupop = layout.findViewById(R.id.btn_submit_popup);
                                    btnsubmitpupop.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Checks run in a fixed order: empty high, empty low,
                                            // unparsable high, unparsable low, then the range, and
                                            // each failure marks the field, focuses it and returns
                                            // without saving.
                                            String maxtext= editmaxprice.getText().toString(); String mintext= editminprice.getText().toString();
                                            if (TextUtils.isEmpty(maxtext)) { editmaxprice.setError("Please enter High Price");  editmaxprice.requestFocus(); return; }
                                            else if (TextUtils.isEmpty(mintext)) { editminprice.setError("Please enter Low Price"); editminprice.requestFocus(); return; }
                                            float maxval; float minval;
                                            try { maxval = Float.parseFloat(maxtext); }
                                            catch (NumberFormatException e) { editmaxprice.setError("High Price has to be a Number"); editmaxprice.requestFocus(); return; }
                                            try { minval = Float.parseFloat(mintext); }
                                            catch (NumberFormatException e) { editminprice.setError("Low Price has to be a Number"); editminprice.requestFocus(); return; }

                                            // Equal bounds pass and only a high below the low is
                                            // rejected, e.g. high 12 and low 15 fail on the high
                                            // field while 12 and 12 are saved.
                                            if(maxval<minval){ editmaxprice.setError("High Price has to be more than Low Price");  editmaxprice.requestFocus(); return; }

                                            try {
                                                //REMOVE TO ADD
                                                trackitemobj.remove("maxprice"); trackitemobj.remove("minprice");
                                                // The float values are widened to double when
                                                // stored, so the written JSON may show more digits
                                                // than were typed.
                                                trackitemobj.put("maxprice", maxval);
                                                trackitemobj.put("minprice", minval);

                                                // The update is keyed by the entry's itemid and
                                                // carries the whole re-serialized object. On success
                                                // the activity finishes and restarts with its own
                                                // intent, so the bounds row is rebuilt from the
                                                // store.
                                                if(SharedPrefManager.getInstance(TrackItem.this).updateTrackItem(tempid, trackitemobj.toString())){
                                                    Toast.makeText(TrackItem.this, "Tracking Prices Updated...\nNew High Price : "+df.format(maxval)+"\nNew Low Price : "+df.format(minval), Toast.LENGTH_SHORT).show();
                                                    TrackItem.this.finish(); startActivity(getIntent());
                                                }
                                                else{ Toast.makeText(TrackItem.this, "Error in Updating Tracking Prices...", Toast.LENGTH_SHORT).show(); }
                                                // The popup is dismissed after both the success and
                                                // the error toast; on success the activity is
                                                // already finishing.
                                                pwindo.dismiss();
                                            } catch (JSONException | ExecutionException | InterruptedException e) { Toast.makeText(TrackItem.this, "Error in Updating Tracking Prices...", Toast.LENGTH_SHORT).show(); pwindo.dismiss(); }
                                        } });
                                }
                                catch (Exception ignored) {} }
                        });
                        truser.addView(userbutton);
                        mytable.addView(truser);

                        // The bounds row depends on maxprice only, so a low bound stored with a
                        // high bound of 0 is not shown, e.g. max 0 and min 5 hide the row.
                        if(maxprice>0) {
                            TableRow trtrackprice = new TableRow(this);
                            TextView maxpricetext = new TextView(this);
                            maxpricetext.setLayoutParams(trithrelsize);
                            maxpricetext.setText("Tracking High Price : " + tempcurrency + " " + df.format(maxprice) +
                                    "\nTracking Low Price : "+ tempcurrency+" "+df.format(minprice));
                            maxpricetext.setTextSize(18);
                            maxpricetext.setTextColor(Color.BLACK);
                            trtrackprice.addView(maxpricetext);
                            mytable.addView(trtrackprice);
                        }

                        //BUTTON ADD
                        TableRow trbtn3 = new TableRow(getApplicationContext());
                        Button button3 = new Button(getApplicationContext());
                        button3.setLayoutParams(trithrelsize);
                        ViewCompat.setBackgroundTintList(button3, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                        button3.setText("Buy Financial Product");
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = tempitemurl;
                                // An empty item URL makes the button do nothing, and any other
                                // text is handed to the system as is through ACTION_VIEW.
                                if (!url.isEmpty()) { Intent browserIntent = new Intent(Intent.ACTION_VIEW); browserIntent.setData(Uri.parse(url)); startActivity(browserIntent); }
                            } });
                        trbtn3.addView(button3); mytable.addView(trbtn3);

                        layout.addView(mytable);
                    }
                    else{
                        // General shop entries read almost every field with throwing getters, so a
                        // missing brand, stock, sold count, location or link ends the listing at
                        // this entry; only maxprice and itemdeal have defaults.
                        String image= trackitemobj.getString("image");
                        String tempname= trackitemobj.getString("name");
                        float tempprice = (float) trackitemobj.getDouble("price");
                        // Here maxprice is the single target price; 0 means none is set, and the
                        // tracking row then falls back to the current price.
                        float maxprice = (float) trackitemobj.optDouble("maxprice", 0);
                        String tempdeal= trackitemobj.optString("itemdeal", "");
                        int tempid= trackitemobj.getInt("itemid");
                        // required fields; a missing one aborts the listing
                        trackitemobj.getInt("id");
                        trackitemobj.getString("brand");
                        // Stock and sold must be convertible to int, and their rows appear only
                        // for positive values, so 0 hides them.
                        int tempstock= trackitemobj.getInt("stock");
                        int tempsold= trackitemobj.getInt("sold");
                        trackitemobj.getDouble("originalprice");
                        trackitemobj.getInt("shopid");
                        String tempshoplocation= trackitemobj.getString("shoplocation");
                        String tempitemurl= trackitemobj.getString("itemurl");
                        String tempitemshortlink= trackitemobj.getString("itemshortlink");

                        //TABLE LAYOUT PARAMETERS SETTINGS
                        TableLayout mytable = new TableLayout(getApplicationContext());
                        mytable.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        mytable.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                        TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        TableRow.LayoutParams trithrelsize = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        trithrelsize.setMargins(0, 10, 0, 10);
                        TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                        imageParams.setMargins(0, 10, 0, 10);
                        imageParams.height = convertdp(200);
                        tableParams.setMargins(0, convertdp(20), 0, convertdp(20));
                        mytable.setLayoutParams(tableParams);

                        //IMAGE ADD
                        TableRow tr0 = new TableRow(getApplicationContext());
                        ImageView imageview = new ImageView(getApplicationContext());
                        imageview.setLayoutParams(imageParams);
                        // Image resolution follows the same three cases as the hotel card: a
                        // prefixed media path, a full address, or a local file with the bundled
                        // placeholder as fallback.
                        if(image.contains("pimages/")){
                            new DownloadImageTask(imageview, t).execute("https://media.example/"+image);
                        }
                        else {
                            if(image.contains("http")){
                                new DownloadImageTask(imageview, t).execute(image);
                            }
                            else{
                                File imageServer = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), image);
                                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                                if (imageServer.exists()) {
                                    myBitmap = BitmapFactory.decodeFile(imageServer.getAbsolutePath());
                                }
                                imageview.setImageBitmap(myBitmap);
                            }
                        }
                        tr0.addView(imageview);

                        //SHOP ADD
                        TableRow trshop = new TableRow(getApplicationContext());
                        TextView myshop = new TextView(getApplicationContext());
                        myshop.setLayoutParams(trithrelsize);
                        myshop.setText("Shopping Platform : "+tempshop);
                        myshop.setTextSize(18);
                        myshop.setTextColor(Color.BLACK);
                        trshop.addView(myshop);

                        //NAME ADD
                        TableRow trname = new TableRow(getApplicationContext());
                        TextView myname = new TextView(getApplicationContext());
                        myname.setLayoutParams(trithrelsize);
                        myname.setText("Item Name : " + tempname);
                        myname.setTextSize(18);
                        myname.setTextColor(Color.BLACK);
                        trname.addView(myname);

                        //PRODUCT PRICE ADD
                        TableRow trpprice = new TableRow(getApplicationContext());
                        TextView myporgprice = new TextView(getApplicationContext());
                        myporgprice.setLayoutParams(trithrelsize);
                        myporgprice.setText("Price : $ " + df.format(tempprice));
                        myporgprice.setTextSize(18);
                        myporgprice.setTextColor(Color.BLACK);
                        myporgprice.setTypeface(null, Typeface.BOLD);
                        trpprice.addView(myporgprice);

                        //EMPTY ROW ADD
                        TableRow trempty = new TableRow(getApplicationContext());
                        TextView spacetxt = new TextView(getApplicationContext());
                        spacetxt.setLayoutParams(trithrelsize);
                        spacetxt.setGravity(Gravity.CENTER_HORIZONTAL);
                        trempty.addView(spacetxt);

                        //BUTTON ADD (SHARE IT)
                        TableRow trbutton = new TableRow(getApplicationContext());
                        LinearLayout buttonlin= new LinearLayout(getApplicationContext());
                        buttonlin.setOrientation(LinearLayout.HORIZONTAL);
                        buttonlin.setWeightSum(3);
                        buttonlin.setLayoutParams(trithrelsize);
                        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageButtonParams.weight = 1;
                        imageButtonParams.width = convertdp(60);
                        imageButtonParams.height = convertdp(60);
                        ImageButton sharebutton = new ImageButton(this);
                        sharebutton.setBackgroundColor(Color.WHITE);
                        sharebutton.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        sharebutton.setLayoutParams(imageButtonParams);
                        sharebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        sharebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { String tempstringdeal="";
                                // The deal line is included in the share text only when non-empty,
                                // placed between the price and the short link.
                                if(!tempdeal.contentEquals("")){ tempstringdeal= "Deal : "+tempdeal+"\n\n"; }

                                Intent sendIntent = new Intent();
                                // The general share text puts the platform and item name on
                                // consecutive lines and always labels the price in dollars, e.g.
                                // 9.9 becomes "Now Price : $ 9.90".
                                sendIntent.setAction(Intent.ACTION_SEND); sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this item :\n\n"+tempshop+"\n"+tempname+"\n\nNow Price : $ "+df.format(tempprice)+"\n\n"+tempstringdeal+ Uri.parse(tempitemshortlink));
                                try{
                                    // The image may not be loaded yet, or may have failed to load
                                    Bitmap shareimage = imageview.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) imageview.getDrawable()).getBitmap() : null;
                                    if (shareimage != null) {
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.png");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        shareimage.compress(Bitmap.CompressFormat.PNG, 80, stream);
                                        stream.close();
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(TrackItem.this, getPackageName() + ".provider", cachePath));
                                    }
                                }
                                catch (IOException e){} sendIntent.setType("text/html"); sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Intent shareIntent=Intent.createChooser(sendIntent, "Share via");
                                startActivity(shareIntent);
                            }
                        });

                        //BUTTON CANCEL
                        ImageButton removebutton = new ImageButton(this);
                        removebutton.setBackgroundColor(Color.WHITE);
                        removebutton.setImageDrawable(getResources().getDrawable(R.drawable.cancelitem));
                        removebutton.setLayoutParams(imageButtonParams);
                        removebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        removebutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (SharedPrefManager.getInstance(TrackItem.this.getApplicationContext()).removeTrackItem(trackitemobj.toString())) {
                                        Toast.makeText(getApplicationContext(), "Removed Tracking Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                        TrackItem.this.finish();
                                        startActivity(new Intent(getApplicationContext(), TrackItem.class));
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error in removing tracking item", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException ignored) {}
                            }
                        });

                        //BUTTON TREND
                        ImageButton trendbutton = new ImageButton(this);
                        trendbutton.setBackgroundColor(Color.WHITE);
                        trendbutton.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        trendbutton.setLayoutParams(imageButtonParams);
                        trendbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trendbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), PriceTrend.class);
                                intent.putExtra("trenditem", trackitemobj.toString());
                                Toast.makeText(getApplicationContext(), "Viewing Price Trend Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });

                        //ADDING BUTTONS
                        buttonlin.addView(sharebutton); buttonlin.addView(trendbutton); buttonlin.addView(removebutton);
                        trbutton.addView(buttonlin);

                        //ADDING ALL ROWS
                        mytable.addView(tr0); mytable.addView(trbutton);
                        mytable.addView(trshop);
                        mytable.addView(trname);

                        if(tempstock>0) { TableRow trstock = new TableRow(getApplicationContext());
                            TextView mystock = new TextView(getApplicationContext());
                            mystock.setLayoutParams(trithrelsize);
                            mystock.setText("Stock Quantity : "+tempstock);
                            mystock.setTextSize(18);
                            mystock.setTextColor(Color.BLACK);
                            trstock.addView(mystock);
                            mytable.addView(trstock);
                        }
                        if(tempsold>0) { TableRow trsold = new TableRow(getApplicationContext());
                            TextView mysold = new TextView(getApplicationContext());
                            mysold.setLayoutParams(trithrelsize);
                            mysold.setText("No. of Items Sold : "+tempsold);
                            mysold.setTextSize(18);
                            mysold.setTextColor(Color.BLACK);
                            trsold.addView(mysold);
                            mytable.addView(trsold);
                        }
                        if(!tempshoplocation.contentEquals("")) { TableRow trshoplocation = new TableRow(getApplicationContext());
                            TextView myshoplocation = new TextView(getApplicationContext());
                            myshoplocation.setLayoutParams(trithrelsize);
                            myshoplocation.setText("Selling From : "+tempshoplocation);
                            myshoplocation.setTextSize(18);
                            myshoplocation.setTextColor(Color.BLACK);
                            trshoplocation.addView(myshoplocation);
                            mytable.addView(trshoplocation);
                        }

                        //PRODUCT PRICE ROW ADD
                        mytable.addView(trpprice);

                        if(!tempdeal.contentEquals("")) { TableRow trdeal = new TableRow(getApplicationContext());
                            TextView mydeal = new TextView(getApplicationContext());
                            mydeal.setLayoutParams(trithrelsize);
                            mydeal.setText("Deal : "+tempdeal);
                            mydeal.setTextSize(18);
                            mydeal.setTextColor(Color.BLACK);
                            trdeal.addView(mydeal);
                            mytable.addView(trdeal);
                        }

                        //EDIT TRACKING PRICE BUTTON
                        TableRow truser = new TableRow(getApplicationContext());
                        Button userbutton = new Button(getApplicationContext());
                        userbutton.setLayoutParams(trithrelsize);
                        ViewCompat.setBackgroundTintList(userbutton, ContextCompat.getColorStateList(getApplicationContext(), R.color.editbuttoncolor));
                        userbutton.setText("Edit Tracking Price");
                        userbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try { LayoutInflater inflater = (LayoutInflater) TrackItem.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                                    //INFLATE POPUP VIEW THROUGH THE CONTAINER ELEMENT
                                    View layout = inflater.inflate(R.layout.trackshoppopup_layout, (ViewGroup) findViewById(R.id.shoppopup_element));
                                    // create a wrap-content focusable PopupWindow
                                    final PopupWindow pwindo = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                                    pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
                                    final EditText editmaxprice = layout.findViewById(R.id.editTextItemPrice);
                                    // The popup opens prefilled with the stored target, or "0.0"
                                    // when none is set.
                                    editmaxprice.setText(Float.toString(maxprice));
                                    //CLOSE POPUP BUTTON ACTION
                                    Button btnclosepupop = layout.findViewById(R.id.btn_close_popup);
                                    btnclosepupop.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) { pwindo.dismiss(); }
                                    });
                                    //SUBMIT BUTTON ACTION
                                    Button btnsubmitpupop = layout.findViewById(R.id.btn_submit_popup);
                                    btnsubmitpupop.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            String maxtext= editmaxprice.getText().toString();
                                            if (TextUtils.isEmpty(maxtext)) { editmaxprice.setError("Please enter Tracking Price");  editmaxprice.requestFocus(); return; }
                                            float maxval;
                                            try { maxval = Float.parseFloat(maxtext); }
                                            catch (NumberFormatException e) { editmaxprice.setError("Tracking Price has to be a Number"); editmaxprice.requestFocus(); return; }

                                            // The target may equal but not exceed the current
                                            // price, e.g. with a price of 19.90 entering 20 is
                                            // rejected while "19.9" parses to the same float as
                                            // the stored price and is accepted.
                                            if(maxval> tempprice){ editmaxprice.setError("Tracking Price has to be <= Item Current Price");  editmaxprice.requestFocus(); return; }
                                            try {
                                                //REMOVE TO ADD
                                                trackitemobj.remove("maxprice");
                                                // Only maxprice is replaced; the entry has no low
                                                // bound in this layout, so nothing else in the
                                                // object changes.
                                                trackitemobj.put("maxprice", maxval);

                                                // The update again uses itemid and the full
                                                // serialized object, and a successful save restarts
                                                // the activity so the tracking row shows the new
                                                // target.
                                                if(SharedPrefManager.getInstance(TrackItem.this).updateTrackItem(tempid, trackitemobj.toString())){
                                                    Toast.makeText(TrackItem.this, "Tracking Price Updated...\nNew Tracking Price : "+df.format(maxval), Toast.LENGTH_SHORT).show();
                                                    TrackItem.this.finish(); startActivity(getIntent());
                                                }
                                                else{ Toast.makeText(TrackItem.this, "Error in Updating Tracking Price...", Toast.LENGTH_SHORT).show(); }
                                                pwindo.dismiss();
                                            } catch (JSONException | ExecutionException | InterruptedException e) { Toast.makeText(TrackItem.this, "Error in Updating Tracking Price...", Toast.LENGTH_SHORT).show(); pwindo.dismiss(); }
                                        } });
                                }
                                catch (Exception ignored) {} }
                        });
                        truser.addView(userbutton); mytable.addView(truser);

                        //Adding Tracked Price
                        TableRow trtrack = new TableRow(this);
                        TextView mytrack = new TextView(this);
                        mytrack.setLayoutParams(trithrelsize);
                        // The row shows the stored target when it is positive and otherwise the
                        // current price, e.g. target 0 and price 15 show 15.00.
                        if(maxprice>0) { mytrack.setText("Tracking Price : S$ " + df.format(maxprice)); }
                        else { mytrack.setText("Tracking Price : S$ "+df.format(tempprice)); }
                        mytrack.setTextSize(18);
                        mytrack.setTextColor(Color.BLACK);
                        trtrack.addView(mytrack);
                        mytable.addView(trtrack);

                        //BUTTON ADD
                        TableRow trbtn3 = new TableRow(getApplicationContext());
                        Button button3 = new Button(getApplicationContext());
                        button3.setLayoutParams(trithrelsize);
                        ViewCompat.setBackgroundTintList(button3, ContextCompat.getColorStateList(getApplicationContext(), R.color.buybuttoncolor));
                        button3.setText("Buy Now");
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = tempitemurl;
                                if (!url.isEmpty()) { Intent browserIntent = new Intent(Intent.ACTION_VIEW); browserIntent.setData(Uri.parse(url)); startActivity(browserIntent); }
                            } });
                        trbtn3.addView(button3); mytable.addView(trbtn3);

                        layout.addView(mytable);
                    }
                }
            }
            catch (JSONException ignored) {}
        }
    }

    /**
     * Converts dp to pixels by the display density and truncates toward zero, e.g. 60 dp at
     * density 2.625 gives 157.5 and becomes 157 pixels.
     */
    private int convertdp(int dpval){
        return (int) (dpval * (getResources().getDisplayMetrics().density));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true after inflating options_menu is what makes the options menu appear for
        // this activity.
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.options_menu, menu); return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { return (MenuActions.menuselect(this, item)); }

    @Override
    public void onBackPressed(){ if (isTaskRoot()) { if (back_pressed + 3000 > System.currentTimeMillis()) { finish(); super.onBackPressed(); }
        else { Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show(); } back_pressed = System.currentTimeMillis(); } else { super.onBackPressed(); } }

    /**
     * Fetches a bitmap from a URL on a background thread and sets it on the given view on the main
     * thread; temppos is stored from the loop index but is not read by this task.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage; int temppos; String noimageurl="https://media.example/myimages/noproductimage.jpg";
        public DownloadImageTask(ImageView bmImage, int t) { this.bmImage = bmImage; this.temppos = t; }
        protected Bitmap doInBackground(String... urls) {
            // The result starts as null so that a failed fetch and a failed fallback both end with
            // the view's image cleared.
            String urldisplay = urls[0]; Bitmap mIcon11 = null;
            // decodeStream returns null without throwing when the data is not an image, so the
            // fallback fetch below runs only when opening or reading the stream throws.
            try { InputStream in = new java.net.URL(urldisplay).openStream(); mIcon11 = BitmapFactory.decodeStream(in); in.close(); }
            catch (Exception e) { try { InputStream in = new java.net.URL(noimageurl).openStream(); mIcon11 = BitmapFactory.decodeStream(in); in.close(); } catch (IOException ignored) { } }
            return mIcon11; }
        /**
         * onPostExecute runs on the main thread, so it may touch the view; a null result leaves
         * the view with no visible image.
         */
        protected void onPostExecute(Bitmap result) { bmImage.setImageBitmap(result); } }

    /**
     * Downloads an SVG document and renders it into a small bitmap off the main thread, then sets
     * that bitmap on a view.
     */
    private class HttpImageRequestTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        public HttpImageRequestTask(ImageView bmImage) { this.bmImage = bmImage; }
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap mIcon11 = null;
            try { URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getInputStream opens the connection itself; the stream is passed straight to the
                // SVG parser.
                InputStream inputStream = connection.getInputStream();
                SVG svg = SVG.getFromInputStream(inputStream);
                // Setting the view box to the document's own size lets the drawing scale when the
                // width and height are changed to percentages next.
                svg.setDocumentViewBox(0f, 0f, svg.getDocumentWidth(), svg.getDocumentHeight());
                // set size as percentage (0 to 100)
                svg.setDocumentWidth("100%");
                svg.setDocumentHeight("100%");
                // The bitmap is always 100 by 100 pixels with an alpha channel, whatever the SVG's
                // stated size.
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The canvas is filled with white before rendering, so transparent parts of the
                // SVG come out white rather than see-through.
                canvas.drawRGB(255, 255, 255);
                svg.renderToCanvas(canvas);
                // Any exception in download, parsing or rendering gives a null bitmap instead of a
                // partial image.
                mIcon11 = bitmap; } catch (Exception e) { mIcon11 = null; }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view is switched to a software layer before the bitmap is set, and it happens
            // even when the bitmap is null.
            this.bmImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.bmImage.setImageBitmap(bitmap); }
    }
}
