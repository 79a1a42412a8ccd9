// Stand-in for MPAndroidChart for builds and runs here: only what the app calls, written from
// the callers, not the library.
package com.github.mikephil.charting.components;

/** Description text of a chart; kept, not drawn. */
public class Description {

    /**
     * The library's default text is "Description Label".
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
