/*
 * Runs an HTTP listener on port 8080 and treats each requested path as a button event, forwarding
 * it to the matching MyStromButtonDevice gateways. start creates and starts the web server at most
 * once per broker instance. updateButtonMacro does the parsing and matching on the server thread
 * for each GET request.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.net.NetworkScanner;

public class ButtonBroker
    {
        private WebServer server;

        public final static int WEB_PORT1 = 8080;
        /**
         * Port shared with DeviceDiscovery and MyStromButtonDevice for the SocketBroker listener.
         */
        public final static int SERVER_PORT1 = 7980;

        // The requested path has the form <mac without colons>-<action>.
        private void updateButtonMacro(String ip, String action)
            {
                // For "aabbccddeeff-single" the split gives two parts; a path with no dash or with
                // more than one dash is ignored.
                String[] parts=action.split("[-]");
                if (parts.length!=2)
                    {
                        return;
                    }
                int i=0;
                if (parts[0].length()!=12)
                    {
                        return;
                    }
                // Inserts colons every two characters, so "AABBCCDDEEFF" becomes
                // "aa:bb:cc:dd:ee:ff" after lowercasing, matching the lowercase form
                // DeviceDiscovery stores.
                String mac= parts[0].substring(i, i + 2) + ':' + parts[0].substring(i + 2, i + 4) + ':' + parts[0].substring(
                        i + 4, i + 6) + ':' + parts[0].substring(i + 6, i + 8) + ':' + parts[0].substring(i + 8, i + 10) + ':' + parts[0].substring(i + 10, i + 12);
                mac=mac.toLowerCase();
                String macroid=parts[1];
                Gateway devices[]=ControlRegistry.getInstance().getGatewaysByClass(MyStromButtonDevice.class);
                for (Gateway gateway:devices)
                    {
                        MyStromButtonDevice button=(MyStromButtonDevice) gateway;
                        // A button matches if its resolved IP equals the requester's IP, or if the
                        // path MAC equals both its configured MAC and the ARP MAC of the
                        // requester; every matching button fires.
                        if (ip!=null && (ip.equals(button.resolveIp())
                                || (mac.equals(button.getMac()) && mac.equals(NetworkScanner.getInstance().getMacForIp(ip)))))
                        button.triggerMacro(macroid);
                    }
       }

        public synchronized void start()
            {
                // Synchronized null check, so repeated start calls on one broker reuse the running
                // server.
                if (server==null)
                    {
                      server=new WebServer(WEB_PORT1)
                            {
                                @Override
                                public void onRequest(String host, String action)
                                    {
                                        super.onRequest(host, action);
                                        updateButtonMacro(host,action);
                                    }
                            };
                        server.start();
                    }
            }




    }
