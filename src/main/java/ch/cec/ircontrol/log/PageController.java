/*
 * Turns an XML page description into Android widgets, registry entries and saved fragment nodes,
 * then routes events, start/stop notices and command lookups through what it built. A build goes
 * from build, buildGroup, buildFromString, buildNode or buildFragmentAs into buildAsync. That
 * either runs buildNodes at once or hands it to the thread pool, and buildNodes calls createWidget
 * for each child of an Items node. Widgets are attached to a RelativeLayout on the UI thread,
 * while Device, Gateway, Macro and similar nodes go into the shared ControlRegistry. The widget
 * list is guarded by locking on itself. loadProxy, loadTabs and loadContext fill fragmentNodes and
 * tabFiles from the parsed document, and buildFragment or collectPageCommands later read them.
 */
package ch.cec.ircontrol.log;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.CommandAction.CommandType;
import ch.cec.ircontrol.action.ContextMenuAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.HttpAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.action.ReflectionAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.device.IntertechnoPowerDevice;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.CommonGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.GcItachRelayDevice;
import ch.cec.ircontrol.itach.GcItachSensorDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.ItachSerialGateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.AlbumList;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.BitmapWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ErrorStateWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.MediaBrowserWidget;
import ch.cec.ircontrol.widget.PowerSwitchWidget2;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.PageMenu;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.PowerSwitchWidget3;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.widget.TrackListWidget;
import ch.cec.ircontrol.widget.TvListWidget;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.VolumeSlider;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.PowerSwitchWidget;
import ch.cec.ircontrol.widget.WasteBinWidget;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.ZapControlWidget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Controller for one page: it keeps the parsed document, the widgets and per-type group widgets
 * built from it, and sub pages keyed by tab index. Events are passed on to all of these.
 */
public class PageController implements EventListener, PropertyProvider {

	/**
	 * Progress tracker shared with every widget attach. In THREAD mode, builds may run on the
	 * thread pool and its counters are raised and lowered around the work; buildGroup and
	 * buildFromString create a MAIN-mode tracker when none was given.
	 */
	private ProgressTask loader;

	/**
	 * Single timer used by startRefreshTimer, scheduleTask and cancelTask; destroy cancels it and
	 * sets it to null.
	 */
	private Timer refreshTimer = new Timer();

	/**
	 * Widgets built or added for this page; add, move, remove, clear, onEvent and findWidget lock
	 * on this list because builds may run on pool threads.
	 */
	private final ArrayList<AbstractWidget> widgets = new ArrayList<AbstractWidget>();
	/**
	 * File attributes of the Items/Tab nodes, appended by loadTabs; collectPageCommands pairs
	 * index i here with getSubPage(i).
	 */
	private final ArrayList<String> tabFiles = new ArrayList<>();

	/**
	 * One BackgroundWidget per page type, stored by buildNodes (except for ELEMENT and COMPOSITE)
	 * and created on demand by getGroup.
	 */
	private final HashMap<PageType, BackgroundWidget> groups = new HashMap<PageType, BackgroundWidget>();

	private View rootView;
	/**
	 * When null or -1, getGroup reads group attributes from the top-level Items node of the
	 * document.
	 */
	private Integer itemIndex;
	private boolean paused;

	private boolean locked = false;

	/**
	 * Scaler handed to every widget attach and to the group containers; buildPageProxy replaces it
	 * with the proxy's base size.
	 */
	private DisplayScaler baseSize;
	private String pageName;
	/**
	 * Taken from the ipacpage value of the last Items node that carried one.
	 */
	private boolean ipacPage = false;
	/**
	 * Set once a PageProxy item was built; after that, Header items met by createWidget are
	 * ignored so the proxy's header stays.
	 */
	private boolean hasPageProxy = false;

	/**
	 * Nodes kept for later building by buildFragmentAs, keyed by the fragment they describe.
	 */
	private HashMap<PageType, Node> fragmentNodes = new HashMap<>();
	/**
	 * Sub pages and their layouts share the same integer tab index as key.
	 */
	private HashMap<Integer, PageController> subPages = new HashMap<Integer, PageController>();
	private HashMap<Integer, RelativeLayout> layouts = new HashMap<Integer, RelativeLayout>();
	/**
	 * Parsed lazily by buildGroup and the load methods and then reused; parseStream also assigns
	 * it.
	 */
	private Document document;

	/**
	 * Leaves pageName null, so parseFile returns null and such a controller only builds from a
	 * string, a node or a stream.
	 */
	public PageController(DisplayScaler scaler, ProgressTask loader) {
		this.baseSize = scaler;
		this.loader = loader;
	}

	/**
	 * Takes the base size from the registry setup with the same name; with no name or no matching
	 * setup the scaler falls back to DisplayScaler(0, 0, 0).
	 */
	public PageController(String pageName) {
		this.pageName = pageName;
		if (pageName != null) {
			PageDefinition setup = ControlRegistry.getInstance().findSetup(pageName);
			if (setup != null) {
				this.baseSize = new DisplayScaler(setup.getBasePageWidth(), setup.getBasePageHeight(), setup.computeScale());
			}
		}
		if (this.baseSize == null) {
			this.baseSize = new DisplayScaler(0, 0, 0);
		}
	}

	public PageController(String pageName, DisplayScaler scaler, ProgressTask loader) {
		this.pageName = pageName;
		this.baseSize = scaler;
		this.loader = loader;
	}

