/*
 * Renders a stored list of search results as cards built in code, one per JSON item, and gives
 * each card actions to share the item, view its price trend, track a target price and open its
 * page. onCreate reads the JSON array string from SharedPrefManager when no displayitem extra was
 * passed. It then starts one DownloadImageTask per card, and each task's result later fills that
 * card's ImageView. The share and track handlers read whatever bitmap that ImageView holds at
 * click time, so they work whether or not the download has finished. A successful track stores the
 * item with its chosen maxprice and posts a notification, built through createkryxnotification and
 * remoteView, that reopens the item in DisplayUpdateActivity.
 */
package com.zentano.dealtracker;

import android.Manifest;
import android.app.Activity;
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
 * Per-card data is kept in locals that the listeners capture, not in these fields, so each card's
 * buttons act on their own item.
 */
public class DisplaySearchActivity extends AppCompatActivity {

    /**
     * JSON text from the displayitem extra; it keeps its empty default when the extra is absent,
     * and stored results are rendered only while it is empty.
     */
    String objectstring = "";
    String oldobjectstring = "";
    /**
     * Time in milliseconds of the last back press on the task root; it starts at 0, so the first
     * press always shows the exit hint.
     */
    private long back_pressed;
    /**
     * Channel id passed to NotificationCompat.Builder; where the platform uses channels, a
     * notification is shown only if a channel with this id exists.
     */
    private final String CHANNEL_ID = "kryxshopping1";
    /**
     * Two fixed decimals for every price shown or shared, e.g. 19.9f becomes 19.90 and 5 becomes
     * 5.00.
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_search);

        // hasExtra guards the lookup so objectstring keeps its empty default when the caller did
        // not pass an item.
        if(getIntent().hasExtra("displayitem")) {
            objectstring = getIntent().getExtras().getString("displayitem");
        }

        if(getIntent().hasExtra("displayolditem")) {
            oldobjectstring = getIntent().getExtras().getString("displayolditem");
        }

        // Only the no-item case builds anything: stored results are rendered, or, if none were
        // saved, the user is sent to MainActivity. With a non-empty displayitem the screen stays
        // as inflated.
        if (objectstring.contentEquals("")) {
            String tempstring = SharedPrefManager.getInstance(this).getSearchResult();
            if (tempstring.contentEquals("")) {
                // finish() only marks the activity to close; the method keeps running, so
                // startActivity below still launches MainActivity before onCreate returns.
                finish();
                startActivity(new Intent(this, MainActivity.class));
            } else {
                LinearLayout tempLayout = findViewById(R.id.LinearLayoutSearchDisplay);
                // Weight 2.0 applies inside the LinearLayout parent; the 30 px bottom margin, in
                // raw pixels rather than converted dp, separates the heading from the first card.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 2.0F
                );
                layoutParam.setMargins(0, 10, 0, 30);
                TextView tv = new TextView(this);
                tv.setLayoutParams(layoutParam);
                tv.setText("Displaying Search Results");
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tv.setTextSize(24f);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextColor(Color.BLACK);

                tempLayout.addView(tv);

                try {
                    // Expects a JSON array of objects; a parse failure here, or any missing key
                    // below, jumps to the catch, which keeps the cards already added and drops the
                    // rest.
                    JSONArray jsonarray = new JSONArray(tempstring);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject currentObject = jsonarray.getJSONObject(i);
                        String itemimage = currentObject.getString("image");
                        String tempshop = currentObject.getString("shop");
                        String itemname = currentObject.getString("name");
                        float tempprice = (float) currentObject.getDouble("price");
                        String tempdeal = currentObject.getString("itemdeal");
                        // These values are discarded, but each get call still throws JSONException
                        // when its key is missing or has the wrong type. An item lacking any of
                        // these keys therefore ends the loop before its card is built.
                        currentObject.getInt("itemid");
                        currentObject.getInt("id");
                        currentObject.getString("brand");
                        int tempstock = currentObject.getInt("stock");
                        int tempsold = currentObject.getInt("sold");
                        currentObject.getDouble("originalprice");
                        currentObject.getInt("shopid");
                        String tempshoplocation = currentObject.getString("shoplocation");
                        String tempitemurl = currentObject.getString("itemurl");
                        String tempitemshortlink = currentObject.getString("itemshortlink");

                        // One TableLayout card per item; its rows are added further down in a
                        // fixed display order, not in the order they are created.
                        TableLayout tl = new TableLayout(this);
                        // Same object as currentObject, not a copy: the track handler later puts
                        // maxprice into it, so the price trend button also sends that key once a
                        // tracking price has been submitted.
                        org.json.JSONObject trackObject = currentObject;

                        tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        // convertdp turns density-independent units into pixels, so the padding
                        // scales with screen density.
                        tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                        TableRow.LayoutParams tablelp = new TableRow.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F
                        );
                        TableRow.LayoutParams headlinelp = new TableRow.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F
                        );
                        headlinelp.setMargins(0, 10, 0, 10);
                        TableRow.LayoutParams imagelp = new TableRow.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F
                        );
                        imagelp.setMargins(0, 10, 0, 10);
                        // Fixed image height of 200 dp; the width follows MATCH_PARENT from the
                        // same params.
                        imagelp.height = convertdp(200);
                        tablelp.setMargins(0, convertdp(20), 0, convertdp(20));
                        tl.setLayoutParams(tablelp);

                        TableRow imagerow = new TableRow(this);
                        ImageView productimage = new ImageView(this);
                        productimage.setLayoutParams(imagelp);
                        if (itemimage.contains("pimages/"))
                            new DownloadImageTask(productimage, i).execute("https://shopmedia.example/" + itemimage);
                        else
                            new DownloadImageTask(productimage, i).execute(itemimage);
                        imagerow.addView(productimage);

                        TableRow shoprow = new TableRow(this);
                        TextView shopname = new TextView(this);
                        shopname.setLayoutParams(headlinelp);
                        shopname.setText("Shopping Platform : " + tempshop);
                        shopname.setTextSize(18f);
                        shopname.setTextColor(Color.BLACK);
                        shoprow.addView(shopname);

                        TableRow titlerow = new TableRow(this);
                        TextView titlename = new TextView(this);
                        titlename.setLayoutParams(headlinelp);
                        titlename.setText("Item Name : " + itemname);
                        titlename.setTextSize(18f);
                        titlename.setTextColor(Color.BLACK);
                        titlerow.addView(titlename);

                        // Created here, but added to the card only after the optional stock, sold
                        // and location rows, so the price sits below them.
                        TableRow pricerow = new TableRow(this);
                        TextView originalprice = new TextView(this);
                        originalprice.setLayoutParams(headlinelp);
                        originalprice.setText("Price : $ " + df.format(tempprice));
                        originalprice.setTextSize(18f);
                        originalprice.setTextColor(Color.BLACK);
                        originalprice.setTypeface(null, Typeface.BOLD);
                        pricerow.addView(originalprice);

                        TableRow blankrow = new TableRow(this);
                        TextView blankprice = new TextView(this);
                        blankprice.setLayoutParams(headlinelp);
                        blankprice.setGravity(Gravity.CENTER_HORIZONTAL);
                        blankrow.addView(blankprice);

                        TableRow buttonicondetailrow = new TableRow(this);
                        LinearLayout ll = new LinearLayout(this);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setWeightSum(3.0F);
                        // headlinelp is one shared params object and setLayoutParams keeps a
                        // reference to it. Every setMargins call on it therefore also changes the
                        // margins of views that already hold it, not only those set next.
                        headlinelp.setMargins(0, 10, 0, 0);
                        ll.setLayoutParams(headlinelp);
                        // The three icon buttons share these params: each has weight 1 of the
                        // strip's weight sum of 3 and a fixed 60 dp square size.
                        LinearLayout.LayoutParams imgLayoutParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        imgLayoutParam.weight = 1.0f;
                        imgLayoutParam.width = convertdp(60);
                        imgLayoutParam.height = convertdp(60);
                        // Per-iteration locals like this one are captured by the listeners below,
                        // binding each card's buttons to that card's item.
                        String tempname = itemname;

                        ImageButton shareit = new ImageButton(this);
                        shareit.setBackgroundColor(Color.WHITE);
                        shareit.setImageDrawable(getResources().getDrawable(R.drawable.shareit));
                        shareit.setLayoutParams(imgLayoutParam);
                        shareit.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        shareit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The deal line is included only when the item has a non-empty
                                // deal text.
                                String dealdetails = "";
                                if (!tempdeal.contentEquals(""))
                                    dealdetails = "Deal : " + tempdeal + "\n\n";
                                Intent sendhtmlintent = new Intent();
                                sendhtmlintent.setAction(Intent.ACTION_SEND);
                                // The short link goes through Uri.parse, whose string form is the
                                // link text itself. The message reads: shop, name, Now Price : $
                                // 19.90, the optional deal line, then the link.
                                String sharehtmlmessage = "Check out this item :\n\n"
                                        + tempshop + "\n"
                                        + tempname + "\n\n"
                                        + "Now Price : $ " + df.format(tempprice) + "\n\n"
                                        + dealdetails
                                        + Uri.parse(tempitemshortlink);
                                sendhtmlintent.putExtra(Intent.EXTRA_TEXT, sharehtmlmessage);

                                //Share Image
                                try {
                                    // The image download may not have finished yet, or may have
                                    // failed; then the text is shared alone.
                                    Bitmap bitmap = productimage.getDrawable() instanceof BitmapDrawable
                                            ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                    if (bitmap != null) {
                                        // Written to the app's external pictures folder under one
                                        // fixed name, so each share overwrites the previous image;
                                        // it is compressed as JPEG at quality 80.
                                        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg");
                                        FileOutputStream output = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                                        output.close();

                                        // getUriForFile throws IllegalArgumentException unless a
                                        // FileProvider with authority packageName plus .provider
                                        // is declared and covers this folder. The content URI is
                                        // what the receiving app opens.
                                        sendhtmlintent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DisplaySearchActivity.this, getPackageName() + ".provider", file));
                                    }
                                } catch (IOException e) {
                                }
                                sendhtmlintent.setType(sendhtmlintent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                                // Grants the chosen app read access to the content URI; without it
                                // the receiver could not open the shared image.
                                sendhtmlintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(sendhtmlintent, "Share via"));

                            }
                        });

                        ImageButton pricetrend = new ImageButton(this);
                        pricetrend.setBackgroundColor(Color.WHITE);
                        pricetrend.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                        pricetrend.setLayoutParams(imgLayoutParam);
                        pricetrend.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        pricetrend.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DisplaySearchActivity.this, PriceTrend.class);
                                // The whole item object travels as JSON text in the trenditem
                                // extra.
                                intent.putExtra("trenditem", trackObject.toString());
                                Toast.makeText(DisplaySearchActivity.this, "Viewing Price Trend Item : \n" + itemname, Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                            }
                        });

                        ImageButton trackit = new ImageButton(this);
                        trackit.setBackgroundColor(Color.WHITE);
                        trackit.setImageDrawable(getResources().getDrawable(R.drawable.trackpricing));
                        trackit.setLayoutParams(imgLayoutParam);
                        trackit.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        trackit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Any failure while inflating or showing the popup is swallowed by
                                // the outer catch, and the click then does nothing.
                                try {
                                    // We need to get the instance of the LayoutInflater, use the context of this activity
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                    // Inflate the view from a predefined XML layout
                                    View layout = inflater.inflate(R.layout.trackshoppopup_layout,
                                            (ViewGroup) findViewById(R.id.shoppopup_element));
                                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    // Passing focusable as true lets the popup's EditText receive
                                    // keyboard input and lets the back key close the popup.
                                    final PopupWindow pwindo = new PopupWindow(layout, width, height, true);
                                    pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
                                    EditText trackingprice = layout.findViewById(R.id.editTextItemPrice);
                                    // Prefilled with the current price through Float.toString,
                                    // e.g. 19.9f shows as 19.9, so submitting it unchanged tracks
                                    // at the current price.
                                    String priceitem = "" + tempprice;
                                    trackingprice.setText(priceitem);
                                    trackingprice.requestFocus();

                                    Button btnClosePopup = layout.findViewById(R.id.btn_close_popup);
                                    btnClosePopup.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            pwindo.dismiss();
                                        }
                                    });

                                    Button btnSubmitPopup = layout.findViewById(R.id.btn_submit_popup);
                                    btnSubmitPopup.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            String mNewMPrice = trackingprice.getText().toString();
                                            // Validation runs in this order: empty, then not a
                                            // number, then above the current price. Each failure
                                            // marks the field and keeps the popup open.
                                            if (TextUtils.isEmpty(mNewMPrice)) {
                                                trackingprice.setError("Please enter Tracking Price to receive Price Drop Notification");
                                                trackingprice.requestFocus();
                                                return;
                                            }

                                            float newmaxprice;

                                            try {
                                                newmaxprice = Float.parseFloat(mNewMPrice);
                                            } catch (NumberFormatException e) {
                                                trackingprice.setError("Price has to be a Number");
                                                trackingprice.requestFocus();
                                                return;
                                            }

                                            // Only a higher value is refused and equal is allowed:
                                            // with price 19.9, 20 is rejected while 19.9 or 15 is
                                            // accepted.
                                            if (newmaxprice > tempprice) {
                                                trackingprice.setError("Tracking Price has to be <= Item Current Price");
                                                trackingprice.requestFocus();
                                                return;
                                            }

                                            try {
                                                // Writes maxprice into the shared item object before
                                                // it is serialized for storage and for the
                                                // notification.
                                                trackObject.put("maxprice", newmaxprice);
                                                // Null while the image is not loaded, or when it failed.
                                                Bitmap bitmapimage = productimage.getDrawable() instanceof BitmapDrawable
                                                        ? ((BitmapDrawable) productimage.getDrawable()).getBitmap() : null;
                                                // true means a new tracking entry was stored; false
                                                // is reported as the item already being tracked, and
                                                // then no notification is posted. The bitmap may be
                                                // null.
                                                boolean storetracking = SharedPrefManager.getInstance(DisplaySearchActivity.this).setTrackItem(trackObject.toString(), bitmapimage);
                                                if (storetracking == true) {
                                                    Toast.makeText(DisplaySearchActivity.this, "New Tracking Item : \n" + itemname, Toast.LENGTH_SHORT).show();
                                                    createkryxnotification(trackObject.toString(), bitmapimage);
                                                } else
                                                    Toast.makeText(DisplaySearchActivity.this, "Already Tracking Item...", Toast.LENGTH_SHORT).show();
                                                // Reached only when storing and notifying did not
                                                // throw; after an exception the popup stays open and
                                                // nothing is reported.
                                                pwindo.dismiss();
                                            } catch (org.json.JSONException | ParseException | InterruptedException | ExecutionException | IOException e) {
                                                //ignore
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        });

                        // This order fixes the left-to-right order of the share, price trend and
                        // track icons, matching the labels row below.
                        ll.addView(shareit);
                        ll.addView(pricetrend);
                        ll.addView(trackit);
                        buttonicondetailrow.addView(ll);

                        TableRow iconnamedetailrow = new TableRow(this);
                        LinearLayout llbottom = new LinearLayout(this);
                        headlinelp.setMargins(0, 0, 0, 30);
                        llbottom.setOrientation(LinearLayout.HORIZONTAL);
                        llbottom.setWeightSum(3.0f);
                        llbottom.setLayoutParams(headlinelp);

                        TextView shareitname = new TextView(this);
                        shareitname.setLayoutParams(headlinelp);
                        shareitname.setText("Share Item");
                        shareitname.setTextSize(12f);
                        shareitname.setTextColor(Color.GRAY);
                        shareitname.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        TextView pricetrendname = new TextView(this);
                        pricetrendname.setLayoutParams(headlinelp);
                        pricetrendname.setText("Price Trend");
                        pricetrendname.setTextSize(12f);
                        pricetrendname.setTextColor(Color.GRAY);
                        pricetrendname.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        TextView trackitname = new TextView(this);
                        trackitname.setLayoutParams(headlinelp);
                        trackitname.setText("Track Item");
                        trackitname.setTextSize(12f);
                        trackitname.setTextColor(Color.GRAY);
                        trackitname.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        llbottom.addView(shareitname);
                        llbottom.addView(pricetrendname);
                        llbottom.addView(trackitname);
                        iconnamedetailrow.addView(llbottom);

                        // Final card order: image, icons, icon labels, shop, title, then the
                        // optional stock, sold and location rows, price, optional deal, and the
                        // Buy Now button.
                        tl.addView(imagerow);
                        tl.addView(buttonicondetailrow);
                        tl.addView(iconnamedetailrow);
                        tl.addView(shoprow);

                        tl.addView(titlerow);
                        // Layout runs only after onCreate returns, so this last value of 10 top
                        // and bottom is what every view sharing headlinelp is laid out with,
                        // including the labels set to 30 above.
                        headlinelp.setMargins(0, 10, 0, 10);

                        // Stock and sold rows appear only for positive counts; zero or negative
                        // values hide them.
                        if (tempstock > 0) {
                            TableRow stockrow = new TableRow(this);
                            TextView stockquantity = new TextView(this);
                            stockquantity.setLayoutParams(headlinelp);
                            stockquantity.setText("Stock Quantity : " + tempstock);
                            stockquantity.setTextSize(18f);
                            stockquantity.setTextColor(Color.BLACK);
                            stockrow.addView(stockquantity);
                            tl.addView(stockrow);
                        }

                        if (tempsold > 0) {
                            TableRow sellrow = new TableRow(this);
                            TextView soldquantity = new TextView(this);
                            soldquantity.setLayoutParams(headlinelp);
                            soldquantity.setText("No. of Items Sold : " + tempsold);
                            soldquantity.setTextSize(18f);
                            soldquantity.setTextColor(Color.BLACK);
                            sellrow.addView(soldquantity);
                            tl.addView(sellrow);
                        }

                        // The location row is skipped when the location is an empty string.
                        if (!tempshoplocation.contentEquals("")) {
                            TableRow sellrow = new TableRow(this);
                            TextView soldlocation = new TextView(this);
                            soldlocation.setLayoutParams(headlinelp);
                            soldlocation.setText("Selling From : " + tempshoplocation);
                            soldlocation.setTextSize(18f);
                            soldlocation.setTextColor(Color.BLACK);
                            sellrow.addView(soldlocation);
                            tl.addView(sellrow);
                        }

                        tl.addView(pricerow);

                        if (!tempdeal.contentEquals("")) {
                            TableRow dealrow = new TableRow(this);
                            TextView selldeal = new TextView(this);
                            selldeal.setLayoutParams(headlinelp);
                            selldeal.setText("Deal : " + tempdeal);
                            selldeal.setTextSize(18f);
                            selldeal.setTextColor(Color.BLACK);
                            dealrow.addView(selldeal);
                            tl.addView(dealrow);
                        }

                        TableRow buttonrow = new TableRow(this);
                        String itemurl = tempitemurl;
                        Button btnTag = new Button(this);
                        btnTag.setLayoutParams(headlinelp);
                        // Tints the button from the buybuttoncolor state list while keeping its
                        // default shape.
                        ViewCompat.setBackgroundTintList(btnTag, ContextCompat.getColorStateList(this, R.color.buybuttoncolor));
                        btnTag.setText("Buy Now");

                        // open the item page in a browser
                        btnTag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hands the item URL to whichever app handles ACTION_VIEW for it.
                                Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemurl));
                                startActivity(webintent);
                            }
                        });

                        buttonrow.addView(btnTag);
                        tl.addView(buttonrow);

                        // Each finished card is appended below the heading and the cards before
                        // it.
                        tempLayout.addView(tl);
                    }
                } catch (JSONException e) {
                    // Only logs the error; cards built before the failing item stay visible.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRestart(){
        // Only defers to the base class; nothing on the screen is rebuilt when the user returns to
        // it.
        super.onRestart();
    }

    /**
     * Loads one bitmap per card on a worker thread and posts it to that card's ImageView on the
     * main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            ImageView bmImage;
            int temppos;
            /**
             * Fallback image fetched when loading the item's own URL throws.
             */
            String noimageurl = "https://shopmedia.example/myimages/noproductimage.jpg";

