/*
 * Builds one card at startup for each record in a saved JSON search result, shown when the
 * launching intent carries no "displayitem" text. Each card has an image, a row of share,
 * price-trend and track buttons, text rows for the record's fields, and a buy button that opens
 * the record's URL. If no search result is saved, the activity closes and opens SearchStocks
 * instead. Images load off the UI thread through DownloadImageTask, and the share and track
 * handlers use whatever bitmap the card's image view holds when tapped. Tracking checks a high/low
 * price pair in a popup, stores it through SharedPrefManager and, for a newly stored item, posts a
 * notification that reopens the record in DisplayStockUpdate.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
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
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStockActivity extends AppCompatActivity {
    /**
     * Holds the "displayitem" extra. It stays "" when that extra is absent, and only that empty
     * value makes onCreate build cards from the saved search result.
     */
    String objectstring="";
    String oldobjectstring="";
    /**
     * JSON array text read from SharedPrefManager in onCreate; each element of the array becomes
     * one card.
     */
    String mysearchresult="";
    /**
     * Channel id passed to every NotificationCompat.Builder here. On Android 8.0 and later a
     * notification appears only if a channel with this id exists.
     */
    private final String CHANNEL_ID = "kryxshopping1";
    /**
     * Time in milliseconds of the last back press at the task root. It starts at 0, so the first
     * press only shows the warning toast.
     */
    private long back_pressed;
    /**
     * Always prints two decimals, rounding as DecimalFormat does: 12.5 gives "12.50" and 3.14159
     * gives "3.14". The cards, the share text and the notification all use it, so prices look the
     * same everywhere.
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Reads the intent extras, then either leaves for SearchStocks when nothing is saved or
     * appends a header and one TableLayout card per saved record to LinearLayoutStockDisplay. All
     * views are made in code, so the card layout is changed here, not in XML.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_stock);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Checking hasExtra first means getExtras() is only read when a bundle with this key
        // exists. A missing key leaves the field at "".
        if (this.getIntent().hasExtra("displayitem")) {
            objectstring = getIntent().getExtras().getString("displayitem");
        }

        if (this.getIntent().hasExtra("displayolditem")) {
            oldobjectstring = getIntent().getExtras().getString("displayolditem");
        }


        // A non-empty "displayitem" skips this whole block, so no cards are built from the saved
        // search.
        if (objectstring.contentEquals("")){


            mysearchresult = SharedPrefManager.getInstance(this).getSearchResult();

            // With nothing saved there is nothing to show. The activity finishes and SearchStocks
            // is started in its place.
            if (mysearchresult.contentEquals("")){
                finish();
                Intent myintent = new Intent(this,SearchStocks.class);
                startActivity(myintent);
            }else{

                // Every card built in the loop below is appended to this container in array order,
                // under the two header labels.
                LinearLayout mylayout=findViewById(R.id.LinearLayoutStockDisplay);

                //LayoutParams for table rows margins (left, top, right, bottom)
                LinearLayout.LayoutParams descriptionParams1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,2);
                // setMargins takes raw pixels, not dp, so these margins shrink in size on denser
                // screens, unlike the convertdp values used further down.
                descriptionParams1.setMargins(0, 10, 0, 30);

                TextView mysearchcategorylabel = new TextView(this);
                mysearchcategorylabel.setLayoutParams(descriptionParams1);
                mysearchcategorylabel.setText("Displaying Finance Result");
                mysearchcategorylabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                mysearchcategorylabel.setTextSize(24);
                mysearchcategorylabel.setTypeface(null, Typeface.BOLD);
                mysearchcategorylabel.setTextColor(Color.BLACK);
                mylayout.addView(mysearchcategorylabel);

                TextView mysearchcategorylabelnotice = new TextView(this);
                mysearchcategorylabelnotice.setLayoutParams(descriptionParams1);
                mysearchcategorylabelnotice.setText("( Delayed Price )");
                mysearchcategorylabelnotice.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                mysearchcategorylabelnotice.setTextSize(20);
                mysearchcategorylabelnotice.setTypeface(null, Typeface.ITALIC);
                mysearchcategorylabelnotice.setTextColor(Color.BLACK);
                mylayout.addView(mysearchcategorylabelnotice);

                try {
                    // A malformed string throws here and lands in the catch at the end, leaving
                    // only the two header labels on screen.
                    JSONArray jsonArray = new JSONArray(mysearchresult);

                    for (int i = 0; i < jsonArray.length(); ++i) {

                        JSONObject rec = jsonArray.getJSONObject(i);
                        String tempimageurl = rec.optString("image","");
                        String tempshopname = rec.optString("shop","");
                        String tempname = rec.optString("name","");
                        // getDouble and getInt throw when "price" or "itemid" is missing or not
                        // numeric. Because the catch sits outside the loop, cards already added
                        // stay and every later record is dropped. With records A, B and C and no
                        // price on B, only A is shown.
                        float tempprice = (float) rec.getDouble("price");
                        String tempsymbol = rec.optString("symbol","");
                        int tempitemid = rec.getInt("itemid");
                        String temptype = rec.optString("type","");
                        String tempcurrency = rec.optString("currency","");
                        String tempexchange = rec.optString("exchange","");
                        String tempsector = rec.optString("sector","");
                        String tempitemurl = rec.optString("itemurl","");
                        String tempitemshortlink = rec.optString("itemshortlink","");
                        String tempstocktime = rec.optString("stocktime","");

// opening a table
                        TableLayout mytable = new TableLayout(this);
                        mytable.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        // Padding is given in dp and turned into pixels: 20 dp at density 2.0 is
                        // 40 px.
                        mytable.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));

//build layout params for the table and its rows
                        TableRow.LayoutParams descriptionParams5 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);

//LayoutParams for table rows margins (left, top, right, bottom)
                        TableRow.LayoutParams descriptionParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                        descriptionParams.setMargins(0, 10, 0, 10);

//LayoutParams for imageview
                        TableRow.LayoutParams descriptionParams2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                        descriptionParams2.setMargins(0, 10, 0, 10);
                        // The image cell is fixed at 100 dp tall however large the downloaded
                        // bitmap is.
                        descriptionParams2.height=convertdp(100);

                        // This table-level margin is converted from dp, unlike the raw-pixel row
                        // margins above.
                        descriptionParams5.setMargins(0, convertdp(20), 0, convertdp(20));

//set layout params for tables
                        mytable.setLayoutParams(descriptionParams5);


// Image row

                        TableRow productimagerow = new TableRow(this);
                        final AppCompatImageView productImage = new AppCompatImageView(this);
                        productImage.setLayoutParams(descriptionParams2);
                        productImage.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

                        // An empty "image" value uses the bundled finance icon at once. Otherwise
                        // the view stays empty until DownloadImageTask delivers a bitmap.
                        if (tempimageurl.contentEquals("")){
                            productImage.setImageDrawable(getResources().getDrawable(R.drawable.pricetrackersgfinanceicon));
                        }else{
                            // Each card starts its own task. AsyncTask.execute runs tasks one
                            // after another on the serial executor, so images arrive in card
                            // order.
                            new DownloadImageTask(productImage).execute(tempimageurl);
                        }

                        productimagerow.addView(productImage);
                        mytable.addView(productimagerow);


//add a product symbol row, and its description textview
                        TableRow productsymbolrow = new TableRow(this);
                        TextView productsymbloname = new TextView(this);
                        productsymbloname.setLayoutParams(descriptionParams);
                        productsymbloname.setText("Symbol : " + tempsymbol);
                        productsymbloname.setTextSize(18);
                        productsymbloname.setTextColor(Color.BLACK);
                        productsymbolrow.addView(productsymbloname);

//add a product name row, and its description textview
                        TableRow productnamerow = new TableRow(this);
                        TextView productname = new TextView(this);
                        productname.setLayoutParams(descriptionParams);
                        productname.setText("Name : " + tempname);
                        productname.setTextSize(18);
                        productname.setTextColor(Color.BLACK);
                        productnamerow.addView(productname);

//add a product price row, and its description textview
                        TableRow productpricerow = new TableRow(this);
                        TextView productprice = new TextView(this);
                        productprice.setLayoutParams(descriptionParams);

                        // For currency "USD", price 12.5 and stocktime T, this reads "Price : USD
                        // 12.50" with "At T" on a second line.
                        productprice.setText("Price : " + tempcurrency + " " +  df.format(tempprice) + "\nAt " + tempstocktime);
                        productprice.setTextSize(18);
                        productprice.setTextColor(Color.BLACK);
                        productprice.setTypeface(null, Typeface.BOLD);
                        productpricerow.addView(productprice);

                        TableRow spacerow = new TableRow(this);
                        TextView spaceh = new TextView(this);
                        spaceh.setLayoutParams(descriptionParams);
                        spaceh.setGravity(Gravity.CENTER_HORIZONTAL);
                        spacerow.addView(spaceh);

                        //Add share button here
                        final JSONObject myrec = rec;
                        // The listeners below capture myrec, the same JSONObject held in
                        // jsonArray. The maxprice and minprice values the track handler puts on it
                        // stay there, and a later Price Trend tap on that card sends them along.
                        TableRow mybuttonrow = new TableRow(this);

                        //Parent Linear layout
                        LinearLayout ll = new LinearLayout(this);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        // Each of the three buttons has weight 1 out of this sum of 3, so spare
                        // width in the row is split equally among them.
                        ll.setWeightSum(3);
                        descriptionParams.setMargins(0, 10, 0, 0);
                        ll.setLayoutParams(descriptionParams);

                        LinearLayout.LayoutParams ImageButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ImageButtonParams.weight=1;
                        ImageButtonParams.width=convertdp(60);
                        // The 60 dp width and height are base sizes; the weight then adds an equal
                        // share of any spare row width.
                        ImageButtonParams.height=convertdp(60);

                        ImageButton myshare = new ImageButton(this);
                        myshare.setBackgroundColor(Color.WHITE);
                        myshare.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        myshare.setLayoutParams(ImageButtonParams);
                        myshare.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // Builds the share text from the values captured for this card and
                        // attaches the current image as a JPEG when one is shown.
                        myshare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // Adding a Uri to a String inserts its text form, so the short
                                // link appears as written in the record, after the price and
                                // stocktime.
                                String ExtraText = "Check out this "+ temptype +" :\n\nSymbol : " + tempsymbol  + "\nName : " + tempname + "\n\nExchange : " +  tempexchange + "\n\nPrice : " + tempcurrency + " " +  df.format(tempprice) + " (" + tempstocktime + ")" + "\n\n" + Uri.parse(tempitemshortlink);
                                intent.putExtra(Intent.EXTRA_TEXT, ExtraText);

                                // save bitmap to the app's pictures directory
                                try {
                                    // Get the bitmap image; there is none while it loads or after
                                    // it failed, and then the text is shared alone
                                    Bitmap imagebitmap = productImage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable)productImage.getDrawable()).getBitmap() : null;
                                    if (imagebitmap != null) {
                                        // The same file name is used for every share, so each
                                        // share overwrites the previous image. The app-specific
                                        // external directory needs no storage permission on
                                        // current Android versions.
                                        File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"share_image.jpg");
                                        FileOutputStream stream = new FileOutputStream(cachePath);
                                        // Quality 80 of 100. JPEG has no alpha channel, so
                                        // transparent areas of the bitmap are not kept.
                                        imagebitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                        stream.close();
                                        // FileProvider only resolves this authority when the
                                        // manifest declares a provider with the same authority,
                                        // package name plus ".provider", and a path covering the
                                        // pictures directory.
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DisplayStockActivity.this, getPackageName()+".provider",cachePath));
                                    }
                                } catch (IOException e) {
                                }


                                intent.setType(intent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                                // Without this flag the chosen app could not open the content URI
                                // handed over in EXTRA_STREAM.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                Intent chooser = Intent.createChooser(intent, "Share via");
                                // Let the user pick the app to share with
                                startActivity(chooser);
                            }
                        });

                        ImageButton myprice = new ImageButton(this);
                        myprice.setBackgroundColor(Color.WHITE);
                        myprice.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        myprice.setLayoutParams(ImageButtonParams);
                        myprice.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        myprice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(DisplayStockActivity.this, PriceTrend.class);
                                // The whole record goes to PriceTrend as JSON text, including
                                // maxprice and minprice once this card has been tracked.
                                intent.putExtra("trenditem",myrec.toString());
                                Toast.makeText(DisplayStockActivity.this, "Viewing Price Trend : \n" + tempname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });

                        ImageButton mytrack = new ImageButton(this);
                        mytrack.setBackgroundColor(Color.WHITE);
                        mytrack.setImageDrawable(getResources().getDrawable(R.drawable.trackpricing));
                        mytrack.setLayoutParams(ImageButtonParams);
                        mytrack.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        mytrack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // inflate the layout of the popup window
                                    LayoutInflater inflater = (LayoutInflater) DisplayStockActivity.this
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The popup content is inflated from trackpopup_layout. Its
                                    // two EditTexts and two buttons are looked up on popupView
                                    // below.
                                    View popupView = inflater.inflate(R.layout.trackpopup_layout, (ViewGroup) findViewById(R.id.popup_element));

                                    // create the popup window
                                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    boolean focusable = true; // lets taps outside the popup also dismiss it
                                    // The popup is created fresh on every Track tap, so inputs
                                    // from an earlier popup are not kept.
                                    final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

                                    // show the popup window
                                    // which view you pass in doesn't matter, it is only used for the window token
                                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                                    // get a reference to the views in the popup layout
                                    final EditText maxpricetext = popupView.findViewById(R.id.editTextMaxPrice);
                                    final EditText minpricetext = popupView.findViewById(R.id.editTextMinPrice);
                                    Button closeButton = popupView.findViewById(R.id.btn_close_popup);
                                    Button submitButton = popupView.findViewById(R.id.btn_submit_popup);

                                    // set a click listener for the popup window close button
                                    closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // dismiss the popup window
                                            popupWindow.dismiss();
                                        }
                                    });


                                    // set a click listener on the submit button
                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // get text field inputs
                                            String mymaxpricestring = maxpricetext.getText().toString();
                                            String myminpricestring = minpricetext.getText().toString();
                                            // These zeros are only placeholders. Each value is
                                            // replaced by a successful parse before it is used,
                                            // and a failed parse returns early.
                                            float mymaxval = 0;
                                            float myminval = 0;

                                            //Validate Inputs
                                            if (TextUtils.isEmpty(mymaxpricestring)) {
                                                maxpricetext.setError("Please enter High Price");
                                                maxpricetext.requestFocus();
                                            } else if (TextUtils.isEmpty(myminpricestring)) {
                                                minpricetext.setError("Please enter Low Price");
                                                minpricetext.requestFocus();
                                            } else {
                                                try {
                                                    // Float.parseFloat accepts forms such as "12.5" or "
                                                    // 7 " (surrounding spaces are trimmed). Text such as
                                                    // "12,5" throws and shows the error.
                                                    mymaxval = Float.parseFloat(mymaxpricestring);
                                                } catch (NumberFormatException e) {
                                                    maxpricetext.setError("High Price has to be a Number");
                                                    maxpricetext.requestFocus();
                                                    return;
                                                }

                                                try {
                                                    myminval = Float.parseFloat(myminpricestring);
                                                } catch (NumberFormatException e) {
                                                    minpricetext.setError("Low Price has to be a Number");
                                                    minpricetext.requestFocus();
                                                    return;
                                                }

                                                // Equal values pass: a high of 5 and a low of 5 are
                                                // accepted, while a high of 4 with a low of 5 is
                                                // rejected.
                                                if (mymaxval < myminval) {
                                                    maxpricetext.setError("High Price has to be more than Low Price");
                                                    maxpricetext.requestFocus();
                                                } else {
                                                    //All is validated and Good to Proceed
                                                    try {
                                                        // Writes the limits onto the shared record, so the
                                                        // JSON text built below and any later use of myrec
                                                        // include them.
                                                        myrec.put("maxprice", mymaxval);
                                                        myrec.put("minprice", myminval);

                                                        boolean result = false;
                                                        // Takes the image shown at this moment: none
                                                        // (null) while the download has not finished or
                                                        // after it failed.
                                                        Bitmap img = productImage.getDrawable() instanceof BitmapDrawable
                                                                ? ((BitmapDrawable)productImage.getDrawable()).getBitmap() : null;
                                                        // The boolean decides the message: true is treated
                                                        // as a new tracking entry, false as an item already
                                                        // being tracked.
                                                        result = SharedPrefManager.getInstance(DisplayStockActivity.this)
                                                                .setTrackItem(myrec.toString(),img);

                                                        if (result) {

                                                            Toast.makeText(DisplayStockActivity.this, "New Tracking : " + temptype + "\n" + tempname, Toast.LENGTH_SHORT).show();
                                                            // Only a newly stored item gets a notification,
                                                            // built from the same record text that was just
                                                            // stored.
                                                            createkryxnotification(myrec.toString(),img);
                                                        } else {
                                                            Toast.makeText(DisplayStockActivity.this, "Already Tracking " + temptype + "...", Toast.LENGTH_SHORT).show();
                                                        }

                                                        // The popup closes after either outcome of a stored
                                                        // request. If one of the caught exceptions is thrown
                                                        // before this line, the popup stays open.
                                                        popupWindow.dismiss();

                                                    } catch (JSONException e) {
                                                    } catch (ParseException e) {
                                                    } catch (InterruptedException e) {
                                                    } catch (ExecutionException e) {
                                                    } catch (IOException e) {
                                                    }
                                                }

                                            }

                                        }
                                    });
                                }
                                catch (Exception e) {
                                }

                            }
                        });

                        //Add all three buttons to table
                        ll.addView(myshare);
                        ll.addView(myprice);
                        ll.addView(mytrack);
                        // Adding order sets the on-screen order left to right: Share, Price Trend,
                        // Track.
                        mybuttonrow.addView(ll);

                        //Text label for the icons
                        TableRow myiconslabels = new TableRow(this);
                        LinearLayout mllabel = new LinearLayout(this);

                        descriptionParams.setMargins(0, 0, 0, 30);
                        mllabel.setOrientation(LinearLayout.HORIZONTAL);
                        // The labels use the same three-way split as the button row, so each
                        // caption sits under its icon.
                        mllabel.setWeightSum(3);
                        mllabel.setLayoutParams(descriptionParams);

                        TextView mstextlabel = new TextView(this);
                        mstextlabel.setLayoutParams(descriptionParams);
                        mstextlabel.setText("Share");
                        mstextlabel.setTextSize(12);
                        mstextlabel.setTextColor(Color.GRAY);
                        mstextlabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        TextView ptextlabel = new TextView(this);
                        ptextlabel.setLayoutParams(descriptionParams);
                        ptextlabel.setText("Price Trend");
                        ptextlabel.setTextSize(12);
                        ptextlabel.setTextColor(Color.GRAY);
                        ptextlabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        TextView ttextlabel = new TextView(this);
                        ttextlabel.setLayoutParams(descriptionParams);
                        ttextlabel.setText("Track");
                        ttextlabel.setTextSize(12);
                        ttextlabel.setTextColor(Color.GRAY);
                        ttextlabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        mllabel.addView(mstextlabel);
                        mllabel.addView(ptextlabel);
                        mllabel.addView(ttextlabel);

                        myiconslabels.addView(mllabel);

                        // Rows are added to the card in this order: image, buttons, captions,
                        // symbol, name, then the detail rows, price and buy button. The order rows
                        // are created in does not matter; only this addView order does.
                        mytable.addView(mybuttonrow);
                        mytable.addView(myiconslabels);


                        mytable.addView(productsymbolrow);
                        mytable.addView(productnamerow);

                        descriptionParams.setMargins(0, 10, 0, 10);

                        //Add a sector row if not empty
                        if (!tempsector.contentEquals("")) {
                            TableRow mytablesector = new TableRow(this);
                            TextView mysectorlabel = new TextView(this);
                            mysectorlabel.setLayoutParams(descriptionParams);
                            mysectorlabel.setText("Sector : " + tempsector);
                            mysectorlabel.setTextSize(18);
                            mysectorlabel.setTextColor(Color.BLACK);
                            mytablesector.addView(mysectorlabel);
                            mytable.addView(mytablesector);
                        }

                        TableRow mytableexchange = new TableRow(this);
                        TextView myexchangelabel = new TextView(this);
                        myexchangelabel.setLayoutParams(descriptionParams);
                        myexchangelabel.setText("Exchange : " + tempexchange);
                        myexchangelabel.setTextSize(18);
                        myexchangelabel.setTextColor(Color.BLACK);
                        mytableexchange.addView(myexchangelabel);
                        mytable.addView(mytableexchange);

                        TableRow mytabletype = new TableRow(this);
                        TextView mytypelabel = new TextView(this);
                        mytypelabel.setLayoutParams(descriptionParams);
                        mytypelabel.setText("Type : " + temptype);
                        mytypelabel.setTextSize(18);
                        mytypelabel.setTextColor(Color.BLACK);
                        mytabletype.addView(mytypelabel);
                        mytable.addView(mytabletype);

                        TableRow mytablecurrency = new TableRow(this);
                        TextView mycurrencylabel = new TextView(this);
                        mycurrencylabel.setLayoutParams(descriptionParams);
                        mycurrencylabel.setText("Currency : " + tempcurrency);
                        mycurrencylabel.setTextSize(18);
                        mycurrencylabel.setTextColor(Color.BLACK);
                        mytablecurrency.addView(mycurrencylabel);
                        mytable.addView(mytablecurrency);

                        // The price row was built earlier but is added here, so it appears after
                        // the currency row and just above the buy button.
                        mytable.addView(productpricerow);
//Add button for opening buy link
                        TableRow mytablebutton = new TableRow(this);
                        Button mybutton = new Button(this);
                        mybutton.setLayoutParams(descriptionParams);
                        // Sets the button tint from the buybuttoncolor color state list through
                        // ViewCompat, which also covers older platform versions.
                        ViewCompat.setBackgroundTintList(mybutton, ContextCompat.getColorStateList(this, R.color.buybuttoncolor));
                        mybutton.setText("Buy Financial Product");
                        mybutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String myurl = tempitemurl;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Opens tempitemurl in whatever app handles ACTION_VIEW; an empty
                                // URL, which no app can view, opens nothing.
                                i.setData(Uri.parse(myurl));
                                if (!myurl.isEmpty()) {
                                    startActivity(i);
                                }
                            }
                        });
                        mytablebutton.addView(mybutton);
                        mytable.addView(mytablebutton);

//add table to the display layout
                        mylayout.addView(mytable);
                    }

                }catch (JSONException e) {
                }

            }


        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    /**
     * Multiplies by the screen density and truncates: 20 dp at density 1.5 is 30 px, and 25 dp at
     * 1.5 is 37.5, cut to 37 px.
     */
    private int convertdp(int mydp){
        //convert dp to px
        return  (int) (mydp * getResources().getDisplayMetrics().density);

    }

    /**
     * Parses the record text, builds the notification texts, an intent back to DisplayStockUpdate
     * and the expanded RemoteViews, then posts it with the item id as the notification id. It
     * returns without posting when POST_NOTIFICATIONS is not granted.
     */
    private void createkryxnotification(String itemjsonstring, Bitmap img) throws JSONException, ParseException {
        String mysymbol="";
        String myname="";
        String myexchange="";
        String mycurrency="";
        float myprice=0;
        float myminprice=0;
        float mymaxprice=0;
        int itemid=0;
        String mytype="";
        Integer mysector = 0;
        String mylastchecked="";
        JSONArray jsonArray = new JSONArray();

        // One missing key stops the parsing there, and every later field keeps its default, such
        // as "" or 0. The optional "sector" value is read but not stored.
        try{
            JSONObject myitem = new JSONObject(itemjsonstring);
            mysymbol = myitem.getString("symbol");
            myname = myitem.getString("name");
            myexchange = myitem.getString("exchange");
            mycurrency = myitem.getString("currency");
            myprice = (float)myitem.getDouble("price");
            mymaxprice = (float)myitem.getDouble("maxprice");
            myminprice = (float) myitem.getDouble("minprice");
            itemid = myitem.getInt("itemid");
            mytype = myitem.getString("type");
            myitem.optString("sector");
            mylastchecked = myitem.getString("stocktime");
        } catch (JSONException e) {
        }

        // The collapsed notification shows the title from mynotification1. The other texts are
        // joined with newlines into the expanded custom view.
        String mynotification1 = "New " + mytype + " Tracking Added";
        String mynotification2 = "Tracked " + mytype + " Details";
        String mynotification3="Symbol : " + mysymbol +
                "\nName : " + myname;
        String mynotification4="Exchange : " + myexchange;
        String mynotification5="Price : " + mycurrency + " " + df.format(myprice) +
                "\n(" + mylastchecked + ")";
        // The leading newline leaves a blank line between the price block and the two tracking
        // limits in the expanded text.
        String mynotification6="\nTracking High Price : " + mycurrency + " " + df.format(mymaxprice) +
                "\nTracking Low Price : " + mycurrency + " " + df.format(myminprice);
        // Using the item id means a second notification for the same item replaces the first
        // instead of adding another.
        int notificationId = itemid;

        Intent mynotintent = new Intent(getApplicationContext(), DisplayStockUpdate.class);
        // The activity is started from the application context through the notification, which
        // needs FLAG_ACTIVITY_NEW_TASK.
        mynotintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mynotintent.putExtra("displayitem", itemjsonstring);
        // A time-based action makes each intent different under Intent.filterEquals, which ignores
        // extras. Each notification then gets its own PendingIntent carrying its own record text
        // instead of sharing one with the same request code.
        mynotintent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = null;
        // From Android 12 (API 31) a PendingIntent must state whether it is mutable, so
        // FLAG_IMMUTABLE is added there; older versions get FLAG_UPDATE_CURRENT alone.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),itemid,mynotintent,PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),itemid, mynotintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Auto-cancel removes the notification when it is tapped, and the tap fires pendingIntent.
        // The custom big view is what shows once the notification is expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(mynotification1)
                .setContentText("Expand to view more Details")
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCustomBigContentView(remoteView(mynotification2,mynotification3 + "\n" + mynotification4 + "\n" + mynotification5 + "\n" + mynotification6,img))
                .setLargeIcon(img)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(mynotification2);
        inboxStyle.addLine(mynotification3);
        inboxStyle.addLine(mynotification4);
        inboxStyle.addLine(mynotification5);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
         // On devices where the user has not granted POST_NOTIFICATIONS the method ends here.
         // Tracking is already stored by then, so only the notification is skipped.
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
          return;
        }
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Fills notificationlayout with the item bitmap, the bundled app icon, a title and multi-line
     * contents, for use as the expanded notification view.
     */
    private RemoteViews remoteView(String title, String contents,Bitmap img){

        RemoteViews remoteView = new RemoteViews(getPackageName(),R.layout.notificationlayout);
        remoteView.setImageViewBitmap(R.id.imageViewNotificationImage,img);
        remoteView.setImageViewResource(R.id.imageViewAppIcon,R.drawable.dealtrackericon);
        remoteView.setTextViewText(R.id.textViewNotificationTitle,title);
        remoteView.setTextViewText(R.id.textViewNotificationContents,contents);

        return remoteView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated options_menu visible.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every menu choice goes to MenuActions.menuselect, and its boolean is returned as the
        // handled flag.
        return MenuActions.menuselect(this, item);

    }

    @Override
    public void onBackPressed() {
        // Only at the root of the task does back need confirming. Otherwise back behaves normally
        // and returns to the previous activity.
        if (this.isTaskRoot()) {

            // The second press must come within 3000 ms of the first. A press at 10000 ms stores
            // 10000, and a press at 12000 ms exits because 13000 > 12000; a press at 14000 ms
            // would warn again.
            if (back_pressed + 3000 > System.currentTimeMillis()){
                finish();
                super.onBackPressed();
            }else{
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // The time is stored after every press at the root, so each warning starts a new
            // three-second window.
            back_pressed = System.currentTimeMillis();
        }else
            super.onBackPressed();
    }
    /**
     * Downloads one raster image per card on a background thread and sets it on the given
     * ImageView on the UI thread. When the first URL throws, it tries a fixed fallback image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Fallback address, used only when opening or reading the card's own URL throws.
         */
        String noimageurl = "https://images.example/myimages/pricetrackersgfinance.jpg";
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only urls[0] is read; any further arguments are ignored.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;

                try {
                    InputStream in = new URL(urldisplay).openStream();
                    // decodeStream returns null for data it cannot decode without throwing, so a
                    // null bitmap can reach onPostExecute.
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    // fall back to the default finance image
                    try {
                        // If the fallback also fails, mIcon11 keeps the null it was given at the
                        // start.
                        InputStream in = new URL(noimageurl).openStream();
                        mIcon11 = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException ioException) {
                    }

                }

            // Returns the decoded bitmap from the card URL or the fallback, or null when neither
            // gave one.
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so it can touch the view. A null result leaves the view
            // without an image, which the share and track handlers treat as no image.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Fetches an SVG over HTTP, renders it onto a square bitmap and sets it on the given
     * ImageView. Any failure, from a bad URL to unparsable SVG, returns null.
     */
    private class HttpImageRequestTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        public HttpImageRequestTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                String urldisplay = urls[0];
                URL url = new URL(urldisplay);
                // The stream comes from the HttpURLConnection, and the SVG library reads and
                // parses it in one call.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                SVG svg = SVG.getFromInputStream(inputStream);

                // Give the svg a view box matching its document size so it keeps its aspect ratio
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());

                // Scale the svg to fill the viewport it is rendered into
                svg.setDocumentWidth("100%");
                svg.setDocumentHeight("100%");

                // Render the svg onto a white 100x100 bitmap
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawRGB(255, 255, 255);
                svg.renderToCanvas(canvas);

                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(Bitmap result) {

            // Software rendering is set on the view just before the bitmap is assigned, matching
            // what onCreate sets on card images.
            bmImage.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

            bmImage.setImageBitmap(result);
        }
    }

}
