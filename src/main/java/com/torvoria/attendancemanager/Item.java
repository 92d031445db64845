/*
 * Holds the data for one card in the attendance list. ItemAdapter reads these fields directly,
 * choosing the card layout from the is_total and is_absence flags and taking the *_col fields as
 * background resource ids.
 */
package com.torvoria.attendancemanager;

public class Item {

    protected String title;

    protected String date;
    protected String attend;
    protected String leave;
    protected int late;

    protected int attend_col;
    protected int leave_col;
    protected int late_col;

    protected boolean is_total = false;
    protected boolean is_absence = false;
    protected boolean is_excuse = false;

    protected int total = 0;
    protected int count = 0;

    protected String type;
    protected String ex_leave;

    protected int early_late, excuse_time;
    protected int days_total;
    protected String excuse_type;

    protected int type_col, ex_leave_col;
    protected int excuse_type_col, excuse_time_col;

    protected String excuse_start, excuse_end;
    protected String va_end_d, va_end_m, va_end_y;
    protected String va_start_d, va_start_m, va_start_y;

    protected int excuse_start_col, excuse_end_col;

    /**
     * Set as the card view's tag under R.id.card_date for single-day cards; total cards get -1
     * instead.
     */
    protected int idTag;
}
