/*
 * Opens the PriceTrend screen with a JSON "trenditem" extra, then checks the request it sends to
 * pricetrend.php, the table of records it shows and the line chart it builds. Stock items, marked
 * by shop "Stocks", are keyed by their symbol; other products are keyed by name and sent with
 * their id. Records appear oldest first in both the table and the chart. Three edge cases are
 * covered: a record with an empty price drops only the records card, an empty reply toasts the
 * server's message, and an intent with no extra hands over to the dashboard.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import dealserver.DealServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PriceTrendTest {

    /**
     * String.format fills this template with shop, name, itemid and id, in that order. The trend
     * request carries the id, not the itemid: the product test below expects 40000103, which comes
     * from id.
     */
    private static final String PRODUCT = "{\"image\":\"\",\"shop\":\"%s\",\"name\":\"%s\",\"price\":98,\"itemdeal\":\"\","
            + "\"itemid\":%d,\"id\":%d,\"brand\":\"B\",\"stock\":35,\"sold\":0,\"originalprice\":149,\"shopid\":1,"
            + "\"shoplocation\":\"\",\"itemurl\":\"https://shop.example/item\",\"itemshortlink\":\"\"}";

    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = Phone.boot();
    }

    /**
     * Settling for two rounds lets the server reply be applied before a test reads the texts or
     * the chart.
     */
    private Activity trend(String item) {
        Activity screen = phone.open(new Intent(phone.app, PriceTrend.class).putExtra("trenditem", item));
        phone.settle(2);
        return screen;
    }

    private static ILineDataSet line(Activity screen) {
        // The chart is read by reflection from the mChart field. That field stays null when no
        // records came back, so line() is only called in tests where records exist.
        LineChart chart = ReflectionHelpers.getField(screen, "mChart");
        return chart.getData().getDataSetByIndex(0);
    }

    @Test
    public void stockTrendListsRecordsOldestFirstInTableAndChart() {
        Activity screen = trend("{\"shop\":\"Stocks\",\"itemid\":300301,\"symbol\":\"D05.SI\",\"name\":\"DBS Group Holdings Ltd\","
                + "\"price\":38.52,\"currency\":\"SGD\",\"itemurl\":\"https://finance.example/quote/D05.SI\"}");
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Stock Symbol : D05.SI\nName : DBS Group Holdings Ltd\n"));
        assertTrue(shown, shown.contains("Buy Stock\nRecent Price Data\nDate Time\nPrice\n10-12-2026 05:00 PM\n$ 38.10\n"
                + "10-12-2026 06:00 PM\n$ 38.34\n10-12-2026 07:00 PM\n$ 38.61\n10-12-2026 08:00 PM\n$ 38.52\n"));
        // DealServer keeps every request per script, so the last entry is the one this screen just
        // sent.
        Map<String, String> sent = last(DealServer.received("pricetrend.php"));
        // For a stock, the key sent is the symbol and the item id is the itemid.
        assertEquals("Stocks|300301|D05.SI", sent.get("kryxtrendshop") + "|" + sent.get("kryxtrenditemid") + "|" + sent.get("kryxtrendkey"));
        ILineDataSet line = line(screen);
        assertEquals(4, line.getEntryCount());
        // X values are the records' timestamps rather than row positions, so entry 0 carries the
        // oldest record's time and entry 3 the newest price.
        assertEquals(1796893200f, line.getEntryForIndex(0).getX(), 0f);
        assertEquals(38.52f, line.getEntryForIndex(3).getY(), 0f);

        phone.tap("Buy Stock");
        assertTrue(phone.opened.toString(), phone.opened.get(0).startsWith("https://finance.example/quote/D05.SI"));
    }

    @Test
    public void productTrendAsksByShopAndId() {
        Activity screen = trend(String.format(PRODUCT, "Lazada", "Galaxy Buds FE Wireless Earbuds", 100103, 40000103));
        Map<String, String> sent = last(DealServer.received("pricetrend.php"));
        assertEquals("Lazada|40000103|Galaxy Buds FE Wireless Earbuds",
                sent.get("kryxtrendshop") + "|" + sent.get("kryxtrenditemid") + "|" + sent.get("kryxtrendkey"));
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Date Time\nPrice\n" + "03-12-2026 08:00 AM\n$ 129.00\n"
                + "04-12-2026 08:00 AM\n$ 109.00\n05-12-2026 08:00 AM\n$ 98.00\n"));
        ILineDataSet line = line(screen);
        assertEquals(3, line.getEntryCount());
        assertEquals(129f, line.getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void recordWithAnEmptyPriceLeavesTheScreenWithoutItsCard() throws Exception {
        // Rewrites the served records file in place, so the record with price 16.92 gets an empty
        // string as its price before the screen asks for it.
        Path records = Phone.DATA.resolve("pricetrend.json");
        Files.write(records, new String(Files.readAllBytes(records), StandardCharsets.UTF_8)
                .replace("\"price\": 16.92", "\"price\": \"\"").getBytes(StandardCharsets.UTF_8));
        Activity screen = trend("{\"shop\":\"Stocks\",\"itemid\":300302,\"symbol\":\"O39.SI\","
                + "\"name\":\"Oversea-Chinese Banking Corporation Ltd\",\"price\":16.85,\"currency\":\"SGD\","
                + "\"itemurl\":\"https://finance.example/quote/O39.SI\"}");
        String shown = phone.texts();
        // The header for the item still shows and the screen stays open, but the whole "Recent
        // Price Data" card is left out.
        assertTrue(shown, !screen.isFinishing() && shown.contains("Stock Symbol : O39.SI") && !shown.contains("Recent Price Data"));
    }

    @Test
    public void noRecordsToastsTheServersErrorAndNoExtraGoesBackToDashboard() {
        Activity screen = trend(String.format(PRODUCT, "Ntuc", "Milo Chocolate Malt Drink 1kg", 100108, 13071508));
        assertEquals("No Price Trend Found", ShadowToast.getTextOfLatestToast());
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Item Name : Milo Chocolate Malt Drink 1kg") && !shown.contains("Recent Price Data"));
        // When there are no records, the chart is never created.
        assertNull(ReflectionHelpers.getField(screen, "mChart"));

        // With no trenditem extra, the screen finishes itself and starts MyDashboard instead.
        phone.open(new Intent(phone.app, PriceTrend.class));
        assertTrue(phone.screens.get(phone.screens.size() - 1).isFinishing());
        assertEquals(MyDashboard.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fails with an assertion when no request was recorded, rather than with an index error from
     * get.
     */
    private static Map<String, String> last(List<Map<String, String>> requests) {
        assertFalse(requests.isEmpty());
        return requests.get(requests.size() - 1);
    }
}
