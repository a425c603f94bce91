/*
 * Holds one page of a setup definition as a list of widget models, turns those widgets into
 * Android controls on a layout, and collects the property bindings they declare. createView picks
 * a control class for each widget, buildControls binds each control to its widget and adds it to
 * the layer, and addChildViews expands composites recursively. Edits made through the control
 * methods commit the owning PageDefinition, which also supplies the page size and the file name
 * used for equality. Bindings come from each widget's properties plus descriptors derived from its
 * actions, following composites, linked views and macros.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.BluesoundAlbumListControl;
import ch.cec.ircontrol.setup.controls.ChannelListControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.CopyControlView;
import ch.cec.ircontrol.setup.controls.DeviceListControl;
import ch.cec.ircontrol.setup.controls.DimmerControl;
import ch.cec.ircontrol.setup.controls.ImageButtonSetup;
import ch.cec.ircontrol.setup.controls.ImageViewSetup;
import ch.cec.ircontrol.setup.controls.NavigatorPadSetup;
import ch.cec.ircontrol.setup.controls.PowerSwitchSetup;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.TabControl;
import ch.cec.ircontrol.setup.controls.TextButtonControl;
import ch.cec.ircontrol.setup.controls.TextEditControl;
import ch.cec.ircontrol.setup.controls.ToggleControlView;
import ch.cec.ircontrol.setup.controls.BluesoundTrackListControl;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.ZapControl;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.setup.page.PageProxyControl;
import ch.cec.ircontrol.util.DisplayUtils;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.PageMenu;
import ch.cec.ircontrol.widget.PowerSwitchWidget2;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextWidget;
import ch.cec.ircontrol.widget.TrackListWidget;
import ch.cec.ircontrol.widget.TvListWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.VolumeSlider;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.ZapControlWidget;
import ch.cec.ircontrol.widget.AlbumList;
import ch.cec.ircontrol.widget.BitmapWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * One editable page of a PageDefinition, identified by its host's file name and its PageType.
 * Keeps widgets (the model) and views (their controls) in matching order when changed through
 * addControl/insertControl/removeControl; addWidget, addWidgets and removeWidget touch only the
 * widget list.
 */
public class WidgetPage implements SetupScreen {

	private String label;
    private PageType type;
    /**
     * Null until getBackground creates it lazily or setBackground/assignWidgetGroup sets it;
     * describe skips it while it is null.
     */
    private BackgroundWidget widgetGroup;
    /**
     * Serialized and used for bindings; may hold widgets that have no control yet until
     * buildControls runs.
     */
    private ArrayList<AbstractWidget> widgets = new ArrayList<AbstractWidget>();
    /**
     * Empty until buildControls builds controls, or filled directly by addControl.
     */
    private ArrayList<BaseControl> views = new ArrayList<BaseControl>();
    /**
     * Owning definition: its file name takes part in equals, its base size drives
     * getHeight/getWidth, and its commit() runs after every control change and on
     * refresh/setModified.
     */
    private PageDefinition host;

	public WidgetPage(PageDefinition host, PageType type) {
		this.host = host;
		this.type = type;
	}

	@Override
	public PageType getType() {
		return type;
	}

	/**
	 * Builds text by appending the background's XML, actions and events (only if a background
	 * exists), then each widget's resolveText followed by "\n\r", all one tab deeper than the
	 * given indent.
	 */
	public String describe(String indent) {
        String result = "";
        if (widgetGroup != null) {
        	result += widgetGroup.toXml(indent + "\t");
        	result += widgetGroup.serializeActions(indent + "\t");
        	result += widgetGroup.serializeEvents(indent + "\t");
        }
        for (AbstractWidget widget: widgets) {
            result = result + widget.resolveText(indent +"\t")+"\n\r";
        }
        return result;
    }

    /**
     * Appends to both lists so index i of views still matches index i of widgets, then commits the
     * host.
     */
    @Override
	public void addControl(BaseControl view) {
        views.add(view);
        widgets.add(view.getWidget());
        host.commit();
    }

    /**
     * idx must be within 0..size of the lists; views.add runs first, so an out-of-range index
     * throws before either list changes.
     */
    @Override
	public void insertControl(BaseControl view, int idx) {
        views.add(idx, view);
        widgets.add(idx, view.getWidget());
        host.commit();
    }

    /**
     * Touches only the model list and does not commit; the widget gets a control only on a later
     * buildControls while views is still empty.
     */
    public void addWidget(AbstractWidget widget) {
        widgets.add(widget);
    }

