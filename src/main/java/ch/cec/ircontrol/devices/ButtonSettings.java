/*
 * Settings form for a MyStromButtonDevice that adds three macro-id rows (pressed, double pressed,
 * long pressed) to the network settings. Each row has a text field and a picker button that fills
 * the field from a sorted macro list. The hidden button opens a discovery dialog that fills in the
 * MAC and the default port. populate copies the stored ids into the fields, and onConfirm writes
 * the field text back to the device. bind must run before populate and onConfirm, because those
 * fields are created there.
 */
package ch.cec.ircontrol.devices;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;
import java.util.Comparator;

public class ButtonSettings extends NetworkSettingsView
    {

        private EditText pressInput;
        private EditText doubleInput;
        private EditText longInput;
        private ImageButton pressButton;
        private ImageButton doubleButton;
        private ImageButton longButton;
        private MyStromButtonDevice device;

        public ButtonSettings(NetworkGateway gateway)
            {
                super(gateway);
                device=(MyStromButtonDevice)gateway;
            }

    /**
     * Connects one picker button to one text field: a click opens a macro dialog, fills it with
     * all macros sorted by id and, on confirm, writes the selected value's text into that field.
     */
    private void bindMacroPicker(final EditText input, ImageButton button)
        {
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Activity activity=IRControlApplication.getCurrentActivity();
                    ValuePickerDialog dialog=new ValuePickerDialog(activity,"Select Macro",DisplayScaler.scaleValue(400),
                            DisplayScaler.scaleValue(135))
                        {
                            @Override
                            public void onConfirm()
                                {
                                    input.setText(getSelectedValue().toString());
                                    super.onConfirm();
                                }
                        };
                    // The dialog is shown first and its items are added afterwards.
                    dialog.showDialog();
                    Macro macros[]=SetupDataManager.getInstance().getMacros();
                    // A raw Comparator that casts both arguments and orders macros by getMacroId's
                    // natural compareTo.
                    Arrays.sort(macros,new Comparator()
                        {
                            public int compareMacros(Macro o1, Macro o2) {
                                return o1.getMacroId().compareTo(o2.getMacroId());
                            }

                            @Override
                            public int compare(Object o, Object t1) {
                                return compareMacros((Macro)o,(Macro)t1);
                            }
                        });
                    dialog.addItems(macros);
                }
            });
        }

            /**
             * Empty fields are stored as empty strings rather than null; xmlWithId in
             * MyStromButtonDevice omits empty ids when saving.
             */
            @Override
            public void onConfirm()
                {
                    super.onConfirm();
                    device.setPressMacro(pressInput.getText().toString());
                    device.setDoubleMacro(doubleInput.getText().toString());
                    device.setLongMacro(longInput.getText().toString());
                }

        @Override
        public void bind(FormBuilder form)
            {
                super.bind(form);
                // The base view's hidden button is revealed here and used to start discovery.
                getHiddenButton().setVisibility(View.VISIBLE);
                getHiddenButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Activity activity=IRControlApplication.getCurrentActivity();
                        // Dialog size is given in raw pixels, unlike the scaled sizes used by the
                        // macro picker.
                        GatewaySelectDialog dialog=new GatewaySelectDialog(activity,600,200,"Press button of your MyStrom button device (short)")
                            {
                                @Override
                                public void onConfirm()
                                    {
                                        DiscoveredDevice gateway=(DiscoveredDevice) getSelectedGateway();
                                        // The discovered device id holds the button's IP, as
                                        // DeviceDiscovery sets it; the MAC comes from the ARP
                                        // lookup for that IP, and the port is set to the default
                                        // of 80.
                                        ButtonSettings.this.getMacField().setText(NetworkScanner.getInstance().getMacForIp(gateway.getDeviceId()));
                                        ButtonSettings.this.getPortField().setText(Integer.toString(MyStromButtonDevice.defaultPort()));
                                        super.onConfirm();
                                    }

                                @Override
                                public void fillContent(RelativeLayout container, Object data) {
                                    super.fillContent(container,data);
                                    // The gateway list is loaded for the edited device's class
                                    // each time the dialog content is filled.
                                    loadGateways(device.getClass());
                                }
                            };
                        DialogActivity.show(dialog,null);
                    }
                });

                // Each macro row is label, text field and picker button, followed by newRow.
                form.addLabel("Pressed");
                pressInput=form.addEditText(FormBuilder.FieldType.id);
                pressButton=form.addImageButton();
                bindMacroPicker(pressInput,pressButton);
                form.newRow();

                form.addLabel("Double pressed");
                doubleInput=form.addEditText(FormBuilder.FieldType.id);
                doubleButton=form.addImageButton();
                bindMacroPicker(doubleInput,doubleButton);
                form.newRow();

                form.addLabel("Long Pressed");
                longInput=form.addEditText(FormBuilder.FieldType.id);
                longButton=form.addImageButton();
                bindMacroPicker(longInput,longButton);
                form.newRow();
                // The warning area goes below the macro rows; populate fills it when the device
                // reports extra settings.
                addWarningView(form);
            }


        @Override
        public void populate()
            {
                super.populate();
                // A null stored id leaves the field as it is.
                if (device.getPressMacro()!=null)
                    {
                        pressInput.setText(device.getPressMacro());
                    }
                if (device.getDoubleMacro()!=null)
                    {
                        doubleInput.setText(device.getDoubleMacro());
                    }
                if (device.getLongMacro()!=null)
                    {
                        longInput.setText(device.getLongMacro());
                    }
                // True when the SocketBroker on port 7980 could not be opened, so the warning
                // explains that.
                if (device.hasExtraSettings())
                    {
                        showWarning(device.getExtraInfo());
                    }

            }

    }
