/*
 * Robolectric tests of the dashboard, run through the Phone helper. Picture URLs come from
 * recommend.json and products.json under Phone.DATA. The tests check the cards and the trending
 * list, where each button and tile leads, and the double back press. They also cover tracking a
 * trending item and its notification, and dropping a stored recommendation whose end has passed.
 * Two more check that pictures that never load block neither the screen nor sharing or tracking,
 * and that the review prompt comes after three launches and three days.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void dashboardShowsCardsFromServerAndItsButtonsOpenTheirScreens() throws Exception {
        Phone phone = Phone.boot();
        Activity dashboard = phone.launch();
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Hello Shopper, "));
        // Each expected string is a run of texts joined by line breaks, so the order of lines
        // within a card is checked too.
        assertTrue(shown, shown.contains("Redmi Note 13 at its lowest price\n8GB+256GB, free shipping \nWas $279.00 \nPrice : $ 229.00\nBuy Now\n"));
        assertTrue(shown, shown.contains("Year-end hotel sale\nUp to 20% off stays in Singapore \nBook before 31 Dec \nView Now\n"));
        assertTrue(shown, shown.contains("Now Trending\nShopping Platform : Shopee\nItem Name : Redmi Note 13 Smartphone 8GB+256GB"));
        assertTrue(shown, shown.contains("Item Name : Galaxy Buds FE Wireless Earbuds"));
        assertTrue(shown, shown.contains("Hotel : Marina Bay Harbour Hotel\nDetails : Deluxe King Room"));

        // getNextStartedActivity consumes the intent it returns, so each assertion sees only the
        // activity started by the click just before it.
        phone.find("View Now").performClick();
        assertEquals("https://www.agoda.com/deals", shadowOf(phone.app).getNextStartedActivity().getDataString());
        phone.find("pricetrend").performClick();
        Intent trend = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(PriceTrend.class.getName(), trend.getComponent().getClassName());
        // The trend screen gets the whole item as JSON in the trenditem extra; only its itemid is
        // checked.
        assertEquals(100101, new JSONObject(trend.getStringExtra("trenditem")).getInt("itemid"));
        phone.find("Search Dates").performClick();
        Intent dates = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(SearchHotel.class.getName(), dates.getComponent().getClassName());
        // Search Dates hands the hotel name to the hotel search form as searchterm.
        assertEquals("Marina Bay Harbour Hotel", dates.getStringExtra("searchterm"));

        // Pairs of tile view name and the simple class name of the activity it must open; a
        // failure message names the tile.
        String[][] tiles = {{"imageViewProductKey", "MainActivity"}, {"imageViewProductUrl", "SearchUrl"},
                {"imageViewHotelSearch", "SearchHotel"}, {"imageViewStockSearch", "SearchStocks"},
                {"imageViewServiceStatus", "ServiceStatus"}};
        for (String[] tile : tiles) {
            phone.find(tile[0]).performClick();
            assertEquals(tile[0], "com.zentano.dealtracker." + tile[1],
                    shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        }
        phone.find("imageViewSupport").performClick();
        assertEquals("https://support.example/support/", shadowOf(phone.app).getNextStartedActivity().getDataString());

        // The first press only warns; the second, right after it, finishes the screen.
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void trackingATrendingItemStoresItOnceAndNotifies() throws Exception {
        Phone phone = Phone.boot();
        Activity dashboard = phone.launch();
        // Tapped twice: the second tap must be refused, leaving one stored entry and one matching
        // notification.
        phone.tap("trackpricing");
        phone.tap("trackpricing");
        assertEquals("Already Tracking Item...", ShadowToast.getTextOfLatestToast());
        JSONArray tracked = new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem()).getJSONArray("kryxtrack");
        assertEquals(1, tracked.length());
        assertEquals(100101, tracked.getJSONObject(0).getInt("itemid"));
        assertEquals(1, phone.notifications().stream()
                .filter(n -> "New Item Tracking Added".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).count());

        // Restarting the activity must refresh the tracked-items summary to 1.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(dashboard);
        assertEquals("1", ((TextView) phone.find("textViewSummaryTrackData")).getText().toString());

        // The tracking notification opens DisplayUpdateActivity.
        phone.tapNotification("New Item Tracking Added");
        assertTrue(phone.screen() instanceof DisplayUpdateActivity);
    }

    @Test
    public void storedRecommendationThatEndedIsDroppedAndEmptyTrendingIsSaid() throws Exception {
        Phone phone = Phone.boot();
        SharedPrefManager storage = SharedPrefManager.getInstance(phone.app);
        // The assertions below expect the entry with the larger RecommendEnd to stay and the one
        // with the smaller value to be dropped, from the screen and from storage.
        storage.addRecommendations("{\"RecommendID\":1,\"RecommendType\":\"Product\",\"RecommendShop\":\"Shopee\","
                + "\"RecommendPrice\":229,\"RecommendEnd\":2082672000,\"RecommendImage\":\"\",\"RecommendText\":\"Live deal\"}");
        storage.addRecommendations("{\"RecommendID\":3,\"RecommendType\":\"Product\",\"RecommendShop\":\"Lazada\","
                + "\"RecommendPrice\":88,\"RecommendEnd\":1577836800,\"RecommendImage\":\"\",\"RecommendText\":\"Ended deal\"}");
        // An empty stored trending array must give the "No Products Trending Yet" line.
        storage.addTrending(new JSONArray());

        phone.open(new Intent(phone.app, MyDashboard.class));
        phone.settle(2);
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Live deal") && !shown.contains("Ended deal"));
        assertTrue(shown, shown.contains("Now Trending\nNo Products Trending Yet\n"));
        // The drop is saved: the stored list keeps only RecommendID 1.
        JSONArray kept = new JSONArray(storage.getRecommendations());
        assertEquals(1, kept.length());
        assertEquals(1, kept.getJSONObject(0).getInt("RecommendID"));
    }

    @Test
    public void trendingEntryWithoutAPriceStillShowsTheDashboard() throws Exception {
        Phone phone = Phone.boot();
        // A trending entry with no price key must still let the table appear and the progress row
        // hide.
        SharedPrefManager.getInstance(phone.app).addTrending(new JSONArray()
                .put(new JSONObject().put("shop", "Shopee").put("image", "").put("name", "No price")));
        phone.open(new Intent(phone.app, MyDashboard.class));
        phone.settle(2);
        assertEquals(View.VISIBLE, phone.find("tablelayoutMyDashboard").getVisibility());
        assertEquals(View.GONE, phone.find("TableLayoutProgressbar").getVisibility());
    }

    @Test
    public void picturesStillLoadingHoldNothingUpAndShareAndTrackGoWithout() throws Exception {
        Phone phone = Phone.boot();
        // Port 0 lets the system choose a free port. Connections queue but nothing ever answers,
        // so every picture request hangs.
        try (ServerSocket slow = new ServerSocket(0)) {
            // A picture server that answers nothing, until it is shut after 20 s.
            AtomicBoolean shut = new AtomicBoolean();
            // The daemon timer sets shut and closes the socket after 20000 ms, so a dashboard that
            // waited for a picture would find shut true.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    shut.set(true);
                    try {
                        slow.close();
                    } catch (Exception e) {
                        // already closed
                    }
                }
            }, 20000);
            for (String name : new String[]{"recommend.json", "products.json"}) {
                Path file = Phone.DATA.resolve(name);
                // The regex matches both the recommend- and the plain phone picture paths in both
                // files and points them at the silent server.
                Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("images/(recommend-)?phone",
                        "http://127.0.0.1:" + slow.getLocalPort() + "/phone").getBytes(StandardCharsets.UTF_8));
            }
            phone.launch();
            String shown = phone.texts();
            assertTrue(shown, shown.contains("Redmi Note 13 at its lowest price") && shown.contains("Now Trending"));
            // If shut is still false, the cards and trending list were shown before the 20 s timer
            // fired.
            assertFalse("the dashboard waited for a picture", shut.get());

            // Sharing must work with no picture: the chooser wraps a text/plain intent that holds
            // the card's text.
            phone.find("shareit").performClick();
            Intent share = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Redmi Note 13 at its lowest price"));
            // Tracking also goes ahead, storing item 100101 and toasting its name.
            phone.tap("trackpricing");
            assertEquals(100101, new JSONObject(SharedPrefManager.getInstance(phone.app).getTrackItem())
                    .getJSONArray("kryxtrack").getJSONObject(0).getInt("itemid"));
            assertEquals("New Tracking Item : \nRedmi Note 13 Smartphone 8GB+256GB", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reviewFlowAfterThreeLaunchesAndThreeDaysEndsQuietlyWithoutPlayStore() throws Exception {
        Phone phone = Phone.boot();
        // The rating helper keeps date_firstlaunch and launch_count in the apprater preferences.
        SharedPreferences rater = phone.app.getSharedPreferences("apprater", 0);
        phone.open(new Intent(phone.app, MyDashboard.class));
        // Three days pass: the app reads the wall clock, so its stored first launch moves back.
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - 3 * 24 * 3600 * 1000L).commit();
        phone.open(new Intent(phone.app, MyDashboard.class));
        // After two opens the count is 2, so the third open reaches both thresholds.
        assertEquals(2, rater.getLong("launch_count", 0));
        phone.open(new Intent(phone.app, MyDashboard.class));
        phone.settle(3);
        // launch_count reset to 0 shows that the prompt ran. With no store app present, it logs
        // the message below, and the dashboard stays open and unfinished.
        assertEquals(0, rater.getLong("launch_count", -1));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Play Store app is either not installed")));
        assertTrue(phone.screen() instanceof MyDashboard && !phone.screen().isFinishing());
    }
}
