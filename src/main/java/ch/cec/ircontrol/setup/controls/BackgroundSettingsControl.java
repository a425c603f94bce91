/*
 * Edits a BackgroundWidget's settings in a setup form: a plain colour or a gradient, and a picture
 * that is either stretched or given a fixed size. For the PAGE placement it also covers the setup
 * and menu buttons, status bar, page indicator, navigation bar and screen distortion correction.
 * bind builds the fields and the listeners that enable or clear them, populate copies the widget's
 * values in, isInputValid checks the gradient fields, and onConfirm writes everything back. bind
 * takes one of two branches depending on the builder's label width, and populate and onConfirm use
 * fields from both. For a PAGE placement, both kinds of bind must therefore run before either of
 * them. Colour and picture fields can be filled through the pickColor and pickFile dialogs.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class BackgroundSettingsControl extends BaseControl {
	/**
	 * Maps gradient angles in 45-degree steps to GradientDrawable orientations; the declaration
	 * order is the order offered by the orientation slider.
	 */
	public enum Angle {
		O0("0", Orientation.TOP_BOTTOM),
		O45("45", Orientation.TR_BL),
		O90("90", Orientation.RIGHT_LEFT),
		O135("135", Orientation.BR_TL),
		O180("180", Orientation.BOTTOM_TOP),
		O225("225", Orientation.BL_TR),
		O270("270", Orientation.LEFT_RIGHT),
		O315("315", Orientation.TL_BR);
		
		/**
		 * Linear scan over the constants; returns null for an unmatched or null value, since no
		 * stored value equals null.
		 */
		public static Angle fromValue(String value) {
			for (Angle a : values()) {
				if (a.getValue().equals(value)) {
					return a;
				}
			}
			return null;
		}
		
		/**
		 * Returns null for a null or unmatched orientation; populate passes that result straight
		 * to the slider.
		 */
		public static Angle fromOrientation(Orientation orientation) {
			for (Angle a : values()) {
				if (a.getOrientation().equals(orientation)) {
					return a;
				}
			}
			return null;
		}
		
		private String value;
		private Orientation orientation;
		
		private Angle(String value, Orientation orientation) {
			this.orientation = orientation;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public Orientation getOrientation() {
			return orientation;
		}

		/**
		 * Returns the degree string, so anything that shows a constant through toString shows e.g.
		 * "135" rather than "O135".
		 */
		@Override
		public String toString() {
			return value;
		}
		
	}
		
	/**
	 * Kept with its concrete type so the BackgroundWidget setters can be called; the base class
	 * gets the same object through setWidget.
	 */
	private BackgroundWidget widget;
	/**
	 * Holds the builder from the most recent bind call; populate uses it for setFieldBackground.
	 */
	private FormBuilder formBuilder;
	
	private EditText backgroundColorText;
	private CheckableButton gradientCheckBox;
	private EditText centerColorText;
	private ComboBox orientationSpinner;
	private EditText endColorText;
	private EditText backgroundPictureText;
	private CheckableButton stretchCheckBox;
	private EditText widthText;
	private EditText heightText;
	private EditText setupButtonText;
	private CheckableButton setupButtonCheckBox;
	private EditText menuButtonText;
	private CheckableButton menuButtonCheckBox;
	private EditText statusBarColorText;
	private CheckableButton pageIndicatorCheckBox;
	private EditText colorOnText;
	private EditText colorOffText;
	private CheckableButton navigationBarCheckBox;
	private EditText navigationColorText;
	private CheckableButton screenDistortionCheckBox;
	
	public BackgroundSettingsControl(BackgroundWidget widget) {
		// The base control gets no constructor arguments; the widget is handed over afterwards
		// through setWidget, and getModel reads it back from there.
		super(null, null, null);
		this.widget = widget;
		setWidget(widget);
	}
	
	@Override
	public BaseControl createCopy(Context dialog, DisplayScaler scaler, ProgressTask task) {
		return null;
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		widget.setBgColor(backgroundColorText.getText().toString());
		
		widget.setCenterColor(centerColorText.getText().toString());
		widget.setEndColor(endColorText.getText().toString());
		// This is null when gradient is off, because the unchecked listener clears the selection;
		// it is only dereferenced when the box is checked.
		Angle angle = (Angle) orientationSpinner.getSelectedItem();
		if (gradientCheckBox.isChecked()) {
			widget.setOrientation(angle.getOrientation());
		} else {
			// A null orientation means "no gradient", which is how populate decides whether to
			// turn the gradient box on again.
			widget.setOrientation((Orientation) null);
		}
		widget.setPictureName(backgroundPictureText.getText().toString());
		widget.setStretch(stretchCheckBox.isChecked());
		// An empty size field is stored as 0. populate only writes sizes above 0 back, so an empty
		// field survives a round trip.
		if (heightText.getText().length() == 0) {
			widget.setHeight(0);
		} else {
			widget.setHeight(Integer.parseInt(heightText.getText().toString()));
		}
		if (widthText.getText().length() == 0) {
			widget.setWidth(0);
		} else {
			widget.setWidth(Integer.parseInt(widthText.getText().toString()));
		}
		// The page-only fields exist only when bind built them for a PAGE placement, so they are
		// touched under the same test.
		if (PageType.PAGE.equals(widget.getPlacement())) {
			// The button name is stored only when the box is checked and the text is non-empty.
			// For example, checked with empty text stores "" and visible=true, while unchecked
			// stores "" and visible=false.
			if (setupButtonText.getText().length() > 0 && setupButtonCheckBox.isChecked()) {
				widget.setSetupButton(setupButtonText.getText().toString());
			} else {
				widget.setSetupButton("");
			}
			widget.setSetupButtonVisible(setupButtonCheckBox.isChecked());
			if (menuButtonText.getText().length() > 0 && menuButtonCheckBox.isChecked()) {
				widget.setMenuButton(menuButtonText.getText().toString());
			} else {
				widget.setMenuButton("");
			}
			widget.setMenuButtonVisible(menuButtonCheckBox.isChecked());
			
			widget.setStatusBarColor(statusBarColorText.getText().toString());
			widget.setPageIndicatorVisible(pageIndicatorCheckBox.isChecked());
			// With the indicator off the colours are not written, so the widget keeps whatever
			// colours it had before.
			if (pageIndicatorCheckBox.isChecked()) {
				widget.setPageIndicatorOnColor(colorOnText.getText().toString());
				widget.setPageIndicatorOffColor(colorOffText.getText().toString());
			}
			widget.setNavigationVisible(navigationBarCheckBox.isChecked());
			// With the bar off the colour is not written, so the widget's earlier navigation
			// colour is left in place.
			if (navigationBarCheckBox.isChecked()) {
				widget.setNavigationColor(navigationColorText.getText().toString());
			}
			widget.setScreenDistortion(screenDistortionCheckBox.isChecked());
		}
	
	}

	@Override
	public void bind(final FormBuilder formBuilder) {
		this.formBuilder = formBuilder;
		// Saved so the caller's column widths can be restored before the base fields are added.
		int[] oldColWidths = formBuilder.getColumnWidths();
		
		// Without a label width the color and picture fields are built here; otherwise only the page options
		if (formBuilder.getLabelWidth() == 0) {
			// Six column widths, each scaled to the display, laying out label, field, button and a
			// second label/field pair per row.
			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
			formBuilder.addLabel("Background Color");
			backgroundColorText = formBuilder.addEditText(FieldType.text);
			ImageButton button = formBuilder.addImageButton();
			formBuilder.newRow();
			// Every picker button goes through pickColor or pickFile, and both do nothing while
			// the target field is disabled.
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(backgroundColorText);
				}} );
			
			formBuilder.addLabel("Gradient");
			gradientCheckBox = formBuilder.addCheckBox();
			formBuilder.createLayoutParams(0, 0);
			gradientCheckBox.addOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					if (checked) {
						centerColorText.setEnabled(true);
						orientationSpinner.setEnabled(true);
						// Selecting O0 ensures isInputValid finds an orientation as soon as gradient is
						// on.
						orientationSpinner.setSelectedItem(Angle.O0);
						endColorText.setEnabled(true);
					} else {
						centerColorText.setEnabled(false);
						centerColorText.setText("");
						orientationSpinner.setEnabled(false);
						orientationSpinner.setSelectedItem(null);
						endColorText.setEnabled(false);
						endColorText.setText("");
					}
					// The three fields marked are exactly the ones isInputValid requires while
					// gradient is on; center colour stays optional.
					formBuilder.setFieldBackground(backgroundColorText, checked);
					formBuilder.setFieldBackground(endColorText, checked);
					formBuilder.setFieldBackground(orientationSpinner, checked);
				}} );
			formBuilder.addLabel("Center Color");
			centerColorText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(centerColorText);
				}} );
			formBuilder.addLabel("Orientation");
			// The slider's choices are all eight Angle constants in declaration order.
			orientationSpinner = formBuilder.addSlider();			
			orientationSpinner.setInput(Angle.values());
			formBuilder.createLayoutParams(0, 0);
			formBuilder.addLabel("End Color");
			endColorText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(endColorText);
				}} );
			// Starts with gradient off and its fields disabled; populate turns it on again when
			// the widget has an orientation.
			gradientCheckBox.setChecked(false);
			centerColorText.setEnabled(false);
			orientationSpinner.setEnabled(false);
			endColorText.setEnabled(false);
			
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			// The wider second column gives the picture name more room than the colour fields.
			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(246), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
			formBuilder.addLabel("Background Picture");
			backgroundPictureText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickFile(backgroundPictureText);
				}} );
			backgroundPictureText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The stretch box and the size fields are usable only while a picture name is
					// entered; clearing the name disables all three.
					stretchCheckBox.setEnabled(backgroundPictureText.getText().length() > 0);
					if (backgroundPictureText.getText().length() > 0) {
						widthText.setEnabled(true);
						heightText.setEnabled(true);
					} else {
						widthText.setEnabled(false);
						heightText.setEnabled(false);
					}
				}
			});
			
			stretchCheckBox = formBuilder.addCheckBox();
			formBuilder.addLabel("Stretch");
			formBuilder.newRow();
			
			stretchCheckBox.addOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					// Stretching ignores any explicit size, so the sizes are emptied and onConfirm
					// then stores width and height as 0.
					if (checked) {
						widthText.setText("");
						heightText.setText("");
					}
					widthText.setEnabled(!checked);
					heightText.setEnabled(!checked);
				}} );
			
			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
			formBuilder.addLabel("Width");
			widthText = formBuilder.addEditText(FieldType.number);
			formBuilder.createLayoutParams(0, 0);
			widthText.setEnabled(false);
			formBuilder.addLabel("Height");
			heightText = formBuilder.addEditText(FieldType.number);
			formBuilder.newRow();
			heightText.setEnabled(false);
			
			// Restored before the base fields are added so that they use the caller's layout
			// rather than this form's.
			formBuilder.setColumnWidths(oldColWidths);
			super.bind(formBuilder);
			// The inherited id and name fields are not used for backgrounds
			idLabel.setVisibility(View.INVISIBLE);
			nameEdit.setVisibility(View.INVISIBLE);
			return;
		}
		// The second kind of bind, with a label width set, builds only the page options; for other
		// placements it adds nothing visible.
		formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(246), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
		if (PageType.PAGE.equals(widget.getPlacement())) {
			formBuilder.addLabel("Setupbutton");
			setupButtonText = formBuilder.addEditText(FieldType.text);
			// Disabled until the visible box is checked; the box's listener enables it and clears
			// the text when unchecked.
			setupButtonText.setEnabled(false);
			ImageButton button = formBuilder.addImageButton();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickFile(setupButtonText);
				}} );
			
			setupButtonCheckBox = formBuilder.addCheckBox();
			setupButtonCheckBox.addOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					setupButtonText.setEnabled(checked);
					if (!checked) {
						setupButtonText.setText("");
					}
				}} );
			formBuilder.addLabel("visible");
			formBuilder.newRow();

			formBuilder.addLabel("Menubutton");
			menuButtonText = formBuilder.addEditText(FieldType.text);
			menuButtonText.setEnabled(false);
			button = formBuilder.addImageButton();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickFile(menuButtonText);
				}} );
			
			menuButtonCheckBox = formBuilder.addCheckBox();
			menuButtonCheckBox.addOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					menuButtonText.setEnabled(checked);
					if (!checked) {
						menuButtonText.setText("");
					}
				}} );
			formBuilder.addLabel("visible");
			formBuilder.newRow();
			
			// The narrow second and third columns let the "Status Bar" heading, an empty label and
			// the colour field share one row.
			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(160), DisplayScaler.scaleValue(40)});
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			formBuilder.addLabel("Status Bar");
			formBuilder.addLabel("");
			formBuilder.createLayoutParams(0, 0);
			
			formBuilder.addLabel("Color");
			statusBarColorText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(statusBarColorText);
				}} );
			
			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			formBuilder.addLabel("Page Indicator");
			pageIndicatorCheckBox = formBuilder.addCheckBox();
			formBuilder.createLayoutParams(0, 0);
			// Uses a click listener instead of a checked-change listener, so setting the box from
			// code in populate does not enable or clear the colour fields.
			pageIndicatorCheckBox.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					// The checked state read here is already the new state after the click, so
					// enabling follows the box and unchecking empties both colours.
					colorOnText.setEnabled(pageIndicatorCheckBox.isChecked());
					colorOffText.setEnabled(pageIndicatorCheckBox.isChecked());
					if (!pageIndicatorCheckBox.isChecked()) {
						colorOnText.setText("");
						colorOffText.setText("");
					}
				} });
			formBuilder.addLabel("Color on");
			colorOnText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(colorOnText);
				}} );
			formBuilder.createLayoutParams(0, 0);
			formBuilder.createLayoutParams(0, 0);
			formBuilder.createLayoutParams(0, 0);
			formBuilder.addLabel("Color off");
			colorOffText = formBuilder.addEditText(FieldType.text);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(colorOffText);
				}} );

			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			formBuilder.addLabel("Navigation Bar");
			navigationBarCheckBox = formBuilder.addCheckBox();
			formBuilder.createLayoutParams(0, 0);
			formBuilder.addLabel("Color");
			
			// Unchecking clears the colour, and onConfirm then skips writing it because the box is
			// off.
			navigationBarCheckBox.addOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					if (checked) {
						navigationColorText.setEnabled(true);
					} else {
						navigationColorText.setEnabled(false);
						navigationColorText.setText("");
					}
				}} );

			
			navigationColorText = formBuilder.addEditText(FieldType.text);
			navigationColorText.setEnabled(false);
			button = formBuilder.addImageButton();
			formBuilder.newRow();
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View clicked) {
					pickColor(navigationColorText);
				}} );

			formBuilder.addVerticalSpace(DisplayScaler.scaleValue(20));
			
			// A narrow first column lets the checkbox sit next to its long label; the standard
			// widths are restored right after.
			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(246), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
			screenDistortionCheckBox = formBuilder.addCheckBox();
			formBuilder.addLabel("Screen distortion correction");

			formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(246), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(45), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(40)});
		}
		// The base fields go into a detached layout so they do not appear in this form
		RelativeLayout content = new RelativeLayout(formBuilder.getContainer().getContext());
		// A separate builder with the same widths and label width, so the base fields get the
		// usual layout even though they are not shown.
		FormBuilder fb = new FormBuilder(content, 3);
		fb.setColumnWidths(formBuilder.getColumnWidths());
		fb.setLabelWidth(formBuilder.getLabelWidth());
		super.bind(fb);
		
	}
	
	@Override
	public void init(DisplayScaler scaler, ProgressTask task) {
	}

	@Override
	public void populate() {
		// Base fields are filled first, then this control's fields, which bind must already have
		// created.
		super.populate();
		backgroundColorText.setText(widget.getBgColor());
		// The gradient box is turned on only when the widget has an orientation. Otherwise it
		// stays in the off state set up by bind, with the gradient fields disabled.
		if (widget.getGradientOrientation() != null) {
			gradientCheckBox.setChecked(true);
			centerColorText.setEnabled(true);
			orientationSpinner.setEnabled(true);
			endColorText.setEnabled(true);
			gradientCheckBox.setChecked(true);
			centerColorText.setText(widget.getCenterColor());
			endColorText.setText(widget.getEndColor());
			// The angle is selected after the box is checked, so the O0 default chosen by a
			// checked-change listener cannot overwrite it.
			orientationSpinner.setSelectedItem(Angle.fromOrientation(widget.getGradientOrientation()));
		}
		formBuilder.setFieldBackground(backgroundColorText, widget.getGradientOrientation() != null);
		formBuilder.setFieldBackground(endColorText, widget.getGradientOrientation() != null);
		formBuilder.setFieldBackground(orientationSpinner, widget.getGradientOrientation() != null);
		backgroundPictureText.setText(widget.getPictureName());
		// Stretch and size are loaded only when a picture name is set, which matches the text
		// watcher enabling those fields only for a non-empty name.
		if (!StringUtils.isEmpty(widget.getPictureName())) {
			stretchCheckBox.setChecked(widget.isStretch());
			// Sizes are shown only for a non-stretched picture, and only when positive; 0 leaves
			// the field empty.
			if (!widget.isStretch()) {
				if (widget.getWidth() > 0) {
					widthText.setText(Integer.toString(widget.getWidth()));
				}
				if (widget.getHeight() > 0) {
					heightText.setText(Integer.toString(widget.getHeight()));
				}
			}
		}
		if (PageType.PAGE.equals(widget.getPlacement())) {
			setupButtonCheckBox.setChecked(widget.isSetupButtonVisible());
			// The stored button name is shown and editable only when the button is visible, which
			// matches the "" onConfirm stores otherwise.
			if (widget.isSetupButtonVisible()) {
				setupButtonText.setText(widget.getSetupButton());
				setupButtonText.setEnabled(true);
			}
			menuButtonCheckBox.setChecked(widget.isMenuButtonVisible());
			if (widget.isMenuButtonVisible()) {
				menuButtonText.setText(widget.getMenuButton());
				menuButtonText.setEnabled(true);
			}
			statusBarColorText.setText(widget.getStatusBarColor());
			// Setting this box from code does not trigger its click listener, so the colour fields
			// keep their state here; only the values are filled.
			pageIndicatorCheckBox.setChecked(widget.isPageIndicatorVisible());
			if (widget.isPageIndicatorVisible()) {
				colorOnText.setText(widget.getPageIndicatorOnColor());
				colorOffText.setText(widget.getPageIndicatorOffColor());
			}
			navigationBarCheckBox.setChecked(widget.isNavigationVisible());
			if (widget.isNavigationVisible()) {
				navigationColorText.setText(widget.getNavigationColor());
				navigationColorText.setEnabled(true);
			}
			screenDistortionCheckBox.setChecked(widget.isScreenDistortion());
		}
	
	}

	/**
	 * Opens a colour picker seeded with the field's current text and writes the chosen colour back
	 * when the dialog is confirmed. A disabled field opens nothing, so unused gradient or page
	 * colours cannot be set.
	 */
	private void pickColor(final EditText e) {
		if (!e.isEnabled()) {
			return;
		}
		// The dialog is attached to the application's current activity rather than to the form's
		// own context.
		Activity activity = IRControlApplication.getCurrentActivity();
		ColorPickerDialog colorPicker = new ColorPickerDialog(activity,
				DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(180)) {
			@Override
			public void onConfirm() {
				super.onConfirm();
				e.setText(getSelectedColor());
			}
		};
		colorPicker.showAsDialog(e.getText().toString());
	}
	
	/**
	 * Opens the picture chooser and writes the selected file name into the field when the dialog
	 * is confirmed. Unlike pickColor, it is not seeded with the current text, and a disabled field
	 * opens nothing.
	 */
	private void pickFile(final EditText e) {
		if (!e.isEnabled()) {
			return;
		}
		Activity activity = IRControlApplication.getCurrentActivity();
		PictureCategoryDialog filePicker = new PictureCategoryDialog(activity,
				DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(180)) {
			@Override
			public void onConfirm() {
				super.onConfirm();
				e.setText(getSelectedFile());
			}
		};
		filePicker.showDialog();
	}
	
	@Override
	public boolean isInputValid() {
		// With gradient on, background colour, orientation and end colour are all required, for
		// example an empty end colour makes the input invalid; with gradient off only the base
		// checks apply.
		if (gradientCheckBox.isChecked()) {
			if (backgroundColorText.getText().length() == 0 
					|| orientationSpinner.getSelectedItem() == null
					|| endColorText.getText().length() == 0) {
				return false;
			}
		}
		return super.isInputValid();
	}
	
	@Override
	public AbstractWidget onOpen() {
		return null;
	}

	@Override
	public String getControlTypeText() {
		// The control's type label is the placement's own text, so page and other placements are
		// labelled differently.
		return widget.getPlacement().getText();
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public boolean canDrag() {
		return false;
	}
	
}
