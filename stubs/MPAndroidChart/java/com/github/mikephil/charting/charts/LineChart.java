// Stand-in for MPAndroidChart for builds and runs here: only what the app calls, written from
// the callers, not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the first data set as a line with small circles, scaled between the axis limits (or the
 * data's range when no limit is set), with x labels along the bottom and the y range on the left.
 * Touch, zoom, visible-range and scroll settings are only kept; the whole axis range is drawn.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private MarkerView marker;
    private boolean touchEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private float visibleXRangeMin;
    private float visibleXRangeMax;
    private float viewX;

    public LineChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10f * density);
    }

    /**
     * Touch, pinch-zoom and double-tap settings are only stored here, since this view handles no
     * gestures, whereas the library's chart pans, zooms and highlights on touch.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The marker is kept but never drawn, whereas the library shows it over a highlighted value.
     */
    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** There is no zoom to reset. */
    public void fitScreen() {
    }

    /**
     * Only stored, and moveViewToX likewise: the whole axis range is always drawn, unlike the
     * library, which limits and scrolls the visible x range.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMin = minXRange;
        visibleXRangeMax = maxXRange;
    }

    public void moveViewToX(float xValue) {
        viewX = xValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (200 * density);
        setMeasuredDimension(
                resolveSize(Math.max(getSuggestedMinimumWidth(), fallback), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), fallback), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the first data set is drawn, and no grid, legend or description appears, while the
        // library draws every set and those parts.
        ILineDataSet set = data == null || data.getDataSetCount() == 0 ? null : data.getDataSetByIndex(0);
        if (set == null || set.getEntryCount() == 0) {
            canvas.drawText("No chart data available.", 10 * density, getHeight() / 2f, textPaint);
            return;
        }
        float[] xr = range(set, xAxis, true);
        float[] yr = range(set, axisLeft, false);
        String yMax = format(axisLeft, yr[1]);
        String yMin = format(axisLeft, yr[0]);
        int count = xAxis.getLabelCount();
        String[] xLabels = new String[count];
        float widest = 0;
        for (int i = 0; i < count; i++) {
            // Exactly labelCount evenly spaced labels, where the library picks rounded intervals
            // unless the count is forced: range 0..10 with six labels gives 0, 2, 4, 6, 8, 10.
            xLabels[i] = format(xAxis, xr[0] + (xr[1] - xr[0]) * i / (count - 1));
            widest = Math.max(widest, textPaint.measureText(xLabels[i]));
        }
        // Any angle of 45 degrees or more either way turns labels by -90, and any smaller angle
        // leaves them flat, whereas the library uses the exact angle.
        boolean vertical = Math.abs(xAxis.getLabelRotationAngle()) >= 45f;
        float pad = 6 * density;
        float textHeight = textPaint.getTextSize();
        float left = getPaddingLeft() + pad
                + (axisLeft.isEnabled() ? Math.max(textPaint.measureText(yMax), textPaint.measureText(yMin)) + pad : 0);
        float right = getWidth() - getPaddingRight() - pad - (vertical ? textHeight : widest / 2);
        float top = getPaddingTop() + pad + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - pad * 2 - (vertical ? widest : textHeight);
        if (right <= left || bottom <= top) {
            return;
        }

        // Axes, y range on the left and x labels along the bottom.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, linePaint);
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        if (axisLeft.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yMax, left - pad, top + textHeight / 3, textPaint);
            canvas.drawText(yMin, left - pad, bottom, textPaint);
        }
        for (int i = 0; i < count; i++) {
            float x = left + (right - left) * i / (count - 1);
            canvas.drawLine(x, bottom, x, bottom + pad / 2, linePaint);
            if (vertical) {
                canvas.save();
                canvas.rotate(-90f, x + textHeight / 3, bottom + pad);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(xLabels[i], x + textHeight / 3, bottom + pad, textPaint);
                canvas.restore();
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xLabels[i], x, bottom + pad + textHeight, textPaint);
            }
        }

        // The data line, clipped to the plot area, then the circles.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        Path path = new Path();
        float[] px = new float[set.getEntryCount()];
        float[] py = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            Entry e = set.getEntryForIndex(i);
            px[i] = left + (right - left) * scale(e.getX(), xr);
            py[i] = bottom - (bottom - top) * scale(e.getY(), yr);
            if (i == 0) {
                path.moveTo(px[i], py[i]);
            } else {
                path.lineTo(px[i], py[i]);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, linePaint);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(set.getCircleColor());
        for (int i = 0; i < px.length; i++) {
            canvas.drawCircle(px[i], py[i], set.getCircleRadius() * density, linePaint);
        }
        canvas.restore();
    }

    /** The axis limits where set, else the data's minimum and maximum, never an empty range. */
    private static float[] range(ILineDataSet set, AxisBase axis, boolean useX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float v = useX ? e.getX() : e.getY();
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            max = axis.getAxisMaximum();
        }
        if (max <= min) {
            float half = Math.max(Math.abs(min) * 0.05f, 1f);
            return new float[]{min - half, min + half};
        }
        return new float[]{min, max};
    }

    private static float scale(float value, float[] range) {
        return (value - range[0]) / (range[1] - range[0]);
    }

    private static String format(AxisBase axis, float value) {
        ValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value) : String.format("%.2f", value);
    }
}
