/*
 * Checks the app's background work: the tracking refresh started by TrackingReceiver's alarm, the
 * hourly poll through PollReceiver or PollWorker, alarm setup on boot broadcasts, and the Tracked
 * Items screen's edit, remove, share and buy actions. Tests store tracked items straight into
 * SharedPrefManager, using items fetched through the app's own RequestHandler. They edit the
 * server's data files in place to change what the next request returns, fire an alarm by hand,
 * then wait on posted notification titles and read back the stored items and DealServer's request
 * log. Alarm due times come from ShadowAlarmManager and are compared with this machine's clock.
 * hourIs may change the default time zone, and it is restored after each test.
 */
package com.zentano.dealtracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import dealserver.DealServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Product address used by several tests; the tests expect it to be tracked as itemid 100101 at
     * a price of 229.0.
     */
    private static final String REDMI = "https://shopee.sg/product/880001/23456781";
    /**
     * Captured when the test instance is created, before any test body runs, so restoreZone can
     * undo hourIs.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Phone phone;

    @Before
    public void freshInstall() throws Exception {
        // boot recopies the server data and clears SharedPrefManager's singleton, so each test
        // starts with nothing tracked and unedited data.
        phone = Phone.boot();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void refreshFindsLowerPriceReplacesItemAndOpensUpdate() throws Exception {
        phone.launch();
        track(product(REDMI));
        track(product("https://www.lazada.sg/products/galaxy-buds-fe-i40000103.html"));
        // serverData changes only the first match, so just one product's price falls from 229.0 to
        // 199.0.
        serverData("products.json", "\"price\": 229.0", "\"price\": 199.0");

        // Firing by hand runs the refresh now instead of waiting for its due time.
        fire(TrackingReceiver.class);
        phone.until(() -> titles().containsAll(List.of("Item Price Dropped !!", "Welcome to Deal Tracker")), 20);

        // The refresh writes the new price into the stored item itself.
        assertEquals(199.0, tracked(100101).getDouble("price"), 0.001);
        // The second tracked product, itemid 100103, is no longer tracked after the refresh.
        assertNull("Lazada items are dropped", tracked(100103));
        // The refresh looks the product up again by its address, sending its name with it.
        assertTrue(DealServer.received("searchurl.php").stream().anyMatch(f -> REDMI.equals(f.get("kryxsearchurl"))
                && "Redmi Note 13 Smartphone 8GB+256GB".equals(f.get("kryxsearchname"))));
        // Trigger times are on this machine's clock, so subtracting now gives the delay; the
        // waiting above can take several seconds, hence a window of 29 to 30 minutes rather than
        // exactly 30.
        long next = due(TrackingReceiver.class) - System.currentTimeMillis();
        assertTrue("re-armed in " + next, next > 29 * 60000 && next <= 30 * 60000);

        phone.tapNotification("Item Price Dropped !!");
        assertTrue(phone.screen() instanceof DisplayUpdateActivity);
        String shown = phone.texts();
        // 229.00 is the stored price before the refresh and 199.00 the price just served.
        assertTrue(shown, shown.contains("Previous Pricing : $ 229.00") && shown.contains("NOW Price : $ 199.00"));
    }

    @Test
    public void eachKindOfItemFollowsItsRuleOnlyWhileTrackingIsOn() throws Exception {
        phone.launch();
        track(product(REDMI));
        // A stock item fetched from the stock tracking script, given a high of 40 and a low of 37
        // before it is stored.
        JSONObject stock = served(URLs.URL_KRYXSTOCKTRACK, "kryxsearchkey", "D05.SI");
        track(stock.put("maxprice", 40.0).put("minprice", 37.0));
        // Five days ahead keeps the stay in the future, and hotel makes it ten nights.
        track(hotel(5));
        // Three edits: a new deal text for the product with its price unchanged, the stock rising
        // above its 40.0 high, and a lower nightly hotel price.
        serverData("products.json", "\"itemdeal\": \"Free Shipping\"", "\"itemdeal\": \"Free Shipping + 5% Cashback\"");
        serverData("stocks.json", "\"price\": 38.52", "\"price\": 41.1");
        serverData("hotels.json", "\"nightlyprice\": 320.0", "\"nightlyprice\": 300.0");

        // The menu item toggles product tracking: this press turns it off, and the next one turns
        // it back on.
        phone.step("menu:menuProductTracking");
        // Counted before firing, so the comparison below catches any stock request this refresh
        // makes.
        int asked = DealServer.received("stocktrack.php").size();
        fire(TrackingReceiver.class);
        phone.until(() -> titles().contains("Welcome to Deal Tracker"), 20);
        // Extra ticks give a refresh that did start time to reach the server before the count is
        // compared.
        phone.settle(3);
        assertEquals("no refresh while tracking is off", asked, DealServer.received("stocktrack.php").size());
        // With tracking off, the stored stock keeps its old price.
        assertEquals(38.52, tracked(300301).getDouble("price"), 0.001);

        phone.step("menu:menuProductTracking");
        fire(TrackingReceiver.class);
        // Each kind gets its own title: the product for its changed deal text, the stock for
        // crossing its 40.00 high, and the hotel for its lower price.
        phone.until(() -> titles().containsAll(List.of("New Item Deal !!", "Tracked Equity Price > SGD 40.00 !!", "Hotel Price Dropped !!")), 20);
        assertFalse("same price is no drop", titles().contains("Item Price Dropped !!"));
        // Crossing the high does not change the stored high.
        assertEquals(40.0, tracked(300301).getDouble("maxprice"), 0.001);

        phone.tapNotification("Tracked Equity Price > SGD 40.00 !!");
        assertTrue(phone.screen() instanceof DisplayStockUpdate);
        phone.tapNotification("Hotel Price Dropped !!");
        assertTrue(phone.screen() instanceof DisplayUpdateHotel);
        String shown = phone.texts();
        // Over the ten-night stay, 320.0 a night shows as 3200.00 and 300.0 as 3000.00.
        assertTrue(shown, shown.contains("Previous Pricing : $ 3200.00") && shown.contains("Price : $ 3000.00"));
    }

    @Test
    public void outOfStockRepliesAndOtherErrors() throws Exception {
        phone.launch();
        track(product("https://www.fairprice.com.sg/product/milo-chocolate-malt-1kg-13071508"));
        track(product("https://www.qoo10.sg/item/LOGITECH-M331/50000104"));
        track(hotel(5));
        // Three edits: one product's stock goes to 0, another product's address changes in the
        // data so its tracked address no longer finds it, and the hotel's rooms go to 0.
        serverData("products.json", "\"stock\": 65", "\"stock\": 0");
        serverData("products.json", "LOGITECH-M331/50000104", "LOGITECH-M331/gone");
        serverData("hotels.json", "\"roomsleft\": 5", "\"roomsleft\": 0");

        fire(TrackingReceiver.class);
        // The wait also needs an error report, which the product that can no longer be found is
        // expected to cause.
        phone.until(() -> titles().containsAll(List.of("Item Appears to be Out of Stock", "Hotel Has No Room Available On Selected Dates"))
                && !DealServer.received("notifyerror.php").isEmpty(), 20);

        // An out-of-stock product stays tracked while a hotel without rooms is dropped; the
        // product whose lookup failed (100104) stays as well.
        assertNotNull("an out-of-stock item stays tracked", tracked(100108));
        assertNull("a hotel without rooms is dropped", tracked(200201));
        assertNotNull(tracked(100104));
        assertTrue(DealServer.received("notifyerror.php").stream().anyMatch(f -> "Tracking Poll Error".equals(f.get("subject"))
                && f.get("details").startsWith("No Product Found at this Url")));

        // This notification opens the Tracked Items screen rather than an update screen.
        phone.tapNotification("Item Appears to be Out of Stock");
        assertTrue(phone.screen() instanceof TrackItem);
        assertTrue(phone.texts().contains("Item Name : Milo Chocolate Malt Drink 1kg"));
    }

    @Test
    public void hourlyPollStoresAndNotifiesInItsHours() throws Exception {
        // The launch happens at 13:05 local time; its poll posts voucher notifications but no
        // recommendation at that hour.
        hourIs(13);
        phone.launch();
        phone.until(() -> count("New Voucher") > 0, 10);
        phone.settle(3);
        assertFalse("not at 13:05", titles().contains("New Deal Recommendation"));
        // Voucher notifications so far, kept to prove later that none are added while Voucher
        // Alerts are off.
        int vouchers = count("New Voucher");

        // Replacing each file's first "[" puts one new entry at the head of its list; the
        // recommendation's text and the voucher's title are what the assertions below look for.
        serverData("recommend.json", "[", "[{\"RecommendID\": 7, \"RecommendType\": \"Product\", \"RecommendShop\": \"Qoo10\", "
                + "\"RecommendPrice\": 15.9, \"RecommendEnd\": 2082672000, \"RecommendNotify\": 1, \"RecommendImage\": \"\", "
                + "\"RecommendText\": \"Mouse flash deal\", \"RecommendUrl\": \"https://www.qoo10.sg/item/LOGITECH-M331/50000104\"},");
        serverData("vouchers.json", "[", "[{\"promotionid\": 599, \"shop\": \"Shopee\", \"title\": \"New Voucher 599\", "
                + "\"category\": \"\", \"details\": \"\", \"image\": \"\", \"urllink\": \"https://shopee.sg/vouchers/599\"},");
        // Turns Voucher Alerts off, so the poll still stores the new voucher but posts no
        // notification for it.
        phone.step("menu:menuVoucherAlerts");
        SharedPrefManager prefs = SharedPrefManager.getInstance(phone.app);
        // At 12:05 the poll is expected to post three recommendation notifications.
        hourIs(12);
        int polls = DealServer.received("recommend.php").size();
        fire(PollReceiver.class);
        // The wait needs both the notifications and the stored voucher, and the settle after it
        // lets any second poll show up in the count.
        phone.until(() -> count("New Deal Recommendation") == 3 && prefs.getVouchers().contains("New Voucher 599"), 20);
        phone.settle(3);

        assertTrue(prefs.getRecommendations().contains("Mouse flash deal"));
        // A recommendation in the data that has already ended is not stored.
        assertFalse("expired", prefs.getRecommendations().contains("Expired earbuds flash deal"));
        assertEquals("Voucher Alerts off", vouchers, count("New Voucher"));
        // Exactly one recommendation request: the one from the fired alarm.
        assertEquals(polls + 1, DealServer.received("recommend.php").size());
        long next = due(PollReceiver.class) - System.currentTimeMillis();
        // The poll re-arms itself an hour out; the window allows for the time spent waiting above.
        assertTrue("re-armed in " + next, next > 59 * 60000 && next <= 60 * 60000);
    }

    @Test
    public void bootActionsSetBothAlarms() throws Exception {
        phone.launch();
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // Each action starts from no alarms at all, so the alarms checked afterwards come from
        // that broadcast alone.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                alarms.cancel(alarm.operation);
            }
            int polls = DealServer.received("recommend.php").size();
            // step sends the broadcast to the app's own package, then ticks three times.
            phone.step("broadcast:" + action);
            long tracking = due(TrackingReceiver.class) - System.currentTimeMillis();
            // After a boot action the tracking alarm is set 15 minutes out, against 30 after a
            // refresh.
            assertTrue(action + " tracking in " + tracking, tracking > 14 * 60000 && tracking <= 15 * 60000);
            // The broadcast also starts a poll at once, shown by a new recommendation request.
            phone.until(() -> DealServer.received("recommend.php").size() > polls, 10);
            assertTrue(action, due(PollReceiver.class) > System.currentTimeMillis() + 59 * 60000);
        }
    }

    @Test
    public void pollWorkerEnqueuedAndRunWhenExactAlarmsAreRefused() throws Exception {
        // The process start creates the manifest's providers; androidx.startup then sets up WorkManager.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, phone.app.getPackageName() + ".androidx-startup");
        // Must come before CheckAlarm opens, so the app sees exact alarms refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        int messages = DealServer.received("pushmessage.php").size();

        phone.open(new Intent(phone.app, CheckAlarm.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.until(() -> phone.screen() instanceof MyDashboard, 10);

        SharedPrefManager prefs = SharedPrefManager.getInstance(phone.app);
        // The worker choice is stored as "YES".
        assertEquals("YES", prefs.getWorker());
        List<WorkInfo> work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("kryxpollworker").get();
        // The unique work holds exactly one WorkInfo, and WorkManager tags a request with its
        // worker's class name.
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(PollWorker.class.getName()));
        // Neither alarm is set while the worker is in use.
        assertNull(alarm(PollReceiver.class));
        assertNull(alarm(TrackingReceiver.class));

        phone.until(() -> titles().contains("Welcome to Deal Tracker") && !prefs.getVouchers().isEmpty()
                && !prefs.getRecommendations().isEmpty() && !prefs.getTrending().isEmpty(), 20);
        // The worker's run makes exactly one push message request.
        assertEquals(messages + 1, DealServer.received("pushmessage.php").size());
        assertTrue(prefs.getRecommendations().contains("Redmi Note 13 at its lowest price"));
        assertTrue(prefs.getTrending().contains("Galaxy Buds FE Wireless Earbuds"));
        // Voucher Alerts are off on a fresh install, so storing vouchers posts no voucher
        // notification.
        assertFalse("Voucher Alerts are off", titles().contains("New Voucher"));

        // After a boot broadcast there is still no alarm of either kind.
        phone.step("broadcast:" + Intent.ACTION_BOOT_COMPLETED);
        assertNull("the worker polls after a reboot too", alarm(PollReceiver.class));
        assertNull(alarm(TrackingReceiver.class));
    }

    @Test
    public void trackedItemsRemoveAndEditWithRefusals() throws Exception {
        phone.launch();
        track(product(REDMI));
        track(served(URLs.URL_KRYXSTOCKTRACK, "kryxsearchkey", "D05.SI").put("maxprice", 40.0).put("minprice", 37.0));
        phone.step("menu:menuTrackedItems");
        assertTrue(phone.screen() instanceof TrackItem);

        // The product card's edit button opens a popup whose field starts at the stored tracking
        // price, which product set to the current price of 229.0.
        phone.tap("Edit Tracking Price");
        View popup = shadowOf(phone.app).getLatestPopupWindow().getContentView();
        EditText price = popup.findViewById(R.id.editTextItemPrice);
        assertEquals("229.0", price.getText().toString());
        // Each is refused: 230 is above the current price of 229.0, "abc" is not a number, and an
        // empty field is asked for.
        for (String[] refused : new String[][]{{"230", "Tracking Price has to be <= Item Current Price"},
                {"abc", "Tracking Price has to be a Number"}, {"", "Please enter Tracking Price"}}) {
            price.setText(refused[0]);
            popup.findViewById(R.id.btn_submit_popup).performClick();
            assertEquals(refused[1], String.valueOf(price.getError()));
        }
        // 210 is a number at or below 229.0, so it is accepted and stored as maxprice.
        price.setText("210");
        popup.findViewById(R.id.btn_submit_popup).performClick();
        phone.settle(2);
        assertEquals(210.0, tracked(100101).getDouble("maxprice"), 0.001);
        assertTrue(phone.texts().contains("Tracking Price : S$ 210.00"));

        // The plural button belongs to the stock card, whose popup has high and low fields.
        phone.tap("Edit Tracking Prices");
        PopupWindow window = shadowOf(phone.app).getLatestPopupWindow();
        EditText high = window.getContentView().findViewById(R.id.editTextMaxPrice);
        ((EditText) window.getContentView().findViewById(R.id.editTextMinPrice)).setText("36");
        high.setText("35");
        window.getContentView().findViewById(R.id.btn_submit_popup).performClick();
        // 35 is not above 36, so the error lands on the high field and the popup stays open.
        assertEquals("High Price has to be more than Low Price", String.valueOf(high.getError()));
        assertTrue(window.isShowing());
        high.setText("42");
        window.getContentView().findViewById(R.id.btn_submit_popup).performClick();
        phone.settle(2);
        // After the accepted submit, both prices are stored together.
        assertEquals(42.0, tracked(300301).getDouble("maxprice"), 0.001);
        assertEquals(36.0, tracked(300301).getDouble("minprice"), 0.001);
        assertTrue(phone.texts().contains("Tracking High Price : SGD 42.00 Tracking Low Price : SGD 36.00"));

        remove("Item Name : Redmi Note 13 Smartphone 8GB+256GB");
        assertNull(tracked(100101));
        assertFalse(phone.texts().contains("Redmi"));
        // Turning product tracking off and reopening the list shows its state line on the screen.
        phone.step("menu:menuProductTracking");
        phone.step("menu:menuTrackedItems");
        assertTrue(phone.texts().contains("Product Tracking : OFF"));
        remove("Stock Symbol : D05.SI");
        // With the last item removed, the stored value is the empty string.
        assertEquals("", SharedPrefManager.getInstance(phone.app).getTrackItem());
        assertTrue(phone.texts().contains("Not Tracking Any Items"));
    }

    @Test
    public void trackedItemsShareWithoutPictureAndBuyWithoutUrl() throws Exception {
        phone.launch();
        // The same image address is given to all three items, and none of the shares below may
        // carry a picture stream.
        String missing = System.getProperty("dealtracker.root") + "images/none.png";
        JSONObject stock = served(URLs.URL_KRYXSTOCKTRACK, "kryxsearchkey", "D05.SI").put("image", missing);
        // Without an item URL, the stock's Buy button has nothing to open.
        stock.remove("itemurl");
        track(stock);
        track(product(REDMI).put("image", missing));
        track(hotel(5).put("image", missing));
        phone.step("menu:menuTrackedItems");

        for (String card : new String[]{"Item Name : Redmi Note 13 Smartphone 8GB+256GB", "Hotel : Marina Bay Harbour Hotel", "Stock Symbol : D05.SI"}) {
            // share returns the intent the Share tap started; the shared text is in the intent
            // carried by its EXTRA_INTENT.
            Intent shared = share(card).getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(card, shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this"));
            assertFalse(card, shared.hasExtra(Intent.EXTRA_STREAM));
        }
        // With strict resolving, starting an activity that nothing resolves throws, so the tap
        // passes only if no such start happens, and the screen stays on TrackItem.
        shadowOf(phone.app).checkActivities(true);
        phone.tap("Buy Financial Product");
        assertTrue(phone.screen() instanceof TrackItem);
    }

    // ---- helpers ----

    /** The one item the stand-in serves for this request, as a result screen gets it. */
    private static JSONObject served(String script, String key, String value) throws Exception {
        // The form is posted through the app's RequestHandler on the test thread, with the API key
        // field added; the first element of the reply's "result" array is returned, and an empty
        // array throws JSONException.
        HashMap<String, String> form = new HashMap<>();
        form.put(key, value);
        form.put("kryxkey", "YOUR_API_KEY");
        return new JSONObject(new RequestHandler().sendPostRequest(script, form)).getJSONArray("result").getJSONObject(0);
    }

    /** A product with the tracking price its screen fills in: the current price. */
    private static JSONObject product(String url) throws Exception {
        JSONObject item = served(URLs.URL_KRYXSEARCHURL, "kryxsearchurl", url);
        // The tracking price equals the current price, for example 229.0 for REDMI.
        return item.put("maxprice", item.getDouble("price"));
    }

    private static JSONObject hotel(int daysAhead) throws Exception {
        // For daysAhead 5, check-in is five days from today and check-out fifteen days from today,
        // a ten-night stay; LocalDate prints as yyyy-MM-dd.
        LocalDate checkin = LocalDate.now().plusDays(daysAhead);
        return served(URLs.URL_KRYXHOTELSEARCHURL, "kryxsearchurl", "https://www.agoda.com/marina-bay-harbour-hotel/hotel/singapore-sg.html"
                + "?checkin=" + checkin + "&checkout=" + checkin.plusDays(10) + "&rooms=1&adults=2&children=0");
    }

    private void track(JSONObject item) throws Exception {
        // setTrackItem's result must be true, so a refused item fails the test here rather than
        // later.
        assertTrue(SharedPrefManager.getInstance(phone.app).setTrackItem(item.toString(), null));
    }

    private JSONObject tracked(int itemid) throws Exception {
        String stored = SharedPrefManager.getInstance(phone.app).getTrackItem();
        // An empty stored string means nothing is tracked; otherwise the items are in "kryxtrack".
        JSONArray items = stored.isEmpty() ? new JSONArray() : new JSONObject(stored).getJSONArray("kryxtrack");
        for (int i = 0; i < items.length(); i++) {
            // Linear search by itemid: the first match is returned, and null means the item is not
            // tracked.
            if (items.getJSONObject(i).getInt("itemid") == itemid) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static void serverData(String file, String from, String to) throws Exception {
        Path path = Phone.DATA.resolve(file);
        String text = new String(Files.readAllBytes(path), UTF_8);
        // Asserting the match first makes an outdated search string fail loudly instead of leaving
        // the data unchanged.
        assertTrue(from, text.contains(from));
        int at = text.indexOf(from);
        // Only the first occurrence is replaced; the file is the per-run copy that boot recreates,
        // so edits last until the next boot.
        Files.write(path, (text.substring(0, at) + to + text.substring(at + from.length())).getBytes(UTF_8));
    }

    /** Puts the phone in a time zone where it is now five past the hour. */
    private static void hourIs(int hour) {
        // Minutes since the epoch, subtracted from the wanted minute of the day, give the UTC
        // offset, and floorMod keeps it within 0 to 1439. For example, at 10:20 UTC (620 minutes
        // into the day), hour 13 gives 785 − 620 = 165, that is GMT+02:45, and 10:20 plus 2:45 is
        // 13:05.
        long minutes = Math.floorMod(hour * 60 + 5 - System.currentTimeMillis() / 60000, 1440);
        // Offsets can reach +23:59; restoreZone undoes this after the test.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches by the receiver class that the alarm's PendingIntent targets, returning the
            // first match or null.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private long due(Class<?> receiver) {
        // Fails with the receiver's name instead of a null pointer when no alarm is set.
        assertNotNull("no alarm for " + receiver.getSimpleName(), alarm(receiver));
        // The trigger time in milliseconds on the clock the app scheduled by.
        return alarm(receiver).getTriggerAtMs();
    }

    /** The system's part when an alarm falls due. */
    private void fire(Class<?> receiver) {
        // Fires at once, whatever the due time; Phone.tick fires alarms only as the phone's time
        // passes.
        shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(receiver));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : phone.notifications()) {
            // String.valueOf turns a missing title into "null", so an absent title matches no real
            // one.
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private int count(String title) {
        // Counts exact title matches among the posted notifications.
        return (int) titles().stream().filter(title::equals).count();
    }

    /** Taps the Remove button of the card showing this text. */
    private void remove(String cardText) {
        View card = phone.find(cardText);
        // Climbs from the matched text to the enclosing TableLayout, which is the card.
        while (!(card instanceof TableLayout)) {
            card = (View) card.getParent();
        }
        List<View> buttons = new ArrayList<>();
        imageButtons(card, buttons);
        // The third image button in depth-first order is Remove, and the settle lets the removal
        // and the list refresh happen.
        buttons.get(2).performClick();
        phone.settle(3);
    }

    /** Taps the Share button of the card showing this text, before any time passes; what it started. */
    private Intent share(String cardText) {
        View card = phone.find(cardText);
        while (!(card instanceof TableLayout)) {
            card = (View) card.getParent();
        }
        List<View> buttons = new ArrayList<>();
        imageButtons(card, buttons);
        // The first image button is Share; no tick runs, so the started intent is still queued for
        // getNextStartedActivity rather than taken by Phone.tick.
        buttons.get(0).performClick();
        return shadowOf(phone.app).getNextStartedActivity();
    }

    private static void imageButtons(View view, List<View> out) {
        // An ImageButton is collected without looking inside it; any other group is searched in
        // child order, giving depth-first order.
        if (view instanceof ImageButton) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imageButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
