/*
 * Turns the elements of an XML page file into widgets and devices, as a PageController whose
 * registry is the given SetupDataManager. createWidget maps element names to widget classes. An
 * Include node builds its named file with a nested builder that shares the same data manager, and
 * a Device node registers a device, with its file name, in the manager. Each buildAsync call first
 * makes a new BackgroundWidget, and every later createWidget call hands its node to that widget,
 * so buildAsync must run before createWidget. Created widgets are reported to the WidgetPage
 * listener when one is set.
 */
package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.AlbumList;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.BitmapWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.PageMenu;
import ch.cec.ircontrol.widget.PowerSwitchWidget2;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.widget.TvListWidget;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.VolumeSlider;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.WasteBinWidget;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.ZapControlWidget;

import org.w3c.dom.Node;

/**
 * Builds the widgets and devices described by an XML layout file.
 */
public class XmlLayoutBuilder extends PageController {

    /**
     * Optional. When it is null, widgets are still created, but no page is told about them.
     */
    private WidgetPage listener;
    /**
     * The data manager, which serves both as the registry for the base controller and as the store
     * that receives devices found in the file.
     */
    private SetupDataManager pageSource;
    /**
     * Replaced on every buildAsync call. createWidget dereferences it for every node that is
     * neither an Include nor a Device.
     */
    private BackgroundWidget container;

    public XmlLayoutBuilder(SetupDataManager pageSource, String filename) {
        super(filename);
        // Loading goes through a ProgressTask in MAIN mode.
        setLoader(new ProgressTask(ProgressTask.Mode.MAIN));
        this.pageSource = pageSource;
    }

    @Override
    protected Registry getRegistry() {
        // Base-class lookups therefore resolve against the same data manager that receives the
        // devices.
        return pageSource;
    }

    /**
     * Derives a notification id from the ids of the notification pages, starting at -1.
     *
     * @return the derived notification id
     */
    public int getTrigger() {
        // Starts at -1 and only moves down: each notification page whose id is at or below the
        // current minimum sets it to one below that id, so no page in use has the result. With ids
        // -1, -3 and 5, -1 gives -2, -3 gives -4 and 5 is skipped, so -4 is returned. With no
        // notification pages the result stays -1.
        int min = -1;
        // Only pages whose type string equals the name of the Notification constant count.
        for (PageDefinition def : pageSource.getSetups())
            if (PageType2.Notification.name().equals(def.getType()) && def.getNotiId() <= min)
                min = def.getNotiId() - 1;
        return min;
    }

