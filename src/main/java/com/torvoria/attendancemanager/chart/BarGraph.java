/*
 * setBars replaces the list and requests a redraw. onDraw rescales from the values every time, so
 * changes made through the list from getBars show only at the next redraw. The width is split into
 * equal slots, one per bar, and each bar is 60 percent of its slot wide, centred in it. Heights
 * are scaled so the largest value reaches the top margin.
 */
package com.torvoria.attendancemanager.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws Bars side by side in list order, heights relative to the largest value, each with its
 * value string above and its name below.
 */
public class BarGraph extends View {
    private ArrayList<Bar> bars = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        invalidate();
    }

    public ArrayList<Bar> getBars() {
        return bars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float text = 12 * d;
        float max = 0;
        for (Bar bar : bars) {
            max = Math.max(max, bar.getValue());
        }
        // Two text heights are kept free above for value strings and below the baseline for names.
        // At density 2 the text is 24 px, so bars span from 48 px below the top to 48 px above the
        // bottom.
        float top = text * 2;
        float bottom = getHeight() - text * 2;
        // An empty list makes the slot width infinite, but the loop below then runs zero times and
        // only the baseline is drawn.
        float slot = (float) getWidth() / bars.size();
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(d);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        for (int i = 0; i < bars.size(); i++) {
            Bar bar = bars.get(i);
            // Example: 4 bars on 400 px give 100 px slots; bar 1 is centred at 150 and spans 120
            // to 180.
            float x = slot * (i + 0.5f);
            // All-zero values leave every bar flat on the baseline.
            float h = max > 0 ? bar.getValue() / max * (bottom - top) : 0;
            paint.setColor(bar.getColor());
            canvas.drawRect(x - slot * 0.3f, bottom - h, x + slot * 0.3f, bottom, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(bar.getValueString(), x, bottom - h - 4 * d, paint);
            canvas.drawText(bar.getName(), x, bottom + text * 1.5f, paint);
        }
    }
}
