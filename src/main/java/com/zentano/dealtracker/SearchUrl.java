/*
 * Screen for searching products by their page URL. A button press validates the field, logs the
 * raw URL with a timestamp in SharedPrefManager's history, and posts the URL, a shop-choice JSON
 * string from SelectShops and the device ID to the URL search endpoint off the UI thread. A
 * successful reply's result array is stored through SharedPrefManager before DisplaySearchActivity
 * opens; failures show a toast and post a report through notifyError. Back at the task root needs
 * a second press within three seconds to leave.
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

public class SearchUrl extends AppCompatActivity {

    EditText editTextKryxSearchUrl;
    /**
     * Time in ms of the last back press at the task root; 0 at first, so the first press only
     * shows the hint.
     */
    private long back_pressed;
    /**
     * Built with every shop at 0 in onCreate; this class never calls updatechoice on it.
     */
    SelectShops shopsChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_url);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ProgressBar myprogressBar = findViewById(R.id.progressBarSearchUrl);
        // Stays hidden until a search task shows it in onPreExecute.
        myprogressBar.setVisibility(View.GONE);

        // Set the search term if it's available to be used for search
        editTextKryxSearchUrl = findViewById(R.id.editTextSearchUrl);
        if (getIntent().hasExtra("searchterm")) {
            // Prefills the field only; no search starts until the button is pressed.
            editTextKryxSearchUrl.setText(getIntent().getExtras().getString("searchterm"));
        }

        // If the SelectShops constructor throws, the click listener is never set and shopsChoice
        // stays null.
        try {
            shopsChoice = new SelectShops();

            findViewById(R.id.buttonSearchUrl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A JSONException while building the history entry ends the click before
                        // any request goes out.
                        kryxsearchUrl();
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (JSONException e) {
        }

    }

    /**
     * Gathers the URL, shop choice and device ID at click time, validates, records history, then
     * starts one new network task per call with no guard against overlapping searches.
     */
    private void kryxsearchUrl() throws JSONException {

        final String kryxsearchurl = editTextKryxSearchUrl.getText().toString();
        // The shop choice is serialized before the empty check, even when the search is then
        // refused.
        final String kryxshopschoice = shopsChoice.getShopsSelectString();
        final String kryxsearchuser = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Only a zero-length field is refused; a URL of spaces is sent as is.
        if (TextUtils.isEmpty(kryxsearchurl)) {
            editTextKryxSearchUrl.setError("Please enter a Product Url to Search");
            editTextKryxSearchUrl.requestFocus();
            return;
        }
        Toast.makeText(getApplicationContext(), "Searching... Please wait", Toast.LENGTH_LONG).show();
        final JSONObject usersearch = new JSONObject();

        String cs = getDate();
        // The URL is stored as typed, with no category prefix.
        usersearch.put("SearchTerm", kryxsearchurl);
        usersearch.put("SearchTime", cs);

        // History is saved before the request, so searches that fail are still listed.
        SharedPrefManager.getInstance(getApplicationContext()).addSearchHistory(usersearch.toString());

        class SearchKryx extends AsyncTask<Void, Void, String> {
            /**
             * Found when the task is constructed on the UI thread inside kryxsearchUrl.
             */
            final ProgressBar myprogressBar = findViewById(R.id.progressBarSearchUrl);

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
                    // If the reply is not valid JSON, or lacks "error" or "message", it is reported
                    // like a server-reported failure below.
                    JSONObject obj = new JSONObject(s);

                    if (!obj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                        JSONArray dbArr = obj.getJSONArray("result");

                        SharedPrefManager.getInstance(getApplicationContext())
                                .searchResult(dbArr.toString());

                        startActivity(new Intent(getApplicationContext(), DisplaySearchActivity.class));
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                        // The report holds the server message, a blank line, then the searched
                        // URL.
                        notifyError("Products URL Search Error", obj.getString("message") + "\n\n" + kryxsearchurl);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Products URL Search Error", Toast.LENGTH_SHORT).show();
                    notifyError("Products URL Search Error", e.getMessage() + "\n\n" + kryxsearchurl);
                }

            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();

                params.put("kryxsearchurl", kryxsearchurl);
                // A JSON object mapping each of the six shop names to its int flag, all 0 here.
                params.put("kryxshopschoice", kryxshopschoice);
                params.put("kryxsearchuser", kryxsearchuser);
                params.put("kryxkey", "YOUR_API_KEY");

                // Executes on a worker thread; the reply string is handed to onPostExecute,
                // including when it is null.
                return requestHandler.sendPostRequest(URLs.URL_KRYXSEARCHURL, params);
            }
        }
        SearchKryx searchTask = new SearchKryx();
        searchTask.execute();
    }

    /**
     * Two-line 12-hour stamp with an AM/PM marker, e.g. "( 09 : 05 PM )".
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
        // Item selection is passed to MenuActions.menuselect, whose result is returned.
        return MenuActions.menuselect(this, item);
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            // E.g. pressing at 20000 ms and again at 22000 ms exits since 23000 > 22000; a second
            // press at 24000 ms only repeats the hint.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        } else {
            // Not the task root, so back returns to the previous activity directly.
            super.onBackPressed();
        }
    }

    /**
     * Posts an error subject and details to the error endpoint; its reply is parsed and the error
     * flag read, with nothing shown to the user.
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
