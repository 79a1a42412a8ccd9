/*
 * Runs the keyword search screen. Six shop checkboxes update a SelectShops choice, and the search
 * button runs kryxsearch only when at least one box is ticked. kryxsearch checks the keyword and
 * saves a SearchTerm/SearchTime record to SharedPrefManager history before any network call. It
 * then posts the keyword, shop string and device id on an AsyncTask. If the reply's error flag is
 * false, the result array is stored through SharedPrefManager.searchResult and
 * DisplaySearchActivity is opened with no extras, so the results reach that screen only through
 * storage; otherwise the message or parse failure goes to notifyError.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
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

/**
 * Keyword search for products in the chosen shops. It saves the keyword to history, posts it to
 * the search service and opens DisplaySearchActivity with the results.
 */
public class MainActivity extends AppCompatActivity {

    EditText editTextKryxSearchKey;
    /**
     * Time in ms of the last back press at the task root. It is 0 until the first press, so the
     * first press never exits, since 0 + 3000 is far below the current time.
     */
    private long back_pressed;
    /**
     * Holds the per-shop selection that the checkbox listeners update; kryxsearch turns it into
     * the kryxshopschoice string.
     */
    SelectShops shopsChoice;
    CheckBox[] shopBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ProgressBar myprogressBar = findViewById(R.id.progressBarSearch);
        // Hidden until a search's onPreExecute shows it; SearchKryx looks the same view up again
        // by id.
        myprogressBar.setVisibility(View.GONE);

        editTextKryxSearchKey = findViewById(R.id.editTextSearchKey);
        // A caller may pass an earlier keyword as the searchterm extra. It only fills the field
        // and does not start a search.
        if (getIntent().hasExtra("searchterm")) {
            editTextKryxSearchKey.setText(getIntent().getExtras().getString("searchterm"));
        }

        // The SelectShops constructor is the only call here that can throw the checked
        // JSONException, because the listener bodies catch their own.
        try {
            shopsChoice = new SelectShops();

            // Each box's text is the shop name that SelectShops.updatechoice expects.
            shopBoxes = new CheckBox[]{findViewById(R.id.shopeeCheckBox), findViewById(R.id.amazonCheckBox),
                    findViewById(R.id.lazadaCheckBox), findViewById(R.id.qoo10CheckBox),
                    findViewById(R.id.ntucCheckBox), findViewById(R.id.giantCheckBox)};
            for (CheckBox box : shopBoxes) {
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String shop = box.getText().toString();
                            // The box's label is the shop key, and its state after the click is
                            // sent as 1 for ticked or 0 for unticked.
                            shopsChoice.updatechoice(shop, box.isChecked() ? 1 : 0);
                            Toast.makeText(getApplicationContext(), "Shop : " + shop
                                    + (box.isChecked() ? " Added" : " Removed"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                        }
                    }
                });
            }

            findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops at the first ticked box, since one is enough, and the return skips the
                    // reminder. With no box ticked, the loop falls through to the reminder toast.
                    for (CheckBox box : shopBoxes) {
                        if (box.isChecked()) {
                            try {
                                kryxsearch();
                            } catch (JSONException e) {
                            }
                            return;
                        }
                    }
                    Toast.makeText(getApplicationContext(), "Please Select at least one Shop..", Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Checks the keyword, saves it to history, and posts it with the shop choices.
     */
    private void kryxsearch() throws JSONException {

        // All three values are read here on the main thread and captured as finals, so
        // doInBackground never touches a view.
        final String kryxsearchkey = editTextKryxSearchKey.getText().toString();
        final String kryxshopschoice = shopsChoice.getShopsSelectString();
        // The Secure ANDROID_ID identifies the device to the search service as kryxsearchuser.
        final String kryxsearchuser = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // An empty keyword stops here, before anything is saved to history or sent, and the error
        // shows on the field itself.
        if (TextUtils.isEmpty(kryxsearchkey)) {
            editTextKryxSearchKey.setError("Please enter a Product to Search");
            editTextKryxSearchKey.requestFocus();
            return;
        }
        Toast.makeText(getApplicationContext(), "Searching... Please wait", Toast.LENGTH_LONG).show();

        final JSONObject usersearch = new JSONObject();
        usersearch.put("SearchTerm", kryxsearchkey);
        // Day/month/year, then a line break, then 12-hour time with AM/PM inside parentheses, in
        // the device's default locale.
        usersearch.put("SearchTime", new SimpleDateFormat("dd/MM/yyyy\n( hh : mm a )", Locale.getDefault()).format(new Date()));
        // History is written before the request, so a search that fails or gets no reply is still
        // listed.
        SharedPrefManager.getInstance(getApplicationContext()).addSearchHistory(usersearch.toString());

        // A local class, so it can capture the final keyword, shop string and user id of this
        // call.
        class SearchKryx extends AsyncTask<Void, Void, String> {
            final ProgressBar myprogressBar = findViewById(R.id.progressBarSearch);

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
                    // RequestHandler returns "" on a non-200 reply or an I/O failure. new
                    // JSONObject("") then throws, so that case lands in the catch below.
                    JSONObject obj = new JSONObject(s);
                    Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    // A missing message, error or result key also throws into the catch.
                    if (!obj.getBoolean("error")) {
                        JSONArray dbArr = obj.getJSONArray("result");
                        SharedPrefManager.getInstance(getApplicationContext()).searchResult(dbArr.toString());
                        startActivity(new Intent(getApplicationContext(), DisplaySearchActivity.class));
                    } else {
                        // The keyword is appended after a blank line, so the error report names
                        // the search that failed.
                        notifyError("Products Search Error", obj.getString("message") + "\n\n" + kryxsearchkey);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Products Search Error", Toast.LENGTH_SHORT).show();
                    notifyError("Products Search Error", e.getMessage() + "\n\n" + kryxsearchkey);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("kryxsearchkey", kryxsearchkey);
                params.put("kryxshopschoice", kryxshopschoice);
                params.put("kryxsearchuser", kryxsearchuser);
                params.put("kryxkey", "YOUR_API_KEY");
                // Runs off the main thread; the reply body, or "" on failure, is handed to
                // onPostExecute.
                return new RequestHandler().sendPostRequest(URLs.URL_KRYXSEARCH, params);
            }
        }
        // A new task object is created for each search, because an AsyncTask instance can run only
        // once.
        new SearchKryx().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuActions returns false for ids it does not handle, which passes the item back to the
        // framework.
        return MenuActions.menuselect(this, item);
    }

    /**
     * Exit needs two back presses within 3000 ms only when this screen is the task root.
     */
    @Override
    public void onBackPressed() {
        // When other screens lie below this one, back behaves as usual.
        if (isTaskRoot()) {
            // Example: a press at t=10000 toasts and stores 10000. A press at 12000 sees 13000 >
            // 12000 and finishes. A press at 14000 would only toast again.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // Set after every press, including a plain toast, so each press opens a fresh 3000 ms
            // window.
            back_pressed = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts the subject and details to the error service in the background; the reply is not used.
     */
    private void notifyError(final String errorsubject, final String errordetails) {
        // Has no onPostExecute, so the reply, or "" from a failed post, is dropped.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("subject", errorsubject);
                params.put("details", errordetails);
                params.put("kryxkey", "YOUR_API_KEY");
                return new RequestHandler().sendPostRequest(URLs.URL_NOTIFYERROR, params);
            }
        }.execute();
    }
}
