/*
 * Edits a BitmapWidget that shows a static picture, an optional dynamic picture and a stretch
 * setting. bind(FormBuilder) builds a picture field with a picture-category picker, a
 * dynamic-picture field with a dynamic-property picker, and a stretch checkbox. populate fills
 * these from the widget. onConfirm writes them back, then calls BaseControl and refreshes the
 * widget. init shows a sample image from a bundled drawable, onOpen creates a new widget 120 by
 * 120 scaled units in size, and bind with a model adopts an existing BitmapWidget.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertiesDialog;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BitmapWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ImageViewSetup extends BaseControl {

	private EditText picture;
	private EditText dynamicPicture;
	/**
	 * Checkbox mirrored to the widget's stretch flag.
	 */
	private CheckableButton stretch;

	public ImageViewSetup(Context context, DisplayScaler zoom, ProgressTask progress) {
		super(context, zoom, progress);
	}

	/**
	 * Default geometry for a newly opened widget: 120 by 120 scaled units, with no padding.
	 */
	private void canClose() {
		getWidget().setBounds(0, 0, DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120));
		getWidget().setNoPadding(true);
	}
	@Override
	public  BaseControl createCopy(Context context,DisplayScaler zoom, ProgressTask progress) {
		return instantiate(context,zoom, progress);
	}

	@Override
	public void onConfirm() {
		// An empty picture field is stored as an empty string, not as null as in the image button
		// setup.
		getWidget().setBitmap(picture.getText().toString());
		getWidget().setDynamicBitmap(dynamicPicture.getText().toString());
		getWidget().setStretch(stretch.isChecked());
		super.onConfirm();
		getWidget().refresh();
	}

	@Override
	public void bind(FormBuilder form) {
		if (form.getLabelWidth() == 0) {
			form.addLabel("Picture");
			picture = form.addTextInput("");
			ImageButton select = form.addImageButton();
			form.newRow();
			select.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					PictureCategoryDialog dlg = new PictureCategoryDialog(getActivity(), 300, 60) {
						@Override
						public void onConfirm() {
							// The selected file is written into the field before the dialog's own
							// confirm runs.
							picture.setText(getSelectedFile());
							super.onConfirm();
						}
					};
					dlg.setDeviceStore(getDeviceStore());
					dlg.showDialog();
				}

			});

			form.addLabel("Dynamic Picture");
			dynamicPicture = form.addTextInput("");
			form.addImageButton().setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					DynamicPropertiesDialog dlg = new DynamicPropertiesDialog() {
						@Override
						public void onClosed() {
							super.onClosed();
							DynamicProperty property = getSelected();
							dynamicPicture.setText(property.toUri());
						}
					};
					// The service and the preselected property are set after show(), as in the
					// image button setup.
					dlg.show();
					dlg.setService(getDeviceStore());
					// The current field text becomes the dialog's starting selection.
					DynamicProperty property = new DynamicProperty(dynamicPicture.getText().toString());
					dlg.setSelected(property);
				}
			});
			form.newRow();

			form.addLabel("Stretch");
			stretch = form.addCheckBox();
			form.newRow();
		}
		super.bind(form);
	}

	@Override
	public void init(DisplayScaler zoom, ProgressTask progress) {
		// Sample view: zero padding, 160 by 80 dp, transparent background. It is attached before
		// the bundled drawable is set.
		getWidget().setPadding(0, 0, 0, 0);
		getWidget().setBounds(0, 0, dp(160), dp(80));
		getWidget().setBgColor("transparent");
		getWidget().attach(zoom, progress, this);
		getWidget().setImageResource(ch.cec.ircontrol.R.drawable.sunset);
	}

	@Override
	public void bind(DisplayScaler zoom, ProgressTask progress, AbstractWidget model) {
		if (model instanceof BitmapWidget) {
			setWidget(model);
			getWidget().attach(zoom, progress, this);
			// A model with an empty bitmap source gets an empty bitmap path set before BaseControl
			// binds it.
			if (StringUtils.isEmpty(getWidget().getBitmapSource())) {
				getWidget().setBitmap("");
			}
		}
		super.bind(zoom, progress, model);
	}

	public  ImageViewSetup instantiate(Context context, DisplayScaler zoom,
			ProgressTask progress) {
		return new ImageViewSetup(context, zoom, progress);
	}

	@Override
	public void populate() {
		super.populate();
		// The marker "NONE" is shown as a blank field. Any other source text appears unchanged.
		picture.setText("NONE".equals(getWidget().getBitmapSource()) ? "" : getWidget().getBitmapSource());
		dynamicPicture.setText(getWidget().getDynamicBitmap());
		stretch.setChecked(getWidget().isStretch());
	}

	@Override
	public AbstractWidget onOpen() {
		BitmapWidget ret = new BitmapWidget();
		setWidget(ret);
		canClose();
		return ret;
	}

	@Override
	public String getControlTypeText() {
		return "Image View";
	}

	@Override
	public SizeMode[] getDimensionTypes() {
		return SizeMode.values();
	}

	@Override
	public int getEnableState() {
		// Same mask as the image button setup, but without colorFlag and enabledFlag.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | paddingFlag |
		hAlignFlag | vAlignFlag | styleFlag | bgColorFlag | visibleFlag | rotationFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public BitmapWidget getWidget() {
		return (BitmapWidget) super.getWidget();
	}
}
