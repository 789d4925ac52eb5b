/*
 * One Calendar, mCalendar, holds the whole time for both modes. setViewType builds a fresh picker
 * seeded from it, setTimeMillis loads it and pushes it into the picker, and each picker callback
 * writes back only its own fields before reporting mCalendar's millis. A date view therefore keeps
 * the calendar's time of day, and a time view keeps its date. Before setViewType, setTimeMillis
 * only changes the calendar; with an unknown type the view stays empty and nothing is reported.
 */
package com.zennora.dayeapp.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Shows one time as a date wheel (view type 1) or a 24-hour time wheel (view type 2) and reports
 * the whole time in millis whenever the shown date or time changes.
 */
public class PickTimeView extends FrameLayout
        implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    /**
     * These are the only types setViewType accepts; any other value clears the view and leaves
     * both pickers null.
     */
    private static final int TYPE_DATE = 1;
    private static final int TYPE_TIME = 2;

    public interface onSelectedChangeListener {
        void onSelected(PickTimeView view, long timeMillis);
    }

    private final Calendar mCalendar = Calendar.getInstance();
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private onSelectedChangeListener mListener;

    public PickTimeView(Context context) {
        this(context, null);
    }

    public PickTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        mListener = listener;
    }

    public void setViewType(int type) {
        // Nulling the old pickers stops setTimeMillis from updating a picker that is no longer
        // shown.
        removeAllViews();
        mDatePicker = null;
        mTimePicker = null;
        // The Holo theme gives the pickers their spinner (wheel) mode.
        Context wheel = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (type == TYPE_DATE) {
            mDatePicker = new DatePicker(wheel);
            mDatePicker.setCalendarViewShown(false);
            // init both seeds the wheels and registers this view as the date listener.
            mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), this);
            addView(mDatePicker, lp);
        } else if (type == TYPE_TIME) {
            mTimePicker = new TimePicker(wheel);
            mTimePicker.setIs24HourView(true);
            mTimePicker.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(mCalendar.get(Calendar.MINUTE));
            // The listener is attached after seeding, so the initial hour and minute are not
            // reported.
            mTimePicker.setOnTimeChangedListener(this);
            addView(mTimePicker, lp);
        }
    }

    /** Shows the given time; the picker then reports the change to the listener. */
    public void setTimeMillis(long timeMillis) {
        mCalendar.setTimeInMillis(timeMillis);
        // Read first: setHour reports the old minute, which setMinute then puts right.
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        if (mDatePicker != null) {
            mDatePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
        } else if (mTimePicker != null) {
            mTimePicker.setHour(hour);
            mTimePicker.setMinute(minute);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // set(year, month, day) leaves hour, minute and seconds untouched, so the time of day
        // survives a date change.
        mCalendar.set(year, monthOfYear, dayOfMonth);
        notifySelected();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute change; the date, seconds and millis stay as they were.
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        notifySelected();
    }

    private void notifySelected() {
        if (mListener != null) mListener.onSelected(this, mCalendar.getTimeInMillis());
    }
}
