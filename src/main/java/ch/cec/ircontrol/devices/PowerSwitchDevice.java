/*
 * Device for a MyStrom power switch whose commands are one StringCommand per name from
 * MyStromGateway.getCommands, added by both constructors. executeCommand wraps its parameters in a
 * StringCommand or a CallbackCommand and queues it on the gateway registered under this device's
 * id. connect only logs whether that gateway exists and is reachable. Editing goes through
 * PowerSwitchPanel.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.CallbackCommand;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.StringCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;

import org.w3c.dom.Node;

public class PowerSwitchDevice extends ConnectableDevice
    {
        public PowerSwitchDevice()
            {
                addOutlets();
            }

        public PowerSwitchDevice(Node node)
            {
                super(node);
                addOutlets();
            }

        @Override
        public String getTypeName()
            {
                return "MyStrom Power Switch";
            }

        @Override
        public Command createCommand(Node node)
            {
                return null;
            }

        private void addOutlets()
            {
                // Each command's id is the same as its name.
                for (String outlet:MyStromGateway.getCommands())
                    {
                        StringCommand command=new StringCommand(outlet);
                        command.setCommandId(outlet);
                        addCommand(command);
                    }
            }

        @Override
        public void executeCommand(Action action, Object[] parameters)
            {
            // One parameter sends a plain string command, and two parameters send a string command
            // with a Receiver callback; null or any other count does nothing, and casts of the
            // wrong type throw.
            if (parameters!=null && parameters.length==1)
                {
                    StringCommand command=
                            new StringCommand((String)parameters[0]);
                    Gateway gateway=
                            ControlRegistry.getInstance().findGatewayOfType(getId(), Gateway.class);

                    if (gateway!=null  && command!=null)
                        {
                            gateway.enqueueCommand(this, command);
                        }

                }
            else
            if (parameters!=null && parameters.length==2)
                {
                    CallbackCommand command=
                            new CallbackCommand((String)parameters[0],(Receiver) parameters[1]);
                    Gateway gateway=
                            ControlRegistry.getInstance().findGatewayOfType(getId(), Gateway.class);
                    if (gateway!=null  && command!=null)
                        gateway.enqueueCommand(this, command);
                }
            }

        @Override
        public boolean isAvailable()
            {
                return true;
            }

        public boolean isConfigurable()
            {
                return false;
            }

        public boolean isLocal() {
            return false;
        }

        @Override
        public String getType()
            {
                return "MyStrom";
            }

        @Override
        public synchronized void connect()
            {
                super.connect();
                // After base connection, only logs whether the gateway exists and whether it is
                // connected; the device state is not changed.
                Gateway gateway=ControlRegistry.getInstance().findGatewayOfType(getId(), Gateway.class);
                if (gateway!=null)
                    {
                        if (gateway.isConnected())
                            {
                                Log.logInfo("Device "+getGatewayId()+" connected to "+gateway.getGatewayId(),LogCategory.GATEWAYCOMM);
                            }
                            else
                            {
                                Log.logError("Device "+getGatewayId()+" connected to "+gateway.getGatewayId()+" (not accessible)",LogCategory.GATEWAYCOMM);
                            }
                    }
                    else
                    {
                        Log.logError("There is no Gateway for device "+getGatewayId(), LogCategory.CONFIGURATION);
                    }
            }

        @Override
        public Command createCommand()
            {
                return null;
            }

        @Override
        public DeviceEditor createEditor()
            {
                // The editor builds a new PowerSwitchDevice from the entered id.
                return new PowerSwitchPanel(this);
            }


        @Override
        public EditableItem getEditItem()
            {
                return createEditor();
            }


    }
