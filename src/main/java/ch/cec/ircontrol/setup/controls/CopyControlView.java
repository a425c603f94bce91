/*
 * Edits a VolumeWheel widget from a setup form. The wheel can target a Bluesound system and
 * device, a dimmer device, a color light, or a signed value range, and it has a design style.
 * bind(FormBuilder) creates the inputs and their picker dialogs, and text watchers on the target
 * inputs call updateEnableStates so that text in one target greys out the rest. populate copies
 * the widget values into the inputs, isInputValid checks the range, and onConfirm writes the
 * inputs back. A new control gets its widget from onOpen; an existing VolumeWheel is adopted in
 * bind(DisplayScaler, ProgressTask, AbstractWidget).
 */
package ch.cec.ircontrol.setup.controls;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueDevice;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.VolumeWheel;

/**
 * Setup control for a wheel widget (Bluesound volume, dimmer, color light or value range).
 *
 */
public class CopyControlView extends BaseControl {

    /**
     * Holds the gateway id picked in the Bluesound device dialog and is saved as the widget's
     * device name. It has no text watcher and updateEnableStates never reads it, so its content
     * does not change which inputs are enabled.
     */
    private EditText bluesoundDeviceInput;

    /**
     * Holds the gateway id of a BluesoundSystem and is saved as the widget's system name. The
     * device picker also reads it to find the system whose devices it lists.
     */
    private EditText bluesoundSystemInput;

    /**
     * Gateway id of the device chosen in the dimmer picker, saved as the widget's dim device id.
     */
    private EditText dimmerDeviceInput;

    /**
     * Saved as the widget's Hue device id. Depending on the selection it holds either a HueDevice
     * id or another device's gateway id.
     */
    private EditText colorLightInput;

    /**
     * Lower bound of the value range, entered as a signed number; onConfirm saves it as an
     * Integer, or null when it is not a valid integer.
     */
    private EditText valueFromInput;

    /**
     * Upper bound of the value range; isInputValid requires it to be present exactly when the
     * lower bound is, and to be no smaller than it.
     */
    private EditText valueToInput;

    /**
     * Design choice with index 0 for "grey" and 1 for "green", stored on the widget as image style
     * index plus one.
     */
    private ComboBox designCombo;

    /**
     * Opens a picker listing every registered BluesoundSystem gateway.
     */
    private ImageButton bluesoundSystemButton;

    /**
     * Opens a picker of the devices of the system named in the system input; it does nothing if
     * that name does not resolve.
     */
    private ImageButton bluesoundDeviceButton;

    /**
     * Opens a device list restricted to the dimmer-capable classes passed in bind.
     */
    private ImageButton dimmerDeviceButton;
    /**
     * Opens a device list of color light classes plus two extra entries per Hue gateway.
     */
    private ImageButton colorLightButton;

    /**
     * Class constructor
     *
     * @param context Application context.
     */
    public CopyControlView(Context context, DisplayScaler displayScaler, ProgressTask progressTask) {
        super(context, displayScaler, progressTask);
    }

