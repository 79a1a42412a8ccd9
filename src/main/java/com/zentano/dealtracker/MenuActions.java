/*
 * Maps an options-menu item id to an action for whichever activity is passed in. Six ids start a
 * screen through an explicit intent from that activity. Three ids toggle a YES/NO preference in
 * SharedPrefManager: flip computes and toasts the new value, then the matching setter stores it.
 * menuselect returns true for every handled id and false otherwise, so onOptionsItemSelected can
 * return its result directly.
 */
package com.zentano.dealtracker;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Handles the options menu that every screen inflates from R.menu.options_menu: opens the chosen
 * screen, or flips one of the stored YES/NO settings and says its new state.
 */
public class MenuActions {

    public static boolean menuselect(Activity activity, MenuItem item) {
        SharedPrefManager prefs = SharedPrefManager.getInstance(activity.getApplicationContext());
        int id = item.getItemId();
        if (id == R.id.menuHome) {
            activity.startActivity(new Intent(activity, MyDashboard.class));
        } else if (id == R.id.menuTrackedItems) {
            activity.startActivity(new Intent(activity, TrackItem.class));
        } else if (id == R.id.menuSearchHistory) {
            activity.startActivity(new Intent(activity, SearchHistory.class));
        } else if (id == R.id.menuVouchers) {
            activity.startActivity(new Intent(activity, ShopVouchers.class));
        } else if (id == R.id.menuMessages) {
            activity.startActivity(new Intent(activity, MyMessages.class));
        } else if (id == R.id.menuFAQ) {
            activity.startActivity(new Intent(activity, FAQ.class));
        } else if (id == R.id.menuProductTracking) {
            prefs.setTracking(flip(activity, "Product Tracking", prefs.getTracking()));
        } else if (id == R.id.menuVoucherAlerts) {
            prefs.setVoucherChoice(flip(activity, "Voucher Alerts", prefs.getVoucherChoice()));
        } else if (id == R.id.menuDealAlerts) {
            prefs.setDealsChoice(flip(activity, "Deal Alerts", prefs.getDealsChoice()));
        } else {
            // Unknown ids return false, so the framework can keep handling the item.
            return false;
        }
        return true;
    }

    /**
     * Returns the other of YES and NO, and toasts it.
     */
    private static String flip(Activity activity, String setting, String current) {
        // YES becomes NO; any other value, such as NO or a lowercase yes, becomes YES.
        String now = current.contentEquals("YES") ? "NO" : "YES";
        // The toast says ON or OFF instead of the stored YES/NO.
        Toast.makeText(activity.getApplicationContext(), setting + " : " + (now.contentEquals("YES") ? "ON" : "OFF"),
                Toast.LENGTH_SHORT).show();
        return now;
    }
}
