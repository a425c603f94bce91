/*
 * Contract for registering and looking up devices, gateways, IR protocol sections, macros,
 * scheduled macro steps and page setups, plus typed lookups and bitmap loading. ControlRegistry
 * implements it, and macros are registered through onEvent.
 */
package ch.cec.ircontrol.log;

import android.graphics.Bitmap;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.controls.PictureFile;

public interface Registry {
  void addDevice(Device2 device);

  void addSection(IrProtocol section);

  void addGateway(Gateway gateway);

  void onEvent(Macro macro);

  void addMacroStep(ScheduledMacro macro);

  void addSetup(PageDefinition def);

  void addSetupPart(PageFileRef part);

  Device2[] getDevices();

  Gateway[] getGateways();

  Macro[] getMacros();

  PageDefinition[] getSetups();

  PageFileRef[] getSetupParts();

  Device2 findDevice(String deviceId);

  Gateway findGateway(String gatewayId);

  Macro findMacro(String controlId);

  PageDefinition findSetup(String controlId);

  PictureFile[] getSetupActions(PageFileRef def);

  <T extends Device2> T findDeviceOfType(String id, Class<T> class1);

  <T extends Gateway> T findGatewayOfType(String gateway, Class<T> class1);

  Gateway[] getGatewaysByDevice(Class<? extends Device2> px3Device);

  /**
   * ControlRegistry treats the argument as a file path and decodes it directly.
   */
  Bitmap loadBitmap(String resourceUrl);

  PageFileRef getSetupPart(String path);
}
