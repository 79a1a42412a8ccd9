/*
 * Drives the stock search and stock tracking screens through the shared Phone helper against
 * DealServer, checking both what the screens show and which requests reach the server. Each test
 * boots a fresh install, launches to the dashboard, then taps, types and waits through Phone.
 * Request counts are read from DealServer.received before an action, so only the requests that
 * action makes are compared. Tracked items are checked straight from SharedPrefManager's stored
 * JSON, whose "kryxtrack" array holds one object per tracked item.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import dealserver.DealServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockSearchTest {

    @Test
    public void stockSearchRefusesEmptyReportsNoMatchAndShowsResults() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.tap("imageViewStockSearch");
        assertTrue(phone.screen() instanceof SearchStocks);
        // Counted before the empty search, so the equality below proves that refusing the empty
        // field sent no request.
        int searches = DealServer.received("stocksearch.php").size();
        phone.tap("buttonStockSearch");
        assertEquals("Please enter Symbol or Name to Search", String.valueOf(((EditText) phone.find("autoCompleteSearchStocks")).getError()));
        assertEquals(searches, DealServer.received("stocksearch.php").size());

        // Index of the first error report this search will add; the assertion below reads that
        // entry, not whatever came before it.
        int errors = DealServer.received("notifyerror.php").size();
        phone.type("autoCompleteSearchStocks", "zzz");
        phone.tap("buttonStockSearch");
        // until ticks up to 15 times (three per second given) and fails with a screen report if no
        // new report arrives.
        phone.until(() -> DealServer.received("notifyerror.php").size() > errors, 5);
        assertEquals("Finance Search Error", DealServer.received("notifyerror.php").get(errors).get("subject"));
        assertEquals("No Stocks Found", ShadowToast.getTextOfLatestToast());
        // A search with no results leaves the user on the search screen instead of opening a
        // results screen.
        assertTrue(phone.screen() instanceof SearchStocks);

        phone.type("autoCompleteSearchStocks", ".SI");
        phone.tap("buttonStockSearch");
        phone.until(() -> phone.screen() instanceof DisplayStockActivity, 10);
        String shown = phone.texts();
        // The assertion message is the whole screen text, so a failure shows what was actually
        // displayed.
        assertTrue(shown, shown.contains("Symbol : D05.SI") && shown.contains("Symbol : O39.SI") && shown.contains("Symbol : ES3.SI"));
        assertTrue(shown, shown.contains("Price : SGD 38.52 At 11/12/2026 17:00 SGT") && shown.contains("Type : ETF"));
        assertFalse(shown, shown.contains("AAPL"));
        String history = SharedPrefManager.getInstance(phone.app).getSearchHistory();
        // Both terms are recorded under the same prefix, including the one that found nothing.
        assertTrue(history, history.contains("\"Finance;zzz\"") && history.contains("\"Finance;.SI\""));
    }

    @Test
    public void trackingAStockTakesAHighAboveALowPrice() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        // The search history's rerun of a stock search.
        phone.open(new Intent(phone.app, SearchStocks.class).putExtra("searchterm", "dbs"));
        phone.tap("buttonStockSearch");
        phone.until(() -> phone.screen() instanceof DisplayStockActivity, 10);
        // The card's picture, then its Share, Price Trend and Track buttons.
        List<ImageView> card = HotelSearchTest.images(phone.screen().getWindow().getDecorView());
        // The picture is awaited here so that this test covers a loaded card; the last test covers
        // one whose picture never arrives.
        phone.until(() -> card.get(0).getDrawable() != null, 5);
        card.get(3).performClick();
        phone.settle(1);

        // Each row is high price, low price, the field expected to carry the error, and its
        // message; the last row is refused because a high of 20 is not above a low of 30.
        String[][] refused = {{"", "", "editTextMaxPrice", "Please enter High Price"},
            {"40", "", "editTextMinPrice", "Please enter Low Price"},
            {"abc", "30", "editTextMaxPrice", "High Price has to be a Number"},
            {"40", "low", "editTextMinPrice", "Low Price has to be a Number"},
            {"20", "30", "editTextMaxPrice", "High Price has to be more than Low Price"}};
        for (String[] c : refused) {
            // Phone.type clears a field's error before setting its text, so each row's error comes
            // only from its own submit.
            phone.type("editTextMaxPrice", c[0]);
            phone.type("editTextMinPrice", c[1]);
            phone.tap("btn_submit_popup");
            assertEquals(c[3], String.valueOf(((EditText) phone.find(c[2])).getError()));
        }
        // After all five refusals nothing is stored, and getTrackItem gives an empty string rather
        // than an empty array.
        assertEquals("", SharedPrefManager.getInstance(phone.app).getTrackItem());

        phone.type("editTextMaxPrice", "40.1");
        phone.type("editTextMinPrice", "38.6");
        phone.tap("btn_submit_popup");
        // A valid submit closes the popup, so none is left showing on the screen.
        assertTrue(phone.popups().isEmpty());
        assertEquals("New Tracking : Equity\nDBS Group Holdings Ltd", ShadowToast.getTextOfLatestToast());
        // With one item tracked it is the first entry of the "kryxtrack" array.
        JSONObject stored = new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem()).getJSONArray("kryxtrack").getJSONObject(0);
        assertEquals("D05.SI", stored.getString("symbol"));
        assertEquals(40.1, stored.getDouble("maxprice"), 1e-5);
        assertEquals(38.6, stored.getDouble("minprice"), 1e-5);

        // Tracking the same stock again is refused by a toast, whatever new prices are entered.
        card.get(3).performClick();
        phone.settle(1);
        phone.type("editTextMaxPrice", "45");
        phone.type("editTextMinPrice", "35");
        phone.tap("btn_submit_popup");
        assertEquals("Already Tracking Equity...", ShadowToast.getTextOfLatestToast());

        // The first successful track also posted a notification, and tapping it opens the stock
        // update screen.
        phone.tapNotification("New Equity Tracking Added");
        assertTrue(phone.screen() instanceof DisplayStockUpdate);
        assertTrue(phone.texts(), phone.texts().contains("Symbol : D05.SI"));

        // The tracking refresh's notification: the new record and the stored item.
        JSONObject fallen = new JSONObject(stored.toString()).put("price", 37.95);
        fallen.remove("maxprice");
        fallen.remove("minprice");
        phone.open(new Intent(phone.app, DisplayStockUpdate.class)
                .putExtra("displayitem", fallen.toString()).putExtra("displayolditem", stored.toString()));
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Previous Pricing : SGD 38.52") && shown.contains("Price : SGD 37.95"));
        assertTrue(shown, shown.contains("Tracking High Price : SGD 40.10 Tracking Low Price : SGD 38.60"));
    }

    @Test
    public void shareAndTrackOfAStockWhosePictureIsStillLoadingGoWithoutIt() throws Exception {
        Phone phone = Phone.boot();
        // Port 0 takes any free port; the socket is bound but never accepts, and the try block
        // closes it at the end.
        try (ServerSocket slow = new ServerSocket(0)) {
            // The picture comes from a server that answers nothing while the test runs.
            Path stocks = Phone.DATA.resolve("stocks.json");
            // Every occurrence is replaced, pointing the stock's picture at the silent socket and
            // emptying its item URL; boot recopies the data, so the edit lasts only until the next
            // boot.
            Files.write(stocks, new String(Files.readAllBytes(stocks), StandardCharsets.UTF_8)
                    .replace("images/dbs", "http://127.0.0.1:" + slow.getLocalPort() + "/dbs")
                    .replace("https://finance.example/quote/D05.SI", "").getBytes(StandardCharsets.UTF_8));
            phone.launch();
            phone.open(new Intent(phone.app, SearchStocks.class).putExtra("searchterm", "dbs"));
            phone.tap("buttonStockSearch");
            phone.until(() -> phone.screen() instanceof DisplayStockActivity, 10);
            List<ImageView> card = HotelSearchTest.images(phone.screen().getWindow().getDecorView());
            // performClick with no tick afterwards leaves the started intent queued, so
            // getNextStartedActivity returns it before Phone.tick could open it or move it into
            // opened; the share itself is the intent carried in EXTRA_INTENT.
            card.get(1).performClick();
            Intent share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Symbol : D05.SI"));
            // Tracking works while the picture is still pending.
            card.get(3).performClick();
            phone.settle(1);
            phone.type("editTextMaxPrice", "40.1");
            phone.type("editTextMinPrice", "38.6");
            phone.tap("btn_submit_popup");
            assertEquals("New Tracking : Equity\nDBS Group Holdings Ltd", ShadowToast.getTextOfLatestToast());
            // With no item URL, the buy buttons open nothing.
            shadowOf(phone.app).checkActivities(true);
            phone.tap("Buy Financial Product");

            phone.tapNotification("New Equity Tracking Added");
            assertTrue(phone.screen() instanceof DisplayStockUpdate);
            // The update screen's Buy button is checked under the same strict setting before it is
            // switched off again.
            phone.tap("Buy Financial Product");
            shadowOf(phone.app).checkActivities(false);
            // Index 1 is the Share button on the update screen too, and again no tick runs before
            // the started intent is read.
            HotelSearchTest.images(phone.screen().getWindow().getDecorView()).get(1).performClick();
            share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
        }
    }
}
