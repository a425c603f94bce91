/*
 * Sends set_IR for one module and port plus the connector mode's constant name: module 1 and port
 * 3 give "set_IR,1:3," followed by irMode.name() and CRLF. The reply is stored unchanged.
 */
package ch.cec.ircontrol.itach;

public class SetIrCommand extends DeviceCommand
{
    private int module;
    private int port;
    private ConnectorType irMode;
    private String response;

    public SetIrCommand(int module, int port, ConnectorType irMode)
    {
        this.module = module;
        this.port = port;
        this.irMode = irMode;
    }

    @Override
    public String getCommand()
    {
        return "set_IR," + module + ":" + port + "," + irMode.name() + "\r\n";
    }

    @Override
    public void handleResponse(String response)
    {
        this.response = response;
    }
}
