/*
 * Holds a group of child widgets, built from the widget's XML node by a PageController, and shows
 * them either as a ShiftLayout on an app page or as nested RemoteViews on an Android home-screen
 * widget. attach and bindHomeWidget both build the children lazily from the stored node, then wire
 * click, long-click and press handling and fire the start event. Attribute changes are applied on
 * the main thread and end in requestUpdate, while events reach the children on the thread pool.
 * copyFrom merges children by widget id, and duplicate, copy and clone all rely on it. resolveText
 * and toXml write the composite and its items back out as XML.
 */
package ch.cec.ircontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.homewidget.UpdateWidgetAction;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.homewidget.WidgetProvider;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Widget to hold other widgets.
 */
public class CompositeWidget extends AbstractWidget implements EventListener,
		PopupHost {
	/**
	 * Created in attach and left null for home-widget use, so most view-touching methods check it
	 * for null first.
	 */
	private ShiftLayout view;

	/**
	 * True only when the XML attribute context equals "composite"; attach passes it to setPaused
	 * on a freshly built child controller.
	 */
	private boolean compositeContext = false;

	private boolean flag = false;

	/**
	 * Selects PageType.COMPOSITE (true) or PageType.ELEMENT (false) when attach builds the
	 * children; setElementMode and rebuildAsElement clear it.
	 */
	private boolean compositeMode = true;

	/**
	 * Holds the children; dispose sets it to null, and attach, bindHomeWidget and copyFrom create
	 * it again when needed.
	 */
	private PageController items;

	/**
	 * Source node kept so the children can be rebuilt from XML later; copyFrom shares the source
	 * widget's node.
	 */
	private Node node2;

	/**
	 * Default constructor, used when duplicating.
	 */
	public CompositeWidget() {
		// Used by duplicate, which fills the new controller through copyFrom.
		items = new PageController(getContainer(), getPageContext());
	}

	/**
	 * Create composite with parent widget and its XML node.
	 * 
	 * @param parent
	 *            parent of new widget.
	 * @param node
	 *            XML node of the widget.
	 */
	public CompositeWidget(final AbstractWidget parent, final Node node) {
		super(parent, node);
		node2 = node;
		if (XmlUtils.hasAttribute(node, "context", String.class)) {
			// Any other value leaves the children unpaused.
			compositeContext = "composite".equals(XmlUtils.getString(node, "context"));
		}
	}

	@Override
	public RemoteViews bindHomeWidget(HomeWidget ww, Point point) {
		super.bindHomeWidget(ww, point);

		final RemoteViews retVal = new RemoteViews(ww.getContext()
				.getPackageName(), R.xml.composite_layout);
		// The children's RemoteViews are later added into R.id.containerlayout of this layout.
		applyRemoteLayout(retVal, R.id.composite, point);

		if (items == null) {
			items = new PageController(getContainer(), getPageContext());
			// No parent view is passed because the children are bound as RemoteViews, not attached
			// to a layout.
			items.buildNode(node2, null, PageType.WIDGET);
		}

		// Every child is bound against the composite's own width and height, not the home widget's
		// point.
		Point actualsize = new Point(getWidth(), getHeight());
		for (AbstractWidget widget : items.getWidgets()) {
			// The returned id identifies the child inside the home widget and goes into the click
			// intent as ControlID.
			int InnerID = ww.addAction(widget);

			// Each child gets an update action that sends ACTION_APPWIDGET_UPDATE for this home
			// widget to RemoteViewService.
			Intent activityIntent = new Intent(MainActivity.getAppContext(),
					RemoteViewService.class);
			activityIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					ww.getWidgetId());

			UpdateWidgetAction runactivity = new UpdateWidgetAction(
					MainActivity.getAppContext(), activityIntent);
			widget.setUpdateAction(runactivity);

			if (widget.isVisible()) {
				RemoteViews actwidget = widget.bindHomeWidget(ww, actualsize);
				if (actwidget != null) {
					retVal.addView(R.id.containerlayout, actwidget);
					widget.onStart();
					// A child gets a click intent only if its first action has the trigger "click" or
					// the empty trigger, or if it is a PopupHost that reports isShowing().
					if (((widget.getActions().length > 0 && ("click"
							.equals(widget.getActions()[0].getTrigger()) || ""
							.equals(widget.getActions()[0].getTrigger()))) || (widget instanceof PopupHost && ((PopupHost) widget)
							.isShowing()))) {
						Intent nIntent = new Intent(MainActivity.getAppContext(),
								WidgetProvider.class);
						nIntent.setAction("Click");
						nIntent.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, ww.getWidgetId());
						nIntent.putExtra("ControlID", InnerID);
						// Give Clickablelayout single Layer to be clickable.
						PendingIntent sdf = PendingIntent.getBroadcast(
								MainActivity.getAppContext(), (ww.getWidgetId() & 0xffff)
										* 1000 + InnerID, nIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
						// A nested PopupHost, such as another composite, supplies the id of its
						// clickable view through getIndex.
						actwidget.setOnClickPendingIntent(
								widget instanceof PopupHost ? ((PopupHost) widget).getIndex() : R.id.btnWidget, sdf);
					}
				} else {
					// A child whose bindHomeWidget returns null is left out of the home widget and
					// only logged.
					Log.logError("WidgetType "
							+ widget.getName()
							+ " could not been created for Android Home Widget due to limitations of Android OS.", LogCategory.CONFIGURATION);
				}
			}
		}

		fireStart();

		return retVal;
	}

	/**
	 * Find item by id.
	 * 
	 * @param widgetid
	 *            widget id to find.
	 * @return found widget or null.
	 */
	public AbstractWidget findChildById(long widgetid) {
		for (AbstractWidget o : items.getWidgets()) {
			// Children without a widget id never match.
			if (o.getWidgetId() != null
					&& o.getWidgetId().equals(widgetid)) {
				return o;
			}
		}
		return null;
	}

	@Override
	public String resolveText(String offset) {
		String ret = offset + "<Composite";
		if ((getElementId() != null) && (getElementId().length() > 0)) {
			ret += " id=\"" + getElementId() + "\"";
		}
		if ((getStyle() != null) && (getStyle().length() > 0)) {
			ret += " style=\"" + getStyle() + "\"";
		}
		// Lines end with "\n\r" here and in toXml.
		ret += ">\n\r";

		ret += toXml(offset + "\t");
		ret += serializeActions(offset + "\t");

		// Actions come before events, and the item list (from toXml) before both.
		ret += serializeEvents(offset + "\t");

		ret += offset + "</Composite>\n\r";

		return ret;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Children are destroyed before the view is taken out of its parent layout.
		if (items != null) {
			items.destroy();
			items = null;
		}
		if (view != null) {
			final RelativeLayout parent = (RelativeLayout) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			view.detach();
		}
		items = null;
	}

	@Override
	public void onEvent(Event event) {
		super.onEvent(event);

		// A hidden composite passes no events on to its children; one with no view, as on a home
		// widget, always does.
		if (view == null || view.getVisibility() == View.VISIBLE) {
			// The ValueTask carries the event into the pooled task, and items is checked again
			// there because dispose may have cleared it meanwhile.
			ThreadPool.execute(new ValueTask<Event>(event) {
				@Override
				public void execute() {
					if (items != null) {
						items.onEvent(getValue());
					}
				}
			}, "Start Event handling on Composite");
		}
	}

	@Override
	protected void applyAttribute(final Attribute attribute) {
		final String id = attribute.getId();
		final String value = attribute.getValue();
		// Views may only be changed on the main thread, so every change is posted to its looper.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean requestUpdate = false;
				// With a view present, the color goes through applyStyle and the stored color is
				// not set here. Without a view, only the stored value changes.
				if ("bgcolor".equals(id) && StringUtils.isColor(value)) {
					if (!value.equals(getBgColor())) {
						if (view != null) {
							applyStyle(view, getStyle(), value);
							requestUpdate = true;
						}
						else {
							setBgColor(value);
						}
					}
				} else if ("visible".equals(id)) {
					if ("true".equals(value) && !isVisible()) {
						setVisible(true);
						requestUpdate = true;
					}
					if ("false".equals(value) && isVisible()) {
						setVisible(false);
						requestUpdate = true;
					}

				} else if ("rotate".equals(id)) {
					// Rotation is applied to the view only and is not stored.
					if (StringUtils.isInteger(value) && view != null) {
						view.setRotation(Integer.parseInt(value));
					}
				} else if ("x".equals(id) && getPosX() != Integer.parseInt(value) && view != null) {
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					lParams.leftMargin = scaleY(Integer.parseInt(value));
					setPosX(Integer.parseInt(value));
					view.requestLayout();
					requestUpdate = true;
				} else if ("y".equals(id) && getPosY() != Integer.parseInt(value) && view != null) {
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					lParams.topMargin = scaleX(Integer.parseInt(value));
					setPosY(Integer.parseInt(value));
					view.requestLayout();
					requestUpdate = true;
				} else if ("width".equals(id) && getWidth() != Integer.parseInt(value) && view != null) {
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					lParams.width = scaleY(Integer.parseInt(value));
					setWidth(Integer.parseInt(value));
					view.requestLayout();
					requestUpdate = true;
				} else if ("height".equals(id) && getHeight() != Integer.parseInt(value) && view != null) {
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					lParams.height = scaleX(Integer.parseInt(value));
					setHeight(Integer.parseInt(value));
					view.requestLayout();
					requestUpdate = true;
				}
				// Only steps that actually changed something request an update.
				if (requestUpdate) {
					requestUpdate();
				}
			}
		});
	}

	@Override
	public void copyFrom(AbstractWidget widget) {
		super.copyFrom(widget);
		if (widget instanceof CompositeWidget) {
			CompositeWidget cwidget = (CompositeWidget) widget;
			node2 = cwidget.node2;
			if (items == null) {
				items = new PageController(getContainer(), getPageContext());
			}
			// First pass: children with a matching widget id copy their state from the source, and
			// unmatched source children are added.
			for (AbstractWidget aw1 : cwidget.getItems()) {
				boolean found = false;
				for (AbstractWidget aw2 : items.getWidgets()) {
					if (aw1.getWidgetId().equals(aw2.getWidgetId())) {
						found = true;
						aw2.copyFrom(aw1);
						break;
					}
				}
				if (!found) {
					items.addWidget(aw1);
				}
			}
			// Second pass: children whose id no longer appears in the source are removed.
			for (AbstractWidget aw1 : items.getWidgets()) {
				boolean found = false;
				for (AbstractWidget aw2 : cwidget.getItems()) {
					if (aw2.getWidgetId().equals(aw1.getWidgetId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					items.removeWidget(aw1);
				}
			}
		}
	}

	public void addChildAt(AbstractWidget widget, int index) {
		items.moveWidget(widget, index);
	}

	@Override
	public void attach(DisplayScaler size, ProgressTask task,
			RelativeLayout parent) {
		super.attach(size, task, parent);
		// Synchronized so that the view creation and the child building for this instance run as
		// one step.
		synchronized (this) {
			view = new ShiftLayout(this, IRControlApplication.getInstance()
					.getApplicationContext());
			applyLayout(view);
			parent.addView(view);

			if (items == null) {
				items = new PageController(getContainer(), getPageContext());
			}
			// Children are built only on the first attach; later attaches keep the existing
			// controller.
			if (items.getWidgets().length == 0) {
				items.setPaused(compositeContext);
				if (compositeMode) {
					items.buildNode(node2, view, PageType.COMPOSITE);
				} else {
					items.buildNode(node2, view, PageType.ELEMENT);
				}
			}
			// With a click action the whole composite takes the tap: click handlers are stripped
			// from the touchable views inside, and one debounced listener fires the empty trigger
			// and then "click".
			if (getActionsNamed("").length > 0
					|| getActionsNamed("click").length > 0) {
				view.setTouchblock(false);
				for (View v : view.getTouchables()) {
					v.setOnClickListener(null);
					v.setClickable(false);
				}
				view.setClickable(true);
				view.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onSingleClick(View v) {
						fireEvent("");
						fireEvent("click");
					}
				});
			}
			// Returning true consumes the long click so that no ordinary click follows it.
			if (getActionsNamed("longclick").length > 0) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						fireEvent("longclick");
						return true;
					}
				});
			}
			// Timing actions need the press effect on the whole composite, so the inner touchables
			// are made unclickable here as well.
			if (getActionsNamed("timing").length > 0) {
				for (View v : view.getTouchables()) {
					v.setOnClickListener(null);
					v.setClickable(false);
				}
				view.setClickable(true);
				bindPressEffect(view);
			}
			// A cancelled progress task skips the start event, but the view stays attached.
			if (!task.isCancelled()) {
				fireStart();
			}
		}
	}

	public void attachChild(DisplayScaler size, ProgressTask task,
			AbstractWidget child) {
		child.resumeLayout();
		// Marker children (the macro item lists) have their layout resumed but get no view.
		if (child instanceof Marker) {
			return;
		}
		// Children are placed inside this composite's ShiftLayout.
		child.attach(size, task, view);
	}

	@Override
	public void setHighlighted(final boolean highlighted) {
		super.setHighlighted(highlighted);
		// Pressing and releasing fire the "ondown" and "onup" triggers.
		fireEvent(highlighted ? "ondown" : "onup");
	}

	public void clearClickListener(View view) {
		// Acts only when the composite has a click action, since only then did attach take clicks
		// over.
		if (getActionsNamed("").length > 0
				|| getActionsNamed("click").length > 0) {
			view.setOnClickListener(null);
			view.setClickable(false);
			if (view instanceof ShiftLayout) {
				((ShiftLayout) view).setTouchblock(false);
			}
		}
	}

	protected RelativeLayout getContainer2() {
		return view;
	}

	public void addChildView(View child) {
		view.addView(child);
	}

	/**
	 * @param widget
	 *            to add to composite.
	 */
	public void addItem(AbstractWidget widget) {
		items.addWidget(widget);
	}

	public void rebuildAsElement(DisplayScaler size, ProgressTask task,
			RelativeLayout panel) {
		// Clearing items makes attach build a new controller and rebuild the children from the
		// node as ELEMENT.
		compositeMode = false;
		items = null;
		attach(size, task, panel);
	}

	@Override
	public void setHighlightedFlag(final boolean highlightedFlag) {
		super.setHighlightedFlag(highlightedFlag);
		if (highlightedFlag) {
			if (view == null) {
				return;
			}
			view.setVisibility(View.VISIBLE);
		} else {
			if (view == null) {
				return;
			}
			// INVISIBLE hides the view but keeps its space in the layout.
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public String toXml(String postfix) {
		String sb1 = super.toXml(postfix);
		// Each child writes itself through its own resolveText, one tab deeper.
		sb1 += postfix + "\t<Items>\n\r";
		for (AbstractWidget w : items.getWidgets()) {
			sb1 += w.resolveText(postfix + "\t");
		}
		sb1 += postfix + "\t</Items>\n\r";

		return sb1;
	}

	public void addItemIfAbsent(AbstractWidget widget) {
		for (AbstractWidget item : items.getWidgets()) {
			// Matches on widget id; a widget whose id equals no current child is added.
			if (item.getWidgetId() != null && item.getWidgetId().equals(widget.getWidgetId())) {
				return;
			}
		}
		items.addWidget(widget);
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// While layout is suppressed only the stored visibility changes.
		if (!this.layoutSuppressed) {
			if (visible) {
				if (view == null) {
					return;
				}
				view.setVisibility(View.VISIBLE);
			} else {
				if (view == null) {
					return;
				}
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void setState(final String newState) {
		String state = getState();
		super.setState(newState);
		// Fires only for a non-null state that differs from the previous one, so setting the same
		// state twice fires once.
		if (newState != null && !newState.equals(state)) {
			fireEvent("onstatechange");
		}
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	/**
	 * Find item by name.
	 * 
	 * @param name
	 *            name of item to find.
	 * @return found item, or null if the composite has no view.
	 */
	public AbstractWidget getItemByName(String name) {
		// Returns null whenever no view is attached, even if children exist.
		if (view == null) {
			return null;
		}
		return items.findWidget(name);
	}

	@Override
	public String getName() {
		return "Composite";
	}

	/**
	 * @param widget
	 *            item to remove.
	 */
	public void removeItem(AbstractWidget widget) {
		items.removeWidget(widget);
		widget.dispose();
	}

	@Override
	public String getTag() {
		if ((getElementId() != null) && (getElementId().length() > 0)) {
			return getElementId();
		}
		// Picks a child's tag by type: TextWidget (4) beats all, TextButtonWidget (3) and
		// ImageButtonWidget (2) apply while no TextWidget was seen, BitmapWidget (1) only while
		// rating is below 2. Later matches replace earlier ones under these checks, so
		// [TextButtonWidget, ImageButtonWidget] yields the image button's tag and [BitmapWidget,
		// TextWidget] the text widget's.
		AbstractWidget prefer = null;
		int rating = 0;
		for (AbstractWidget w : items.getWidgets()) {
			if (w instanceof TextWidget) {
				prefer = w;
				rating = 4;
			}
			if (rating < 4 && w instanceof TextButtonWidget) {
				prefer = w;
				rating = 3;
			}
			if (rating < 4 && w instanceof ImageButtonWidget) {
				prefer = w;
				rating = 2;
			}
			if (rating < 2 && w instanceof BitmapWidget) {
				prefer = w;
				rating = 1;
			}
		}
		if (prefer != null) {
			return prefer.getTag();
		}
		// Used only when there is no element id and no child of these four types.
		return super.getTag();
	}

	@Override
	public void setBgColor(final String color) {
		if (color == null || color.length() == 0) {
			if (view != null) {
				// The expression evaluates to color 0, which clears the background.
				view.setBackgroundColor(0>>0x10);
			}
		} else {
			if (view != null) {
				view.setBackgroundColor(parseColor(color));
			}
		}
		// The stored color is updated whether or not a view exists.
		super.setBgColor(color);
	}

	@Override
	public void refresh() {
		// Relayouts the composite first, then every child refreshes itself.
		applyLayout(view);
		for (AbstractWidget child : items.getWidgets()) {
			child.refresh();
		}
	}

	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	public void setElementMode() {
		compositeMode = false;
	}

	@Override
	public String[] getAttributeNames() {
		// Triggers that actions on a composite can use; attach and setState fire them.
		return new String[] { "click", "longclick", "timing",
				"onstart", "onstatechange", "onrefresh" };
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		// The added names are the attribute ids that applyAttribute handles.
		ArrayList<WidgetProperty> list = new ArrayList<WidgetProperty>();
		list.addAll(Arrays.asList(super.getAttributeSpecs()));
		list.add(new WidgetProperty("visible",
				WidgetProperty.PropertyType.Boolean));
		list.add(new WidgetProperty("bgcolor",
				WidgetProperty.PropertyType.Color));
		list.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
		list.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		list.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		list.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		list.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		return list.toArray(new WidgetProperty[list.size()]);
	}

	/**
	 * @return included items of this composite.
	 */
	public AbstractWidget[] getItems() {
		return items.getWidgets();
	}

	@Override
    protected View createView() {
        return view;
    }

	public CompositeWidget duplicate() {
		CompositeWidget widget = new CompositeWidget();

		widget.copyFrom(this);

		return widget;
	}

	@Override
	public boolean isShowing() {
		// A composite with a click action counts as showing, and an enclosing composite's
		// bindHomeWidget then gives it a click intent aimed at getIndex.
		return getActionsNamed("").length > 0
				|| getActionsNamed("click").length > 0;
	}

	public PageController getItemList() {
		return items;
	}

	@Override
	public int getIndex() {
		return R.id.composite;
	}

	@Override
	public void reset() {
		// Fires the same two triggers as a tap on the view.
		fireEvent("");
		fireEvent("click");
	}
}
