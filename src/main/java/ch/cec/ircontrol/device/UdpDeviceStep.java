/*
 * An editor for UDP devices; createDevice builds a new UdpDeviceGateway that carries only the id
 * typed in the editor.
 */
package ch.cec.ircontrol.device;

public class UdpDeviceStep extends DeviceEditor {

    public UdpDeviceStep(Device2 udpDeviceGateway) {
        super(udpDeviceGateway);
    }

    @Override
    public Device2 createDevice() {
        return createGateway();
    }

    public UdpDeviceGateway createGateway() {
        UdpDeviceGateway gateway = new UdpDeviceGateway();
        gateway.setId(getIdText());
        return gateway;
    }

}
