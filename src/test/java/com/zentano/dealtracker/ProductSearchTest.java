/*
 * Runs product searches end to end against DealServer, which records every request under its
 * script name. The tests cover keyword and URL searches from the dashboard, and the share, price
 * trend, track and buy buttons on the results screen. They also cover the price checks in the
 * tracking popup, reopening each screen from search history, and the fallback that results screens
 * take when nothing is stored. Each test boots its own Phone and reads the outcome from three
 * places: the texts on screen, the requests DealServer received and the strings SharedPrefManager
 * stored.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import dealserver.DealServer;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {

    /**
     * Returns null instead of failing when the script was never called, so it can be used inside
     * polling conditions passed to until.
     */
    private static Map<String, String> last(String script) {
        List<Map<String, String>> all = DealServer.received(script);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Search history is stored as a JSON array string. An empty string means no search was ever
     * recorded.
     */
    private static String history(Phone phone) {
        return SharedPrefManager.getInstance(phone.app).getSearchHistory();
    }

    @Test
    public void keywordSearchFromDashboardShowsResultsToShareTrendAndBuy() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewProductKey");
        phone.type("editTextSearchKey", "wireless");
        // Ticking two of the three shops leaves the third at 0 in the kryxshopschoice object
        // checked below.
        phone.tap("Lazada");
        phone.tap("Qoo10");
        phone.tap("buttonSearch");
        phone.until(() -> phone.screen() instanceof DisplaySearchActivity, 10);

        Map<String, String> sent = last("search.php");
        assertEquals("wireless", sent.get("kryxsearchkey"));
        assertEquals("phone0001", sent.get("kryxsearchuser"));
        // kryxshopschoice is a JSON object that maps each shop name to 1 when ticked and to 0 when
        // not.
        JSONObject shops = new JSONObject(sent.get("kryxshopschoice"));
        assertEquals(1, shops.getInt("Lazada"));
        assertEquals(1, shops.getInt("Qoo10"));
        assertEquals(0, shops.getInt("Shopee"));
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Item Name : Galaxy Buds FE Wireless Earbuds\n")
                && shown.contains("Item Name : Logitech M331 Silent Wireless Mouse\n") && shown.contains("Price : $ 19.90\n"));
        assertTrue(history(phone).contains("\"SearchTerm\":\"wireless\""));

        ImageView image = (ImageView) phone.find("ImageView#0");
        // The shared picture comes from the loaded result image, so the test waits for its
        // drawable before pressing share.
        phone.until(() -> image.getDrawable() != null, 10);
        phone.find("ImageButton#0").performClick();
        // The share goes out as a chooser, so the ACTION_SEND intent sits inside the chooser's
        // EXTRA_INTENT extra.
        Intent share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text ends with the item's short link, while Buy Now later opens the full
        // product URL.
        assertTrue(text, text.contains("Galaxy Buds FE Wireless Earbuds\n\nNow Price : $ 98.00") && text.endsWith("https://s.lazada.sg/budsfe"));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is written as share_image.jpg in the app's external pictures directory and
        // shared through the app's provider URI. Decoding that file proves a real image was saved.
        assertEquals("content://com.zentano.dealtracker.provider/shared_pictures/share_image.jpg", stream.toString());
        assertNotNull(BitmapFactory.decodeFile(new File(phone.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image.jpg").getPath()));

        phone.tap("ImageButton#1");
        assertTrue(phone.screen() instanceof PriceTrend);
        // The trend screen receives the whole result item as JSON, and its itemid is the one from
        // the served product.
        assertEquals(100103, new JSONObject(phone.screen().getIntent().getStringExtra("trenditem")).getInt("itemid"));
        phone.step("back");
        phone.step("back");
        phone.tap("Buy Now");
        assertTrue(phone.opened.toString(), phone.opened.contains("https://www.lazada.sg/products/galaxy-buds-fe-i40000103.html"));
    }

    @Test
    public void shareAndTrackFromResultsBeforeThePictureLoaded() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewProductKey");
        phone.type("editTextSearchKey", "earbuds");
        phone.tap("Lazada");
        phone.find("buttonSearch").performClick();
        // The search is under way; the pictures of its results never arrive, as on a slow network.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        phone.until(() -> phone.screen() instanceof DisplaySearchActivity, 10);

        phone.find("ImageButton#0").performClick();
        Intent share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://s.lazada.sg/budsfe"));
        // With no picture loaded, the share still carries the link but has no EXTRA_STREAM.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        phone.tap("ImageButton#2");
        phone.type("editTextItemPrice", "90");
        phone.tap("btn_submit_popup");
        assertEquals("New Tracking Item : \nGalaxy Buds FE Wireless Earbuds", ShadowToast.getTextOfLatestToast());
        phone.tapNotification("New Item Tracking Added");
        assertTrue(phone.screen() instanceof DisplayUpdateActivity);
    }

    @Test
    public void keywordSearchRefusesNoShopAndEmptyKeywordAndReportsServerError() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewProductKey");
        // Records how many searches were sent so far, so the test can show that the refused
        // attempts sent none.
        int searches = DealServer.received("search.php").size();
        phone.tap("buttonSearch");
        // The shop check runs before the keyword check, so with nothing ticked and no keyword only
        // the shop toast appears.
        assertEquals("Please Select at least one Shop..", ShadowToast.getTextOfLatestToast());
        phone.tap("Shopee");
        phone.tap("buttonSearch");
        assertEquals("Please enter a Product to Search", ((EditText) phone.find("editTextSearchKey")).getError().toString());
        assertEquals(searches, DealServer.received("search.php").size());
        // Searches that are refused are not written to history.
        assertEquals("", history(phone));

        phone.type("editTextSearchKey", "zzz");
        phone.tap("buttonSearch");
        phone.until(() -> "No Products Found".equals(ShadowToast.getTextOfLatestToast()), 10);
        // A search that finds nothing stays on the search screen, yet the term is still recorded
        // in history.
        assertTrue(phone.screen() instanceof MainActivity);
        assertTrue(history(phone).contains("\"SearchTerm\":\"zzz\""));
        // The failure is reported to notifyerror.php, with the message and the keyword joined by a
        // blank line. The report may arrive after the toast, so the test polls for it.
        phone.until(() -> last("notifyerror.php") != null && "No Products Found\n\nzzz".equals(last("notifyerror.php").get("details")), 10);
        assertEquals("Products Search Error", last("notifyerror.php").get("subject"));
    }

    @Test
    public void urlSearchFromDashboardFindsTheProductAtThatUrl() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewProductUrl");
        phone.tap("buttonSearchUrl");
        // An empty URL is refused on the field itself, and nothing is added to history.
        assertEquals("Please enter a Product Url to Search", ((EditText) phone.find("editTextSearchUrl")).getError().toString());
        assertEquals("", history(phone));

        phone.type("editTextSearchUrl", "https://shopee.sg/product/1/2");
        phone.tap("buttonSearchUrl");
        phone.until(() -> "No Product Found at this Url".equals(ShadowToast.getTextOfLatestToast()), 10);
        // A failed URL search reports under its own subject, and the details hold the URL that was
        // tried.
        phone.until(() -> last("notifyerror.php") != null && "Products URL Search Error".equals(last("notifyerror.php").get("subject")), 10);
        assertEquals("No Product Found at this Url\n\nhttps://shopee.sg/product/1/2", last("notifyerror.php").get("details"));

        String url = "https://www.qoo10.sg/item/LOGITECH-M331/50000104";
        phone.type("editTextSearchUrl", url);
        phone.tap("buttonSearchUrl");
        phone.until(() -> phone.screen() instanceof DisplaySearchActivity, 10);
        assertEquals(url, last("searchurl.php").get("kryxsearchurl"));
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Item Name : Logitech M331 Silent Wireless Mouse\n") && !shown.contains("Galaxy"));
        // Both URL searches, the failed one and the one that found a product, are in history; the
        // empty attempt is not.
        assertEquals(2, new JSONArray(history(phone)).length());
    }

    @Test
    public void trackFromResultsRefusesBadPricesThenStoresNotifiesAndOpensTheUpdate() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewProductKey");
        phone.type("editTextSearchKey", "earbuds");
        phone.tap("Lazada");
        phone.tap("buttonSearch");
        phone.until(() -> phone.screen() instanceof DisplaySearchActivity, 10);
        ImageView image = (ImageView) phone.find("ImageView#0");
        phone.until(() -> image.getDrawable() != null, 10);

        phone.tap("ImageButton#2");
        PopupWindow popup = shadowOf(phone.app).getLatestPopupWindow();
        // The popup prefills the item's current price, which reads "98.0" for the served price of
        // 98.
        EditText price = (EditText) phone.find("editTextItemPrice");
        assertEquals("98.0", price.getText().toString());
        // Each refused input is paired with the error it must set. 98.5 is refused because the
        // tracking price must not exceed the current 98. The popup has to stay open after each
        // refusal.
        String[][] refused = {{"", "Please enter Tracking Price to receive Price Drop Notification"},
                {"abc", "Price has to be a Number"}, {"98.5", "Tracking Price has to be <= Item Current Price"}};
        for (String[] r : refused) {
            phone.type("editTextItemPrice", r[0]);
            phone.tap("btn_submit_popup");
            assertEquals(r[1], String.valueOf(price.getError()));
            assertTrue(popup.isShowing());
        }
        // Nothing is stored while every attempt is refused.
        assertEquals("", SharedPrefManager.getInstance(phone.app).getTrackItem());

        phone.type("editTextItemPrice", "90");
        phone.tap("btn_submit_popup");
        assertFalse(popup.isShowing());
        assertEquals("New Tracking Item : \nGalaxy Buds FE Wireless Earbuds", ShadowToast.getTextOfLatestToast());
        // Tracked items are stored as a JSON object whose kryxtrack array holds one entry per
        // item, with the target price in maxprice.
        JSONArray tracked = new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem()).getJSONArray("kryxtrack");
        assertEquals(1, tracked.length());
        assertEquals(90.0, tracked.getJSONObject(0).getDouble("maxprice"), 0.001);

        // Submitting the same item again is refused as a duplicate, and the array stays at one
        // entry.
        phone.tap("ImageButton#2");
        phone.tap("btn_submit_popup");
        assertEquals("Already Tracking Item...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem()).getJSONArray("kryxtrack").length());

        phone.tapNotification("New Item Tracking Added");
        // Opening from the notification passes no previous item, so only the current price is
        // shown.
        assertTrue(phone.screen() instanceof DisplayUpdateActivity);
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Item Name : Galaxy Buds FE Wireless Earbuds\n") && shown.contains("NOW Price : $ 98.00\n")
                && !shown.contains("Previous Pricing"));

        // The tracking refresh opens the same screen with the item before the change.
        JSONObject now = tracked.getJSONObject(0).put("price", 88);
        // now and the old item are the same JSONObject. This works only because now.toString() is
        // serialized with price 88 before the second argument puts 98 back.
        phone.open(new Intent(phone.app, DisplayUpdateActivity.class).putExtra("displayitem", now.toString())
                .putExtra("displayolditem", tracked.getJSONObject(0).put("price", 98).toString()));
        shown = phone.texts();
        assertTrue(shown, shown.contains("Previous Pricing : $ 98.00\nNOW Price : $ 88.00\n"));
    }

    @Test
    public void historyListsNewestFirstAndOpensTheScreenThatMadeEachEntryPrefilled() throws Exception {
        Phone phone = Phone.boot();
        phone.open(new Intent(phone.app, SearchHistory.class));
        // With no history stored, the screen shows its empty message.
        assertTrue(phone.texts().contains("No Records Found"));

        // Check-in and check-out fall 30 and 32 days after today in the device's time zone, so
        // both stay valid future dates for the pickers.
        LocalDate in = LocalDate.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault()).plusDays(30);
        LocalDate out = in.plusDays(2);
        String url = "https://www.qoo10.sg/item/LOGITECH-M331/50000104";
        // A hotel entry packs its fields with semicolons: type, place, check-in, check-out,
        // adults, children, rooms and keyword. Months and days are written without zero padding.
        String hotel = "Hotel;Malaysia;" + in.getYear() + "-" + in.getMonthValue() + "-" + in.getDayOfMonth() + ";"
                + out.getYear() + "-" + out.getMonthValue() + "-" + out.getDayOfMonth() + ";2;1;3;penang";
        // Entries are added oldest first, and the history screen must list them newest first.
        for (String term : new String[]{"wireless", url, hotel, "Finance;DBS"}) {
            SharedPrefManager.getInstance(phone.app).addSearchHistory(new JSONObject().put("SearchTerm", term).put("SearchTime", "t").toString());
        }

        // Each row lists the screen's simple class name, then id=value fields that screen must
        // show prefilled. Row 1 is the newest entry, "Finance;DBS", and row 4 is the oldest, the
        // keyword.
        String[][] rows = {{"SearchStocks", "autoCompleteSearchStocks=DBS"},
                {"SearchHotel", "autoCompleteTextView=Malaysia", "editTextHotelKeyword=penang", "editTextHotelAdults=2",
                        "editTextHotelChildren=1", "editTextHotelRooms=3"},
                {"SearchUrl", "editTextSearchUrl=" + url}, {"MainActivity", "editTextSearchKey=wireless"}};
        for (int row = 1; row <= rows.length; row++) {
            // History is reopened on every pass because tapping a row leaves it.
            phone.open(new Intent(phone.app, SearchHistory.class));
            String shown = phone.texts();
            assertTrue(shown, shown.indexOf("Finance;DBS") < shown.indexOf(hotel) && shown.indexOf(hotel) < shown.indexOf(url)
                    && shown.indexOf(url) < shown.indexOf("wireless"));
            phone.tap("TableRow#" + row);
            assertEquals(rows[row - 1][0], phone.screen().getClass().getSimpleName());
            for (int i = 1; i < rows[row - 1].length; i++) {
                String[] field = rows[row - 1][i].split("=", 2);
                assertEquals(field[1], ((TextView) phone.find(field[0])).getText().toString());
            }
            // Only the hotel row, row 2, has date pickers. DatePicker months start at zero, hence
            // the +1.
            for (LocalDate date : row == 2 ? new LocalDate[]{in, out} : new LocalDate[0]) {
                DatePicker picker = (DatePicker) phone.find(date == in ? "checkinDatePicker" : "checkoutDatePicker");
                assertEquals(date, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
            }
        }
    }

    @Test
    public void resultScreensWithNothingStoredGoBackToTheirSearch() throws Exception {
        Phone phone = Phone.boot();
        // Each results screen is paired with the search screen it falls back to when opened with
        // nothing stored; tick lets that redirect happen.
        Class<?>[][] pairs = {{DisplaySearchActivity.class, MainActivity.class},
                {DisplaySearchHotel.class, SearchHotel.class}, {DisplayStockActivity.class, SearchStocks.class}};
        for (Class<?>[] pair : pairs) {
            phone.open(new Intent(phone.app, pair[0]));
            phone.tick();
            assertEquals(pair[1], phone.screen().getClass());
        }
    }
}
