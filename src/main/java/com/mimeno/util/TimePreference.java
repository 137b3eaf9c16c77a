/*
 * Stores a time of day as milliseconds since midnight in a long. A TimePicker is created as the
 * dialog view and then filled from the stored value when the dialog is bound. On a positive close
 * the picked hour and minute are converted back to milliseconds, persisted and shown as the
 * summary.
 */
package com.mimeno.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimePreference extends DialogPreference {

	long timeMillis = 0;
	private TimePicker picker = null;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, android.R.attr.preferenceStyle);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	public CharSequence getSummary() {
		DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
		// Formatting in UTC makes the stored milliseconds read as a plain clock time, so 0 shows
		// midnight whatever the device's time zone is.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(timeMillis);
		return df.format(d);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));
		// For example, 34,200,000 ms gives hour 9, and 570 minutes mod 60 gives minute 30, so the
		// picker shows 9:30.
		picker.setCurrentHour((int) ((timeMillis / DateUtils.HOUR_IN_MILLIS)));
		picker.setCurrentMinute((int) ((timeMillis / DateUtils.MINUTE_IN_MILLIS) % 60));
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int minutes = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
			// This product is computed in int before it is widened; the largest value, 1439
			// minutes, gives 86,340,000, which fits in an int.
			long time = minutes * 60 * 1000;
			if (callChangeListener(time)) {
				timeMillis = time;
				setSummary(getSummary());
				persistLong(timeMillis);
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a string and must hold a number of milliseconds, because
		// onSetInitialValue passes it to Long.parseLong.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		timeMillis = 0;
		if (restoreValue) {
			try {
				// If reading the stored value throws, the time stays at 0, which is midnight.
				timeMillis = getPersistedLong(0);
			} catch (Exception ignored) {}
		} else {
			if (defaultValue != null) {
				timeMillis = Long.parseLong((String) defaultValue);
			}
		}

		setSummary( getSummary() );
	}

}
