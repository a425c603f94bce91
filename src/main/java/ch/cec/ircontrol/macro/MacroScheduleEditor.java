/*
 * Edits a ScheduledMacro whose trigger is a date, a daily time, a weekday, a day of the month or a
 * temperature reading, which can be limited to one of those time patterns. Widgets are created
 * once. Listeners call updateFields whenever the schedule type, the time limitation or a
 * temperature limit changes, and updateFields shows, enables, flags and clears fields to match.
 * Picker dialogs write locale-formatted dates, "HH:mm" times, macro IDs and sensor IDs into the
 * fields, and the validation and confirm steps parse those strings back. For a temperature
 * trigger, the time limitation takes the place of the schedule type when dates and times are
 * handled.
 */
package ch.cec.ircontrol.macro;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.ComboBox.SelectionListener;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.ValueSource;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.DatePickerDialog;
import ch.cec.ircontrol.setup.dialogs.GatewayListDialog;
import ch.cec.ircontrol.setup.dialogs.TimePickerDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Form editor for a ScheduledMacro. bind builds the widgets, populate loads the model into them,
 * isInputValid validates them and onConfirm writes them back to the model.
 */
public class MacroScheduleEditor implements EditableItem {
	/**
	 * The model being edited; onConfirm writes into it directly and getModel returns it.
	 */
	private ScheduledMacro callback;
	private SetupMode editState;
	/**
	 * Primary trigger type; each selection change re-runs updateFields.
	 */
	private ComboBox scheduleTypeSpinner;
	private ComboBox weekdaySpinner;
	private EditText macroIdField;
	private EditText dateField;
	private EditText timeField;
	private EditText timeToField;
	private TextView timeLabel;
	private TextView timeToLabel;
	private ImageButton timeButton;
	private ImageButton timeToButton;
	private TextView lowerLimitLabel;
	private TextView upperLimitLabel;
	private TextView lowerLimitField;
	private TextView upperLimitField;
	private TextView pollIntervalLabel;
	private EditText pollIntervalField;
	private ImageButton dateButton;
	private TextView dateLabel;
	private ImageButton temperatureSensorButton;
	private TextView temperatureSensorLabel;
	private TextView temperatureSensorField;
	private TextView timeLimitLabel;
	/**
	 * Offers the basic types as a time window for a temperature trigger; it is shown only when the
	 * schedule type is temperature.
	 */
	private ComboBox timeLimitSpinner;
	/**
	 * Source of the macro list offered by the macro picker button; it must be set through
	 * setMacroSource before that button is clicked.
	 */
	private Registry macroSource;
	
	public MacroScheduleEditor(ScheduledMacro callback) {
		this.callback = callback;
	}
	
