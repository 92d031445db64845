package com.torvoria.attendancemanager.chart;

/**
 * One slice of PieGraph; its angle is its share of the sum of all slice values.
 */
public class PieSlice {
    private int color;
    private float value;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
