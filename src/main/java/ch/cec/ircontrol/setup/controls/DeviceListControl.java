/*
 * Setup control for a device list widget. It builds form fields for a Bluesound system id, a Hue
 * gateway id and three colours, fills them from the widget in populate, and writes them back in
 * onConfirm before refreshing the widget. The form-building bind must run before populate,
 * onConfirm or isInputValid, because those use the field references it assigns. The other bind
 * stores the widget and then calls init, which casts it to DeviceListWidget, so the widget has to
 * be set first. The two id fields exclude each other through text watchers, and validation
 * requires at least one of them.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class DeviceListControl extends BaseControl {

    private TextView label;
    private EditText bluesoundHost;
    private EditText hueGatewayHost;
    private EditText titleColorField;
    private EditText titleBgColorField;
    private EditText highlightBgColorField;

    @Override
    public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask task) {
        return new DeviceListControl(context, scaler, task);
    }

    public DeviceListControl(Context context, DisplayScaler scaler, ProgressTask task)
    {
        super(context, scaler, task);
    }

    private void canClose()
    {
        // Builds the "Device List" caption: black text, 10 dp from the top left, 18 scaled units
        // in size, added as a child of this control; setEnabled later recolours it.
        label = new TextView(getContext());
        label.setText("Device List");
        label.setTextColor(0xff000000);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(10), dp(10), 0, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        label.setLayoutParams(lp);

        this.addView(label);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Empty fields are stored as empty strings, not null, so a model that held a null system
        // id comes back as "" after populate followed by onConfirm.
        getModel().setSystemId(bluesoundHost.getText().toString());
        getModel().setHueGatewayId(hueGatewayHost.getText().toString());
        getModel().setTitleBgColor(titleBgColorField.getText().toString());
        getModel().setTitleColor(titleColorField.getText().toString());
        getModel().setHighlightColor(highlightBgColorField.getText().toString());
        // The refresh runs only after all five values have been written, so the widget redraws
        // with the complete new state.
        getWidget().refresh();
    }

    @Override
    public void bind(final FormBuilder form) {
        // The form fields are added only when the label width is 0. If they are skipped, the field
        // references stay null, and onConfirm, populate and isInputValid would then throw.
        if (form.getLabelWidth() == 0) {
            form.addLabel("Bluesound system");
            bluesoundHost = form.addTextInput("");
            ImageButton ibBluesound = form.addImageButton();
            form.newRow();
            this.bluesoundHost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A non-empty Bluesound id disables the Hue field, and clearing it enables the
                    // field again. Because populate calls setText, a model that already has a
                    // system id opens with the Hue field disabled.
                    hueGatewayHost.setEnabled(bluesoundHost.length() > 0 ? false : true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            ibBluesound.setOnClickListener(new DebouncedClickListener(){
                 @Override
                 public void onSingleClick(View v) {
                     Activity activity = IRControlApplication.getCurrentActivity();
                     ValuePickerDialog valuePicker = new ValuePickerDialog(activity, "Select Bluesound System", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(250)){
                         @Override
                         public void onConfirm() {
                             super.onConfirm();
                             // The chosen item is cast to Gateway and its id written into the
                             // field, which in turn fires the watcher above.
                             Gateway gateway = (Gateway) this.getSelectedValue();
                             bluesoundHost.setText(gateway.getGatewayId());
                         }
                     };
                     valuePicker.showDialog();
                     // The list holds the gateways the ControlRegistry has of class
                     // BluesoundSystem; the dialog is shown first and filled afterwards.
                     valuePicker.addItems(ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class));
                 }
            });
            form.addLabel("Philips Hue Gateway");
            hueGatewayHost = form.addTextInput("");
            ImageButton ibHueGateway = form.addImageButton();
            form.newRow();
            this.hueGatewayHost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The mirror of the Bluesound watcher: text in the Hue field disables the
                    // Bluesound field.
                    bluesoundHost.setEnabled(hueGatewayHost.getText().length() > 0 ? false : true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            ibHueGateway.setOnClickListener(new DebouncedClickListener(){
                @Override
                public void onSingleClick(View v) {
                    Activity activity = IRControlApplication.getCurrentActivity();
                    ValuePickerDialog valuePicker = new ValuePickerDialog(activity, "Select Hue Gateway", DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(250)){
                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            Gateway gateway = (Gateway) this.getSelectedValue();
                            hueGatewayHost.setText(gateway.getGatewayId());
                        }
                    };
                    valuePicker.showDialog();
                    // Same picker as above, filled with registered HueGateway instances.
                    valuePicker.addItems(ControlRegistry.getInstance().getGatewaysByClass(HueGateway.class));
                }
            });
            form.addLabel("Title BG Color");
            titleBgColorField = form.addEditText(FormBuilder.FieldType.text);
            form.addImageButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120)){
                        @Override
                        public void onConfirm() {
                            // Writes the picked colour as text; this override does not call super,
                            // unlike the gateway pickers.
                            titleBgColorField.setText(getSelectedColor());
                        }
                    };
                    // The picker opens with the field's current text as its starting colour.
                    dialog.showAsDialog(titleBgColorField.getText().toString());

                }
            });
            form.newRow();
            form.addLabel("Title Color");
            titleColorField = form.addEditText(FormBuilder.FieldType.text);
            form.addImageButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120)){
                        @Override
                        public void onConfirm() {
                            titleColorField.setText(getSelectedColor());
                        }
                    };
                    dialog.showAsDialog(titleColorField.getText().toString());

                }
            });
            form.newRow();
            form.addLabel("Highlight BG Color");
            highlightBgColorField = form.addEditText(FormBuilder.FieldType.text);
            form.addImageButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120)){
                        @Override
                        public void onConfirm() {
                            highlightBgColorField.setText(getSelectedColor());
                        }
                    };
                    dialog.showAsDialog(highlightBgColorField.getText().toString());

                }
            });
            form.newRow();

        }
        super.bind(form);
    }

    @Override
    public void init(DisplayScaler scaler, ProgressTask task) {
        // Casts the widget, so setWidget must have run before this, as the three-argument bind
        // ensures.
        DeviceListWidget control = (DeviceListWidget)this.getWidget();
        control.createContentView(scaler, task, this);
        // A control that copies on drag but does not move gets fixed bounds of 150 by 100 dp at
        // the origin.
        if (this.isCopyOnDrag() && !this.isMoveOnDrag()) {
            control.setBounds(0, 0, dp(150), dp(100));
        }
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        control.setNoPadding(true);

        // Adds the caption last, so it is a later child than anything added before it in this
        // method.
        this.canClose();
    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask task, AbstractWidget control) {
        // Order matters: setWidget must come before init, which reads the widget back.
        super.bind(scaler, task, control);
        this.setWidget(control);
        this.init(scaler, task);
    }

    @Override
    public void populate() {
        super.populate();

        // Null ids become empty strings here; the colour values are passed as they are.
        bluesoundHost.setText(getModel().getSystemId() != null ? getModel().getSystemId() : "");
        hueGatewayHost.setText(getModel().getHueGatewayId() != null ? getModel().getHueGatewayId() : "");
        titleBgColorField.setText(getModel().getTitleBgColor());
        titleColorField.setText(getModel().getTitleColor());
        highlightBgColorField.setText(getModel().getHighlightColor());
    }

    @Override
    public boolean isInputValid() {
        // For example, both ids empty gives false without asking super; a system id alone or a Hue
        // id alone passes on to the inherited checks.
        if (bluesoundHost.length() == 0 && hueGatewayHost.length() == 0) {
            return false;
        }
        return super.isInputValid();
    }

    @Override
    public AbstractWidget onOpen() {
        // Each open creates a fresh widget and makes it this control's model.
        DeviceListWidget ims = new DeviceListWidget();
        this.setWidget(ims);
        return ims;
    }

    @Override
    public String getControlTypeText() {
        return "Device List";
    }

    @Override
    public int getEnableState() {
        // Combines the inherited flag constants into one mask; each flag listed is switched on for
        // this control.
        return xFlag | yFlag |
                rightFlag | bottomFlag |
                widthFlags | heightFlags | hAlignFlag | vAlignFlag |
                bgColorFlag | colorFlag | visibleFlag;
    }

    @Override
    public DeviceListWidget getModel() {
        // Same widget as getWidget, typed for the device-list setters and getters.
        return (DeviceListWidget)this.getWidget();
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Keeps the caption in step with the enabled state: black when enabled, grey when
        // disabled.
        label.setTextColor(enable ? 0xff000000 : Color.GRAY);
    }
}
