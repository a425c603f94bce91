/*
 * Keeps the app's setup in memory and writes it back to XML files under the app's files directory:
 * gateways, devices, pages, macros, scheduled macro tasks, IR protocols and picture categories.
 * One shared instance comes from getInstance, and most getters first call ensureLoaded, which
 * builds every setup file once. Edits change the lists directly, removals are parked in the
 * removed lists, and callers record which files are due through addFlags. processPendingFlags then
 * writes those files and pushes additions and removals to ControlRegistry. Page names in a static
 * refresh list are announced through EventDispatcher after their pages are written.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.apple.AppleTvDevice;
import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceTypes;
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.device.IntertechnoPowerDevice;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.device.TcpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.DeleteGroupRequest;
import ch.cec.ircontrol.hue.DeleteLightRequest;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.GcItachRelayDevice;
import ch.cec.ircontrol.itach.GcItachSensorDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.ItachSerialGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.PageMenu;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class SetupDataManager manages all data which is used to represent the
 * application. It is able to read the various files, to build up the runtime
 * environment, and to modify this setup.
 * 
 */
public class SetupDataManager implements Registry {

	/**
	 * Matched against lowercased file names in getSetupActions, so entries must stay lowercase;
	 * e.g. "Photo.JPG" matches ".jpg".
	 */
	public final static String[] imageExtensions = new String[] { ".jpg",
			".png", ".gif" };
	/**
	 * Created relative to the files directory by installBaseConfiguration before the base
	 * configuration zip is extracted; mkdirs also creates missing parent folders such as int/pic.
	 */
	public final static String[] storageDirectories = new String[] { "device",
		"int/pic/channels", "pic/channels", "log" };

	/** refreshPageNames contains names of pages which have to refreshed */
	private static ArrayList<String> refreshPageNames = new ArrayList<String>();

	/** gatewayDeviceMap defines which gateway is responsible for which device */
	public static HashMap<Class<? extends Device2>, Class<? extends Gateway>> gatewayDeviceMap = new HashMap<Class<? extends Device2>, Class<? extends Gateway>>();
	static {
		// Keys are looked up by exact class in getGatewaysByDevice and getDeviceTypes, so a
		// subclass of a listed class finds no entry; several keys share one gateway class, e.g.
		// HueLight and HueGroup both resolve to HueGateway.
		gatewayDeviceMap.put(HarmonyDevice.class, HarmonyGateway.class);
		gatewayDeviceMap.put(IrTransDevice.class, IRTransGateway.class);
		gatewayDeviceMap.put(SonyIrDevice.class, SonyIrGateway.class);
		gatewayDeviceMap.put(UdpDeviceGateway.class, UdpGateway.class);
		gatewayDeviceMap.put(PowerSwitchDevice.class, MyStromGateway.class);
		gatewayDeviceMap.put(MyStromBulbDevice.class, MyStromBulb.class);
		gatewayDeviceMap.put(MyStromBulbGroupDevice.class, MyStromBulb.class);
		gatewayDeviceMap.put(IntertechnoPowerDevice.class,
				IntertechnoGateway.class);
		gatewayDeviceMap.put(HueLight.class, HueGateway.class);
		gatewayDeviceMap.put(HueGroup.class, HueGateway.class);
		// This key is the Device2 class from the broadlink package, a different class from the
		// device.Device2 imported above.
		gatewayDeviceMap.put(
				ch.cec.ircontrol.broadlink.Device2.class,
				BroadlinkGateway.class);
		gatewayDeviceMap.put(
				BroadlinkDevice.class,
				BroadlinkGateway.class);
		gatewayDeviceMap.put(OpenHabDevice.class, OpenHabGateway.class);
		gatewayDeviceMap.put(ChromecastDevice.class, ChromecastGateway.class);
		gatewayDeviceMap.put(IrDroidDevice.class, IrDroidGateway.class);
		gatewayDeviceMap.put(IRBlasterDevice.class, IRBlasterGateway.class);
		gatewayDeviceMap.put(HttpDevice.class, HttpGateway.class);
		gatewayDeviceMap.put(GcItachDevice.class, ItachGateway.class);
		gatewayDeviceMap.put(GcItachRelayDevice.class, ItachGateway.class);
		gatewayDeviceMap.put(GcItachSensorDevice.class, ItachGateway.class);
		gatewayDeviceMap.put(ItachSerialGateway.class, ItachGateway.class);
		gatewayDeviceMap.put(AppleTvDevice.class, AppleTvGateway.class);
		gatewayDeviceMap.put(TcpDeviceGateway.class, TcpGateway.class);
	}

	/**
	 * Static, although the loaded data lives in instance fields; ensureLoaded sets it only after
	 * every file has been built, and resetInstance and installBaseConfiguration clear it to force
	 * a reload.
	 */
	private static boolean initialized = false;

	/**
	 * Created lazily by getInstance and dropped by resetInstance.
	 */
	private static SetupDataManager instance;

	/** pendingFlags controls which information has to be saved */
	private int pendingFlags = 0;
	
	/**
	 * Live setup collections, filled while the XML files are read and edited in place afterwards;
	 * the getters hand out array copies of them.
	 */
	private ArrayList<Gateway> gateways = new ArrayList<Gateway>();
	private ArrayList<Device2> devices = new ArrayList<Device2>();
	/**
	 * Maps a device id to the file name used by writeDeviceFile and devicesToXml;
	 * getDeviceFileName stores derived names relative to the files directory, e.g.
	 * "device/Tv1.irtrans.device.xml".
	 */
	private HashMap<String, String> deviceFileNames = new HashMap<String, String>();
	private ArrayList<IrProtocol> languages = new ArrayList<IrProtocol>();
	private ArrayList<PageDefinition> pages = new ArrayList<PageDefinition>();
	/**
	 * Keyed by macro id, so a second macro with the same id replaces the first.
	 */
	private HashMap<String, Macro> macros = new HashMap<String, Macro>();
	private ArrayList<PageFileRef> pictureCategories = new ArrayList<PageFileRef>();
	private ArrayList<ScheduledMacro> macroTasks = new ArrayList<ScheduledMacro>();

	/**
	 * Items removed since the last save; the write methods use them to unregister entries from
	 * ControlRegistry, and removedDevices also stops the collect methods from re-adding deleted
	 * devices.
	 */
	private ArrayList<Gateway> removedGateways = new ArrayList<Gateway>();
	private ArrayList<Device2> removedDevices = new ArrayList<Device2>();
	private ArrayList<Macro> removedMacros = new ArrayList<Macro>();
	private ArrayList<PageDefinition> removedPages = new ArrayList<PageDefinition>();
	/**
	 * Pages parked under generated names by storeTempPage; they are never written to disk, and
	 * clearAll leaves them alone.
	 */
	private ArrayList<PageDefinition> tempPages = new ArrayList<PageDefinition>();

	/**
	 * Set whenever a page is added, removed or saved. Only resetPagesChanged clears it, so callers
	 * read isPagesChanged and reset the flag themselves.
	 */
	private boolean pagesChanged = false;

	/**
	 * Instantiates a new setup data manager.
	 */
	private SetupDataManager() {
	}

	/**
	 * Adds the device each ChromecastGateway reports through getDeviceListener, unless it is null,
	 * already listed, or was removed since the last save. The gateway is fetched again by id
	 * through findGatewayOfType, which resolves to the first gateway with that id.
	 */
	private void collectFluxDevices() {
		for (Gateway gateway : gateways) {
			if (gateway instanceof ChromecastGateway
					) {
				ChromecastDevice device = findGatewayOfType(
						gateway.getGatewayId(), ChromecastGateway.class).getDeviceListener();
				if (device != null && (!devices.contains(device))
						&& !removedDevices.contains(device)) {
					addDevice(device);
				}
			}
		}
	}

