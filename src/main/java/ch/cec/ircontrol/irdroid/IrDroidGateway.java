/*
 * Sends IR commands to a USB IrDroid transceiver on Android. handle turns each IrdroidCommand into
 * bytes through buildSequence, using a stored byte sequence, a CCF string or a protocol encoding
 * run through IrDroidCodec, then passes them to sendWithRetry. Every instance shares one static
 * Transceiver: initialize creates and opens it, stop and restart close it and set it to null, and
 * handle calls initialize again when it finds it null. The toggle state and the last toggle
 * command are kept per instance and set the toggle bit of protocol encodings.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.CommandHandler;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Transmits IR commands via the IrDroid USB transceiver.
 */
public class IrDroidGateway extends Gateway implements CommandHandler {

    /**
     * Toggle bit passed to the protocol encoding; it flips each time the same toggle command is
     * sent twice in a row.
     */
    private boolean toggle = false;
    /**
     * USB vendor and product ids that initialize matches to find the attached IrDroid and read its
     * display name.
     */
    static public int VENDOR_ID = 0x04D8;
    static public int PRODUCT_ID = 0xFD08;
    /**
     * Static, so every gateway instance shares one transceiver, and a stop or restart on any
     * instance closes it for all of them.
     */
    private static Transceiver transceiver;
    /**
     * Last toggle command seen by buildSequence, compared with equals to decide whether toggle
     * flips.
     */
    private SignalBase lastCommand;
    /**
     * Returned by getNetworkName; stays empty until initialize finds a matching device on API
     * level 21 or later.
     */
    private String deviceName = "";

    public IrDroidGateway() {
    }

    public IrDroidGateway(Node node) {
        super(node);
    }

    private void sendWithRetry(Command command, byte[] sequence) {
        // Up to three attempts; a send that does not throw breaks out, and only the third failure
        // restarts the transceiver and logs that the command was not sent.
        for (int retryCount = 0; retryCount < 3; retryCount++) {
            try {
                Log.logDebug("Send sequence to IrDroid: " + StringUtils.toHex(sequence), LogCategory.GATEWAYCOMM);
                transceiver.send(sequence);
                break;
            } catch (Exception ex) {
                Log.logErrorWithCause("Error while sending IrDroid sequence", LogCategory.GATEWAYCOMM, ex);
                if (retryCount == 2) {
                    restart();
                }
                if (retryCount == 2) {
                    Log.logErrorWithCause("Command " + command.getCommandId() + " could not been sent.", LogCategory.GATEWAYCOMM, ex);
                }
            }
        }
    }

    /**
     * Returns the bytes to send, or null when the command has no stored sequence and no CCF and
     * its device's protocol is not registered. Stored sequences get the 0xFF 0xFF stop marker
     * appended here, while codec output already ends with it; a 4-byte stored sequence becomes 6
     * bytes, with indexes 4 and 5 set to 0xFF.
     */
    private byte[] buildSequence(IrDroidDevice irDroidDevice, IrdroidCommand irdroidCommand) {
        if (irdroidCommand.isToggle()) {
            // Sending the same toggle command twice after some other command gives toggle false
            // and then true; a different toggle command resets it to false.
            if (lastCommand != null && lastCommand.equals(irdroidCommand)) {
                toggle = !toggle;
            } else {
                toggle = false;
            }
            lastCommand = irdroidCommand;
        }
        IrProtocol protocol = ControlRegistry.getInstance().getSection(irDroidDevice.getProtocol());
        byte[] sequence;
        // use pre-defined sequence
        if (irdroidCommand.getIrSequence() != null && irdroidCommand.getIrSequence().length > 0) {
            // insert stop signal
            sequence = new byte[irdroidCommand.getIrSequence().length + 2];
            System.arraycopy(irdroidCommand.getIrSequence(), 0, sequence, 0, irdroidCommand.getIrSequence().length);
            sequence[sequence.length - 2] = (byte) 0xFF;
            sequence[sequence.length - 1] = (byte) 0xFF;
            return sequence;
        } else {
            // convert IR sequence to binary
            String irSequence;
            if (irdroidCommand.getCcf() != null && irdroidCommand.getCcf().length() > 0) {
                irSequence = irdroidCommand.getCcf();
            } else {
                if (protocol == null) {
                    return null;
                }
                protocol.load();
                Integer otherDevice = irdroidCommand.getDevice();
                Integer subDevice = irdroidCommand.getSubdevice();
                // A missing device is only logged and is still passed to encode, while a missing
                // subdevice is passed as -1.
                if (otherDevice == null) {
                    Log.logError("Invalid IR Command definition (Device or Subdevice is missing) in command " + irdroidCommand.getCommandId(), LogCategory.CONFIGURATION);
                }
                if (subDevice == null) {
                    subDevice = -1;
                }
                irSequence = protocol.encode(otherDevice, subDevice, irdroidCommand.getFunction(), irdroidCommand.getExtras(), toggle ? 1 : 0);
            }
            sequence = IrDroidCodec.parseIrSequence(irSequence);
            return sequence;
        }
    }

