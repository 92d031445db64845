/*
 * A custom view whose state is a progress fraction, a marker fraction and the progress colour.
 * Each setter stores its value and calls invalidate so that onDraw repaints. The constructor reads
 * the starting values and colours from XML attributes, falling back to the
 * circularProgressBarStyle theme attribute, and gives both paints the same stroke width. Progress
 * is a fraction of a full turn, so 0.25 sweeps 90 degrees.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The home screen's ring: a background circle, the progress arc from the top, clockwise, in the
 * progress colour, and an optional marker line at the marker progress.
 */
public class HoloCircularProgressBar extends View {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mStrokeWidth;
    private float mProgress;
    private float mMarkerProgress;
    private boolean mMarkerVisible;

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar,
                R.attr.circularProgressBarStyle, 0);
        // The default stroke is 10 dp, converted to pixels by the display density.
        mStrokeWidth = a.getDimension(R.styleable.HoloCircularProgressBar_stroke_width,
                10 * getResources().getDisplayMetrics().density);
        mProgress = a.getFloat(R.styleable.HoloCircularProgressBar_progress, 0f);
        mMarkerProgress = a.getFloat(R.styleable.HoloCircularProgressBar_marker_progress, 0f);
        mMarkerVisible = a.getBoolean(R.styleable.HoloCircularProgressBar_marker_visible, true);
        mProgressPaint.setColor(a.getColor(R.styleable.HoloCircularProgressBar_progress_color, Color.CYAN));
        mBackgroundPaint.setColor(a.getColor(R.styleable.HoloCircularProgressBar_progress_background_color, Color.LTGRAY));
        a.recycle();
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setMarkerProgress(float progress) {
        mMarkerProgress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The square is inset by half the stroke on each side so the stroke stays inside the view.
        // On a 200x100 view with a 10 px stroke, the bounds run from (55,5) to (145,95).
        float left = (getWidth() - size) / 2 + mStrokeWidth / 2;
        float top = (getHeight() - size) / 2 + mStrokeWidth / 2;
        mBounds.set(left, top, left + size - mStrokeWidth, top + size - mStrokeWidth);
        canvas.drawArc(mBounds, 0, 360, false, mBackgroundPaint);
        // A start angle of -90 is twelve o'clock, and the sweep is 360 times progress, so 0.5
        // draws the right half.
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mProgressPaint);
        // A marker at 0 is never drawn, even when the marker is visible.
        if (mMarkerVisible && mMarkerProgress > 0) {
            // The marker is a radial tick from one stroke width inside to one stroke width outside
            // the ring's centre line. A marker of 0.25 gives an angle of 0 radians, a horizontal
            // tick at three o'clock.
            double angle = Math.toRadians(360 * mMarkerProgress - 90);
            float r = mBounds.width() / 2;
            float cx = mBounds.centerX(), cy = mBounds.centerY();
            canvas.drawLine(cx + (float) Math.cos(angle) * (r - mStrokeWidth), cy + (float) Math.sin(angle) * (r - mStrokeWidth),
                    cx + (float) Math.cos(angle) * (r + mStrokeWidth), cy + (float) Math.sin(angle) * (r + mStrokeWidth), mProgressPaint);
        }
    }
}
