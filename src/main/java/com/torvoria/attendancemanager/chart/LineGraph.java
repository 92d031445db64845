/*
 * Keeps a list of Lines, a Y range set by setRangeY, an optional index of a line to shade, and a
 * key flag. onDraw first scans every point to find the X extent and the padding, which is the
 * larger of 4 dp and half the widest point. It then draws three guide lines, the shaded area, and
 * each line's segments, points, labels and key texts. px and py read bounds that onDraw computes,
 * so they are valid only during a draw. Until setRangeY is called both Y bounds are 0, so every
 * point sits on the middle guide line.
 */
package com.torvoria.attendancemanager.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws Lines on a plot whose Y maps linearly from the range's min (bottom) to its max (top), so
 * a min above max puts lower values at the top. X spans the smallest to the largest point x.
 */
public class LineGraph extends View {
    private final ArrayList<Line> lines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minY, maxY, minX, maxX, left, right, top, bottom;
    private int lineToFill = -1;
    public boolean withKey = false;

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLine(Line line) {
        lines.add(line);
        invalidate();
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    public void setRangeY(float min, float max) {
        minY = min;
        maxY = max;
        invalidate();
    }

    /** Shades the area between the line at index and the bottom of the plot. */
    public void setLineToFill(int index) {
        lineToFill = index;
        invalidate();
    }

    private float px(LinePoint p) {
        // When every point has the same x, or there are none, points are centred horizontally
        // instead of dividing by zero. Example: x from 1 to 31 with left 8 and right 408 puts x 16
        // at 208.
        return maxX == minX ? (left + right) / 2 : left + (p.getX() - minX) / (maxX - minX) * (right - left);
    }

    private float py(LinePoint p) {
        // Y grows upward from bottom. With range 0 to 10, top 8 and bottom 208, y 5 lands at 108.
        // With setRangeY(10, 0), y 5 still lands at 108 but y 10 goes to the bottom.
        return maxY == minY ? (top + bottom) / 2 : bottom - (p.getY() - minY) / (maxY - minY) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float pad = 4 * d;
        // The extent is reset before each scan so it follows the current points. A line with no
        // points adds nothing to it.
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        for (Line line : lines) {
            pad = Math.max(pad, line.pointWidth / 2 * d);
            for (LinePoint p : line.getPoints()) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
            }
        }
        left = pad;
        right = getWidth() - pad;
        top = pad;
        // When withKey is set, the key row takes 16 dp below the plot.
        bottom = getHeight() - pad - (withKey ? 16 * d : 0);

        // Guide lines at the top, middle and bottom, where the fragments put their labels.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d);
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < 3; i++) {
            // The product is a float, so dividing by 2 keeps the fraction: i of 0, 1 and 2 give
            // top, middle and bottom.
            float y = top + (bottom - top) * i / 2;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }

        // The shaded polygon starts and ends on the plot bottom, under the first and last points,
        // so points in increasing x give a simple area. An empty line is skipped.
        if (lineToFill >= 0 && !lines.get(lineToFill).getPoints().isEmpty()) {
            ArrayList<LinePoint> points = lines.get(lineToFill).getPoints();
            Path path = new Path();
            path.moveTo(px(points.get(0)), bottom);
            for (LinePoint p : points) {
                path.lineTo(px(p), py(p));
            }
            path.lineTo(px(points.get(points.size() - 1)), bottom);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            // Keeps the line's RGB and sets alpha to 0x44, about 27 percent opacity.
            paint.setColor(lines.get(lineToFill).getColor() & 0x00FFFFFF | 0x44000000);
            canvas.drawPath(path, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        for (Line line : lines) {
            ArrayList<LinePoint> points = line.getPoints();
            if (line.showLine && line.lineWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line.lineWidth * d);
                paint.setColor(line.getColor());
                // Segments join points in list order; they are not sorted by x.
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(px(points.get(i - 1)), py(points.get(i - 1)), px(points.get(i)), py(points.get(i)), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (LinePoint p : points) {
                // A point's own colour takes precedence over the line colour when hasColor is set,
                // and the label below reuses that paint colour.
                paint.setColor(p.hasColor ? p.color : line.getColor());
                canvas.drawCircle(px(p), py(p), line.pointWidth / 2 * d, paint);
                if (p.hasText) {
                    paint.setTextSize(line.pointTextSize * d);
                    // The label sits 4 dp above the top of the point's circle.
                    canvas.drawText(p.text, px(p), py(p) - (line.pointWidth / 2 + 4) * d, paint);
                }
                if (withKey) {
                    paint.setColor(line.keyTextColor);
                    paint.setTextSize(12 * d);
                    // Key texts sit at the view's bottom under each point's x. With several lines,
                    // points sharing an x draw their keys on top of one another.
                    canvas.drawText(p.keyText, px(p), getHeight() - 4 * d, paint);
                }
            }
        }
    }
}
