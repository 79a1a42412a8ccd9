package com.zentano.dealtracker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * Chart marker that shows the price of the touched point with two decimals, for example "12.50".
 * The layout passed in (custom_marker_view) is inflated by MarkerView and must hold the TextView
 * tvContent.
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent;
    /**
     * Always two places: 12.5 shows as "12.50" and 3 as "3.00".
     */
    private final DecimalFormat df = new DecimalFormat("0.00");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's y value is the price; x is the time in seconds.
        tvContent.setText(df.format(e.getY()));
        // The super call measures and lays out the marker, so it must come after setText for the
        // size to fit the new text.
        super.refreshContent(e, highlight);
    }
}