    /**
     * Creates the background on first call and keeps it, so later calls return the same instance.
     */
    @Override
	public BackgroundWidget getBackground() {
        if (widgetGroup == null) {
        	widgetGroup = new BackgroundWidget(this);
        }
        return widgetGroup;
    }

    @Override
	public void setBackground(BackgroundWidget newGroup) {
        widgetGroup = newGroup;
    }

    /**
     * Either re-attaches the controls built earlier, without binding them again, or, when none
     * exist yet, creates and binds one control per widget in list order.
     */
    @Override
	public void buildControls(DisplayScaler scaler, ProgressTask task, RelativeLayout widgetLayer)
    {
        if (views.size() > 0) {
        	for (BaseControl view:views)
				widgetLayer.addView(view);
        } else {
            for (AbstractWidget widget:widgets) {
                BaseControl aView = createView(widget, scaler, task, widgetLayer.getContext());
                // A PageProxy replaces the whole page: the controls collected so far are dropped
                // from the list, only the proxy's control is kept, and the remaining widgets are
                // not processed.
                if (widget instanceof PageProxy) {
                	views.clear();
                	aView.bind(scaler, task, widget);
                    widgetLayer.addView(aView);
                    views.add(aView);
                    break;
                } else if (aView != null) {
                	aView.bind(scaler, task, widget);
                    widgetLayer.addView(aView);
                    views.add(aView);
                    if (aView instanceof CompositeControl)
                    	addChildViews(scaler, task, (CompositeControl)aView);
                }
            }
        }
    }

    @Override
	public void addWidgets(AbstractWidget[] list)
    {
        // Appends in array order without creating controls or committing.
        Collections.addAll(widgets, list);
    }

    /**
     * Both removals drop the first equal element and do nothing if it is absent; the host is
     * committed either way.
     */
    @Override
	public void removeControl(BaseControl view)
    {
        views.remove(view);
        AbstractWidget widget = view.getWidget();
        widgets.remove(widget);
        host.commit();
    }

    public void removeWidget(AbstractWidget widget)
    {
        widgets.remove(widget);
    }

    public void assignWidgetGroup(BackgroundWidget newGroup) {
        widgetGroup = newGroup;
    }

    @Override
	public BaseControl[] getControls() {
        return views.toArray(new BaseControl[views.size()]);
    }

    /**
     * HEADER uses the layout tier of the base size, the notification types use a fixed dimension,
     * WIDGET and VIEW use the full base height, and every other type subtracts 94 scaled by
     * computeScale/100 in integer math, for example base height 1000 with scale 150 gives 1000 -
     * 141 = 859.
     */
    @Override
	public int getHeight() {
    	if (getType().equals(PageType.HEADER))
    		return DisplayScaler.getLayoutTier(host.getBasePageHeight(), host.getBasePageWidth());
    	else if (getType().equals(PageType.NOTIFICATION))
    		return (int)IRControlApplication.getInstance().getResources().getDimension(android.R.dimen.notification_large_icon_height);
    	else if (getType().equals(PageType.BIGNOTIFICATION))
    		return DisplayUtils.dpToPx(256.0F);
    	else if (getType().equals(PageType.WIDGET))
    		return host.getBasePageHeight();
    	else if (getType().equals(PageType.VIEW))
    		return host.getBasePageHeight();
        else
        	return host.getBasePageHeight() - 94*host.computeScale()/100;
    }

    /**
     * All four context slider types are one icon size wide; every other type uses the full base
     * width.
     */
    @Override
	public int getWidth() {
    	if (getType().equals(PageType.CONTEXT) || getType().equals(PageType.CONTEXT1) || getType().equals(PageType.CONTEXT2) || getType().equals(PageType.CONTEXT3))
    		return DisplayScaler.getIconSize(host.getBasePageWidth());
    	else
    		return host.getBasePageWidth();
    }

    @Override
	public String getName() {
        return label;
    }

    /**
     * Two pages are equal when their hosts have the same file name and their types match; label
     * and widget contents are ignored.
     */
    @Override
	public boolean equals(Object otherObject) {
        if (otherObject instanceof WidgetPage) {
        	WidgetPage otherSlide = (WidgetPage)otherObject;
            if (otherSlide.host.getFileName().equals(host.getFileName()))
            	if (otherSlide.type.equals(type))
            		return true;
        }
        return false;
    }

    @Override
	public void refresh() {
        host.commit();
    }

    @Override
	public void setModified() {
        host.commit();
    }

    @Override
	public boolean isModified() {
        return host.isCommitted();
    }

	public void clearState() {
    }

