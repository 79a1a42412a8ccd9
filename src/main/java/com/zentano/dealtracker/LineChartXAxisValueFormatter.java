package com.zentano.dealtracker;

import android.text.format.DateFormat;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows an x value of the price chart, a Unix timestamp in seconds, as date and time in the same
 * form as the price table, for example "05-03-2024 02:30 PM" (Singapore time).
 */
public class LineChartXAxisValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // The zone is pinned, as in PriceTrend.getDate, so every device shows the same time.
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        // Seconds are multiplied by 1000 for Calendar.
        cal.setTimeInMillis((long) value * 1000);
        // hh with a gives 12-hour time, so 14:30 shows as "02:30 PM".
        return DateFormat.format("dd-MM-yyyy hh:mm a", cal).toString();
    }
}
