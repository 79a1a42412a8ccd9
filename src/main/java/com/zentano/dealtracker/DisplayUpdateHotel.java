/*
 * Shows one hotel deal passed in as JSON through the intent extra "displayitem", and sends the
 * user back to MainActivity when that extra is absent or empty. onCreate parses the item and
 * builds a single card as a TableLayout. The card holds the image, which DownloadImageTask loads
 * in the background, then share and price-trend buttons, the detail rows, an optional previous
 * price taken from "displayolditem", the current price and a booking button. The share handler
 * reads whatever bitmap the ImageView holds at the moment of the click. When the activity is the
 * task root, back must be pressed twice within three seconds to exit.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayUpdateHotel extends AppCompatActivity {
    /**
     * JSON text of the current item; it stays "" when the extra is missing, and that empty value
     * is what triggers the return to the main screen.
     */
    String objectstring ="";
    /**
     * JSON text of the earlier version of the item; when it is empty, the previous-price row is
     * left out.
     */
    String oldobjectstring ="";
    /**
     * Time in milliseconds of the last back press while this is the task root. It starts at 0, so
     * the first press always shows the toast.
     */
    private long back_pressed;
    private final String CHANNEL_ID = "kryxshopping1";
    /**
     * Prices are formatted with two decimals, for example 12.5 becomes "12.50" and 99 becomes
     * "99.00".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_update_hotel);

        // The value is read only when the extra exists, so the "" default survives when the intent
        // has no item.
        if(getIntent().hasExtra("displayitem")){
            Bundle extras = getIntent().getExtras();
            objectstring = extras.getString("displayitem");
        };

        if(getIntent().hasExtra("displayolditem")){
            Bundle extras = getIntent().getExtras();
            oldobjectstring = extras.getString("displayolditem");
        };

        //No item passed: return to the main screen
        if(objectstring.contentEquals("")){

            // The activity is finished before MainActivity is started, so pressing back there does
            // not return to this empty screen.
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));

        }else{

            LinearLayout linearLayout = findViewById(R.id.LinearLayoutSearchUpdateHotel);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
            lp.setMargins(0, 10, 0, 30);

            TextView dynamicTextView1 = new TextView(this);
            dynamicTextView1.setLayoutParams(lp);
            dynamicTextView1.setText("Displaying Hotel Updates");
            dynamicTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            dynamicTextView1.setTextSize(24);
            dynamicTextView1.setTypeface(null, Typeface.BOLD);
            dynamicTextView1.setTextColor(Color.parseColor("#000000"));
            linearLayout.addView(dynamicTextView1);

            try {
                // Every key below except "hotelunit" is read with a get method, so a missing key
                // throws a JSONException. The card is added to the screen only at the very end, so
                // in that case only the heading is shown.
                JSONObject obj = new JSONObject(objectstring);

                final String imageurl = obj.getString("image");
                final String tempshop = obj.getString("shop");
                final String tempname = obj.getString("name");
                // This is the only optional field. An absent "hotelunit" becomes "", which hides
                // the Details row and the Details line in the shared text.
                final String tempunit = obj.optString("hotelunit","");
                // The price is narrowed to float and used both in the price row and in the shared
                // text.
                final float tempprice = (float) obj.getDouble("price");
                final String tempreview = obj.getString("hotelreview");
                final String tempbookingdates = obj.getString("hotelbookingdates");
                final String tempbookingpax = obj.getString("hotelbookingpax");
                final int tempitemid = obj.getInt("itemid");
                final int tempcategoryid = obj.getInt("id");
                final double tempwasprice = obj.getDouble("hotelwasprice");
                final String temphoteladdress = obj.getString("hoteladdress");
                final String tempitemurl = obj.getString("itemurl");
                final String tempitemshortlink = obj.getString("hotelshortlink");

                //layouts for item :
                TableLayout tableLayout = new TableLayout(this);

                // One bordered table holds the whole card; it is built row by row and attached to
                // the screen only after every row is in place.
                tableLayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));

                tableLayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
                // The same rowParams object is given to many views below and its margins are set
                // again later (0,10,0,0 and then 0,0,0,30). Because the views share the object,
                // the last values set before layout are the ones they all use.
                TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                rowParams.setMargins(0,10,0,10);
                TableRow.LayoutParams rowImageParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                rowImageParams.setMargins(0,10,0,10);

                // The image row is fixed at 200 dp high whatever size the downloaded bitmap has.
                rowImageParams.height=convertdp(200);
                tableParams.setMargins(0, convertdp(20), 0, convertdp(20));

                tableLayout.setLayoutParams(tableParams);

                //Image
                TableRow imagerow = new TableRow(this);
                final ImageView productimage = new ImageView(this);
                productimage.setLayoutParams(rowImageParams);

                // Image paths that contain "pimages/" are relative and get the content host
                // prefixed. Any other value is used as a full URL exactly as given.
                if(imageurl.contains("pimages/")){

                    // The download runs off the main thread, and the bitmap is set on the view
                    // later, so the card appears first with an empty image area.
                    new DownloadImageTask(productimage, 0).execute("https://content.example/"+imageurl);

                }else{

                    new DownloadImageTask(productimage, 0).execute(imageurl);

                }

                imagerow.addView(productimage);
                tableLayout.addView(imagerow);

                //Image buttons
                TableRow imagebuttonsrow = new TableRow(this);

                //forimagebuttons
                LinearLayout imagebuttonslinear = new LinearLayout(this);
                imagebuttonslinear.setOrientation(LinearLayout.HORIZONTAL);
                // With a weight sum of 2 and each button at weight 1, the two buttons split the
                // spare width of the row equally.
                imagebuttonslinear.setWeightSum(2);
                rowParams.setMargins(0,10,0,0);
                imagebuttonslinear.setLayoutParams(rowParams);

                LinearLayout.LayoutParams imagetrendParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imagetrendParams.weight = 1.0f;
                // The FILL_PARENT size is overridden, so each button is a 60 dp square before the
                // weight adds its share of the spare width.
                imagetrendParams.width = convertdp(60);
                imagetrendParams.height = convertdp(60);


                ImageButton shareimagebutton = new ImageButton(this);
                shareimagebutton.setBackgroundColor(Color.WHITE);
                shareimagebutton.setImageDrawable(getResources().getDrawable((R.drawable.shareit)));
                shareimagebutton.setLayoutParams(imagetrendParams);
                shareimagebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Builds the share text at click time. The Details and Review sections are
                // included only when they are non-empty, and each section is followed by a blank
                // line.
                shareimagebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String myreview = "";
                        String mydetails = "";
                        if(!tempreview.contentEquals("")){
                            myreview = "Review : "+tempreview+"\n\n";
                        };
                        if(!tempunit.contentEquals("")){
                            mydetails = "Details : "+tempunit+"\n\n";
                        };
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // For example, shop "A", name "B", no unit and no review, dates "D", pax
                        // "P" and price 80 give "Platform : A", "B", "D", "P" and "Now Price : $
                        // 80.00" on separate paragraphs, followed by the parsed short link.
                        shareIntent.putExtra(
                                Intent.EXTRA_TEXT, "Check out this Hotel :\n\nPlatform : "+tempshop+"\n\n"+tempname+"\n\n"+mydetails+myreview+tempbookingdates+"\n\n"+tempbookingpax+"\n\nNow Price : $ "
                                        +df.format(tempprice)+"\n\n"+ Uri.parse(tempitemshortlink)
                        );

                        try{
                            Drawable drawable = productimage.getDrawable();
                            // Before the download has finished, or when it failed, there is no
                            // bitmap, and the text is shared alone.
                            Bitmap bitmap = drawable instanceof BitmapDrawable
                                    ? ((BitmapDrawable) drawable).getBitmap() : null;
                            if (bitmap != null) {
                                //To Share image, save to external working directory
                                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg");
                                FileOutputStream out = new FileOutputStream(file);
                                // The bitmap is re-encoded as JPEG at quality 80 before it is
                                // handed to the receiving app.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                out.close();
                                // The authority must match a FileProvider declared as the package
                                // name plus ".provider", otherwise getUriForFile throws. The
                                // stream extra is set only after the file was written without an
                                // IOException.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DisplayUpdateHotel.this, getPackageName() + ".provider", file));
                            }
                        }catch (IOException e){
                        };

                        shareIntent.setType(shareIntent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain");
                        // This flag lets the receiving app read the content URI of the shared
                        // image.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent,"Share via"));
                    }

                });

                //****Trend


                ImageButton showtrendimagebutton = new ImageButton(this);
                showtrendimagebutton.setBackgroundColor(Color.WHITE);
                showtrendimagebutton.setImageDrawable(getResources().getDrawable(R.drawable.pricetrend));
                showtrendimagebutton.setLayoutParams(imagetrendParams);
                showtrendimagebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                showtrendimagebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trend screen receives the whole item re-serialized from the parsed
                        // object, not the raw extra string.
                        Intent trendintent = new Intent(DisplayUpdateHotel.this, PriceTrend.class);
                        trendintent.putExtra("trenditem",obj.toString());
                        Toast.makeText(DisplayUpdateHotel.this, "Viewing Price Trend : \n"+tempname, Toast.LENGTH_SHORT).show();
                        startActivity(trendintent);

                    }

                });

                imagebuttonslinear.addView(shareimagebutton);
                imagebuttonslinear.addView(showtrendimagebutton);
                imagebuttonsrow.addView(imagebuttonslinear);
                tableLayout.addView(imagebuttonsrow);

                //labels
                TableRow imagebuttonslabrow = new TableRow(this);

                // The label row mirrors the button row above, with a weight sum of 2, so each
                // label sits under its button.
                LinearLayout fortwo = new LinearLayout(this);
                rowParams.setMargins(0,0,0,30);

                fortwo.setOrientation(LinearLayout.HORIZONTAL);
                fortwo.setWeightSum(2);
                fortwo.setLayoutParams(rowParams);

                TextView sharetrenddynamicTextView = new TextView(this);
                // rowParams is a TableRow.LayoutParams, which is a LinearLayout.LayoutParams with
                // weight 1, so each label takes half of the row.
                sharetrenddynamicTextView.setLayoutParams(rowParams);
                sharetrenddynamicTextView.setText("Share Item");
                sharetrenddynamicTextView.setTextSize(12);
                sharetrenddynamicTextView.setTextColor(Color.GRAY);
                sharetrenddynamicTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                TextView trenddynamicTextView = new TextView(this);
                trenddynamicTextView.setLayoutParams(rowParams);
                trenddynamicTextView.setText("Price Trend");
                trenddynamicTextView.setTextSize(12);
                trenddynamicTextView.setTextColor(Color.GRAY);
                trenddynamicTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                fortwo.addView(sharetrenddynamicTextView);
                fortwo.addView(trenddynamicTextView);
                imagebuttonslabrow.addView(fortwo);
                tableLayout.addView(imagebuttonslabrow);

                //platform
                TableRow platformrow = new TableRow(this);

                TextView platformtextrow = new TextView(this);
                platformtextrow.setLayoutParams(rowParams);
                platformtextrow.setText("Platform : "+tempshop);
                platformtextrow.setTextSize(18);
                platformtextrow.setTextColor(Color.BLACK);

                platformrow.addView(platformtextrow);
                tableLayout.addView(platformrow);

                //name
                TableRow namerow = new TableRow(this);
                TextView nametextrow = new TextView(this);
                nametextrow.setLayoutParams(rowParams);
                nametextrow.setText("Hotel : "+tempname);
                nametextrow.setTextSize(18);
                nametextrow.setTextColor(Color.BLACK);
                namerow.addView(nametextrow);
                tableLayout.addView(namerow);

                //Now price
                TableRow newpricerow = new TableRow(this);
                TextView newpricetextrow = new TextView(this);
                newpricetextrow.setLayoutParams(rowParams);
                newpricetextrow.setText("Price : $ "+df.format(tempprice));
                newpricetextrow.setTextSize(18);
                newpricetextrow.setTextColor(Color.BLACK);
                newpricetextrow.setTypeface(null, Typeface.BOLD);
                newpricerow.addView(newpricetextrow);

                //space between
                TableRow spacerow = new TableRow(this);
                TextView spacetext = new TextView(this);
                spacetext.setLayoutParams(rowParams);
                spacetext.setGravity(Gravity.CENTER_HORIZONTAL);
                spacerow.addView(spacetext);

                // The optional rows appear in the order Details, Location, Review, dates and
                // guests, and each is added only when its string is non-empty.
                if(!tempunit.contentEquals("")) {
                    TableRow unitrow = new TableRow(this);
                    TextView unittextrow = new TextView(this);
                    unittextrow.setLayoutParams(rowParams);
                    unittextrow.setText("Details : " + tempunit);
                    unittextrow.setTextSize(18);
                    unittextrow.setTextColor(Color.BLACK);
                    unitrow.addView(unittextrow);
                    tableLayout.addView(unitrow);
                };

                if(!temphoteladdress.contentEquals("")){
                    TableRow addressrow = new TableRow(this);
                    TextView addresstextrow = new TextView(this);
                    addresstextrow.setLayoutParams(rowParams);
                    addresstextrow.setText("Location : "+temphoteladdress);
                    addresstextrow.setTextSize(18);
                    addresstextrow.setTextColor(Color.BLACK);
                    addressrow.addView(addresstextrow);
                    tableLayout.addView(addressrow);
                }

                if(!tempreview.contentEquals("")) {
                    TableRow reviewrow = new TableRow(this);
                    TextView reviewtextrow = new TextView(this);
                    reviewtextrow.setLayoutParams(rowParams);
                    reviewtextrow.setText("Review : " + tempreview);
                    reviewtextrow.setTextSize(18);
                    reviewtextrow.setTextColor(Color.BLACK);
                    reviewrow.addView(reviewtextrow);
                    tableLayout.addView(reviewrow);
                };

                if(!tempbookingdates.contentEquals("")) {
                    TableRow datesrow = new TableRow(this);
                    TextView datestextrow = new TextView(this);
                    datestextrow.setLayoutParams(rowParams);
                    // The dates and guest values are shown as received, without a label.
                    datestextrow.setText("" + tempbookingdates);
                    datestextrow.setTextSize(18);
                    datestextrow.setTextColor(Color.BLACK);
                    datesrow.addView(datestextrow);
                    tableLayout.addView(datesrow);
                };

                if(!tempbookingpax.contentEquals("")) {
                    TableRow guestsrow = new TableRow(this);
                    TextView gueststextrow = new TextView(this);
                    gueststextrow.setLayoutParams(rowParams);
                    gueststextrow.setText("" + tempbookingpax);
                    gueststextrow.setTextSize(18);
                    gueststextrow.setTextColor(Color.BLACK);
                    guestsrow.addView(gueststextrow);
                    tableLayout.addView(guestsrow);
                };

                //Display old object
                if(!oldobjectstring.contentEquals("")){
                    JSONObject oldobj = new JSONObject(oldobjectstring);
                    final float tempoldprice = (float) oldobj.getDouble("price");


                    //Old price
                    TableRow oldpricerow = new TableRow(this);
                    TextView oldpricetextrow = new TextView(this);
                    oldpricetextrow.setLayoutParams(rowParams);
                    // The previous price is drawn in red above the current price so the two can be
                    // compared.
                    oldpricetextrow.setText("Previous Pricing : $ "+df.format(tempoldprice));
                    oldpricetextrow.setTextSize(18);
                    oldpricetextrow.setTextColor(Color.RED);
                    oldpricerow.addView(oldpricetextrow);
                    tableLayout.addView(oldpricerow);

                };

                tableLayout.addView(newpricerow);

                final String websitetoopen = tempitemurl;

                TableRow buybuttonrow = new TableRow(this);
                final Button buybutton = new Button(this);
                buybutton.setLayoutParams(rowParams);
                // The background tint comes from a color state list, so the button color can
                // change with its pressed or enabled state.
                ViewCompat.setBackgroundTintList(buybutton, ContextCompat.getColorStateList(this,R.color.buybuttoncolor));
                buybutton.setText("Book Now");

                buybutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String url = websitetoopen;
                        // ACTION_VIEW hands the item URL to whichever app handles it, typically a
                        // browser.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });

                buybuttonrow.addView(buybutton);
                tableLayout.addView(buybuttonrow);

                linearLayout.addView(tableLayout);


            }catch (JSONException e){
            }

        }

    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    /**
     * Loads one bitmap from a URL on a background thread and sets it on the given ImageView on the
     * main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Fallback image, fetched only when the first URL throws an exception.
         */
        String noimageurl = "https://content.example/myimages/noproductimage.jpg";
        int temppos;


        public DownloadImageTask(ImageView bmImage, int candidatePosition) {
            this.bmImage = bmImage;
            this.temppos = candidatePosition;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // Any exception here, such as a malformed URL or a network failure, switches to
                // the fallback image. If that also fails, null is returned.
                InputStream in = new URL(urldisplay).openStream();
                // decodeStream returns null, without throwing, when the data is not an image. In
                // that case the fallback is not tried and the view receives null.
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                //display no image
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                }catch (IOException e1){


                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so touching the view is allowed here; a null
            // result leaves the view with no image.
            bmImage.setImageBitmap(result);

        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating, for example 30 dp
     * at density 2.625 gives 78.75, which becomes 78 px.
     */
    private int convertdp(int value){
        //force the float to pixel values
        float d = getResources().getDisplayMetrics().density;
        return (int)(value * d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared options menu is inflated, and returning true makes it shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handling of the selected item is delegated entirely to MenuActions, and its result is
        // returned.
        return MenuActions.menuselect(this,item);
    }

    @Override
    public void onBackPressed() {
        // Example: with back_pressed at 0, a press at t=10000 shows the toast and stores 10000. A
        // second press at t=11500 passes 13000 > 11500 and exits.
        if (isTaskRoot()) {
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // The timestamp is updated after every root press, including the press that exits.
            back_pressed = System.currentTimeMillis();
        } else {
            // When other activities lie below this one in the task, back behaves normally and
            // returns to them.
            super.onBackPressed();
        }
    }


}
