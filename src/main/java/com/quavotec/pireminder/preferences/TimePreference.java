/*
 * Settings entry that lets the user pick an hour and minute in a TimePicker dialog and stores the
 * result as epoch milliseconds. The calendar field holds the current value: onSetInitialValue
 * fills it from storage or the default, and onBindDialogView copies it into the picker.
 * onDialogClosed copies the picker back into it and persists it only if the change listener
 * accepts it. The summary shows the calendar's time in the device's time format.
 */
package com.quavotec.pireminder.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.quavotec.pireminder.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
	
	/**
	 * Holds a full date and time; the picker changes only hour and minute, so the date part comes
	 * from the persisted or initial value.
	 */
	private Calendar calendar;
	private TimePicker timePicker = null;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositiveButtonText(R.string.text_save);
		setNegativeButtonText(R.string.text_cancel);
		
		calendar = new GregorianCalendar();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is kept as a string, either "HH:mm" or a millisecond count, which
		// onSetInitialValue tells apart by the colon.
		return a.getString(index);
	}
	
	@Override
	public CharSequence getSummary() {
		
		if(calendar == null) return null;
        java.text.DateFormat df = DateFormat.getTimeFormat(getContext());
        return df.format(new Date(calendar.getTimeInMillis()));
		
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// Needs the picker made by onCreateDialogView first; API 23 and up use setHour/setMinute,
		// older versions setCurrentHour/setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(calendar.get(Calendar.MINUTE));
		} else {
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		// Follows the device's 12- or 24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return(timePicker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			long previous = calendar.getTimeInMillis();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				// Only hour and minute change here; the date, seconds and milliseconds stay from
				// the earlier value.
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
				calendar.set(Calendar.MINUTE, timePicker.getMinute());
			} else {
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			}


			// If the listener rejects the picked time, the calendar goes back to its previous
			// value and the summary is left as it was.
			if(callChangeListener(calendar.getTimeInMillis()) ) {
				setSummary(getSummary());
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			} else {
				calendar.setTimeInMillis(previous);
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		// Both branches read the persisted millis, falling back to the current time if nothing is
		// stored, so defaultValue has no effect here.
		if (restoreValue) {
			if (defaultValue == null) {
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			} else {
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			}
        } else {
        	if (defaultValue == null) {
        		calendar.setTimeInMillis(System.currentTimeMillis());
        	} else {
        		// For a default like "07:30", hour 7 and minute 30 are set on the calendar's date,
        		// which is the current date from construction, and the result is persisted.
        		if (defaultValue.toString().contains(":")) {
            		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(defaultValue.toString().split(":")[0]));
            		calendar.set(Calendar.MINUTE, Integer.parseInt(defaultValue.toString().split(":")[1]));
            		persistLong(calendar.getTimeInMillis());
        		} else {
        			// Any other default is parsed as a millisecond count and, unlike the colon
        			// form, is not persisted.
        			calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
        		}	
        	}
        }

		// Every branch ends by refreshing the summary from the calendar.
		setSummary(getSummary());

	}

}
