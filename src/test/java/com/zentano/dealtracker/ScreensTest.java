/*
 * Checks the messages, vouchers, FAQ and service-status screens against the files DealServer
 * serves, and holds static helpers used by other tests. fire runs the app's scheduled alarm for
 * one receiver, as if its time had come. serve and served write and read the served JSON files
 * under Phone.DATA, and notified counts posted notifications by title. The tests usually change a
 * served file, fire the matching receiver, wait until SharedPrefManager holds the new data, and
 * then reopen the screen through the menu.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void freshStorage() {
        // SharedPrefManager keeps the first test's context in a static field.
        ReflectionHelpers.setStaticField(SharedPrefManager.class, "mInstance", null);
    }

    /** Fires the app's pending alarm for the receiver, as its time coming would. */
    static void fire(Phone phone, Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // Matches each alarm by the component of the intent saved in its PendingIntent. Only the
        // first match fires, and an AssertionError is thrown when none matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                shadowOf(alarms).fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    static void serve(String file, Object json) throws Exception {
        // Overwrites the whole file with the given value's text, which may be a JSONArray or a raw
        // string such as "[]".
        Files.write(Phone.DATA.resolve(file), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONArray served(String file) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(Phone.DATA.resolve(file)), StandardCharsets.UTF_8));
    }

    static long notified(Phone phone, String title) {
        // The title must match exactly. A notification with no title reads as "null" and so
        // matches no real title.
        return phone.notifications().stream()
                .filter(n -> title.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count();
    }

    @Test
    public void messagesFromTheTrackingPollShowAsCardsAndGoWhenTheServerDropsThem() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.step("menu:menuMessages");
        assertTrue(phone.texts(), phone.texts().contains("No Messages Found"));

        // Firing the tracking alarm fetches messages.json; the new message both raises a
        // notification and is stored for the messages screen.
        fire(phone, TrackingReceiver.class);
        phone.until(() -> notified(phone, "12.12 Sale is live") == 1, 20);
        phone.step("menu:menuMessages");
        String shown = phone.texts();
        assertTrue(shown, shown.contains("Welcome to Deal Tracker\nTrack prices across Shopee, Lazada, Amazon and more.\nTap to open your dashboard.\n"
                + "12.12 Sale is live\nBig discounts on electronics today.\nEnds at midnight.\n"));
        // The card is two levels above the title view, and its fifth child holds the picture. A
        // drawable appearing there shows the picture arrived.
        ViewGroup card = (ViewGroup) phone.find("12.12 Sale is live").getParent().getParent();
        phone.until(() -> ((ImageView) ((ViewGroup) card.getChildAt(4)).getChildAt(0)).getDrawable() != null, 10);
        phone.tap("12.12 Sale is live");
        assertEquals("https://shopee.sg/m/1212", phone.opened.get(phone.opened.size() - 1));
        // From here, starting an intent that no activity resolves throws. Tapping the welcome card
        // must open nothing, so opened stays at one entry.
        shadowOf(phone.app).checkActivities(true);
        phone.tap("Welcome to Deal Tracker");
        assertEquals(1, phone.opened.size());

        // Serving an empty list makes the next tracking poll store "[]" as the messages, and the
        // screen returns to its empty text.
        serve("messages.json", "[]");
        fire(phone, TrackingReceiver.class);
        phone.until(() -> SharedPrefManager.getInstance(phone.app).getPushMessage().equals("[]"), 20);
        phone.step("menu:menuMessages");
        assertTrue(phone.texts(), phone.texts().contains("No Messages Found"));
    }

    @Test
    public void vouchersShowByShopInFixedOrderAndNoneAfterTheLastIsRemoved() throws Exception {
        Phone phone = Phone.boot();
        JSONArray vouchers = served("vouchers.json");
        vouchers.put(new JSONObject().put("promotionid", 508).put("shop", "Shopee").put("title", "Free Shipping Min. $15")
                .put("category", "All").put("details", "").put("image", "").put("urllink", "https://shopee.sg/vouchers/508"));
        serve("vouchers.json", vouchers);
        phone.launch();
        phone.step("menu:menuVouchers");
        String shown = phone.texts();
        // Each heading must appear after the one before it, which proves the fixed shop order. The
        // first heading also shows that the added voucher follows the existing one under its shop.
        int last = -1;
        for (String heading : new String[]{"Shopee\n$5 Off Min. Spend $40\nElectronics\nValid till 31 Dec 2026\nFree Shipping Min. $15\nAll\n",
                "Qoo10\nMega Sale Cart Coupon\n", "Lazada\n", "Amazon\n", "Ntuc\n", "Agoda\n", "Booking\nGenius 15% Off\nHotels\n"}) {
            assertTrue(heading + " in " + shown, shown.indexOf(heading) > last);
            last = shown.indexOf(heading);
        }
        phone.tap("Genius 15% Off");
        assertEquals("https://www.booking.com/deals/507", phone.opened.get(phone.opened.size() - 1));

        // Removing every voucher and polling again must store "[]" and bring back the empty
        // message.
        serve("vouchers.json", "[]");
        fire(phone, PollReceiver.class);
        phone.until(() -> SharedPrefManager.getInstance(phone.app).getVouchers().equals("[]"), 20);
        phone.step("menu:menuVouchers");
        assertTrue(phone.texts(), phone.texts().contains("No Vouchers Found Yet..."));
    }

    @Test
    public void faqSectionsAreStyledAsServedAndItsErrorIsToasted() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        phone.step("menu:menuFAQ");
        phone.until(() -> phone.texts().contains("Which shops are supported?"), 10);
        assertTrue(phone.texts(), phone.texts().contains("How do I track an item?\nSearch for a product, then tap Track and set your target price.\n"
                + "You get a notification when the price drops.\nWhich shops are supported?\nShopee, Amazon, Lazada"));
        TextView title = (TextView) phone.find("Which shops are supported?");
        assertEquals(Color.parseColor("#00695C"), title.getCurrentTextColor());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Gives the size of one sp in pixels from the current display metrics, so text sizes can
        // be compared as 20sp for titles and 16sp for italic lines.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, phone.app.getResources().getDisplayMetrics());
        assertEquals(20 * sp, title.getTextSize(), 0.01);
        TextView italic = (TextView) phone.find("You get a notification when the price drops.");
        assertEquals(Typeface.ITALIC, italic.getTypeface().getStyle());
        assertEquals(16 * sp, italic.getTextSize(), 0.01);

        // An empty FAQ list is reported with a toast rather than an empty screen.
        serve("faq.json", "[]");
        phone.step("menu:menuFAQ");
        phone.until(() -> "No FAQ Found".equals(ShadowToast.getTextOfLatestToast()), 10);
    }

    @Test
    public void serviceStatusTileShowsEachTrackerWorkedOutFromTheServerData() throws Exception {
        Phone phone = Phone.boot();
        JSONArray products = served("products.json");
        // Setting stock to 0 on every product of one shop turns that shop's Tracking status to
        // Down, while its Search status stays OK.
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("shop").equals("Ntuc")) {
                products.getJSONObject(i).put("stock", 0);
            }
        }
        serve("products.json", products);
        phone.launch();
        phone.tap("imageViewServiceStatus");
        phone.until(() -> phone.texts().contains("Finance Tracker"), 10);
        assertTrue(phone.texts(), phone.texts().contains("Shopee Price Tracker\nSearch\nOK\nTracking\nOK\n"
                + "Ntuc Price Tracker\nSearch\nOK\nTracking\nDown\nAgoda Price Tracker\nSearch\nOK\nTracking\nOK\n"
                + "Booking.com Price Tracker\nSearch\nOK\nTracking\nOK\nFinance Tracker\nSearch\nOK\nTracking\nOK\n"));
        assertEquals(Color.RED, ((TextView) phone.find("Down")).getCurrentTextColor());
        assertEquals(Color.parseColor("#03D9C4"), ((TextView) phone.find("OK")).getCurrentTextColor());
    }
}