	/**
	 * Derives every field's visibility, enabled state and background flag from the two spinner
	 * selections. The builder is passed in only for setFieldBackground and applyInputType.
	 */
	private void updateFields(FormBuilder builder) {
		TriggerType selectedType = (TriggerType)scheduleTypeSpinner.getSelectedItem();
		TriggerType realSelectedType = selectedType;
		TriggerType timeLimitType = (TriggerType)timeLimitSpinner.getSelectedItem();
		
		// For temperature triggers the time limitation decides which date and time fields apply
		if (TriggerType.temperature.equals(selectedType)) {
			// Example: a temperature trigger with time limitation weekday gives realSelectedType
			// weekday, so the weekday spinner and time field are enabled as for a plain weekday
			// trigger.
			realSelectedType = timeLimitType;
		}
		
		timeLimitLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		timeLimitSpinner.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		builder.setFieldBackground(timeLimitSpinner, TriggerType.temperature.equals(selectedType));
		
		dateLabel.setText(TriggerType.monthday.equals(realSelectedType)?"Day of Month" : "Date");
		// A date trigger keeps the field non-editable and fills it only through the date button. A
		// monthday trigger switches the field to number input and hides the button.
		dateField.setEnabled(TriggerType.date.equals(realSelectedType) || TriggerType.monthday.equals(realSelectedType));
		builder.setFieldBackground(dateField, TriggerType.date.equals(realSelectedType) || TriggerType.monthday.equals(realSelectedType));
		builder.applyInputType(dateField, TriggerType.monthday.equals(realSelectedType)? FieldType.number: FieldType.noteditable);
		dateButton.setVisibility(TriggerType.monthday.equals(realSelectedType)? View.INVISIBLE : View.VISIBLE);
		dateButton.setEnabled(TriggerType.date.equals(realSelectedType));
		// Text in a disabled date field is wiped, so a date from an earlier type does not linger.
		if (!dateField.isEnabled()) {
			dateField.setText("");
		}

		weekdaySpinner.setEnabled(TriggerType.weekday.equals(realSelectedType));
		builder.setFieldBackground(weekdaySpinner, TriggerType.weekday.equals(realSelectedType));
		// Resetting to null matters because isInputValid rejects a weekday trigger, or a weekday
		// time limitation, that has no selected day.
		if (!weekdaySpinner.isEnabled()) {
			weekdaySpinner.setSelectedItem(null);
		}
		
		timeLabel.setText(TriggerType.temperature.equals(selectedType)? "Time from" : "Time");
		// The start time fields follow the schedule type, or the time limitation for a
		// temperature trigger.
		timeField.setEnabled(!TriggerType.empty.equals(realSelectedType));
		builder.setFieldBackground(timeField, !TriggerType.empty.equals(realSelectedType));
		timeButton.setEnabled(!TriggerType.empty.equals(realSelectedType));
		
		timeToLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		timeToField.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		// The end time depends only on the time limitation. When the type is not temperature, the
		// field is still enabled or disabled here, but it stays invisible.
		timeToField.setEnabled(!TriggerType.empty.equals(timeLimitType));
		builder.setFieldBackground(timeToField, !TriggerType.empty.equals(timeLimitType));
		timeToButton.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		timeToButton.setEnabled(!TriggerType.empty.equals(timeLimitType));

		lowerLimitLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		lowerLimitField.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		upperLimitLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		upperLimitField.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		
		// Background flags for the two limits: both empty flags both; only lower filled flags
		// lower alone; both filled flags neither; only upper filled flags upper alone.
		if (TriggerType.temperature.equals(selectedType)) {
			if (lowerLimitField.getText().length()== 0 && upperLimitField.getText().length() == 0) {
				builder.setFieldBackground(lowerLimitField, true);
				builder.setFieldBackground(upperLimitField, true);
			} else {
				if (lowerLimitField.getText().length() != 0) {
					if (upperLimitField.getText().length() == 0) {
						builder.setFieldBackground(lowerLimitField, true);
					} else {
						builder.setFieldBackground(lowerLimitField, false);						
					}
					builder.setFieldBackground(upperLimitField, false);						
				} else {
					builder.setFieldBackground(lowerLimitField, false);
					builder.setFieldBackground(upperLimitField, true);
				}
			}
		}
		
		pollIntervalLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		pollIntervalField.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		builder.setFieldBackground(pollIntervalField, TriggerType.temperature.equals(selectedType));
		temperatureSensorLabel.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		temperatureSensorField.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		temperatureSensorButton.setVisibility(TriggerType.temperature.equals(selectedType)? View.VISIBLE : View.INVISIBLE);
		
		// Disabled fields with leftover text are emptied, so switching to a type without a time
		// drops the old time.
		if (!timeField.isEnabled() && timeField.getText().length() > 0) {
			timeField.setText("");
		}
		if (!timeToField.isEnabled() && timeToField.getText().length() > 0) {
			timeToField.setText("");
		}
		
		if (!lowerLimitField.isEnabled() && lowerLimitField.getText().length() > 0) {
			lowerLimitField.setText("");
		}
		if (!upperLimitField.isEnabled() && upperLimitField.getText().length() > 0) {
			upperLimitField.setText("");
		}
		if (!pollIntervalField.isEnabled() && pollIntervalField.getText().length() > 0) {
			pollIntervalField.setText("");
		}
		// The sensor field is emptied whenever it is disabled, whether or not it holds text.
		if (!temperatureSensorField.isEnabled()) {
			temperatureSensorField.setText("");
		}
	}
	
