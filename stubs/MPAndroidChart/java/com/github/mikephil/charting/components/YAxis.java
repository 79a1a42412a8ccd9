// Stand-in for MPAndroidChart for builds and runs here: only what the app calls, written from
// the callers, not the library.
package com.github.mikephil.charting.components;

/** A y axis. The stand-in keeps no limit lines, so removing them has nothing to do. */
public class YAxis extends AxisBase {

    private boolean drawZeroLine;
    private boolean drawLimitLinesBehindData;

    public void removeAllLimitLines() {
    }

    /**
     * Kept only; no zero line is drawn.
     */
    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }
}
