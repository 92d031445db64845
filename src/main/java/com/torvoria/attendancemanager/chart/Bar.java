package com.torvoria.attendancemanager.chart;

/**
 * One bar of BarGraph: its height follows value, valueString is drawn above it and name below.
 */
public class Bar {
    private int color;
    private String name = "";
    private float value;
    private String valueString = "";

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getValueString() {
        return valueString;
    }
}