	@Override
	public void onConfirm() {
		// Runs before the try block, so the macro ID is written even if a later parse fails.
		callback.setMacro(macroIdField.getText().toString());
		// Any parse failure jumps to the catch. Values written before the failure stay in the
		// model and later ones are skipped. Example: a date trigger with unparsable date text has
		// its macro and type set but not its time.
		try {
			callback.setType((TriggerType)scheduleTypeSpinner.getSelectedItem());
			
			TriggerType realSelectedType = (TriggerType)scheduleTypeSpinner.getSelectedItem();
			
			if (TriggerType.temperature.equals(realSelectedType)) {
				realSelectedType = (TriggerType)timeLimitSpinner.getSelectedItem();
			}
			// The date comes from the locale's short date format and the time from fixed positions
			// in "HH:mm". Example: date text for a given day and time "07:45" give h=7, m=45, so
			// the stored time is that day at 07:45:00.
			if (TriggerType.date.equals(realSelectedType)) {
		    	java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
		    	Date startDate = dateFormat.parse(dateField.getText().toString());
		    	Calendar calendar = GregorianCalendar.getInstance();
		    	calendar.setTime(startDate);
		    	int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
		    	int m = Integer.parseInt(timeField.getText().toString().substring(3));
		    	
		    	calendar.set(Calendar.HOUR_OF_DAY, h);
		    	calendar.set(Calendar.MINUTE, m);
		    	calendar.set(Calendar.SECOND, 0);
				callback.setTime(calendar.getTimeInMillis());	
			} else if (TriggerType.daily.equals(realSelectedType)) {
		    	// The calendar starts at the current moment, and only hour, minute and second are
		    	// set. The stored time is therefore today at the chosen time, with the current
		    	// milliseconds left in.
		    	Date startDate = new Date();
		    	Calendar calendar = GregorianCalendar.getInstance();
		    	int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
		    	int m = Integer.parseInt(timeField.getText().toString().substring(3));
		    	
		    	calendar.set(Calendar.HOUR_OF_DAY, h);
		    	calendar.set(Calendar.MINUTE, m);
		    	calendar.set(Calendar.SECOND, 0);
				callback.setTime(calendar.getTimeInMillis());
			} else if (TriggerType.weekday.equals(realSelectedType)) {
				// The weekday is stored separately, and the time is stored as today at the chosen
				// hour and minute.
				callback.setWeekday((WeekDay)weekdaySpinner.getSelectedItem());
		    	Date startDate = new Date();
		    	Calendar calendar = GregorianCalendar.getInstance();
		    	int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
		    	int m = Integer.parseInt(timeField.getText().toString().substring(3));
		    	
		    	calendar.set(Calendar.HOUR_OF_DAY, h);
		    	calendar.set(Calendar.MINUTE, m);
		    	calendar.set(Calendar.SECOND, 0);
				callback.setTime(calendar.getTimeInMillis());
			} else if (TriggerType.monthday.equals(realSelectedType)) {
				// The day of month is parsed as a plain integer; non-numeric text throws
				// NumberFormatException and lands in the catch.
				callback.setDayOfMonth(Integer.parseInt(dateField.getText().toString()));
		    	Date startDate = new Date();
		    	Calendar calendar = GregorianCalendar.getInstance();
		    	int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
		    	int m = Integer.parseInt(timeField.getText().toString().substring(3));
		    	
		    	calendar.set(Calendar.HOUR_OF_DAY, h);
		    	calendar.set(Calendar.MINUTE, m);
		    	calendar.set(Calendar.SECOND, 0);
				callback.setTime(calendar.getTimeInMillis());
			}

			// Second pass, for temperature triggers only. It stores the time limitation and
			// derives the window end from timeToField, in the same way the start was derived
			// above.
			if (TriggerType.temperature.equals(scheduleTypeSpinner.getSelectedItem())) {
				callback.setTimeLimit((TriggerType)timeLimitSpinner.getSelectedItem());
				
				if (TriggerType.date.equals(realSelectedType)) {
			    	java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(IRControlApplication.getInstance().getApplicationContext());
			    	Date startDate = dateFormat.parse(dateField.getText().toString());
			    	Calendar calendar = GregorianCalendar.getInstance();
			    	calendar.setTime(startDate);
			    	int h = Integer.parseInt(timeToField.getText().toString().substring(0,2));
			    	int m = Integer.parseInt(timeToField.getText().toString().substring(3));
			    	
			    	calendar.set(Calendar.HOUR_OF_DAY, h);
			    	calendar.set(Calendar.MINUTE, m);
			    	calendar.set(Calendar.SECOND, 0);
					callback.setTimeTo(calendar.getTimeInMillis());		
				} else if (TriggerType.daily.equals(realSelectedType)) {
			    	Calendar calendar = GregorianCalendar.getInstance();
			    	int h = Integer.parseInt(timeToField.getText().toString().substring(0,2));
			    	int m = Integer.parseInt(timeToField.getText().toString().substring(3));
			    	
			    	calendar.set(Calendar.HOUR_OF_DAY, h);
			    	calendar.set(Calendar.MINUTE, m);
			    	calendar.set(Calendar.SECOND, 0);
					callback.setTimeTo(calendar.getTimeInMillis());
				} else if (TriggerType.weekday.equals(realSelectedType)) {
					// Sets the same weekday again, taken from the same spinner.
					callback.setWeekday((WeekDay)weekdaySpinner.getSelectedItem());
			    	Calendar calendar = GregorianCalendar.getInstance();
			    	int h = Integer.parseInt(timeToField.getText().toString().substring(0,2));
			    	int m = Integer.parseInt(timeToField.getText().toString().substring(3));
			    	
			    	calendar.set(Calendar.HOUR_OF_DAY, h);
			    	calendar.set(Calendar.MINUTE, m);
			    	calendar.set(Calendar.SECOND, 0);
					callback.setTimeTo(calendar.getTimeInMillis());
				} else if (TriggerType.monthday.equals(realSelectedType)) {
			    	Calendar calendar = GregorianCalendar.getInstance();
			    	int h = Integer.parseInt(timeToField.getText().toString().substring(0,2));
			    	int m = Integer.parseInt(timeToField.getText().toString().substring(3));
			    	
			    	calendar.set(Calendar.HOUR_OF_DAY, h);
			    	calendar.set(Calendar.MINUTE, m);
			    	calendar.set(Calendar.SECOND, 0);
					callback.setTimeTo(calendar.getTimeInMillis());
				} else if (TriggerType.empty.equals(timeLimitSpinner.getSelectedItem())) {
					callback.setTimeTo(null);
					callback.setTime(null);
				}
				
				// An empty limit is stored as null; onConfirm accepts a single limit because only
				// one of the two is needed.
				if (lowerLimitField != null && lowerLimitField.length() > 0) {
					callback.setTempLow(Float.parseFloat(lowerLimitField.getText().toString()));
				} else {
					callback.setTempLow(null);
				}
				if (upperLimitField != null && upperLimitField.length() > 0) {
					callback.setTempHigh(Float.parseFloat(upperLimitField.getText().toString()));
				} else {
					callback.setTempHigh(null);
				}
				// An empty poll interval leaves the model's previous interval unchanged rather
				// than clearing it.
				if (pollIntervalField != null && pollIntervalField.length() > 0) {
					callback.setInterval(Integer.parseInt(pollIntervalField.getText().toString()));
				}
				// Stores the sensor by gateway ID text, or null when the field is empty.
				if (temperatureSensorField.length() > 0) {
					callback.setGateway(temperatureSensorField.getText().toString());
				} else {
					callback.setGateway(null);
				}
						
			}
		} catch (Exception e) {
			// Catches ParseException, NumberFormatException and substring index errors alike, and
			// only logs them; onConfirm returns normally.
			Log.logErrorWithCause("Error while parsing date", LogCategory.OTHER, e);
		}
	}
	
	

