/*
 * Draws a pie chart inside the largest square centred in the view. Each redraw sums the slice
 * values, paints a light grey disc, then paints one wedge per slice in list order, each starting
 * where the previous one ended. addSlice triggers a redraw, but getSlices returns the live list,
 * so changes made through it show only after the next invalidate.
 */
package com.torvoria.attendancemanager.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws PieSlices clockwise from the top on a grey disc, which stays bare when all values are 0.
 */
public class PieGraph extends View {
    private final ArrayList<PieSlice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    public ArrayList<PieSlice> getSlices() {
        return slices;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        float r = Math.min(getWidth(), getHeight()) / 2f;
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        // Canvas angles start at three o'clock and grow clockwise, so -90 puts the first wedge at
        // twelve o'clock.
        float angle = -90;
        for (PieSlice slice : slices) {
            // Values 1 and 3 give sweeps of 90 and 270 degrees. When the total is 0 every sweep is
            // 0, so the division by zero never happens.
            float sweep = total > 0 ? slice.getValue() / total * 360 : 0;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
    }
}
