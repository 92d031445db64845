/*
 * Keeps the value in mValue and in the persisted int, while the SeekBar works only in offsets from
 * mMin. Its range is 0 to max minus min, and each read or write adds or subtracts mMin. The bar is
 * looked up again each time the dialog view is bound. The value is saved on close only after the
 * positive button and only when the change listener accepts it.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that stores an int picked on a seek bar between min and android:max; the value is
 * shown beside the bar followed by progressTextSuffix.
 */
public class SeekBarDialogPreference extends DialogPreference {

    private final int mMin;
    private final int mMax;
    private final String mSuffix;
    private int mValue;
    private SeekBar mSeekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
        mMax = a.getInt(R.styleable.SeekBarDialogPreference_android_max, 100);
        mMin = a.getInt(R.styleable.SeekBarDialogPreference_min, 0);
        String suffix = a.getString(R.styleable.SeekBarDialogPreference_progressTextSuffix);
        mSuffix = suffix == null ? "" : suffix;
        a.recycle();
        setDialogLayoutResource(R.layout.preference_seek_bar_dialog);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without an android:defaultValue the fallback is min.
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored preference with nothing stored falls back to min. Otherwise the XML default
        // is used and written at once, so later reads find it persisted.
        mValue = restoreValue ? getPersistedInt(mMin) : (Integer) defaultValue;
        if (!restoreValue) {
            persistInt(mValue);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.text_dialog_message)).setText(getDialogMessage());
        final TextView progressText = (TextView) view.findViewById(R.id.text_progress);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // Example: with min 5 and max 60, the bar runs from 0 to 55; a stored 20 sits at progress
        // 15 and is shown as 20 followed by the suffix.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText((progress + mMin) + mSuffix);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSeekBar.setProgress(mValue - mMin);
        progressText.setText(mValue + mSuffix);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The bar's offset is turned back into a value. A cancelled dialog, or a listener that
        // refuses the value, leaves mValue and storage unchanged.
        int value = mSeekBar.getProgress() + mMin;
        if (positiveResult && callChangeListener(value)) {
            mValue = value;
            persistInt(value);
        }
    }
}
