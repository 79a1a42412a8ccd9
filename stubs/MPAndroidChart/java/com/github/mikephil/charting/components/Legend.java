// Stand-in for MPAndroidChart for builds and runs here: only what the app calls, written from
// the callers, not the library.
package com.github.mikephil.charting.components;

/** Legend of a chart; kept, not drawn. */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