    @Override
    protected AbstractWidget createWidget(AbstractWidget parent, RelativeLayout parentLayout, Node node) {
        AbstractWidget widget = null;

        if (node.getNodeName().equals("Include")) {
            String file = XmlUtils.getAttribute(node, "file");
            // An Include of Macros.xml is skipped here, and nothing is built for it.
            if ("Macros.xml".equals(file))
                return null;

            // The nested builder shares the data manager but has no listener, so devices from the
            // included file reach the manager while its widgets are reported to no page. The call
            // passes no base size and no layout.
            XmlLayoutBuilder builder = new XmlLayoutBuilder(pageSource, file);
            builder.build(null, null);
            return null;

        } else if (node.getNodeName().equals("Device")) {

            // A null device is ignored. Otherwise the device is added to the manager, and the name
            // from getPageName is recorded as its file.
            Device2 device = createDevice(node);
            if (device != null) {
                if (pageSource != null) {
                    pageSource.addDevice(device);
                    pageSource.setDeviceFileName(device, getPageName());
                }
            }
            return null;
        } else if (node.getNodeName().equals("ImageButton"))
            widget = new ImageButtonWidget(parent, node);
        else if (node.getNodeName().equals("Text"))
            widget = new TextWidget(parent, node);
        else if (node.getNodeName().equals("EditText"))
            widget = new EditTextWidget(parent, node);
        else if (node.getNodeName().equals("TextButton"))
            widget = new TextButtonWidget(parent, node);
        else if (node.getNodeName().equals("Button"))
            widget = new ImageButtonWidget(parent, node);
        else if (node.getNodeName().equals("ImageView"))
            widget = new BitmapWidget(parent, node);
        else if (node.getNodeName().equals("VideoView"))
            widget = new VideoWidget(parent, node);
        else if (node.getNodeName().equals("Wheel"))
            widget = new VolumeWheel(parent, node);
        else if (node.getNodeName().equals("Slider"))
            widget = new VolumeSlider(parent, node);
        else if (node.getNodeName().equals("PowerSwitchMyStrom"))
            widget = new PowerSwitchWidget2(parent, node);
        else if (node.getNodeName().equals("ProgressBar"))
            widget = new ProgressBarWidget(parent, node);
        else if (node.getNodeName().equals("TVList"))
            widget = new TvListWidget(parent, node);
        else if (node.getNodeName().equals("DeviceList"))
            widget = new DeviceListWidget(parent, node);
        else if (node.getNodeName().equals("BluesoundDeviceList"))
            widget = new DeviceListWidget(parent, node);
        else if (node.getNodeName().equals("AlbumList"))
            widget = new AlbumList(parent, node);
        else if (node.getNodeName().equals("ZapControl"))
            widget = new ZapControlWidget(parent, node);
        else if (node.getNodeName().equals("Composite"))
            widget = new CompositeWidget(parent, node);
        else if (node.getNodeName().equals("WasteBin"))
            widget = new WasteBinWidget(parent, node);
        else if (node.getNodeName().equals("PageProxy"))
            widget = new PageProxy(parent, node);
        else if (node.getNodeName().equals("ViewLink"))
            widget = new ViewLinkWidget(parent, node);
        else if (node.getNodeName().equals("TabControl"))
            widget = new TabControl(parent, node);
        else if (node.getNodeName().equals("PageMenu"))
            widget = new PageMenu(parent, node);
        else if ("WebView".equals(node.getNodeName()))
            widget = new WebViewWidget(parent, node);
        else if (node.getNodeName().equals("NavigatorPad"))
            widget = new NavigatorPad(parent, node);

        // Every node that reaches this point is handed to the background container, whether or not
        // a widget class matched it.
        container.parseNode(node);
        if (widget != null) {
            if (listener != null)
                listener.addWidget(widget);
            
            // Only composite widgets are attached here, using the base size, the loader and the
            // parent layout; TV lists instead build their shift layout. The other matched widgets
            // are returned without either step.
            if (widget instanceof CompositeWidget)
                widget.attach(getBaseSize(), getLoader(), parentLayout);
            if (widget instanceof TvListWidget)
                ((TvListWidget) widget).buildShiftLayout(getBaseSize(), getLoader(), parentLayout);
            return widget;
        }
        // The page builder makes the widgets this list lacks (track list, scroll view, media
        // browser...); the page keeps them too, so that saving it writes them back.
        widget = super.createWidget(parent, parentLayout, node);
        if (widget != null && listener != null)
            listener.addWidget(widget);
        return widget;

    }

    /**
     * An empty override, so this builder adds no build step for PageProxy widgets.
     */
    @Override
    protected void buildPageProxy(RelativeLayout parentLayout, PageProxy proxy) {
    }

    /**
     * An empty override: building setup layouts starts no refresh timer.
     */
    @Override
    public void startRefreshTimer(long timestamp) {
    }

    public void setListener(WidgetPage listener) {
        this.listener = listener;
    }

    @Override
    protected void buildAsync(AbstractWidget parent, RelativeLayout parentLayout,
                              PageType type, Node background) {
        // The new container is handed to the listener before the base build runs and creates any
        // widgets.
        container = new BackgroundWidget(listener);
        if (listener != null)
            listener.assignWidgetGroup(container);
        super.buildAsync(parent, parentLayout, type, background);
    }

    @Override
    public void build(DisplayScaler baseSize, RelativeLayout parentLayout) {
        // Every file built through this class, nested includes included, goes through buildGroup
        // with PageType.ELEMENT.
        super.buildGroup(baseSize, parentLayout, PageType.ELEMENT);
    }
}
