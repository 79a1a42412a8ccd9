/*
 * Robolectric tests of the hotel search path, run through the Phone helper. They fill the
 * SearchHotel form, send it, and read the DisplaySearchHotel results. They then track a hotel and
 * open DisplayUpdateHotel, first from its notification and then with a price-drop pair of items.
 * They also check that a ticked platform survives recreating the form, and that sharing and
 * tracking a result work when its pictures never load. ymd builds the unpadded year-month-day text
 * used for date pickers and history terms, and images collects a screen's ImageViews so a card's
 * buttons can be reached by index.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dealserver.DealServer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotelSearchTest {

    /**
     * Month and day are not zero-padded, so month 5, day 2 gives ...-5-2, whereas
     * LocalDate.toString gives ...-05-02.
     */
    private static String ymd(LocalDate d) {
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    @Test
    public void searchFormRefusesEmptyRoomsThenShowsPricedHotels() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewHotelSearch");
        assertTrue(phone.screen() instanceof SearchHotel);

        // Check-in is ten days after today, so the test does not depend on the date it runs.
        LocalDate checkin = LocalDate.now().plusDays(10);
        phone.type("autoCompleteTextView", "Singapore");
        phone.type("checkinDatePicker", ymd(checkin));
        DatePicker checkout = (DatePicker) phone.find("checkoutDatePicker");
        // Picking check-in must move check-out to the next day. DatePicker months start at 0,
        // hence the + 1.
        assertEquals(checkin.plusDays(1), LocalDate.of(checkout.getYear(), checkout.getMonth() + 1, checkout.getDayOfMonth()));
        phone.type("checkoutDatePicker", ymd(checkin.plusDays(3)));
        phone.type("editTextHotelAdults", "2");
        phone.type("editTextHotelChildren", "1");
        phone.tap("Agoda");
        phone.tap("Booking");
        // Counted before the first tap, so the refused tap can be shown to send nothing.
        int searches = DealServer.received("hotelsearch.php").size();
        phone.tap("buttonHotelSearch");
        // Rooms was left empty: the form sets an error on that field, and the request count is
        // unchanged.
        assertEquals("Please enter number of Rooms", String.valueOf(((EditText) phone.find("editTextHotelRooms")).getError()));
        assertEquals(searches, DealServer.received("hotelsearch.php").size());

        phone.type("editTextHotelRooms", "2");
        phone.tap("buttonHotelSearch");
        phone.until(() -> phone.screen() instanceof DisplaySearchHotel, 10);
        String shown = phone.texts();
        // Result cards show the dates in zero-padded LocalDate.toString form, while the history
        // term below uses ymd.
        String dates = checkin + " to " + checkin.plusDays(3);
        assertTrue(shown, shown.contains("Hotel : Marina Bay Harbour Hotel") && shown.contains("Hotel : Orchard Garden Inn"));
        // The guest line uses plurals for adults and rooms but not for the single child.
        assertTrue(shown, shown.contains("Price : $ 1920.00") && shown.contains(dates) && shown.contains("2 Adults, 1 Child, 2 Rooms"));
        // A hotel from another city's results must not appear.
        assertFalse(shown, shown.contains("Twin Towers"));
        assertEquals("2 Hotels Found", ShadowToast.getTextOfLatestToast());
        // The history term joins type, city, check-in, check-out, adults, children and rooms with
        // semicolons.
        String term = "Hotel;Singapore;" + ymd(checkin) + ";" + ymd(checkin.plusDays(3)) + ";2;1;2";
        assertTrue(SharedPrefManager.getInstance(phone.app).getSearchHistory().contains(term));
    }

    @Test
    public void trackingAHotelFromResultsStoresItAndNotifiesOnce() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        // The search history's rerun of a hotel search.
        LocalDate checkin = LocalDate.now().plusDays(5);
        phone.open(new Intent(phone.app, SearchHotel.class).putExtra("searchterm", "kuala")
                .putExtra("searchcountry", "Malaysia").putExtra("searchcheckindate", ymd(checkin))
                .putExtra("searchcheckoutdate", ymd(checkin.plusDays(2))).putExtra("searchadults", "2")
                .putExtra("searchchildren", "0").putExtra("searchroom", "1"));
        phone.tap("Agoda");
        phone.tap("buttonHotelSearch");
        phone.until(() -> phone.screen() instanceof DisplaySearchHotel, 10);
        assertTrue(phone.texts(), phone.texts().contains("Hotel : Twin Towers View Suites"));

        // The first card's picture, then its Share, Price Trend and Track buttons.
        List<ImageView> card = images(phone.screen().getWindow().getDecorView());
        // The test waits for the first picture, so this tracking runs with the image loaded,
        // unlike the last test.
        phone.until(() -> card.get(0).getDrawable() != null, 5);
        View track = card.get(3);
        track.performClick();
        phone.settle(2);
        assertEquals("New Tracking Hotel : \nTwin Towers View Suites", ShadowToast.getTextOfLatestToast());
        // A second click on the same hotel is refused, and the stored list stays at one entry.
        track.performClick();
        phone.settle(2);
        assertEquals("Already Tracking Hotel...", ShadowToast.getTextOfLatestToast());
        JSONArray tracked = new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem()).getJSONArray("kryxtrack");
        assertEquals(1, tracked.length());
        JSONObject stored = tracked.getJSONObject(0);
        // The stored hotel keeps the zero-padded booking dates and the price as the number 300.0.
        assertEquals(checkin + " to " + checkin.plusDays(2), stored.getString("hotelbookingdates"));
        assertEquals(300.0, stored.getDouble("price"), 0);

        phone.tapNotification("New Hotel Tracking Added");
        assertTrue(phone.screen() instanceof DisplayUpdateHotel);
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Hotel : Twin Towers View Suites") && shown.contains("Price : $ 300.00"));
        // Opened from the notification with a single item, the screen shows no previous price.
        assertFalse(shown, shown.contains("Previous Pricing"));

        // The tracking refresh's price-drop notification: the new reply and the stored item.
        JSONObject dropped = new JSONObject(stored.toString()).put("price", 270.0);
        phone.open(new Intent(phone.app, DisplayUpdateHotel.class)
                .putExtra("displayitem", dropped.toString()).putExtra("displayolditem", stored.toString()));
        // With both items passed, the old price of 300.00 appears in red beside the new 270.00.
        TextView old = (TextView) phone.find("Previous Pricing : $ 300.00");
        assertEquals(Color.RED, old.getCurrentTextColor());
        assertTrue(phone.texts().contains("Price : $ 270.00"));
    }

    @Test
    public void platformTickedBeforeTheScreenTurnsIsSearchedAndHotelsShareAndTrackBeforeTheirPictures() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        LocalDate checkin = LocalDate.now().plusDays(5);
        // Built through an ActivityController, so this same form can be recreated below.
        ActivityController<SearchHotel> form = Robolectric.buildActivity(SearchHotel.class, new Intent(phone.app, SearchHotel.class)
                .putExtra("searchterm", "kuala").putExtra("searchcountry", "Malaysia").putExtra("searchcheckindate", ymd(checkin))
                .putExtra("searchcheckoutdate", ymd(checkin.plusDays(2))).putExtra("searchadults", "2")
                .putExtra("searchchildren", "0").putExtra("searchroom", "1")).setup();
        phone.screens.add(form.get());
        phone.tap("Agoda");
        phone.screens.add(form.recreate().get()); // the phone is turned
        // The Agoda tick must survive the recreation.
        assertTrue(((CheckBox) phone.find("agodaCheckBox")).isChecked());
        phone.find("buttonHotelSearch").performClick();
        // The search is under way; the pictures of its results never arrive, as on a slow network.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        phone.until(() -> phone.screen() instanceof DisplaySearchHotel, 10);

        // The first card's picture, then its Share, Price Trend and Track buttons.
        List<ImageView> card = images(phone.screen().getWindow().getDecorView());
        card.get(1).performClick();
        Intent share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Twin Towers View Suites"));
        // With no loaded picture, the share carries text only and no stream.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        card.get(3).performClick();
        assertEquals("New Tracking Hotel : \nTwin Towers View Suites", ShadowToast.getTextOfLatestToast());

        phone.tapNotification("New Hotel Tracking Added");
        assertTrue(phone.screen() instanceof DisplayUpdateHotel);
        // The update screen's share also works without a picture.
        images(phone.screen().getWindow().getDecorView()).get(1).performClick();
        share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Twin Towers View Suites"));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The pictures and picture buttons of a screen, in order. */
    static List<ImageView> images(View view) {
        List<ImageView> found = new ArrayList<>();
        // Depth-first, with children in index order, so list positions follow the layout.
        if (view instanceof ImageView) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(images(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
