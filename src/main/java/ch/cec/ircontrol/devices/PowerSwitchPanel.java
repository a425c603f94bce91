package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.device.Device;
import ch.cec.ircontrol.device.DeviceEditor;

public class PowerSwitchPanel extends DeviceEditor
    {
        public PowerSwitchPanel(Device parent)
            {
                super(parent);
            }

        public PowerSwitchDevice getPowerSwitch()
            {
                PowerSwitchDevice chain=new PowerSwitchDevice();
                chain.setDeviceId(getIdText());
                return chain;
            }
        @Override
        public Device createDevice()
            {
                return getPowerSwitch();
            }


    }
