/*
 * Base for devices whose connection state is only a flag set when their gateway is resolved.
 * connect looks up the gateway registered under the device's gateway name, logs whether that
 * gateway itself is reachable, and marks the device connected; isConnected reports the flag.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import org.w3c.dom.Node;

public abstract class ConnectableDevice extends Device2 {

    private boolean connected;

    public ConnectableDevice() {
        connected = false;
    }

    public ConnectableDevice(Node node) {
        super(node);
        connected = false;
    }

    @Override
    public synchronized void connect() {
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
        if (gateway != null) {
            if (gateway.isConnected())
                Log.logInfo((new StringBuilder()).append("Device ").append(getId()).append(" connected to ")
                        .append(gateway.getGatewayId()).toString(), LogCategory.GATEWAYCOMM);
            else
                Log.logError((new StringBuilder()).append("Device ").append(getId()).append(" connected to ")
                        .append(gateway.getGatewayId()).append(" (not accessible)").toString(),
                        LogCategory.GATEWAYCOMM);
            // The flag is set as soon as a gateway exists, even one that isn't connected, so
            // isConnected means the gateway was found, not that it is reachable; only the
            // missing-gateway branch leaves it false.
            connected = true;
        } else {
            Log.logError((new StringBuilder()).append("There is no Gateway for device ").append(getId()).toString(),
                    LogCategory.CONFIGURATION);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
