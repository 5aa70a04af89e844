/*
 * A dialog preference for choosing a time of day, saved as a long in milliseconds. A Calendar
 * holds the current value. onSetInitialValue loads it from the saved value or the default,
 * onCreateDialogView builds the TimePicker, onBindDialogView copies the hour and minute into it,
 * and onDialogClosed writes them back. The summary always formats the calendar with the device's
 * time format.
 */
package com.fentavik.xboxlivefriends.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 *
 * Update calendar instance, the summary and persisting the value as
 * <code>long</code>.
 */
public class TimePreference extends DialogPreference {

    private TimePicker timePicker = null;
    private Calendar calendar;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.preferenceStyle);

    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
        // Starts at the current time; onSetInitialValue replaces it before the value is used.
        calendar=new GregorianCalendar();
    }

    @Override
    public CharSequence getSummary() {
        if (calendar == null) {
            return null;
        }
        return DateFormat.getTimeFormat(getContext()).format(
                new Date(calendar.getTimeInMillis()));
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // timePicker is set by onCreateDialogView, which the dialog framework calls before binding
        // the view.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Saved so that a change the listener rejects can be undone below.
            long previous = calendar.getTimeInMillis();
            // Only the hour and minute change; the date part of the stored millis stays as it was.
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            // The calendar and summary are already updated before the change listener is asked.
            // A rejected time puts the previous one back.
            setSummary(getSummary());

            //change was made
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            } else {
                calendar.setTimeInMillis(previous);
                setSummary(getSummary());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string and parsed as millis in onSetInitialValue.
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // With no XML default, the fallback is a fixed calendar set to hour 19, minute 0,
            // which applies when nothing has been saved yet.
            if (defaultValue==null) {
                Calendar def=Calendar.getInstance();
                def.set(2000,1,1,19,0);//default 7pm
                calendar.setTimeInMillis(getPersistedLong(def.getTimeInMillis()));
            }
            else {
                calendar.setTimeInMillis(Long.parseLong(getPersistedString((String)defaultValue)));
            }
        }
        else {
            if (defaultValue==null) {
                Calendar def=Calendar.getInstance();
                def.set(2000,1,1,19,0);//default 7pm
                calendar.setTimeInMillis(def.getTimeInMillis());
            }
            else {
                // The XML default must be a millisecond count in text form, for example "0"; other
                // text makes parseLong throw.
                calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
            }
        }

        // The summary is refreshed after every initial load, because getSummary depends on the
        // calendar.
        setSummary(getSummary());
    }
}
