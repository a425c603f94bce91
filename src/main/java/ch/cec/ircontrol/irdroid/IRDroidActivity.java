/*
 * Activity that reacts to a USB device being attached. On resume it reads the launching intent,
 * logs the attach, starts initialisation of the IrDroid gateway on a background thread and then
 * closes itself. If exactly one gateway of that class is registered it is initialised again;
 * otherwise a new one with id IrDroid is created and initialised.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class IRDroidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get usb device parameters
        Intent intent = getIntent();
        if (intent != null) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.logDebug("IRDroid USB Device attached", LogCategory.GATEWAYCOMM);
                if (device != null) {
                    Log.logDebug("Device: " + device.getVendorId() + " " + device.getProductId(), LogCategory.GATEWAYCOMM);
                }
                // Initialisation runs on the thread pool so onResume does not block, and the
                // activity finishes without waiting for it.
                ThreadPool.execute(new TaskBase() {
                    @Override
                    public void execute() {
                        Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(IrDroidGateway.class);
                        // Having no registered gateway or more than one both lead to creating a
                        // fresh one.
                        if (gateways != null && gateways.length == 1) {
                            gateways[0].initialize();
                        } else {
                            IrDroidGateway g = new IrDroidGateway();
                            g.setId("IrDroid");
                            g.initialize();
                        }
                    }
                }, "Initialize IRDroid Gateway");
            }
        }
        // Runs on every resume whatever the intent held, so the activity ends at once; onCreate
        // sets no layout.
        finish();
    }

}
