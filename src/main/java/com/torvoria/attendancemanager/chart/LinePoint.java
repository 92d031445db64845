package com.torvoria.attendancemanager.chart;

/**
 * One point of a Line. When hasText is set, text is drawn above the dot; keyText is drawn under
 * the plot when the graph has withKey; hasColor fills the dot with color instead of the line's.
 */
public class LinePoint {
    private float x, y;
    public boolean hasText = false;
    public String text = "";
    public String keyText = "";
    public boolean hasColor = false;
    public int color;

    public void setX(double x) {
        this.x = (float) x;
    }

    public void setY(double y) {
        this.y = (float) y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
