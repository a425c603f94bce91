/*
 * Edits a NavigatorPad widget whose only type-specific setting is an Apple TV device id. The id
 * field can be typed in, or filled from a device list dialog limited to AppleTvDevice entries,
 * which writes in the selected device's gateway id. populate reads the id from the pad, and
 * onConfirm stores it after BaseControl's own handling. init and bind with a model both attach the
 * pad through attachShiftLayout, give this view a grey background and add a "Navigator Pad" title
 * label, whose text colour follows setEnabled.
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
import ch.cec.ircontrol.apple.AppleTvDevice;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.NavigatorPad;

public class NavigatorPadSetup extends BaseControl {

    /**
     * Holds the Apple TV gateway id that is stored on the pad as its device.
     */
    private EditText appleTvId;
    /**
     * Title label, null until canClose creates it.
     */
    private TextView titleLabel;

    public NavigatorPadSetup(Context context, DisplayScaler zoom, ProgressTask progress) {
        super(context, zoom, progress);
    }

    /**
     * Adds a black title label 10 dp from the top-left corner. With COMPLEX_UNIT_PX, the value
     * scaled from 18 by DisplayScaler is used as raw pixels.
     */
    private void canClose() {
        titleLabel = new TextView(getContext());
        titleLabel.setText("Navigator Pad");
        titleLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(10), dp(10), 0, 0);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        titleLabel.setLayoutParams(lp);
        addView(titleLabel);
    }

    /**
     * Default geometry for a new pad: 150 by 100 dp, with no padding.
     */
    private void initDefaults() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, dp(150), dp(100));
    }

    @Override
    public BaseControl createCopy(Context context,DisplayScaler zoom, ProgressTask progress) {
        return new NavigatorPadSetup(context, zoom, progress);
    }

    @Override
    public void onConfirm() {
        // BaseControl's confirm runs before the device id is stored. The refresh comes last, so
        // the pad redraws with both.
        super.onConfirm();
        ((NavigatorPad)getWidget()).setDevice(appleTvId.getText().toString());
        getModel().refresh();
    }

    @Override
    public void bind(FormBuilder builder) {
        if (builder.getLabelWidth() == 0) {
            builder.addLabel("Apple TV");
            appleTvId = builder.addEditText(FormBuilder.FieldType.id);
            ImageButton show = builder.addImageButton();
            show.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The dialog's parent is the application's current activity, not
                    // getActivity().
                    Activity activity = IRControlApplication.getCurrentActivity();
                    DeviceListDialog dlg = new DeviceListDialog(
                            activity,
                            DisplayScaler.scaleValue(500),
                            DisplayScaler.scaleValue(200)) {
                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            Device2 d = getSelectedDevice();
                            // The field receives the gateway id of the chosen device.
                            appleTvId.setText(d.getGatewayId());
                        }
                    };
                    // Only AppleTvDevice entries are listed.
                    dlg.loadDevices(new Class[]{AppleTvDevice.class});
                    dlg.showDialog();
                }
            });
            builder.newRow();
        }
        super.bind(builder);
    }

    @Override
    public void init(DisplayScaler zoom, ProgressTask progress) {
        getWidget().setNoPadding(true);
        // Bounds are reset to 150 by 100 dp only when isCopyOnDrag() is true. Otherwise the widget
        // keeps the bounds it already has.
        if (isCopyOnDrag()) {
            getWidget().setBounds(0, 0, dp(150), dp(100));
        }
        // The pad is attached through attachShiftLayout rather than attach, unlike in the other
        // setups.
        getModel().attachShiftLayout(zoom, progress, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        canClose();
    }

    @Override
    public void bind(DisplayScaler zoom, ProgressTask progress, AbstractWidget model) {
        // Here super.bind runs first. A NavigatorPad model is then adopted, attached, given the
        // grey background and labelled.
        super.bind(zoom, progress, model);
        if (model instanceof NavigatorPad) {
            setWidget(model);
            getModel().attachShiftLayout(zoom, progress, this);
            setBackgroundColor(Color.parseColor("#c0c0c0"));
            canClose();
        }
    }

    @Override
    public void populate() {
        super.populate();
        NavigatorPad pad = (NavigatorPad) getWidget();
        // Shows the device id stored on the pad.
        appleTvId.setText(pad.getDevice());
    }

    @Override
    public AbstractWidget onOpen() {
        NavigatorPad np = new NavigatorPad();
        setWidget(np);
        initDefaults();
        return np;
    }

    @Override
    public String getControlTypeText() {
        return "Navigator Pad";
    }

    @Override
    public int getEnableState() {
        // No padding, style or enabled flags. Width and height use the singular widthFlag and
        // heightFlag.
        return xFlag | yFlag | rightFlag | bottomFlag | widthFlag | heightFlag
                | hAlignFlag | vAlignFlag  | bgColorFlag | visibleFlag | rotationFlag;
    }

    @Override
    public NavigatorPad getModel() {
        return (NavigatorPad) getWidget();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The title is grey when disabled and black when enabled. titleLabel must already exist,
        // so canClose has to have run first.
        titleLabel.setTextColor(enabled ? Color.BLACK : Color.GRAY);
    }
}
