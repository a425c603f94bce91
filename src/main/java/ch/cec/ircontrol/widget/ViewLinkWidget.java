/*
 * Widget that embeds another page definition, named by its view attribute, inside this widget's
 * bounds. attach creates a ShiftLayout and builds the linked page into it through a
 * PageController. That controller gets a ScaleLayout that maps the linked page's base size onto
 * the widget's scaled size. Events are forwarded to the controller, and attribute changes move,
 * resize, swap or rebuild the embedded page on the UI thread. reloadView and dispose destroy the
 * current controller before anything else.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

public class ViewLinkWidget extends AbstractWidget
	implements EventListener
{
	private ShiftLayout widget;
	private PageController controller;
	private String viewName;
	/**
	 * Definition of the embedded page; null when the view name was not found, in which case
	 * ScaleLayout passes values through unscaled.
	 */
	private PageDefinition linkedView;

	/**
	 * Scaler handed to the embedded page so that coordinates based on that page's own size fit
	 * inside this widget.
	 */
	private class ScaleLayout extends DisplayScaler
	{
		public ScaleLayout(int sourceW, int sourceH, int additionalScale)
		{
			super(sourceW, sourceH, additionalScale);
		}

		private int scaleWidth(int value)
		{
			// Integer scaling by this widget's scaled width over the linked page's base width,
			// multiplying before dividing; for example, 100 with widths 600 and 1200 gives 50.
			if (ViewLinkWidget.this.linkedView == null) return value;
			return value * ViewLinkWidget.this.scaleY(ViewLinkWidget.this.getWidth()) / ViewLinkWidget.this.linkedView.getBasePageWidth();
		}

		private int scaleHeight(int value) {
			if (ViewLinkWidget.this.linkedView == null) return value;
			return value * ViewLinkWidget.this.scaleX(ViewLinkWidget.this.getHeight()) / ViewLinkWidget.this.linkedView.getBasePageHeight();
		}

		public int scaleX(int value)
		{
			// Both axes use the smaller of the two ratios, so the linked page keeps its aspect
			// ratio. For example, ratios 600/1200 and 400/600 turn 100 into min(50, 66) = 50. The
			// values -1 and -2 are returned unchanged.
			if (value == -1) return value;
			if (value == -2) return value;
			value = Math.min(scaleWidth(value), scaleHeight(value));
			return value;
		}

		public int scaleY(int value)
		{
			// Same rule as scaleX, so x and y values scale alike.
			if (value == -1) return value;
			if (value == -2) return value;
			value = Math.min(scaleWidth(value), scaleHeight(value));
			return value;
		}

		public int getTopInset()
		{
			// The embedded page gets no top or bottom inset.
			return 0;
		}

		public int getBottomInset()
		{
			return 0;
		}

		public float toScaledFloatPortrait(int value)
		{
			// Scales float values by the same ratios, expressed as whole percentages relative to
			// the screen, and each integer division truncates. With linked height 400, page height
			// 800, source width 1080 and screen height 1920, heightPercent is 50 * 1080 / 1920 =
			// 28. The smaller of the two percentages is applied.
			int linkedHeight = ViewLinkWidget.this.scaleX(ViewLinkWidget.this.getHeight());
			int thisHeight = ViewLinkWidget.this.linkedView.getBasePageHeight();
			int linkedWidth = ViewLinkWidget.this.scaleY(ViewLinkWidget.this.getWidth());
			int thisWidth = ViewLinkWidget.this.linkedView.getBasePageWidth();

			int heightPercent = 100 * linkedHeight / thisHeight * ViewLinkWidget.this.getContainer().getSourceWidth() / DisplayScaler.getScreenHeight();
			int widthPercent = 100 * linkedWidth / thisWidth * ViewLinkWidget.this.getContainer().getSourceWidth() / DisplayScaler.getScreenWidth();
			return super.toScaledFloatPortrait(value) * Math.min(heightPercent, widthPercent) / 100.0F;
		}
	}

	public ViewLinkWidget()
	{
	}

	public ViewLinkWidget(AbstractWidget parent, Node xml)
	{
		super(parent, xml);
		if (XmlUtils.hasValue(xml, "view", String.class))
		{
			this.viewName = XmlUtils.getAttribute(xml, "view");
			// The view is resolved through ControlRegistry, and the widget is active only when
			// that lookup found a definition.
			this.linkedView = ControlRegistry.getInstance().findSetup(this.viewName);
		}
		setActive(this.linkedView != null);
	}

	public String resolveText(String indent)
	{
		// Wraps the nested XML in a ViewLink element, adding style and id only when they are
		// non-empty.
		String result = indent + "<ViewLink";
		if ((getStyle() != null) && (getStyle().length() > 0))
		result = result + " style=\"" + getStyle() + "\"";
		if ((getElementId() != null) && (getElementId().length() > 0))
		result = result + " id=\"" + getElementId() + "\"";
		result = result + ">\n\r";
		result = result + toXml(indent + "\t");
		result = result + serializeActions(indent + "\t");
		result = result + serializeEvents(indent + "\t");
		result = result + indent + "</ViewLink>\n\r";
		return result;
	}

	public void dispose()
	{
		// The embedded page is torn down before the base widget is disposed.
		if (this.controller != null)
		{
			this.controller.destroy();
			this.controller = null;
		}
		super.dispose();
	}

	public void onEvent(Event event)
	{
		super.onEvent(event);
		// Events reach the embedded page only after attach or reloadView has created a controller.
		if (this.controller != null)
			this.controller.onEvent(event);
	}

	protected synchronized void applyAttribute(Attribute attribute) {
		// id and value are captured now and applied later on the UI thread. super.applyAttribute
		// runs right away without waiting for that task.
		final String id = attribute.getId();
		final String value = attribute.getValue();
		ThreadPool.executeOnUiThread(new TaskBase()
		{
			public void execute() {
				synchronized (ViewLinkWidget.this)
				{
					// Locks the widget and skips the change when the widget was disposed between
					// posting and running.
					if (ViewLinkWidget.this.isDisposed()) return;
					boolean refresh = false;
					if ("visible".equals(id))
					{
						// Only the exact texts "true" and "false" change visibility; other values
						// are ignored.
						if (("true".equals(value)) && (!ViewLinkWidget.this.isVisible()))
						{
							ViewLinkWidget.this.setVisible(true);
							refresh = true;
						}
						if (("false".equals(value)) && (ViewLinkWidget.this.isVisible()))
						{
							ViewLinkWidget.this.setVisible(false);
							refresh = true;
						}
					}
					else if (("x".equals(id)) && (ViewLinkWidget.this.getPosX() != Integer.parseInt(value)))
					{
						((RelativeLayout.LayoutParams)ViewLinkWidget.this.widget.getLayoutParams()).leftMargin = ViewLinkWidget.this.scaleY(Integer.parseInt(value));
						// The layout margin holds the scaled value while the stored position keeps
						// the unscaled one. The value is parsed only when the id matches, and a
						// non-numeric value throws NumberFormatException inside this task.
						ViewLinkWidget.this.setPosX(Integer.parseInt(value));
						ViewLinkWidget.this.widget.requestLayout();
					}
					else if (("y".equals(id)) && (ViewLinkWidget.this.getPosY() != Integer.parseInt(value)))
					{
						((RelativeLayout.LayoutParams)ViewLinkWidget.this.widget.getLayoutParams()).topMargin = ViewLinkWidget.this.scaleX(Integer.parseInt(value));
						ViewLinkWidget.this.setPosY(Integer.parseInt(value));
						ViewLinkWidget.this.widget.requestLayout();
						refresh = true;
					}
					else if (("width".equals(id)) && (ViewLinkWidget.this.getWidth() != Integer.parseInt(value)))
					{
						((RelativeLayout.LayoutParams)ViewLinkWidget.this.widget.getLayoutParams()).width = ViewLinkWidget.this.scaleY(Integer.parseInt(value));
						// A size change rebuilds the embedded page, because ScaleLayout derives
						// its ratios from this widget's width and height.
						ViewLinkWidget.this.setWidth(Integer.parseInt(value));
						ViewLinkWidget.this.reloadView();
						refresh = true;
					}
					else if (("height".equals(id)) && (ViewLinkWidget.this.getHeight() != Integer.parseInt(value)))
					{
						((RelativeLayout.LayoutParams)ViewLinkWidget.this.widget.getLayoutParams()).height = ViewLinkWidget.this.scaleX(Integer.parseInt(value));
						ViewLinkWidget.this.setHeight(Integer.parseInt(value));
						ViewLinkWidget.this.reloadView();
						refresh = true;
					}
					else if ("view".equals(id))
					{
						// Switching views looks up the new definition and rebuilds the page.
						ViewLinkWidget.this.setView(value);
						ViewLinkWidget.this.reloadView();
						refresh = true;
					}
					else if (("process".equals(id)) && ("reload()".equals(value)))
					{
						// The process attribute only understands reload(), which rebuilds the page
						// without requesting an update.
						ViewLinkWidget.this.reloadView();
					}
					if (refresh)
						ViewLinkWidget.this.requestUpdate();
				}
			}
		});
		super.applyAttribute(attribute);
	}

	public void copyFrom(AbstractWidget source) {
		super.copyFrom(source);
		if ((source instanceof ViewLinkWidget))
		{
			ViewLinkWidget src = (ViewLinkWidget)source;
			this.viewName = src.viewName;
			// The linked definition object is shared with the source, not looked up again.
			this.linkedView = src.linkedView;
		}
	}

	public void attach(DisplayScaler container, ProgressTask task, RelativeLayout parent)
	{
		super.attach(container, task, parent);
		// Registers with the progress task before the embedded page is built.
		task.addWidget(this);
		this.widget = new ShiftLayout(this, parent.getContext());
		this.widget.setTouchblock(false);
		applyLayout(this.widget);
		// The scaler starts from the container's source size and the global display scale.
		ScaleLayout layout = new ScaleLayout(container.getSourceWidth(), container.getSourceHeight(), DisplayScaler.getScale());

		// The controller fills this widget's layout with the linked page as a VIEW, and only then
		// is the layout added to the parent.
		this.controller = new PageController(this.viewName, layout, task);
		this.controller.buildGroup(layout, this.widget, PageType.VIEW);
		parent.addView(this.widget);
		// onstart fires only when loading was not cancelled.
		if (!task.isCancelled())
			fireStart();
	}

	public void createView(DisplayScaler container, ProgressTask task, RelativeLayout parent)
	{
		// Builds only the empty, positioned layout without a controller, so nothing is embedded
		// and no events are forwarded.
		this.widget = new ShiftLayout(this, parent.getContext());
		applyLayout(this.widget);
		parent.addView(this.widget);
	}

	public String toXml(String indent)
	{
		String result = super.toXml(indent);
		// The view element appears only when a view name is set.
		if (this.viewName != null)
		result = result + indent + "<view>" + this.viewName + "</view>\n\r";
		return result;
	}

	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Needs the layout from attach or createView; 4 is INVISIBLE, so the widget's space is
		// kept.
		this.widget.setVisibility(visible ? 0 : 4);
	}

	public void setState(String state)
	{
		String old = getState();
		super.setState(state);
		// onstatechange fires only for a non-null state that differs from the previous one, so
		// setting "on" twice fires once.
		if ((state != null) && (!state.equals(old)))
			fireEvent("onstatechange");
	}

	public Object clone()
	{
		return copyWidget();
	}

	public String getName()
	{
		return "ViewLink";
	}

	public void setView(String view) {
		this.viewName = view;
		// Looked up through SetupDataManager. A missing view is logged and leaves linkedView null,
		// so scaling falls back to raw values.
		this.linkedView = SetupDataManager.getInstance().findSetup(view);
		if (this.linkedView == null)
			Log.logError("View " + view + " not found", LogCategory.CONFIGURATION);
	}

	public String getTag() {
		return this.viewName;
	}

	public void refresh() {
		// Needs the layout from attach or createView.
		applyLayout(this.widget);
	}

	public AbstractWidget copy()
	{
		return copyWidget();
	}

	public String[] getAttributeNames()
	{
		// Event names this widget can fire.
		return new String[] { "onstart", "onstatechange", "onrefresh" };
	}

	public WidgetProperty[] getAttributeSpecs()
	{
		ArrayList specs = new ArrayList();
		specs.addAll(Arrays.asList(super.getAttributeSpecs()));
		// The choices offered for view are the file names of all setups of type View, sorted.
		specs.add(new WidgetProperty("view", WidgetProperty.PropertyType.Individual)
		{
			public String[] getAliases() {
				ArrayList result = new ArrayList();
				Iterator it = Arrays.asList(SetupDataManager.getInstance().getSetups()).iterator();
				while (it.hasNext())
				{
					PageDefinition setup = (PageDefinition)it.next();
					if (PageType2.View.name().equals(setup.getType()))
						result.add(setup.getFileName());
				}
				Collections.sort(result);
				return (String[])result.toArray(new String[result.size()]);
			}
		});
		specs.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		specs.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		specs.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		specs.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		specs.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		// reload() is the single value offered for process.
		specs.add(new WidgetProperty("process", WidgetProperty.PropertyType.Individual)
		{
			public String[] getAliases() {
				return new String[] { "reload()" };
			}
		});
		return (WidgetProperty[])specs.toArray(new WidgetProperty[specs.size()]);
	}

	/**
	 * Replaces the embedded page. The old controller is destroyed and its views cleared, then a
	 * new scaler and controller are built from the current container and size. A fresh
	 * ProgressTask is used, so the rebuild is not tied to the attach task. The layout and
	 * container must already exist.
	 */
	public void reloadView() {
		if (this.controller != null)
			this.controller.destroy();
		this.widget.removeAllViews();
		DisplayScaler container = getContainer();
		ScaleLayout layout = new ScaleLayout(container.getSourceWidth(), container.getSourceHeight(), DisplayScaler.getScale());
		this.controller = new PageController(this.viewName, layout, new ProgressTask());
		this.controller.buildGroup(layout, this.widget, PageType.VIEW);
	}

	public String getViewName() {
		return this.viewName;
	}

	public ViewLinkWidget copyWidget() {
		ViewLinkWidget result = new ViewLinkWidget();
		result.copyFrom(this);
		return result;
	}
}
