/*
 * Turns UPnP broadcast results into discovered MyStromGateway and HueGateway devices. start
 * registers this object as an event listener and, on a pool thread, looks up the registered UPnP
 * gateway. After that, each broadcastresult event carrying a UpnpDevice is given a MAC address
 * through the network scanner, classified with matches and reported through notifyDevice.
 * createDevice later rebuilds a gateway from such a DiscoveredDevice, and stop unregisters the
 * listener so later events are not handled.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class BroadcastDiscovery extends AbstractDiscovery implements EventListener {

   /**
    * Protected, so instances come from subclasses or code in the same package.
    */
   protected BroadcastDiscovery() {}

   @Override
   public NetworkGateway createDevice2(final DiscoveredDevice device) {
      // isAssignableFrom is true when the device class is MyStromGateway itself or one of its
      // supertypes, so for a shared supertype the first branch wins.
      if (device.getDeviceClass().isAssignableFrom(MyStromGateway.class)) {
         MyStromGateway gateway = new MyStromGateway();
         // The device id becomes the configured IP and the host becomes the MAC address; the port
         // comes from the type's default, not from discovery.
         gateway.setConfiguredIp(device.getDeviceId());
         gateway.setMacAddress(device.getHost());
         gateway.setPort(MyStromGateway.getDefaultPort());
         gateway.setNetName(device.getName());
         return gateway;
      } else if (device.getDeviceClass().isAssignableFrom(HueGateway.class)) {
         HueGateway gateway = new HueGateway();
         gateway.setConfiguredIp(device.getDeviceId());
         gateway.setMacAddress(device.getHost());
         gateway.setPort(HueGateway.getDefaultPort());
         gateway.setNetName(device.getName());
         return gateway;
      }
      // Classes matching neither branch give null, which createDevice passes on unchanged.
      return null;
   }

   @Override
   public void start() {
      // Registered first so onEvent receives broadcast results from now on; stop removes it again.
      EventDispatcher.addListener(this);
      ThreadPool.execute(new TaskBase() {

         @Override
         public void execute() {
            // Runs on a pool thread; when no gateway of type gw.UPnP is registered the task does
            // nothing.
            UpnpDiscovery upnpDiscovery = ControlRegistry
               .getInstance().findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
            if (upnpDiscovery != null) {
               upnpDiscovery.isActive();
            }
         }
      }, "UPnP Broadcasting Service");
   }

   @Override
   public void onEvent(Event event) {
      // Only events with property broadcastresult whose extra is a UpnpDevice are handled; all
      // others are ignored.
      if("broadcastresult".equals(event.getProperty())){
         Object extra = event.getExtra();
         if(extra instanceof UpnpDevice){
            UpnpDevice upDevice = (UpnpDevice)extra;
            // The device name is used as its IP here: the ARP entry is refreshed first so the
            // cached lookup can find the MAC, and resolveMacForIp is the fallback when that lookup
            // gives null or empty.
            NetworkScanner.getInstance().refreshArpEntry(upDevice.getName());
            String macAddress = NetworkScanner.getInstance().getMacForIp(
               upDevice.getName());
            if (StringUtils.isEmpty(macAddress)) {
               macAddress = NetworkScanner.getInstance().resolveMacForIp(
                  upDevice.getName());
            }
            // mystrom is tested before hue, so a device matching both becomes a MyStromGateway; a
            // device matching neither is not reported.
            if(upDevice.matches("mystrom")){
               DiscoveredDevice device = new DiscoveredDevice(upDevice.getName(),
                  macAddress, upDevice.getInfo("friendlyName"), upDevice);
               // The name is replaced by the device's network info, which createDevice2 later
               // copies into setNetName.
               device.setName(upDevice.getNetworkInfo());
               device.setDeviceClass(MyStromGateway.class);
               notifyDevice(device);
            }else if(upDevice.matches("hue")){
               DiscoveredDevice device = new DiscoveredDevice(upDevice.getName(),
                  macAddress, upDevice.getInfo("friendlyName"), upDevice);
               device.setName(upDevice.getNetworkInfo());
               device.setDeviceClass(HueGateway.class);
               notifyDevice(device);
            }
         }
      }
   }

   @Override
   public boolean supports(Class<? extends Gateway> gatewayClass) {
      // Exact class equality, unlike the isAssignableFrom checks in createDevice2, so subclasses
      // of the two gateways give false.
      if (MyStromGateway.class.equals(gatewayClass)) {
         return true;
      } else if (HueGateway.class.equals(gatewayClass)) {
         return true;
      }
      return false;
   }

   @Override
   public Gateway createDevice(DiscoveredDevice device) {
      // Delegates so both entry points share one mapping; unsupported classes give null.
      return createDevice2(device);
   }

   @Override
   public void stop() {
      // Only the listener is removed; a lookup task already queued by start still runs.
      EventDispatcher.removeListener(this);
   }


}
