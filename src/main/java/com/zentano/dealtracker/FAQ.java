/*
 * Shows FAQ sections whose text and styling all come from a server response. onCreate hides the
 * progress bar and calls displayfaq, which runs a local AsyncTask. The task posts a key to the FAQ
 * URL through RequestHandler in the background, then parses the reply on the main thread. When
 * "error" is false, each entry of "result" becomes a card with a styled title, a spacer row and
 * one row per content item; otherwise the server's "message" is shown as a toast. The menu and the
 * double-press exit work as on the other screens.
 */
package com.zentano.dealtracker;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

public class FAQ extends AppCompatActivity {
    private long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f_a_q);

        // The bar starts hidden, and the task's onPreExecute shows it while the request is
        // running.
        ProgressBar myprogressBar = findViewById(R.id.progressBarFAQ);
        myprogressBar.setVisibility(View.GONE);

        displayfaq();
    }

    private void displayfaq() {
        // The class is declared inside the method so it can call the activity's findViewById and
        // getResources directly.
        class SearchTrend extends AsyncTask<Void, Void, String> {
            /**
             * This field is initialised when the task is constructed on the main thread, before
             * execute is called.
             */
            final ProgressBar myprogressBar = findViewById(R.id.progressBarFAQ);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myprogressBar.setVisibility(View.VISIBLE);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                myprogressBar.setVisibility(View.GONE);

                JSONObject trendobject;
                boolean is_error;

                try {

                    // A reply that is not a JSON object, or that lacks "error", throws a
                    // JSONException, and the screen is left with no sections.
                    trendobject = new JSONObject(s);
                    // When the error flag is set, only the server's "message" is shown as a toast.
                    is_error = trendobject.getBoolean("error");

                    if (!is_error) {
                        LinearLayout linearLayout = findViewById(R.id.LinearLayoutFAQ);

                        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                        layoutparams.setMargins(0, 10, 0, 30);

                        //Each entry is one FAQ section
                        JSONArray faqarray = trendobject.getJSONArray("result");

                        // Sections are added in array order, each as its own card. If a later
                        // section fails to parse, the sections already added stay on screen.
                        for (int j = 0; j < faqarray.length(); j++) {
                            JSONObject obj = faqarray.getJSONObject(j);
                            JSONObject titleobj = obj.getJSONObject("Title");

                            TableLayout tableLayout = new TableLayout(getApplicationContext());
                            tableLayout.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                            tableLayout.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                            TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                            rowParams.setMargins(0, 10, 0, 10);

                            tableParams.setMargins(0, convertdp(20), 0, convertdp(20));

                            tableLayout.setLayoutParams(tableParams);

                            //Title
                            TableRow titlerow = new TableRow(FAQ.this);
                            TextView dynamicTextView = new TextView(FAQ.this);
                            // The size is taken as sp, since setTextSize(float) uses scaled
                            // pixels.
                            dynamicTextView.setTextSize(titleobj.getInt("TitleSize"));
                            // TitleColor must be a form that Color.parseColor accepts, such as
                            // "#RRGGBB" or a named color.
                            dynamicTextView.setTextColor(Color.parseColor(titleobj.getString("TitleColor")));
                            dynamicTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                            dynamicTextView.setLayoutParams(rowParams);
                            dynamicTextView.setText(titleobj.getString("TitleText"));
                            // The integer is used as a Typeface style: 0 normal, 1 bold, 2 italic,
                            // 3 bold italic.
                            dynamicTextView.setTypeface(null, titleobj.getInt("TitleTypeFace"));

                            titlerow.addView(dynamicTextView);
                            tableLayout.addView(titlerow);

                            // This empty row puts space between the title and the first content
                            // row.
                            TableRow nullrow1 = new TableRow(FAQ.this);
                            TextView nulltext1 = new TextView(FAQ.this);
                            nulltext1.setLayoutParams(rowParams);
                            nulltext1.setGravity(Gravity.CENTER_HORIZONTAL);
                            nullrow1.addView(nulltext1);
                            tableLayout.addView(nullrow1);

                            //Content array
                            JSONArray contentarray = obj.getJSONArray("Contents");

                            //Loop through the contents of array
                            for (int k = 0; k < contentarray.length(); k++) {
                                // Each content entry carries its own text, size, color and style,
                                // so lines in one section can look different from each other.
                                JSONObject contentobj = contentarray.getJSONObject(k);

                                TableRow contentrow = new TableRow(FAQ.this);

                                TextView contenttext = new TextView(FAQ.this);
                                contenttext.setLayoutParams(rowParams);
                                contenttext.setText(contentobj.getString("ContentsText"));
                                contenttext.setTextSize(contentobj.getInt("ContentsSize"));
                                contenttext.setTextColor(Color.parseColor(contentobj.getString("ContentsColor")));
                                contenttext.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                                contenttext.setTypeface(null, contentobj.getInt("ContentsTypeFace"));
                                contentrow.addView(contenttext);
                                tableLayout.addView(contentrow);
                            }

                            linearLayout.addView(tableLayout);

                        };


                    } else {
                        // The toast shows whatever text the server sent in "message".
                        Toast.makeText(getApplicationContext(), trendobject.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                }

            }

            @Override
            protected String doInBackground(Void... voids) {
                // Runs off the main thread, and the string it returns is what onPostExecute
                // parses.
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();
                // The POST body carries only this key parameter.
                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_KRYXFAQ, params);
            }
        }
        //execution of the class begins here
        SearchTrend addlink = new SearchTrend();
        // A new task and a new request are started each time onCreate runs.
        addlink.execute();
    }

    /**
     * Multiplies dp by the screen density and truncates, for example 20 dp at density 1.5 gives 30
     * px.
     */
    private int convertdp(int value){
        //force the float to pixel values
        float d = getResources().getDisplayMetrics().density;
        return (int)(value * d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action is left to MenuActions, and its result is returned unchanged.
        return MenuActions.menuselect(this,item);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=5000 with back_pressed at 0 shows the toast, and a second press
        // before t=8000 exits. When this is not the task root, back works normally.
        if (isTaskRoot()) {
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
}