	/**
	 * Replaces the tracker before a build; buildAsync and buildNodes read it each time they decide
	 * where to run.
	 */
	public void setLoader(ProgressTask loader) {
		this.loader = loader;
	}

	public void addWidget(AbstractWidget widget) {
		synchronized (widgets) {
			widgets.add(widget);
		}
	}

	public void addSetupPart(PageFileRef ref) {

	}

	/**
	 * Removes first, so pos is an index in the shortened list: for [A, B, C], moving A to 2 gives
	 * [B, C, A]. A widget not in the list is simply inserted, and a pos above the shortened size
	 * throws IndexOutOfBoundsException.
	 */
	public void moveWidget(AbstractWidget widget, int pos) {
		synchronized (widgets) {
			widgets.remove(widget);
			widgets.add(pos, widget);
		}
	}

	/**
	 * Every registry addition made by createWidget goes through this method, which returns the
	 * ControlRegistry singleton.
	 */
	protected Registry getRegistry() {
        return (ControlRegistry.getInstance());
    }

	/**
	 * Asks the proxy for page XML, reads the base size from its Items node with defaults of 1200
	 * by 800 and a pixel factor of 100, keeps its Context and Header as fragments, then builds the
	 * whole proxy document with a null page type.
	 */
	protected void buildPageProxy(final RelativeLayout layout, PageProxy proxy) {
		String xml = proxy.getPageXml(this);
		if (xml != null) {
			Document proxyDocument = parseXml(xml);
			Node itemsNode = XmlUtils.getChild(proxyDocument, "Items");
			if (itemsNode != null) {
				int height = XmlUtils.getInt(itemsNode, "BasePageHeight", 800);
				int width = XmlUtils.getInt(itemsNode, "BasePageWidth", 1200);
				int pixelFactor = XmlUtils.getInt(itemsNode, "PixelFactor", 100);
				this.baseSize = new DisplayScaler(width, height, pixelFactor);
				Node context = XmlUtils.getChild(itemsNode, "Context");
				if (context != null) {
					this.fragmentNodes.put(PageType.CONTEXT, context);
				}
				Node header = XmlUtils.getChild(itemsNode, "Header");
				if (header != null) {
					this.fragmentNodes.put(PageType.HEADER, header);
				}
			}
			// With a null type and a THREAD loader the build goes to the thread pool, so this
			// catch only sees errors raised before the hand-off.
			try {
				buildAsync(null, layout, null, proxyDocument);
			} catch (Exception ex) {
				Log.logFatal("Error while building Page Proxy " + (proxy != null ? (proxy.getPageId() + " " + ex.toString()) : ""), LogCategory.RENDERING, ex);
			}
		}
	}