    /**
     * Sets default values when creating a new control.
     */
    private void setDefaultBounds() {
        // Only onOpen calls this, on a freshly created wheel: zero padding and a 120 by 120 box at
        // the origin, scaled for the display.
        getWidget().setPadding(0, 0, 0, 0);
        getWidget().setBounds(0, 0, DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120));
        getWidget().setNoPadding(true);
    }

    /**
     * Enables only the inputs that fit the chosen target: a Bluesound system, a dimmer,
     * a color light or a value range.
     */
    private void updateEnableStates() {
        // The branches are checked in a fixed order: system, dimmer, color light, then value
        // range. For example, if populate fills both the system and the dimmer input, only the
        // first branch runs and the dimmer input is disabled. The first three branches only
        // disable inputs, so everything is enabled again only once every target input is empty.
        if (this.bluesoundSystemInput.getText().length() > 0) {
            colorLightInput.setEnabled(false);
            colorLightButton.setEnabled(false);
            this.dimmerDeviceInput.setEnabled(false);
            this.dimmerDeviceButton.setEnabled(false);
            this.valueFromInput.setEnabled(false);
            this.valueToInput.setEnabled(false);
        } else if (this.dimmerDeviceInput.getText().length() > 0) {
            colorLightInput.setEnabled(false);
            colorLightButton.setEnabled(false);
            this.bluesoundSystemInput.setEnabled(false);
            this.bluesoundDeviceInput.setEnabled(false);
            this.valueFromInput.setEnabled(false);
            this.valueToInput.setEnabled(false);
        } else if (colorLightInput.getText().length() > 0) {
            this.bluesoundDeviceInput.setEnabled(false);
            this.bluesoundSystemInput.setEnabled(false);
            this.dimmerDeviceInput.setEnabled(false);
            this.dimmerDeviceButton.setEnabled(false);
            this.valueFromInput.setEnabled(false);
            this.valueToInput.setEnabled(false);
        } else {
            // Text in either bound is enough to lock out all device targets; a half-entered range
            // such as "5" and "" already counts.
            if (this.valueFromInput.getText().length() > 0 || this.valueToInput.getText().length() > 0) {
                this.bluesoundDeviceInput.setEnabled(false);
                this.bluesoundSystemInput.setEnabled(false);
                this.dimmerDeviceInput.setEnabled(false);
                this.dimmerDeviceButton.setEnabled(false);
                this.colorLightInput.setEnabled(false);
                this.colorLightButton.setEnabled(false);
            } else {
                // Reached only when the system, dimmer, color light and both range inputs are all
                // empty.
                this.bluesoundDeviceInput.setEnabled(true);
                this.bluesoundSystemInput.setEnabled(true);
                this.dimmerDeviceInput.setEnabled(true);
                this.dimmerDeviceButton.setEnabled(true);
                this.colorLightInput.setEnabled(true);
                this.colorLightButton.setEnabled(true);
                this.valueFromInput.setEnabled(true);
                this.valueToInput.setEnabled(true);
            }
        }
    }

    /**
     * Creates a copy of this surface control.
     *
     * @param context       Application context.
     * @param displayScaler DisplayScaler object
     * @param progressTask  ProgressTask object.
     * @return The new surface control.
     */
    @Override
    public BaseControl createCopy(Context context, DisplayScaler displayScaler, ProgressTask progressTask) {
        // Returns a blank control built by createInstance; nothing from this control's inputs or
        // widget is carried over.
        return createInstance(context, displayScaler, progressTask);
    }

    /**
     * Saves the values of the control to the underlying widget object.
     */
    @Override
    public void onConfirm() {
        super.onConfirm();
        // Empty inputs are written as an empty string, not null, so populate later gets "" back
        // and clears the input.
        if (bluesoundSystemInput.getText().length() > 0) {
            getWidget().setSystemName(bluesoundSystemInput.getText()
                    .toString());
        } else {
            getWidget().setSystemName("");
        }
        if (bluesoundDeviceInput.getText().length() > 0) {
            getWidget().setDeviceName(bluesoundDeviceInput.getText()
                    .toString());
        } else {
            getWidget().setDeviceName("");
        }
        if (dimmerDeviceInput.getText().length() > 0) {
            getWidget().setDimDeviceId(dimmerDeviceInput.getText().toString());
        } else {
            getWidget().setDimDeviceId("");
        }

        if (colorLightInput.getText().length() > 0) {
            getWidget().setHueDeviceId(colorLightInput.getText().toString());
        } else {
            getWidget().setHueDeviceId("");
        }

        // A bound that is empty or not an integer is saved as null, which populate treats as
        // "no value" and leaves its field untouched.
        if (StringUtils.isInteger(valueFromInput.getText().toString())
                && valueFromInput.length() > 0) {
            // The isInteger check comes first, so parseInt only sees text already accepted as an
            // integer; isInputValid is what rejects bad text before confirming.
            getWidget().setValueFrom(Integer.parseInt(valueFromInput.getText()
                    .toString()));
        } else {
            getWidget().setValueFrom(null);
        }
        if (StringUtils.isInteger(valueToInput.getText().toString())
                && valueToInput.length() > 0) {
            getWidget().setValueTo(Integer.parseInt(valueToInput.getText()
                    .toString()));
        } else {
            getWidget().setValueTo(null);
        }
        // Runs once the names, ids and range have been written, so the widget sees all the new
        // target values together.
        getWidget().refresh();

        int style = designCombo.getSelectedNdx();
        // Converts the 0-based combo index back to the widget's 1-based style, the reverse of
        // populate.
        getWidget().setImageStyle(style + 1);
    }

    /**
     * Adds the fields of this control to the form.
     *
     * @param formBuilder Form builder the fields are added to.
     */
    @Override
    public void bind(FormBuilder formBuilder) {
        // The inputs, buttons and listeners are created only when the builder's label width is 0.
        // super.bind runs in either case.
        if (formBuilder.getLabelWidth() == 0) {
            formBuilder.addLabel("Bluesound System");
            bluesoundSystemInput = formBuilder.addTextInput("");
            bluesoundSystemButton = formBuilder.addImageButton();
            formBuilder.newRow();

            bluesoundSystemButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Activity activity = IRControlApplication.getCurrentActivity();
                    ValuePickerDialog dialog = new ValuePickerDialog(activity,
                            "Select Bluesound System",
                            DisplayScaler.scaleValue(350),
                            DisplayScaler.scaleValue(250)) {
                        @Override
                        public void onConfirm() {
                            super.onConfirm();

                            // The list is filled only with gateways from the registry, so the
                            // selected value can be cast to Gateway.
                            Gateway selectetDevice = (Gateway) getSelectedValue();
                            bluesoundSystemInput.setText(selectetDevice.getGatewayId());
                        }
                    };
                    dialog.showDialog();

                    // Asks the registry for every gateway of class BluesoundSystem; these become
                    // the dialog's items.
                    Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class);

                    dialog.addItems(gateways);
                }
            });

            formBuilder.addLabel("Bluesound Device");
            bluesoundDeviceInput = formBuilder.addTextInput("");
            bluesoundDeviceButton = formBuilder.addImageButton();
            formBuilder.newRow();

            bluesoundDeviceButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Activity activity = IRControlApplication.getCurrentActivity();


                    // Resolves the current system input text as a BluesoundSystem. If the text is
                    // empty or names no such gateway, the result is null and no dialog opens.
                    BluesoundSystem group = SetupDataManager.getInstance().findGatewayOfType(bluesoundSystemInput.getText().toString(), BluesoundSystem.class);

                    if (group != null) {
                        ValuePickerDialog dialog = new ValuePickerDialog(activity,
                                "Select Bluesound Device",
                                DisplayScaler.scaleValue(350),
                                DisplayScaler.scaleValue(250)) {
                            @Override
                            public void onConfirm() {
                                super.onConfirm();

                                Gateway selectetDevice = (Gateway) getSelectedValue();
                                // The device input receives the selected gateway's id, not its
                                // display name.
                                bluesoundDeviceInput.setText(selectetDevice.getGatewayId());
                            }
                        };
                        dialog.showDialog();

                        // The system's devices that resolve, so the list also holds the extra
                        // entry added below.
                        ArrayList<BluesoundGateway> found = new ArrayList<>();

                        // Each device id of the system is looked up as a BluesoundGateway, and ids
                        // that do not resolve are skipped. For example, a system listing three ids
                        // with one unknown gives two found devices, plus the entry added below,
                        // for three items.
                        for (int i = 0; i < group.getDeviceIds().length; i++) {
                            BluesoundGateway gw = SetupDataManager.getInstance().findGatewayOfType(group.getDeviceIds()[i], BluesoundGateway.class);
                            if (gw != null) {
                                found.add(gw);
                            }
                        }

                        // A synthetic BluesoundGateway with id "WORKINGDEVICE" is appended after
                        // the real devices, so the list always has at least this one item.
                        BluesoundGateway workingDevice = new BluesoundGateway();
                        workingDevice.setId("WORKINGDEVICE");
                        found.add(workingDevice);
                        BluesoundGateway[] gateways = found.toArray(new BluesoundGateway[0]);

                        dialog.addItems(gateways);

                    }
                }
            });

            // Typing or clearing a system name immediately re-evaluates which targets are enabled.
            bluesoundSystemInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    updateEnableStates();
                }

            });

            formBuilder.addLabel("Dimmer Device");
            dimmerDeviceInput = formBuilder.addTextInput("");
            dimmerDeviceButton = formBuilder.addImageButton();
            formBuilder.newRow();

            // Like the system input, any change to the dimmer id re-evaluates the enable states.
            dimmerDeviceInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    updateEnableStates();
                }

            });

            dimmerDeviceButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {

                    Activity activity = IRControlApplication.getCurrentActivity();

                    DeviceListDialog dialog = new DeviceListDialog(activity,
                            DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
                        @Override
                        public void onConfirm() {

                            // The input is filled from the selected device's gateway id before the
                            // dialog's own confirm handling runs.
                            dimmerDeviceInput.setText(getSelectedDevice().getGatewayId());

                            super.onConfirm();

                        }
                    };
                    // The dialog lists devices from this control's device store, limited to the
                    // classes passed to loadDevices.
                    dialog.setDeviceStore(getDeviceStore());
                    dialog.showDialog();

                    dialog.loadDevices(new Class[]{
                            OpenHabDevice.class,
                            ChromecastDevice.class,
                            HueDevice2.class,
                            }, 4);

                }
            });

            formBuilder.addLabel("Color Light Device");
            colorLightInput = formBuilder.addTextInput("");
            colorLightButton = formBuilder.addImageButton();
            formBuilder.newRow();

            colorLightInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    updateEnableStates();
                }

            });

            colorLightButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {

                    Activity activity = IRControlApplication.getCurrentActivity();

                    DeviceListDialog dialog = new DeviceListDialog(activity,
                            DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
                        @Override
                        public void onConfirm() {

                            // A selection that is a HueDevice stores its own id; any other
                            // selection stores its gateway id.
                            colorLightInput.setText(getSelectedDevice() instanceof HueDevice
                                    ? getSelectedDevice().getId() : getSelectedDevice().getGatewayId());

                            super.onConfirm();

                        }
                    };
                    // Uses the same device store as the dimmer picker, but with a different list
                    // of device classes.
                    dialog.setDeviceStore(getDeviceStore());
                    dialog.showDialog();

                    dialog.loadDevices(new Class[]{
                            HueDevice2.class,
                            OpenHabDevice.class,
                            MyStromBulbDevice.class,
                            MyStromBulbGroupDevice.class,
                    }, 2);

                    // For every HueGateway in the setup data, two extra HueDevice entries are
                    // added after loading. For example, a gateway with id "hue1" gives "Selected
                    // Hue Device" with device id "hue1-selected" and "All Lights" with device id
                    // "hue1-all", both tied to "hue1".
                    Gateway[] gateways = SetupDataManager.getInstance().getGateways();

                    for (Gateway g : gateways) {
                        if (g instanceof HueGateway) {
                            HueDevice hueGroupDevice = new HueDevice("Selected Hue Device");
                            hueGroupDevice.setDeviceId(g.getGatewayId() + "-selected");
                            hueGroupDevice.setGatewayId(g.getGatewayId());
                            dialog.addDevice(hueGroupDevice);

                            HueDevice allLights = new HueDevice("All Lights");
                            allLights.setDeviceId(g.getGatewayId() + "-all");
                            allLights.setGatewayId(g.getGatewayId());
                            dialog.addDevice(allLights);
                        }
                    }
                }
            });


            // The lower bound starts at the builder's current offset with a scaled width of 130,
            // and both range fields share one row until newRow.
            formBuilder.addLabel("Value from");
            valueFromInput = formBuilder.addEditText(FormBuilder.FieldType.signednumber, formBuilder.getCurrentOffset(),
                    DisplayScaler.scaleValue(130));
            // The range inputs use afterTextChanged, the target inputs above use onTextChanged;
            // both call updateEnableStates after every edit.
            valueFromInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateEnableStates();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // The upper bound's label and field use fixed scaled x positions (320 and 400) on the
            // same row as the lower bound.
            formBuilder.addLabel("Value to", DisplayScaler.scaleValue(320), DisplayScaler.scaleValue(100));
            valueToInput = formBuilder.addEditText(FormBuilder.FieldType.signednumber, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(130));
            valueToInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateEnableStates();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            formBuilder.newRow();

            formBuilder.addLabel("Design");
            // The slider is filled with two choices, so valid indices are 0 and 1; onConfirm maps
            // them to styles 1 and 2.
            designCombo = formBuilder.addSlider();
            designCombo.setInput(new String[]{"grey", "green"});
            formBuilder.newRow();
        }
        // Runs whether or not this class added its own inputs, so the base class fields are always
        // bound.
        super.bind(formBuilder);
    }

    /**
     * Init the underlying widget object.
     *
     * @param displayScaler DisplayScaler object
     * @param progressTask  ProgressTask object.
     */
    @Override
    public void init(DisplayScaler displayScaler, ProgressTask progressTask) {
        // Gives the widget zero padding and a 90 by 90 dp box, then attaches it with this control
        // as the owner.
        getWidget().setPadding(0, 0, 0, 0);
        getWidget().setBounds(0, 0, dp(90), dp(90));
        getWidget().attach(displayScaler, progressTask, this);
    }

    /**
     * Set the underlying widget object.
     *
     * @param displayScaler DisplayScaler object
     * @param progressTask  ProgressTask object.
     * @param model         Associated widget object.
     */
    @Override
    public void bind(DisplayScaler displayScaler, ProgressTask progressTask, AbstractWidget model) {
        // Any model goes to super.bind, but only a VolumeWheel becomes this control's widget and
        // is attached and stopped here; other model types leave the widget as it was.
        super.bind(displayScaler, progressTask, model);

        if (model instanceof VolumeWheel) {
            setWidget(model);
            getWidget().attach(displayScaler, progressTask, this);
            ((VolumeWheel) model).stopRunning();
        }
    }

    /**
     * Create a new instance of the surface control.
     *
     * @param context       Application context.
     * @param displayScaler DisplayScaler object.
     * @param progressTask  ProgressTask object
     * @return The new instance.
     */
    public CopyControlView createInstance(Context context, DisplayScaler displayScaler, ProgressTask progressTask) {
        return new CopyControlView(context, displayScaler, progressTask);
    }

    /**
     * Load the widget values into the control.
     */
    @Override
    public void populate() {
        // Each setText fires the text watchers, so updateEnableStates runs repeatedly while the
        // inputs are filled in this order.
        super.populate();
        bluesoundSystemInput.setText(getWidget().getSystemName());
        bluesoundDeviceInput.setText(getWidget().getDeviceName());
        dimmerDeviceInput.setText(getWidget().getDimDeviceId());
        colorLightInput.setText(getWidget().getHueDeviceId());

        // A null bound leaves the range input as it is rather than clearing it, matching the null
        // that onConfirm writes for an empty bound.
        if (getWidget().getValueFrom() != null) {
            valueFromInput.setText(Integer.toString(getWidget().getValueFrom()));
        }
        if (getWidget().getValueTo() != null) {
            valueToInput.setText(Integer.toString(getWidget().getValueTo()));
        }
        // The widget's 1-based style becomes a 0-based combo index; for example, style 2 selects
        // index 1, "green".
        designCombo.setSelectedIndex(getWidget().getImageStyle() - 1);
    }

    /**
     * Validates the current form values.
     *
     * @return true if the contents of the form is valid.
     */
    @Override
    public boolean isInputValid() {
        // A non-empty bound must be an integer; "abc" or "1.5" makes the form invalid.
        if (valueFromInput.length() > 0 && !StringUtils.isInteger(valueFromInput
                .getText().toString())) {
            return false;
        }
        if (valueToInput.length() > 0 && !StringUtils.isInteger(valueToInput
                .getText().toString())) {
            return false;
        }
        // Both bounds must be filled or both left empty; "5" with an empty upper bound fails here.
        if (valueFromInput.length() > 0
                && valueToInput.length() == 0) {
            return false;
        }
        if (valueToInput.length() > 0
                && valueFromInput.length() == 0) {
            return false;
        }
        // With both bounds valid integers, the lower must not exceed the upper: "10" to "3" fails,
        // while "3" to "3" passes on to the base check.
        if (StringUtils.isInteger(valueFromInput.getText()
                .toString())
                && StringUtils.isInteger(valueToInput.getText()
                .toString())
                && valueFromInput.length() > 0
                && valueToInput.length() > 0 && Integer
                .parseInt(valueFromInput.getText().toString()) > Integer
                .parseInt(valueToInput
                        .getText()
                        .toString())) {
            return false;
        }
        return super.isInputValid();
    }

    @Override
    public AbstractWidget onOpen() {
        // The new wheel is set as the widget before setDefaultBounds, because that method works
        // through getWidget.
        VolumeWheel volumeWheel = new VolumeWheel();
        this.setWidget(volumeWheel);

        setDefaultBounds();

        // The wheel is stopped before it is handed back as the control's model.
        volumeWheel.stopRunning();

        return volumeWheel;
    }

    @Override
    public String getControlTypeText() {
        // Text shown as this control's type.
        return "Wheel Control";
    }

    @Override
    public int getEnableState() {
        // Bitwise OR of the base class property flags listed; adding or removing a flag changes
        // the mask returned to callers.
        return xFlag | yFlag | rightFlag | bottomFlag
                | widthFlag | heightFlag | hAlignFlag | vAlignFlag | visibleFlag | enabledFlag;
    }

    @Override
    public Object getModel() {
        // The model handed out is the VolumeWheel itself, not a separate copy.
        return getWidget();
    }

    /**
     * The cast holds because the widget is only ever set from onOpen or from a VolumeWheel model
     * in bind, so every VolumeWheel-specific setter above can be called without checks.
     */
    @Override
    public VolumeWheel getWidget() {
        // The cast holds because the widget is only set from onOpen or from a
        // VolumeWheel model in bind.
        return (VolumeWheel) super.getWidget();
    }
}