    /**
     * Mostly repeats the PageType text, but HEADER gives "Page Header", and COMPOSITE and ELEMENT
     * give null.
     */
    public String getDisplayName() {
    	if (type.equals(PageType.PAGE))
    		return "Main Fragment";
    	if (type.equals(PageType.HEADER))
			return "Page Header";
	    if (type.equals(PageType.CONTEXT))
			return  "Context Slider";
	    if (type.equals(PageType.SUBPAGE1))
			return "Subpage 1";
        if (type.equals(PageType.SUBPAGE2))
			return "Subpage 2";
        if (type.equals(PageType.SUBPAGE3))
			return  "Subpage 3";
        if (type.equals(PageType.CONTEXT1))
			return "Context Slider 1";
        if (type.equals(PageType.CONTEXT2))
			return  "Context Slider 2";
        if (type.equals(PageType.CONTEXT3))
			return "Context Slider 3";
        if (type.equals(PageType.WIDGET))
			return "Widget";
        if (type.equals(PageType.NOTIFICATION))
			return "Notification";
        if (type.equals(PageType.BIGNOTIFICATION))
			return "Big Notification";
        if (type.equals(PageType.VIEW))
			return "View";
        return null;
	}

	/**
	 * True only when the first widget is a PageProxy, the case buildControls treats as a whole-page
	 * replacement.
	 */
	public boolean isFirstWidgetSpecial() {
		if (widgets.size() > 0) {
			if (widgets.get(0) instanceof PageProxy) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a widget to a new, unbound control; the first matching instanceof branch wins, so a
	 * widget class that extends a type tested earlier gets that earlier control.
	 */
	public static BaseControl createView(AbstractWidget widget, DisplayScaler scaler, ProgressTask task, Context context) {
		if (widget instanceof ImageButtonWidget)
			return new ImageButtonSetup(context, scaler, task);
		else if (widget instanceof BitmapWidget)
			return new ImageViewSetup(context, scaler, task);
		else if (widget instanceof VideoWidget)
			return new VideoControl(context, scaler, task);
		else if (widget instanceof TextWidget)
			return new ToggleControlView(context, scaler, task);
		else if (widget instanceof TextButtonWidget)
			return new TextButtonControl(context, scaler, task);
		else if (widget instanceof EditTextWidget)
			return new TextEditControl(context, scaler, task);
		else if (widget instanceof PowerSwitchWidget2)
			return new PowerSwitchSetup(context, scaler, task);
		else if (widget instanceof VolumeWheel)
			return new CopyControlView(context, scaler, task);
		else if (widget instanceof VolumeSlider)
			return new DimmerControl(context, scaler, task);
		else if (widget instanceof TvListWidget)
			return new ChannelListControl(context, scaler, task);
		else if (widget instanceof ZapControlWidget)
			return new ZapControl(context, scaler, task);
		else if (widget instanceof PageProxy)
			return new PageProxyControl(context, scaler, task);
		else if (widget instanceof ProgressBarWidget)
			return new ProgressBarControl(context, scaler, task);
		else if (widget instanceof AlbumList)
			return new BluesoundAlbumListControl(context, scaler, task);
		else if (widget instanceof TrackListWidget)
			return new BluesoundTrackListControl(context, scaler, task);
		else if (widget instanceof CompositeWidget)
			return new CompositeControl(context, scaler, task);
		else if (widget instanceof DeviceListWidget)
			return new DeviceListControl(context, scaler, task);
		else if (widget instanceof ViewLinkWidget)
			return new ViewLinkControl(context, scaler, task);
		else if (widget instanceof NavigatorPad)
			return new NavigatorPadSetup(context, scaler, task);
		else if (widget instanceof ch.cec.ircontrol.widget.TabControl)
			return new TabControl(context, scaler, task);
		else if (widget instanceof PageMenu)
			return new PageMenuView(context, scaler, task);
		else if (widget instanceof WebViewWidget)
			return new WebViewControl(context, scaler, task);
		else
			Log.logError("Could not handle Widget "+widget.getClass(), LogCategory.CORE);
		// Reached after the error is logged for any widget class not listed above; callers skip
		// the null.
		return null;
	}

	/**
	 * Builds controls for a composite's items depth-first; each is bound, added as a child view
	 * and registered as a control. An item without a control (createView gives null) is kept in the
	 * composite but gets no control, as buildControls does for the page's own widgets.
	 */
	public static void addChildViews(DisplayScaler scaler, ProgressTask task,
			CompositeControl aControl) {
		for (AbstractWidget aWidget: aControl.getWidget().getItems()) {
			BaseControl aView = createView(aWidget, scaler, task, aControl.getContext());
			if (aView == null)
				continue;
			aView.bind(scaler, task, aWidget);
			aControl.addView(aView);
			aControl.addControl(aView);
			if (aView instanceof CompositeControl)
				addChildViews(scaler, task, (CompositeControl)aView);
		}
	}

	public BackgroundWidget getWidgetGroup() {
		return widgetGroup;
	}

	public AbstractWidget[] getWidgets() {
		return widgets.toArray(new AbstractWidget[widgets.size()]);
	}

	/**
	 * Closes each control and disposes each widget before emptying both lists, so a following
	 * buildControls has nothing to build.
	 */
	public void clear() {
		for (BaseControl v: views)
			v.onClose();
		views.clear();
		for (AbstractWidget w: widgets)
			w.dispose();
		widgets.clear();
	}

	/**
	 * Works on a copy of the widget list, so it includes widgets that have no control yet.
	 */
	public PropertyDescriptor[] getBindings() {
		return buildBindings(widgets.toArray(new AbstractWidget[widgets.size()]));
	}

	/**
	 * Collects descriptors depth-first in list order: each widget's own properties, then those
	 * from its actions, then those from nested items, a linked view's VIEW page, or all of a web
	 * view's actions.
	 */
	private PropertyDescriptor[] buildBindings(AbstractWidget[] items) {
		ArrayList<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		for (AbstractWidget aWidget: items) {
			list.addAll(Arrays.asList(aWidget.getProperties()));
            for (Action anAction: aWidget.getActions())
                list.addAll(Arrays.asList(buildActionBindings(anAction, aWidget)));
            if (aWidget instanceof CompositeWidget)
            	list.addAll(Arrays.asList(buildBindings(((CompositeWidget)aWidget).getItems())));
            else if (aWidget instanceof ViewLinkWidget) {
            	String viewName = ((ViewLinkWidget)aWidget).getViewName();
            	PageDefinition link = SetupDataManager.getInstance().findSetup(viewName);
            	// The linked definition is initialised only to read its VIEW page widgets and is
            	// released right after they have been collected.
            	link.init();
                list.addAll(Arrays.asList(buildBindings(link.getPage(PageType.VIEW).getWidgets())));
                link.release();
            } else if (aWidget instanceof WebViewWidget) {
            	Action[] actions = ((WebViewWidget)aWidget).getAllActions();
            	for (Action action: actions)
            		list.addAll(Arrays.asList(buildActionBindings(action, aWidget)));
            }
        }
		return list.toArray(new PropertyDescriptor[list.size()]);
	}

    /**
     * Only SendEvent and fireDynamicProperty commands produce descriptors, and a macro contributes
     * whatever its own actions produce, recursively; any other action yields an empty array.
     */
    private PropertyDescriptor[] buildActionBindings(Action anAction, AbstractWidget aWidget)
    {
    	ArrayList<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
        if (anAction instanceof CommandAction)
        {
        	CommandAction action = (CommandAction)anAction;
            if (CommandAction.CommandType.SendEvent.getLabel().equals(action.getCommand()))
            {
                String interfaceId = aWidget.getElementId();
                // An empty element id is replaced by "#null" so that the descriptor still carries
                // an interface id.
                if (StringUtils.isEmpty(interfaceId))
                    interfaceId = "#null";
                PropertyDescriptor descriptor = new PropertyDescriptor(
                    PropertyDescriptor.SenderType.Control,
                    aWidget.getName(),
                    interfaceId,
                    PropertyDescriptor.ValueType.String,
                    action.getArgument()
                );
                descriptor.addValue(action.getValue());
                list.add(descriptor);
            }
            else if (CommandAction.CommandType.fireDynamicProperty.getLabel().equals(action.getCommand()))
            {
                // The argument is parsed into a host, used as the interface id, and a path, used
                // as the property; unlike SendEvent, no value is added.
                DynamicProperty property = new DynamicProperty(action.getArgument());
                PropertyDescriptor descriptor = new PropertyDescriptor(
                    PropertyDescriptor.SenderType.Control,
                    aWidget.getName(),
                    property.getHost(),
                    PropertyDescriptor.ValueType.String,
                    property.getPath()
                );
                list.add(descriptor);
            }
        }
        if (anAction instanceof MacroAction)
        {
            // A macro id that is not found, or a macro without actions, adds nothing.
            String macroId = ((MacroAction)anAction).getMacroId();
            Macro macro = SetupDataManager.getInstance().findMacro(macroId);
            if (macro != null) {
                Action[] actions = macro.getActions();
                if (actions != null) {
                	for (Action oneAction:actions)
                		list.addAll(Arrays.asList(buildActionBindings(oneAction, aWidget)));
                }
            }
        }
        return list.toArray(new PropertyDescriptor[list.size()]);
    }
}
