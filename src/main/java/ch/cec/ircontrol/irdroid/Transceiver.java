package ch.cec.ircontrol.irdroid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The IrDroid USB transceiver, reached as a CDC serial device through the FtdiUsbDriver. The
 * transceiver is kept in the sampling mode of its firmware: received IR arrives as 16-bit
 * durations ending with 0xFF 0xFF, and a transmit command sends durations in the same format.
 */
public class Transceiver {

    private static final int BAUD_RATE = 115200;
    private static final String ACTION_USB_PERMISSION = "ch.cec.ircontrol.USB_PERMISSION";

    /** Five zero bytes bring the firmware back to its base mode from any state. */
    private static final byte[] RESET = { 0x00, 0x00, 0x00, 0x00, 0x00 };
    /** Enters the sampling mode, answered with "S01". */
    private static final byte SAMPLING_MODE = 'S';
    /** Transmit, preceded by handshake (0x26) and notify on complete (0x25) for this transmission. */
    private static final byte[] TRANSMIT = { 0x26, 0x25, 0x03 };
    /** The firmware takes the transmit data in packets of up to 62 bytes, each one asked for with a handshake byte. */
    private static final int PACKET_SIZE = 62;
    private static final long REPLY_TIMEOUT = 1000;

    private FtdiUsbDriver driver;
    private boolean connected = false;
    private boolean enabled = false;
    /**
     * This holds bytes read from the device but not yet consumed, shared by readData and
     * readReply. It is only touched under this object's lock.
     */
    private ArrayList<Byte> pending = new ArrayList<Byte>();

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Opens the first attached IrDroid and puts it in sampling mode. Without the USB permission it
     * is asked for, and the transceiver stays closed until the next open.
     */
    public synchronized boolean open() {
        Context context = IRControlApplication.getInstance();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        // The first matching device that has permission and opens is used; if opening fails, the
        // next match is tried.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != IrDroidGateway.VENDOR_ID || device.getProductId() != IrDroidGateway.PRODUCT_ID) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                Log.logInfo("Request USB permission for IrDroid", LogCategory.GATEWAYCOMM);
                // setPackage makes the permission broadcast explicit to this app.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                // From API 31 a PendingIntent must state its mutability. The system adds the
                // permission result to this intent, so it has to be mutable.
                int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
                // The answer arrives later by broadcast, and open has to be called again after it.
                return false;
            }
            driver = new FtdiUsbDriver(usbManager);
            if (driver.matchDevice(device) && driver.open(BAUD_RATE)) {
                // connected must be set before activate, which returns early otherwise.
                connected = true;
                activate();
                return true;
            }
            Log.logError("IrDroid USB device could not be opened", LogCategory.GATEWAYCOMM);
            driver.close();
            driver = null;
        }
        return false;
    }

    public synchronized void close() {
        connected = false;
        enabled = false;
        pending.clear();
        if (driver != null) {
            driver.close();
            driver = null;
        }
    }

    /**
     * Closes the connection and opens it again, which also brings the firmware back to sampling
     * mode.
     */
    public synchronized void reset() {
        close();
        open();
    }

    /**
     * Resets the firmware and enters the sampling mode.
     */
    public synchronized void activate() {
        if (!connected) {
            return;
        }
        driver.write(RESET);
        // The pause lets the firmware's reaction to the reset arrive, so drain can drop it.
        ThreadPool.sleepMillis(50);
        drain();
        driver.write(new byte[] { SAMPLING_MODE });
        // A failure is only logged, and the connection stays open.
        if (readReply() != SAMPLING_MODE) {
            Log.logError("IrDroid did not enter sampling mode", LogCategory.GATEWAYCOMM);
        }
        // the protocol version follows the 'S'
        readReply();
        readReply();
    }

    /**
     * While enabled, the received IR data is handed out by readData; enabling drops what arrived
     * before.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (enabled && connected) {
            drain();
        }
        this.enabled = enabled;
    }

    /**
     * Returns the bytes received since the last call: null when the transceiver is not connected
     * or the read failed, an empty array when nothing arrived (or the receiver is not enabled).
     */
    public synchronized byte[] readData() {
        if (!connected) {
            return null;
        }
        byte[] buffer = new byte[64];
        // At most 64 bytes are read per call; anything beyond that is left for the next call.
        int read = driver.read(buffer);
        if (read < 0) {
            return null;
        }
        // Bytes are read even while disabled, then dropped, so old input does not pile up for a
        // later enable.
        for (int i = 0; i < read; i++) {
            pending.add(buffer[i]);
        }
        if (!enabled) {
            pending.clear();
            return new byte[0];
        }
        byte[] data = new byte[pending.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = pending.get(i);
        }
        pending.clear();
        return data;
    }

    /**
     * Transmits a sequence of 16-bit durations ending with 0xFF 0xFF.
     * @throws IOException when the transceiver is not connected, does not answer or reports a
     * failed transmission.
     */
    public synchronized void send(byte[] sequence) throws IOException {
        if (!connected) {
            throw new IOException("IrDroid is not connected");
        }
        // Received IR data still waiting is dropped so it is not taken as a handshake.
        drain();
        write(TRANSMIT);
        int pos = 0;
        while (pos < sequence.length) {
            // Any byte counts as the handshake for the next packet. For example, a 130-byte
            // sequence goes out as packets of 62, 62 and 6.
            int handshake = readReply();
            if (handshake < 0) {
                throw new IOException("IrDroid handshake timeout");
            }
            int count = Math.min(PACKET_SIZE, sequence.length - pos);
            write(Arrays.copyOfRange(sequence, pos, pos + count));
            pos += count;
        }
        // the last handshake, then 'C' (complete) or 'F' (failed)
        int reply = readReply();
        // A reply equal to 62 is taken as a further handshake and skipped. A timeout reaches the
        // check below as -1.
        while (reply == PACKET_SIZE) {
            reply = readReply();
        }
        if (reply != 'C') {
            throw new IOException("IrDroid transmit failed (" + reply + ")");
        }
    }

    private void write(byte[] data) throws IOException {
        // A negative driver result means the write failed.
        if (driver.write(data) < 0) {
            throw new IOException("IrDroid USB write failed");
        }
    }

    /**
     * The next byte from the transceiver, or -1 when none arrives within the reply timeout.
     */
    private int readReply() {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        byte[] buffer = new byte[64];
        while (pending.isEmpty() && System.currentTimeMillis() < end) {
            // A negative read adds nothing, and polling continues until the timeout.
            int read = driver.read(buffer);
            for (int i = 0; i < read; i++) {
                pending.add(buffer[i]);
            }
        }
        if (pending.isEmpty()) {
            return -1;
        }
        // The mask turns 0xFF into 255, so -1 only ever means a timeout.
        return pending.remove(0) & 0xFF;
    }

    /**
     * Drops all input waiting on the device and in the pending buffer.
     */
    private void drain() {
        pending.clear();
        byte[] buffer = new byte[64];
        // Reads continue until a read returns 0 or less; data arriving after that is kept.
        while (driver.read(buffer) > 0) {
        }
    }
}
