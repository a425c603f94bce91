/*
 * Leaf wrapping one UPnP media item. Its title, album art and artist subtitle come straight from
 * that item, and getItem hands the wrapped item to callers.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpItem;

public class UpnpEntryItem extends Item {
  private UpnpDevice device;
  private UpnpItem item;

  public UpnpEntryItem(UpnpDevice device, Item parent, UpnpItem item) {
    super(parent);
    this.device = device;
    this.item = item;
  }

  @Override
  public ItemType getType() {
    return ItemType.ELEMENT;
  }

  @Override
  public String getTitle() {
    return item.getTitle();
  }

  @Override
  public String getImageUrl() {
    return item.getAlbumArtUri();
  }

  public UpnpItem getItem() {
    return item;
  }

  public String getSubtitle() {
    return item.getArtist();
  }
}
