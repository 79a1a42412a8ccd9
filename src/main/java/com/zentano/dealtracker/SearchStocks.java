/*
 * Screen for searching stocks by symbol or name. A button press checks the field, logs the search
 * with a timestamp in SharedPrefManager's history, and posts the keyword and device ID to the
 * stock search endpoint off the UI thread. On success the result array is stored through
 * SharedPrefManager and DisplayStockActivity is opened; on any failure a toast is shown and
 * notifyError posts a report to a separate endpoint. Back at the task root needs two presses
 * within three seconds to leave.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStocks extends AppCompatActivity {

    /**
     * Time in ms of the last back press at the task root; it starts at 0, so the first press
     * always shows the hint instead of exiting.
     */
    private long back_pressed;
    EditText editTextSearchStocks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_stocks);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ProgressBar myprogressBar = findViewById(R.id.progressBarStocks);
        // Hidden until a search runs; the search task shows it again in onPreExecute.
        myprogressBar.setVisibility(View.GONE);

        // Set the search term if it's available to be used for search
        editTextSearchStocks = findViewById(R.id.autoCompleteSearchStocks);
        // The "searchterm" extra only prefills the field; the search still waits for the button.
        if (getIntent().hasExtra("searchterm")) {
            editTextSearchStocks.setText(getIntent().getExtras().getString("searchterm"));
        }

        findViewById(R.id.buttonStockSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A JSONException while building the history entry ends the click before any
                    // request is sent.
                    kryxsearch();
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Reads the field at click time, validates it, records history, then starts one network task
     * per call, so repeated clicks can run several searches at once.
     */
    private void kryxsearch() throws JSONException {

        final String kryxsearchkeyword = editTextSearchStocks.getText().toString();
        // The device's ANDROID_ID is sent as kryxsearchuser with each search.
        final String kryxsearchuser = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // isEmpty checks length only, so a keyword of just spaces passes and is sent.
        if (TextUtils.isEmpty(kryxsearchkeyword)) {
            editTextSearchStocks.setError("Please enter Symbol or Name to Search");
            editTextSearchStocks.requestFocus();
            return;
        }

        final JSONObject usersearch = new JSONObject();

        String cs = getDate();
        // Keyword "AAPL" is stored as "Finance;AAPL", while the URL screen stores its term with no
        // prefix.
        usersearch.put("SearchTerm", "Finance;" + kryxsearchkeyword);
        usersearch.put("SearchTime", cs);

        // History is written before the request, so failed searches are recorded too.
        SharedPrefManager.getInstance(getApplicationContext()).addSearchHistory(usersearch.toString());

        Toast.makeText(getApplicationContext(), "Searching... Please wait", Toast.LENGTH_LONG).show();

        class SearchKryx extends AsyncTask<Void, Void, String> {
            /**
             * Looked up when the task is built in kryxsearch, which runs on the UI thread.
             */
            final ProgressBar myprogressBar = findViewById(R.id.progressBarStocks);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myprogressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                myprogressBar.setVisibility(View.GONE);

                try {
                    // A null or non-JSON reply throws here and is reported like a
                    // server-reported failure below, and no screen is opened.
                    JSONObject obj = new JSONObject(s);

                    // A missing "error" key throws and is handled by the catch below rather than
                    // this else.
                    if (!obj.getBoolean("error")) {

                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();

                        JSONArray dbArr = obj.getJSONArray("result");

                        // The intent below carries no extras, so the result array reaches the next
                        // screen only through this SharedPrefManager entry.
                        SharedPrefManager.getInstance(getApplicationContext())
                                .searchResult(dbArr.toString());

                        startActivity(new Intent(getApplicationContext(), DisplayStockActivity.class));
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                        // The report joins the server message and the keyword with a blank line
                        // between them.
                        notifyError("Finance Search Error", obj.getString("message") + "\n\n" + kryxsearchkeyword);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Finance Search Error", Toast.LENGTH_SHORT).show();
                    notifyError("Finance Search Error", e.getMessage() + "\n\n" + kryxsearchkeyword);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxsearchkey", kryxsearchkeyword);
                params.put("kryxsearchuser", kryxsearchuser);
                params.put("kryxkey", "YOUR_API_KEY");

                // Runs on a worker thread; the returned string is passed to onPostExecute.
                return requestHandler.sendPostRequest(URLs.URL_KRYXSTOCKSEARCH, params);
            }
        }
        SearchKryx searchTask = new SearchKryx();
        searchTask.execute();
    }

    /**
     * Two-line 12-hour stamp for the history list, e.g. "( 02 : 30 PM )". Locale.getDefault() sets
     * the digits and the AM/PM text.
     */
    private String getDate() {
        return new SimpleDateFormat("dd/MM/yyyy\n( hh : mm a )",
                Locale.getDefault()).format(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is delegated to MenuActions.menuselect and its return value reported.
        return MenuActions.menuselect(this, item);
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            // E.g. a press at 10000 ms sets back_pressed; a press at 12500 exits because 13000 >
            // 12500, but one at 13500 only shows the hint again and restarts the window.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        } else {
            // When other activities are below this one in the task, back behaves normally with no
            // confirmation.
            super.onBackPressed();
        }
    }

    /**
     * Sends subject and details to the error endpoint in the background; the reply is parsed and
     * its error flag read without any effect on the screen.
     */
    private void notifyError(final String errorsubject, final String errordetails) {

        class NotifyError extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    JSONObject obj = new JSONObject(s);
                    obj.getBoolean("error");
                } catch (JSONException e) {
                }

            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("subject", errorsubject);
                params.put("details", errordetails);
                params.put("kryxkey", "YOUR_API_KEY");

                return requestHandler.sendPostRequest(URLs.URL_NOTIFYERROR, params);
            }
        }
        NotifyError ne = new NotifyError();
        ne.execute();
    }
}
