/*
 * Shows one tracked product whose details have changed, built entirely in code from a JSON string
 * passed in the launching intent under "displayitem", with an optional earlier snapshot under
 * "displayolditem" that supplies the previous price. onCreate parses the JSON, fills a card of
 * table rows (image, share and price-trend buttons, shop, name, stock details, old and new price,
 * deal, and a link button) and appends it below a heading in the layout's LinearLayout. The
 * product image is fetched off the main thread by the inner DownloadImageTask, and the share
 * button later reads whatever bitmap that task has put into the ImageView. Without a product
 * string the screen closes and opens MainActivity instead.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayUpdateActivity extends AppCompatActivity {

    /**
     * Formats prices with exactly two decimals, so 12.5 shows as "12.50" and 3 as "3.00"; used by
     * both the card and the share text.
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Time in milliseconds of the last back press at the task root; it starts at 0, so the first
     * press always counts as a first press.
     */
    private long back_pressed;
    /**
     * JSON of the current product from the "displayitem" extra; an empty value sends the user to
     * MainActivity.
     */
    String objectstring = "";
    /**
     * JSON of an earlier snapshot of the product from "displayolditem"; only its price is read,
     * and only when the string is non-empty.
     */
    String oldobjectstring = "";
    private final String CHANNEL_ID = "kryxshopping1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_update);

        // Each extra is read only if present, so otherwise the fields keep their empty defaults,
        // which the check below relies on.
        if (getIntent().hasExtra("displayitem")) {
            objectstring = getIntent().getExtras().getString("displayitem");
        }

        if (getIntent().hasExtra("displayolditem")) {
            oldobjectstring = getIntent().getExtras().getString("displayolditem");
        }

        // The heading is added before any parsing, so it appears even when the product JSON is
        // invalid.
        if (!objectstring.contentEquals("")) {
            LinearLayout mainlayout = findViewById(R.id.LinearLayoutSearchUpdate);
            LinearLayout.LayoutParams txtparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            txtparams.setMargins(0, 10, 0, 30);
            TextView givmsg = new TextView(this);
            givmsg.setLayoutParams(txtparams);
            givmsg.setText("Displaying Product Updates");
            givmsg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            givmsg.setTextSize(24);
            givmsg.setTypeface(null, Typeface.BOLD);
            givmsg.setTextColor(Color.parseColor("#000000"));
            mainlayout.addView(givmsg);

            // Every get call below throws JSONException if its key is missing or cannot be
            // converted, which skips the rest of the block. The card is only added to the screen
            // at the very end, so on such input only the heading remains.
            try {
                JSONObject product = new JSONObject(objectstring);
                String tempimage = product.getString("image");
                String tempshop = product.getString("shop");
                String tempname = product.getString("name");
                float tempprice = (float) product.getDouble("price");
                String tempdeal = product.getString("itemdeal");
                int tempitemid = product.getInt("itemid");
                int tempid = product.getInt("id");
                String tempbrand = product.getString("brand");
                int tempstock = product.getInt("stock");
                int tempsold = product.getInt("sold");
                double tempoldprice = product.getDouble("originalprice");
                int tempshopid = product.getInt("shopid");
                String tempshoplocation = product.getString("shoplocation");
                // These two are final because the click listeners below capture them; the other
                // captured locals are effectively final.
                final String tempitemurl = product.getString("itemurl");
                final String tempitemshortlink = product.getString("itemshortlink");

                TableLayout trackedproduct = new TableLayout(this);
                trackedproduct.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                trackedproduct.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                TableRow.LayoutParams productrowparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                // fieldrowparams is a single object shared by nearly every field view in the card.
                // LayoutParams are read at layout time, so the later setMargins calls on it change
                // the margins of all views holding it, not just the ones created after the call.
                TableRow.LayoutParams fieldrowparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                fieldrowparams.setMargins(0, 10, 0, 10);

                TableRow.LayoutParams imageparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                imageparams.setMargins(0, 10, 0, 10);
                // Fixes the image row at 200dp high; convertdp turns that into pixels for the
                // screen's density.
                imageparams.height = convertdp(200);

                productrowparams.setMargins(0, convertdp(20), 0, convertdp(20));
                trackedproduct.setLayoutParams(productrowparams);

                TableRow productimagerow = new TableRow(this);
                ImageView productimage = new ImageView(this);
                productimage.setLayoutParams(imageparams);
                // A value containing "pimages/" is treated as a path and prefixed with the fixed
                // media host; anything else is used as a full URL. Either way the download runs in
                // the background and fills productimage when it finishes.
                if (tempimage.contains("pimages/")) {
                    new DownloadImageTask(productimage, 0)
                            .execute("https://media.example/" + tempimage);
                } else {
                    new DownloadImageTask(productimage, 0)
                            .execute(tempimage);
                }
                productimagerow.addView(productimage);

                TableRow producttitlerow = new TableRow(this);
                TextView producttitle = new TextView(this);
                producttitle.setLayoutParams(fieldrowparams);
                producttitle.setText("Shopping Platform : " + tempshop);
                producttitle.setTextSize(18);
                producttitle.setTextColor(Color.BLACK);
                producttitlerow.addView(producttitle);

                TableRow productrow = new TableRow(this);
                TextView productpara = new TextView(this);
                productpara.setLayoutParams(fieldrowparams);
                productpara.setText("Item Name : " + tempname);
                productpara.setTextSize(18);
                productpara.setTextColor(Color.BLACK);
                productrow.addView(productpara);

                TableRow productpricerow = new TableRow(this);
                TextView productprice = new TextView(this);
                productprice.setLayoutParams(fieldrowparams);
                productprice.setText("NOW Price : $ " + df.format(tempprice));
                productprice.setTextSize(18);
                productprice.setTypeface(null, Typeface.BOLD_ITALIC);
                productprice.setTextColor(Color.BLUE);
                productpricerow.addView(productprice);

                TableRow gapemptyrow = new TableRow(this);
                TextView gapemptypara = new TextView(this);
                gapemptypara.setLayoutParams(fieldrowparams);
                gapemptypara.setGravity(Gravity.CENTER_HORIZONTAL);
                gapemptyrow.addView(gapemptypara);

                TableRow buttonsharerow = new TableRow(this);
                LinearLayout shareissuelayout = new LinearLayout(this);
                shareissuelayout.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 2 with each button at weight 1 lets the share and price-trend
                // buttons split the row evenly. The caption row below uses the same split, so each
                // caption sits under its button.
                shareissuelayout.setWeightSum(2);
                fieldrowparams.setMargins(0, 10, 0, 0);
                shareissuelayout.setLayoutParams(fieldrowparams);
                LinearLayout.LayoutParams buttonshareparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonshareparams.weight = 1.0f;
                buttonshareparams.width = convertdp(60);
                buttonshareparams.height = convertdp(60);
                final ImageButton shareitem = new ImageButton(this);
                shareitem.setBackgroundColor(Color.WHITE);
                shareitem.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                shareitem.setLayoutParams(buttonshareparams);
                shareitem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                shareitem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The deal line is included only when the deal text is non-empty, and it
                        // keeps its trailing blank line so the link stays separated.
                        String tempdealstring = "";
                        if (!tempdeal.contentEquals("")) {
                            tempdealstring = "Deal : " + tempdeal + "\n\n" ;
                        }
                        Intent sharingprice = new Intent();
                        sharingprice.setAction(Intent.ACTION_SEND);
                        sharingprice.putExtra(Intent.EXTRA_TEXT, "Check out this item :\n\n"
                                + tempshop + "\n" + tempname + "\n\n" + "Now Price : $ " + df.format(tempprice) + "\n\n" + tempdealstring + Uri.parse(tempitemshortlink));
                        try {
                            // The image may not be loaded yet, or may have failed to load
                            Bitmap shareimage = productimage.getDrawable() instanceof BitmapDrawable
                                    ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                            // Only a loaded bitmap is attached. It is written as a JPEG at quality
                            // 80 to share_image.jpg in the app's own pictures directory,
                            // overwriting the file from any previous share, and is exposed through
                            // FileProvider under the package name plus ".provider" so other apps
                            // can open it. If writing fails, the IOException is swallowed and the
                            // text is shared alone.
                            if (shareimage != null) {
                                File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                File file = new File(path, "share_image.jpg");
                                FileOutputStream stream = new FileOutputStream(file);
                                shareimage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                stream.close();
                                Uri photoURI = FileProvider.getUriForFile(DisplayUpdateActivity.this,
                                        getPackageName()+".provider",
                                        file);
                                sharingprice.putExtra(Intent.EXTRA_STREAM, photoURI);
                            }
                        } catch (IOException e) {
                        }
                        sharingprice.setType(sharingprice.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                        sharingprice.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Wrapping the intent in a chooser lets the user pick the target app each
                        // time.
                        Intent shareIntent = Intent.createChooser(sharingprice, "Share via");
                        startActivity(shareIntent);
                    }
                });
                ImageButton priceltrend = new ImageButton(this);
                priceltrend.setBackgroundColor(Color.WHITE);
                priceltrend.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                priceltrend.setLayoutParams(buttonshareparams);
                priceltrend.setScaleType(ImageView.ScaleType.FIT_CENTER);
                priceltrend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent showissue = new Intent(DisplayUpdateActivity.this, PriceTrend.class);
                            // The whole current product JSON is handed over under "trenditem" for
                            // PriceTrend to read.
                            showissue.putExtra("trenditem", product.toString());
                            Toast.makeText(DisplayUpdateActivity.this, "Viewing Price Trend Item : \n" + tempname, Toast.LENGTH_SHORT).show();
                            startActivity(showissue);
                    }
                });
                shareissuelayout.addView(shareitem);
                shareissuelayout.addView(priceltrend);
                buttonsharerow.addView(shareissuelayout);

                TableRow sharerow = new TableRow(this);
                LinearLayout sharing = new LinearLayout(this);
                fieldrowparams.setMargins(0, 0, 0, 30);
                sharing.setOrientation(LinearLayout.HORIZONTAL);
                sharing.setWeightSum(2);
                sharing.setLayoutParams(fieldrowparams);

                TextView sharetxt = new TextView(this);
                sharetxt.setLayoutParams(fieldrowparams);
                sharetxt.setText("Share Item");
                sharetxt.setTextSize(12);
                sharetxt.setTextColor(Color.GRAY);
                sharetxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                TextView ledgertxt = new TextView(this);
                ledgertxt.setLayoutParams(fieldrowparams);
                ledgertxt.setText("Price Trend");
                ledgertxt.setTextSize(12);
                ledgertxt.setTextColor(Color.GRAY);
                ledgertxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                sharing.addView(sharetxt);
                sharing.addView(ledgertxt);
                sharerow.addView(sharing);

                // Rows appear in this order: image, buttons, their captions, shop and name, then
                // the optional stock, sold and location rows, previous price, current price,
                // optional deal, and finally the View Now button.
                trackedproduct.addView(productimagerow);
                trackedproduct.addView(buttonsharerow);
                trackedproduct.addView(sharerow);
                trackedproduct.addView(producttitlerow);
                trackedproduct.addView(productrow);

                // The stock and sold counts are shown only when above zero, so a value of 0 or
                // below leaves the row out.
                if (tempstock > 0){
                    TableRow stockrow = new TableRow(this);
                    TextView stockpara = new TextView(this);
                    stockpara.setLayoutParams(fieldrowparams);
                    stockpara.setText("Stock Quantity : " + tempstock);
                    stockpara.setTextSize(18);
                    stockpara.setTextColor(Color.BLACK);
                    stockrow.addView(stockpara);
                    trackedproduct.addView(stockrow);
                }

                if (tempsold > 0){
                    TableRow stockrow = new TableRow(this);
                    TextView stockpara = new TextView(this);
                    stockpara.setLayoutParams(fieldrowparams);
                    stockpara.setText("No. of Items Sold : " + tempsold);
                    stockpara.setTextSize(18);
                    stockpara.setTextColor(Color.BLACK);
                    stockrow.addView(stockpara);
                    trackedproduct.addView(stockrow);
                }

                // The location row is shown only when the location string is non-empty.
                if (!tempshoplocation.contentEquals("")){
                    TableRow slocationrow = new TableRow(this);
                    TextView slocationpara = new TextView(this);
                    slocationpara.setLayoutParams(fieldrowparams);
                    slocationpara.setText("Selling From : " + tempshoplocation);
                    slocationpara.setTextSize(18);
                    slocationpara.setTextColor(Color.BLACK);
                    slocationrow.addView(slocationpara);
                    trackedproduct.addView(slocationrow);
                }

                // The previous price comes from the older snapshot and is placed in red just above
                // the current price, so the change reads top to bottom. A malformed old JSON ends
                // the build before the card is added.
                if (!oldobjectstring.contentEquals("")){
                    JSONObject oldproduct = new JSONObject(oldobjectstring);
                    float tempoldprice2 = (float) oldproduct.getDouble("price");

                    TableRow productpreviousrow = new TableRow(this);
                    TextView productprevioustxt = new TextView(this);
                    productprevioustxt.setLayoutParams(fieldrowparams);
                    productprevioustxt.setText("Previous Pricing : $ " + df.format(tempoldprice2));
                    productprevioustxt.setTextSize(18);
                    productprevioustxt.setTextColor(Color.RED);
                    productpreviousrow.addView(productprevioustxt);
                    trackedproduct.addView(productpreviousrow);
                }

                trackedproduct.addView(productpricerow);

                if (!tempdeal.contentEquals("")){
                    TableRow productdealrow = new TableRow(this);
                    TextView productdeal = new TextView(this);
                    productdeal.setLayoutParams(fieldrowparams);
                    productdeal.setText("Deal : " + tempdeal);
                    productdeal.setTextSize(18);
                    productdeal.setTextColor(Color.BLACK);
                    productdealrow.addView(productdeal);
                    trackedproduct.addView(productdealrow);
                }

                TableRow productvisitrow = new TableRow(this);
                Button productvisit = new Button(this);
                productvisit.setLayoutParams(fieldrowparams);
                ViewCompat.setBackgroundTintList(productvisit, ContextCompat.getColorStateList(this, R.color.buybuttoncolor));
                productvisit.setText("View Now");
                // Opens the item's full URL with ACTION_VIEW, letting the system pick a browser or
                // app that handles it.
                productvisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = tempitemurl;
                        Intent visitwebsite = new Intent(Intent.ACTION_VIEW);
                        visitwebsite.setData(Uri.parse(url));
                        startActivity(visitwebsite);
                    }
                });
                productvisitrow.addView(productvisit);
                trackedproduct.addView(productvisitrow);

                mainlayout.addView(trackedproduct);
            } catch (JSONException e) {
            }
        } else {
            // Without a product there is nothing to show, so this screen closes and the main
            // screen opens in its place.
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. For example, 20dp
     * at density 2.0 gives 40px, and 15dp at density 1.5 gives 22.5, which becomes 22.
     */
    private int convertdp(int dp){
        float scale = getResources().getDisplayMetrics().density;
        return (int)(dp * scale);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu selections go to MenuActions.menuselect, and its result is returned as the handled
        // flag.
        return MenuActions.menuselect(this, item);
    }

    /**
     * Downloads one bitmap on a background thread and sets it on the given ImageView back on the
     * main thread; the activity creates one task for the product image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int temppos;

        public DownloadImageTask(ImageView bmImage, int temppos) {
            this.bmImage = bmImage;
            this.temppos = temppos;
        }
        /**
         * Fallback image, fetched when the requested URL fails for any reason.
         */
        String noimageurl = "https://media.example/myimages/noproductimage.jpg";

        /**
         * Only the first URL is used. Any exception on the main download, including a malformed
         * URL, triggers one attempt at the fallback image. If that also fails with an IOException,
         * the task returns null. decodeStream can also return null for data that is not an image,
         * and that null is passed on unchanged.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                try {
                    InputStream in = new java.net.URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e1) {
                    return null;
                }
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread, so touching the view here is allowed. A null result leaves no
         * usable bitmap, which the share button checks for.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * When this activity is the last in its task, back must be pressed twice within 3000 ms to
     * leave; otherwise back behaves normally. Example: a press at t=10000 shows the toast. A
     * second press at t=12000 exits because 13000 > 12000, while one at t=14000 only shows the
     * toast again.
     */
    @Override
    public void onBackPressed () {
        if (isTaskRoot ()) {
            if (back_pressed + 3000 > System.currentTimeMillis ()) {
                finish();
                super.onBackPressed ();
            }
            else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // Recorded after both branches, so every press at the task root restarts the 3000 ms
            // window.
            back_pressed = System.currentTimeMillis ();
        }
        else {
            super.onBackPressed ();
        }
    }
}
