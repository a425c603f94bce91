/*
 * Holds a device id, a command, a power state and a color, and sends the command to the device
 * registered under that id when run2 is called. It can be built from an XML node, filled field by
 * field, copied through onEvent and edited through a ColorActionEditor. innerXml writes back the
 * same device, command, state and color element names that the XML constructor reads.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class ColorAction extends Action implements DeviceCommand
{
  /**
   * Three-valued: on, off or not_set, where not_set keeps the state element out of innerXml; the
   * no-argument and two-argument constructors leave it null.
   */
  private PowerState              state;
  private String                  color;
  private String device;
  private String command;
  /**
   * Defaults to 1000 ms and is neither read by the XML constructor nor written by innerXml.
   */
  private int                     timeoutMs = 1000;

  public ColorAction(String device, String command)
  {
    this.device = device;
    this.command = command;
  }

  public ColorAction()
  {
  }

  public ColorAction(Node element)
  {
    super(element);
    this.command = XmlUtils.readString(element, "command");
    this.device = XmlUtils.readString(element, "device");
    if (XmlUtils.hasAttribute(element, "state", String.class))
    {
      String txt = XmlUtils.readString(element, "state");
      // Any state text other than the exact names of on and off falls back to on, so "off" gives
      // off while "OFF" or "dim" give on.
      this.state = (PowerState.on.toString().equals(txt) ? PowerState.on : (PowerState.off.toString().equals(txt) ? PowerState.off : (PowerState.on)));
    }
    else
    {
      // An absent state attribute becomes not_set rather than null, which innerXml then leaves
      // out.
      this.state = PowerState.not_set;
    }

    if (XmlUtils.hasAttribute(element, "color", String.class))
    {
      this.color = XmlUtils.readString(element, "color");
    }
  }

  public void setDevice(String device)
  {
    this.device = device;
  }

  public void setCommand(String command)
  {
    this.command = command;
  }

  public void setColor(String color)
  {
    this.color = color;
  }

  public void setState(PowerState state)
  {
    this.state = state;
  }

  public void setTimeoutMs(int timeoutMs)
  {
    this.timeoutMs = timeoutMs;
  }

  public String getDevice()
  {
    return this.device;
  }

  public String getCommand()
  {
    return this.command;
  }

  public String getColor()
  {
    return this.color;
  }

  public PowerState getState()
  {
    return this.state;
  }

  public int getTimeoutMs()
  {
    return this.timeoutMs;
  }

  /**
   * Copies device, command, color and state into the given action only when it is a ColorAction;
   * copy relies on this to fill a fresh instance.
   */
  public void onEvent(Action event)
  {
    super.onEvent(event);
    if ((event instanceof ColorAction))
    {
      ColorAction other = (ColorAction) event;
      other.setDevice(this.device);
      other.setCommand(this.command);
      other.setColor(this.color);
      other.setState(this.state);
    }
  }

  public String getTypeName()
  {
    return "Color";
  }

  public String getDisplayName()
  {
    return "Color Action";
  }

  public EditableItem getEditItem()
  {
    return createEditor();
  }

  public Action copy()
  {
    ColorAction copy = new ColorAction();
    onEvent(copy);
    return copy;
  }

  public Object clone()
  {
    return copy();
  }

  public ActionEditor createEditor()
  {
    return new ColorActionEditor(this);
  }

  public void run2()
  {
    Device2 dev = ControlRegistry.getInstance().findDevice(this.device);
    if (dev != null)
    {
      // Passes this action itself plus the command as a one-element argument array.
      dev.executeCommand(this, new String[]{this.command});
    }
    else
    {
      Log.logError("Device not found " + this.device + "/" + this.command, LogCategory.CONFIGURATION);
    }
  }

  public String innerXml(String prefix)
  {
    StringBuilder buffer = new StringBuilder(super.innerXml(prefix));
    buffer.append(prefix + "<device>" + this.device + "</device>\n\r");
    buffer.append(prefix + "<command>" + this.command + "</command>\n\r");
    // A null or not_set state and a null or empty color are left out, so reading the output back
    // through the XML constructor yields not_set and a null color again.
    if ((this.state != null) && !PowerState.not_set.equals(this.state))
    {
      buffer.append(prefix + "<state>" + this.state + "</state>\n\r");
    }

    if ((this.color != null) && (this.color.length() > 0))
    {
      buffer.append(prefix + "<color>" + this.color + "</color>\n\r");
    }

    return buffer.toString();
  }
}
