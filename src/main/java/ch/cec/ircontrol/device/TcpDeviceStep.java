/*
 * An editor for TCP devices; createDevice returns a new TcpDeviceGateway bound to the callback's
 * current gateway id.
 */
package ch.cec.ircontrol.device;

public class TcpDeviceStep extends DeviceEditor {

    public TcpDeviceStep(TcpDeviceGateway tcpDeviceGateway) {
        super(tcpDeviceGateway);
    }

    @Override
    public Device2 createDevice() {
        TcpDeviceGateway device = new TcpDeviceGateway();
        device.setGatewayId(getCallback().getGatewayId());
        return device;
    }

}
