/*
 * Discovers AirPlay devices over multicast DNS and turns them into Apple TV gateways. start
 * registers this object as a response listener on the shared MulticastDns instance and sends the
 * AirPlay service query from a pool thread. Each response whose display name contains that service
 * type is resolved to a MAC address and passed to notifyDevice as a DiscoveredDevice tagged with
 * AppleTvGateway. createDevice delegates to createDevice2, which builds the gateway from such a
 * record.
 */
package ch.cec.ircontrol.apple;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.discovery.AbstractDiscovery;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class AirPlayService extends AbstractDiscovery implements MulticastDns.ResponseListener
{
    private boolean broadcasting;

    @Override
    public NetworkGateway createDevice2(DiscoveredDevice device)
    {
        AppleTvGateway result = new AppleTvGateway();
        result.setConfiguredIp(device.getDeviceId());
        result.setMacAddress(device.getHost());
        DnsService source = (DnsService) device.getSource();
        result.setNetName(device.getName());
        return result;
    }

    @Override
    public void start()
    {
        broadcasting = true;

        ThreadPool.execute(new TaskBase()
        {
            public void execute()
            {
                MulticastDns uDns = MulticastDns.getInstance();
                uDns.addListener(AirPlayService.this);
                uDns.query("_airplay._tcp.local");
            }
        }, "AirPlay Broadcasting Service");
    }

    @Override
    public void onResponse(DnsService service)
    {
        if (service.getDisplayName().indexOf("_airplay._tcp.local") >= 0)
        {
            // The MAC is looked up in up to three steps: the cached table, the table again after
            // refreshing the ARP entry for the host, then an active resolve. If all three come
            // back empty, the device is still reported, with that empty MAC.
            String macAddress = NetworkScanner.getInstance().getMacForIp(service.getHost());
            if (StringUtils.isEmpty(macAddress))
            {
                NetworkScanner.getInstance().refreshArpEntry(service.getHost());
                macAddress = NetworkScanner.getInstance().getMacForIp(service.getHost());
                if (StringUtils.isEmpty(macAddress))
                {
                    macAddress = NetworkScanner.getInstance().resolveMacForIp(service.getHost());
                }
            }
            DiscoveredDevice device = new DiscoveredDevice(service.getHost(), macAddress, service.getDisplayName(), service);
            device.setDeviceClass(AppleTvGateway.class);
            notifyDevice(device);
        }
    }

    @Override
    public boolean supports(Class<? extends Gateway> deviceClass)
    {
        // Uses equals, not isAssignableFrom, so only the exact AppleTvGateway class matches and
        // subclasses are not supported.
        return AppleTvGateway.class.equals(deviceClass);
    }

    @Override
    public Gateway createDevice(DiscoveredDevice device)
    {
        return createDevice2(device);
    }

    @Override
    public void stop()
    {
        broadcasting = false;
    }
}
