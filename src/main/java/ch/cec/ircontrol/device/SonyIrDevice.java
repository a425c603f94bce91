/*
 * Device controlled through a Sony IR gateway, whose keys are learned from that gateway at run
 * time. connect resolves the SonyIrGateway by the device's gateway name and starts a background
 * task that polls it for the configured device name; once the device is found, its keys are stored
 * by type name and the device counts as connected. createKeyCommands turns those keys into
 * commands, and executeCommand resolves a command by id, sets its frame from the triggering IR
 * action and queues it on the gateway. Only the device name is saved beyond the common header.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SonyCommand;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.controls.EditableItem;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.Key;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public class SonyIrDevice extends Device2 {

    /**
     * Set by the initialization task once the gateway knows the device; null before then.
     */
    private Device sonyDevice;
    /**
     * Written by the pool thread; isConnected returns it.
     */
    private boolean initialized;
    /**
     * Maps each key type name to its key and is filled by the initialization task; until then it
     * is empty, so getKey returns null and createKeyCommands returns an empty array.
     */
    private HashMap<String, Key> keys;
    private String deviceName;
    
    public SonyIrDevice() {
        initialized = false;
        keys = new HashMap<String, Key>();
    }

    public SonyIrDevice(Node node) {
        super(node);
        initialized = false;
        keys = new HashMap<String, Key>();
        deviceName = XmlUtils.getString(node, "sony.devicename");
    }

    @Override
    public String getTypeName() {
        return "Sony IR Device";
    }

    public Device getSonyDevice() {
        return sonyDevice;
    }

    /**
     * Creates one command per known key: the key type's string becomes the Sony key and its
     * lower-cased form the command id, so a type printing as VOLUME_UP gives id volume_up. The
     * order follows the map, not a sort.
     */
    public SonyCommand[] createKeyCommands() {
        List<SonyCommand> list = new ArrayList<SonyCommand>();
        for (Key key : keys.values()) {
            SonyCommand command = new SonyCommand(this);
            command.setSonyKey(key.getType().toString());
            command.setCommandId(key.getType().toString().toLowerCase());
            list.add(command);
            isConnected();
        }
        return list.toArray(new SonyCommand[list.size()]);
    }

    @Override
    public Command createCommand(Node node) {
        return new SonyCommand(this, node);
    }

    @Override
    public void executeCommand(Action action, Object[] args) {
        // Expects exactly one argument, the command id; anything else is ignored without logging.
        if (args == null || args.length != 1)
            return;
        SonyCommand command = (SonyCommand) getCommand((String) args[0]);
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
        if (gateway != null && command != null) {
            // The action must be an IrAction; its frame goes into the command before it is queued.
            command.setFrame((IrAction) action);
            gateway.enqueueCommand(this, command);
        } else {
            StringBuilder text = new StringBuilder();
            // When both are missing only the gateway is reported, since it is checked first.
            if (gateway == null) {
                text.append("No Gateway found to execute Command ");
                text.append(args[0]).append(" Gateway ID: ").append(getGatewayName());
                Log.logError(text.toString(), LogCategory.CONFIGURATION);
            } else if (command == null) {
                text.append("No Command found with id ").append(args[0]);
                Log.logError(text.toString(), LogCategory.CONFIGURATION);
            }
        }
    }

    /**
     * Returns at once because the work runs on the thread pool, so isConnected can still be false
     * right after this call.
     */
    public void initializeDevice(final SonyIrGateway gateway, final String name) {
        ThreadPool.execute(new TaskBase() {

            @Override
            public void execute() {
                try {
                    long startTime = (new Date()).getTime();
                    // poll the gateway until the device is known or the timeout is reached
                    while (true) {
                        // A null or invisible gateway isn't treated as an error here; the loop
                        // keeps waiting until the timeout.
                        if (gateway != null && gateway.isVisible()) {
                            sonyDevice = gateway.getDevice(name);
                            if (sonyDevice != null) {
                                // Keys are stored under their type's string, so a later key with
                                // the same type replaces an earlier one.
                                for (Object item : sonyDevice.getKeyList()) {
                                    Key key = (Key) item;
                                    keys.put(key.getType().toString(), key);
                                }
                                initialized = true;
                                Log.logInfo((new StringBuilder()).append("Sony device ")
                                        .append(SonyIrDevice.this.getName()).append(" initialized").toString(),
                                        LogCategory.GATEWAYCOMM);
                                return;
                            }
                        }
                        long delta = (new Date()).getTime() - startTime;
                        // Time is measured from the task's start, with a 200 ms sleep per round,
                        // so the gateway is polled for a little over five seconds before the
                        // failure is logged and initialized stays false.
                        if (delta > 5000L) {
                            Log.logError((new StringBuilder()).append("Sony device ")
                                    .append(SonyIrDevice.this.getName()).append(" could not been initialized")
                                    .toString(), LogCategory.GATEWAYCOMM);
                            return;
                        }
                        Thread.sleep(200L);
                    }
                } catch (InterruptedException e) {
                    // An interruption ends the task with initialized still false.
                    throw rethrow(e);
                }
            }

            // passes the checked exception on unchanged
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, "Initialize Sony Device");
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String headerToXml(String indent) {
        // Only the Sony device name is added to the common header; the XML constructor reads it
        // back from the same element.
        return (new StringBuilder(String.valueOf(super.headerToXml(indent)))).append(indent)
                .append("<sony.devicename>").append(deviceName).append("</sony.devicename>\n\r").toString();
    }

    @Override
    public boolean supportsCommands() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public String getType() {
        return "SonyInfrared";
    }

    @Override
    public void connect() {
        // Each call starts a new polling task with the name last read or set.
        initializeWithName(deviceName);
    }

    @Override
    public Command createCommand() {
        return new SonyCommand(this);
    }

    protected void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public DeviceEditor createEditor() {
        return new SonyGatewaySetup(this);
    }

    public void initializeWithName(String name) {
        // The gateway may be null here; the polling task then waits out its timeout and logs the
        // failure.
        initializeDevice(ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), SonyIrGateway.class), name);
    }

    public Key getKey(String key) {
        return keys.get(key);
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

    @Override
    public boolean isConnected() {
        return initialized;
    }

}