	/**
	 * Same scheme as collectFluxDevices, applied to the listener device of each AppleTvGateway; of
	 * the getters, only getDevices runs it.
	 */
	private void collectBridgeDevices() {
		for (Gateway gateway : gateways) {
			if (gateway instanceof AppleTvGateway
					) {
				AppleTvDevice device = findGatewayOfType(
						gateway.getGatewayId(), AppleTvGateway.class)
						.getGatewayListener();
				if (device != null && (!devices.contains(device))
						&& !removedDevices.contains(device)) {
					addDevice(device);
				}
			}
		}
	}

	/**
	 * Same scheme, applied to the bulb device that each MyStromBulb gateway returns from
	 * getDevice.
	 */
	private void collectLinkedDevices() {
		for (Gateway gateway : gateways) {
			if (gateway instanceof MyStromBulb
					) {
				MyStromBulbDevice device = findGatewayOfType(
						gateway.getGatewayId(), MyStromBulb.class)
						.getDevice();
				if (device != null && (!devices.contains(device))
						&& !removedDevices.contains(device)) {
					addDevice(device);
				}
			}
		}
	}

	/**
	 * Rewrites device/Devices.xml as an index of Include entries built by devicesToXml;
	 * writeDeviceFile writes the device files themselves. Exceptions are logged and not rethrown.
	 */
	private void writeDevicesFile() {
		String devicesXml = devicesToXml(devices.toArray(new Device2[devices
				.size()]));
		try {
			String fileName = PageController.getFilesDirPath() + "device/Devices.xml";
			File file = new File(fileName);
			// createNewFile only makes sure the file exists; FileOutputStream then truncates and
			// rewrites it. The device folder must already exist, or the write fails and is logged.
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(devicesXml.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + "device/Devices.xml", LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * Creates the manager on first use; after resetInstance, the next call returns a fresh, empty
	 * manager that loads the files again.
	 */
	public static SetupDataManager getInstance() {
		if (instance == null) {
			instance = new SetupDataManager();
		}
		return instance;
	}

	/**
	 * Rescales a widget's geometry and text by a percentage and recurses into composite children.
	 * Integer math truncates: with scale 150, posX 33 becomes 4950/100 = 49. Width and height are
	 * scaled only when positive, so a value of 0 or below is kept as is.
	 */
	private void scaleWidget(AbstractWidget widget, int scale) {
		widget.setPosX(widget.getPosX() * scale / 100);
		widget.setPosY(widget.getPosY() * scale / 100);
		widget.setMarginRight(widget.getMarginRight() * scale / 100);
		widget.setMarginBottom(widget.getMarginBottom() * scale / 100);
		if (widget.getWidth()>0) {
			widget.setWidth(widget.getWidth() * scale / 100);
		}
		if (widget.getHeight()>0) {
			widget.setHeight(widget.getHeight() * scale / 100);
		}
		if (widget instanceof TextButtonWidget) {
			TextButtonWidget textWidget = (TextButtonWidget) widget;
			textWidget.setTextSize(textWidget.getTextSize() * scale / 100);
		}
		if (widget instanceof TextWidget) {
			TextWidget textWidget = (TextWidget) widget;
			textWidget.setTextSize(textWidget.getTextSize() * scale / 100);
		}
		if (widget instanceof ImageButtonWidget) {
			ImageButtonWidget buttonWidget = (ImageButtonWidget) widget;
			buttonWidget.setTextSize(buttonWidget.getTextSize() * scale / 100);
			buttonWidget.setImageWidth(buttonWidget.getImageWidth() * scale
					/ 100);
			buttonWidget.setImageHeight(buttonWidget.getImageHeight() * scale
					/ 100);
			buttonWidget.setImagePadding(buttonWidget.getImagePadding() * scale
					/ 100);
		}
		// Children get the same percentage as their parent, applied to their own values.
		if (widget instanceof CompositeWidget) {
			for (AbstractWidget item : ((CompositeWidget) widget).getItems()) {
				scaleWidget(item, scale);
			}
		}
	}

	/**
	 * ArrayList.remove drops only the first occurrence, so a name added twice stays marked until
	 * it has been removed twice.
	 */
	public static void unmarkRefresh(String pageFileName) {
		refreshPageNames.remove(pageFileName);
	}

	/**
	 * Fires system event 2 with the page's notification id as text; removePage calls it for
	 * Notification pages.
	 */
	public static void logPageId(PageDefinition page) {
		EventDispatcher.fireSystemEvent(2,
				Integer.toString(page.getNotiId()));
	}

	/**
	 * Checks if page is marked for refresh.
	 * 
	 * @param pageFileName
	 *            the page file name
	 * @return true, if is marked for refresh
	 */
	public static boolean isMarkedForRefresh(String pageFileName) {
		// True while any copy of the name is still in the static list.
		return refreshPageNames.contains(pageFileName);
	}

	/**
	 * Writes one device's XML, wrapped in an Items root, to the path from getDeviceFileName.
	 * markStored and the ControlRegistry replacement run only if the stream closes without an
	 * exception; on failure the error is logged and markStored is not called.
	 */
	private void writeDeviceFile(Device2 device) {
		String fileName = getDeviceFileName(device);
		// Lines end with "\n\r", the same sequence that every XML builder in this class uses.
		String deviceXml = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		deviceXml = deviceXml + "<Items>" + "\n\r";
		deviceXml = deviceXml + device.toXml("\t");
		deviceXml = deviceXml + "</Items>" + "\n\r";

		try {
			String absoluteFileName = PageController.getFilesDirPath() + fileName;
			File file = new File(absoluteFileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(deviceXml.getBytes());
			fos.flush();
			fos.close();
			device.markStored();
			ControlRegistry.getInstance().replaceDevice(device);
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + fileName, LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * Refresh marked pages.
	 */
	public static void refreshMarkedPages() {
		// Iterates over an array copy so that names can be removed during the loop. A name is
		// dropped when its page no longer exists or its type is View; all other names stay marked.
		for (String pageName : refreshPageNames
				.toArray(new String[refreshPageNames.size()])) {
			PageDefinition page = SetupDataManager.getInstance().findSetup(
					pageName);
			if ((page == null) || PageType2.View.name().equals(page.getType())) {
				refreshPageNames.remove(pageName);
			}
		}
	}

	/**
	 * Fires system event 1 with the page's file name on a pool thread, so the caller does not wait
	 * for the listeners.
	 */
	private void firePageChange(final PageDefinition page) {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				EventDispatcher.fireSystemEvent(1,
						page.getFileName());
			}

		}, "Fire PageChange");
	}

	/**
	 * Save page with subpages.
	 * 
	 * @param page
	 *            the page
	 */
	private void savePageWithSubpages(PageDefinition page) {

		// Saves each of the up to three subpages first, each wrapped in a new PageDefinition with
		// its matching context page and the parent's file name, and recurses into their own
		// subpages. The page itself is saved last. clearCommitted runs only when the page's own
		// write succeeds.
		String fileName = page.getFileName();

		if (page.getPage(PageType.SUBPAGE1) != null) {
			WidgetPage pagePart = page.getPage(PageType.SUBPAGE1);
			WidgetPage pageBkgdProperties = page
					.getPage(PageType.CONTEXT1);
			PageDefinition widgetTab = new PageDefinition(pagePart, fileName,
					pageBkgdProperties);
			savePageWithSubpages(widgetTab);
		}
		if (page.getPage(PageType.SUBPAGE2) != null) {
			WidgetPage pageTab = page.getPage(PageType.SUBPAGE2);
			WidgetPage pageBkgdProperties = page
					.getPage(PageType.CONTEXT2);
			PageDefinition widgetTab = new PageDefinition(pageTab, fileName,
					pageBkgdProperties);
			savePageWithSubpages(widgetTab);
		}
		if (page.getPage(PageType.SUBPAGE3) != null) {
			WidgetPage pageTab = page.getPage(PageType.SUBPAGE3);
			WidgetPage pageBkgdProperties = page
					.getPage(PageType.CONTEXT3);
			PageDefinition widgetTab = new PageDefinition(pageTab, fileName,
					pageBkgdProperties);
			savePageWithSubpages(widgetTab);
		}
		// The page's own toXml output is written unchanged; no wrapper is added here.
		String pagesXml = page.toXml();

		try {
			String absoluteFileName = PageController.getFilesDirPath() + fileName;
			File file = new File(absoluteFileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(pagesXml.getBytes());
			fos.flush();
			fos.close();
			page.clearCommitted();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + fileName, LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * Mark page for refresh.
	 * 
	 * @param pageName
	 *            the page name
	 */
	public static void markForRefresh(String pageName) {
		// Duplicates are kept; see unmarkRefresh.
		refreshPageNames.add(pageName);
	}

	/**
	 * Builds each setup file once, in a fixed order: gateways, devices, pages, macros, macro
	 * tasks, IR protocols, picture categories. Each XmlLayoutBuilder receives this manager as its
	 * Registry, whose add methods collect what is read. The method is synchronized so that
	 * concurrent first calls do not both build. initialized is set only at the end, so if a build
	 * throws, the next call starts again from the first file.
	 */
	private synchronized void ensureLoaded() {
		if (initialized) {
			return;
		}
		XmlLayoutBuilder xmlBuilder = new XmlLayoutBuilder(this, "device/Gateways.xml");
		xmlBuilder.build(null, null);
		
		xmlBuilder = new XmlLayoutBuilder(this, "device/Devices.xml");
		xmlBuilder.build(null, null);
		
		xmlBuilder = new XmlLayoutBuilder(this, "Pages.xml");
		xmlBuilder.build(null, null);
		
		xmlBuilder = new XmlLayoutBuilder(this, "Macros.xml");
		xmlBuilder.build(null, null);

		xmlBuilder = new XmlLayoutBuilder(this, "MacroTasks.xml");
		xmlBuilder.build(null, null);

		xmlBuilder = new XmlLayoutBuilder(this, "int/data/IRProtocols.xml");
		xmlBuilder.build(null, null);
		
		xmlBuilder = new XmlLayoutBuilder(this, "PictureCategory.xml");
		xmlBuilder.build(null, null);
		
		initialized = true;
	}

	/**
	 * Returns null when no device has the id or when its class is not assignable to the requested
	 * type; subclasses match, and after that check the unchecked cast cannot fail.
	 */
	@Override
	public <T extends Device2> T findDeviceOfType(String flatDeviceId, Class<T> xxx) {
		Device2 device = findDevice(flatDeviceId);
		if ((device == null) || !xxx.isAssignableFrom(device.getClass())) {
			return null;
		}
		return (T) device;
	}

	/**
	 * Devices the collection to XML.
	 * 
	 * @param gateways
	 *            the devices
	 * @return the string
	 */
	public String devicesToXml(Device2[] gateways) {
		// A persistent device becomes an Include entry that names its file from deviceFileNames;
		// its XML is not inlined. Non-persistent devices are left out, and any that are
		// Refreshable get refresh() called as a side effect of serializing.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (Device2 device : gateways) {
			if (device.isPersistent()) {
				String fileName = deviceFileNames.get(device.getId());
				result = result + "\t<Include>" + "\n\r";
				result = result + "\t\t<file>" + fileName + "</file>"
						+ "\n\r";
				result = result + "\t</Include>" + "\n\r";
			} else {
				if (device instanceof Refreshable) {
					((Refreshable) device).refresh();
				}
			}
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * Gateways the collection to XML.
	 * 
	 * @param gateways
	 *            the gateways
	 * @return the string
	 */
	public String gatewaysToXml(Gateway[] gateways) {
		// Unlike devices, gateways are written inline, each indented one tab inside the Items
		// root.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (Gateway page : gateways) {
			result = result + page.toXml("\t");
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * Macros the collection to XML.
	 * 
	 * @param macros
	 *            the macros
	 * @return the string
	 */
	public String macrosToXml(Macro[] macros) {
		// Concatenates each macro's own XML, indented one tab, inside an Items root, in the order
		// of the array given.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (Macro macro : macros) {
			result = result + macro.toXml("\t");
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * MacroTasks the collection to XML.
	 * 
	 * @param macros
	 *            the macros
	 * @return the string
	 */
	public String macroTasksToXml(ScheduledMacro[] macros) {
		// Same layout as macrosToXml, built from each scheduled macro's own XML.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (ScheduledMacro macro : macros) {
			result = result + macro.toXml("\t");
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * Pages the collection to XML.
	 * 
	 * @param pages
	 *            the pages
	 * @return the string
	 */
	public String pagesToXml(PageDefinition[] pages) {
		// Builds the Pages.xml index. Each page gets one Page entry with its name, file, type
		// (empty when null), enabled state, base size, and computeScale written as pixelFactor.
		// Widgets are not included; they live in the per-page files written by
		// savePageWithSubpages.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (PageDefinition page : pages) {
			result = result + "\t<Page>" + "\n\r";
			result = result + "\t\t<name>" + page.getName() + "</name>"
					+ "\n\r";
			result = result + "\t\t<file>" + page.getFileName() + "</file>"
					+ "\n\r";
			if (page.getType() != null) {
				result = result + "\t\t<type>" + page.getType() + "</type>"
						+ "\n\r";
			} else {
				result = result + "\t\t<type>" + "</type>" + "\n\r";
			}
			if (page.isEnabled()) {
				result = result + "\t<enabled>true</enabled>" + "\n\r";
			} else {
				result = result + "\t<enabled>false</enabled>" + "\n\r";
			}

			result = result + "\t\t<basePageWidth>"
					+ page.getBasePageWidth() + "</basePageWidth>" + "\n\r";
			result = result + "\t\t<basePageHeight>"
					+ page.getBasePageHeight() + "</basePageHeight>" + "\n\r";
			result = result + "\t\t<pixelFactor>" + page.computeScale()
					+ "</pixelFactor>" + "\n\r";
			// A Notification page without an id gets a negative one derived from the Notification
			// setups in ControlRegistry: with 3 registered, notId becomes 0 - (3 + 1) = -4.
			if (PageType2.Notification.name().equals(page.getType())) {
				int notId = page.getNotiId();
				if (notId == 0) {
					notId = 0 - (ControlRegistry.getInstance()
							.getSetupsByType(PageType2.Notification).length + 1);
				}
				result = result + "\t<notiId>" + notId + "</notiId>" + "\n\r";
			}
			result = result + "\t</Page>" + "\n\r";
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * Page parts collection to XML.
	 * 
	 * @param pageParts
	 *            the page parts
	 * @return the string
	 */
	public String pictureCategoriesToXml(PageFileRef[] pageParts) {
		// The internal tag is written only for internal categories; external ones leave it out.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (PageFileRef page : pageParts) {
			result = result + "\t<PictureCategory>" + "\n\r";
			result = result + "\t\t<name>" + page.getName() + "</name>"
					+ "\n\r";
			result = result + "\t\t<path>" + page.getPath() + "</path>"
					+ "\n\r";
			if (page.isInternal()) {
				result = result + "\t\t<internal>" + true + "</internal>"
						+ "\n\r";
			}

			result = result + "\t</PictureCategory>" + "\n\r";
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * Widgets the collection to XML.
	 * 
	 * @param widgets
	 *            the widgets
	 * @return the string
	 */
	public String widgetsToXml(AbstractWidget[] widgets) {
		// Each widget contributes its resolveText output at one tab of indent.
		String result = "<?xml version='1.0' encoding='UTF-8'?>" + "\n\r";
		result = result + "<Items>" + "\n\r";

		for (AbstractWidget widget : widgets) {
			result = result + widget.resolveText("\t");
		}
		result = result + "</Items>" + "\n\r";
		return result;
	}

	/**
	 * ORs bits into pendingFlags, so repeated calls add up: addFlags(1) followed by addFlags(4)
	 * leaves 5, and processPendingFlags then writes the gateways and the pages.
	 */
	public void addFlags(int flags) {
		pendingFlags = (pendingFlags | flags);
	}

	/**
	 * Parses the app version as a float and compares it with the one stored in the
	 * IRControlSettings preferences. If IRControl.xml is missing, the base configuration is
	 * installed and the version and installation time are stored. Otherwise a newer package
	 * version runs ContentStore's updateInternalStorage and raises the stored version. Exceptions
	 * in either branch are logged, not rethrown.
	 */
	public void checkAppVersion(Activity act) {
		String fileName = IRControlApplication.resolveFilePath("IRControl.xml");
		File file = new File(fileName);
		float previousVersion;
		String appVersion = IRControlApplication.getVersion();
		
		if (!StringUtils.isBlank(appVersion)) {
			// A string of four characters or fewer is parsed directly. A longer one is cut at the
			// first space, so "2.15 beta" becomes "2.15" and parses to 2.15f. A longer string with
			// no space is parsed whole.
			if (appVersion.length()<5) {
				previousVersion = Float.parseFloat(appVersion);
			} else {
				int index = appVersion.indexOf(" ");
				if (index>0) {
					appVersion = appVersion.substring(0,index);
				}
				previousVersion = Float.parseFloat(appVersion);
			}
		} else {
			previousVersion = Float.parseFloat(appVersion);
		}
		if (!file.exists()) {
			try {
				installBaseConfiguration(act);
				Log.logInfo("Application package version: " + appVersion, LogCategory.APPLICATION);
				if (!StringUtils.isBlank(appVersion)) {
					SharedPreferences preferences = IRControlApplication
							.getInstance().getSharedPreferences(
									"IRControlSettings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putFloat("Version", previousVersion);
					editor.putLong("InstallationTime", new Date().getTime());
					editor.commit();
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while install App", LogCategory.APPLICATION, e);
			}
		} else {
			try {
				Log.logInfo("Application package version: " + appVersion, LogCategory.APPLICATION);
				SharedPreferences preferences = IRControlApplication
						.getInstance().getSharedPreferences("IRControlSettings",
								Context.MODE_PRIVATE);
				// With no stored value the default of 0 applies, so the first check after the
				// preference is missing counts as an upgrade. Because versions are compared as
				// floats, "2.2" ranks above "2.15".
				float storedVersion = preferences.getFloat("Version", 0);
				if (previousVersion > storedVersion) {
					Log.logInfo("Application internal storage version: " + storedVersion, LogCategory.APPLICATION);
					ContentStore.getTrigger().updateInternalStorage();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putFloat("Version", previousVersion);
					editor.commit();
				}
			} catch (Exception e) {
				Log.logError("Error while checking package version", LogCategory.APPLICATION);
			}
		}
	}

	@Override
	public synchronized void addDevice(Device2 object) {
		if (object != null) {
			devices.add(object);
		} else {
			Log.logFatal("A null Object Device was sent to SetupDataManager for storing", LogCategory.CORE, null);
		}
	}

	/**
	 * A later call for the same device id overwrites the earlier name, and getDeviceFileName then
	 * returns this value instead of deriving one.
	 */
	public void setDeviceFileName(Device2 device, String absoluteFileName) {
		deviceFileNames.put(device.getId(), absoluteFileName);
	}

	@Override
	public void addSection(IrProtocol lang) {
		// Protocols are kept in load order; getLanguages returns a sorted copy.
		languages.add(lang);
	}

	@Override
	public void addGateway(final Gateway object) {
		gateways.add(object);
		if (object instanceof HueGateway
				|| object instanceof ChromecastGateway
				|| object instanceof OpenHabGateway
				|| object instanceof IrDroidGateway
				) {
			ThreadPool.execute(new TaskBase() {
				
				@Override
				public void execute() {
					object.initialize();
				}
			}, "Gatway Initialze Process");
        }
	}

	@Override
	public void onEvent(Macro object) {
		macros.put(object.getMacroId(), object);
	}

	@Override
	public void addMacroStep(ScheduledMacro object) {
		// Appended without a duplicate check.
		macroTasks.add(object);
	}

	@Override
	public void addSetup(PageDefinition page) {

		for (PageDefinition existingPage : pages) {
			if (page.getFileName().equals(existingPage.getFileName())) {
				return;
			}
		}
		pages.add(page);
		pagesChanged = true;
	}

	/**
	 * Copies the page file, and each existing subpage file, from the old page's names to the new
	 * page's names. It then lists newPage and sets pending bit 4 so that writePagesFile rewrites
	 * the index. Both sides' subpage names come from oldPage.tabFileName, called with the old and
	 * new base names. The old page stays in the list, and newPage is added without the duplicate
	 * check that addSetup performs.
	 */
	public void replacePage(PageDefinition oldPage,
			PageDefinition newPage) {
		String oldPageName = PageController.getFilesDirPath() + oldPage.getFileName();
		String newPageName = PageController.getFilesDirPath() + newPage.getFileName();
		
		// The copy goes through ContentStore's trigger, using absolute paths under the files
		// directory.
		ContentStore.getTrigger().copyFile(oldPageName, newPageName);
		
		String oldFileName;
		String newFileName;

		if (oldPage.getPage(PageType.SUBPAGE1) != null) {
			oldFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					oldPage.getFileName(), PageType.SUBPAGE1);
			newFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					newPage.getFileName(), PageType.SUBPAGE1);
			ContentStore.getTrigger().copyFile(oldFileName, newFileName);
		}
		if (oldPage.getPage(PageType.SUBPAGE2) != null) {
			oldFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					oldPage.getFileName(), PageType.SUBPAGE2);
			newFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					newPage.getFileName(), PageType.SUBPAGE2);
			ContentStore.getTrigger().copyFile(oldFileName, newFileName);
		}
		if (oldPage.getPage(PageType.SUBPAGE3) != null) {
			oldFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					oldPage.getFileName(), PageType.SUBPAGE3);
			newFileName = PageController.getFilesDirPath() + oldPage.tabFileName(
					newPage.getFileName(), PageType.SUBPAGE3);
			ContentStore.getTrigger().copyFile(oldFileName, newFileName);
		}
		
		this.pages.add(newPage);
		newPage.init();
		newPage.destroy();

		// 4 marks the pages file as pending
		addFlags(4);		
	}
	
	@Override
	public void addSetupPart(PageFileRef object) {
		pictureCategories.add(object);
	}

	/**
	 * Adds the page menu widget to the main page unless it already has one.
	 */
	public void addInitialPage(boolean resetMenu) {
		// Does nothing when Main.xml is not listed. While scanning the main page's widgets it
		// removes the one with element id initialContent, and with resetMenu also every other
		// widget it passes. Reaching a PageMenu ends the method without adding anything, so an
		// existing menu is kept.
		PageDefinition mainPage = getInstance().findSetup("Main.xml");
		if (mainPage!=null) {
			WidgetPage wPage = mainPage.getPage(PageType.PAGE);
			for (AbstractWidget widget : wPage.getWidgets()) {
				if ("initialContent".equals(widget.getElementId())) {
					wPage.removeWidget(widget);
				}
				if (widget instanceof PageMenu) {
					return;
				}
				if (resetMenu) {
					wPage.removeWidget(widget);
				}
			}
			int posX;
			int posY;
			int width;
			int height;
			
			// Sizes are base values times the display scale in percent: with scale 150 the
			// landscape menu is placed at 435, 150 and sized 1500 by 600. Portrait is judged from
			// the page's base size, not from the screen.
			int scale = DisplayScaler.getScale();
			boolean portrait = (mainPage.getBasePageHeight()>mainPage.getBasePageWidth());
			int screenWidth = DisplayScaler.getScreenHeight();
			screenWidth = DisplayScaler.getScreenWidth();
			
			if (IRControlApplication.getVariant()==IRControlApplication.VARIANT_EXECUTOR) {
				posX = 40 * scale / 100;
				posY = 100 * scale / 100;
				width = 700 * scale / 100;
				height = 1000 * scale / 100;
			} else {
				posX = 290 * scale / 100;
				posY = 100 * scale / 100;
				width = 1000 * scale / 100;
				height = 400 * scale / 100;
				if (portrait) {
					posX = 50 * scale / 100;
					posY = 360 * scale / 100;
					width = 700 * scale / 100;
					height = 700 * scale / 100;
				}
			}
			
            PageMenu wItem = new PageMenu();
            wItem.setPosX(posX);
            wItem.setPosY(posY);
            wItem.setWidth(width);
            wItem.setHeight(height);
            wPage.addWidget(wItem);
            // Nothing is written to disk here; writePagesFile saves the pages for which
            // isCommitted holds.
            mainPage.commit();
		}
	}

	@Override
	public Gateway[] getGatewaysByDevice(Class<? extends Device2> device) {
		ensureLoaded();
		Class<? extends Gateway> gateway = gatewayDeviceMap.get(device);
		ArrayList<Gateway> result = new ArrayList<Gateway>();
		for (Gateway aGateway : gateways) {
			if (gateway.isInstance(aGateway))
				result.add(aGateway);
		}
		return result.toArray(new Gateway[result.size()]);
	}

	@Override
	public <T extends Gateway> T findGatewayOfType(
			String flatGatewayId, Class<T> xxx) {
		Gateway gateway = this.findGateway(flatGatewayId);
		if ((gateway == null) || !xxx.isAssignableFrom(gateway.getClass())) {
			return null;
		}
		return (T) gateway;
	}

	/**
	 * Collect orphan devices.
	 */
	public void collectOrphanDevices() {
		// For each HueGateway here, asks ControlRegistry for its gateway with the same id and adds
		// any of that gateway's Hue devices that are not yet listed and were not removed since the
		// last save.
		for (Gateway gateway : gateways) {
			if (gateway instanceof HueGateway
			) {
				HueDevice2[] hueDevices = ControlRegistry
						.getInstance()
						.findGatewayOfType(
								gateway.getGatewayId(),
								HueGateway.class).getDevices();
				for (HueDevice2 hueDevice : hueDevices) {
					if ((!devices.contains(hueDevice))
							&& !removedDevices.contains(hueDevice)) {
						addDevice(hueDevice);
					}
				}
			}
		}
	}

	/**
	 * Prepares a first install: creates the storage folders, extracts the bundled
	 * baseconfiguration zip into the app files directory and reloads every setup file. It then
	 * keeps one of three main pages: Executor.xml for the executor variant, MainPortrait.xml on a
	 * portrait screen, Main.xml otherwise. The other two are removed, the kept page's widgets are
	 * fitted to the measured screen, and it is saved as Main.xml. Only an IOException is caught
	 * here.
	 */
	public void installBaseConfiguration(Activity activity) {
		String filesDir = PageController.getFilesDirPath();
		
		for (String dir:storageDirectories) {
			new File(filesDir,dir).mkdirs();
		}
		
		Resources resources = IRControlApplication.getInstance()
				.getResources();
		InputStream in_s = resources
				.openRawResource(R.raw.baseconfiguration);
		try {
			ContentStore.getTrigger().extractZip(in_s, MainActivity.getAppContext().getFilesDir(), false);
			Log.logInfo("Baseconfiguration installed", LogCategory.APPLICATION);
			// Clearing initialized makes ensureLoaded read the newly extracted files instead of
			// returning at once.
			initialized = false;
			ensureLoaded();
			DisplayScaler.measure(activity);
			boolean portrait = DisplayScaler.getScreenWidth()<DisplayScaler.getScreenHeight();
			
			PageDefinition mainPage = findSetup("Main.xml");
			PageDefinition executorPage = findSetup("Executor.xml");
			PageDefinition mainPagePortrait = findSetup("MainPortrait.xml");

			// Removed candidates go to removedPages, so writePagesFile below unregisters them from
			// ControlRegistry.
			if (IRControlApplication.getVariant()==IRControlApplication.VARIANT_EXECUTOR) {
				removePage(mainPage);
				removePage(mainPagePortrait);
				mainPage = executorPage;
			} else if (portrait) {
				removePage(executorPage);
				removePage(mainPage);
				mainPage = mainPagePortrait;
			} else {
				removePage(mainPagePortrait);
				removePage(executorPage);
			}
			
			int xScale, yScale, scale, pageWidth, pageHeight;
			pageWidth = mainPage.getBasePageWidth();
			pageHeight = mainPage.getBasePageHeight();
			// Scale is the smaller of the width and height ratios in percent, so the page fits
			// both ways: a 1920x1080 screen and a 1280x800 page give 150 and 135, hence 135.
			xScale = 100 * DisplayScaler.getScreenWidth() / pageWidth;
			yScale = 100 * DisplayScaler.getScreenHeight() / pageHeight;
			scale = Math.min(xScale, yScale);
			// The executor page is laid out as portrait whatever the screen's orientation: its
			// width pairs with the shorter screen side and its height with the longer one. With a
			// 1920x1080 screen and a 720x1280 page, 1080*100/720 = 150 and 1920*100/1280 = 150, so
			// scale is 150.
			if (IRControlApplication.getVariant()==IRControlApplication.VARIANT_EXECUTOR) {
				mainPage.setBasePageWidth(Math.min(DisplayScaler.getScreenHeight(), DisplayScaler.getScreenWidth()));
				mainPage.setBasePageHeight(Math.max(DisplayScaler.getScreenHeight(), DisplayScaler.getScreenWidth()));
				xScale = Math.min(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) * 100
						/ pageWidth;
				yScale = Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) * 100
						/ pageHeight;
				scale = Math.min(xScale, yScale);
			} else {
				mainPage.setBasePageWidth(DisplayScaler.getScreenWidth());
				mainPage.setBasePageHeight(DisplayScaler.getScreenHeight());				
			}
			
			mainPage.init();
	
			DisplayScaler scaler = new DisplayScaler(0, 0, 0);
			ProgressTask progressTask = new ProgressTask(ProgressTask.Mode.MAIN);
			
			WidgetPage wPage = mainPage.getPage(PageType.PAGE);
			for (AbstractWidget item : wPage.getWidgets()) {
				scaleWidget(item, scale);
			}
			WidgetPage wPageHeader = mainPage.getPage(PageType.HEADER);
			// Header widgets scale by the header's height as a percentage of 105, separately from
			// the page scale; a header height of 210 gives 200.
			int headerHeight = wPageHeader.getHeight();
			int headerScale = 100 * headerHeight / 105;
			for (AbstractWidget item : wPageHeader.getWidgets()){
				scaleWidget(item, headerScale);
			}
			
			// After the rename, writePagesFile writes the page under Main.xml. Zeroing
			// pendingFlags then drops any bits set during the reload.
			mainPage.commit();
			mainPage.setFileName("Main.xml");
			writePagesFile();
			mainPage.release();
			pendingFlags = 0;
		} catch (IOException e2) {
			Log.logErrorWithCause("Error while unzip Baseconfiguration file", LogCategory.APPLICATION, e2);
		}
	}

	/**
	 * The device is kept in removedDevices so that the collect methods do not re-add it and
	 * saveDevicesAndDelete can unregister it.
	 */
	public void removeDevice(Device2 object) {
		devices.remove(object);
		removedDevices.add(object);
	}

	/**
	 * Also drops the devices owned by Hue, Chromecast and AppleTv gateways from the device list,
	 * without putting them in removedDevices. The next writeGatewaysFile unregisters the gateway
	 * itself from ControlRegistry.
	 */
	public void removeGateway(Gateway object) {
		gateways.remove(object);
		if (object instanceof HueGateway) {
			for (HueDevice2 hueDevice : ((HueGateway) object)
					.getDevices()) {
				devices.remove(hueDevice);
			}
		}
		if (object instanceof ChromecastGateway) {
			ChromecastDevice device = ((ChromecastGateway) object)
					.getDeviceListener();
			devices.remove(device);
		}
		if (object instanceof AppleTvGateway) {
			AppleTvDevice device = ((AppleTvGateway) object)
					.getGatewayListener();
			devices.remove(device);
		}
		removedGateways.add(object);
	}

	/**
	 * ControlRegistry is told about removed macros in writeMacrosFile.
	 */
	public void removeMacro(Macro macro) {
		macros.remove(macro.getMacroId());
		removedMacros.add(macro);
	}

	/**
	 * No removed list is kept, because writeMacroTasksFile rebuilds ControlRegistry's steps from
	 * macroTasks.
	 */
	public void removeMacroTask(ScheduledMacro macro) {
		macroTasks.remove(macro);
	}	

	@Override
	public PictureFile[] getSetupActions(PageFileRef pageRes) {

		HashMap<String, PictureFile> actions = new HashMap<String, PictureFile>();
		if ((pageRes.getPath() == null)
				|| (!pageRes.isInternal() && !pictureCategories
						.contains(pageRes))) {
			return actions.values().toArray(new PictureFile[0]);
		}

		// The loop makes two passes. An internal category reads its path folder and its internalId
		// folder, both under the files directory; an external category has an absolute path and
		// uses only the first pass. Results are keyed by file name, so a file in the second folder
		// replaces a same-named one from the first.
		for (int i = 0; i < 2; i++) {
			String path = null;
			String dirPath = null;
			String filePath = null;

			// resolve relative path for internal Storage
			if (pageRes.isInternal()) {
				path = PageController.getFilesDirPath() + pageRes.getPath();
				dirPath = pageRes.getPath();
				if (i == 1) {
					path = PageController.getFilesDirPath()
							+ pageRes.getInternalId();
					dirPath = pageRes.getInternalId();
				}
			} else {
				// for external Storage, it is always an absolute path
				if (i == 1) {
					continue;
				}
				path = pageRes.getPath();
				dirPath = pageRes.getPath();
			}
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				// Subfolders are skipped, and only names ending in one of imageExtensions,
				// compared in lower case, are kept.
				for (File actionFile : dir.listFiles()) {
					if (actionFile.isDirectory())
						continue;
					if (Arrays.asList(imageExtensions).stream().anyMatch(
							e -> actionFile.getName().toLowerCase().endsWith(e))) {
						filePath = path + "/"
								+ actionFile.getName();
						String action = actionFile.getName();
						actions.put(action, new PictureFile(action, dirPath, filePath));
						Log.logDebug("List " + path + "/" + actionFile.getName(), LogCategory.FILESYSTEM);
					}
				}
			}
		}
		PictureFile[] names = actions.values().toArray(new PictureFile[0]);
		Arrays.sort(names, new Comparator<PictureFile>() {

			@Override
			public int compare(PictureFile o1, PictureFile o2) {
				return o1.getName().toLowerCase()
						.compareTo(o2.getName().toLowerCase());
			}
		});
		return names;
	}

	@Override
	@Deprecated
	public Device2 findDevice(String deviceId) {
		ensureLoaded();

		collectOrphanDevices();

		collectFluxDevices();
		
		collectLinkedDevices();

		for (Device2 device : devices) {
			if (device.getId().equals(deviceId)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * When no name is known yet, derives one and caches it. Id "Tv1" with type "IrTrans" gives
	 * "Tv1.IrTrans.device.xml"; keeping the first character and lowercasing the rest, then adding
	 * the folder, gives "device/Tv1.irtrans.device.xml". Because ".device.xml" is always appended,
	 * the string is never empty at the substring step.
	 */
	public String getDeviceFileName(Device2 device) {
		String fileName = deviceFileNames.get(device.getId());
		if (fileName == null) {
			fileName = device.getId() + "." + device.getTypeName()
					+ ".device.xml";
			fileName = fileName.substring(0, 1).toUpperCase()
					+ fileName.substring(1).toLowerCase();

			fileName = "device/" + fileName;
			deviceFileNames.put(device.getId(), fileName);
		}
		return fileName;
	}

	/**
	 * Writes all gateways inline into device/Gateways.xml. Paused gateways are swapped into
	 * ControlRegistry and resumed only after a successful write. Removed gateways are unregistered
	 * and the removed list is cleared whether or not the write succeeded.
	 */
	public void writeGatewaysFile() {
		String gwXml = gatewaysToXml(gateways.toArray(new Gateway[gateways
				.size()]));

		try {
			String fileName = IRControlApplication.getFilesDirPath() + "device/Gateways.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(gwXml.getBytes());
			fos.flush();
			fos.close();
			for (Gateway gateway:gateways) {
				if (gateway.isPaused()) {
					ControlRegistry.getInstance().replaceGateway(gateway);
					gateway.resume();
				}
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + "device/Gateways.xml", LogCategory.FILESYSTEM, e);
		}
		for (Gateway gateway:removedGateways) {
			ControlRegistry.getInstance().removeGateway(gateway);
		}
		removedGateways.clear();
	}

	/**
	 * A Notification page fires logPageId when it is removed; the page is unregistered from
	 * ControlRegistry on the next writePagesFile.
	 */
	public void removePage(PageDefinition page) {
		pages.remove(page);
		if (PageType2.Notification.name().equals(page.getType())) {
			logPageId(page);
		}
		removedPages.add(page);
		pagesChanged = true;
	}

	/**
	 * Takes effect on disk only through writePictureCategoriesFile.
	 */
	public void removePictureCategory(PageFileRef pgRes) {
		pictureCategories.remove(pgRes);
	}

	/**
	 * Returns the listed gateways that are instances of gatewayClass, subclasses included; this
	 * method does not call ensureLoaded.
	 */
	public Gateway[] getGatewaysByType(String deviceId,
			@SuppressWarnings("rawtypes") Class gatewayClass) {
		ArrayList<Gateway> result = new ArrayList<Gateway>();
		for (Gateway gateway : gateways) {
			if (gatewayClass.isInstance(gateway))
				result.add(gateway);
		}
		return result.toArray(new Gateway[result.size()]);
	}

	@Override
	@Deprecated
	public Gateway findGateway(String gatewayId) {
		ensureLoaded();

		for (Gateway gateway : gateways) {
			if (gateway.getGatewayId().equals(gatewayId)) {
				return gateway;
			}
		}

		return null;
	}

	/**
	 * Names the page from the current time in milliseconds and uses that as both its name and its
	 * file name. Two pages stored in the same millisecond share a name, and getTempPage returns
	 * the first.
	 */
	public String storeTempPage(PageDefinition page) {
		String name = "TempPage" + Long.toString(new Date().getTime());
		page.setName(name);
		page.setFileName(name);
		tempPages.add(page);
		return name;
	}

	/**
	 * Collects the device types for which at least one gateway of the mapped class is loaded,
	 * keeping only types whose isUnlisted() is true and skipping duplicates. The final sort,
	 * case-insensitive by name, fixes the order that iterating over the HashMap keys leaves open.
	 */
	public DeviceTypes.DeviceType[] getDeviceTypes() {
		ArrayList<DeviceTypes.DeviceType> devTypes = new ArrayList<DeviceTypes.DeviceType>();
		for (Class<? extends Device2> clazz : gatewayDeviceMap.keySet()) {
			Class<? extends Gateway> gwClass = gatewayDeviceMap.get(clazz);
			Gateway[] filteredGateways = getGatewaysByType("", gwClass);
			if ((filteredGateways != null) && (filteredGateways.length > 0)) {
				DeviceTypes.DeviceType account = DeviceTypes
						.getDeviceType(clazz);
				if (!devTypes.contains(account) && account.isUnlisted()) {
					devTypes.add(account);
				}
			}
		}
		Collections.sort(devTypes, new Comparator<DeviceTypes.DeviceType>() {

			@Override
			public int compare(DeviceTypes.DeviceType o1,
					DeviceTypes.DeviceType o2) {
				return o1.getName().toLowerCase()
						.compareTo(o2.getName().toLowerCase());
			}
		});
		return devTypes.toArray(new DeviceTypes.DeviceType[devTypes.size()]);
	}

	/**
	 * Does not call ensureLoaded, so before another call has loaded the setup the map is empty and
	 * this returns null.
	 */
	@Override
	public Macro findMacro(String macroId) {
		return macros.get(macroId);
	}

	/**
	 * Writes each dirty persistent device, then the Devices.xml index, and hands removed devices
	 * to a pool thread. For each removed HueGroup or HueLight, that thread sends a delete request
	 * to the device's Hue gateway; on an empty result it refreshes that gateway's devices in
	 * ControlRegistry. Every removed device is then unregistered from ControlRegistry, and the
	 * list is cleared.
	 */
	public void saveDevicesAndDelete() {

		for (Device2 device : devices) {
			if (device.isDirty() && device.isPersistent()) {
				writeDeviceFile(device);
			}
		}
		writeDevicesFile();

		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				Iterator<Device2> iterator = removedDevices.iterator();
				while (iterator.hasNext()) {
					Device2 device = iterator.next();
					if (device instanceof HueGroup) {
						HueGateway gateway = (HueGateway) findGateway(device
								.getGatewayName());
						DeleteGroupRequest request = new DeleteGroupRequest(
								gateway, (HueGroup) device);
						gateway.processRequest(request);
						if (StringUtils.isEmpty(request.getResult())) {
							ControlRegistry.getInstance().removeDevice(device);
							ControlRegistry
									.getInstance()
									.findGatewayOfType(
											device.getGatewayName(),
											HueGateway.class).refreshDevices();
						}
					} else if (device instanceof HueLight) {
						HueGateway gateway = (HueGateway) findGateway(device
								.getGatewayName());
						DeleteLightRequest request = new DeleteLightRequest(
								gateway, (HueLight) device);
						gateway.processRequest(request);
						if (StringUtils.isEmpty(request.getResult())) {
							ControlRegistry.getInstance().removeDevice(device);
							ControlRegistry
									.getInstance()
									.findGatewayOfType(
											device.getGatewayName(),
											HueGateway.class).refreshDevices();
						}
					}
					// Runs for every removed device, including Hue devices already unregistered
					// above.
					ControlRegistry.getInstance().removeDevice(device);
				}
				removedDevices.clear();
			}
		}, "Delete Hue Devices Process");
	}
	
	/**
	 * Copies the background, gradient, orientation and bar colours of the PAGE and HEADER widget
	 * groups from subPage to the Main.xml page. Each part is copied only when both groups exist,
	 * and nothing is saved here.
	 */
	public void copyWidgetLayout(PageDefinition subPage) {
		BackgroundWidget backgroundSubPage = subPage.getPage(PageType.PAGE).getWidgetGroup();
		
		PageDefinition mainPage = getInstance().findSetup("Main.xml");
		BackgroundWidget backgroundMainpage = mainPage.getPage(PageType.PAGE).getWidgetGroup();
		
		if ((backgroundSubPage!=null) && (backgroundMainpage!=null)) {
			backgroundMainpage.setBgColor(backgroundSubPage.getBgColor());
			backgroundMainpage.setCenterColor(backgroundSubPage.getCenterColor());
			backgroundMainpage.setEndColor(backgroundSubPage.getEndColor());
			backgroundMainpage.setOrientation(backgroundSubPage.getGradientOrientation());
			backgroundMainpage.setNavigationColor(backgroundSubPage.getNavigationColor());
			backgroundMainpage.setStatusBarColor(backgroundSubPage.getStatusBarColor());
		}

		backgroundSubPage = subPage.getPage(PageType.HEADER).getWidgetGroup();
		backgroundMainpage = mainPage.getPage(PageType.HEADER).getWidgetGroup();
		
		if ((backgroundSubPage!=null) && (backgroundMainpage!=null)) {
			backgroundMainpage.setBgColor(backgroundSubPage.getBgColor());
			backgroundMainpage.setCenterColor(backgroundSubPage.getCenterColor());
			backgroundMainpage.setEndColor(backgroundSubPage.getEndColor());
		backgroundMainpage.setOrientation(backgroundSubPage.getGradientOrientation());
		backgroundMainpage.setNavigationColor(backgroundSubPage.getNavigationColor());
		backgroundMainpage.setStatusBarColor(backgroundSubPage.getStatusBarColor());
		}
	}

	/**
	 * Finds a {@link PageDefinition}.
	 * 
	 * @param fileName the file name of the page to get
	 * @return the page
	 */
	@Override
	public PageDefinition findSetup(String fileName) {
		// File names match exactly and case-sensitively; the first match wins.
		ensureLoaded();

		for (PageDefinition page : pages) {
			if (page.getFileName().equals(fileName)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Write pages file to the filesystem
	 */
	public void writePagesFile() {
		// Saves each committed page with its subpages, registers it with ControlRegistry and marks
		// it for refresh. Removed pages are then unregistered, the Pages.xml index is rewritten,
		// and refreshed Widget and Notification pages are announced. Pages of other types stay
		// marked.
		for (PageDefinition page : pages) {
			if (page.isCommitted()) {
				savePageWithSubpages(page);
				ControlRegistry.getInstance().mergeSetup(page);
				refreshPageNames.add(page.getFileName());
				pagesChanged = true;
			}
		}

		for (PageDefinition removedPage:removedPages) {
			ControlRegistry.getInstance().removeSetup(removedPage);
		}
		removedPages.clear();

		String pagesXml = pagesToXml(pages.toArray(new PageDefinition[pages.size()]));
		
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "Pages.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(pagesXml.getBytes());
			fos.flush();
			fos.close();
		 } catch (Exception e) {
			Log.logErrorWithCause("Error while writing Page file", LogCategory.FILESYSTEM, e);
		}


		// Iterates over a copy so that unmarkRefresh can change the list; each announced page
		// fires asynchronously through firePageChange.
		for (String pageName : refreshPageNames.toArray(new String[refreshPageNames.size()])) {
			PageDefinition page = findSetup(pageName);
			if (page != null) {
				if  ( (PageType2.Widget.name().equals(page
						.getType())) || (PageType2.Notification.name()
						.equals(page.getType()))) {
					firePageChange(page);
					unmarkRefresh(pageName);
				}
			}
		}
		// toggles the pages file flag (4)
		pendingFlags = pendingFlags ^ 4;
	}

	/**
	 * Matches names exactly and case-sensitively; no ensureLoaded call.
	 */
	public IrProtocol getLanguage(String message) {

		for (IrProtocol object : languages) {
			if (message.equals(object.getName())) {
				return object;
			}
		}
		return null;
	}

	@Override
	public Device2[] getDevices() {
		ensureLoaded();
		collectOrphanDevices();
		collectFluxDevices();
		collectLinkedDevices();
		collectBridgeDevices();
		return devices.toArray(new Device2[devices.size()]);
	}

	@Override
	public Bitmap loadBitmap(String path) {
		// Decodes with Android's BitmapFactory, which returns null when the file cannot be
		// decoded.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * After the file write, each macro is passed to ControlRegistry.onEvent and each removed macro
	 * is removed there; both steps run even when the write failed.
	 */
	public void writeMacrosFile() {
		String macroXml = macrosToXml(macros.values().toArray(new Macro[macros.size()]));
		
		try {
			String fileName = PageController.getFilesDirPath() + "Macros.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(macroXml.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + "Macros.xml", LogCategory.FILESYSTEM, e);
		}
		for (Macro macro:macros.values()) {
			ControlRegistry.getInstance().onEvent(macro);
		}
		for (Macro macro: removedMacros) {
			ControlRegistry.getInstance().removeMacro(macro);
		}
		
	}

	@Override
	public PageFileRef getSetupPart(String path) {
		if (path == null)
			return null;
		if (path.startsWith(IRControlApplication.getFilesDirPath()))
			path = path.substring(IRControlApplication.getFilesDirPath().length());

		for (PageFileRef pagePart : getSetupParts()) {
			if (pagePart.isInternal()) {
				if (pagePart.getInternalId().equals(path)) {
					return pagePart;
				}
			} else {
				if (pagePart.getPath().equals(path)) {
					return pagePart;
				}
			}
		}
		return null;
	}

	@Override
	public Gateway[] getGateways() {
		ensureLoaded();
		return gateways.toArray(new Gateway[gateways.size()]);

	}

	public PageDefinition getTempPage(String name) {
		for (PageDefinition page : tempPages) {
			if (page.getName().equals(name))
				return page;
		}
		return null;
	}

	@Override
	public Macro[] getMacros() {
		ensureLoaded();
		return macros.values().toArray(new Macro[macros.size()]);
	}

	public void removeTempPage(String name) {
		// The break right after the removal ends the loop, so the list is not iterated further
		// after being modified; continuing would throw ConcurrentModificationException.
		for (PageDefinition page : tempPages) {
			if (page.getName().equals(name)) {
				tempPages.remove(page);
				break;
			}
		}
	}

	/**
	 * Returns a copy sorted case-insensitively by name; the stored list keeps load order.
	 */
	public IrProtocol[] getLanguages() {
		IrProtocol[] prots = languages.toArray(new IrProtocol[languages
				.size()]);
		Arrays.sort(prots, new Comparator<IrProtocol>() {

			@Override
			public int compare(IrProtocol o1, IrProtocol o2) {
				return o1.getName().toLowerCase()
						.compareTo(o2.getName().toLowerCase());
			}
		});
		return prots;
	}

	@Override
	public PageDefinition[] getSetups() {
		ensureLoaded();
		return pages.toArray(new PageDefinition[pages.size()]);
	}

	public boolean isPagesChanged() {
		return pagesChanged;
	}

	@Override
	public PageFileRef[] getSetupParts() {
		// The two built-in internal categories are created fresh on each call and come first,
		// ahead of the loaded ones; getSetupPart matches their internalIds, pic and pic/channels.
		ensureLoaded();
		ArrayList<PageFileRef> refs = new ArrayList<PageFileRef>();
		PageFileRef stored = new PageFileRef("Stored Pictures", "int/pic",
				true);
		stored.setInternalId("pic");
		refs.add(stored);
		stored = new PageFileRef("TV Channels", "int/pic/channels", true);
		stored.setInternalId("pic/channels");
		refs.add(stored);
		refs.addAll(pictureCategories);
		return refs.toArray(new PageFileRef[refs.size()]);
	}

	public void resetPagesChanged() {
		pagesChanged = false;
		
	}

	/**
	 * Writes only the user categories; the built-in ones from getSetupParts are not stored.
	 */
	public void writePictureCategoriesFile() {
		String pictureCatXml = pictureCategoriesToXml(pictureCategories.toArray(new PageFileRef[pictureCategories.size()]));
		
		try {
			String fileName = PageController.getFilesDirPath() + "PictureCategory.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(pictureCatXml.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " +  "PictureCategory.xml"	, LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * Rewrites MacroTasks.xml, replaces ControlRegistry's macro steps with the current list, and
	 * schedules the alarm through ScheduleManager.
	 */
	public void writeMacroTasksFile() {
		String macroXml = macroTasksToXml(macroTasks.toArray(new ScheduledMacro[macroTasks.size()]));
		
		try {
			String fileName = PageController.getFilesDirPath() + "MacroTasks.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(macroXml.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while writing " + "MacroTasks.xml", LogCategory.FILESYSTEM, e);
		}
		
		ControlRegistry.getInstance().clearMacroSteps();
		for (ScheduledMacro task : macroTasks) {
			ControlRegistry.getInstance().addMacroStep(task);
		}
		ScheduleManager.scheduleAlarm(IRControlApplication.getInstance().getApplicationContext(), 0);
	}

	public ScheduledMacro[] getMacroTasks() {
		ensureLoaded();
		return macroTasks.toArray(new ScheduledMacro[macroTasks.size()]);
	}

	/**
	 * Drops the shared instance and the loaded flag but keeps this object's data; the next
	 * getInstance call creates a new manager that reads the files again.
	 */
	public void resetInstance() {
		instance = null;
		initialized = false;
	}

	/**
	 * Overwrites the stored installation time with the current time in milliseconds.
	 */
	public void saveInstallationTime() {
		SharedPreferences preferences = IRControlApplication
				.getInstance().getSharedPreferences("IRControlSettings",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences
				.edit();
		editor.putLong("InstallationTime", new Date().getTime());
		editor.commit();		
	}

	/**
	 * Writes the pending files: 1 gateways, 2 devices, 4 pages, 8 macros,
	 * 0x10 macro tasks.
	 */
	public void processPendingFlags() {
		// Files are written in bit order: gateways before devices, then pages, macros and macro
		// tasks. pendingFlags is zeroed at the end even if a write logged an error.
		if ((pendingFlags & 1) !=0) {
			writeGatewaysFile();
		}
		if ((pendingFlags & 2) !=0) {
			saveDevicesAndDelete();
		}
		if ((pendingFlags & 4) !=0) {
			writePagesFile() ;
		}
		if ((pendingFlags & 8) !=0) {
			writeMacrosFile() ;
		}
		if ((pendingFlags & 0x10) !=0) {
			writeMacroTasksFile() ;
		}
		pendingFlags = 0;
	}

	/**
	 * Scans the main page for the widget with element id initialContent and releases the page
	 * afterwards.
	 */
	public boolean hasInitialContent() {
		PageDefinition mainPage = getInstance().findSetup("Main.xml");
		boolean found = false;
		if (mainPage!=null) {
			WidgetPage wPage = mainPage.getPage(PageType.PAGE);
			for (AbstractWidget widget : wPage.getWidgets()) {
				if ("initialContent".equals(widget.getElementId())) {
					found = true;
					break;
				}
			}
			mainPage.release();
		}
		return found;
	}

	/**
	 * Scans the main page for a PageMenu widget and releases the page afterwards.
	 */
	public boolean hasWidgetsPage() {
		PageDefinition mainPage = getInstance().findSetup("Main.xml");
		boolean found = false;
		if (mainPage!=null) {
			WidgetPage wPage = mainPage.getPage(PageType.PAGE);
			for (AbstractWidget widget : wPage.getWidgets()) {
				if (widget instanceof PageMenu) {
					found = true;
					break;
				}
			}
			mainPage.release();
		}
		return found;
	}

	/**
	 * Resets ControlRegistry, stops each gateway's worker and releases each page, then clears the
	 * collections. initialized, languages and tempPages are left as they are, so afterwards the
	 * getters do not reload the files by themselves.
	 */
	public void clearAll() {
		ControlRegistry.getInstance().reset();
		for (Gateway gateway:gateways) {
			gateway.stopWorker();
		}
		gateways.clear();
		devices.clear();
		deviceFileNames.clear();
		for (PageDefinition page:pages) {
			page.release();
		}
		pages.clear();
		macros.clear();
		pictureCategories.clear();
		macroTasks.clear();
		removedGateways.clear();
		removedDevices.clear();
		removedMacros.clear();
		removedPages.clear();
	}
}
