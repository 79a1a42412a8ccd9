/*
 * Shows one tracked item and its recent price history in two stacked cards, built from a JSON
 * string passed in the "trenditem" intent extra. onCreate parses that JSON and picks one of three
 * layouts from its "shop" field: hotel-booking shops, "Stocks", or every other shop. It adds the
 * details card, then calls trendsearch, which posts the item's key fields on a background thread.
 * A successful reply adds a second card with a time and price table and a line chart, which
 * renderData configures. mChart is assigned in that reply handler before renderData reads it, and
 * df formats every shown price to two decimals.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.caverock.androidsvg.SVG;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTrend extends AppCompatActivity {

    /**
     * Milliseconds of the last back press while this is the task root. It starts at 0, so 0 + 3000
     * is always below the current time and the first press only shows the toast.
     */
    private long back_pressed;
    /**
     * Stays "" when the extra is absent, which makes the guard in onCreate skip all card building.
     */
    String objectstring = "";
    /**
     * Always prints two decimals, for example 12.5 as "12.50" and 7 as "7.00"; used for both
     * cards.
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Null until trendsearch's reply handler creates it, so renderData can only run after that
     * assignment.
     */
    private LineChart mChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_trend);

        // Hidden here and shown only while the SearchTrend request is running.
        final ProgressBar mprogressBar = findViewById(R.id.progressBarPriceTrend);
        mprogressBar.setVisibility(View.GONE);

        Intent trendintent = getIntent();
        // finish() does not return from onCreate, so the code below still runs; objectstring stays
        // "", so the guard skips building the card.
        if (getIntent().hasExtra("trenditem")) {
            objectstring = trendintent.getExtras().getString("trenditem");
        }
        else {
            finish();
            startActivity(new Intent(getApplicationContext(),MyDashboard.class));
        }

        // Everything that builds the details card and starts the history request sits behind this
        // check.
        if (!objectstring.contentEquals(""))
        {
            LinearLayout layout = findViewById(R.id.LinearLayoutPriceTrend);
            LinearLayout.LayoutParams paramstl =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            paramstl.setMargins(0,10,0,30);

            // The card that holds every detail row; padding is 20dp at the sides and 30dp top and
            // bottom, converted to pixels.
            TableLayout ll = new TableLayout(getApplicationContext());
            ll.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            ll.setPadding(convertdp(20),convertdp(30), convertdp(20),convertdp(30));
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params2.setMargins(0,10,0,10);
            // Image rows use a fixed height
            TableRow.LayoutParams paramsimg = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            paramsimg.setMargins(0,10,0,10);
            // 200dp becomes 400 pixels on a density-2.0 screen, so every image row has the same
            // height whatever the bitmap size.
            paramsimg.height = convertdp(200);
            params.setMargins(0,convertdp(20),0,convertdp(20));
            ll.setLayoutParams(params);

            //ADD Empty View
            TableRow rowempty = new TableRow(PriceTrend.this);
            TextView tempty = new TextView(PriceTrend.this);
            tempty.setLayoutParams(params2);
            tempty.setGravity(Gravity.CENTER_HORIZONTAL);
            rowempty.addView(tempty);

            TableRow row1;
            TextView t1;

            JSONObject trendresult;

            try
            {
                // Any required key that is missing or has the wrong type makes a get call throw.
                // Control then goes to the catch at the end, so neither card is added and
                // trendsearch is never called. An image download started before the failing call
                // still runs.
                trendresult = new JSONObject(objectstring);

                String tempshop = trendresult.getString("shop");

                // Exact, case-sensitive match on four shop names selects the hotel layout;
                // "Stocks" and every other value fall to the later branches.
                if (tempshop.contentEquals("Agoda") || tempshop.contentEquals("Booking") || tempshop.contentEquals("Trip") || tempshop.contentEquals("Expedia"))
                {
                    String tempitemimg = trendresult.getString("image");
                    String tempitemname = trendresult.getString("name");
                    float tempitemprice = (float) trendresult.getDouble("price");
                    // Review and unit are optional and default to ""; the other hotel fields use
                    // get calls and are required.
                    String temphotelreview = trendresult.optString("hotelreview","");
                    String temphotelunit = trendresult.optString("hotelunit","");
                    String temphoteladdress = trendresult.getString("hoteladdress");
                    String temphotelbookingdates = trendresult.getString("hotelbookingdates");
                    String temphotelbookingpax = trendresult.getString("hotelbookingpax");
                    // The value is not kept, but the call still requires an integer "itemid" key,
                    // or the card is not built.
                    trendresult.getInt("itemid");
                    // For hotels the "id" field, not "itemid", is what trendsearch sends as the
                    // item id.
                    int trendshopid = trendresult.getInt("id");
                    final String tempitemurl = trendresult.getString("itemurl");

                    //ADD Image row
                    TableRow rowimg = new TableRow(PriceTrend.this);
                    final ImageView iv = new ImageView(PriceTrend.this);
                    iv.setLayoutParams(paramsimg);
                    // A value containing "pimages/" is treated as a relative server path and
                    // prefixed with the API host. Because this test comes first, such values are
                    // prefixed even if they also contain "http".
                    if (tempitemimg.contains("pimages/"))
                    {
                        new DownloadImageTask(iv,0).execute("https://api.pricewatch.example/"+tempitemimg);
                    }
                    else if (tempitemimg.contains("http"))
                    {
                        new DownloadImageTask(iv,0).execute(tempitemimg);
                    }
                    else
                    {
                        // Any other value is a file name under the app's external Pictures
                        // directory; if the file is absent the bundled no-image drawable is shown
                        // instead.
                        File imgFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), tempitemimg);
                        Bitmap noimagebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                        if (imgFile.exists()) {
                            // decodeFile returns null for an unreadable file, and a null bitmap
                            // leaves the image view empty.
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            iv.setImageBitmap(myBitmap);
                        } else {
                            iv.setImageBitmap(noimagebitmap);
                        }
                    }
                    rowimg.addView(iv);

                    //ADD Booking Platform row
                    TableRow rowshop = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    // Each detail row wraps one TextView in its own TableRow, so a row can be
                    // added or left out on its own.
                    t1.setText("Booking Platform : "+tempshop);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowshop.addView(t1);

                    //ADD Hotel Name
                    TableRow rowname = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setText("Hotel : "+tempitemname);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowname.addView(t1);

                    //Item price
                    TableRow rowprice = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    // The price is rendered with df, for example a stored 99.9 shows as "NOW Price
                    // : $ 99.90".
                    t1.setText("NOW Price : $ " + df.format(tempitemprice));
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    t1.setTypeface(null, Typeface.BOLD_ITALIC);
                    rowprice.addView(t1);

                    //Empty View
                    row1 = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setGravity(Gravity.CENTER_HORIZONTAL);
                    row1.addView(t1);

                    // The order of these addView calls is the display order: spacer, image,
                    // platform, hotel name, then the optional rows, price and button.
                    ll.addView(rowempty);
                    ll.addView(rowimg);
                    ll.addView(rowshop);
                    ll.addView(rowname);

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Details : "+temphotelunit);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    // Each optional row is built regardless but attached only when its text is
                    // non-empty.
                    if (!temphotelunit.contentEquals(""))
                    {
                        ll.addView(row1);
                    }

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    // Concatenating with "" gives the TextView a String; address, dates and guest
                    // count show without a label.
                    t1.setText(""+temphoteladdress);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    if (!temphoteladdress.contentEquals(""))
                    {
                        ll.addView(row1);
                    }

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Review : "+temphotelreview);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    if (!temphotelreview.contentEquals(""))
                    {
                        ll.addView(row1);
                    }

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText(""+temphotelbookingdates);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    if (!temphotelbookingdates.contentEquals(""))
                    {
                        ll.addView(row1);
                    }

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText(""+temphotelbookingpax);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    if (!temphotelbookingpax.contentEquals(""))
                    {
                        ll.addView(row1);
                    }

                    // The price row was built earlier but is attached here, so it shows after all
                    // the optional hotel rows.
                    ll.addView(rowprice);

                    //ADD Book Button
                    row1 = new TableRow(getApplicationContext());
                    Button addBtn=new Button(getApplicationContext());
                    addBtn.setLayoutParams(params2);
                    ViewCompat.setBackgroundTintList(addBtn, ContextCompat.getColorStateList(PriceTrend.this,R.color.buybuttoncolor));
                    addBtn.setText("Book Now");
                    // tempitemurl is final so this anonymous listener can capture it; a tap opens
                    // the item URL with ACTION_VIEW.
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String temptrendurl = tempitemurl;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(temptrendurl));
                            startActivity(browserIntent);
                        }
                    });
                    row1.addView(addBtn);
                    ll.addView(row1);

                    // The details card is attached before trendsearch starts, so the history card,
                    // added later to the same layout, always appears below it.
                    layout.addView(ll);

                    // Hotels send their name as the search key and the "id" field as the item id.
                    trendsearch(tempitemname,tempitemurl,trendshopid,tempshop);

                }
                else if (tempshop.contentEquals("Stocks"))
                {
                    // Only "price" and "itemid" are required for stocks; every other field
                    // defaults to "" when missing.
                    String tempitemimg = trendresult.optString("image","");
                    String tempitemname = trendresult.optString("name","");
                    float tempitemprice = (float) trendresult.getDouble("price");
                    String tempitemsymbol = trendresult.optString("symbol","");
                    int trenditemid = trendresult.getInt("itemid");
                    String tempitemtype = trendresult.optString("type","");
                    String tempitemcurrency = trendresult.optString("currency","");
                    String tempitemexchange = trendresult.optString("exchange","");
                    String tempitemsector = trendresult.optString("sector","");
                    final String tempitemurl = trendresult.optString("itemurl","");
                    // The short link is read with a default and not kept, so it never affects the
                    // card.
                    trendresult.optString("itemshortlink","");
                    String tempitemtime = trendresult.optString("stocktime","");

                    //ADD Image row
                    row1 = new TableRow(getApplicationContext());
                    final ImageView iv = new ImageView(getApplicationContext());
                    iv.setLayoutParams(paramsimg);
                    // An empty image value shows the bundled finance icon; an "http" value is
                    // downloaded with position 1; anything else is looked up as a local file with
                    // the same fallback as the other branches.
                    if (tempitemimg.contentEquals(""))
                    {
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.pricetrackersgfinanceicon));
                    }
                    else if (tempitemimg.contains("http"))
                    {
                        new DownloadImageTask(iv,1).execute(tempitemimg);
                    }
                    else
                    {
                        File imgFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), tempitemimg);
                        Bitmap noimagebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                        if (imgFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            iv.setImageBitmap(myBitmap);
                        } else {
                            iv.setImageBitmap(noimagebitmap);
                        }
                    }
                    row1.addView(iv);
                    // The stock card has no leading spacer row; the image is its first row.
                    ll.addView(row1);

                    //ADD Symbol row
                    TableRow rowsymbol = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Stock Symbol : "+tempitemsymbol);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowsymbol.addView(t1);

                    TableRow rowname = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Name : "+tempitemname);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowname.addView(t1);

                    //Item price
                    TableRow rowprice = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    // Combines currency, price and quote time on two lines, for example currency
                    // "USD" and price 1.5 give "Price : USD 1.50" followed by "At " and the
                    // stocktime text.
                    t1.setText("Price : " + tempitemcurrency+" " + df.format(tempitemprice) + "\nAt "+tempitemtime);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    t1.setTypeface(null, Typeface.BOLD);
                    rowprice.addView(t1);

                    //Empty View
                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setGravity(Gravity.CENTER_HORIZONTAL);
                    row1.addView(t1);

                    // Display order for stocks: image, symbol, name, sector when non-empty,
                    // exchange, type, currency, price, button.
                    ll.addView(rowsymbol);
                    ll.addView(rowname);

                    if (!tempitemsector.contentEquals(""))
                    {
                        row1 = new TableRow(getApplicationContext());
                        t1 = new TextView(getApplicationContext());
                        t1.setLayoutParams(params2);
                        t1.setText("Sector : " + tempitemsector);
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        row1.addView(t1);
                        ll.addView(row1);
                    }

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    // Exchange, type and currency rows are always added, even with an empty value
                    // after the label.
                    t1.setText("Exchange : " + tempitemexchange);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    ll.addView(row1);

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Type : " + tempitemtype);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);
                    ll.addView(row1);

                    row1 = new TableRow(getApplicationContext());
                    t1 = new TextView(getApplicationContext());
                    t1.setLayoutParams(params2);
                    t1.setText("Currency : " + tempitemcurrency );
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    row1.addView(t1);

                    ll.addView(row1);

                    ll.addView(rowprice);

                    //ADD Buy Button
                    row1 = new TableRow(getApplicationContext());
                    Button addBtn=new Button(getApplicationContext());
                    addBtn.setLayoutParams(params2);
                    ViewCompat.setBackgroundTintList(addBtn, ContextCompat.getColorStateList(getApplicationContext(),R.color.buybuttoncolor));
                    addBtn.setText("Buy Stock");
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String temptrendurl = tempitemurl;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(temptrendurl));
                            // A stock without an item URL has nothing to open
                            if (!temptrendurl.isEmpty()) {
                                startActivity(browserIntent);
                            }
                        }
                    });
                    row1.addView(addBtn);
                    ll.addView(row1);

                    layout.addView(ll);

                    // Stocks send the symbol as the search key and "itemid" as the item id.
                    trendsearch(tempitemsymbol,tempitemurl,trenditemid,tempshop);

                }
                else
                {
                    // The default shop layout needs image, name, price, itemid, id, brand, stock,
                    // sold, originalprice, shopid, shoplocation and itemurl; only itemdeal is
                    // optional.
                    String tempitemimg = trendresult.getString("image");
                    String tempitemname = trendresult.getString("name");
                    float tempitemprice = (float) trendresult.getDouble("price");
                    String tempitemdeal = trendresult.optString("itemdeal","");
                    trendresult.getInt("itemid");
                    int tempitemshopid = trendresult.getInt("id");
                    // brand, originalprice and shopid are read only so their absence or wrong type
                    // aborts the card; their values are not shown.
                    trendresult.getString("brand");
                    int temppriceitemstock = trendresult.getInt("stock");
                    int temppriceitemsold = trendresult.getInt("sold");
                    trendresult.getDouble("originalprice");
                    trendresult.getInt("shopid");
                    String tempshoplocation = trendresult.getString("shoplocation");
                    final String tempitemurl = trendresult.getString("itemurl");

                    //ADD Image row
                    TableRow rowimg = new TableRow(PriceTrend.this);
                    final ImageView iv = new ImageView(PriceTrend.this);
                    iv.setLayoutParams(paramsimg);
                    // Same three-way image choice as the hotel branch: server-relative path, full
                    // URL, then local file with a no-image fallback.
                    if (tempitemimg.contains("pimages/"))
                    {
                        new DownloadImageTask(iv,0).execute("https://api.pricewatch.example/"+tempitemimg);
                    }
                    else if (tempitemimg.contains("http"))
                    {
                        new DownloadImageTask(iv,0).execute(tempitemimg);
                    }
                    else
                    {
                        File imgFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), tempitemimg);
                        Bitmap noimagebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noproductimage);
                        if (imgFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            iv.setImageBitmap(myBitmap);
                        } else {
                            iv.setImageBitmap(noimagebitmap);
                        }
                    }
                    rowimg.addView(iv);

                    //ADD Shopping row
                    TableRow rowshop = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setText("Shopping Platform : "+tempshop);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowshop.addView(t1);

                    //ADD Item name row
                    TableRow rowname = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setText("Item Name : "+tempitemname);
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    rowname.addView(t1);

                    //Item price
                    TableRow rowprice = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setText("NOW Price : $ " + df.format(tempitemprice));
                    t1.setTextSize(18);
                    t1.setTextColor(Color.BLACK);
                    t1.setTypeface(null, Typeface.BOLD_ITALIC);
                    rowprice.addView(t1);

                    //Empty View
                    row1 = new TableRow(PriceTrend.this);
                    t1 = new TextView(PriceTrend.this);
                    t1.setLayoutParams(params2);
                    t1.setGravity(Gravity.CENTER_HORIZONTAL);
                    row1.addView(t1);

                    ll.addView(rowempty);
                    ll.addView(rowimg);
                    ll.addView(rowshop);
                    ll.addView(rowname);

                    // Stock quantity and items sold are shown only when above zero; 0 or a
                    // negative count hides the row.
                    if (temppriceitemstock>0)
                    {
                        row1 = new TableRow(getApplicationContext());
                        t1 = new TextView(getApplicationContext());
                        t1.setLayoutParams(params2);
                        t1.setText("Stock Quantity : "+temppriceitemstock);
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        row1.addView(t1);
                        ll.addView(row1);

                    }

                    if (temppriceitemsold>0)
                    {
                        row1 = new TableRow(getApplicationContext());
                        t1 = new TextView(getApplicationContext());
                        t1.setLayoutParams(params2);
                        t1.setText("No. of Items Sold : "+temppriceitemsold);
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        row1.addView(t1);
                        ll.addView(row1);
                    }

                    // The seller location row is shown only for a non-empty value.
                    if (!tempshoplocation.contentEquals(""))
                    {
                        row1 = new TableRow(getApplicationContext());
                        t1 = new TextView(getApplicationContext());
                        t1.setLayoutParams(params2);
                        t1.setText("Selling From : "+tempshoplocation);
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        row1.addView(t1);
                        ll.addView(row1);
                    }

                    // Price is attached after stock, sold and location, and before the optional
                    // deal row.
                    ll.addView(rowprice);

                    // An empty itemdeal, the default, hides the deal row.
                    if (!tempitemdeal.contentEquals(""))
                    {
                        row1 = new TableRow(getApplicationContext());
                        t1 = new TextView(getApplicationContext());
                        t1.setLayoutParams(params2);
                        t1.setText("Deal : "+tempitemdeal);
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        row1.addView(t1);
                        ll.addView(row1);
                    }

                    //ADD Buy Button
                    row1 = new TableRow(getApplicationContext());
                    Button addBtn=new Button(getApplicationContext());
                    addBtn.setLayoutParams(params2);
                    ViewCompat.setBackgroundTintList(addBtn, ContextCompat.getColorStateList(PriceTrend.this,R.color.buybuttoncolor));
                    addBtn.setText("Buy Now");
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String temptrendurl = tempitemurl;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(temptrendurl));
                            startActivity(browserIntent);

                        }
                    });
                    row1.addView(addBtn);
                    ll.addView(row1);

                    layout.addView(ll);

                    // The default layout sends the item name and the "id" field, like hotels.
                    trendsearch(tempitemname,tempitemurl,tempitemshopid,tempshop);
                }



            } catch (JSONException e) {
            }

        }

    }



    /**
     * Configures both axes, then fills the chart. The x axis holds Unix seconds padded by 3600 on
     * each side, so timestamps 1000 to 5000 give a range of -2600 to 8600. The y axis runs from
     * 90% of the low price to 110% of the high, so prices 10 and 20 give 9 to 22. Called from
     * onPostExecute on a newly created chart, getData() is null and the else branch builds a
     * styled dataset.
     */
    public void renderData(ArrayList<Entry> yVals, float minprice,float stocktrendhighprice,float maxtimestamp,float mintimestamp) {

        XAxis xAxis = mChart.getXAxis();
        // X values are raw timestamps, so their label text comes entirely from this formatter.
        xAxis.setValueFormatter(new LineChartXAxisValueFormatter());
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setAxisMaximum(maxtimestamp+3600f);
        xAxis.setAxisMinimum(mintimestamp-3600f);
        // Up to eight labels, turned 90 degrees so the date text does not overlap.
        xAxis.setLabelCount(8);
        xAxis.setLabelRotationAngle(90f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setAxisMaximum(stocktrendhighprice * 1.1f);
        leftAxis.setAxisMinimum(minprice * 0.9f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(false);

        YAxis rightAxis = mChart.getAxisRight();
        // Only the left axis is drawn; the right axis is turned off.
        rightAxis.setEnabled(false);

        // When a dataset already exists, only its points are swapped and the chart is told to
        // recompute, keeping the existing styling.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set.setValues(yVals);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        }
        else {
            // A single dataset with dashed dark-grey lines, small solid dots and a filled area
            // below the line.
            LineDataSet set1 = new LineDataSet(yVals, "Price Data");
            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(Color.DKGRAY);
            set1.setCircleColor(Color.DKGRAY);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15f);

            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_blue);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.DKGRAY);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            // Value labels drawn above points use two decimals, matching the table rows.
            data.setValueFormatter(new DefaultValueFormatter(2));

            // set data
            mChart.setData(data);
        }

    }


    /**
     * Multiplies by screen density and truncates, so 15dp at density 1.5 gives 22.5, returned as
     * 22.
     */
    private int convertdp(int inputdp)
    {
        return (int) (inputdp * getResources().getDisplayMetrics().density);
    }


    /**
     * Starts a background POST for the item's price history. The parameters are final so the local
     * SearchTrend class can read them from doInBackground. The reply then builds the second card.
     */
    private void trendsearch(final String producttrend, final String trendurl, final int trenditemid,final String trendshop)
    {
        class SearchTrend extends AsyncTask<Void,Void,String> {

            /**
             * Looked up when the task object is created, which happens on the UI thread inside
             * trendsearch.
             */
            final ProgressBar mprogressBar = findViewById(R.id.progressBarPriceTrend);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The bar stays visible until onPostExecute hides it, whatever the reply.
                mprogressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mprogressBar.setVisibility(View.GONE);

                try
                {
                    // A reply that is not valid JSON throws JSONException, caught below, so no
                    // history card is added after the bar is hidden.
                    JSONObject trendobj = new JSONObject(s);



                    // When "error" is false the message is toasted and the table and chart are
                    // built; otherwise only the message is toasted.
                    if (!trendobj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), trendobj.getString("message"), Toast.LENGTH_SHORT).show();

                        ArrayList<Entry> yVals = new ArrayList<Entry>();

                        LinearLayout layout = findViewById(R.id.LinearLayoutPriceTrend);
                        LinearLayout.LayoutParams paramstl =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                        paramstl.setMargins(0,10,0,30);

                        // Second card, built with the same padding and margins as the details
                        // card.
                        TableLayout ll = new TableLayout(getApplicationContext());
                        ll.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        ll.setPadding(convertdp(20),convertdp(30), convertdp(20),convertdp(30));
                        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        params2.setMargins(0,10,0,10);
                        params.setMargins(0,convertdp(20),0,convertdp(20));
                        ll.setLayoutParams(params);

                        TableRow row1;
                        TextView t1;
                        JSONObject trendresult;

                        //ADD Title Row
                        TableRow rowtitle = new TableRow(PriceTrend.this);
                        t1 = new TextView(PriceTrend.this);
                        t1.setTextSize(24);
                        t1.setTextColor(Color.BLUE);
                        t1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        t1.setLayoutParams(params2);
                        t1.setText("Recent Price Data");
                        rowtitle.addView(t1);

                        //ADD Empty View
                        TableRow rowempty = new TableRow(PriceTrend.this);
                        t1 = new TextView(PriceTrend.this);
                        t1.setLayoutParams(params2);
                        t1.setGravity(Gravity.CENTER_HORIZONTAL);
                        rowempty.addView(t1);

                        //ADD Heading Row
                        row1 = new TableRow(PriceTrend.this);
                        t1 = new TextView(PriceTrend.this);
                        t1.setLayoutParams(params2);
                        t1.setText("Date Time");
                        t1.setTextSize(18);
                        t1.setTextColor(Color.BLACK);
                        t1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        t1.setTypeface(null, Typeface.BOLD);

                        TextView t2 = new TextView(PriceTrend.this);
                        t2.setLayoutParams(params2);
                        t2.setText("Price");
                        t2.setTextSize(18);
                        t2.setTextColor(Color.BLACK);
                        t2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        t2.setTypeface(null, Typeface.BOLD);

                        row1.addView(t1);
                        row1.addView(t2);

                        ll.addView(rowtitle);
                        ll.addView(rowempty);
                        ll.addView(row1);


                        JSONArray trendresultarray = trendobj.getJSONArray("result");

                        // Running high and low price, the earliest and latest accepted timestamp,
                        // and the last accepted timestamp; all start at 0.
                        float tempprice,stocktrendhighprice=0,stocktrendlowprice=0;
                        int temptime,tempstamp=0;
                        float maxtimestamp = 0,mintimestamp = 0;
                        for (int j = 0; j < trendresultarray.length(); j++) {

                            // Each result needs a "price" string and an integer "searchtime"; a
                            // missing key ends the loop through the catch, so no history card is
                            // shown.
                            trendresult = trendresultarray.getJSONObject(j);

                            // The price arrives as a string and is parsed, so a non-numeric value
                            // throws NumberFormatException, which the handler below takes like a
                            // JSONException.
                            tempprice = Float.parseFloat(trendresult.getString("price"));
                            temptime = trendresult.getInt("searchtime");

                            // Skip consecutive entries with the same timestamp
                            if (temptime!=tempstamp)
                            {
                                // maxtimestamp is still 0 only before the first accepted entry,
                                // which seeds the minimum time and low price. For entries (100,
                                // 5), (100, 6) and (200, 4): the first sets min 100, low 5, high 5
                                // and max 100. The second is skipped as a repeat. The third leaves
                                // high at 5 and sets low 4 and max 200.
                                if (maxtimestamp==0)
                                {
                                    // The minimum time is set only from the first accepted entry,
                                    // so it is the earliest time only when results arrive oldest
                                    // first.
                                    mintimestamp = temptime;
                                    stocktrendlowprice = tempprice;

                                }
                                // High starts at 0, so the first positive price becomes the high.
                                if (tempprice>stocktrendhighprice)
                                {
                                    stocktrendhighprice = tempprice;
                                }

                                if (tempprice<stocktrendlowprice)
                                {
                                    stocktrendlowprice = tempprice;
                                }

                                if (temptime>maxtimestamp)
                                {
                                    maxtimestamp = temptime;
                                }

                                //Normal Row
                                row1 = new TableRow(PriceTrend.this);
                                t1 = new TextView(PriceTrend.this);
                                t1.setLayoutParams(params2);
                                // Each row shows the timestamp through getDate and the price
                                // through df.
                                t1.setText("" + getDate(temptime));
                                t1.setTextSize(18);
                                t1.setTextColor(Color.BLACK);
                                t1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                                t2 = new TextView(PriceTrend.this);
                                t2.setLayoutParams(params2);
                                t2.setText("$ "+ df.format(tempprice));
                                t2.setTextSize(18);
                                t2.setTextColor(Color.BLACK);
                                t2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                                row1.addView(t1);
                                row1.addView(t2);
                                ll.addView(row1);

                                // The same accepted entries feed the chart, with x as the
                                // timestamp in seconds and y as the price.
                                yVals.add(new Entry(temptime,tempprice));

                                // Recording the accepted time lets the next iteration drop an
                                // immediate repeat of it.
                                tempstamp = temptime;
                            }

                        }

                        TableLayout.LayoutParams params6 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The chart is created fresh for each reply, before renderData, which
                        // depends on this field.
                        mChart = new LineChart(getApplicationContext());
                        mChart.setTouchEnabled(true);

                        // enable scaling and dragging
                        mChart.setPinchZoom(true);
                        mChart.setDoubleTapToZoomEnabled(true);

                        mChart.setHorizontalScrollBarEnabled(true);

                        // Limits zoom to five times in each direction.
                        mChart.getViewPortHandler().setMaximumScaleX(5);
                        mChart.getViewPortHandler().setMaximumScaleY(5);

                        mChart.getDescription().setText("Recent Price Data");

                        mChart.setLayoutParams(params6);
                        mChart.setMinimumHeight(convertdp(400));
                        mChart.getLegend().setEnabled(false);

                        // The marker layout is attached to the chart so that tapping a point can
                        // show it.
                        MyMarkerView mv = new MyMarkerView(getApplicationContext(), R.layout.custom_marker_view);
                        // Set the marker to the chart
                        mv.setChartView(mChart);
                        mChart.setMarker(mv);

                        // The low, high, latest and earliest values collected in the loop set the
                        // axis bounds.
                        renderData(yVals,stocktrendlowprice,stocktrendhighprice,maxtimestamp,mintimestamp);
                        // fitScreen resets any zoom before the visible range is limited below.
                        mChart.fitScreen();
                        mChart.invalidate();

                        if (trendshop.contentEquals("Stocks"))
                        {
                            // X units are seconds, so the window spans 14400 seconds (four hours)
                            // for stocks and 28800 (eight hours) for other shops.
                            mChart.setVisibleXRange(0,4*3600f);
                        }
                        else
                        {
                            mChart.setVisibleXRange(0,8*3600f);
                        }

                        int datasize = yVals.size();
                        // Scrolls to the newest point, when there is one: an empty list has no
                        // index datasize-1.
                        if (datasize > 0) {
                            // Scrolls to the last accepted entry, the newest point when results
                            // are in time order.
                            mChart.moveViewToX(yVals.get(datasize-1).getX());
                        }

                        // The chart sits at the bottom of the same card, below the price rows.
                        ll.addView(mChart);

                        // Appended to the activity layout, after the details card added in
                        // onCreate.
                        layout.addView(ll);


                    }

                    else
                    {
                        Toast.makeText(getApplicationContext(),trendobj.getString("message"),Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException | NumberFormatException e) {
                }



            }


            @Override
            protected String doInBackground(Void... voids) {
                // Runs off the UI thread; the returned string is passed to onPostExecute.
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String,String> params = new HashMap<>();

                // The shop name, item id, search key and item URL go in the POST body under these
                // keys.
                params.put("kryxtrendshop", trendshop);
                params.put("kryxtrenditemid",String.valueOf(trenditemid));
                params.put("kryxtrendkey", producttrend);
                params.put("kryxtrendurl", trendurl);
                params.put("kryxkey", "YOUR_API_KEY");


                //Posting request and returning the result
                return requestHandler.sendPostRequest(URLs.URL_KRYXPRICETREND, params);
            }



        }

        // Tasks started with execute() share one serial background executor, so an image download
        // queued earlier in onCreate runs before this request.
        SearchTrend stt = new SearchTrend();
        stt.execute();
    }


    /**
     * Multiplies seconds by 1000 for the millisecond Calendar API and always formats in the
     * Asia/Singapore zone, whatever the device zone. "hh" is a 12-hour clock and "a" appends the
     * AM or PM marker.
     */
    private String getDate(long seconds) {
        // The value is a Unix timestamp in seconds
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        cal.setTimeInMillis(seconds * 1000);
        return DateFormat.format("dd-MM-yyyy hh:mm a", cal).toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflaterNlytics = getMenuInflater();
        // Every option in the inflated menu is handled by onOptionsItemSelected.
        menuInflaterNlytics.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Main menu selection
        return MenuActions.menuselect(this,item);
    }

    @Override
    public void onBackPressed() {
        // Only the last activity in its task needs a confirming second press; otherwise back
        // behaves normally.
        if (isTaskRoot()) {
            // Two presses within 3000 ms exit. A press at 10000 ms shows the toast and records
            // 10000; a press at 12000 passes because 13000 > 12000; a press at 14000 would instead
            // toast again and record 14000.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches an SVG over HTTP and renders it to a 100 by 100 bitmap on a white background. Any
     * failure makes doInBackground return null, and onPostExecute then clears the image view.
     */
    private class HttpImageRequestTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public HttpImageRequestTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            try {

                URL url1 = new URL(url[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                SVG svg = SVG.getFromInputStream(urlConnection.getInputStream());

                // Setting the view box to the document's size, then width and height to 100%,
                // makes the drawing scale to whatever canvas it is rendered on.
                svg.setDocumentViewBox(0f, 0f, svg.getDocumentWidth(), svg.getDocumentHeight());

                svg.setDocumentWidth("100%");

                svg.setDocumentHeight("100%");

                // The output size is fixed at 100 by 100 pixels regardless of the SVG's own size.
                Bitmap bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawRGB(255, 255, 255);

                //Render to bitmap
                svg.renderToCanvas(canvas);
                return bitmap;

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Switches the view to a software layer before the bitmap is shown.
            bmImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Downloads a bitmap into the given ImageView on a background thread. If the first download
     * throws, it retries with the placeholder URL. If the placeholder also fails with an
     * IOException, the result is null and the view is cleared.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Holds the position passed by the caller: 0 for shop and hotel images, 1 for stock
         * images.
         */
        int temppos;
        String noimageurl = "https://api.pricewatch.example/myimages/noproductimage.jpg";

        public DownloadImageTask(ImageView bmImage, int position) {
            this.bmImage = bmImage;
            this.temppos = position;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                // decodeStream returns null without throwing for data it cannot decode, so such a
                // reply leaves the view empty instead of loading the placeholder.
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Fall back to the placeholder image
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (IOException f) {
                    mIcon11 = null;
                }

            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Runs on the UI thread; a null result clears whatever the view showed.
            bmImage.setImageBitmap(result);
        }

    }
}
