/*
 * Process-wide store, reached through getInstance, for devices, gateways, IR protocol sections,
 * macros, page setups and scheduled macro steps, kept in maps keyed by their ids. It also manages
 * gateway lifecycles. initGateway starts gateways on the thread pool, and replace, remove and
 * reset stop them; devices are connected after gateways are queued. Lookups create the UPnP
 * discovery gateway on demand, and unused ids are generated by appending numbered suffixes. Only
 * getInstance, initAllGateways and disconnectDevices are synchronized; the other methods use the
 * maps without locks.
 */
package ch.cec.ircontrol.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.cec.ircontrol.apple.AppleTvDevice;
import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlRegistry implements Registry {
  /**
   * Single instance, created on the first getInstance call.
   */
  private static ControlRegistry instance;
  /**
   * Keyed by each device's gateway id, so adding a second device with the same id replaces the
   * first.
   */
  private HashMap<String, Device2> devices = new HashMap<String, Device2>();
  private HashMap<String, Gateway> gateways = new HashMap<String, Gateway>();
  private HashMap<String, IrProtocol> sections = new HashMap<String, IrProtocol>();
  private HashMap<String, Macro> macros = new HashMap<String, Macro>();
  /**
   * Page definitions keyed by file name.
   */
  private HashMap<String, PageDefinition> setups = new HashMap<String, PageDefinition>();
  private ArrayList<ScheduledMacro> macroSteps = new ArrayList<ScheduledMacro>();
  /**
   * Set by markInitialized and cleared by reset; here it is only read by isInitialized.
   */
  private boolean initialized = false;

  private ControlRegistry() {

  }

  public static synchronized ControlRegistry getInstance() {
    if (instance == null) {
      instance = new ControlRegistry();
    }
    return instance;
  }

  @Override
  public void addDevice(Device2 device) {
    devices.put(device.getGatewayId(), device);
  }

  @Override
  public void addSection(IrProtocol section) {
    sections.put(section.getName(), section);
  }

  @Override
  public void addGateway(Gateway gateway) {
    // Keeps the first gateway registered under an id and ignores later ones with the same id.
    // replaceGateway is the way to swap one in.
    if (gateways.get(gateway.getGatewayId()) == null) {
      gateways.put(gateway.getGatewayId(), gateway);
    }
  }

  /**
   * Does nothing when the network scanner reports offline; otherwise returns at once and works on
   * a pool thread. With connect, it initializes the gateway and then starts its worker. Without
   * connect, it acts only when the gateway reports no network: it re-initializes the gateway and
   * then connects the devices bound to it.
   */
  public void initGateway(final Gateway gateway, final boolean connect) {
    if (!NetworkScanner.getInstance().isOnline()) {
      return;
    }

    ThreadPool.execute(new TaskBase() {
      @Override
      public void execute() {
        if (connect) {
          gateway.initialize();
          gateway.startWorker();
        } else {
          if (!gateway.isNetworkAvailable()) {
            gateway.initialize();
            disconnectDevices(gateway);
          }
        }
      }
    }, "Initialize gw " + gateway.getGatewayId());
  }

  @Override
  public void onEvent(Macro macro) {
    macros.put(macro.getMacroId(), macro);
  }

  @Override
  public void addMacroStep(ScheduledMacro macro) {
    macroSteps.add(macro);
  }

  @Override
  public void addSetup(PageDefinition setup) {
    setups.put(setup.getFileName(), setup);
  }

  @Override
  public void addSetupPart(PageFileRef part) {

  }

  public synchronized void initAllGateways(boolean connect) {
    // Iterates a copy of the values, so gateways added or removed meanwhile do not disturb the
    // loop.
    for (Gateway gateway : gateways.values().toArray(new Gateway[0])) {
      initGateway(gateway, connect);
    }

    // After queuing every gateway, it connects each device not bound to a UDP gateway. This runs
    // without waiting for the queued initializations to finish.
    if (connect) {
      disconnectDevices((Gateway) null);
    }
  }

  @Override
  public Gateway[] getGatewaysByDevice(Class<? extends Device2> device) {
    // Gateways are matched by whether they are an instance of the gateway class mapped to the
    // device class.
    Class<? extends Gateway> clazz = SetupDataManager.gatewayDeviceMap.get(device);
    ArrayList<Gateway> result = new ArrayList<Gateway>();
    for (Gateway g : gateways.values()) {
      // A device class with no mapping leaves clazz null, so the result is an empty array.
      if (clazz != null && clazz.isInstance(g)) {
        result.add(g);
      }
    }
    return result.toArray(new Gateway[result.size()]);
  }

  public PageDefinition[] getSetupsByType(PageType2 type) {
    ArrayList<PageDefinition> result = new ArrayList<PageDefinition>();
    for (PageDefinition def : setups.values().toArray(new PageDefinition[setups.size()])) {
      // Accepts a type stored either as the enum constant's name or as its toString form.
      if (type.name().equals(def.getType()) || type.toString().equals(def.getType())) {
        result.add(def);
      }
    }
    return result.toArray(new PageDefinition[0]);
  }

  @Override
  public <T extends Gateway> T findGatewayOfType(String gatewayId, Class<T> gatewayType) {
    Gateway g = findGateway(gatewayId);
    // Returns null when the id is unknown or the gateway is not the requested class or a subclass
    // of it. The unchecked cast is guarded by this test.
    if (g != null && gatewayType.isAssignableFrom(g.getClass())) {
      return (T) g;
    }
    return null;
  }

  @Override
  public <T extends Device2> T findDeviceOfType(String deviceId, Class<T> deviceType) {
    Device2 dev = findDevice(deviceId);
    if (dev != null && deviceType.isAssignableFrom(dev.getClass())) {
      return (T) dev;
    }
    return null;
  }

  @Override
  public PictureFile[] getSetupActions(PageFileRef part) {
    return new PictureFile[0];
  }

  /**
   * Stops every gateway and its worker before dropping all registrations. It then marks the
   * registry uninitialized, so it must be filled and markInitialized called again.
   */
  public void reset() {
    for (Gateway gw : gateways.values()) {
      gw.stop();
      gw.stopWorker();
    }
    this.devices.clear();
    this.gateways.clear();
    this.sections.clear();
    this.macros.clear();
    this.setups.clear();
    this.macroSteps.clear();
    this.initialized = false;
  }

  /**
   * Releases the device currently stored under the same id, then stores, initializes and connects
   * the new one, in that order.
   */
  public void replaceDevice(Device2 dev) {
    Device2 old = devices.get(dev.getGatewayId());
    if (old != null) {
      old.release();
    }
    devices.put(dev.getGatewayId(), dev);
    dev.initialize();
    dev.connect();
  }

  /**
   * Calls connect on a subset of devices, and only when online. With a null gateway, every device
   * that is not a UdpDeviceGateway is connected. With a gateway, only UdpDeviceGateway devices
   * whose gateway name equals that gateway's id are connected. Example: a gateway with id "gw.udp"
   * connects a UDP device named "gw.udp" and skips every other device.
   */
  public synchronized void disconnectDevices(Gateway gateway) {
    if (!NetworkScanner.getInstance().isOnline()) {
      return;
    }
    for (Device2 dev : devices.values().toArray(new Device2[0])) {
      if (dev instanceof UdpDeviceGateway) {
        if (gateway == null || !dev.getGatewayName().equals(gateway.getGatewayId())) {
          continue;
        }
      } else {
        if (gateway != null) {
          continue;
        }
      }
      dev.connect();
    }
  }

  public void removeMacro(Macro macro) {
    macros.remove(macro.getMacroId());
  }

  public void mergeSetup(PageDefinition def) {
    PageDefinition dest = setups.get(def.getFileName());
    // An existing, different definition under the same file name keeps its identity and takes over
    // def's page height, page width, name, enabled flag and type. Otherwise def itself is stored.
    if (dest != null && dest != def) {
      dest.setBasePageHeight(def.getBasePageHeight());
      dest.setBasePageWidth(def.getBasePageWidth());
      dest.setName(def.getName());
      dest.setEnabled(def.isEnabled());
      dest.setType(def.getType());
    } else {
      setups.put(def.getFileName(), def);
    }
  }

  public Gateway[] getGatewaysByClass(Class clazz) {
    ArrayList<Gateway> result = new ArrayList<Gateway>();
    for (Gateway g : gateways.values()) {
      if (clazz.isInstance(g)) {
        result.add(g);
      }
    }
    return result.toArray(new Gateway[result.size()]);
  }

  @Override
  public PageFileRef getSetupPart(String path) {
    return null;
  }

  @Override
  public PageFileRef[] getSetupParts() {
    return new PageFileRef[0];
  }

  @Override
  @Deprecated
  public Device2 findDevice(String deviceId) {
    Device2 dev = devices.get(deviceId);
    // Falls back to the id without a leading "CC-": "CC-kitchen" is tried as "kitchen" when the
    // full id is not registered.
    if (dev == null && deviceId != null && deviceId.startsWith("CC-")) {
      dev = devices.get(deviceId.substring("CC-".length()));
    }
    return dev;
  }

  public void disconnectAll() {
    for (Gateway gw : gateways.values().toArray(new Gateway[0])) {
      if (!gw.isConnected()) {
        initGateway(gw, false);
      }
      initGateway(gw, false);
    }
  }

  /**
   * Drops the registration before releasing the device.
   */
  public void removeDevice(Device2 device) {
    devices.remove(device.getGatewayId());
    device.release();
  }

  /**
   * Stops both the given gateway and the one registered under its id. It drops the device entries
   * owned by the gateway kinds that carry their own devices, logging one kind out first. Finally
   * it removes the id and stops the gateway and its worker.
   */
  public void removeGateway(Gateway gateway) {
    gateway.stop();
    Gateway reg = findGateway(gateway.getGatewayId());
    if (reg != null) {
      reg.stop();
      reg.stopWorker();
    }
    gateways.remove(gateway);
    if (gateway instanceof HueGateway) {
      for (HueDevice2 dev : ((HueGateway) gateway).getDevices()) {
        devices.remove(dev.getGatewayId());
      }
    }
    if (gateway instanceof ChromecastGateway) {
      ChromecastDevice dev = ((ChromecastGateway) gateway).getDeviceListener();
      devices.remove(dev.getGatewayId());
    }
    if (gateway instanceof AppleTvGateway) {
      ((AppleTvGateway) gateway).logout();
      AppleTvDevice dev = ((AppleTvGateway) gateway).getGatewayListener();
      devices.remove(dev.getGatewayId());
    }
    gateways.remove(gateway.getGatewayId());
    gateway.stop();
    gateway.stopWorker();
  }

  public void removeSetup(PageDefinition setupDef) {
    setups.remove(setupDef.getFileName());
  }

  @Override
  @Deprecated
  public Gateway findGateway(String gatewayId) {
    Gateway result = gateways.get(gatewayId);
    // The UPnP discovery gateway is created on first lookup, initialized and registered under its
    // own id, so later lookups return the same instance.
    if (result == null && "gw.UPnP".equals(gatewayId)) {
      result = new UpnpDiscovery();
      result.initialize();
      gateways.put(result.getGatewayId(), result);
    }
    if (result == null) {
      // The bare schemes "http:" and "https:" get a fresh HttpGateway on every call, and it is not
      // registered.
      if ("http:".equals(gatewayId) || "https:".equals(gatewayId)) {
        result = new HttpGateway(gatewayId);
      }
    }
    return result;
  }

  /**
   * Returns the first free id among base, base-01, base-02 and so on. The base is the prefix, or
   * "gw." plus the lower-cased XML type. Example: with "gw.ir" and "gw.ir-01" taken, it returns
   * "gw.ir-02". From 100 on, the suffix simply grows to three digits.
   */
  public String generateGatewayId(Gateway gateway, String prefix) {
    String old = prefix;
    if (old == null) {
      old = "gw." + gateway.getXmlType().toLowerCase();
    }
    String result = old;
    int n = 0;
    while (true) {
      result = old + (n == 0 ? "" : "-" + String.format("%02d", n));
      // The check goes through findGateway, so ids it resolves specially, such as "gw.UPnP", count
      // as taken.
      if (findGatewayOfType(result, Gateway.class) == null) {
        return result;
      }
      n++;
    }

  }

  public String suggestGatewayId(Gateway gateway) {
    return generateGatewayId(gateway, null);
  }

  /**
   * Finds an unregistered setup file name by inserting "-NN" before an "xml" part. Trace for
   * "main.xml": n=0 gives "main.xml"; if that is taken, n=1 builds "main", then "-01", then
   * ".xml", giving "main-01.xml".
   */
  public String generateSetupId(PageDefinition setup) {
    String[] parts = setup.getFileName().split("[.]");
    int n = 0;
    String res;
    while (true) {
      res = "";
      for (String part : parts) {
        if ("xml".equals(part) && n > 0) {
          res += "-" + String.format("%02d", n);
        }
        if (res.length() > 0) {
          res += ".";
        }
        res += part;
      }
      if (findSetup(res) == null) {
        break;
      }
      n++;
    }
    return res;
  }

  /**
   * Uses the same numbering as generateGatewayId, with "dev." plus the lower-cased device type as
   * the default base. Uniqueness is checked through findDevice, so its "CC-" fallback also counts.
   */
  public String generateDeviceId(Device2 device, String prefix) {
    String old = prefix;
    if (old == null) {
      old = "dev." + device.getType().toLowerCase();
    }
    String result = old;
    int n = 0;
    while (true) {
      result = old + (n == 0 ? "" : "-" + String.format("%02d", n));
      if (findDevice(result) == null) {
        return result;
      }
      n++;
    }
  }

  public void clearMacroSteps() {
    macroSteps.clear();
  }

  @Override
  public Device2[] getDevices() {
    return devices.values().toArray(new Device2[0]);
  }

  /**
   * Unlike addGateway, replaces any gateway with the same id. It stops the old gateway and its
   * worker first, then starts the new one with connect.
   */
  public void replaceGateway(Gateway gateway) {
    Gateway old = gateways.get(gateway.getGatewayId());
    if (old != null) {
      old.stop();
      old.stopWorker();
    }
    gateways.put(gateway.getGatewayId(), gateway);
    initGateway(gateway, true);
  }

  @Override
  public Gateway[] getGateways() {
    return gateways.values().toArray(new Gateway[0]);
  }

  @Override
  public Macro[] getMacros() {
    return macros.values().toArray(new Macro[macros.size()]);
  }

  @Override
  public PageDefinition[] getSetups() {
    return setups.values().toArray(new PageDefinition[0]);
  }

  @Override
  public Macro findMacro(String id) {
    return macros.get(id);
  }

  @Override
  public PageDefinition findSetup(String id) {
    return setups.get(id);
  }

  public IrProtocol getSection(String name) {
    return sections.get(name);
  }

  @Override
  public Bitmap loadBitmap(String path) {
    // Decodes directly from a file path. BitmapFactory returns null when the file cannot be
    // decoded.
    return BitmapFactory.decodeFile(path);
  }

  /**
   * Returns a new array, so later changes to the step list do not affect it.
   */
  public ScheduledMacro[] getMacroSteps() {
    return macroSteps.toArray(new ScheduledMacro[macroSteps.size()]);
  }

  public void markInitialized() {
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }
}