    @Override
    public void stop() {
        // The shared transceiver is null until initialize, and again after a stop.
        if (transceiver != null)
            transceiver.close();
        // Setting the field to null lets a later handle call create and open a new transceiver.
        transceiver = null;
        super.stop();
    }

    @Override
    public String getTypeName() {
        return "IrDroid USB Transceiver";
    }

    @Override
    public synchronized void initialize() {
        Log.logDebug("Initialize IrDroid", LogCategory.GATEWAYCOMM);
        if (transceiver == null) {
            transceiver = new Transceiver();
        }
        // Opening happens only when not yet connected, so a connected transceiver is left as it
        // is.
        if (!transceiver.isConnected()) {
            if (transceiver.open()) {
                updateConnected(true);
                UsbManager usbManager = (UsbManager) IRControlApplication.getInstance().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                for (UsbDevice usbDevice : deviceList.values()) {
                    // Manufacturer and product names are read only on API level 21 or later, where
                    // UsbDevice offers these getters; if several devices match, the last one wins.
                    if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID && Build.VERSION.SDK_INT >= 21) {
                        deviceName = (usbDevice.getManufacturerName() + " " + usbDevice.getProductName());
                    }
                }

            } else {
                updateConnected(false);
            }
        }
    }


    @Override
    public void execute(Device2 device, Command command) {
        // Any other device or command type is ignored without logging.
        if (device instanceof IrDroidDevice && command instanceof IrdroidCommand) {
            handle(device, (IrdroidCommand) command);
        }
    }

    @Override
    public void handle(Device2 device, SignalBase command) {
        Log.logDebug("Process command " + command.getCommandId() + " on IrDroid Device " + device.getName(), LogCategory.GATEWAYCOMM);
        IrdroidCommand irdroidCommand = (IrdroidCommand) command;
        IrDroidDevice irDroidDevice = (IrDroidDevice) device;

        // Opens the shared transceiver when it is missing, for example after stop has set it to
        // null.
        if (transceiver == null) {
            initialize();
        }

        // resetUsb catches its own errors, so sending goes ahead even when the reset fails.
        if(!transceiver.isConnected()) {
            Log.logDebug("Reset IrDroid", LogCategory.GATEWAYCOMM);
            resetUsb();
        }

        // A command that is neither ready nor busy is sent once; otherwise it counts as held down
        // and goes through the repeat loop.
        if (!irdroidCommand.isReady() && !irdroidCommand.isBusy()) {
            sendWithRetry(command, buildSequence(irDroidDevice, irdroidCommand));
        } else {
            Log.logDebug("Start Volume Timing", LogCategory.GATEWAYCOMM);
            // repeat sending until the command is released, at most 200 times
            int emergencyBreak = 0;
            // With a 100 ms sleep per round the loop lasts about 20 seconds at most, and it sends
            // only in rounds where the command is ready or pending; both conditions are evaluated
            // every round because & is used.
            while (!irdroidCommand.isAvailable() & emergencyBreak < 200) {
                if (irdroidCommand.isReady() || irdroidCommand.isPending()) {
                    sendWithRetry(command, buildSequence(irDroidDevice, irdroidCommand));
                }
                emergencyBreak++;
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            Log.logDebug("Send Volume Timing", LogCategory.GATEWAYCOMM);
        }
    }

    /**
     * activate, setEnabled and readData pass straight to the shared transceiver and need
     * initialize to have created it first.
     */
    public void activate() {
        transceiver.activate();
    }

    public void setEnabled(boolean enabled) {
        transceiver.setEnabled(enabled);
    }

    public byte[] readData() {
        return transceiver.readData();
    }

    @Override
    public boolean isNetworkAvailable() {
        if (transceiver != null) {
            return transceiver.isConnected();
        }
        return false;
    }

    public void resetUsb() {

        // Any exception from the reset is logged at debug level and not rethrown.
        try {
            Log.logDebug("Reset IrDroid USB", LogCategory.GATEWAYCOMM);
            transceiver.reset();
        }  catch (Exception ex) {
            Log.logDebug("Error while resetting IrDroid USB", LogCategory.GATEWAYCOMM);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Any IrDroidGateway compares equal to any other, whatever its configuration.
        if (other instanceof IrDroidGateway) {
            return true;
        }
        return super.equals(other);
    }

    @Override
    public String getNetworkName() {
        return deviceName;
    }

    /**
     * Closes the transceiver and logs any error from closing, waits 500 ms, then builds and opens
     * a new one through initialize.
     */
    public void restart() {
        Log.logInfo("Restart IrDroid USB", LogCategory.GATEWAYCOMM);
        try {
            transceiver.close();
        } catch (Exception ex) {
            Log.logErrorWithCause("Error while closing IrDroic connection", LogCategory.GATEWAYCOMM, ex);
        }
        transceiver = null;
        ThreadPool.sleepMillis(500);
        initialize();
    }

    @Override
    public boolean hasWorkerThread() {
        return true;
    }

    @Override
    public EditableItem getEditItem() {
        return new IrDroidSettingsView(this);
    }

    @Override
    public int getIconResource() {
        return R.drawable.transmit;
    }

    @Override
    public String getXmlType() {
        return "IRDroidUSB";
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
