/*
 * Provides the setup-editor control for a TV channel list widget. onOpen makes a fresh
 * TvListWidget, gives it default bounds and adds a title and a nested setup for the list's entry
 * button. init handles the grey palette instance, and bind(DisplayScaler, …) wraps an existing
 * widget. bind(FormBuilder) builds the device, columns, spacing and sort fields, and populate
 * fills them from the widget. onConfirm writes them back once isInputValid accepts them. Spacing
 * is not stored directly: it is the difference between the composite's size and the entry button's
 * size.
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
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.ControlSetupPage;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.TvListWidget;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class ChannelListControl extends BaseControl {

	private TextView titleView;
	private EditText deviceField;
	private EditText columnsField;
	private EditText spacingField;
	private CheckableButton sortCheckBox;
	/**
	 * Nested setup control for the widget's entry button, made in addChannelList; it stays unset
	 * when the widget has no entry button.
	 */
	private ImageButtonSetup channelList;
	/**
	 * Becomes true once the Edit button has opened the nested setup page, and onConfirm forwards
	 * confirmation to channelList only then.
	 */
	private boolean listOpened = false;

	public ChannelListControl(Context context, DisplayScaler gc, ProgressTask buildCtx) {
		super(context, gc, buildCtx);
	}

	/**
	 * Used only by onOpen: it prepares a new model with no padding and 150×100 dp bounds, then
	 * adds the title and the nested button setup.
	 */
	private void canClose() {
		TvListWidget model = getWidget();
		model.setNoPadding(true);
		model.setBounds(0, 0, dp(150), dp(100));
		addTitleView();

		addChannelList();
	}

	private void addTitleView() {
		titleView = new TextView(getContext());
		titleView.setText("TV Channel List");
		titleView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(10), dp(10), 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		titleView.setLayoutParams(params);
		addView(titleView);
	}

	private void addChannelList() {
		ImageButtonWidget listButton = getWidget().getEntryButton();
		if (listButton == null) {
			return;
		}
		// The nested control is bound to the widget's own entry button, so its edits change that
		// button directly.
		channelList = new ImageButtonSetup(getContext(), getGC(), getBuildCtx());
		channelList.bind(getGC(), getBuildCtx(), listButton);
		// The nested form lives in a detached RelativeLayout that is never added to this view; it
		// exists so channelList has fields for its onConfirm to read.
		FormBuilder form = new FormBuilder(new RelativeLayout(getContext()), 9);
		channelList.bind(form);

		// bind the button setup a second time with the narrow label width
		form.setLabelWidth(1);
		channelList.bind(form);
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler gc, ProgressTask buildCtx) {
		return new ChannelListControl(context, gc, buildCtx);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();

		if (listOpened) {
			channelList.onConfirm();
		}

		// The device field holds the gateway ID set by the device dialog, and it is stored as the
		// widget's text.
		getWidget().setText(deviceField.getText().toString());
		// isInputValid() has already checked that the field is a positive number; parseInt would throw on
		// empty or non-numeric text.
		getWidget().setColumns(Integer.parseInt(columnsField.getText().toString()));
		getWidget().setSorted(sortCheckBox.isChecked());

		// The composite cell becomes the entry button's size plus spacing on both axes; for
		// example, a 100×40 button with spacing 10 gives a 110×50 cell.
		CompositeWidget cw = getWidget().getComposite();
		ImageButtonWidget listButton = getWidget().getEntryButton();
		if (listButton != null) {
			int spacing = Integer.parseInt(spacingField.getText().toString());
			cw.setWidth(listButton.getWidth() + spacing);
			cw.setHeight(listButton.getHeight() + spacing);
		}

		getWidget().refresh();
	}

	@Override
	public void bind(FormBuilder form) {
		// The label width acts as a page selector: only width 0 adds this control's rows, while
		// super.bind runs for every page.
		int y = form.getLabelWidth();
		if (y == 0) {
			form.addLabel("Device");
			deviceField = form.addTextInput("");
			form.setFieldBackground(deviceField, true);
			ImageButton browse = form.addImageButton();
			form.newRow();
			browse.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					Activity activity = IRControlApplication.getCurrentActivity();
					DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {

						@Override
						public void onConfirm() {
							super.onConfirm();
							Device2 dev = getSelectedDevice();
							deviceField.setText(dev.getGatewayId());
						}
					};
					dialog.setDeviceStore(getDeviceStore());
					dialog.showDialog();
					// Java cannot create a generic array directly, so a raw Class[] is cast, and
					// the warning is suppressed.
					@SuppressWarnings("unchecked")
					Class<Device2>[] clazz = new Class[] { Device2.class };
					dialog.loadDevices(clazz, 1);
				}
			});

			form.addLabel("Columns count");
			columnsField = form.addEditText(FormBuilder.FieldType.number);
			form.setFieldBackground(columnsField, true);
			form.newRow();

			form.addLabel("Spacing");
			spacingField = form.addEditText(FormBuilder.FieldType.number);
			form.setFieldBackground(spacingField, true);
			form.newRow();

			form.addLabel("Alphabetical sort");
			sortCheckBox = form.addCheckBox();
			form.newRow();

			form.addLabel("Channel Button");
			ShiftButton button = new ShiftButton(form.getContainer().getContext());
			button.setBackgroundResource(R.drawable.setupbutton);
			button.setShiftedText("Edit", 16);
			button.setLayoutParams(form.createLayoutParams(0, 0));
			button.getLayoutParams().width = DisplayScaler.scaleValue(120);
			form.getContainer().addView(button);
			form.newRow();
			button.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					// The page's save and delete callbacks do nothing, so the nested button's
					// edits take effect only through channelList.onConfirm when this control is
					// confirmed.
					ControlSetupPage setup = new ControlSetupPage() {
						@Override public void onSave(BaseControl control) {
						}

						@Override public void onDelete(BaseControl control) {
						}

						@Override public void onControlChanged(BaseControl control) {
							super.onControlChanged(control);
						}
					};
					setup.showDialog(getActivity(), channelList);
					// The delete button is hidden so the nested entry button cannot be removed
					// from the list.
					setup.getDeleteButton().setVisibility(View.INVISIBLE);
					listOpened = true;
				}
			});
		}
		super.bind(form);
	}

	@Override
	public void init(DisplayScaler gc, ProgressTask buildCtx) {
		// Sets up the palette instance: a no-padding 150×100 dp model with a shift layout, a grey
		// background, the title and the nested button setup.
		TvListWidget model = getWidget();
		model.setNoPadding(true);
		model.setBounds(0, 0, dp(150), dp(100));

		model.buildShiftLayout(gc, buildCtx, this);
		setBackgroundColor(Color.parseColor("#c0c0c0"));

		addTitleView();
		addChannelList();
	}

	@Override
	public void bind(DisplayScaler gc, ProgressTask buildCtx, AbstractWidget model) {
		super.bind(gc, buildCtx, model);
		setWidget(model);
		getWidget().buildShiftLayout(gc, buildCtx, this);
		((TvListWidget) model).getEntryButton().setVisible(false);
		addTitleView();
		applyLayout(model);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addChannelList();
	}

	@Override
	public void populate() {
		super.populate();
		CompositeWidget cw = getWidget().getComposite();
		ImageButtonWidget bw = getWidget().getEntryButton();
		deviceField.setText(getWidget().getText());
		columnsField.setText(Integer.toString(getWidget().getColumns()));
		if (cw != null && bw != null) {
			// Spacing is read back only from the width difference; the height is not checked. A
			// negative result shows 10 instead; for example, a 90-wide cell with a 100-wide button
			// gives -10, which is displayed as 10.
			int spacing = cw.getWidth() - bw.getWidth();
			if (spacing < 0) spacing = 10;
			spacingField.setText(Integer.toString(spacing));
		}
		sortCheckBox.setChecked(getWidget().isSorted());
	}

	@Override
	public boolean isInputValid() {
		if (deviceField.getText().length() == 0) return false;
		if (columnsField.getText().length() == 0) return false;
		if (Integer.parseInt(columnsField.getText().toString()) <= 0) return false;
		if (spacingField.getText().length() == 0) return false;
		// A spacing of 0 is rejected, even though populate can display 0.
		if (Integer.parseInt(spacingField.getText().toString()) <= 0) return false;
		return true;
	}

	@Override
	public AbstractWidget onOpen() {
		TvListWidget model = new TvListWidget();
		setWidget(model);
		canClose();
		return model;
	}

	@Override
	public String getControlTypeText() {
		return "TV Channel List";
	}

	@Override
	public int getEnableState() {
		// Combines the base flags for the properties this control lets the user edit: position,
		// size, alignment and visibility, with no color flags.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | hAlignFlag | vAlignFlag | visibleFlag;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public TvListWidget getWidget() {
		return  (TvListWidget) super.getWidget();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// addTitleView must have run before this, or titleView is null.
		titleView.setTextColor(enabled ? Color.BLACK : Color.GRAY);
		
	}
	
	@Override
    public boolean canDrag() {
    	return false;
    }
}