            public DownloadImageTask(ImageView bmImage, int temppos) {
                this.bmImage = bmImage;
                this.temppos = temppos;
            }

            /**
             * decodeStream returns null rather than throwing for data it cannot decode, so only
             * connection or URL errors reach the fallback. If the fallback also fails, the result
             * stays null.
             */
            protected Bitmap doInBackground(String... urls) {
                String urldisplay = urls[0];
                Bitmap mIcon11 = null;
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    // fall back to the placeholder image
                    try {
                        InputStream in = new URL(noimageurl).openStream();
                        mIcon11 = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e1) {
                        //ignore
                    }
                }
                return mIcon11;
            }

            protected void onPostExecute(Bitmap result) {
                // Runs on the main thread, where view updates must happen; the share and track
                // handlers use whatever bitmap this sets.
                bmImage.setImageBitmap(result);
            }
    }

    /**
     * Converts dp to pixels by the display density and truncates, e.g. 30 at density 1.5 gives 45,
     * and 25 at 1.5 gives 37.
     */
    private int convertdp(int mdp) {
        float s = getResources().getDisplayMetrics().density;
        return (int)(mdp*s);
    }

    /**
     * Parses the stored item again to fill the notification text. On a parse error the defaults
     * remain: empty name and shop, Price : $ 0.00 and id 0.
     */
    private void createkryxnotification(String tempitem, Bitmap bitmap) throws org.json.JSONException, ParseException {
        String itemname = "", itemshop = "";
        float tempprice = 0.0f;
        int itemid = 0;
        int notid = 0;

        try {
            JSONObject currentObject = new JSONObject(tempitem);

            itemname = currentObject.getString("name");
            itemshop = currentObject.getString("shop");
            currentObject.getString("image");
            tempprice = (float) currentObject.getDouble("price");
            itemid = currentObject.getInt("itemid");

        } catch (org.json.JSONException e)
        {
            //ignore
        }

         CharSequence shop = "Shop : " + itemshop;
         CharSequence name = "Item : " + itemname;
         CharSequence price = "Price : $ " + df.format(tempprice);
         // The item id serves as both notification id and PendingIntent request code, so tracking
         // the same id again replaces its earlier notification.
         notid = itemid;

        Intent i = new Intent(getApplicationContext(), DisplayUpdateActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("displayitem", tempitem);
        // A unique action per call makes each Intent distinct, so FLAG_UPDATE_CURRENT cannot reuse
        // an older PendingIntent whose extra holds another item's JSON.
        i.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), notid, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), notid, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The collapsed view shows the fixed title and hint. The expanded view is the custom
        // layout from remoteView with name, shop and price; the bitmap may be null when the image
        // had not loaded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("New Item Tracking Added")
            .setContentText("Expand to view more Details")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCustomBigContentView(remoteView("Tracked Item Details",
        name + "\n" + shop + "\n" + price, bitmap))
            .setLargeIcon(bitmap)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("Tracked Item Details");
        inboxStyle.addLine(name);
        inboxStyle.addLine(shop);
        inboxStyle.addLine(price);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Posting stops here when POST_NOTIFICATIONS is not granted; the tracking entry has
        // already been stored by then.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // no notification without the permission
            return;
        }
        notificationManager.notify(notid, builder.build());
    }

    /**
     * Fills the notificationlayout template with the item bitmap, the app icon and the two texts;
     * the result is used as the expanded notification content.
     */
    private RemoteViews remoteView(String notificationTitle, String notificationContents, Bitmap largeIcon) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notificationlayout);
        // Set Notification Icons
        remoteViews.setImageViewBitmap(R.id.imageViewNotificationImage, largeIcon);
        remoteViews.setImageViewResource(R.id.imageViewAppIcon, R.drawable.dealtrackericon);
        // Set Notification Title and Contents
        remoteViews.setTextViewText(R.id.textViewNotificationTitle, notificationTitle);
        remoteViews.setTextViewText(R.id.textViewNotificationContents, notificationContents);
        return remoteViews;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated options menu visible.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu handling is delegated; its return value tells the system whether the item was
        // consumed.
        return MenuActions.menuselect(this, item);
    }

    @Override
    public void onBackPressed() {
        // The double-press exit applies only when this activity is the task's root; otherwise back
        // behaves normally.
        if (isTaskRoot()) {
            // if there is only one task in the stack
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // Updated on every root press, so each hint starts a fresh three-second window.
            back_pressed = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }
}
