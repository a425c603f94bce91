/*
 * Directory over a UPnP media server's content, with children loaded on demand. The first time
 * getType finds no children, it browses the container, or the root object "0" when none is set.
 * Sub-containers become further UpnpContainerItems and media items become UpnpEntryItem leaves;
 * objects of other types are skipped.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.upnp.Container;
import ch.cec.ircontrol.upnp.MediaObject;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpItem;

public class UpnpContainerItem extends NodeItem {
  private UpnpDevice device;
  private Container container;

  public UpnpContainerItem(UpnpDevice device, Item parent, Container container) {
    super(parent);
    this.device = device;
    this.container = container;
  }

  @Override
  public ItemType getType() {
    // Children already present means the browse has run. A browse that returned nothing is
    // repeated on the next call.
    if (getChildren().length > 0) {
      return ItemType.DIRECTORY;
    } else {
      MediaObject[] objects;
      if (container == null) {
        objects = device.browseObject("0");
      } else {
        objects = device.browse(container);
      }
      for (MediaObject o : objects) {
        if (o instanceof Container) {
          addChild(new UpnpContainerItem(device, this, (Container) o));
        }
        if (o instanceof UpnpItem) {
          addChild(new UpnpEntryItem(device, this, (UpnpItem) o));
        }
      }
    }
    return ItemType.DIRECTORY;
  }

  @Override
  public String getTitle() {
    return container.getTitle();
  }

  @Override
  public String getImageUrl() {
    return container.getAlbumArtUri();
  }
}
