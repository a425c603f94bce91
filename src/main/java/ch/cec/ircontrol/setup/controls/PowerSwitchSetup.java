/*
 * Edits a PowerSwitchWidget2, a switch that can show three custom bitmaps: on, off and wait. A
 * "Set Bitmaps" checkbox, stored as the widget's button style, enables or disables the three
 * bitmap fields through setControls. Each bitmap field has a picture picker that writes the chosen
 * file into it. populate loads the fields and applies setControls. onConfirm writes them back
 * before BaseControl's handling and a refresh. isInputValid requires all three paths while the
 * checkbox is ticked.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.PowerSwitchWidget2;

public class PowerSwitchSetup extends BaseControl {

	/**
	 * Checkbox that gates the three bitmap fields below.
	 */
	private CheckableButton bitmapsEnabled;
	private EditText bitmapOn;
	private EditText bitmapOff;
	private EditText bitmapWait;
	/**
	 * Kept from bind so populate can call setControls with the same form.
	 */
	private FormBuilder form;

	public PowerSwitchSetup(Context context, DisplayScaler zoom, ProgressTask progress) {
		super(context, zoom, progress);
	}

	/**
	 * Defaults for a new switch: 60 by 60 scaled units, transparent, no padding, and button style
	 * on, so populate ticks the checkbox.
	 */
	private void canClose() {
		getWidget().setWidth(DisplayScaler.scaleValue(60));
		getWidget().setHeight(DisplayScaler.scaleValue(60));
		getWidget().setBgColor("transparent");
		getWidget().setButtonStyle(true);
		getWidget().setNoPadding(true);
	}

	@Override
	public  BaseControl createCopy(Context context,DisplayScaler zoom, ProgressTask progress) {
		return instantiate(context,zoom, progress);
	}

	/**
	 * Enables the three fields and sets their background from the checkbox state. Unticking also
	 * empties them, so onConfirm then stores empty paths. For example, unticking after choosing an
	 * On bitmap blanks that field.
	 */
	private void setControls(final FormBuilder form) {
		bitmapOn.setEnabled(bitmapsEnabled.isChecked());
		bitmapOff.setEnabled(bitmapsEnabled.isChecked());
		bitmapWait.setEnabled(bitmapsEnabled.isChecked());
		form.setFieldBackground(bitmapOn, bitmapsEnabled.isChecked());
		form.setFieldBackground(bitmapOff, bitmapsEnabled.isChecked());
		form.setFieldBackground(bitmapWait, bitmapsEnabled.isChecked());
		if(!bitmapsEnabled.isChecked()) {
			bitmapOn.setText("");
			bitmapOff.setText("");
			bitmapWait.setText("");
		}
	}

	@Override
	public void onConfirm() {
		// The checkbox state is stored as the widget's button style, and populate reads it back
		// the same way.
		getWidget().setButtonStyle(bitmapsEnabled.isChecked());
		getWidget().setBitmapOn(bitmapOn.getText().toString());
		getWidget().setBitmapOff(bitmapOff.getText().toString());
		// The Wait field is stored through setBitmapOut and read back with getBitmapOut.
		getWidget().setBitmapOut(bitmapWait.getText().toString());
		super.onConfirm();
		getWidget().refresh();
	}

	@Override
	public void bind(final FormBuilder form) {
		// Stored on every call, before the label-width check.
		this.form = form;
		if (form.getLabelWidth() == 0) {
			form.addLabel("Set Bitmaps");
			bitmapsEnabled = form.addCheckBox();
			// Clicking the checkbox reapplies setControls immediately.
			bitmapsEnabled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setControls(form);
				}
			});
			form.newRow();
			form.addLabel("Bitmap On");
			bitmapOn = form.addEditText(FormBuilder.FieldType.text);
			form.addImageButton().setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					PictureCategoryDialog dlg = new PictureCategoryDialog(
							getActivity(), 300, 60) {
						@Override
						public void onConfirm() {
							bitmapOn.setText(getSelectedFile());
							super.onConfirm();
						}
					};
					// These pickers open without a device store being set, unlike the image
					// setups.
					dlg.showDialog();
				}
			});
			form.newRow();
			form.addLabel("Bitmap Off");
			bitmapOff = form.addEditText(FormBuilder.FieldType.text);
			form.addImageButton().setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					PictureCategoryDialog dlg = new PictureCategoryDialog(
							getActivity(), 300, 60) {
						@Override
						public void onConfirm() {
							bitmapOff.setText(getSelectedFile());
							super.onConfirm();
						}
					};
					dlg.showDialog();
				}
			});
			form.newRow();
			form.addLabel("Bitmap Wait");
			bitmapWait = form.addEditText(FormBuilder.FieldType.text);
			form.addImageButton().setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					PictureCategoryDialog dlg = new PictureCategoryDialog(
							getActivity(), 300, 60) {
						@Override
						public void onConfirm() {
							bitmapWait.setText(getSelectedFile());
							super.onConfirm();
						}
					};
					dlg.showDialog();
				}
			});
			form.newRow();
		}
		super.bind(form);
	}

	@Override
	public void init(DisplayScaler zoom, ProgressTask progress) {
		// Sample switch: 90 by 90 dp, transparent, button style on, with the bundled power icon
		// set after attaching.
		getWidget().setBounds(0, 0, dp(90), dp(90));
		getWidget().setBgColor("transparent");
		getWidget().setButtonStyle(true);
		getWidget().attach(zoom, progress, this);
		getWidget().setImageResource(ch.cec.ircontrol.R.drawable.poweron);
	}

	@Override
	public void bind(DisplayScaler zoom, ProgressTask progress, AbstractWidget model) {
		// Only a PowerSwitchWidget2 is adopted and attached. Any other model goes to super.bind
		// alone.
		if (model instanceof PowerSwitchWidget2) {
			setWidget(model);
			getWidget().attach(zoom, progress, this);
		}
		super.bind(zoom, progress, model);
	}

	public  PowerSwitchSetup instantiate(Context context, DisplayScaler zoom, ProgressTask progress) {
		return new PowerSwitchSetup(context, zoom, progress);
	}

	@Override
	public void populate() {
		// This only ticks the box. When button style is off, the checkbox keeps whatever state it
		// had.
		if (getWidget().isButtonStyle()) {
			bitmapsEnabled.setChecked(true);
		}
		bitmapOn.setText(getWidget().getBitmapOn());
		bitmapOff.setText(getWidget().getBitmapOff());
		bitmapWait.setText(getWidget().getBitmapOut());
		// Runs after the fields are filled, so an unticked box clears the paths that were just
		// loaded.
		setControls(form);
		// super.populate runs last here, after this class's own fields are filled.
		super.populate();
	}

	@Override
	public boolean isInputValid() {
		// While the box is ticked, an empty On, Off or Wait field makes the input invalid before
		// the base checks run. When unticked, only the base checks count.
		if(bitmapsEnabled.isChecked()){
			if(bitmapOn.getText().length() == 0) {
				return false;
			}
			if(bitmapOff.getText().length() == 0) {
				return false;
			}
			if(bitmapWait.getText().length() == 0) {
				return false;
			}
		}
		return super.isInputValid();
	}

	@Override
	public AbstractWidget onOpen() {
		PowerSwitchWidget2 ret = new PowerSwitchWidget2();
		setWidget(ret);
		canClose();
		return ret;
	}

	@Override
	public String getControlTypeText() {
		return "Power Switch";
	}

	@Override
	public SizeMode[] getDimensionTypes() {
		return SizeMode.values();
	}

	@Override
	public int getEnableState() {
		// Like the image button mask, but without paddingFlag and colorFlag.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags |
		hAlignFlag | vAlignFlag | styleFlag | bgColorFlag | visibleFlag | enabledFlag | rotationFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public PowerSwitchWidget2 getWidget() {
		return (PowerSwitchWidget2) super.getWidget();
	}
}
