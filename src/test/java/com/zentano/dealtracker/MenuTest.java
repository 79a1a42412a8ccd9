/*
 * Drives the app's side menu through the Phone helper, which runs under Robolectric, and checks
 * what each menu entry does. One test walks through the navigation entries in turn, and each step
 * starts from the screen the previous entry opened. The other test turns voucher alerts off, then
 * checks that a poll alarm still stores a voucher newly added to the served vouchers.json without
 * raising a "New Voucher" notification. It then turns alerts back on and checks that the next new
 * voucher is notified.
 */
package com.zentano.dealtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void freshStorage() {
        // SharedPrefManager keeps the first test's context in a static field.
        ReflectionHelpers.setStaticField(SharedPrefManager.class, "mInstance", null);
    }

    @Test
    public void eachMenuItemOpensItsScreenFromTheLastOne() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        // Each pair is a menu id and the activity it must bring up. The order matters because each
        // step starts from the screen left by the pair before it, and the last pair returns to the
        // dashboard.
        Object[][] items = {{"menuTrackedItems", TrackItem.class}, {"menuSearchHistory", SearchHistory.class},
                {"menuVouchers", ShopVouchers.class}, {"menuMessages", MyMessages.class}, {"menuFAQ", FAQ.class},
                {"menuHome", MyDashboard.class}};
        for (Object[] item : items) {
            phone.step("menu:" + item[0]);
            assertEquals((String) item[0], item[1], phone.screen().getClass());
        }
    }

    @Test
    public void voucherAlertsOffStoresNewVouchersWithoutNotifyingAndOnNotifiesAgain() throws Exception {
        Phone phone = Phone.boot();
        phone.launch();
        // Takes a baseline of notifications already posted, so the later checks compare against
        // this count rather than against zero.
        long before = ScreensTest.notified(phone, "New Voucher");
        phone.step("menu:menuVoucherAlerts");
        assertEquals("Voucher Alerts : OFF", ShadowToast.getTextOfLatestToast());

        JSONArray vouchers = ScreensTest.served("vouchers.json");
        vouchers.put(new JSONObject().put("promotionid", 601).put("shop", "Shopee").put("title", "Quiet Voucher")
                .put("category", "All").put("details", "").put("image", "").put("urllink", "https://shopee.sg/vouchers/601"));
        ScreensTest.serve("vouchers.json", vouchers);
        ScreensTest.fire(phone, PollReceiver.class);
        phone.until(() -> SharedPrefManager.getInstance(phone.app).getVouchers().contains("Quiet Voucher"), 20);
        // The stored voucher list already holds the new title, so settling here gives any
        // notification time to be posted before the unchanged count is checked.
        phone.settle(3);
        assertEquals(before, ScreensTest.notified(phone, "New Voucher"));

        phone.step("menu:menuVoucherAlerts");
        assertEquals("Voucher Alerts : ON", ShadowToast.getTextOfLatestToast());
        // Copies the last voucher and changes only its promotionid. The next poll then sees a new
        // voucher with the same title, so the list shows that title twice.
        vouchers.put(new JSONObject(vouchers.getJSONObject(vouchers.length() - 1).toString()).put("promotionid", 602));
        ScreensTest.serve("vouchers.json", vouchers);
        ScreensTest.fire(phone, PollReceiver.class);
        phone.until(() -> ScreensTest.notified(phone, "New Voucher") == before + 1, 20);
        phone.step("menu:menuVouchers");
        assertTrue(phone.texts(), phone.texts().contains("Quiet Voucher\nAll\nQuiet Voucher\nAll\nQoo10"));
    }
}
