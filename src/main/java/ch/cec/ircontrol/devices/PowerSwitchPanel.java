/*
 * Editor that creates a new PowerSwitchDevice whose id is taken from the editor's id field; only
 * the id is carried over.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;

public class PowerSwitchPanel extends DeviceEditor
    {
        public PowerSwitchPanel(Device2 parent)
            {
                super(parent);
            }

        public PowerSwitchDevice getPowerSwitch()
            {
                PowerSwitchDevice chain=new PowerSwitchDevice();
                chain.setId(getIdText());
                return chain;
            }
        @Override
        public Device2 createDevice()
            {
                return getPowerSwitch();
            }


    }
