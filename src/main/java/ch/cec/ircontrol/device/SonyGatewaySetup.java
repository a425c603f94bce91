/*
 * Adds a device id field to the device editor form, plus a button that opens a picker filled from
 * the configured SonyIrGateway and writes the chosen id into the field. The field is loaded from
 * the settings when the editor is shown and must be non-empty to pass validation. On confirm it is
 * stored as the device name, and buildSettings also uses it as the device name for a new
 * SonyIrDevice. The picker's list is loaded on a pool thread, which starts the gateway, waits for
 * its network, then posts the entries back to the dialog.
 */
package ch.cec.ircontrol.device;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class SonyGatewaySetup extends DeviceEditor {
    private EditText deviceIdField;
    private ImageButton selectButton;
    /**
     * This is the same object passed to the base editor; getSettings reads it back through the
     * base getDevice4 rather than through this field.
     */
    private SonyIrDevice settings;

    public SonyGatewaySetup(SonyIrDevice settings) {
        super(settings);
        this.settings = settings;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Runs after the base confirm, so the typed or picked id is the last value written to the
        // edited settings.
        getSettings().setDeviceName(deviceIdField.getText().toString());
    }

    @Override
    public void bind(FormBuilder bld) {
        super.bind(bld);

        bld.addLabel("Sony Device ID");
        deviceIdField = bld.addTextInput("");
        bld.setFieldBackground(deviceIdField, true);

        selectButton = bld.addImageButton();
        selectButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSingleClick(View v) {
                // The gateway is looked up at click time from the callback, so the current gateway
                // id is used; a null result leaves the picker open with an empty list.
                final String gatewayId = getCallback().getGatewayId();
                final SonyIrGateway gateway = getDeviceManager().findGatewayOfType(gatewayId, SonyIrGateway.class);

                Activity currentActivity = IRControlApplication.getCurrentActivity();

                // Position and size are in scaled units. The subclass copies the picked id into
                // the field before the dialog's own confirm runs; the picker enables OK only with
                // a selection, so getDevice is non-null here.
                final DeviceSelectDialog dlg = new DeviceSelectDialog(currentActivity, DisplayScaler.scaleValue(365), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(535), DisplayScaler.scaleValue(400)) {
                    @Override
                    public void onConfirm() {
                        SonyIrGateway.DeviceInfo selectedDevice = getDevice();
                        deviceIdField.setText(selectedDevice.getId());
                        super.onConfirm();
                    }
                };
                // The dialog is shown at once; when no gateway is found it stays empty and shows
                // no progress indicator.
                dlg.showDialog();

                if (gateway != null) {
                    dlg.getProgress().setVisibility(View.VISIBLE);
                    ThreadPool.execute(new TaskBase() {
                        @Override
                        public void execute() throws InterruptedException {
                            // Polls every 200 ms for at most 50 rounds, so the wait is capped at
                            // about 10 seconds plus 200 ms more; the list is filled even if the
                            // network never became available.
                            gateway.initialize();
                            int i = 0;
                            while (!gateway.isNetworkAvailable() && i < 50) {
                                Thread.sleep(200);
                                i++;
                            }
                            // Wait a little more, after finished.
                            Thread.sleep(200);
                            // The adapter and progress view are views of the dialog, so they are
                            // updated through the dialog's post and not from this pool thread.
                            dlg.post(new Runnable() {
                                @Override
                                public void run() {
                                    dlg.setInput(gateway);
                                    dlg.getProgress().setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }, "Initialize Sony Gateway");
                }
            }
        });

        bld.newRow();

    }

    @Override
    public void onShow() {
        super.onShow();
        // Loads the stored device name each time the editor is shown, overwriting any edit that
        // was not confirmed.
        deviceIdField.setText(getSettings().getDeviceName());
    }

    @Override
    public boolean isInputValid() {
        // An empty id fails before the base checks run.
        if (deviceIdField.getText().length() == 0)
            return false;

        return super.isInputValid();
    }

    @Override
    public Device2 createDevice() {
        return buildSettings();
    }

    public SonyIrDevice getSettings() {
        return (SonyIrDevice) super.getDevice4();
    }

    public String getDeviceId() {
        return deviceIdField.getText().toString();
    }

    public SonyIrDevice buildSettings() {
        // Builds a new object instead of changing the edited settings: the device name comes from
        // the field, the id from the base id input, and the gateway id from the callback.
        SonyIrDevice dev = new SonyIrDevice();
        dev.setDeviceName(deviceIdField.getText().toString());
        dev.setId(getIdText());
        dev.setGatewayId(getCallback().getGatewayId());
        return dev;
    }

    @Override
    public Object getModel() {
        return getSettings();
    }

    @Override
    public Device2 getDevice4() {
        return getSettings();
    }

}
