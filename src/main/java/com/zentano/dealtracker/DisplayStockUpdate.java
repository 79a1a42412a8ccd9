/*
 * Shows one stock or fund item, passed in as a JSON string, as a card built entirely in code: an
 * image, share and price-trend buttons, the item's fields, its prices and a buy button. onCreate
 * reads the item from the "displayitem" extra and, when present, an earlier snapshot from
 * "displayolditem" to show the previous price and tracking high/low; with no item it hands over to
 * SearchStocks instead. DownloadImageTask fetches the image off the main thread, and the share
 * button uses whatever bitmap that task has set by the time of the tap. The anonymous click
 * listeners capture final copies of the parsed fields and share the DecimalFormat df. The class
 * also holds helpers that post a notification reopening this activity with the same JSON, plus
 * double-back-to-exit handling and a shared options menu.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything inside the layout's LinearLayoutStockUpdate container is created here in code rather
 * than inflated from XML.
 */
public class DisplayStockUpdate extends AppCompatActivity {

    /**
     * Builds the whole card synchronously. The headings are added before the try, so a JSON error
     * still leaves them on screen, but the table is attached only at the try's last step, so any
     * JSONException thrown partway shows no table at all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_stock_update);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Both extras are optional and read independently; an old item without a current one is
        // ignored, since only objectstring decides whether anything is shown.
        if (getIntent().hasExtra("displayitem")) {
            objectstring = getIntent().getExtras().getString("displayitem");
        }

        if (getIntent().hasExtra("displayolditem")) {
            oldobjectstring = getIntent().getExtras().getString("displayolditem");
        }

        if (!objectstring.contentEquals("")) {

            LinearLayout mylinearlayout = findViewById(R.id.LinearLayoutStockUpdate);

            // Both headings share these params with weight 2.0; the 10 and 30 margins are raw
            // pixels, unlike the values passed through convertdp.
            LinearLayout.LayoutParams myheadingparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    2.0f
            );

            myheadingparams.setMargins(0, 10, 0, 30);

            TextView myheading = new TextView(this);
            myheading.setLayoutParams(myheadingparams);
            myheading.setText("Displaying Finance Updates");
            myheading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            myheading.setTextSize(24);
            myheading.setTypeface(null, Typeface.BOLD);
            myheading.setTextColor(Color.BLACK);
            mylinearlayout.addView(myheading);
            TextView mydelayprice = new TextView(this);
            mydelayprice.setLayoutParams(myheadingparams);
            mydelayprice.setText("( Delayed Price )");
            mydelayprice.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            mydelayprice.setTextSize(20);
            mydelayprice.setTypeface(null, Typeface.ITALIC);
            mydelayprice.setTextColor(Color.BLACK);
            mylinearlayout.addView(mydelayprice);

            try {
                String tempitemurl ="";
                String tempitemshortlink ="";
                String tempsymbol ="";
                String tempname ="";
                String tempexchange ="";
                String tempsector ="";
                String tempcurrency ="";
                String temptype ="";
                String tempimageurl ="";
                float tempprice = 0;
                String tempstocktime = "";

                // Text that is not a JSON object throws here and skips straight to the catch.
                JSONObject jsonobject = new JSONObject(objectstring);

                // optString returns the "" default for missing keys, so these reads never throw;
                // only price and itemid below are mandatory.
                tempimageurl = jsonobject.optString("image","");
                jsonobject.optString("shop","");
                tempname = jsonobject.optString("name","");
                // getDouble throws when price is missing or cannot be read as a number; a numeric
                // string such as "12.5" is coerced to 12.5.
                tempprice = (float) jsonobject.getDouble("price");
                tempsymbol = jsonobject.optString("symbol","");
                // The itemid value is not kept, but getInt still throws when it is missing or not
                // a number, which ends the build in the catch.
                jsonobject.getInt("itemid");
                temptype = jsonobject.optString("type","");
                tempcurrency = jsonobject.optString("currency","");
                tempexchange = jsonobject.optString("exchange","");
                tempsector = jsonobject.optString("sector","");
                tempitemurl = jsonobject.optString("itemurl","");
                tempitemshortlink = jsonobject.optString("itemshortlink","");
                tempstocktime = jsonobject.optString("stocktime","");

                // Final copies are needed because the temp locals are reassigned above and so
                // cannot be captured by the anonymous click listeners below.
                final String tempitemurlfinal = tempitemurl;
                final String tempitemshortlinkfinal = tempitemshortlink;
                final String tempexchangefinal = tempexchange;
                final String tempstocktimefinal = tempstocktime;
                final String tempsymbolfinal = tempsymbol;
                final String tempnamefinal = tempname;
                final String tempcurrencyfinal = tempcurrency;
                final String temptypefinal = temptype;
                final float temppricefinal = tempprice;
                final JSONObject pricingjsondetails = jsonobject;

                TableLayout mytablelayout = new TableLayout(this);
                mytablelayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                // convertdp turns dp into pixels for this screen's density, so the padding keeps
                // its physical size across devices.
                mytablelayout.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                TableRow.LayoutParams tr1 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                // tr2 is one object handed to many views below; setLayoutParams keeps the
                // reference, so each later setMargins call on tr2 changes the margins of every
                // view that already holds it.
                TableRow.LayoutParams tr2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                tr2.setMargins(0, 10, 0, 10);
                TableRow.LayoutParams trparamsimage = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                trparamsimage.setMargins(0, 10, 0, 10);
                // Fixed image height of 100 dp; at density 2.0 that is 200 pixels.
                trparamsimage.height = convertdp(100);

                tr1.setMargins(0, convertdp(20), 0, convertdp(20));
                mytablelayout.setLayoutParams(tr1);

                TableRow myproductdetailsrow = new TableRow(this);

                final AppCompatImageView myproductimage = new AppCompatImageView(this);
                myproductimage.setLayoutParams(trparamsimage);
                myproductimage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // An item with no image URL goes straight to the placeholder image; the task also
                // falls back to it when a download throws.
                if( tempimageurl.contentEquals("") )
                {
                    new DownloadImageTask(myproductimage).execute("https://media.dealwatch.example/myimages/pricetrackersgfinance.jpg");
                }
                else
                {
                    // The download runs on a background thread and the bitmap reaches
                    // myproductimage in onPostExecute, after onCreate has returned.
                    new DownloadImageTask(myproductimage).execute(tempimageurl);
                }

                myproductdetailsrow.addView(myproductimage);
                mytablelayout.addView(myproductdetailsrow);

                // Rows are created here but added to the table further down; the order of the
                // addView calls, not of creation, fixes the on-screen order.
                TableRow mysymbolrow = new TableRow(this);
                TextView mysymbol = new TextView(this);
                mysymbol.setLayoutParams(tr2);
                mysymbol.setText("Symbol : " + tempsymbol);
                mysymbol.setTextSize(18);
                mysymbol.setTextColor(Color.BLACK);
                mysymbolrow.addView(mysymbol);

                TableRow mynamerow = new TableRow(this);
                TextView myname = new TextView(this);
                myname.setLayoutParams(tr2);
                myname.setText("Name : " + tempname);
                myname.setTextSize(18);
                myname.setTextColor(Color.BLACK);
                mynamerow.addView(myname);

                TableRow mypricerow = new TableRow(this);
                TextView myprice = new TextView(this);
                myprice.setLayoutParams(tr2);
                // Example: currency USD, price 12.5 and stocktime "close" give "Price : USD 12.50"
                // with "At close" on a second line.
                myprice.setText("Price : " + tempcurrency + " " + df.format(tempprice) + "\nAt " + tempstocktime);
                myprice.setTextSize(18);
                myprice.setTextColor(Color.BLACK);
                myprice.setTypeface(null, Typeface.BOLD);
                mypricerow.addView(myprice);


                TableRow mygravityrow = new TableRow(this);
                TextView mygravity = new TextView(this);
                mygravity.setLayoutParams(tr2);
                mygravity.setGravity(Gravity.CENTER_HORIZONTAL);
                mygravityrow.addView(mygravity);

                TableRow mybuttonsrow = new TableRow(this);
                final LinearLayout mybuttonslinearlayout = new LinearLayout(this);
                mybuttonslinearlayout.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 2 with each button at weight 1 splits the spare width into equal
                // halves; the subheading layout below uses the same split so each label sits under
                // its button.
                mybuttonslinearlayout.setWeightSum(2.0F);

                tr2.setMargins(0, 10, 0, 0);
                mybuttonslinearlayout.setLayoutParams(tr2);
                LinearLayout.LayoutParams myparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                myparams.weight = 1.0f;
                myparams.width = convertdp(60);
                myparams.height = convertdp(60);
                ImageButton imageButton = new ImageButton(this);
                imageButton.setBackgroundColor(Color.WHITE);
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                imageButton.setLayoutParams(myparams);
                imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Builds the share text from the captured fields on every tap and attaches the
                // currently shown image as a JPEG when there is one.
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The parsed short link is concatenated through its toString, so the link
                        // ends the text as given.
                        intent.putExtra(Intent.EXTRA_TEXT, "Check out this " + temptypefinal + " :\n\nSymbol : " + tempsymbolfinal + "\nName : " + tempnamefinal + "\n\nExchange : " + tempexchangefinal + "\n\nPrice : " + tempcurrencyfinal + " " + df.format(temppricefinal) + " (" + tempstocktimefinal + ")\n\n" + Uri.parse(tempitemshortlinkfinal) );
                        FileOutputStream fos;
                        try {
                            // There is no bitmap while the image loads or after it failed; the
                            // text is then shared alone.
                            Drawable drawable = myproductimage.getDrawable();
                            Bitmap bm = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
                            if (bm != null) {
                                // Written to the app-specific external pictures folder under one
                                // fixed name, so each share overwrites the previous file.
                                File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg");
                                fos = new FileOutputStream(imagePath);
                                // JPEG quality 80 out of 100.
                                bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                fos.close();
                                // The authority, package name plus ".provider", has to match a
                                // FileProvider declared for the app, or getUriForFile throws
                                // IllegalArgumentException.
                                Uri contentUrl = FileProvider.getUriForFile(DisplayStockUpdate.this, getPackageName()+".provider", imagePath);
                                intent.putExtra(Intent.EXTRA_STREAM, contentUrl);
                            }
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }

                        intent.setType(intent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                        // Lets the chosen app read the content URI; without this grant the
                        // receiver cannot open the attached image.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent shareIntent = Intent.createChooser(intent, "Share via");
                        startActivity(shareIntent);

                    }
                });

                ImageButton mytrendbutton = new ImageButton(this);
                mytrendbutton.setBackgroundColor(Color.WHITE);
                mytrendbutton.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                mytrendbutton.setLayoutParams(myparams);
                mytrendbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mytrendbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The trend screen receives the complete current item JSON under
                        // "trenditem", not only the fields shown here.
                        String mytrenditem = pricingjsondetails.toString();
                        Intent intent = new Intent(DisplayStockUpdate.this, PriceTrend.class);
                        intent.putExtra("trenditem", mytrenditem);
                        Toast.makeText(DisplayStockUpdate.this, "Viewing Price Trend : \n" + tempnamefinal, Toast.LENGTH_SHORT).show();
                        startActivity(intent);

                    }
                });


                mybuttonslinearlayout.addView(imageButton);
                mybuttonslinearlayout.addView(mytrendbutton);
                mybuttonsrow.addView(mybuttonslinearlayout);

                TableRow mybuttonsubheadingrow = new TableRow(this);
                LinearLayout mysubheadinglinearlayout = new LinearLayout(this);
                tr2.setMargins(0, 0, 0, 30);
                mysubheadinglinearlayout.setOrientation(LinearLayout.HORIZONTAL);
                mysubheadinglinearlayout.setWeightSum(2.0F);
                mysubheadinglinearlayout.setLayoutParams(tr2);

                TextView mysharesubheading = new TextView(this);
                mysharesubheading.setLayoutParams(tr2);
                mysharesubheading.setText("Share");
                mysharesubheading.setTextSize(12);
                mysharesubheading.setTextColor(Color.GRAY);
                mysharesubheading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                TextView mytrendsubheading = new TextView(this);
                mytrendsubheading.setLayoutParams(tr2);
                mytrendsubheading.setText("Price Trend");
                mytrendsubheading.setTextSize(12);
                mytrendsubheading.setTextColor(Color.GRAY);
                mytrendsubheading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                mysubheadinglinearlayout.addView(mysharesubheading);
                mysubheadinglinearlayout.addView(mytrendsubheading);
                mybuttonsubheadingrow.addView(mysubheadinglinearlayout);
                // The button and label rows go directly under the image row, ahead of the text
                // rows.
                mytablelayout.addView(mybuttonsrow);
                mytablelayout.addView(mybuttonsubheadingrow);

                mytablelayout.addView(mysymbolrow);
                mytablelayout.addView(mynamerow);
                tr2.setMargins(0, 10, 0, 10);

                // Only the sector row is skipped when empty; exchange, type and currency always
                // get a row, e.g. "Exchange : " for an item with no exchange.
                if (!tempsector.contentEquals("")) {
                    TableRow mysectorrow = new TableRow(this);
                    TextView mysector = new TextView(this);
                    mysector.setLayoutParams(tr2);
                    mysector.setText("Sector : " + tempsector);
                    mysector.setTextSize(18);
                    mysector.setTextColor(Color.BLACK);
                    mysectorrow.addView(mysector);
                    mytablelayout.addView(mysectorrow);
                }

                TableRow myexchangerow = new TableRow(this);
                TextView myexchange = new TextView(this);
                myexchange.setLayoutParams(tr2);
                myexchange.setText("Exchange : " + tempexchange);
                myexchange.setTextSize(18);
                myexchange.setTextColor(Color.BLACK);
                myexchangerow.addView(myexchange);
                mytablelayout.addView(myexchangerow);

                TableRow mytyperow = new TableRow(this);
                TextView mytype = new TextView(this);
                mytype.setLayoutParams(tr2);
                mytype.setText("Type : " + temptype);
                mytype.setTextSize(18);
                mytype.setTextColor(Color.BLACK);
                mytyperow.addView(mytype);
                mytablelayout.addView(mytyperow);

                TableRow mycurrencyrow = new TableRow(this);
                TextView mycurrency = new TextView(this);
                mycurrency.setLayoutParams(tr2);
                mycurrency.setText("Currency : " + tempcurrency);
                mycurrency.setTextSize(18);
                mycurrency.setTextColor(Color.BLACK);
                mycurrencyrow.addView(mycurrency);
                mytablelayout.addView(mycurrencyrow);


                // With a previous snapshot, the previous price row comes first and the current
                // price row follows it; without one only the current price row is added here.
                if (!oldobjectstring.contentEquals("")) {

                    JSONObject oldjsonobject = new JSONObject(oldobjectstring);

                    // price and stocktime are mandatory in the snapshot: if either is missing, the
                    // JSONException skips everything below, so the current price, the buy button
                    // and the whole table are not shown.
                    float responseoldprice = (float) oldjsonobject.getDouble("price");
                    // maxprice and minprice default to 0 when missing.
                    float tempresponsemaxprice = (float) oldjsonobject.optDouble("maxprice",0.0);
                    float tempresponseminprice = (float) oldjsonobject.optDouble("minprice",0.0);
                    String itemoldstocktime = oldjsonobject.getString("stocktime");


                    TableRow myoldpricerow = new TableRow(this);
                    TextView myoldprice = new TextView(this);
                    myoldprice.setLayoutParams(tr2);
                    // The previous price is labelled with the current item's currency, not with
                    // one read from the snapshot.
                    myoldprice.setText("Previous Pricing : " + tempcurrency + " " + df.format(responseoldprice) + "\nAt " + itemoldstocktime);
                    myoldprice.setTextSize(18);
                    myoldprice.setTextColor(Color.RED);
                    myoldpricerow.addView(myoldprice);
                    mytablelayout.addView(myoldpricerow);

                    mytablelayout.addView(mypricerow);

                    // Only maxprice is tested; a snapshot with maxprice 20 and no minprice shows a
                    // low of 0.00.
                    if( tempresponsemaxprice >0 ) {
                        TableRow mymaxminpricerow = new TableRow(this);
                        TextView mymaxminprice = new TextView(this);
                        mymaxminprice.setLayoutParams(tr2);
                        mymaxminprice.setText("Tracking High Price : " + tempcurrency + " " + df.format(tempresponsemaxprice) + "\nTracking Low Price : " + tempcurrency + " " + df.format(tempresponseminprice) );
                        mymaxminprice.setTextSize(18);
                        mymaxminprice.setTextColor(Color.BLACK);
                        mymaxminpricerow.addView(mymaxminprice);
                        mytablelayout.addView(mymaxminpricerow);
                    }

                } else {

                    mytablelayout.addView(mypricerow);

                }

                TableRow mybuttonrow = new TableRow(this);
                Button mybutton = new Button(this);
                mybutton.setLayoutParams(tr2);
                ViewCompat.setBackgroundTintList(mybutton, ContextCompat.getColorStateList(this, R.color.buybuttoncolor));
                mybutton.setText("Buy Financial Product");
                mybutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty item URL gives an empty URI, which no app can view, so
                        // nothing is opened.
                        String url = tempitemurlfinal;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        if (!url.isEmpty()) {
                            startActivity(i);
                        }
                    }
                });

                mybuttonrow.addView(mybutton);
                mytablelayout.addView(mybuttonrow);

                // Attaching the table is the try block's last step, so the card appears only when
                // every mandatory field parsed.
                mylinearlayout.addView(mytablelayout);

            } catch (JSONException e) {

            }

        } else {

            // finish() only marks the activity to close; the next line still runs and opens
            // SearchStocks in its place.
            finish();
            startActivity(new Intent(getApplicationContext(), com.zentano.dealtracker.SearchStocks.class));
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    /**
     * Fetches a bitmap for one ImageView off the main thread; only urls[0] is read.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Placeholder fetched when the first download throws.
         */
        String noimageurl = "https://media.dealwatch.example/myimages/pricetrackersgfinance.jpg";

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            String url = urls[0];
            Bitmap bitemimage = null;
            try {
                // BitmapFactory returns null rather than throwing for data it cannot decode, so a
                // reachable URL that serves no image yields null without trying the placeholder.
                InputStream in = new java.net.URL(url).openStream();
                bitemimage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Fall back to the placeholder image
                try {
                    // A failure of this second fetch is swallowed and the method returns null.
                    InputStream in2 = new java.net.URL(noimageurl).openStream();
                    bitemimage = BitmapFactory.decodeStream(in2);
                    in2.close();
                } catch (IOException d) {
                }

            }
            return bitemimage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the image view, which the share button
            // then treats as no bitmap.
            bmImage.setImageBitmap(result);

        }
    }

    /**
     * Downloads an SVG document and rasterises it into a fixed 100 by 100 pixel bitmap for an
     * ImageView.
     */
    private class HttpImageRequestTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public HttpImageRequestTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            try {
                String url = urls[0];
                URL downloadurl = new URL(url);

                HttpURLConnection urlConnection = (HttpURLConnection) downloadurl.openConnection();

                SVG mysvg = SVG.getFromInputStream(urlConnection.getInputStream());
                // Setting the view box to the document's own size and the width and height to 100%
                // makes the drawing scale to fill the canvas it is rendered into.
                mysvg.setDocumentViewBox(0, 0, mysvg.getDocumentWidth(), mysvg.getDocumentHeight());
                mysvg.setDocumentWidth("100%");
                mysvg.setDocumentHeight("100%");
                // The bitmap is filled white before rendering, so transparent parts of the SVG
                // come out white.
                Bitmap mybitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas mycanvas = new Canvas(mybitmap);
                mycanvas.drawRGB(255, 255, 255);
                mysvg.renderToCanvas(mycanvas);
                return mybitmap;
            } catch (Exception e) {
                // Any failure, network or SVG parsing, yields null, which onPostExecute sets as an
                // empty image.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * The result is truncated toward zero: 20 dp at density 2.75 is 55.0, giving 55; 15 dp at 1.5
     * is 22.5, giving 22.
     */
    private int convertdp(int dp) {
        float d = getResources().getDisplayMetrics().density;

        return (int) (dp * d);
    }

    /**
     * Field initializers run when the activity object is constructed, before onCreate, so these
     * already hold "" when the extras are checked.
     */
    String objectstring = "";
    String oldobjectstring = "";
    String mysearchresult = "";

    /**
     * Channel passed to the notification builder; from Android 8 a notification is shown only when
     * a channel with this ID exists.
     */
    private final String CHANNEL_ID = "kryxshopping1";


    /**
     * Posts a notification for one tracked stock from its JSON string itemjsonstring, with img as
     * both large icon and image in the expanded view. Tapping the notification reopens this activity with the same
     * JSON as "displayitem".
     */
    private void createkryxnotification(String itemjsonstring, Bitmap img) throws JSONException, ParseException {

        // These defaults remain for every field not reached: with "price" missing, the price stays
        // 0 and prints as 0.00, and itemid stays 0, so the pending intent and the notification
        // both use id 0.
        Integer responseitemid = 0;
        Integer tempincart = 0;
        float responseprice = 0;
        String itemsymbol = "";
        String itemname = "";
        String tempcurrency = "";
        String tempexchange = "";

        JSONArray jsonarray = new JSONArray();

        // Fields are read in order; reading stops at the first missing one
        try {
            JSONObject jsonobject = new JSONObject(itemjsonstring);
            // The "symbol" field is stored in itemsymbol and shown as the stock symbol line.
            itemsymbol = jsonobject.getString("symbol");
            itemname = jsonobject.getString("name");
            tempexchange = jsonobject.getString("exchange");
            tempcurrency = jsonobject.getString("currency");
            responseprice = (float) jsonobject.getDouble("price");
            responseitemid = jsonobject.getInt("itemid");
        } catch (JSONException e) {

        }


        String mybodycontent = "Stock Symbol : " + itemsymbol + "\nName : " + itemname;
        String myexchangecontent = "Stock Exchange : " + tempexchange;
        String mypricecontent = "Price : " + tempcurrency + " " + df.format(responseprice);

        Intent myintent = new Intent(getApplicationContext(), DisplayStockUpdate.class);
        // The intent is started from a notification, outside any activity's task, which is why it
        // carries NEW_TASK.
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        myintent.putExtra("displayitem", itemjsonstring);
        // A unique action on every call makes each intent differ under Intent.filterEquals, so a
        // new PendingIntent is created rather than an existing one being matched and updated.
        myintent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent mypendingintent = null;

        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there; the item id serves as the request code on both branches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            mypendingintent = PendingIntent.getActivity(getApplicationContext(), responseitemid, myintent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mypendingintent = PendingIntent.getActivity(getApplicationContext(), responseitemid, myintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Create a notification and set the notification channel.
        NotificationCompat.Builder mybuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Stock Tracking Added")
                .setContentText("Expand to view more Details").setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomBigContentView(remoteView("Tracked Stock Details", mybodycontent + "\n" + myexchangecontent + "\n" + mypricecontent, img))
                .setLargeIcon(img)
                .setAutoCancel(true)
                .setContentIntent(mypendingintent);

        NotificationCompat.InboxStyle myinboxmessage = new NotificationCompat.InboxStyle();
        myinboxmessage.setBigContentTitle("Tracked Stock Details");
        myinboxmessage.addLine(mybodycontent);
        myinboxmessage.addLine(myexchangecontent);
        myinboxmessage.addLine(mypricecontent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Without the notification permission the method returns silently and nothing is posted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            return;

        }

        // The item id doubles as the notification id, so a later notification for the same itemid
        // replaces the one already shown.
        notificationManager.notify(responseitemid, mybuilder.build());


    }

    /**
     * Fills the custom expanded notification layout: the image view takes the given bitmap, and
     * the app icon comes from a drawable resource.
     */
    private RemoteViews remoteView(String title, String contents, Bitmap myproductimage) {

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notificationlayout);

        remoteView.setImageViewBitmap(R.id.imageViewNotificationImage, myproductimage);
        remoteView.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
        remoteView.setTextViewText(R.id.textViewNotificationTitle, title);
        remoteView.setTextViewText(R.id.textViewNotificationContents, contents);

        return remoteView;
    }

    /**
     * Always two decimals and no grouping: 12.5 gives "12.50" and 1234 gives "1234.00"; used for
     * the card, the share text and the notification text.
     */
    private DecimalFormat df = new DecimalFormat("0.00");


    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press only shows
     * the toast.
     */
    private long back_pressed;

    @Override
    public void onBackPressed() {

        if (isTaskRoot()) {
            // Example: a press at t=10000 ms shows the toast and stores 10000; a second press at
            // 11500 falls inside 10000 + 3000 and exits, while one at 14000 would only show the
            // toast again.
            if ((back_pressed + 3000) > System.currentTimeMillis()) {

                finish();

                super.onBackPressed();

            } else {

                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();

            }
            back_pressed = System.currentTimeMillis();
        } else {
            // When other activities sit below this one in the task, back works as usual, with no
            // confirmation.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated options menu show.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu handling is delegated to MenuActions.menuselect, and its result is returned as
        // whether the item was handled.
        return MenuActions.menuselect(this, item);
    }

}
