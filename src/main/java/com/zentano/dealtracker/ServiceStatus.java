/*
 * Shows a status screen: it posts one request to a remote service, reads a JSON reply and builds
 * one card for each of five fixed tracker names, listing each matching entry's "statustype" beside
 * its "status". onCreate hides the progress bar and calls displaystatus, which starts an
 * AsyncTask. The network call runs in doInBackground, and onPostExecute builds every view on the
 * UI thread. Cards are appended to LinearLayoutServiceStatus in a fixed order, and each card's
 * rows follow the order of the reply's "result" array. onRestart replaces the activity with a new
 * instance, so every return to the screen fetches again.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStatus extends AppCompatActivity {
    /**
     * Time in milliseconds of the last back press while this activity is the task root, read by
     * onBackPressed to spot a second press within 3000 ms; it starts at 0, so a first press never
     * counts as a second press.
     */
    private long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById, including the lookup in SearchTrend's
        // field initializer, because the progress bar and the card container come from this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_status);

        ProgressBar pd= findViewById(R.id.progressBarServiceStatus);
        // The bar starts hidden; SearchTrend.onPreExecute shows it as soon as displaystatus starts
        // the task.
        pd.setVisibility(View.GONE);

        displaystatus();

    }

    @Override
    protected void onRestart() {
        // Starting a fresh ServiceStatus and finishing this one means the new instance runs
        // onCreate on an empty layout. The data is fetched again and built into new cards, rather
        // than appended to the cards this instance already holds.
        Intent i = new Intent(this, ServiceStatus.class);
        startActivity(i);
        finish();
        // Passing 0 for both animations suppresses the transition, so the swap to the new instance
        // is not animated.
        overridePendingTransition(0, 0);
        super.onRestart();
    }

    /**
     * Shows a long toast and starts one background fetch; the views are built later, when
     * onPostExecute runs, not when this method returns.
     */
    private void displaystatus(){
        Toast.makeText(getApplicationContext(),"Checking Status... Please wait",Toast.LENGTH_LONG).show();

        // A local AsyncTask with no input and no progress values that returns the raw reply text.
        // Because it is an inner class it reaches the activity's views, resources and convertdp
        // through ServiceStatus.this.
        class SearchTrend extends AsyncTask<Void, Void, String> {
            /**
             * Looked up once when the task object is built. This works because displaystatus is
             * only called after setContentView in onCreate.
             */
            final ProgressBar myprogressBar = findViewById(R.id.progressBarServiceStatus);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the bar is visible for the whole
                // request.
                myprogressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The bar is hidden before parsing, so it goes away even when parsing later throws
                // and no cards are added.
                myprogressBar.setVisibility(View.GONE);
                try {
                    // Parses the reply that doInBackground returned. A malformed reply throws
                    // JSONException here, the catch below swallows it, and the screen stays empty.
                    JSONObject statuslist = new JSONObject(s);

                    // The reply must carry a boolean "error"; if it is missing, getBoolean throws
                    // and nothing is shown. False leads to rendering the "result" array, true to
                    // the toast with "message".
                    if(!statuslist.getBoolean("error")) {
                        JSONArray array = statuslist.getJSONArray("result");
                        LinearLayout trackeritem = findViewById(R.id.LinearLayoutServiceStatus);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
                        layoutParams.setMargins(0, 10, 0, 30);

                        // headerParams sizes each card: full width, weight 1, and 20 dp above and
                        // below. For example, at density 2.0 convertdp(20) gives 40 px.
                        TableRow.LayoutParams headerParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        // params is one shared LayoutParams object for every cell and spacer row
                        // in all five cards. Because each view keeps a reference to it, changing
                        // it changes all of them.
                        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        // Unlike headerParams, these 10-pixel margins are raw pixels and are not
                        // passed through convertdp.
                        params.setMargins(0,10,0,10);
                        headerParams.setMargins(0,convertdp(20),0,convertdp(20));
                        //Outer Layout
                        TableLayout outerLayout = new TableLayout(getApplicationContext());
                        outerLayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        // Padding is 20 dp at the sides and 30 dp at the top and bottom; at
                        // density 1.5 that is 30 px and 45 px.
                        outerLayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));

                        outerLayout.setLayoutParams(headerParams);
                        //Header Name
                        TableRow innerheaderrow = new TableRow(ServiceStatus.this);
                        TextView innerheadertextView1 = new TextView(ServiceStatus.this);
                        innerheadertextView1.setTextColor(Color.BLACK);
                        innerheadertextView1.setTypeface(null, Typeface.BOLD);
                        innerheadertextView1.setTextSize(18);
                        innerheadertextView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        innerheadertextView1.setLayoutParams(params);
                        innerheadertextView1.setText("Shopee Price Tracker");
                        innerheaderrow.addView(innerheadertextView1);
                        outerLayout.addView(innerheaderrow);
                        //seperate line
                        TableRow linerow = new TableRow(ServiceStatus.this);
                        // The spacer row holds an empty TextView. Its only visible effect from
                        // this code is the vertical space that params' 10-pixel margins give it.
                        TextView linetextView1 = new TextView(ServiceStatus.this);
                        linetextView1.setLayoutParams(params);
                        linetextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                        linerow.addView(linetextView1);
                        outerLayout.addView(linerow);

                        // Each card scans the whole "result" array. With n entries, the five cards
                        // make five passes, and each entry appears only in the card whose name
                        // matches its "shop" field.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject statuss = array.getJSONObject(i);
                            String myshop="Shopee Price Tracker";
                            // contentEquals is an exact, case-sensitive match, so "shopee price
                            // tracker" would match no card. Duplicate entries each get their own
                            // row, and a card with no match keeps only its header and spacer.
                            if (statuss.getString("shop").contentEquals(myshop)) {
                                    //Shop Name and status
                                    TableRow row = new TableRow(ServiceStatus.this);
                                    TextView tableRowTextView1 = new TextView(ServiceStatus.this);
                                    tableRowTextView1.setTextColor(Color.BLACK);
                                    tableRowTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    tableRowTextView1.setLayoutParams(params);
                                    // getString throws JSONException if "statustype" is missing.
                                    // That ends the whole build: cards already added to
                                    // trackeritem stay, and this card and every card after it are
                                    // never added.
                                    tableRowTextView1.setText(statuss.getString("statustype"));

                                    TextView tableRowTextView2 = new TextView(ServiceStatus.this);
                                    // Only the exact text "OK" gets the #03D9C4 colour; any other
                                    // value, including "ok" or an empty string, is shown in red.
                                    if(statuss.getString("status").contentEquals("OK")) {
                                        tableRowTextView2.setTextColor(Color.parseColor("#03D9C4"));
                                    }
                                    else{
                                        tableRowTextView2.setTextColor(Color.RED);
                                    }
                                    tableRowTextView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    tableRowTextView2.setLayoutParams(params);
                                    // The status cell shows the raw "status" text, so what the
                                    // user reads and the colour test both come from the same
                                    // field.
                                    tableRowTextView2.setText(statuss.getString("status"));

                                    row.addView(tableRowTextView1);
                                    row.addView(tableRowTextView2);
                                    // Each entry adds two rows to the card: its label/status row,
                                    // then an empty spacer row.
                                    outerLayout.addView(row);

                                    //add seperation line
                                    TableRow linelowrow = new TableRow(ServiceStatus.this);
                                    TextView linelowtextView1 = new TextView(ServiceStatus.this);
                                    linelowtextView1.setLayoutParams(params);
                                    linelowtextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                                    linelowrow.addView(linelowtextView1);
                                    outerLayout.addView(linelowrow);
                            }
                        }
                        //add outer layout to parent
                        trackeritem.addView(outerLayout);
                        //NTUC
                            TableLayout ntuclayout = new TableLayout(getApplicationContext());
                            ntuclayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                            ntuclayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
                            // All five cards share the headerParams object, so they all get the
                            // same width, weight and margins.
                            ntuclayout.setLayoutParams(headerParams);
                            //Header Name
                            TableRow ntucrow = new TableRow(ServiceStatus.this);
                            TextView ntuctextView1 = new TextView(ServiceStatus.this);
                            ntuctextView1.setTextColor(Color.BLACK);
                            ntuctextView1.setTypeface(null, Typeface.BOLD);
                            ntuctextView1.setTextSize(18);
                            ntuctextView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            ntuctextView1.setLayoutParams(params);
                            ntuctextView1.setText("Ntuc Price Tracker");
                            ntucrow.addView(ntuctextView1);
                            ntuclayout.addView(ntucrow);
                            //seperate line
                            TableRow ntuclinerow = new TableRow(ServiceStatus.this);
                            TextView ntuclinetextView1 = new TextView(ServiceStatus.this);
                            ntuclinetextView1.setLayoutParams(params);
                            ntuclinetextView1.setGravity(Gravity.CENTER_HORIZONTAL);

                            ntuclinerow.addView(ntuclinetextView1);
                            ntuclayout.addView(ntuclinerow);

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject statuss = array.getJSONObject(i);
                                String mynshop = "Ntuc Price Tracker";

                                // As in the first card, only entries whose "shop" equals this
                                // card's title exactly are listed here.
                                if (statuss.getString("shop").contentEquals(mynshop)) {
                                    //Shop Name and status
                                    TableRow row = new TableRow(ServiceStatus.this);
                                    TextView tableRowTextView1 = new TextView(ServiceStatus.this);
                                    tableRowTextView1.setTextColor(Color.BLACK);
                                    tableRowTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    tableRowTextView1.setLayoutParams(params);
                                    tableRowTextView1.setText(statuss.getString("statustype"));

                                    TextView tableRowTextView2 = new TextView(ServiceStatus.this);
                                    if (statuss.getString("status").contentEquals("OK")) {
                                        tableRowTextView2.setTextColor(Color.parseColor("#03D9C4"));
                                    } else {
                                        tableRowTextView2.setTextColor(Color.RED);
                                    }
                                    tableRowTextView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    tableRowTextView2.setLayoutParams(params);
                                    tableRowTextView2.setText(statuss.getString("status"));

                                    row.addView(tableRowTextView1);
                                    row.addView(tableRowTextView2);
                                    ntuclayout.addView(row);
                                    //add seperation line
                                    TableRow linelowrow = new TableRow(ServiceStatus.this);
                                    TextView linelowtextView1 = new TextView(ServiceStatus.this);
                                    linelowtextView1.setLayoutParams(params);
                                    linelowtextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                                    linelowrow.addView(linelowtextView1);
                                    ntuclayout.addView(linelowrow);
                                }
                            }
                            // Cards are added in the order of this code, not the order of the
                            // reply, so this card always comes second.
                            trackeritem.addView(ntuclayout);
                        //Agoda
                        TableLayout agodalayout = new TableLayout(getApplicationContext());
                        agodalayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        agodalayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
                        agodalayout.setLayoutParams(headerParams);
                        //Header Name
                        TableRow agodarow = new TableRow(ServiceStatus.this);
                        TextView agodatextView1 = new TextView(ServiceStatus.this);
                        agodatextView1.setTextColor(Color.BLACK);
                        agodatextView1.setTypeface(null, Typeface.BOLD);
                        agodatextView1.setTextSize(18);
                        agodatextView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        agodatextView1.setLayoutParams(params);
                        agodatextView1.setText("Agoda Price Tracker");
                        agodarow.addView(agodatextView1);
                        agodalayout.addView(agodarow);
                        //seperate line
                        TableRow agodalinerow = new TableRow(ServiceStatus.this);
                        TextView agodalinetextView1 = new TextView(ServiceStatus.this);
                        agodalinetextView1.setLayoutParams(params);
                        agodalinetextView1.setGravity(Gravity.CENTER_HORIZONTAL);

                        agodalinerow.addView(agodalinetextView1);
                        agodalayout.addView(agodalinerow);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject statuss = array.getJSONObject(i);
                            String myshop = "Agoda Price Tracker";

                            // Filters on the same "shop" field as the card's title text.
                            if (statuss.getString("shop").contentEquals(myshop)) {
                                //Shop Name and status
                                TableRow row = new TableRow(ServiceStatus.this);
                                TextView tableRowTextView1 = new TextView(ServiceStatus.this);
                                tableRowTextView1.setTextColor(Color.BLACK);
                                tableRowTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView1.setLayoutParams(params);
                                tableRowTextView1.setText(statuss.getString("statustype"));

                                TextView tableRowTextView2 = new TextView(ServiceStatus.this);
                                if (statuss.getString("status").contentEquals("OK")) {
                                    tableRowTextView2.setTextColor(Color.parseColor("#03D9C4"));
                                } else {
                                    tableRowTextView2.setTextColor(Color.RED);
                                }
                                tableRowTextView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView2.setLayoutParams(params);
                                tableRowTextView2.setText(statuss.getString("status"));

                                row.addView(tableRowTextView1);
                                row.addView(tableRowTextView2);
                                agodalayout.addView(row);
                                //add seperation line
                                TableRow linelowrow = new TableRow(ServiceStatus.this);
                                TextView linelowtextView1 = new TextView(ServiceStatus.this);
                                linelowtextView1.setLayoutParams(params);
                                linelowtextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                                linelowrow.addView(linelowtextView1);
                                agodalayout.addView(linelowrow);
                            }
                        }
                        // Third card; it is added to the container only after all matching rows
                        // are built.
                        trackeritem.addView(agodalayout);
                        //Booking.com
                        TableLayout bookinglayout = new TableLayout(getApplicationContext());
                        bookinglayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        bookinglayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
                        bookinglayout.setLayoutParams(headerParams);
                        //Header Name
                        TableRow bookingrow = new TableRow(ServiceStatus.this);
                        TextView bookingtextView1 = new TextView(ServiceStatus.this);
                        bookingtextView1.setTextColor(Color.BLACK);
                        bookingtextView1.setTypeface(null, Typeface.BOLD);
                        bookingtextView1.setTextSize(18);
                        bookingtextView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        bookingtextView1.setLayoutParams(params);
                        bookingtextView1.setText("Booking.com Price Tracker");
                        bookingrow.addView(bookingtextView1);
                        bookinglayout.addView(bookingrow);
                        //seperate line
                        TableRow booklinerow = new TableRow(ServiceStatus.this);
                        TextView booklinetextView1 = new TextView(ServiceStatus.this);
                        booklinetextView1.setLayoutParams(params);
                        booklinetextView1.setGravity(Gravity.CENTER_HORIZONTAL);

                        booklinerow.addView(booklinetextView1);
                        bookinglayout.addView(booklinerow);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject statuss = array.getJSONObject(i);
                            // The filter text here differs from the header text set above, so only
                            // entries whose "shop" equals this exact filter string appear under
                            // that header.
                            String myshop = "Booking Price Tracker";

                            if (statuss.getString("shop").contentEquals(myshop)) {
                                //Shop Name and status
                                TableRow row = new TableRow(ServiceStatus.this);
                                TextView tableRowTextView1 = new TextView(ServiceStatus.this);
                                tableRowTextView1.setTextColor(Color.BLACK);
                                tableRowTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView1.setLayoutParams(params);
                                tableRowTextView1.setText(statuss.getString("statustype"));

                                TextView tableRowTextView2 = new TextView(ServiceStatus.this);
                                if (statuss.getString("status").contentEquals("OK")) {
                                    tableRowTextView2.setTextColor(Color.parseColor("#03D9C4"));
                                } else {
                                    tableRowTextView2.setTextColor(Color.RED);
                                }
                                tableRowTextView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView2.setLayoutParams(params);
                                tableRowTextView2.setText(statuss.getString("status"));

                                row.addView(tableRowTextView1);
                                row.addView(tableRowTextView2);
                                bookinglayout.addView(row);
                                //add seperation line
                                TableRow linelowrow = new TableRow(ServiceStatus.this);
                                TextView linelowtextView1 = new TextView(ServiceStatus.this);
                                linelowtextView1.setLayoutParams(params);
                                linelowtextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                                linelowrow.addView(linelowtextView1);
                                bookinglayout.addView(linelowrow);
                            }
                        }
                        // Fourth card in the container.
                        trackeritem.addView(bookinglayout);
                        //Finance
                        TableLayout financelayout = new TableLayout(getApplicationContext());
                        financelayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                        financelayout.setPadding(convertdp(20),convertdp(30),convertdp(20),convertdp(30));
                        financelayout.setLayoutParams(headerParams);
                        //Header Name
                        TableRow financerow = new TableRow(ServiceStatus.this);
                        TextView financetextView1 = new TextView(ServiceStatus.this);
                        financetextView1.setTextColor(Color.BLACK);
                        financetextView1.setTypeface(null, Typeface.BOLD);
                        financetextView1.setTextSize(18);
                        financetextView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        financetextView1.setLayoutParams(params);
                        financetextView1.setText("Finance Tracker");
                        financerow.addView(financetextView1);
                        financelayout.addView(financerow);
                        //seperate line
                        TableRow financelinerow = new TableRow(ServiceStatus.this);
                        TextView financelinetextView1 = new TextView(ServiceStatus.this);
                        financelinetextView1.setLayoutParams(params);
                        financelinetextView1.setGravity(Gravity.CENTER_HORIZONTAL);

                        financelinerow.addView(financelinetextView1);
                        financelayout.addView(financelinerow);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject statuss = array.getJSONObject(i);
                            String myshop = "Finance Tracker";

                            // The last card again matches "shop" exactly against its own name.
                            if (statuss.getString("shop").contentEquals(myshop)) {
                                //Shop Name and status
                                TableRow row = new TableRow(ServiceStatus.this);
                                TextView tableRowTextView1 = new TextView(ServiceStatus.this);
                                tableRowTextView1.setTextColor(Color.BLACK);
                                tableRowTextView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView1.setLayoutParams(params);
                                tableRowTextView1.setText(statuss.getString("statustype"));

                                TextView tableRowTextView2 = new TextView(ServiceStatus.this);
                                if (statuss.getString("status").contentEquals("OK")) {
                                    tableRowTextView2.setTextColor(Color.parseColor("#03D9C4"));
                                } else {
                                    tableRowTextView2.setTextColor(Color.RED);
                                }
                                tableRowTextView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tableRowTextView2.setLayoutParams(params);
                                tableRowTextView2.setText(statuss.getString("status"));

                                row.addView(tableRowTextView1);
                                row.addView(tableRowTextView2);
                                financelayout.addView(row);
                                //add seperation line
                                TableRow linelowrow = new TableRow(ServiceStatus.this);
                                TextView linelowtextView1 = new TextView(ServiceStatus.this);
                                linelowtextView1.setLayoutParams(params);
                                linelowtextView1.setGravity(Gravity.CENTER_HORIZONTAL);
                                linelowrow.addView(linelowtextView1);
                                financelayout.addView(linelowrow);
                            }
                        }
                        // Fifth and last card. Once this line runs, the container holds all five
                        // cards, each with at least a header and a spacer row.
                        trackeritem.addView(financelayout);
                    }
                    else{

                        // Reached when "error" is true. The server's "message" is shown as a short
                        // toast and no cards are built; if "message" is missing, getString throws
                        // and the catch leaves the screen empty.
                        Toast.makeText(getApplicationContext(), statuslist.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> findparams = new HashMap<>();
                // The request carries one form parameter named "kryxkey" and nothing else.
                findparams.put("kryxkey","YOUR_API_KEY");
                // RequestHandler and URLs are project classes; whatever text sendPostRequest
                // returns becomes the argument s of onPostExecute.
                return requestHandler.sendPostRequest(URLs.URL_KRYXSERVICESTATUS,findparams);
            }
        }

        SearchTrend searchtrend = new SearchTrend();
        // An AsyncTask instance can run only once, so a new SearchTrend is built each time
        // displaystatus is called.
        searchtrend.execute();
    }

    /**
     * Turns a dp count into pixels using the screen density, truncating toward zero. For example,
     * at density 2.0, 20 gives 40, and at density 1.33, 10 gives 13 because 13.3 is cut down.
     */
    private int convertdp(int number){
        float density = getResources().getDisplayMetrics().density;
        return (int)(number * density);
    }

    //menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //creating menu
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Returning true makes the inflated options menu visible.
        return true;
    }
    //handle Item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice is handed to MenuActions.menuselect together with this activity, and
        // its result is returned as this method's result.
        return MenuActions.menuselect(this,item);
    }

    @Override
    public void onBackPressed() {
        // The press-twice-to-exit check applies only when this activity is the root of its task;
        // otherwise a single back press returns to the previous screen as usual.
        if (this.isTaskRoot()) {

            // Exits only if the last root-level press was under 3000 ms ago. For example, a press
            // at t=10000 with back_pressed 0 fails the test, since 3000 is not greater than 10000,
            // and shows the toast; a second press at t=11500 passes, since 13000 is greater than
            // 11500, and finishes.
            if (back_pressed + 3000 > System.currentTimeMillis())
            {
                this.finish();
                super.onBackPressed();
            }else Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            // Updated after every root-level press, whether or not it exits, so the 3000 ms window
            // always counts from the most recent press.
            back_pressed = System.currentTimeMillis();
        }
        else{
            // When this is not the task root, the platform's normal back behaviour runs at once.
            super.onBackPressed();
        }
    }

}
