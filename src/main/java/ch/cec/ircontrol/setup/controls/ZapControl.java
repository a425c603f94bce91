/*
 * Provides the setup-editor control for a TV zap widget that targets a single device.
 * bind(FormBuilder) adds a device field with a picker dialog, populate copies the widget's text
 * into it, and onConfirm stores it back and refreshes the widget. init builds the palette or
 * drag-copy view, and bind(DisplayScaler, …) wraps an existing widget with the same default
 * layout, title and grey background.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ZapControlWidget;

public class ZapControl extends BaseControl {

	private TextView titleView;
	private EditText deviceField;

	public ZapControl(Context context, DisplayScaler gc, ProgressTask buildCtx) {
		super(context, gc, buildCtx);
	}

	/**
	 * Used only by onOpen: it sets no padding and 150×100 dp default bounds on the new model.
	 */
	private void canClose() {
		ZapControlWidget model = getWidget();
		model.setNoPadding(true);
		model.setBounds(0, 0, dp(150), dp(100));
	}

	private void addTitleView() {
		titleView = new TextView(getContext());
		titleView.setText("TV Zap Control");
		titleView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(10), dp(10), 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		titleView.setLayoutParams(params);
		addView(titleView);
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler gc, ProgressTask buildCtx) {
		return new ZapControl(context, gc, buildCtx);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();

		ZapControlWidget model = getWidget();
		// The device field's text becomes the widget's text, which is the gateway ID picked in the
		// dialog.
		model.setText(deviceField.getText().toString());
		model.refresh();
	}

	@Override
	public void bind(FormBuilder form) {
		// Only label-width page 0 adds the device row, while super.bind runs for every page.
		int y = form.getLabelWidth();
		if (y == 0) {
			form.addLabel("Device");
			deviceField = form.addTextInput("");
			form.setFieldBackground(deviceField, true);
			ImageButton addDevice = form.addImageButton();
			form.newRow();
			addDevice.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					Activity activity = IRControlApplication.getCurrentActivity();
					DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)){
						
						@Override
						public void onConfirm() {
							super.onConfirm();
							Device2 dev = getSelectedDevice();

							// getGatewayId gives the chosen device's own ID, which the widget targets.
							deviceField.setText(dev.getGatewayId());
						}
					};
					// The dialog reads devices from this control's device store and is filtered to
					// Device2 types.
					dialog.setDeviceStore(getDeviceStore());
					dialog.showDialog();
					@SuppressWarnings("unchecked")
					Class<Device2>[] clazz = new Class[] { Device2.class };
					dialog.loadDevices(clazz, 1);
				}
			});
		}
		super.bind(form);
	}

	@Override
	public void init(DisplayScaler gc, ProgressTask buildCtx) {
		ZapControlWidget model = getWidget();
		model.setNoPadding(true);
		// Default bounds apply only to a copy-on-drag instance; otherwise the widget keeps its
		// existing bounds.
		if (isCopyOnDrag()) {
    		model.setBounds(0, 0, dp(150), dp(100));
		}
		model.createDefaultLayout(gc, buildCtx, this);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addTitleView();
	}


	@Override
	public void bind(DisplayScaler gc, ProgressTask buildCtx, AbstractWidget model) {
		super.bind(gc, buildCtx, model);
		// The widget is replaced before the layout is built, so createDefaultLayout builds on the
		// bound model.
		setWidget(model);
		getWidget().createDefaultLayout(gc, buildCtx, this);
		addTitleView();
		applyLayout(model);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
	}

	@Override
	public void populate() {
		super.populate();
		deviceField.setText(getWidget().getText());
	}

	@Override
	public boolean isInputValid() {
		// An empty device is rejected before the base checks run.
		if (deviceField.getText().length() == 0) return false;
		return super.isInputValid();
	}
	
	@Override
	public AbstractWidget onOpen() {
		ZapControlWidget model = new ZapControlWidget();
		setWidget(model);
		canClose();
		return model;
	}
	
	@Override
	public String getControlTypeText() {
		return "TV Zap Control";
	}
	
	@Override
	public int getEnableState() {
		// Combines the same flag set as the channel list control: position, size, alignment and
		// visibility, with no color flags.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | hAlignFlag | vAlignFlag | visibleFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}
	
	@Override
	public ZapControlWidget getWidget() {
		return (ZapControlWidget) super.getWidget();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// titleView is set only by addTitleView, which init and bind both call, so it is null
		// before either runs.
		titleView.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}
	
	@Override
    public boolean canDrag() {
    	return false;
    }
}
