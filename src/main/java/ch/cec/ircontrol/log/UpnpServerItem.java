/*
 * Top container for one media server, with no parent. Because its container is null, it browses
 * from the root object, and it takes its title and icon from the device's friendlyName and icon
 * URL.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.upnp.UpnpDevice;

public class UpnpServerItem extends UpnpContainerItem {
  private UpnpDevice server;

  public UpnpServerItem(UpnpDevice device) {
    super(device, null, null);
    server = device;
  }

  @Override
  public String getTitle() {
    return server.getInfo("friendlyName");
  }

  @Override
  public String getImageUrl() {
    return server.getIconUrl();
  }
}
