/*
 * Edits an ImageButtonWidget: its picture, dynamic picture, caption, dynamic caption, font size,
 * image size and padding, and where the picture sits. bind(FormBuilder) builds the input fields
 * and wires picker dialogs that write their choice straight into those fields. populate copies
 * widget values into the fields. onConfirm copies the field values back, then runs BaseControl's
 * own handling and refreshes the widget. init prepares a sample button, onOpen creates a fresh
 * widget with default bounds, and bind with a model adopts an existing ImageButtonWidget. The
 * fields exist only once bind(FormBuilder) has built them, so populate and onConfirm depend on it
 * having run first.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.AnchorSide;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertiesDialog;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;

public class ImageButtonSetup extends BaseControl {

	/**
	 * Form inputs, null until bind(FormBuilder) creates them. Each maps to one widget property in
	 * populate and onConfirm.
	 */
	private EditText picture;
	private EditText dynamicPicture;
	private EditText dynamicText;
	private EditText text;
	private EditText fontSize;
	private EditText imageHeight;
	private EditText imageWidth;
	private EditText imagePadding;
	/**
	 * Slider filled with the AnchorSide values. Its selection is translated to and from the
	 * widget's bitmap position string.
	 */
	private ComboBox position;

	public ImageButtonSetup(Context context, DisplayScaler zoom,
			ProgressTask progress) {
		super(context, zoom, progress);
	}

	/**
	 * Default geometry for a newly opened widget: a 120 by 120 box scaled through DisplayScaler,
	 * with padding switched off.
	 */
	private void canClose() {
		getWidget().setBounds(0, 0, DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120));
		getWidget().setNoPadding(true);
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler zoom,
			ProgressTask progress) {
		// Returns a new setup control through instantiate. No widget or field values are carried
		// over here.
		return instantiate(context, zoom, progress);
	}

	@Override
	public void onConfirm() {
		// An empty picture field clears the bitmap with null rather than storing an empty path.
		if(picture.getText().length() > 0) {
			getWidget().setBitmap(picture.getText().toString());
		} else {
			getWidget().setBitmap(null);
		}
		getWidget().setDynamicBitmap(dynamicPicture.getText().toString());
		getWidget().setText(text.getText().toString());
		if(fontSize.getText().length() > 0) {
			getWidget().setTextSize(Integer.parseInt(fontSize.getText().toString()));
		} else {
			// A blank font size falls back to 14.
			getWidget().setTextSize(14);
		}
		getWidget().setDynamicText(dynamicText.getText().toString());
		// Empty size and padding fields are stored as 0, which populate treats as unset and leaves
		// the field blank.
		if(imageHeight.getText().length() > 0) {
			getWidget().setImageHeight(Integer.parseInt(imageHeight.getText().toString()));
		} else {
			getWidget().setImageHeight(0);
		}
		if(imageWidth.getText().length() > 0) {
			getWidget().setImageWidth(Integer.parseInt(imageWidth.getText().toString()));
		} else {
			getWidget().setImageWidth(0);
		}
		if(imagePadding.getText().length() > 0) {
			getWidget().setImagePadding(Integer.parseInt(imagePadding.getText().toString()));
		} else {
			getWidget().setImagePadding(0);
		}
		// Maps the selected AnchorSide to the stored string. Left and any other selection,
		// including none, become "left". For example, choosing AnchorSide.bottom stores "bottom",
		// which populate turns back into AnchorSide.bottom.
		if(AnchorSide.top.equals(position.getSelectedItem())) {
			getWidget().setBitmapPosition("top");
		} else if(AnchorSide.right.equals(position.getSelectedItem())) {
			getWidget().setBitmapPosition("right");
		} else if(AnchorSide.bottom.equals(position.getSelectedItem())) {
			getWidget().setBitmapPosition("bottom");
		} else if(AnchorSide.background.equals(position.getSelectedItem())) {
			getWidget().setBitmapPosition("background");			
		} else {
			getWidget().setBitmapPosition("left");			
		}
		super.onConfirm();
		// The refresh runs last, after both this class's values and BaseControl's values have been
		// applied.
		getWidget().refresh();
	}

	@Override
	public void bind(FormBuilder form) {
		// The type-specific rows are added only while the form's label width is 0. super.bind runs
		// in both cases.
		if (form.getLabelWidth() == 0) {
			form.addLabel("Picture");
			picture = form.addTextInput("");
			ImageButton select = form.addImageButton();
			form.newRow();
			select.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					PictureCategoryDialog dlg = new PictureCategoryDialog(
							getActivity(), 300, 60) {
						@Override
						public void onConfirm() {
							// The chosen file is written before super.onConfirm so it is read while
							// the dialog is still open.
							picture.setText(getSelectedFile());
							super.onConfirm();
						}
					};
					// The dialog receives the device store before it is shown.
					dlg.setDeviceStore(getDeviceStore());
					dlg.showDialog();
				}
			});
			
			form.addLabel("Text");
			text = form.addTextInput("");
			form.newRow();
			
			form.addLabel("Dynamic Picture");
			dynamicPicture = form.addTextInput("");
			form.addImageButton().setOnClickListener(
					new DebouncedClickListener() {
						@Override
						public void onSingleClick(View v) {
							// When the dialog closes, the chosen property's URI replaces the field
							// text.
							DynamicPropertiesDialog dlg = new DynamicPropertiesDialog() {
								@Override
								public void onClosed() {
									super.onClosed();
									DynamicProperty property = getSelected();
									dynamicPicture.setText(property.toUri());
								}
							};

							dlg.show();
							dlg.setService(getDeviceStore());
							// The field's current text is parsed into a DynamicProperty and
							// preselected, so the dialog starts from the existing value.
							DynamicProperty property = new DynamicProperty(
									dynamicPicture.getText().toString());
							dlg.setSelected(property);
						}
					});			
			form.newRow();			
			form.addLabel("Dynamic Text");
			dynamicText = form.addTextInput("");
			form.addImageButton().setOnClickListener(
					new DebouncedClickListener() {
						@Override
						public void onSingleClick(View v) {
							DynamicPropertiesDialog dlg = new DynamicPropertiesDialog() {
								@Override
								public void onClosed() {
									super.onClosed();
									DynamicProperty property = getSelected();
									dynamicText.setText(property.toUri());
								}
							};
							// As with the dynamic picture chooser, the service is set after show().
							dlg.show();
							dlg.setService(getDeviceStore());
							DynamicProperty property = new DynamicProperty(
									dynamicText.getText().toString());
							dlg.setSelected(property);
						}
					});					
			form.newRow();
			form.addLabel("Font size");
			// Number-type input, read back in onConfirm with Integer.parseInt.
			fontSize = form.addEditText(FormBuilder.FieldType.number);
			form.newRow();
			
			// Narrower columns so height and width fit on one row; restored afterwards
			int[] ww = form.getColumnWidths();
			form.setColumnWidths(new int[] {DisplayScaler.scaleValue(155), DisplayScaler.scaleValue(110),
					DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(110)});
			
			form.addLabel("Image height");
			imageHeight = form.addEditText(FormBuilder.FieldType.number);
			form.addLabel("Image width");
			imageWidth = form.addEditText(FormBuilder.FieldType.number);
			form.newRow();
			// Restores the saved widths so the rows below use the form's earlier column layout.
			form.setColumnWidths(ww);
						
			form.addLabel("Image padding");
			imagePadding = form.addEditText(FormBuilder.FieldType.number);
			form.newRow();
			
			form.addLabel("Image position");
			position = form.addSlider();
			// Every AnchorSide constant is offered as a position.
			position.setInput(AnchorSide.values());
			form.newRow();
		}
		super.bind(form);
	}

	@Override
	public void init(DisplayScaler zoom, ProgressTask progress) {
		// Builds the sample button: 190 by 90 dp bounds, a 60 by 60 dp image with 10 dp padding,
		// silver style, the control type text as caption and a bundled icon. It is then attached
		// to this view.
		getWidget().setNoPadding(true);
		getWidget().setBounds(0, 0, dp(190), dp(90));
		getWidget().setImageWidth(dp(60));
		getWidget().setImageHeight(dp(60));
		getWidget().setImagePadding(dp(10));
		getWidget().setStyle("silver");
		getWidget().setText(getControlTypeText());
		getWidget().setBitmap("pic/preferences-icon.png");
		// Size 9 is converted through DisplayScaler and truncated to an int.
		int textSize = (int) DisplayScaler.toScaledFloat(9);
		getWidget().setTextSize(textSize);
		getWidget().attach(getGC(), getBuildCtx(), this);
	}

	@Override
	public void bind(DisplayScaler zoom, ProgressTask progress,
			AbstractWidget model) {
		// Only an ImageButtonWidget is adopted and attached here. Any other model is passed on to
		// super.bind alone.
		if (model instanceof ImageButtonWidget) {
			setWidget(model);
			getWidget().attach(zoom, progress, this);
		}
		super.bind(zoom, progress, model);
	}

	public  ImageButtonSetup instantiate(Context context,
			DisplayScaler zoom, ProgressTask progress) {
		return new ImageButtonSetup(context, zoom, progress);
	}

	@Override
	public void populate() {
		super.populate();
		picture.setText(getWidget().getBitmap());
		dynamicPicture.setText(getWidget().getDynamicBitmap());
		text.setText(getWidget().getText());
		dynamicText.setText(getWidget().getDynamicText());
		// Unlike the image size fields, the font size is shown whatever its value, including 0.
		fontSize.setText(Integer.toString(getWidget().getTextSize()));
		// A value of 0 means unset, so the field is left blank instead of showing "0".
		if(getWidget().getImageHeight() != 0) {
			imageHeight.setText(Integer.toString(getWidget().getImageHeight()));
		} else {
			imageHeight.setText("");
		}
		if(getWidget().getImageWidth() != 0) {
			imageWidth.setText(Integer.toString(getWidget().getImageWidth()));
		} else {
			imageWidth.setText("");
		}
		if(getWidget().getImagePadding() != 0) {
			imagePadding.setText(Integer.toString(getWidget().getImagePadding()));
		} else {
			imagePadding.setText("");
		}
		// Inverse of the mapping in onConfirm. A null or unknown position string selects left.
		if("top".equals(getWidget().getBitmapPosition())) {
			position.setSelectedItem(AnchorSide.top);
		} else if("right".equals(getWidget().getBitmapPosition())) {
			position.setSelectedItem(AnchorSide.right);
		} else if("bottom".equals(getWidget().getBitmapPosition())) {
			position.setSelectedItem(AnchorSide.bottom);
		} else if("background".equals(getWidget().getBitmapPosition())) {
			position.setSelectedItem(AnchorSide.background);
		} else {
			position.setSelectedItem(AnchorSide.left);
		}
	}

	@Override
	public boolean isInputValid() {
		// Adds no checks of its own.
		return super.isInputValid();
	}

	@Override
	public AbstractWidget onOpen() {
		// Creates the widget this control edits and applies the canClose geometry before handing
		// it back to the caller.
		ImageButtonWidget btn = new ImageButtonWidget();
		setWidget(btn);
		canClose();
		return btn;
	}

	@Override
	public String getControlTypeText() {
		return "Image Button";
	}

	@Override
	public SizeMode[] getDimensionTypes() {
		return SizeMode.values();
	}

	@Override
	public int getEnableState() {
		// Flag constants joined with bitwise OR into the single enable-state mask returned to
		// BaseControl.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags
				| heightFlags | paddingFlag | hAlignFlag | vAlignFlag
				| styleFlag | bgColorFlag | colorFlag | visibleFlag
				| enabledFlag | rotationFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public ImageButtonWidget getWidget() {
		// Narrows the base widget type. The cast throws ClassCastException if a widget of another
		// type has been set.
		return (ImageButtonWidget) super.getWidget();
	}

	@Override
	public void onCopied() {
		// The copy starts without caption, bitmap, image size or padding. The sizes and padding
		// become 0, which populate shows as blank fields.
		getWidget().setText("");
		getWidget().setImageWidth(0);
		getWidget().setImageHeight(0);
		getWidget().setImagePadding(0);
		getWidget().clearBitmap();
		getWidget().setBitmap(null);
	}

}
