// Stand-in for MPAndroidChart for builds and runs here: only what the app calls, written from
// the callers, not the library.
package com.github.mikephil.charting.highlight;

/** A highlighted (touched) value; the stand-in never creates one and keeps no data. */
public class Highlight {
}