	public void setMacroSource(Registry macroRegistry) {
		macroSource = macroRegistry;
	}

	@Override
	public void bind(final FormBuilder builder) {
		builder.addLabel("Schedule type");
		scheduleTypeSpinner = builder.addSlider();
		scheduleTypeSpinner.setInput(TriggerType.getAvailableTypes());
		builder.setFieldBackground(scheduleTypeSpinner, true);
		builder.newRow();
		scheduleTypeSpinner.addSelectionListener(new SelectionListener() {
			
			@Override
			public void onSelectionChanged(Object item, int position) {
				updateFields(builder);
			}
		});
		
		timeLimitLabel = builder.addLabel("Time Limitation");
		timeLimitSpinner = builder.addSlider();
		timeLimitSpinner.setInput(TriggerType.getBasicTypes());
		builder.setFieldBackground(scheduleTypeSpinner, true);
		builder.newRow();
		// Hidden at first; updateFields shows it once temperature is selected.
		timeLimitLabel.setVisibility(View.INVISIBLE);
		timeLimitSpinner.setVisibility(View.INVISIBLE);
		
		timeLimitSpinner.addSelectionListener(new SelectionListener() {
			
			@Override
			public void onSelectionChanged(Object item, int position) {
				updateFields(builder);
			}
		});
		
		builder.addLabel("Macro ID");
		macroIdField = builder.addTextInput("");
		ImageButton macroIdPickerButton = builder.addImageButton();
		builder.setFieldBackground(macroIdField, true);
		builder.newRow();
		macroIdPickerButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				
				// The dialog is shown first, and its items are added after it opens.
				final Activity activity = IRControlApplication.getCurrentActivity();
				final ValuePickerDialog macroDialog = new ValuePickerDialog(activity, "Select Macro", DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
					@Override
					public void onConfirm() {
						// Writes the selected item's toString() into the ID field, then lets the
						// base dialog finish confirming.
						macroIdField.setText(getSelectedValue().toString());
						super.onConfirm();
					}
				};
				macroDialog.showDialog();
				Macro[] actions = macroSource.getMacros();
				// Sorts case-insensitively by macro ID. Example: "beta", "Alpha", "gamma" become
				// "Alpha", "beta", "gamma".
				Arrays.sort(actions, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareMacros((Macro)lhs, (Macro)rhs);
					}
					
					public int compareMacros(Macro item1, Macro item2) {

						return item1.getMacroId().toLowerCase().compareTo(
								item2.getMacroId().toLowerCase());
					}
				});
				macroDialog.addItems(actions);
				
			}
		});
		
		dateLabel = builder.addLabel("Date");
		
		dateField = builder.addEditText(FieldType.noteditable);
		dateButton = builder.addImageButton();
		// Opens a date picker preset from the current field text. Empty or unparsable text is
		// logged and the picker keeps its own default date.
		dateButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				final DatePickerDialog datePickerDialog = new DatePickerDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(100)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						Date startDate = getDate();
						java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
						// Formats with the same locale date format that onConfirm and isInputValid
						// parse with.
						dateField.setText(dateFormat.format(startDate));
					}
				};
				datePickerDialog.showDialog();
				
				try {
			        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
					Date startDate = dateFormat.parse(dateField.getText().toString());
					datePickerDialog.setDate(startDate);
				} catch (Exception ex) {
					Log.logErrorWithCause("Error while processing initial date on date dialog", LogCategory.OTHER, ex);
				}
			}
		});
		
		builder.newRow();
		builder.addLabel("Weekday");
		weekdaySpinner = builder.addSlider();
		builder.newRow();
		weekdaySpinner.setInput(WeekDay.values());
		
		timeLabel = builder.addLabel("Time");
		timeField = builder.addEditText(FieldType.noteditable);
		timeButton = builder.addImageButton();
		timeButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				final TimePickerDialog timePickerDialog = new TimePickerDialog(activity, DisplayScaler.scaleValue(460), DisplayScaler.scaleValue(170)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						Date startDate = getTime();
						// Times are always written as zero-padded 24-hour "HH:mm". The
						// fixed-position parsing in onConfirm and isInputValid relies on this format.
						java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");
						timeField.setText(timeFormat.format(startDate));
					}
				};
				timePickerDialog.showDialog();
				// Presets the picker only when the field holds text, using the same fixed-position
				// "HH:mm" split as onConfirm.
				if (timeField.getText().length() > 0) {
					int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
					int m = Integer.parseInt(timeField.getText().toString().substring(3));
					timePickerDialog.setTime(h, m);
				}

			}
		});
		builder.newRow();
		
		timeToLabel = builder.addLabel("Time to");
		timeToField = builder.addEditText(FieldType.noteditable);
		timeToButton = builder.addImageButton();
		timeToButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				final TimePickerDialog timePickerDialog = new TimePickerDialog(activity, DisplayScaler.scaleValue(460), DisplayScaler.scaleValue(170)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						Date startDate = getTime();
						java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");
						timeToField.setText(timeFormat.format(startDate));
					}
				};
				timePickerDialog.showDialog();
				if (timeToField.getText().length() > 0) {
					int h = Integer.parseInt(timeToField.getText().toString().substring(0,2));
					int m = Integer.parseInt(timeToField.getText().toString().substring(3));
					timePickerDialog.setTime(h, m);
				}
			}
		});
		builder.newRow();

		// The end time row stays hidden until updateFields finds a temperature trigger.
		timeToLabel.setVisibility(View.INVISIBLE);
		timeToField.setVisibility(View.INVISIBLE);
		timeToButton.setVisibility(View.INVISIBLE);
		
		temperatureSensorLabel = builder.addLabel("Temperature Sensor");
		temperatureSensorField = builder.addEditText(FieldType.id);
		temperatureSensorButton = builder.addImageButton();
		temperatureSensorButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				// Lists only gateways that implement ValueSource and report isActive(). Example:
				// of three gateways where two are value sources and one of those is inactive, one
				// is offered.
				final GatewayListDialog temperatureSensorDialog = new GatewayListDialog(activity, "Select Temperature Sensor", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(250)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						Gateway selected = getSelectedValue();
						// Stores the gateway's ID, which onConfirm passes to setGateway.
						temperatureSensorField.setText(selected.getGatewayId());
					}
				};
				temperatureSensorDialog.showDialog();
				List<Gateway> sensors = new ArrayList<Gateway>();
				for (Gateway gw : ControlRegistry.getInstance().getGateways()) {
					if (gw instanceof ValueSource) {
						if (((ValueSource)gw).isActive()) {
							sensors.add(gw);
						}
					}
				}
				temperatureSensorDialog.setItems(sensors.toArray(new Gateway[sensors.size()]));
				
			}
		});
		
		builder.newRow();
		lowerLimitLabel = builder.addLabel("Temperature lower than");
		lowerLimitField = builder.addEditText(FieldType.floatnumber);
		builder.newRow();
		// Re-running updateFields after each edit keeps the limit field flags in step with what is
		// typed.
		lowerLimitField.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				updateFields(builder);
			}
		});
		upperLimitLabel = builder.addLabel("Temperature higher than");
		upperLimitField = builder.addEditText(FieldType.floatnumber);
		// Same re-check as for the lower limit, so typing in either field updates both flags.
		upperLimitField.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				updateFields(builder);
			}
		});
		builder.newRow();
		
		// Hidden until updateFields shows them for a temperature trigger.
		lowerLimitLabel.setVisibility(View.INVISIBLE);
		lowerLimitField.setVisibility(View.INVISIBLE);
		upperLimitLabel.setVisibility(View.INVISIBLE);
		upperLimitField.setVisibility(View.INVISIBLE);
		
		pollIntervalLabel = builder.addLabel("Poll Intervall (minutes)");
		pollIntervalField = builder.addEditText(FieldType.number);
		builder.newRow();
		
		// Hidden at first, like the other temperature-only rows.
		pollIntervalLabel.setVisibility(View.INVISIBLE);
		pollIntervalField.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * bind must have run first. The type is selected before the fields are filled, and displayType
	 * picks the date and time branch in the same way updateFields picks realSelectedType.
	 */
	@Override
	public void populate() {
		scheduleTypeSpinner.setSelectedItem(callback.getType());
		macroIdField.setText(callback.getMacro());

		TriggerType displayType = callback.getType();
		
		if (TriggerType.temperature.equals(displayType)) {
			displayType = callback.getTimeLimit();
		}
		
		Date triggerTime = null;
		
		// triggerTime stays null when the model has no time. The date, daily, weekday and monthday
		// branches below format it, so those types need a stored time.
		if (callback != null && callback.getTime() != null) {
			triggerTime = new Date(callback.getTime());
		}
		
		SimpleDateFormat timeFormat = null;

		if (TriggerType.date.equals(displayType)) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
			dateField.setText(dateFormat.format(triggerTime));
			timeFormat = new SimpleDateFormat("HH:mm");
			timeField.setText(timeFormat.format(triggerTime));
		} else if (TriggerType.daily.equals(displayType)) {
			timeFormat = new SimpleDateFormat("HH:mm");
			timeField.setText(timeFormat.format(triggerTime));
		}	else if (TriggerType.weekday.equals(displayType)) {
			weekdaySpinner.setSelectedItem(callback.getWeekday());
			timeFormat = new SimpleDateFormat("HH:mm");
			timeField.setText(timeFormat.format(triggerTime));
		} else if (TriggerType.monthday.equals(displayType)) {
			// Example: day of month 15 is shown as "15" in the date field.
			dateField.setText(Integer.toString(callback.getDayOfMonth()));
			timeFormat = new SimpleDateFormat("HH:mm");
			timeField.setText(timeFormat.format(triggerTime));
		} 
		
		// Temperature values are loaded after the time limitation is selected. With an empty time
		// limitation none of the branches above ran, so only these fields are filled.
		if (TriggerType.temperature.equals(callback.getType())) {
			timeLimitSpinner.setSelectedItem(callback.getTimeLimit());

			timeFormat = new SimpleDateFormat("HH:mm");
			if (callback.getTimeTo() != null) {
				// DateFormat.format accepts the stored millisecond value directly as a Number.
				timeToField.setText(timeFormat.format(callback.getTimeTo()));
			}
			if (callback.getTempLow() != null) {
				// Float.toString shows 21.5 as "21.5" and 20 as "20.0", both of which
				// Float.parseFloat reads back in onConfirm.
				lowerLimitField.setText(Float.toString(callback.getTempLow()));
			}
			if (callback.getTempHigh() != null) {
				upperLimitField.setText(Float.toString(callback.getTempHigh()));
			}
			// The interval is always written, even when the model never had one set.
			pollIntervalField.setText(Integer.toString(callback.getInterval()));
			
			if (callback.getGateway() != null) {
				temperatureSensorField.setText(callback.getGateway());
			}
		}
	}

	@Override
	public boolean isInputValid() {
		if (macroIdField.length() == 0) {
			return false;
		}
		try {
			// The start time is checked unless a temperature trigger has an empty time limitation.
			// It must be exactly 5 characters. Note that substring(3,4) reads only the first
			// minute digit, so for "07:45" m=4.
			if (!TriggerType.temperature.equals(scheduleTypeSpinner.getSelectedItem()) || !TriggerType.empty.equals(timeLimitSpinner.getSelectedItem())) {
				if( (timeField.getText().length() != 5)) {
					return false;
				} else {
					int h = Integer.parseInt(timeField.getText().toString().substring(0,2));
					int m = Integer.parseInt(timeField.getText().toString().substring(3,4));
					if( h< 0) {
						return false;
					}
					if (h > 24){
						return false;
					}
					if (m < 0 || m > 60) {
						return false;
					}
				}
			}
			
			// The date is parsed only to see if it throws; the parsed value itself is not used.
			if (TriggerType.date.equals(scheduleTypeSpinner.getSelectedItem())) {
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
		    	Date startDate = dateFormat.parse(dateField.getText().toString());
			} else if (TriggerType.daily.equals(scheduleTypeSpinner.getSelectedItem())) {
				// nothing
			}	else if (TriggerType.weekday.equals(scheduleTypeSpinner.getSelectedItem())) {
				if (weekdaySpinner.getSelectedItem() == null) {
					return false;
				}
			} else if (TriggerType.monthday.equals(scheduleTypeSpinner.getSelectedItem())) {
				// The day must be 1 to 31 whatever the month. Example: "31" passes, "0" fails, and
				// "x" throws and so fails.
				if (dateField.length() == 0) {
					return false;
				}
				int value = Integer.parseInt(dateField.getText().toString());
				
				if (value < 1 || value > 31) {
					return false;
				}
			}	else if (TriggerType.temperature.equals(scheduleTypeSpinner.getSelectedItem())) {
				// With any time limitation other than empty, the end time must also be exactly 5
				// characters.
				if (!TriggerType.empty.equals(timeLimitSpinner.getSelectedItem())) {
					if (timeToField.getText().length() != 5) {
						return false;
					}
				}
				if (TriggerType.daily.equals(timeLimitSpinner.getSelectedItem())) {
				}
				// A weekday time limitation needs a selected day, as a plain weekday trigger does.
				if (TriggerType.weekday.equals(timeLimitSpinner.getSelectedItem())) {
					if (weekdaySpinner.getSelectedItem() == null) {
						return false;
					}
				}
				if (TriggerType.date.equals(timeLimitSpinner.getSelectedItem())) {
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext());
			    	Date startDate = dateFormat.parse(dateField.getText().toString());
				}
				// At least one limit is required; a lower limit alone or an upper limit alone is
				// enough.
				if (lowerLimitField.length() == 0 && upperLimitField.length() == 0) {
					return false;
				}
				// The poll interval and the sensor are both required for a temperature trigger.
				if (pollIntervalField.getText().length() == 0) {
					return false;
				}
				if (temperatureSensorField.length() == 0) {
					return false;
				}
			}
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public SetupMode getEditState() {
		return editState;
	}

	@Override
	public Object getModel() {
		return callback;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}

}
