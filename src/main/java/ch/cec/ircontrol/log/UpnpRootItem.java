/*
 * Top of the UPnP tree. On construction it looks up the discovery gateway, which the registry
 * creates on first lookup, and adds one server item per device offering the ContentDirectory
 * service. With no gateway it stays empty; it is always a directory and has no title.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;

public class UpnpRootItem extends Item {
  public UpnpRootItem(BluesoundSystem system, Item parent) {
    super(parent);
    UpnpDiscovery gateway = (UpnpDiscovery) ControlRegistry.getInstance().findGateway("gw.UPnP");
    if (gateway != null) {
      for (UpnpDevice device : gateway.getDevicesWithService("urn:schemas-upnp-org:service:ContentDirectory:1")) {
        addChild(new UpnpServerItem(device));
      }
    }
  }

  @Override
  public ItemType getType() {
    return ItemType.DIRECTORY;
  }

  @Override
  public String getTitle() {
    return null;
  }
}
