/*
 * Lets the user pick a date on three wheels for day, month and year, placed side by side inside a
 * black-bordered box. fillContent builds the wheels and, if a date was set beforehand, positions
 * them on it; setDate does the same later once the wheels exist. Changing the month or year
 * narrows the day wheel to that month's length through updateDayRange. onConfirm turns the three
 * wheel values into a Date, which getDate returns.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialog extends DialogView {
	private StyledNumberPicker dayPicker;
	private StyledNumberPicker monthPicker;
	private StyledNumberPicker yearPicker;
	/**
	 * Null until setDate or onConfirm runs; fillContent reads it to preset the wheels.
	 */
	private Date selectedDate;
	/**
	 * Created with the current time in the constructor, so the year wheel's upper bound is this
	 * year plus five; it is replaced whenever a preset date is applied.
	 */
	private GregorianCalendar calendar;
	private String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	private Activity activity;
	
	public DatePickerDialog(Activity activity, int x, int y) {
		super(activity, x, y, DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(320));
		this.activity = activity;
		this.setTitle("Select Date");
		
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
	}
	
	/**
	 * NumberPicker that restyles its inner text field. Each addView overload forwards to the base
	 * and then styles the child, so whichever overload the picker uses while building itself, its
	 * EditText gets the scaled size and dark colour.
	 */
	private class StyledNumberPicker extends NumberPicker {
	    public StyledNumberPicker(Context context) {
 	        super(context);
        }

	    private void styleChild(View child) {
	    	if(child instanceof EditText) {
	    		EditText edit = (EditText) child;

	    		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(40));
	        	edit.setTextColor(Color.parseColor("#000050"));
	    	}
	    }
	    
	    @Override
	    public void addView(android.view.View child) {
	    	super.addView(child);
	    	styleChild(child);
	    }
	    
	    @Override
	    public void addView(android.view.View child, int index, android.view.ViewGroup.LayoutParams params) {
	    	super.addView(child, index, params);
	    	styleChild(child);
	    };

	    @Override
	    public void addView(android.view.View child, android.view.ViewGroup.LayoutParams params) {
	    	super.addView(child, params);
	    	styleChild(child);
	    };

	}

	
	/**
	 * Sets the day wheel's maximum to the number of days in the chosen month. Example: February
	 * (value 1) in 2020 sets month 2 on the 1st, and one day back gives 29 February, so the
	 * maximum becomes 29. December (value 11) sets month 12, which the lenient calendar rolls into
	 * January of the next year, and one day back lands on 31 December.
	 */
	private void updateDayRange() {
		GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
		
		// Day 1 is set first so that a large current day such as the 31st cannot push the month
		// and year set below into the following month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, monthPicker.getValue() + 1);
		cal.set(Calendar.YEAR, yearPicker.getValue());
		
		cal.add(Calendar.DATE, -1);
		dayPicker.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	@Override
	public void onConfirm() {
		// The month wheel is already 0-based like Calendar.MONTH, so its value goes in unchanged;
		// the time of day stays at the current time.
		GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
		
		cal.set(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		cal.set(Calendar.MONTH, monthPicker.getValue());
		cal.set(Calendar.YEAR, yearPicker.getValue());
		selectedDate = cal.getTime();
		
		super.onConfirm();
	}
	
	@Override
	public void fillContent(RelativeLayout content, Object context) {
		RelativeLayout borderLayout = new RelativeLayout(content.getContext());
		borderLayout.setBackgroundColor(Color.parseColor("#000000"));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(391), DisplayScaler.scaleValue(193));
		layoutParams.setMargins(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(30), 0, 0);
		borderLayout.setLayoutParams(layoutParams);
		content.addView(borderLayout);
		
		dayPicker = new StyledNumberPicker(activity);
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		dayPicker.setBackgroundResource(R.drawable.numberpicker);
    	RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(84), DisplayScaler.scaleValue(190));
    	pickerParams.setMargins(DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2), 0, 0);
    	dayPicker.setLayoutParams(pickerParams);
    	borderLayout.addView(dayPicker);
		
		monthPicker = new StyledNumberPicker(activity);
		// The month wheel runs 0 to 11 to match Calendar.MONTH and is displayed using the names in
		// monthNames.
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(11);
		monthPicker.setBackgroundResource(R.drawable.numberpicker);
    	pickerParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(190));
    	pickerParams.setMargins(DisplayScaler.scaleValue(85), DisplayScaler.scaleValue(2), 0, 0);
    	monthPicker.setLayoutParams(pickerParams);
    	borderLayout.addView(monthPicker);
    	monthPicker.setDisplayedValues(monthNames);
    	monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
    	});
    	
		yearPicker = new StyledNumberPicker(activity);
		// Years run from 2016 to five years past the current one, and the wheel does not wrap from
		// last to first.
		yearPicker.setMinValue(2016);
		yearPicker.setMaxValue(calendar.get(Calendar.YEAR) + 5);
		yearPicker.setBackgroundResource(R.drawable.numberpicker);
		yearPicker.setWrapSelectorWheel(false);
    	pickerParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(105), DisplayScaler.scaleValue(190));
    	pickerParams.setMargins(DisplayScaler.scaleValue(285), DisplayScaler.scaleValue(2), 0, 0);
    	yearPicker.setLayoutParams(pickerParams);
    	borderLayout.addView(yearPicker);
    	yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
    	});
		
		// OK is usable from the start, because the wheels always hold some date.
		getOkButton().setEnabled(true);
		
		// Applies a date that setDate stored before the wheels existed.
		if(selectedDate != null) {
			calendar = (GregorianCalendar) GregorianCalendar.getInstance();
			calendar.setTime(selectedDate);
			dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
			monthPicker.setValue(calendar.get(Calendar.MONTH));
			yearPicker.setValue(calendar.get(Calendar.YEAR));
			updateDayRange();
		}
	}
	
	public Date getDate() {
		return selectedDate;
	}
	
	public void setDate(Date date) {
		this.selectedDate = date;
		// Before fillContent the wheels are null, so the date is only stored here and is applied
		// when the wheels are built.
		if(dayPicker != null) {
			calendar = (GregorianCalendar) GregorianCalendar.getInstance();
			calendar.setTime(date);
			dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
			monthPicker.setValue(calendar.get(Calendar.MONTH));
			yearPicker.setValue(calendar.get(Calendar.YEAR));
			updateDayRange();
		}
	}
}
