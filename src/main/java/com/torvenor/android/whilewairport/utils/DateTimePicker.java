package com.torvenor.android.whilewairport.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a time picker; get(field) reads the chosen date and time
 * like Calendar.get.
 */
public class DateTimePicker extends LinearLayout {

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final Calendar mCalendar = Calendar.getInstance();

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		mDatePicker = new DatePicker(context);
		mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), null);
		addView(mDatePicker);

		mTimePicker = new TimePicker(context);
		mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		addView(mTimePicker);
	}

	public int get(final int field) {
		mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		return mCalendar.get(field);
	}

	public void setIs24HourView(boolean is24HourView) {
		mTimePicker.setIs24HourView(is24HourView);
	}
}
