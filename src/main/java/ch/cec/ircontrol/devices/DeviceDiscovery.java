/*
 * Discovers MyStrom buttons by listening on the SocketBroker for port 7980. Each packet from
 * another host gets its MAC through ARP and must pass resolveHost before it is reported with
 * notifyDevice. createDevice2 turns an accepted discovery into a configured MyStromButtonDevice.
 * start registers the listener once, and stop removes it and clears the field so a later start
 * registers a fresh one.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.discovery.AbstractDiscovery;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.SocketBroker.BroadcastListener;
import ch.cec.ircontrol.util.StringUtils;

import java.net.InetAddress;

public class DeviceDiscovery extends AbstractDiscovery
    {
        private boolean running=false;
        private BroadcastListener serverListener;

        protected DeviceDiscovery()
            {
                super();

            }

        @Override
        public NetworkGateway createDevice2(DiscoveredDevice gateway)
            {
                MyStromButtonDevice button=
                        new MyStromButtonDevice();
                // The discovered device id carries the IP and its host field carries the MAC, as
                // set in onReceive.
                button.setConfiguredIp(gateway.getDeviceId());
                button.setMacAddress(gateway.getHost());
                button.setPort(MyStromButtonDevice.defaultPort());
                button.setNetName(gateway.getName());
                return button;
            }

        @Override
        public void start()
            {
                running=true;
                // The broker is opened on every start, but the listener is only added while none
                // is registered.
                SocketBroker serverBroker= SocketBroker.open(ButtonBroker.SERVER_PORT1);
                if (serverListener==null)
                    {
                        serverListener=new BroadcastListener()
                            {
                                @Override
                                public void onReceive(byte[] data, String host)
                                    {
                                        // Packets sent from this device's own IP are ignored.
                                        if (host!=null && host.equals(NetworkScanner.getInstance().getLocalIpAddress()))
                                            {
                                                return;
                                            }
                                        // Refreshes the ARP entry before the lookup and falls back
                                        // to active resolution when the cached MAC is empty.
                                        NetworkScanner.getInstance().refreshArpEntry(host);
                                        String mac=NetworkScanner.getInstance().getMacForIp(host);
                                        if (StringUtils.isEmpty(mac))
                                        {
                                            mac=NetworkScanner.getInstance().resolveMacForIp(host);
                                        }
                                        // The raw packet is kept as the source so resolveHost can
                                        // check it against the MAC.
                                        DiscoveredDevice device=new DiscoveredDevice(host,"",data);
                                        device.setHost(mac);
                                        device.setDeviceClass(MyStromButtonDevice.class);
                                        device.setName(NetworkScanner.getInstance().lookupHostName(host));
                                        // Only packets that pass the check are reported.
                                        if (resolveHost(device))
                                        {
                                            notifyDevice(device);
                                        }

                                    }


                        };
                    serverBroker.addListener(serverListener);
                    }
            }

        @Override
        public boolean supports(Class<? extends Gateway> clazz)
            {
                return MyStromButtonDevice.class.equals(clazz);
            }

        // Accepts a 12 byte packet whose first six bytes are the sender's MAC and whose seventh byte is 0.
        private boolean resolveHost(DiscoveredDevice gateway)
            {
                byte[] b=(byte[]) gateway.getSource();
                if (b==null || b.length!=12)
                    {
                        return false;
                        }
                      String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            b[0], b[1], b[2], b[3], b[4], b[5]).toLowerCase();
                    if (mac.equals(gateway.getHost()) && b[6]==0)
                        {
                            try
                                {
                                    // Stores the canonical host name of the IP as the service
                                    // type; a failed lookup is ignored and the device is still
                                    // accepted.
                                    gateway.setServiceType(InetAddress.getByName(gateway.getDeviceId()).getCanonicalHostName());
                                }
                            catch (Exception exx)
                                {

                                }
                            return true;
                        }
                        return false;
            }

        @Override
        public Gateway createDevice(DiscoveredDevice device)
        {
        return createDevice2(device);
    }

        @Override
        public void stop()
            {
                running=false;
                // Stops the broadcast on port 7980, then removes this listener if a broker can
                // still be opened.
                Broadcast.killBroadcast(ButtonBroker.SERVER_PORT1);
                if (SocketBroker.open(ButtonBroker.SERVER_PORT1)!=null)
                    {

                        SocketBroker.open(ButtonBroker.SERVER_PORT1).removeListener(serverListener);
                    }
                // Cleared so the next start registers a listener again.
                serverListener=null;

            }
    }
