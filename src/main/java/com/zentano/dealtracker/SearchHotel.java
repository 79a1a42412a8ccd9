/*
 * Collects a hotel search (destination, check-in and check-out dates, adults, children, rooms,
 * optional keyword and one or both booking platforms), runs it on a server and hands the results
 * to DisplaySearchHotel. The form can be prefilled from intent extras in the layout SearchHistory
 * produces. A search validates the fields, saves a "Hotel;…" history entry, then posts the
 * parameters in a background AsyncTask. On success the result array is stored through
 * SharedPrefManager and the display screen opens; on failure a report is posted to the error URL.
 * Returning to this screen relaunches a fresh instance, so the form starts over.
 */
package com.zentano.dealtracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHotel extends AppCompatActivity {

    /**
     * Name and value of a fixed pair added to every request this class sends, both the search and
     * the error report.
     */
    private static final String KRYX_KEYWORD = "kryxkey";
    private static final String KRYX_KEYWORD_VALUE = "YOUR_API_KEY";
    private static final String URL_HOTEL_SEARCH = URLs.URL_KRYXHOTELSEARCH;
    private static final String URL_NOTIFY_ERROR = URLs.URL_NOTIFYERROR;
    /**
     * Two-line timestamp: day/month/year, then 12-hour time with AM/PM in parentheses. It becomes
     * the "SearchTime" that SearchHistory shows in its first column.
     */
    private static final String SERVER_DATE_TIME_FORMAT = "dd/MM/yyyy\n( hh : mm a )";

    EditText editTextHotelAdults, editTextHotelChildren, editTextHotelRooms, editTextHotelKeyword;
    AutoCompleteTextView editTextHotelCountry;
    DatePicker checkinDatePicker, checkoutDatePicker;
    /**
     * Holds the chosen platforms. The checkboxes set each one to 1 or 0, and its select string is
     * sent as "kryxshopschoice".
     */
    SelectHotelShops shopsChoice;
    private long back_pressed;

    public SearchHotel() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hotel);

        // Keeps the display awake while this screen is visible, including while a search is
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ProgressBar progressBar = findViewById(R.id.progressBarSearchHotel);
        // Hidden until a search starts; SearchKryx shows it in onPreExecute and hides it again
        // when the reply arrives.
        progressBar.setVisibility(View.GONE);

        String[] highlttopic = this.getResources().getStringArray(
                R.array.countries_array);

        editTextHotelCountry = findViewById(R.id.autoCompleteTextView);

        ArrayAdapter<String> tempadapterTopic = new ArrayAdapter<String>(
                this, android.R.layout.simple_dropdown_item_1line, highlttopic);
        editTextHotelCountry.setAdapter(tempadapterTopic);

        checkinDatePicker = findViewById(R.id.checkinDatePicker);
        checkoutDatePicker = findViewById(R.id.checkoutDatePicker);

        Calendar calendar = Calendar.getInstance();

        // Both pickers start at today. The listener keeps checkout at least one day after whatever
        // check-in becomes.
        checkinDatePicker.init(calendar.get(Calendar.YEAR),
                               calendar.get(Calendar.MONTH),
                               calendar.get(Calendar.DAY_OF_MONTH),
                               new DatePicker.OnDateChangedListener() {

                                   @Override
                                   public void onDateChanged(DatePicker datePicker,
                                                             int year, int month, int day) {

                                       // Checkout must be at least one day after check-in
                                       day++;

                                       // The month is 0-based, as DatePicker reports it. A day
                                       // past the month's end rolls over because Calendar is
                                       // lenient, so the last day of a month plus one lands on the
                                       // 1st of the next month. The time of day stays at the
                                       // current time.
                                       Calendar calendarNewDate = Calendar.getInstance();

                                       calendarNewDate.set(year, month, day);
                                       // The minimum is raised before the date is moved, so
                                       // checkout cannot stay earlier than the new check-in plus
                                       // one day.
                                       checkoutDatePicker.setMinDate(calendarNewDate.getTimeInMillis());
                                       checkoutDatePicker.updateDate(year, month, day);

                                   }
                               }
        );

        // Check-in cannot be before today, and checkout cannot be before the same moment plus
        // 86,400,000 ms (24 × 60 × 60 × 1000, one day).
        checkinDatePicker.setMinDate(calendar.getTimeInMillis());
        checkoutDatePicker.setMinDate(calendar.getTimeInMillis() + (24 * 60 * 60 * 1000));

        editTextHotelAdults = findViewById(R.id.editTextHotelAdults);
        editTextHotelChildren = findViewById(R.id.editTextHotelChildren);
        editTextHotelRooms = findViewById(R.id.editTextHotelRooms);
        editTextHotelKeyword = findViewById(R.id.editTextHotelKeyword);

        // Extras arrive as strings from SearchHistory's split of a stored "Hotel;" term. Any extra
        // that is absent leaves its field at the default.
        if (getIntent().hasExtra("searchterm")) {
            editTextHotelKeyword.setText(getIntent().getExtras().getString("searchterm"));
        }

        if (getIntent().hasExtra("searchcountry")) {
            editTextHotelCountry.setText(getIntent().getExtras().getString("searchcountry"));
        }

        if (getIntent().hasExtra("searchcheckindate")) {
            // Expects "year-month-day" with a 1-based, unpadded month, as kryxsearch writes it;
            // the minus 1 converts to DatePicker's 0-based month. Check-in is set first because
            // updating it runs the listener, which resets checkout to the next day. Only then is
            // the stored checkout applied.
            String[] datetime = getIntent().getExtras().getString("searchcheckindate").split("-");
            checkinDatePicker.updateDate(Integer.parseInt(datetime[0]),
                                         Integer.parseInt(datetime[1]) - 1,
                                         Integer.parseInt(datetime[2]));
        }

        if (getIntent().hasExtra("searchcheckoutdate")) {
            String[] datetime = getIntent().getExtras().getString("searchcheckoutdate").split("-");
            checkoutDatePicker.updateDate(Integer.parseInt(datetime[0]),
                                          Integer.parseInt(datetime[1]) - 1,
                                          Integer.parseInt(datetime[2]));
        }

        if (getIntent().hasExtra("searchadults")) {
            editTextHotelAdults.setText(getIntent().getExtras().getString("searchadults"));
        }

        if (getIntent().hasExtra("searchchildren")) {
            editTextHotelChildren.setText(getIntent().getExtras().getString("searchchildren"));
        }

        if (getIntent().hasExtra("searchroom")) {
            editTextHotelRooms.setText(getIntent().getExtras().getString("searchroom"));
        }

        try {

            // Building SelectHotelShops can throw JSONException. In that case the try exits here
            // and none of the three listeners below are attached.
            shopsChoice = new SelectHotelShops();

            CheckBox agodabox = findViewById(R.id.agodaCheckBox);
            agodabox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View viewSearchHotelAgoda) {
                    try {

                        // The checkbox has already toggled when the click arrives, so isChecked
                        // gives the new state: 1 adds the platform and 0 removes it.
                        if (agodabox.isChecked()) {

                            shopsChoice.updatechoice(getResources().getString(R.string.agoda), 1);

                            Toast.makeText(getApplicationContext(),
                                           "Platform : " +
                                                   getResources().getString(R.string.agoda) +
                                                   " Added",
                                           Toast.LENGTH_SHORT).show();
                        } else {

                            shopsChoice.updatechoice(getResources().getString(R.string.agoda), 0);

                            Toast.makeText(getApplicationContext(),
                                           "Platform : " +
                                                   getResources().getString(R.string.agoda) +
                                                   " Removed",
                                           Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }
            });

            CheckBox bookingbox = findViewById(R.id.bookingCheckBox);
            bookingbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View viewSearchHotelBookingcom) {
                    try {

                        if (bookingbox.isChecked()) {

                            shopsChoice.updatechoice(getResources().getString(R.string.booking), 1);

                            Toast.makeText(getApplicationContext(),
                                           "Platform : " +
                                                   getResources().getString(R.string.booking) +
                                                   " Added",
                                           Toast.LENGTH_SHORT).show();
                        } else {

                            shopsChoice.updatechoice(getResources().getString(R.string.booking), 0);

                            Toast.makeText(getApplicationContext(),
                                           "Platform : " +
                                                   getResources().getString(R.string.booking) +
                                                   " Removed",
                                           Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }
            });


            findViewById(R.id.buttonHotelSearch).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View viewSearchAllHotels) {

                    // At least one platform must be ticked; otherwise only a toast is shown and
                    // nothing is sent.
                    if (agodabox.isChecked() || bookingbox.isChecked()) {
                        try {
                            // A box restored checked after the screen was recreated (e.g. rotated)
                            // was never clicked on this instance, so the selection is read here.
                            shopsChoice.updatechoice(getResources().getString(R.string.agoda), agodabox.isChecked() ? 1 : 0);
                            shopsChoice.updatechoice(getResources().getString(R.string.booking), bookingbox.isChecked() ? 1 : 0);
                            // Any JSONException from building the history entry is swallowed, and
                            // the search is then not started.
                            kryxsearch();
                        } catch (JSONException e) {
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please Select at least one Booking Platform..", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onRestart() {

        // Coming back to a stopped instance starts a new SearchHotel without extras and closes
        // this one. The form therefore resets to empty fields and today's dates.
        // overridePendingTransition(0, 0) hides the swap animation.
        Intent myIntent = new Intent(this, SearchHotel.class);
        startActivity(myIntent);
        finish();
        overridePendingTransition(0, 0);

        super.onRestart();
    }

    /**
     * Reads the form, validates it, records the history entry and starts the background search.
     * Nothing is saved or sent if a required field is empty.
     */
    private void kryxsearch() throws JSONException {

        String kryxhotelsearchadults = editTextHotelAdults.getText().toString();
        String kryxhotelsearchchildren = editTextHotelChildren.getText().toString();
        String kryxhotelsearchrooms = editTextHotelRooms.getText().toString();
        String kryxhotelsearchcountry = editTextHotelCountry.getText().toString();
        String kryxhotelsearchkeyword_ = editTextHotelKeyword.getText().toString();

        // A non-empty keyword gets a leading ';' so it can be appended straight onto both the
        // history term and the request key. An empty keyword adds nothing.
        if (!kryxhotelsearchkeyword_.contentEquals("")) {
            kryxhotelsearchkeyword_ = ";" + kryxhotelsearchkeyword_;
        }

        final String kryxhotelsearchkeyword = kryxhotelsearchkeyword_;

        final Integer kryxhotelsearchcheckinyear = checkinDatePicker.getYear();
        // DatePicker months are 0-based; adding 1 gives the calendar month used in the date
        // strings and the request.
        final Integer kryxhotelsearchcheckinmonth = checkinDatePicker.getMonth() + 1;
        final Integer kryxhotelsearchcheckinmonthday = checkinDatePicker.getDayOfMonth();
        final Integer kryxhotelsearchcheckoutyear = checkoutDatePicker.getYear();
        final Integer kryxhotelsearchcheckoutmonth = checkoutDatePicker.getMonth() + 1;
        final Integer kryxhotelsearchcheckoutmonthday = checkoutDatePicker.getDayOfMonth();

        // The parts are unpadded, so a day in March is written with "-3-" and a single-digit day
        // has one digit. SearchHotel parses this same form back when it is prefilled from history.
        final String checkindate = kryxhotelsearchcheckinyear + "-" + kryxhotelsearchcheckinmonth + "-" + kryxhotelsearchcheckinmonthday;
        final String checkoutdate = kryxhotelsearchcheckoutyear + "-" + kryxhotelsearchcheckoutmonth + "-" + kryxhotelsearchcheckoutmonthday;

        final String kryxshopschoice = shopsChoice.getShopsSelectString();

        // The device's ANDROID_ID is sent as "kryxsearchuser" to identify who made the search.
        final String kryxsearchuserId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only emptiness is checked, in the order adults, destination, children, rooms. The first
        // empty field gets the error and the focus, and the method returns before anything is
        // saved.
        if (TextUtils.isEmpty(kryxhotelsearchadults)) {
            editTextHotelAdults.setError("Please enter number of Adults");
            editTextHotelAdults.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(kryxhotelsearchcountry)) {
            editTextHotelCountry.setError("Please enter your Destination");
            editTextHotelCountry.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(kryxhotelsearchchildren)) {
            editTextHotelChildren.setError("Please enter number of Children");
            editTextHotelChildren.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(kryxhotelsearchrooms)) {
            editTextHotelRooms.setError("Please enter number of Rooms");
            editTextHotelRooms.requestFocus();
            return;
        }

        Toast.makeText(getApplicationContext(), "Searching... Please wait", Toast.LENGTH_LONG).show();

        // For example, destination Spain, 2 adults, 0 children, 1 room and no keyword give
        // "Hotel;Spain;<in>;<out>;2;0;1", which is seven parts. The keyword "spa" adds an eighth
        // part, ";spa". SearchHistory depends on these positions when it splits the term.
        String hotelsearchterm = "Hotel;" + kryxhotelsearchcountry + ";" + checkindate + ";" + checkoutdate + ";"
                + kryxhotelsearchadults + ";" + kryxhotelsearchchildren + ";" + kryxhotelsearchrooms
                + kryxhotelsearchkeyword;

        final String historyterm = hotelsearchterm;

        JSONObject tempobj = new JSONObject();
        String temptime = getDate();

        tempobj.put("SearchTerm", hotelsearchterm);
        tempobj.put("SearchTime", temptime);

        // The entry is saved before the request is sent, so searches that later fail still show up
        // in the history.
        SharedPrefManager.getInstance(getApplicationContext()).addSearchHistory(tempobj.toString());

        // Local task class capturing the final values above. doInBackground runs off the UI
        // thread, and the pre and post methods run on it.
        class SearchKryx extends AsyncTask<Void, Void, String> {

            /**
             * Looked up when the task is constructed, which happens on the UI thread inside
             * kryxsearch.
             */
            final ProgressBar myprogressBar = findViewById(R.id.progressBarSearchHotel);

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
                    JSONObject obj = new JSONObject(s);
                    // The reply is a JSON object whose boolean "error" is false on success.
                    // "message" is shown either way, and "result" holds the hotel list.
                    if (!obj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                        JSONArray jsonArray = obj.getJSONArray("result");
                        // The result array is handed over as a string through SharedPrefManager,
                        // where DisplaySearchHotel reads it, instead of through the intent.
                        SharedPrefManager.getInstance(getApplicationContext()).searchResult(jsonArray.toString());
                        finish();
                        Intent myIntent = new Intent(getApplicationContext(), DisplaySearchHotel.class);
                        startActivity(myIntent);

                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                        // The report carries the server's message followed by the full history
                        // term, so the failing search can be seen.
                        notifyError("Hotel Search Error",
                                    obj.getString("message") + "\n\n" + historyterm);
                    }
                } catch (JSONException e) {
                    // No reply, or not the expected JSON: reported like a server-reported failure.
                    Toast.makeText(getApplicationContext(), "Hotel Search Error", Toast.LENGTH_SHORT).show();
                    notifyError("Hotel Search Error", e.getMessage() + "\n\n" + historyterm);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> requestParams = new HashMap<>();
                // Joins destination and both dates with ';' and appends the ';'-prefixed keyword
                // if one was given, for example "Spain;<in>;<out>;spa". Adults, children and rooms
                // go in their own parameters.
                requestParams.put("kryxhotelsearchkey", kryxhotelsearchcountry + ";"
                        + checkindate + ";" + checkoutdate + kryxhotelsearchkeyword);
                requestParams.put("kryxhotelsearchadults", kryxhotelsearchadults);
                requestParams.put("kryxhotelsearchchildren", kryxhotelsearchchildren);
                requestParams.put("kryxhotelsearchrooms", kryxhotelsearchrooms);
                requestParams.put("kryxhotelsearchcheckinyear", kryxhotelsearchcheckinyear.toString());
                requestParams.put("kryxhotelsearchcheckinmonth", kryxhotelsearchcheckinmonth.toString());
                requestParams.put("kryxhotelsearchcheckinmonthday", kryxhotelsearchcheckinmonthday.toString());
                requestParams.put("kryxhotelsearchcheckoutyear", kryxhotelsearchcheckoutyear.toString());
                requestParams.put("kryxhotelsearchcheckoutmonth", kryxhotelsearchcheckoutmonth.toString());
                requestParams.put("kryxhotelsearchcheckoutmonthday", kryxhotelsearchcheckoutmonthday.toString());
                requestParams.put("kryxshopschoice", kryxshopschoice);
                requestParams.put("kryxsearchuser", kryxsearchuserId);

                requestParams.put(KRYX_KEYWORD, KRYX_KEYWORD_VALUE);

                // Returns the response body as a string; onPostExecute parses it on the UI thread.
                return requestHandler.sendPostRequest(URL_HOTEL_SEARCH, requestParams);
            }
        }

        SearchKryx se = new SearchKryx();
        se.execute();
    }

    /**
     * Formats the current time with SERVER_DATE_TIME_FORMAT in the device's default locale.
     */
    private String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                SERVER_DATE_TIME_FORMAT, Locale.getDefault());
        return sdf.format(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return (MenuActions.menuselect(SearchHotel.this,item));
    }


    @Override
    public void onBackPressed() {
        // Same double-press rule as the history screen: at the task root a second press within
        // 3000 ms exits, and every root press refreshes the stamp.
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
            back_pressed = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();    // finish current activity
        }
    }

    /**
     * Posts the subject and details to the error URL in the background and ignores the outcome.
     * Neither a failed request nor an unexpected reply is reported to the user.
     */
    private void notifyError(String errorsubject, String errordetails) {

        class NotifyError extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // The reply is parsed and its "error" value thrown away; a JSONException here
                    // is swallowed.
                    new JSONObject(s).getBoolean("error");
                } catch (JSONException e) {
                }
            }

            @Override
            protected String doInBackground(Void... voids) {

                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("subject", errorsubject);
                requestParams.put("details", errordetails);
                requestParams.put(KRYX_KEYWORD, KRYX_KEYWORD_VALUE);

                return requestHandler.sendPostRequest(URL_NOTIFY_ERROR, requestParams);
            }
        }

        NotifyError ne = new NotifyError();
        ne.execute();
    }
}
