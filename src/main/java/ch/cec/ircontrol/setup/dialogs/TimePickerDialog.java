/*
 * Dialog for picking a time of day with two number pickers, hours 0 to 23 and minutes 0 to 59,
 * each shown with two digits. setTime may run before or after fillContent: before, the values are
 * kept and applied when the pickers are built; after, they go straight into the pickers. On
 * confirm, the chosen hour and minute are set on a calendar for the current date, with seconds and
 * milliseconds left at the current clock values, and getTime returns that Date. getTime is null
 * until the dialog has been confirmed.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerDialog extends DialogView {

    private Activity activity;
    /**
     * -1 means no time was preset; the pickers then keep their own start value.
     */
    private int hour = -1;
    private int minute = -1;
    private Date time;

    private PaddedNumberPicker hourPicker;
    private PaddedNumberPicker minutePicker;


    public TimePickerDialog(Activity myparent, int centerx, int centery) {
        super(myparent, centerx, centery, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(320));
        activity = myparent;
        setTitle("Select Time");
    }

    @Override
    public void onConfirm() {
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        cal.set(Calendar.MINUTE, minutePicker.getValue());
        time = cal.getTime();
        super.onConfirm();
    }

    /**
     * Set the time for this picker.
     */
    public void setTime(int hr, int mn)
    {
        hour = hr;
        minute = mn;
        // The pickers exist only after fillContent; before that, only the fields are set.
        if (hourPicker != null) {
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        }
    }

    @Override
    public void fillContent(RelativeLayout layout, Object parent) {
        RelativeLayout surround = new RelativeLayout(layout.getContext());
        surround.setBackgroundColor(Color.parseColor("#000000"));
        // Black 191x193 frame; the pickers sit 2 in from its edge, so a thin border shows around
        // them.
        RelativeLayout.LayoutParams clockparam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(191), DisplayScaler.scaleValue(193));
        clockparam.setMargins(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(30), 0, 0);
        surround.setLayoutParams(clockparam);
        layout.addView(surround);

        hourPicker = new PaddedNumberPicker(activity);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // Must follow setMinValue and setMaxValue, because the label list is built from the
        // current range.
        hourPicker.setPaddedRange();
        hourPicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams hoursparam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(94), DisplayScaler.scaleValue(190));
        hoursparam.setMargins(DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2), 0, 0);
        hourPicker.setLayoutParams(hoursparam);
        surround.addView(hourPicker);

        minutePicker = new PaddedNumberPicker(activity);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setPaddedRange();
        minutePicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams minparam = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(95), DisplayScaler.scaleValue(190));
        minparam.setMargins(DisplayScaler.scaleValue(95), DisplayScaler.scaleValue(2), 0, 0);
        minutePicker.setLayoutParams(minparam);
        surround.addView(minutePicker);

        TextView seperator = new TextView(activity);
        seperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(40));
        seperator.setText(":");
        seperator.setTextColor(Color.parseColor("#000050"));
        RelativeLayout.LayoutParams sepparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The colon sits at left offset 92, where the hour picker meets the minute picker.
        sepparam.setMargins(DisplayScaler.scaleValue(92), DisplayScaler.scaleValue(69), 0, 0);
        seperator.setLayoutParams(sepparam);
        surround.addView(seperator);
        // Any picker value is a valid time, so OK is enabled from the start.
        getOkButton().setEnabled(true);
        // The preset is applied only when both hour and minute were given.
        if (hour >= 0 && minute >= 0) {
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        }
    }

    public Date getTime() {
        return time;
    }

    /**
     * NumberPicker that shows its values zero-padded and styles its text input child.
     */
    private class PaddedNumberPicker extends NumberPicker {

        public PaddedNumberPicker(Context context) {
            super(context);
        }

        private void styleText(View view) {
            // Only the EditText child, the picker's visible value field, gets the larger size and
            // color.
            if (view instanceof EditText) {
                EditText control = (EditText) view;
                control.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(40));
                control.setTextColor(Color.parseColor("#000050"));
            }
        }

        public void setPaddedRange() {
            final int low = this.getMinValue();
            final int high = this.getMaxValue();
            // One label per value; for 0 to 23 that is 24 strings, "00" to "23", stored at index i
            // - low.
            String[] values = new String[high - low + 1];
            for (int i = low; i <= high; i++) {
                String str = Integer.toString(i);
                // Only one-digit strings are padded; for example 7 becomes "07" and 12 stays "12".
                if (str.length() == 1)
                    str = "0" + str;
                values[i - low] = str;
            }
            this.setDisplayedValues(values);
        }

        /**
         * Child views added while the picker builds its own layout pass through these overloads,
         * so the text field is styled as soon as it is attached.
         */
        @Override
        public void addView(View child) {
            super.addView(child);
            styleText(child);
        }

        @Override
        public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            styleText(child);
        }

        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            super.addView(child, params);
            styleText(child);
        }
    }
}
