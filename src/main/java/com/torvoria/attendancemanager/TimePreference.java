/*
 * Lets the user pick a time of day in a TimePicker dialog and stores it as an "hour:minute"
 * string. onSetInitialValue and onDialogClosed keep lastHour and lastMinute in step with the
 * stored string. onBindDialogView loads those two values into the picker, and getSummary shows
 * them in 12-hour form.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePreference extends DialogPreference {

    private int lastHour = 0;
    private int lastMinute = 0;
    private TimePicker picker = null;

    /**
     * Both parsers expect text containing a colon; stored values are unpadded, such as "9:5",
     * which gives hour 9 and minute 5, and padded text such as "00:00" parses too.
     */
    public static int getHour(String time) {

        String[] pieces = time.split(":");

        return(Integer.parseInt(pieces[0]));
    }

    public static int getMinute(String time) {

        String[] pieces = time.split(":");

        return(Integer.parseInt(pieces[1]));
    }

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(R.string.action_set);
        setNegativeButtonText(R.string.action_cancel);

    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is created each time the dialog opens, and onBindDialogView then loads the
        // last kept time into it.
        picker = new TimePicker(getContext());
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(lastHour);
        picker.setCurrentMinute(lastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // Hour and minute are written without padding, so 14:05 is stored as "14:5".
            String time = String.valueOf(picker.getCurrentHour()) + ":"
                    + String.valueOf(picker.getCurrentMinute());

            // lastHour and lastMinute take the picked time only when the change is kept, so the
            // summary and the reopened dialog show the stored time.
            if (callChangeListener(time)) {
                lastHour = picker.getCurrentHour();
                lastMinute = picker.getCurrentMinute();
                persistString(time);
            }

            setSummary(getSummary());
        }
        setSummary(getSummary());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Log.d("test_time_p_get", a.getString(index));

        return(a.getString(index));
    }


    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        // Restoring reads the persisted string, falling back to the default, or to "00:00" when
        // there is no default; otherwise the default is used as it is and must not be null.
        String time;
        if (restorePersistedValue) {

            if (defaultValue==null) {

                time = getPersistedString("00:00");
            }
            else {
                time = getPersistedString(defaultValue.toString());
            }
        }
        else {
            time = defaultValue.toString();

        }

        lastHour = getHour(time);
        lastMinute = getMinute(time);
        setSummary(getSummary());

        if (defaultValue != null) {
            Log.d("test_time_p_set", "Set Init is Called - def is: " + defaultValue.toString());
            setDefaultValue(defaultValue);

        }
    }

    @Override
    public CharSequence getSummary() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, lastHour);
        c.set(Calendar.MINUTE, lastMinute);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return(sdf.format(c.getTime()));
    }
}