	/**
	 * Chooses the thread for a build. HEADER, ELEMENT, WIDGET and NOTIFICATION content, or any
	 * build without a THREAD-mode loader, runs on the caller's thread with local set to true.
	 * Everything else, such as a PAGE or null-type build with a THREAD loader, runs in the thread
	 * pool with local false. Local also decides whether composites are switched to element mode in
	 * buildNodes.
	 */
	protected void buildAsync(final AbstractWidget parentWidget,
							  final RelativeLayout layout, final PageType type, final Node itemsNode) {
		if (PageType.HEADER.equals(type) || PageType.ELEMENT.equals(type) || PageType.WIDGET.equals(type) || PageType.NOTIFICATION.equals(type) || loader == null || !ProgressTask.Mode.THREAD.equals(loader.getMode())) {
			buildNodes(parentWidget, layout, type, itemsNode, true);
		} else {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					Log.logDebug("Start MainController Build Thread for fragement " + type, LogCategory.RENDERING);
					buildNodes(parentWidget, layout, type, itemsNode, false);
					Log.logDebug("Stop MainController Build Thread for fragement " + type, LogCategory.RENDERING);
				}
			}, "Build Items");
		}
	}

	/**
	 * Maps an item's element name to a widget. Configuration elements (Device, Gateway,
	 * IRProtocol, Page, Macro, MacroTask, Include, fragments, reload, PictureCategory) are handled
	 * here for their side effects and yield null, as do unknown names, so buildNodes adds nothing
	 * to the page for them.
	 */
	protected AbstractWidget createWidget(AbstractWidget parentWidget,
			RelativeLayout layout, Node itemNode) {
		if (itemNode.getNodeName().equals("PowerSwitchMyStrom")) {
			return new PowerSwitchWidget2(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ImageButton")) {
			return new ImageButtonWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Text")) {
			return new TextWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("TextButton")) {
			return new TextButtonWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Button")) {
			return new ImageButtonWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ImageView")) {
			return new BitmapWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("VideoView")) {
			return new VideoWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Wheel")) {
			return new VolumeWheel(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Slider")) {
			return new VolumeSlider(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("StateButton")) {
			return new ErrorStateWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("AlbumList")) {
			return new AlbumList(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("TrackList")) {
			return new TrackListWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ProgressBar")) {
			return new ProgressBarWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("TVList")) {
			return new TvListWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ScrollView")) {
			return new PowerSwitchWidget3(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Composite")) {
			return new CompositeWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ZapControl")) {
			return new ZapControlWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("WasteBin")) {
			return new WasteBinWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("BrowserViewer")) {
			return new MediaBrowserWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("WaitState")) {
			return new PowerSwitchWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("EditText")) {
			return new EditTextWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("BluesoundDeviceList")) {
			return new DeviceListWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("DeviceList")) {
			return new DeviceListWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("ViewLink")) {
			return new ViewLinkWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("TabControl")) {
			return new TabControl(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("PageMenu")) {
			return new PageMenu(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("NavigatorPad")) {
			return new NavigatorPad(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("PageProxy")) {
			// Returned like a widget, but buildNodes builds the proxy's own XML in its place and
			// stops reading further items.
			return new PageProxy(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("WebView")) {
			return new WebViewWidget(parentWidget, itemNode);
		} else if (itemNode.getNodeName().equals("Device")) {
			// createDevice gives null for an unknown type or an invalid device, and then nothing
			// is registered.
			Device2 device = createDevice(itemNode);
			if (device != null) {
				getRegistry().addDevice(device);
			}
		} else if (itemNode.getNodeName().equals("Gateway")) {
			Gateway gate = createGateway(itemNode);
			if (gate != null) {
				getRegistry().addGateway(gate);
			}
		} else if (itemNode.getNodeName().equals("IRProtocol")) {
			// Protocol definitions are registered as a section of the registry.
			IrProtocol protocol = new IrProtocol(itemNode);
			if (protocol != null) {
				getRegistry().addSection(protocol);
			}
		} else if (itemNode.getNodeName().equals("Page")) {
			PageDefinition setup = new PageDefinition(itemNode);
			if (setup != null) {
				getRegistry().addSetup(setup);
			}
		} else if (itemNode.getNodeName().equals("Macro")) {
			// A macro definition is handed to the registry through its onEvent method.
			Macro macro = new Macro(itemNode);
			getRegistry().onEvent(macro);
		} else if (itemNode.getNodeName().equals("MacroTask")) {
			ScheduledMacro macro = new ScheduledMacro(itemNode);
			if (macro != null) {
				getRegistry().addMacroStep(macro);
			}
		} else if (itemNode.getNodeName().equals("Include")) {
			// Builds the named file in a fresh controller with no scaler and no layout. Its
			// MAIN-mode loader makes the build synchronous, so its registry entries exist when
			// this returns, while its widgets are never attached.
			String fileName = XmlUtils.getAttribute(itemNode, "file");
			PageController mc = new PageController(fileName);
			mc.build(null, null);
		} else if (itemNode.getNodeName().equals("Header")) {
			// A Header from a page proxy takes precedence over one declared later in the page.
			if (!hasPageProxy) {
				fragmentNodes.put(PageType.HEADER, itemNode);
			}
		} else if (itemNode.getNodeName().equals("Context")) {
			fragmentNodes.put(PageType.CONTEXT, itemNode);
		} else if (itemNode.getNodeName().equals("BigNotification")) {
			fragmentNodes.put(PageType.BIGNOTIFICATION, itemNode);
		} else if (itemNode.getNodeName().equals("Tab")) {
			XmlUtils.getAttribute(itemNode, "file");
		} else if (itemNode.getNodeName().equals("reload")) {
			// The time is in milliseconds, as Timer.schedule expects: time="60000" fires a refresh
			// event every minute, the first one after a minute. A missing or non-numeric value
			// throws NumberFormatException, which ends the item loop in buildNodes.
			Long time = new Long(XmlUtils.getString(itemNode, "time"));
			startRefreshTimer(time);
		} else if (itemNode.getNodeName().equals("PictureCategory")) {
			PageFileRef pf = new PageFileRef(itemNode);
			getRegistry().addSetupPart(pf);
		}
		return null;
	}

	/**
	 * Commands are gathered from this page's widgets, their composite children and its tab sub
	 * pages.
	 */
	@Override
	public PropertyDescriptor[] getProperties() {
		return collectPageCommands(this);
	}

	/**
	 * Walks every widget's actions, then recurses into composite widgets' item lists. For a page
	 * with a PAGE fragment it also recurses into sub pages 0 to n-1, where n is the number of tab
	 * files.
	 */
	private PropertyDescriptor[] collectPageCommands(PageController page) {
		final ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		AbstractWidget[] widgets = page.getWidgets();

		for (AbstractWidget widget : widgets) {
			Action[] tapActions = widget.getActions();
			for (Action action : tapActions) {
				result.addAll(Arrays.asList(collectCommands(action, widget)));
			}
			if (widget instanceof CompositeWidget) {
				result.addAll(Arrays.asList(collectPageCommands(((CompositeWidget) widget).getItemList())));
			}
		}
		if (page.hasFragment(PageType.PAGE)) {
			if (page.getTabFiles().length > 0) {
				for (int i = 0; i < page.getTabFiles().length; i++) {
					result.addAll(Arrays.asList(collectPageCommands(page.getSubPage(i))));
				}
			}
		}
		return (PropertyDescriptor[]) result.toArray(new PropertyDescriptor[result.size()]);
	}

	/**
	 * SendEvent commands become descriptors keyed by the widget's element id, or "#null" when it
	 * has none, and carry the command argument and value. fireDynamicProperty commands are split
	 * into host and path by DynamicProperty. Macro actions are searched recursively and attributed
	 * to the same widget.
	 */
	private PropertyDescriptor[] collectCommands(Action action, AbstractWidget widget) {
		final ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		if (action instanceof CommandAction) {
			final CommandAction cmd = (CommandAction) action;
			if (CommandType.SendEvent.getLabel().equals(cmd.getCommand())) {
				String widgetId = widget.getElementId();
				if (StringUtils.isEmpty(widgetId)) {
					widgetId = "#null";
				}
				PropertyDescriptor prop = new PropertyDescriptor(PropertyDescriptor.SenderType.Control, widget.getName(), widgetId, PropertyDescriptor.ValueType.String, cmd.getArgument());
				prop.addValue(cmd.getValue());
				result.add(prop);
			} else if (CommandType.fireDynamicProperty.getLabel().equals(cmd.getCommand())) {
				DynamicProperty dyn = new DynamicProperty(cmd.getArgument());
				PropertyDescriptor prop = new PropertyDescriptor(PropertyDescriptor.SenderType.Control, widget.getName(), dyn.getHost(), PropertyDescriptor.ValueType.String, dyn.getPath());
				result.add(prop);
			}
		}
		if (action instanceof MacroAction) {
			MacroAction macroAction = (MacroAction) action;
			Action[] actions = macroAction.getMacro().getActions();
			for (Action action2 : actions) {
				result.addAll(Arrays.asList(collectCommands(action2, widget)));
			}
		}
		return (PropertyDescriptor[]) result.toArray(new PropertyDescriptor[result.size()]);
	}

	/**
	 * Parse the XML file of this page
	 *
	 * @return The parsed XML document, or null if the file is missing or unreadable
	 */
	private Document parseFile() {
		// Controllers without a page name have no file to read.
		if (StringUtils.isEmpty(pageName)) {
			return (null);
		}

		Document controlledDocument = null;
		try {
			Log.logDebug("Parse XML file " + pageName, LogCategory.RENDERING);
			// The bare page name is mapped to a full path by the application.
			String path = resolveFile(pageName);
			File file = new File(path);
			// A missing file is logged as fatal but gives a null document rather than an
			// exception.
			if (!file.exists()) {
				Log.logFatal("File " + pageName + " does not exists",
						LogCategory.CONFIGURATION, null);
				return null;
			}
			InputStream fileStream = new FileInputStream(file);
			controlledDocument = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(fileStream);
			fileStream.close();
		} catch (Exception e) {
			Log.logFatal("Error while parsing Main XML File: " + pageName,
					LogCategory.CONFIGURATION, e);
			e.printStackTrace();
		}
		return (controlledDocument);
	}

	private Document parseXml(String xml) {
		Document controlledDocument = null;
		try {
			// String.getBytes() encodes with the platform default charset, so the XML must be
			// readable in that encoding.
			InputStream stream = new ByteArrayInputStream(xml.getBytes());
			controlledDocument = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(stream);
		} catch (Exception e) {
            // A parse failure is logged under the page name and yields a null document.
            Log.logFatal("Error while parsing Main XML File: " + pageName,
                    LogCategory.CONFIGURATION, e);
            e.printStackTrace();
        }
		return (controlledDocument);
	}

	public boolean isLocked() {
		return locked;
	}

    /**
     * Dispatches on the node's type attribute. A type not listed, or a device whose isValid() is
     * false, is logged and gives null, so callers register nothing.
     */
    public Device2 createDevice(Node node) {
        Device2 dev = null;
        if (XmlUtils.getString(node, "type").equals("IRTrans")) {
            dev = new IrTransDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("UDP")) {
            dev = new UdpDeviceGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStrom")) {
            dev = new PowerSwitchDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStromBulbGroup")) {
            dev = new MyStromBulbGroupDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStromBulb")) {
            dev = new MyStromBulbDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("SonyInfrared")) {
            dev = new SonyIrDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("Harmony")) {
            dev = new HarmonyDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("Intertechno")) {
            dev = new IntertechnoPowerDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("Broadlink")) {
            dev = new ch.cec.ircontrol.broadlink.Device2(node);
        } else if (XmlUtils.getString(node, "type").equals("IRDroid")) {
            dev = new ch.cec.ircontrol.irdroid.IrDroidDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("IRBlaster")) {
            dev = new ch.cec.ircontrol.irblaster.IRBlasterDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("BroadlinkRC")) {
            dev = new BroadlinkDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("OpenHabDevice")) {
            dev = new OpenHabDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("HTTPDevice")) {
            dev = new HttpDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("GCItach")) {
            dev = new GcItachDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("GCItachRelay")) {
            dev = new GcItachRelayDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("GCItachSensor")) {
            dev = new GcItachSensorDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("GCItachSerial")) {
            dev = new ItachSerialGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("TCPDevice")) {
            dev = new ch.cec.ircontrol.device.TcpDeviceGateway(node);
        }
        if (dev == null || !dev.isValid()) {
            Log.logError("Error while creating Device " + node.getNodeName(), LogCategory.CORE);
            return null;
        }

        return (dev);
    }

    @Deprecated
    public static String getFilesDirPath() {
        return IRControlApplication.getInstance().getFilesDirPath();
    }

    @Deprecated
    public static String resolveFile(String pageName) {
        String fullFileName = IRControlApplication.getInstance().resolveFilePath(pageName);
        return (fullFileName);
    }

    /**
     * Dispatches on the node's type attribute; "UDP" and "Generic" both yield GenericDeviceAction.
     * Unknown types give null, and an action that is not enabled is still returned after an error
     * is logged.
     */
    public static Action createAction(Node actionNode) {
        String type = XmlUtils.getString(actionNode, "type");
        Action individualAction = null;
        if ("Page".equals(type)) {
            individualAction = new PageAction(actionNode);
        } else if ("UDP".equals(type)) {
        	individualAction = new GenericDeviceAction(actionNode);
        } else if ("IR".equals(type)) {
            individualAction = new IrAction(actionNode);
        } else if ("RC".equals(type)) {
        	individualAction = new RadioControlAction(actionNode);
        } else if ("COMMAND".equals(type)) {
        	individualAction = new CommandAction(actionNode);
        } else if ("CONTEXTMENU".equals(type)) {
        	individualAction = new ContextMenuAction(actionNode);
        } else if ("Macro".equals(type)) {
            individualAction = new MacroAction(actionNode);
        } else if ("MyStrom".equals(type)) {
        	individualAction = new MyStromAction(actionNode);
        } else if ("Bluesound".equals(type)) {
        	individualAction = new BluesoundAction(actionNode);
        } else if ("HueLight".equals(type)) {
            individualAction = new HueActionCommand(actionNode);
        } else if ("OpenHAB".equals(type)) {
        	individualAction = new ValueAction(actionNode);
        } else if ("ChromeCast".equals(type)) {
        	individualAction = new ChromecastAction(actionNode);
        } else if ("Color".equals(type)) {
        	individualAction = new ColorAction(actionNode);
        } else if ("HTTP".equals(type)) {
        	individualAction = new HttpAction(actionNode);
        } else if ("Generic".equals(type)) {
            individualAction = new GenericDeviceAction(actionNode);
        } else if ("Reflection".equals(type)) {
            individualAction = new ReflectionAction(actionNode);
        }
        if (individualAction != null) {
            if (!individualAction.isEnabled())
                Log.logError("Invalid action in " + actionNode.getBaseURI(), LogCategory.ACTION);
        }
        return individualAction;
    }

    /**
     * The layout passed to the last buildGroup or buildFromString call.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Each widget is disposed before the list is emptied, all under the list lock.
     */
    public void clearWidgets() {
        synchronized (widgets) {
            for (AbstractWidget individualWidget : widgets) {
                individualWidget.dispose();
            }
            widgets.clear();
        }
    }

    /**
     * Returns a copy, so callers may iterate while the list changes.
     */
    public AbstractWidget[] getWidgets() {
        return widgets.toArray(new AbstractWidget[widgets.size()]);
    }

    public String[] getTabFiles() {
        return tabFiles.toArray(new String[tabFiles.size()]);
    }


    /**
     * Notifies the group widgets of this page and its sub pages that the page is now active.
     */
    public void notifyPageStart() {
        // Walking PageType.values() fires the groups in enum declaration order rather than
        // hash-map order; sub pages follow after the page's own groups.
        for (PageType t : PageType.values()) {
            BackgroundWidget gw = groups.get(t);
            if (gw != null) {
                gw.fireOnStart();
            }
        }
        for (PageController mc : subPages.values()) {
            mc.notifyPageStart();
        }
    }

    @Override
    public void onEvent(Event event) {
        // Iterating a copy means widgets added or removed by a handler do not disturb the loop,
        // and the lock is not held while handlers run.
        AbstractWidget[] widgetArray;
        synchronized (widgets) {
            widgetArray = widgets.toArray(new AbstractWidget[widgets.size()]);
        }
        for (AbstractWidget widget : widgetArray) {
            // Only widgets that are also EventListeners receive the event; sub pages and then
            // every group widget follow.
            if (widget instanceof EventListener) {
                widget.onEvent(event);
            }
        }
        for (PageController mc : subPages.values()) {
            mc.onEvent(event);
        }
        for (BackgroundWidget gw : groups.values()) {
            gw.onEvent(event);
        }
    }

    /**
     * Notifies the group widgets of this page and its sub pages that the page is now inactive.
     */
    public void notifyPageStop() {
        // Mirrors notifyPageStart: groups in enum order, then each sub page recursively.
        for (PageType t : PageType.values()) {
            BackgroundWidget gw = groups.get(t);
            if (gw != null) {
                gw.fireOnStop();
            }
        }
        for (PageController mc : subPages.values()) {
            mc.notifyPageStop();
        }
    }

    public RelativeLayout getLayout(Integer tabRef) {
        return layouts.get(tabRef);
    }

    /**
     * The int is boxed to the Integer key; an index that was never put gives null.
     */
    public PageController getSubPage(int i) {
        return subPages.get(i);
    }

	/**
	 * On success the parsed document also becomes this controller's document. On failure the field
	 * keeps its earlier value, which is then returned.
	 */
	public Document parseStream(InputStream stream) {
		try {
			document = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(stream);
		} catch (Exception ex) {
			Log.logFatal("Error while parsing Inputstream", LogCategory.CONFIGURATION, ex);
			ex.printStackTrace();
		}
		return (document);
	}

    public void putSubPage(int subPg, PageController pc) {
        subPages.put(subPg, pc);
    }


	/**
	 * Timer.schedule with a period runs with fixed delay, first after time ms. Each run skips
	 * while the screen is off; otherwise it fires a global "refresh" event on the thread pool so
	 * the timer thread is not held up. Every call adds another task to the same timer.
	 */
	public void startRefreshTimer(long time) {

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				IRControlApplication irApp = IRControlApplication.getInstance();
				if (!irApp.isScreenOff()) {
					Log.logDebug("Start Refresh Event from Timer", LogCategory.CORE);
					ThreadPool.execute(new TaskBase() {
						@Override
						public void execute() {
							EventDispatcher.fire(new Event(null, "refresh", null));
						}
					}, "Timed Refresh Event");
				}
			}
		};

		refreshTimer.schedule(timerTask, time, time);

	}

	/**
	 * Builds the children of groupNode's Items node in document order. Every child is fed to a new
	 * group widget, and those that yield widgets are added and attached. In THREAD mode a pool
	 * build raises the loader by 100 at the start and lowers it by 100 in the finally block. Each
	 * attach posted to the UI thread raises it by 1 and lowers it by 1 once it ran, so the count
	 * returns to its start value only after all posted attaches finish.
	 */
	protected void buildNodes(AbstractWidget parentWidget,
			final RelativeLayout layout, final PageType type, Node groupNode, boolean local) {
		if (this.loader != null && ProgressTask.Mode.THREAD.equals(this.loader.getMode()) && !local) {
			this.loader.increment(100);
		}
		try {
			if (groupNode != null) {
				AbstractWidget widget = null;
				Node itemsNode = XmlUtils.getChild(groupNode, "Items");
				if (itemsNode != null) {
					Node[] childNodes = XmlUtils.getChildren(itemsNode, null);
					final BackgroundWidget result = new BackgroundWidget(type);
					for (Node itemNode : childNodes) {
						// Every item, including configuration nodes, is offered to the group
						// widget before createWidget runs for it.
						result.parseNode(itemNode);
						widget = createWidget(parentWidget, layout, itemNode);
						if (widget instanceof PageProxy) {
							buildPageProxy(layout, (PageProxy) widget);
							hasPageProxy = true;
							// Items after a page proxy are not built
							break;
						} else {
							// Composites built on the caller's thread are switched to element
							// mode.
							if (widget instanceof CompositeWidget && local) {
								((CompositeWidget) widget).setElementMode();
							}
							if (widget != null) {
								// Widgets that report inactive are logged and left out entirely.
								if (widget.isActive()) {
									addWidget(widget);
									if (layout != null) {
										final AbstractWidget lw = widget;
										// On the main thread the widget attaches at once; on any
										// other thread the attach is posted, and reads baseSize
										// only when it runs.
										if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
											lw.attach(baseSize, loader, layout);
										} else {
											if (this.loader != null && ProgressTask.Mode.THREAD.equals(this.loader.getMode())) {
												this.loader.increment(1);
											}
											// Not on the main thread: the attach is handed over as a task
											ThreadPool.executeOnUiThread(new ValueTask<AbstractWidget>(widget) {
												@Override
												public void execute() {
													try {
														getValue().attach(baseSize, loader, layout);
													} catch (Exception ex) {
														Log.logErrorWithCause("Error while building widget " + lw, LogCategory.RENDERING, ex);
													} finally {
														if (loader != null && ProgressTask.Mode.THREAD.equals(loader.getMode())) {
															loader.decrement(1);
														}
													}
												}
											});
										}
									}
								} else {
									Log.logError("Invalid widget " + itemNode.getBaseURI(), LogCategory.WIDGET);
								}
							}
							// The same group object is stored again on each pass; the break for a
							// page proxy skips this store for that item.
							if (!PageType.ELEMENT.equals(type) && !PageType.COMPOSITE.equals(type)) {
								groups.put(type, result);
							}
						}
					}
					// Runs after all items were handled, or after the break for a proxy. It reads
					// baseSize when it executes, so a base size set by buildPageProxy applies.
					// PAGE groups are not applied to the layout here.
					ThreadPool.executeOnUiThread(new ValueTask<BackgroundWidget>(result) {

						@Override
						public void execute() {
							getValue().setContainer(baseSize);
							if (type != PageType.PAGE) {
								getValue().applyToLayout(layout);
							}
						}
					});
				}
				// The flag changes only when the Items node carries an ipacpage value; otherwise
				// it keeps its earlier setting.
				if (XmlUtils.hasValue(itemsNode, "ipacpage", Boolean.class)) {
					this.ipacPage = XmlUtils.getBoolean(itemsNode, "ipacpage");
				}
			}
		} finally {
			if (this.loader != null && ProgressTask.Mode.THREAD.equals(this.loader.getMode()) && !local) {
				this.loader.decrement(100);
			}
		}
	}

	public Document getDocument() {
		return document;
	}


	/**
	 * Same as buildGroup with no page type, so the PAGE margin check is skipped and a THREAD
	 * loader builds in the pool.
	 */
	public void build(final DisplayScaler scaler, final RelativeLayout layout) {
        buildGroup(scaler, layout, null);
    }

    public void buildGroup(final DisplayScaler scaler, final RelativeLayout layout, final PageType type) {
        // For a PAGE build, margins are disabled unless the page group asks for screen distortion.
        // getGroup runs before the document is parsed below, so it only sees the file if it was
        // loaded earlier.
        if (type == PageType.PAGE) {
            BackgroundWidget gw = getGroup(type);
            if (gw != null) {
                if (!gw.isScreenDistortion()) {
                    scaler.disableMargins();
                }
            }
        }
        // Without a supplied loader the build runs synchronously on the caller's thread.
        if (loader == null) {
			loader = new ProgressTask(ProgressTask.Mode.MAIN);
		}
        this.rootView = layout;

		if (document == null) {
			document = parseFile();
		}

		try {
			buildAsync(null, layout, type, document);
		} catch (Exception ex) {
			Log.logFatal("Error while building Page " + pageName + " " + ex.toString(), LogCategory.RENDERING, ex);
		}

    }

    /**
     * Builds a page from XML text; the null type means a THREAD loader sends the build to the
     * pool.
     */
    public void buildFromString(final DisplayScaler scaler, final RelativeLayout layout, String xml) {
		if (loader == null) {
			loader = new ProgressTask(ProgressTask.Mode.MAIN);
		}
        this.rootView = layout;

		Document doc = parseXml(xml);

		try {
			buildAsync(null, layout, null, doc);
		} catch (Exception ex) {
			Log.logFatal("Error while building widget tree from input Stream",
					LogCategory.RENDERING, ex);
		}
	}

	public void putLayout(Integer tabRef, RelativeLayout layout) {
		layouts.put(tabRef, layout);
	}

	/**
	 * purge drops cancelled tasks from the timer queue after this one is cancelled.
	 */
	public void cancelTask(TimerTask task) {
		task.cancel();
		refreshTimer.purge();
	}

	/**
	 * One-shot task run once after period ms on the shared refresh timer.
	 */
	public void scheduleTask(TimerTask task, long period) {
		refreshTimer.schedule(task, period);
	}

	public void buildNode(Node itemsNode, RelativeLayout layout2, PageType type) {
		try {
			buildAsync(null, layout2, type,  itemsNode);
		} catch (Exception ex) {
			Log.logFatal("Error while building Page Node " + ex.toString(), LogCategory.RENDERING, ex);
		}
	}

	/**
	 * Works for any page type, not only headers.
	 */
	public boolean hasFragment(PageType header) {
		return (this.fragmentNodes.get(header) != null);
	}

	public boolean buildFragment(PageType type, RelativeLayout layout) {
		return buildFragmentAs(type, layout, type);
	}

	/**
	 * Looks the node up by type but builds it as asType, for example a CONTEXT node built as PAGE.
	 * HEADER content always builds on the caller's thread, so portrait scaling is on exactly for
	 * that call. Attaches posted from a non-main thread may run after it is switched off. Returns
	 * false only when no node is stored for type.
	 */
	public boolean buildFragmentAs(PageType type, RelativeLayout layout, PageType asType) {
		if (this.fragmentNodes.get(type) == null) {
			return false;
		}
		if (PageType.HEADER.equals(type)) {
			this.baseSize.setUsePortrait(true);
			buildAsync(null, layout, type, this.fragmentNodes.get(type));
			this.baseSize.setUsePortrait(false);
		} else {
			buildAsync(null, layout, asType, this.fragmentNodes.get(type));
		}

		return true;
	}

	/**
	 * Dispatches on the node's type attribute; "MyStromBulb" and "MyStromBulbGroup" both give
	 * MyStromBulb, and "TCP" and "TCPGateway" both give TcpGateway. Unknown types, and gateways
	 * whose isVisible() is false, are logged and give null.
	 */
	public Gateway createGateway(Node node) {
        Gateway gate = null;
        if (XmlUtils.getString(node, "type").equals("IRTrans")) {
            gate = new IRTransGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("UDP")) {
            gate = new UdpGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("TCP")) {
            gate = new TcpGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("Harmony")) {
            gate = new HarmonyGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("Rest")) {
            gate = new RestGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStrom")) {
            gate = new MyStromGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStromBulb")) {
            gate = new MyStromBulb(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStromBulbGroup")) {
            gate = new MyStromBulb(node);
        } else if (XmlUtils.getString(node, "type").equals("MyStromButton")) {
            gate = new ch.cec.ircontrol.devices.MyStromButtonDevice(node);
        } else if (XmlUtils.getString(node, "type").equals("Hue")) {
            gate = new HueGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("BluesoundDevice")) {
            gate = new BluesoundGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("BluesoundSystem")) {
            gate = new BluesoundSystem(node);
        } else if (XmlUtils.getString(node, "type").equals("CommonNetwork")) {
            gate = new CommonGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("SonyInfrared")) {
            gate = new SonyIrGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("Intertechno")) {
            gate = new IntertechnoGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("Broadlink")) {
            gate = new ch.cec.ircontrol.broadlink.BroadlinkGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("openHAB")) {
            gate = new ch.cec.ircontrol.openhab.OpenHabGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("ChromeCast")) {
            gate = new ChromecastGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("IRDroidUSB")) {
            gate = new ch.cec.ircontrol.irdroid.IrDroidGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("IRBlaster")) {
            gate = new ch.cec.ircontrol.irblaster.IRBlasterGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("HTTPGateway")) {
            gate = new HttpGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("GCItach")) {
            gate = new ItachGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("AppleTV")) {
            gate = new ch.cec.ircontrol.apple.AppleTvGateway(node);
        } else if (XmlUtils.getString(node, "type").equals("TCPGateway")) {
            gate = new TcpGateway(node);
        } else {
            Log.logError("Unknown Gateway configuration", LogCategory.CONFIGURATION);
            return null;
        }

        if (!gate.isVisible()) {
            Log.logError("Error while creating Gateway " + gate.getClass().getSimpleName(), LogCategory.GATEWAYCOMM);

            return null;
        }
        return (gate);
    }

	public void removeFragment(PageType type) {
		this.fragmentNodes.remove(type);
	}

	/**
	 * Removes the widget itself when present. Otherwise it removes the first widget with an equal
	 * non-null widget id, so a rebuilt instance can remove its predecessor. A widget with a null
	 * id and no equal match removes nothing.
	 */
	public void removeWidget(AbstractWidget widget) {
		synchronized (widgets) {
			if (!widgets.contains(widget)) {
				AbstractWidget match = null;
				for (AbstractWidget item : widgets) {
					if (item.getWidgetId() != null && item.getWidgetId().equals(widget.getWidgetId())) {
						match = item;
						break;
					}
				}
				if (match != null) {
					widgets.remove(match);
				}
			} else {
				widgets.remove(widget);
			}
		}
	}

    /**
     * Any value other than null or -1 stops getGroup from reading the page document.
     */
    public void setItemIndex(Integer index) {
        this.itemIndex = index;
    }

    public void setPaused(boolean b) {
        this.paused = b;
    }

    /**
     * Getter for widget group
     *
     * @return group widget
     */
    public BackgroundWidget getGroup(PageType type) {
        // Groups are created once per type and then reused.
        BackgroundWidget existingGroup = groups.get(type);
        if (existingGroup != null) {
            return (existingGroup);
        }
        // A new group takes attributes from every child of the top-level Items node, text nodes
        // included. It stays empty if an item index is set or no document is loaded yet, and it is
        // cached either way, so a later document load does not refill it.
        BackgroundWidget result = new BackgroundWidget(type);
        if ((itemIndex == null || itemIndex == -1) && document != null) {
            Node itemsNode = XmlUtils.getChild(document, "Items");
            if (itemsNode != null) {
                NodeList nodeList = itemsNode.getChildNodes();
                for (int i = 0 ; i < nodeList.getLength() ; i++) {
                    Node itemNode = nodeList.item(i);
                    result.parseNode(itemNode);
                }
            }
        }
        groups.put(type, result);
        return (result);
    }

    public void setLocked(boolean locked) {
        Log.logDebug("App Exit state: " + (locked ? "locked" : "normal"), LogCategory.CORE);
        this.locked = locked;
    }

    /**
     * Searches by element id in this order: own widgets, children of composite widgets, then sub
     * pages recursively. name must not be null; null is returned when nothing matches.
     */
    public AbstractWidget findWidget(String name) {
        synchronized (widgets) {
            for (AbstractWidget widget : widgets) {
                if (name.equals(widget.getElementId())) {
                    return widget;
                } else if (widget instanceof CompositeWidget) {
                    AbstractWidget match = ((CompositeWidget) widget).getItemByName(name);
                    if (match != null) {
                        return match;
                    }
                }
            }
        }
        // Sub pages are searched after the list lock is released.
        for (PageController page : subPages.values()) {
            AbstractWidget match = page.findWidget(name);
            if (match != null) {
                return match;
            }
        }
        return (null);
    }

    public ProgressTask getLoader() {
        return loader;
    }

    public boolean isIpacPage() {
        return (ipacPage);
    }

    public DisplayScaler getBaseSize() {
        return baseSize;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Sub pages are destroyed first. Widgets are cleared before being disposed from a copy, and
     * the timer is stopped; a second call skips the timer step because the field is then null.
     */
    public void destroy() {
        for (PageController page : subPages.values()) {
            page.destroy();
        }
        AbstractWidget[] widgetArray = widgets.toArray(new AbstractWidget[widgets.size()]);
        widgets.clear();
        for (AbstractWidget widget : widgetArray) {
            widget.dispose();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * A PageProxy under Items is built without a layout, which replaces baseSize and stores the
     * proxy's Context and Header. Without a proxy only the page's own Header is kept as a
     * fragment.
     */
    public void loadProxy() {
        if (document == null) {
            document = parseFile();
        }

        Node itemsNode = XmlUtils.getChild(document, "Items");
        if (itemsNode != null) {
            Node proxyNode = XmlUtils.getChild(itemsNode, "PageProxy");
            if (proxyNode != null) {
                PageProxy proxy = new PageProxy(null, proxyNode);
                buildPageProxy((RelativeLayout) null, proxy);
            } else {
                Node headerNode = XmlUtils.getChild(itemsNode, "Header");
                if (headerNode != null) {
                    fragmentNodes.put(PageType.HEADER, headerNode);
                }
            }
        }
    }

    /**
     * Each call appends, so calling it twice lists every tab file twice; a missing document leaves
     * the list unchanged.
     */
    public void loadTabs() {
        if (document == null) {
            document = parseFile();
        }
        if (document != null) {
            Node itemsNode = XmlUtils.getChild(document, "Items");
            if (itemsNode != null) {
                Node[] tabNodes = XmlUtils.getChildren(itemsNode, "Tab");
                for (Node tab : tabNodes) {
                    String fileName = XmlUtils.getAttribute(tab, "file");
                    tabFiles.add(fileName);
                }
            }
        }
    }

    /**
     * Stores the Context child of Items, if any, so hasFragment(CONTEXT) and buildFragment can use
     * it.
     */
    public void loadContext() {
        if (document == null) {
            document = parseFile();
        }

        Node itemsNode = XmlUtils.getChild(document, "Items");
        if (itemsNode != null) {
            Node contextNode = XmlUtils.getChild(itemsNode, "Context");
            if (contextNode != null) {
                fragmentNodes.put(PageType.CONTEXT, contextNode);
            }
        }
    }
}
