/*
 * Shows the saved search history as a two-column table of time and search term, and reopens the
 * matching search screen when a row is tapped. The history comes from SharedPrefManager as one
 * JSON array string whose objects carry "SearchTerm" and "SearchTime"; an empty string means there
 * is nothing to show. A tap picks the target screen from the shape of the term: a URL, a "hotel;"
 * record, a "finance;" record, or a plain keyword for MainActivity. When this is the task root,
 * back has to be pressed twice to leave.
 */
package com.zentano.dealtracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory extends AppCompatActivity {

    /**
     * Time in milliseconds of the last back press while this is the task root. It starts at 0, so
     * the first press can never exit: 0 + 3000 is always below the current clock.
     */
    private long back_pressed;

    public SearchHistory() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);

        final TableLayout myTableLayout = findViewById(R.id.tablelayoutSearchHistory);

        // A width of 0 with weight 1 gives each cell an equal share of the row. The one params
        // object is reused for every cell, header included, so both columns line up.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0,
                                                                 LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(0, 10, 0, 10);

        String userhistory = SharedPrefManager.getInstance(getApplicationContext()).getSearchHistory();

        // If the string is not a valid JSON array, the exception is swallowed before the header is
        // added and the table stays blank. If a later entry lacks a key, the rows built so far
        // stay on screen and the rest are dropped.
        if (!userhistory.contentEquals("")) {
            try {
                JSONArray jsonArray = new JSONArray(userhistory);

                // Header row, added once above all entries, with bold 18sp text against 16sp for
                // the data rows.
                TableRow row2 = new TableRow(this);
                TextView textView2a = new TextView(this);
                textView2a.setLayoutParams(params);
                textView2a.setText("Date Time");
                textView2a.setTextSize(18);
                textView2a.setTextColor(Color.BLACK);
                textView2a.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView2a.setTypeface(null, Typeface.BOLD);

                TextView textView2b = new TextView(this);
                textView2b.setLayoutParams(params);
                textView2b.setText("Search Terms");
                textView2b.setTextSize(18);
                textView2b.setTextColor(Color.BLACK);
                textView2b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView2b.setTypeface(null, Typeface.BOLD);

                row2.addView(textView2a);
                row2.addView(textView2b);
                myTableLayout.addView(row2);

                int jindex;

                // Walks from the last array element down to index 0, so the entry stored last
                // appears at the top. For example, three entries are drawn in the order 2, 1, 0.
                for (jindex = jsonArray.length() - 1; jindex >= 0; jindex--) {

                    JSONObject jsonObjectTab2 = jsonArray.getJSONObject(jindex);
                    // getString throws JSONException when either key is missing, which ends the
                    // loop through the outer catch.
                    final String tempsearchterm = jsonObjectTab2.getString("SearchTerm");
                    final String temptext = jsonObjectTab2.getString("SearchTime");

                    TableRow row = new TableRow(this);
                    TextView textViewa = new TextView(this);
                    textViewa.setLayoutParams(params);
                    textViewa.setText(temptext);
                    textViewa.setTextSize(16);
                    textViewa.setTextColor(Color.BLACK);
                    textViewa.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    TextView textView = new TextView(this);
                    textView.setLayoutParams(params);
                    textView.setText(tempsearchterm);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.BLUE);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);

                    row.addView(textViewa);
                    row.addView(textView);
                    myTableLayout.addView(row);

                    // Each row gets its own listener, which captures that row's final term, so
                    // tapping any row replays only its own search.
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View viewSearchHistory) {
                            // Closes the history screen before the next one starts, so back from
                            // the launched search does not return to this list.
                            finish();
                            // A term containing "http" opens SearchUrl; only a term that starts
                            // with "hotel;" or "finance;" opens the hotel or stock search. The
                            // tests are case-insensitive, which matches the "Hotel;" prefix that
                            // SearchHotel writes.
                            if (tempsearchterm.toLowerCase().contains("http")) {

                                Intent myIntent = new Intent(getApplicationContext(),
                                                             SearchUrl.class);

                                myIntent.putExtra("searchterm", tempsearchterm);
                                startActivity(myIntent);
                            }
                            else if (tempsearchterm.toLowerCase().startsWith("hotel;")) {

                                // SearchHotel stores
                                // "Hotel;country;checkin;checkout;adults;children;rooms", with
                                // ";keyword" appended only when a keyword was given. Index 0 is
                                // the prefix, indexes 1 to 6 are the form fields, and index 7
                                // exists only with a keyword. The code below reads indexes 1 to 6
                                // unconditionally, so the term needs at least seven parts.
                                String[] hotels = tempsearchterm.split(";");

                                Intent myIntent = new Intent(getApplicationContext(),
                                                      SearchHotel.class);

                                // Without a keyword the split yields exactly seven parts, and
                                // SearchHotel leaves its keyword field empty.
                                if (hotels.length > 7) {
                                    myIntent.putExtra("searchterm", hotels[7]);
                                }

                                myIntent.putExtra("searchcountry", hotels[1]);
                                myIntent.putExtra("searchcheckindate", hotels[2]);
                                myIntent.putExtra("searchcheckoutdate", hotels[3]);
                                myIntent.putExtra("searchadults", hotels[4]);
                                myIntent.putExtra("searchchildren", hotels[5]);
                                myIntent.putExtra("searchroom", hotels[6]);

                                startActivity(myIntent);
                            }
                            else if (tempsearchterm.toLowerCase().startsWith("finance;")) {

                                // Passes only the text between "finance;" and the next ';' (or the
                                // end) as the stock search term.
                                String[] stocks = tempsearchterm.split(";");

                                Intent myIntent = new Intent(getApplicationContext(),
                                                      SearchStocks.class);

                                myIntent.putExtra("searchterm", stocks[1]);
                                startActivity(myIntent);
                            }
                            else {

                                // Any other term is treated as a plain keyword and replayed on
                                // MainActivity.
                                Intent myIntent = new Intent(getApplicationContext(),
                                                      MainActivity.class);

                                myIntent.putExtra("searchterm", tempsearchterm);
                                startActivity(myIntent);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
            }
        }

        else {
            // An empty history string gets a single red notice row instead of a header.
            TableRow row2 = new TableRow(this);
            TextView textView2a = new TextView(this);

            textView2a.setLayoutParams(params);
            textView2a.setText("No Records Found");
            textView2a.setTextSize(18);
            textView2a.setTextColor(Color.RED);
            textView2a.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            row2.addView(textView2a);
            myTableLayout.addView(row2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu handling is delegated to MenuActions with this activity as the context, and its
        // boolean is returned unchanged.
        return (MenuActions.menuselect(SearchHistory.this,item));
    }


    @Override
    public void onBackPressed() {
        // The double-press guard applies only when no other activity of the task sits below this
        // one; otherwise back simply finishes this screen.
        if (isTaskRoot()) {
            // Require a second back press within 3 seconds to exit
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();    // finish current activity
            }
            else {
                Toast.makeText(getBaseContext(),
                        "Press back again to exit",
                        Toast.LENGTH_SHORT).show();
            }
            // The stamp is refreshed on every root press, the exiting one included. For example,
            // presses at 10000 and 12000 ms exit, because 13000 > 12000. A second press at 14000
            // ms only shows the toast again and restarts the window.
            back_pressed = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();    // finish current activity
        }
    }

}
