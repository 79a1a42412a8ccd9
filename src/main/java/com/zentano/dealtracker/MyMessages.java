/*
 * Shows the push messages saved on the device as a vertical list of cards, built in code under a
 * bold heading. onCreate reads one string from SharedPrefManager. If that string holds no
 * messages, it shows a single "No Messages Found" card. Otherwise it parses the string as a JSON
 * array and adds one clickable card per entry, with a title, two text blocks and an image. Each
 * image is fetched off the UI thread by DownloadImageTask, so the cards appear first and fill in
 * their images later. The options menu and a double-tap back-to-exit rule are shared with the rest
 * of the app.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessages extends AppCompatActivity {
    /**
     * Raw JSON text read from SharedPrefManager in onCreate. It is kept as a field only so both
     * branches can test and parse it.
     */
    private String pmobjstring;
    /**
     * Parsed form of pmobjstring. It is set only when the string is neither empty nor "[]".
     */
    private JSONArray pmarray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);
        LinearLayout lyrData=findViewById(R.id.LinearLayoutMyMsgs);
        // The full width, wrap-content height and weight of 2 apply to the heading label only. The
        // cards get their own TableRow parameters.
        LinearLayout.LayoutParams lyrDataParam=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        lyrDataParam.setMargins(0, 10, 0, 30);
        TextView lblData=new TextView(getApplicationContext());
        lblData.setLayoutParams(lyrDataParam);
        lblData.setText("Displaying Message(s)");
        lblData.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lblData.setTypeface(null, Typeface.BOLD);
        lblData.setTextSize(24);
        lblData.setTextColor(Color.BLACK);
        lyrData.addView(lblData);
        pmobjstring = SharedPrefManager.getInstance(getApplicationContext()).getPushMessage();
        // An empty stored push-message string, or the "[]" removePushMessage leaves, means there
        // is no message, so a single "No Messages Found" card is shown instead of parsing.
        if(pmobjstring.contentEquals("") || pmobjstring.contentEquals("[]")) {
            // The placeholder card reuses the same background, padding and outer margins as a real
            // message card, so an empty list looks like the filled one.
            TableLayout tb1=new TableLayout(getApplicationContext());
            tb1.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            tb1.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            TableRow.LayoutParams rowParams1 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            rowParams.setMargins(0, convertdp(20), 0, convertdp(20));
            tb1.setLayoutParams(rowParams);

            TableRow tr1=new TableRow(getApplicationContext());
            TextView lbl1=new TextView(getApplicationContext());
            lbl1.setLayoutParams(rowParams1);
            tr1.addView(lbl1);

            TableRow tr2=new TableRow(getApplicationContext());
            TextView lbl2=new TextView(getApplicationContext());
            lbl2.setLayoutParams(rowParams1);
            lbl2.setText("No Messages Found");
            lbl2.setGravity(Gravity.CENTER_HORIZONTAL);
            lbl2.setTextSize(20);
            lbl2.setTextColor(Color.RED);
            tr2.addView(lbl2);

            tb1.addView(tr2);


            lyrData.addView(tb1);
        } else {
            try {
                // Entries are turned into cards in array order and appended below the heading.
                // getInt throws if an entry lacks an integer "PMID". The catch below then ends the
                // loop at that entry, and cards added before it stay on screen. Missing text
                // fields fall back to "" through optString.
                pmarray = new JSONArray(pmobjstring);
                for (int i = 0; i < pmarray.length(); ++i) {
                    JSONObject row = pmarray.getJSONObject(i);
                    Integer pmid = row.getInt("PMID");
                    final String PM_Title = row.optString("PMTitle", "");
                    String PM_Image = row.optString("PMImage", "");
                    String PM_Contents1 = row.optString("PMContents1", "");
                    String PM_Contents2 = row.optString("PMContents2", "");
                    // PM_Url is final because the anonymous click listener below captures it.
                    final String PM_Url = row.optString("PMUrl", "");
                    TableLayout tb1 = new TableLayout(getApplicationContext());
                    tb1.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                    tb1.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                    TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 1);
                    TableRow.LayoutParams rowParams1 = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 1);
                    // The title and both text labels in a card share rowParams1, so each gets the
                    // same 10px top and bottom margin.
                    rowParams1.setMargins(0, 10, 0, 10);
                    TableRow.LayoutParams rowParams3 = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 1);
                    rowParams3.setMargins(0, 10, 0, 10);
                    // Every image row gets a fixed height of 200dp, for example 550px at density
                    // 2.75, so a card's size does not depend on the downloaded bitmap.
                    rowParams3.height=convertdp(200);
                    rowParams.setMargins(0, convertdp(20), 0, convertdp(20));
                    tb1.setLayoutParams(rowParams);

                    TableRow tr3 = new TableRow(getApplicationContext());
                    ImageView imgView=new ImageView(getApplicationContext());
                    imgView.setLayoutParams(rowParams3);
                    // An image path containing "pimages/" is treated as relative and given the
                    // portal host prefix. Any other value is passed through unchanged as a full
                    // URL. An empty value makes new URL("") throw, so the task shows its fallback
                    // image instead.
                    if (PM_Image.contains("pimages/")) {
                        new DownloadImageTask(imgView, i).execute("https://portal.dealhub.example/" + PM_Image);
                    } else {
                        new DownloadImageTask(imgView, i).execute(PM_Image);
                    }
                    tr3.addView(imgView);

                    TableRow tr1 = new TableRow(getApplicationContext());
                    TextView lbl1 = new TextView(getApplicationContext());
                    lbl1.setLayoutParams(rowParams1);
                    lbl1.setText(PM_Title);
                    lbl1.setTextSize(20);
                    lbl1.setTypeface(null, Typeface.BOLD);
                    lbl1.setGravity(Gravity.CENTER_HORIZONTAL);
                    lbl1.setTextColor(Color.BLACK);
                    tr1.addView(lbl1);

                    TableRow tr2 = new TableRow(getApplicationContext());
                    TextView lbl2 = new TextView(getApplicationContext());
                    lbl2.setLayoutParams(rowParams1);
                    lbl2.setText(PM_Contents1);
                    lbl2.setTextSize(16);
                    lbl2.setTextColor(Color.BLACK);
                    tr2.addView(lbl2);

                    TableRow tr4 = new TableRow(getApplicationContext());
                    TextView lbl4 = new TextView(getApplicationContext());
                    lbl4.setLayoutParams(rowParams1);
                    lbl4.setText(PM_Contents2);
                    lbl4.setTextSize(16);
                    lbl4.setTextColor(Color.BLACK);
                    tr4.addView(lbl4);

                    TableRow tr5 = new TableRow(getApplicationContext());
                    TextView lbl5 = new TextView(getApplicationContext());
                    lbl5.setLayoutParams(rowParams1);
                    lbl5.setGravity(Gravity.CENTER_HORIZONTAL);
                    tr5.addView(lbl5);

                    // Rows are added in this order, so the image row tr3 ends up at the bottom of
                    // the card, below the text.
                    tb1.addView(tr1);
                    tb1.addView(tr2);
                    tb1.addView(tr4);
                    tb1.addView(tr5);
                    tb1.addView(tr3);

                    //Make layout item clickable
                    tb1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // PM_Url may be an empty string, which no app can view, and then
                            // nothing is opened.
                            String url = PM_Url;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            if (!url.isEmpty()) {
                                startActivity(i);
                            }
                        }
                    });

                    lyrData.addView(tb1);
                }
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Converts density-independent pixels to physical pixels by multiplying by the screen density
     * and truncating. For example, at density 2.75, convertdp(30) gives 82.5, which becomes 82.
     */
    private int convertdp(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every screen that inflates options_menu gets the same entries. Handling of each entry is
        // delegated below.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuActions.menuselect receives this activity and the chosen item. Its boolean result is
        // returned as is to report whether the selection was consumed.
        return MenuActions.menuselect(this, item);
    }

    //Back Button double tap to exit. First tap records the time,
    // a second tap within 3 seconds exits
    private long back_pressed;
    /**
     * back_pressed starts at 0, so the first root-level press always shows the toast. The
     * timestamp is refreshed after every root press. For example, presses at t and t+2500 ms exit,
     * but presses at t and t+3500 ms only show the toast again.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) { //IF ROOT ACTIVITY (NOT CALLING ACTIVITY <-- THIS PART NEEDED)
            if (back_pressed + 3000 > System.currentTimeMillis()) { //IF SECOND TAP WITHIN 3 SECONDS
                finish();
                super.onBackPressed();

            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show(); //DISPLAY EXIT QUESTION
            }
            back_pressed = System.currentTimeMillis();

        } else { //IF NOT ROOT ACTIVITY
            super.onBackPressed();
        }
    }

    /**
     * Loads one bitmap for one card's ImageView. doInBackground runs on a worker thread, and
     * onPostExecute runs back on the UI thread, where touching the view is allowed.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String noimageurl="https://portal.dealhub.example/myimages/noproductimage.jpg";
        int temppos;
        public DownloadImageTask(ImageView bmImage, int temppos) {
            this.bmImage = bmImage;
            this.temppos = temppos;
        }

        /**
         * Any exception on the first URL, such as a malformed or empty address or a network
         * failure, triggers a second attempt with noimageurl. If that also fails with an
         * IOException, the result is null. If the data arrives but cannot be decoded,
         * BitmapFactory returns null without an exception, so the fallback is not tried.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;

            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {

                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e1) {
                    mIcon11 = null;
                }

            }
            return mIcon11;
        }

        /**
         * A null result clears the ImageView, leaving the card's image row empty at its fixed
         * height.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
