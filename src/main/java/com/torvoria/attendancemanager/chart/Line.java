package com.torvoria.attendancemanager.chart;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A series of points for LineGraph. pointWidth and lineWidth are in dp, pointTextSize in sp.
 */
public class Line {
    private final ArrayList<LinePoint> points = new ArrayList<>();
    private int color = Color.BLACK;
    public float pointWidth = 8;
    public float lineWidth = 2;
    public boolean showLine = true;
    public float pointTextSize = 12;
    public int keyTextColor = Color.GRAY;

    public void addPoint(LinePoint p) {
        points.add(p);
    }

    public ArrayList<LinePoint> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
