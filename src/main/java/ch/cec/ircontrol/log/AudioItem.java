/*
 * Represents a playable entry in a browse tree, built from an XML node. Its title, subtext, image
 * and URL are read from the node's copied attributes, and playStream hands them to a gateway
 * action on a background thread.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import org.w3c.dom.Node;

public class AudioItem extends Item {
  private BluesoundSystem system;

  public AudioItem(BluesoundSystem system, Item parent, Node n) {
    super(parent, n);
    this.system = system;
  }

  @Override
  public ItemType getType() {
    return ItemType.ELEMENT;
  }

  @Override
  public String getTitle() {
    return getText();
  }

  @Override
  public String getImageUrl() {
    return getImage();
  }

  public String getText() {
    return getAttribute("text");
  }

  public String getSubtext() {
    return getAttribute("subtext");
  }

  public String getUrl() {
    return getAttribute("URL");
  }

  public String getImage() {
    return getAttribute("image");
  }

  /**
   * Returns at once, because the action is built and executed on a pool thread. It sends the text,
   * preset_id, image and URL attributes; the URL is stored under "URL" but sent as "url".
   */
  public void playStream() {
    ThreadPool.execute(new TaskBase() {
      @Override
      public void execute() {
        BluesoundAction a = new BluesoundAction(system.getGatewayId(), "PlayTuneIn");
        a.addParameter("title1", getText());
        a.addParameter("preset_id", getAttribute("preset_id"));
        a.addParameter("image", getImage());
        a.addParameter("url", getUrl());
        a.execute();
      }
    }, "Play TuneIn Stream");
  }
}
