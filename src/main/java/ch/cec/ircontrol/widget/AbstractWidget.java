/*
 * Base class for controls described by XML nodes. The constructor reads geometry, padding,
 * alignment, colors, style, flags and nested OnEvent and Action elements into fields, and toXml,
 * serializeEvents and serializeActions write them back. The same fields drive two renderings:
 * applyLayout and applyStyle configure a live View inside a RelativeLayout, while
 * applyRemoteLayout expresses the layout as padding on RemoteViews for a home-screen widget.
 * Behaviour flows through the action list, which fireEvent, findActions and bindPressEffect pick
 * by trigger and widget state and run on the thread pool, and the event-handler list, which
 * onEvent matches to change attributes and state. attach or setContainer supplies the
 * DisplayScaler used by every scale method, and dispose releases bitmaps, handlers and references.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.Reflection;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;
import ch.cec.ircontrol.widget.controls.Shiftable;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

public abstract class AbstractWidget implements PropertyProvider {

	/**
	 * Shared counter behind assignId; it is pre-incremented, so the first id handed out is 1 and
	 * ids rise by one per assignment across all widgets.
	 */
	private static long nextId = 0;
	
	private int height;

	private int width;

	private int posX;

	private int posY;
	
	private int marginRight;
	
	private int marginBottom;

	private String hAlign;

	private String vAlign;

	private String bgColor;

	private String color;

	private String style;
	
	/* visible and enabled are only written to xml when turned off.
	 * Default behavior is visible and enabled */
	private boolean visible = true;
	/**
	 * Set only by dispose; nothing here resets it.
	 */
	private boolean disposed = false;

	private boolean enabled = true;
	private Rect padding;
	/**
	 * Three-state: null means neither nopadding nor padding was given, so applyLayout and
	 * applyRemoteLayout leave the view's padding alone; TRUE forces zero padding; FALSE means the
	 * padding rectangle applies.
	 */
	private Boolean noPadding;
	
	private String elementId;
	
	private AbstractWidget parent;
	
	private Node node;
	
	/**
	 * When true, applyLayout drops the position margins and skips rotation and the invisible
	 * state, so the view is laid out at the parent's origin.
	 */
	protected boolean layoutSuppressed = false;
	
	private String state;
	
	private boolean shift;
	/**
	 * Milliseconds since the epoch of the last update; it starts at 0, so isStale reports true
	 * until markUpdated or requestUpdate runs.
	 */
	private long lastUpdateTime;
	/**
	 * Action run by requestUpdate; while it is null, update requests are ignored.
	 */
	private Action updateAction;
	
	private HomeWidget homeWidget;
	
	private boolean attached = false;
	
	/**
	 * Lazily assigned by ensureId and copied by copyFrom, so a copy carries the same id as its
	 * source.
	 */
	private Long widgetId;
	
	private int rotation;
	
	/** input handlers and actions */
	private ArrayList <EventHandler>	events = new ArrayList<EventHandler>();
	private ArrayList <Action>			actions = new ArrayList<Action>();
	/**
	 * Bitmaps registered through addBitmap so that recycleBitmaps and dispose can recycle them;
	 * access is synchronized on the list itself.
	 */
	private ArrayList <Bitmap> 			bitmaps = new ArrayList<Bitmap>();
	
	private boolean active = true;
	
	private ProgressTask pageContext;
	/**
	 * Scaler used by scaleX, scaleY and scaleSize; without it sizes pass through unscaled.
	 */
	private DisplayScaler container;
	private boolean fixPosition = false;
	
	/**
	 * Default returns no view; a subclass that renders something supplies its own.
	 */
	protected View createView() {
		return null;
	}
	
	public AbstractWidget() {
	}
	
	/**
	 * Field order matters: ensureId runs first so the widget has an id, and elementId is read
	 * before the Action children because each parsed action gets elementId as its group. Width and
	 * height default to -1 when absent, position and margins to 0.
	 */
	public AbstractWidget(AbstractWidget parent, Node node) {
		super();

		this.parent = parent;
		this.node = node;
		
		ensureId();
		
		height = XmlUtils.getInt(node, "height", -1);
		width = XmlUtils.getInt(node, "width", -1);
		posX = XmlUtils.getInt(node, "x", 0);
		posY = XmlUtils.getInt(node, "y", 0);
		marginRight = XmlUtils.getInt(node, "right", 0);
		marginBottom = XmlUtils.getInt(node, "bottom", 0);
		
		// A nopadding element takes precedence: when it is present the padding child is not read
		// at all. Any text other than "false" turns padding off.
		if (XmlUtils.hasValue(node, "nopadding", String.class)) {
			noPadding = !"false".equals(XmlUtils.getText(node, "nopadding"));
		}
		else {
			if (XmlUtils.hasValue(node, "padding", String.class)) {
				Node p = XmlUtils.getChild(node, "padding");
				padding = new Rect(0, 0, 0, 0);
				
				padding.left = XmlUtils.getInt(p, "left", 0);
				padding.top = XmlUtils.getInt(p, "top", 0);
				padding.right = XmlUtils.getInt(p, "right", 0);
				padding.bottom = XmlUtils.getInt(p, "bottom", 0);
				noPadding = false;
			}
		}
		
		// An empty id leaves elementId null, which in turn gives the parsed actions a null group.
		if (XmlUtils.getString(node, "id").length() > 0) {
			elementId = XmlUtils.getString(node, "id");
		}
		
		if (XmlUtils.hasValue(node, "halign", String.class)) {
			hAlign = XmlUtils.getText(node, "halign");
		}
		if (XmlUtils.hasValue(node, "valign", String.class)) {
			vAlign = XmlUtils.getText(node, "valign");
		}
		if (XmlUtils.hasValue(node, "bgcolor", String.class)) {
			bgColor = XmlUtils.getText(node, "bgcolor");
		}
		
		if (XmlUtils.hasValue(node, "color", String.class)) {
			color = XmlUtils.getText(node, "color");
		}
		
		style = XmlUtils.getString(node, "style");
		// Visible and enabled only switch off for the exact text "false"; fixpos and shift below
		// only switch on for the exact text "true".
		if (XmlUtils.hasValue(node, "visible", String.class)) {
			visible = !"false".equals(XmlUtils.getText(node, "visible"));
		}
		
		if (XmlUtils.hasValue(node, "enabled", String.class)) {
			enabled = !"false".equals(XmlUtils.getText(node, "enabled"));
		}
		
		rotation = XmlUtils.getInt(node, "rotate", 0);
		
		if (XmlUtils.hasValue(node, "fixpos", String.class)) {
			fixPosition = "true".equals(XmlUtils.getText(node, "fixpos"));
		}
		
		if (XmlUtils.hasValue(node, "shift", String.class)) {
			shift = "true".equals(XmlUtils.getText(node, "shift"));
		}
		
		// Each OnEvent child becomes an EventHandler bound to this widget; onEvent later matches
		// incoming events against them.
		for (Node ev : XmlUtils.getChildren(node, "OnEvent")) {
			if (ev != null) {
				events.add(new EventHandler(ev, this));
			}
		}
		for (Node ac : XmlUtils.getChildren(node, "Action")) {
			if (ac != null) {
				// Actions that PageController cannot build come back null and are dropped.
				Action action = PageController.createAction(ac);
				
				if (action != null) {
					action.setGroup(elementId);
					addAction(action);
				}
			}
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void suppressLayout() {
		layoutSuppressed = true;
	}
	
	public void resumeLayout() {
		layoutSuppressed = false;
	}

	/**
	 * Takes over another widget's fields, including its widget id. Actions and event handlers are
	 * copied one by one through their copy methods, but the padding Rect is the same object as the
	 * source's, so changing its fields affects both widgets.
	 */
	public void copyFrom(AbstractWidget widget) {
		widgetId = widget.getWidgetId();
		
		height = widget.height;
		width = widget.width;
		posX = widget.posX;
		posY = widget.posY;
		marginRight = widget.marginRight;
		marginBottom = widget.marginBottom;
		hAlign = widget.hAlign;
		vAlign = widget.vAlign;
		elementId = widget.elementId;
		bgColor = widget.bgColor;
		color = widget.color;
		
		style = widget.style;
		noPadding = widget.noPadding;
		padding = widget.padding;
		enabled = widget.enabled;
		visible = widget.visible;
		rotation = widget.rotation;
		state = widget.state;
		fixPosition = widget.fixPosition;
		shift = widget.shift;
		
		actions.clear();
		for (Action a : widget.actions) {
			a = a.copy();
			actions.add(a);
		}
		
		events.clear();
		for (EventHandler ev : widget.getEvents()) {
			ev = ev.copy();
			events.add(ev);
		}
	}
	
	protected String getColor() {
		return color;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * Returns a snapshot array, so callers can iterate while handlers are added or cleared.
	 */
	public EventHandler[] getEvents() {
		return events.toArray(new EventHandler[events.size()]);
	}

	public void clearActions() {
		actions.clear();
	}
	
	public void clearEvents() {
		events.clear();
	}
	
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Recycles every registered bitmap and empties the list under the same lock addBitmap uses, so
	 * a bitmap added concurrently is either recycled now or kept for the next call.
	 */
	public void recycleBitmaps() {
		synchronized(bitmaps) {
			for (Bitmap b : bitmaps) {
				b.recycle();
			}
			bitmaps.clear();
		}
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
	
	public int getPosX() {
		return posX;
	}
	
	public int getPosY() {
		return posY;
	}
	
	public abstract String resolveText(String text);
	
	/**
	 * Handlers are detached before the list is cleared, so they stop referring to this widget; the
	 * field nulling drops the home widget, page context, container and XML node.
	 */
	public void dispose() {
		disposed = true;
		recycleBitmaps();
		actions.clear();
		for (EventHandler ev : events) ev.detach();
		events.clear();
		homeWidget = null;
		updateAction = null;
		pageContext = null;
		container = null;
		node = null;
	}
	
	public void setBounds(int x, int y, int width, int height) {
		posX = x;
		posY = y;
		
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Null bitmaps are ignored, so callers may pass a failed decode result directly.
	 */
	protected void addBitmap(Bitmap bitmap) {
		if (bitmap == null) return;
		
		synchronized (bitmaps) {
			bitmaps.add(bitmap);
		}
	}
	
	/**
	 * Builds RelativeLayout parameters from the stored geometry: -1 becomes WRAP_CONTENT and -2
	 * becomes MATCH_PARENT, position and margins become scaled margins, and alignment strings
	 * become layout rules. Any other alignment value, including null or "left", adds no rule.
	 */
	public void applyLayout(View view) {
		int w = getWidth();
		int h = getHeight();
		
		// (fill_parent == -1, wrap_content == -2)
		if (w == -1) w = ViewGroup.LayoutParams.WRAP_CONTENT;
		else
		if (w == -2) w = ViewGroup.LayoutParams.MATCH_PARENT;
		
		if (h == -1) h = ViewGroup.LayoutParams.WRAP_CONTENT;
		else
		if (h == -2) h = ViewGroup.LayoutParams.MATCH_PARENT;
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(scaleY(w), scaleX(h));
		
		if (layoutSuppressed) {
			lay.setMargins(0, 0, 0, 0);
		}
		else {
			lay.setMargins(scaleY(getPosX()), scaleX(getPosY()), scaleY(getMarginRight()), scaleX(getMarginBottom()));
		}
		
		// Padding is only touched when noPadding is TRUE or a padding rectangle exists; otherwise
		// the view keeps whatever padding it already has.
		if (Boolean.TRUE.equals(noPadding)) {
			view.setPadding(0, 0, 0, 0);
		}
		else {
			if (padding != null) 
				view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}
		
		if ("center".equals(hAlign)) {
			lay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		else 
		if ("right".equals(hAlign)) {
			lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		// "top" needs no rule because a RelativeLayout child sits at the top by default; the
		// branch only keeps "top" from falling into the later checks.
		if ("top".equals(vAlign)) {
			
		}
		else
		if ("center".equals(vAlign)) {
			lay.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else
		if ("bottom".equals(vAlign)) {
			lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		view.setLayoutParams(lay);
		
		// The plain background color is set first; applyStyle may then replace it with a styled
		// drawable tinted by the same color.
		if (bgColor != null) {
			view.setBackgroundColor(parseColor(bgColor));
		}
		applyStyle(view, style, bgColor);
		
		if (rotation != 0 && !layoutSuppressed) {
			view.setRotation(rotation);
		}
		
		if (!visible && !layoutSuppressed) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Writes bgColor2 into the bgColor field before styling. The four button styles load a
	 * drawable and, when a real color is given, tint its state layers; "round" recolors its
	 * gradient, falling back to light gray 0xFFCCCCCC; any other style only paints the plain
	 * color. "#null" counts as no color throughout.
	 */
	protected void applyStyle(View view, String style, String bgColor2) {
		bgColor = bgColor2;
		
		if ("3D".equals(style)) {
			view.setBackgroundResource(R.drawable.button3d);
			if (bgColor != null && !"#null".equals(bgColor)) {
				applyStateTint(view, parseColor(bgColor));
			}
		}
		else
		if ("silver".equals(style)) {
			view.setBackgroundResource(R.drawable.setupbutton);
			if (bgColor != null && !"#null".equals(bgColor)) {
				applyStateTint(view, parseColor(bgColor));
			}
		}
		else
		if ("border".equals(style)) {
			view.setBackgroundResource(R.drawable.borderbutton);
			if (bgColor != null && !"#null".equals(bgColor)) {
				applyStateTint(view, parseColor(bgColor));
			}
		}
		else
		if ("shadow".equals(style)) {
			view.setBackgroundResource(R.drawable.shadowbutton);
			if (bgColor != null && !"#null".equals(bgColor)) {
				applyStateTint(view, parseColor(bgColor));
			}
		}
		else
		if ("round".equals(style)) {
			view.setBackgroundResource(R.drawable.roundborder);
			Drawable drawable = view.getBackground();
			if (drawable instanceof GradientDrawable) {
				if (bgColor != null && !"#null".equals(bgColor)) {
					((GradientDrawable)drawable).setColor(parseColor(bgColor));
				}
				else {
					((GradientDrawable)drawable).setColor(0xFFCCCCCC);
				}
			}
		}
		else {
			if (bgColor != null && !"#null".equals(bgColor)) {
				view.setBackgroundColor(parseColor(bgColor));
			}
		}
		
		// Shiftable views get the shift flag, and every style except "shadow" uses a full shift.
		if (view instanceof Shiftable) {
		 	Shiftable shiftable = (Shiftable)view;
		 	shiftable.setShifted(shift);
		 	shiftable.setFullShift(!"shadow".equals(style));
		}
	}

	/**
	 * Looks through the states of a StateListDrawable for LayerDrawables holding the pressed and
	 * normal layer ids, taking the last match of each. Tinting only happens when both layers were
	 * found.
	 */
	private void applyStateTint(View view, int color) {
		GradientDrawable pressed = null;
		GradientDrawable normal = null;
		
		Drawable background = view.getBackground();
		
		// Mutating the background gives this view its own drawable state, so tinting does not
		// spread to other views loaded from the same resource.
		background.mutate();
		
		if (background instanceof StateListDrawable) {
			StateListDrawable buttonDrawable = (StateListDrawable) background;
			
			// The state count and state drawables are fetched by reflection; a null count means
			// the methods could not be called, and the view keeps its untinted background.
			Integer cnt = Reflection.invokeMethod(buttonDrawable, "getStateCount", new Class<?>[]{}, new Object[]{}, Integer.class);
			
			if (cnt != null) {
				for (int i=0; i < cnt; i++) {
					Drawable dr = Reflection.invokeMethod(buttonDrawable, "getStateDrawable", new Class<?>[]{int.class}, new Object[]{i}, Drawable.class);
					if (dr instanceof LayerDrawable) {
						LayerDrawable layerDrawable = (LayerDrawable)dr;
						GradientDrawable drawablePressed = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pressed);
						if (drawablePressed != null) pressed = drawablePressed;
						GradientDrawable drawableNormal = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.normal);
						if (drawableNormal != null) normal = drawableNormal;
					}
				}
			}
		}
		
		if (normal != null && pressed != null) {
			// brighter
			int green = 	Color.green	(color);
			int blue = 		Color.blue	(color);
			int red =		Color.red	(color);
			float dim = 0.7f;
			float brightened = 1.4f;
			
			// Pressed gets the color brightened by 1.4 with each channel capped at 255, and normal
			// becomes a gradient from a 0.7-dimmed color to the base color. For red 128, green 64,
			// blue 32: pressed is 179, 89, 44 and the dimmed start is 89, 44, 22.
			int color_pressed = Color.argb(0xFF, (int)(red*dim), (int)(green*dim), (int)(blue*dim));
			int max = 0xFF;
			
			pressed.setColor(Color.argb(0xFF, Math.min((int)(red*brightened), max), Math.min((int)(green*brightened), max), Math.min((int)(blue*brightened), max)));
			pressed.mutate();
			
			normal.setColors(new int[]{ color_pressed, color });
			normal.mutate();
		}
	}

	/**
	 * RemoteViews have no RelativeLayout rules, so alignment is turned into padding on the wrapper
	 * view. Parent 200 wide, widget 50, x 10, left: left padding 10, right 140 (negative clamps to
	 * 0). Centered: (200-50)/2 = 75 each side. Right with margin 20: left padding 200-50-20 = 130,
	 * right 20.
	 */
	public void applyRemoteLayout(RemoteViews views, int id, Point parentSize) {
		int w = width;
		int h = height;
		
		// An undefined width or height makes the widget fall back to getSize for both dimensions.
		if (width == -1 || height == -1) {
			Point pt = getSize();
			w = pt.x;
			h = pt.y;
		}
		
		int posx = 0;
		int posy = 0;
		int marginright = 0;
		int marginbottom = 0;
		
		if ("left".equals(hAlign) || hAlign == null) {
			posx = getPosX();
			marginright = parentSize.x - w - getPosX();
			if (marginright < 0) marginright = 0;
		}
		else
		if ("center".equals(hAlign)) {
			int space = (parentSize.x - w)/2;
			marginright = space;
			posx = space;
		}
		else 
		if ("right".equals(hAlign)) {
			marginright = this.marginRight;
			posx = parentSize.x - w - this.marginRight;
		}
		
		if ("top".equals(vAlign) || vAlign == null) {
			posy = getPosY();
			marginbottom = parentSize.y - h - getPosY();
		}
		else
		if ("bottom".equals(vAlign)) {
			marginbottom = getMarginBottom();
			posy = parentSize.y - h - getMarginBottom();
		}
		else
		if ("center".equals(vAlign)) {
			int space = (parentSize.y - h)/2;
			marginbottom = space;
			posy = space;
		}
		
		views.setViewPadding(R.id.widgetwrapper, posx, posy, marginright, marginbottom);
		
		if (Boolean.TRUE.equals(noPadding)) {
			views.setViewPadding(id, 0, 0, 0, 0);
		}
		else if (padding != null){	
			views.setViewPadding(id, padding.left, padding.top, padding.right, padding.bottom);
		}
		
		if ("3D".equals(style)) {
			views.setInt(id, "setBackgroundResource", R.drawable.button3d);
		}
		else if ("silver".equals(style)) {
			views.setInt(id, "setBackgroundResource", R.drawable.setupbutton);
		}
		else if ("border".equals(style)) {
			views.setInt(id, "setBackgroundResource", R.drawable.borderbutton);
		}
		else if ("shadow".equals(style)) {
			views.setInt(id, "setBackgroundResource", R.drawable.shadowbutton);
		}
		else if ("round".equals(style)) {
			views.setInt(id, "setBackgroundResource", R.drawable.roundborder);
		}
		
		if (bgColor != null) {
			views.setInt(id, "setBackgroundColor", parseColor(bgColor));
		}
		
		if (!visible) {
			views.setViewVisibility(id, View.INVISIBLE);
		}
	}

	public String getHAlign() {
		return hAlign;
	}

	public String getVAlign() {
		return vAlign;
	}

	/**
	 * Only records the home widget so that later events and actions can refer to it; subclasses
	 * build the actual RemoteViews.
	 */
	public RemoteViews bindHomeWidget(HomeWidget homeWidget, Point mSize) {
		this.homeWidget = homeWidget;
		return null;
	}

	public String getDefaultHAlign() {
		return "left";
	}

	public String getDefaultVAlign() {
		return "top";
	}

	/**
	 * Runs on the thread pool. Each handler whose match returns a non-null value has its
	 * attributes applied, with "#value" replaced by that match. Attributes are copied first so the
	 * substitution never changes the stored handler. Events whose property is "Refresh-30" or
	 * "refresh" also fire the onrefresh trigger.
	 */
	public void onEvent(final Event event) {
		ThreadPool.execute(new ValueTask<Event>(event) {
			@Override
			public void execute() {
				// Iterates a snapshot of the handler list, so handlers added or removed during
				// processing do not disturb this loop.
				for (EventHandler ev : (EventHandler[])events.toArray(new EventHandler[events.size()])) {
					Object obj = ev.match(getValue(), "");
					if (obj != null) {
						// Apply Attributes
						for (Attribute attr : ev.getAttributes()) {
							attr = attr.copy();
							if ("#value".equals(attr.getValue())) {
								attr.setValue(obj.toString());
							}
							applyAttribute(attr);
							// Attributes whose id starts with "page" also go to
							// applyPageBackground, and "state" additionally updates the widget
							// state that findActions compares against.
							if (attr.getId().startsWith("page")) {
								applyPageBackground(attr);
							}
							if ("state".equals(attr.getId())) {
								setState(attr.getValue());
								Log.logDebug("Widget State change (" + getTag() + ") " + attr.getValue(), LogCategory.WIDGET);
							}
						}
					}
				}
				
				if ("Refresh-30".equals(getValue().getProperty())
				|| "refresh".equals(getValue().getProperty())) {
					fireEvent("onrefresh");
				}
			}
		}, "Process Widget Attributes");
	}
	
	/**
	 * Posted to the UI thread because it touches views. Only "page.bgcolor" with a non-empty value
	 * acts: on a home widget it sets the widget group's background and requests an update,
	 * otherwise it colors the current main activity's root view.
	 */
	private void applyPageBackground(final Attribute attr) {
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				if ("page.bgcolor".equals(attr.getId())) {
					if (StringUtils.isNotEmpty(attr.getValue())) {
						if (homeWidget != null) {
							homeWidget.getController(PageType.WIDGET).getGroup(PageType.WIDGET).setBgColor(attr.getValue());
							requestUpdate();
						}
						else {
							IRControlApplication.getCurrentMainActivity().getRootView().setBackgroundColor(Color.parseColor(attr.getValue()));
						}
					}
				}
			}
		});
	}

	protected void applyAttribute(Attribute attr) {
	}

	public String getState() {
		return state;
	}
	
	public void addEvent(EventHandler eventHandler) {
		events.add(eventHandler);
	}

	protected Node getNode() {
		return node;
	}

	public HomeWidget getHomeWidget() {
		return homeWidget;
	}

	public void setPageContext(ProgressTask progressTask) {
		pageContext = progressTask;
	}

	public void setContainer(DisplayScaler container2) {
		this.container = container2;
	}
	
	/**
	 * The frame argument is not used here; attaching only stores the scaler and page context and
	 * marks the widget attached.
	 */
	public void attach(DisplayScaler container2, ProgressTask progressTask, RelativeLayout frame) {
		this.container = container2;
		this.pageContext = progressTask;
		attached = true;
	}
	
	@Deprecated
	public void attach(DisplayScaler container2, ProgressTask progressTask, RelativeLayout frame, boolean leftSide) {
		attach(container2, progressTask, frame);
	}

	public void setNoPadding(Boolean noPadding) {
		this.noPadding = noPadding;
	}

	public void setHighlighted(boolean b) {

	}

	/**
	 * Runs the given actions in array order on one pooled task, so each action starts only after
	 * the previous one returns.
	 */
	public void executeActions(final Action[] actions) {
		ThreadPool.execute(new ValueTask<Action[]>(actions) {
			@Override
			public void execute() {
				Action[] act = getValue();
				for (Action action : act) {
					action.execute();
				}
			}
		}, "Execute Actions");
	}

	/**
	 * Actions with an empty trigger serve as the widget's default actions; this returns the first
	 * one that fits the current state, or null.
	 */
	protected Action getFirstAction() {
		Action[] ac = getActionsNamed("");
		if (ac.length > 0) {
			return ac[0];
		}
		return null;
	}
	
	/**
	 * An action matches when its trigger equals the given string and it either has no widget
	 * state, has the current state, or anyState is true. Iterating a snapshot keeps the loop
	 * unaffected by concurrent addAction calls.
	 */
	protected Action[] findActions(String string, boolean anyState) {
		ArrayList<Action> result = new ArrayList<Action>();
		for (Action a : (Action[])actions.toArray(new Action[actions.size()])) {
			if (string.equals(a.getTrigger()) && (StringUtils.isEmpty(a.getWidgetState()) || a.getWidgetState().equals(state) || anyState)) {
				result.add(a);
			}
		}
		return result.toArray(new Action[result.size()]);
	}

	public boolean isActive() {
		return active;
	}

	public String getElementId() {
		return elementId;
	}

	public Boolean getNoPadding() {
		return noPadding;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public int getMarginBottom() {
		return marginBottom;
	}
	
	public Rect getPadding() {
		return padding;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding = new Rect(0, 0, 0, 0);
		padding.left = left;
		padding.top = top;
		padding.right = right;
		padding.bottom = bottom;
	}

	public String getColorString() {
		return color;
	}

	public boolean isFixPosition() {
		return fixPosition;
	}

	public Action[] getActions() {
		return actions.toArray(new Action[actions.size()]);
	}

	public int getRotation() {
		return rotation;
	}
	
	/**
	 * Stale means more than 10 000 ms have passed since lastUpdateTime; a widget that was never
	 * updated is always stale.
	 */
	public boolean isStale() {
		Date now = new Date();
		long timeDiff = now.getTime() - lastUpdateTime;
		return timeDiff > 10000;
	}
	
	public void markUpdated() {
		lastUpdateTime = new Date().getTime();
	}
	
	/**
	 * Updating lastUpdateTime before running the action keeps isStale false for the next ten
	 * seconds.
	 */
	protected void requestUpdate() {
		if (updateAction != null) {
			lastUpdateTime  = new Date().getTime(); 
			Log.logDebug("Update Widget request from " + getName(), LogCategory.REMOTEVIEW);
			updateAction.execute();
		}
	}
	
	/**
	 * Keeps an existing id; only assigns a fresh one when none is set.
	 */
	public synchronized void ensureId() {
		assignId(false);
	}
	
	public Long getWidgetId() {
		ensureId();
		return widgetId;
	}

	public String getName() {
		return "Widget";
	}
	
	/** Scales a size through the container, if one is set. */
	public int scaleX(int size) {
		if (container != null) {
			return container.scaleY(size);
		}
		return size;
	}

	/** Scales a size through the container, if one is set. */
	public int scaleY(int size) {
		if (container != null) {
			return container.scaleX(size);
		}
		return size;
	}

	/** Scales a size through the container, if one is set. */
	public float scaleSize(int size) {
		if (container != null) {
			return container.toScaledFloatPortrait(size);
		}
		return size;
	}

	/**
	 * Installs a touch handler only when exactly one "timing" action fits the current state and it
	 * is an IrAction. A down copies that action in timed mode and runs it on the pool; up or
	 * cancel marks it finished.
	 */
	protected void bindPressEffect(final View target) {
		final Action[] timing = getActionsNamed("timing");
		
		if (timing != null && timing.length == 1 && timing[0] instanceof IrAction) {
			target.setOnTouchListener(new View.OnTouchListener() {
	            private IrAction pressAction = null;
	            
				@Override
	            public boolean onTouch(View view, MotionEvent motionEvent) {
	                // The null check ignores further down events while a press is active, so one
	                // touch never starts two timed actions.
	                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && pressAction == null) {
	                	if (target != null) {
	                		pressAction = (IrAction)timing[0].copy();
	                		pressAction.setTimedMode();
	                		runAction(pressAction);
	                		
		                    target.setPressed(true);
		                    target.playSoundEffect(SoundEffectConstants.CLICK);
		                    return true;
	                	}
	                }
	                else
	                if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && pressAction != null) {
	                	if (target != null) {
							pressAction.markFinished();
							pressAction = null;
		                    
		                    target.setPressed(false);
		                    return true;
	                	}
	                }
	                return false;
	            }
	        });
		}
	}
	
	/**
	 * A null action is skipped silently rather than scheduled.
	 */
	protected void runAction(Action ac) {
		ValueTask<Action> task = new ValueTask<Action>(ac) {
			@Override
			public void execute() {
				getValue().execute();
			}
		};

		if (ac != null) {
			ThreadPool.execute(task, "Process Action " + ac.getClass().getSimpleName());
		}
	}

	/**
	 * "transparent" and null or empty strings give 0; everything else goes to Color.parseColor,
	 * which throws IllegalArgumentException for text it cannot parse.
	 */
	protected int parseColor(String color) {
		if ("transparent".equals(color)) return 0x00000000;
		if (StringUtils.isNotEmpty(color)) {
			return Color.parseColor(color);
		}
		return 0;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setHeight(int parseInt) {
		height = parseInt;
	}
	
	public void setPosX(int posX) {
		this.posX = posX;
	}
	
	public void setPosY(int posY) {
		this.posY = posY;
	}

	public void setVAlign(String vAlign) {
		this.vAlign = vAlign;
	}

	public void setHAlign(String hAlign) {
		this.hAlign = hAlign;
	}
	
	/**
	 * An empty string is stored as null so that applyLayout and toXml treat it as no background
	 * color; setColor below does the same for the text color.
	 */
	public void setBgColor(String bgColor) {
		this.bgColor = "".equals(bgColor) ? null : bgColor;
	}
	
	public String getBgColor() {
		return bgColor;
	}
	
	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}
	
	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	public void setShift(boolean shift) {
		this.shift = shift;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	
	public boolean isShift() {
		return shift;
	}
	
	public void setColor(String txtColor) {
		this.color = "".equals(txtColor) ? null : txtColor;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setFixPosition(boolean fixPosition) {
		this.fixPosition = fixPosition;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public void setUpdateAction(Action updateAction) {
		this.updateAction = updateAction;
	}
	
	public String toXml(String ind) {
		String res;
		
		res = ind + "<x>" + posX + "</x>\n\r";
		res += ind + "<y>" + posY + "</y>\n\r";
		
		if (marginRight != 0)
			res += ind + "<right>" + marginRight + "</right>\n\r";
		
		if (marginBottom != 0)
			res += ind + "<bottom>" + marginBottom + "</bottom>\n\r";
		
		res += ind + "<width>" + width + "</width>\n\r";
		res += ind + "<height>" + height + "</height>\n\r";
		
		if (elementId != null && elementId.length() > 0) {
			res += ind + "<id>" + elementId + "</id>\n\r";
		}
		
		if (Boolean.TRUE.equals(noPadding)) {
			res += ind + "<nopadding>" + true + "</nopadding>\n\r";
		}
		else if (padding != null) {
			res += ind + "<padding>\n\r";
			res += ind + "\t<left>" + padding.left + "</left>\n\r";
			res += ind + "\t<right>" + padding.right + "</right>\n\r";
			res += ind + "\t<top>" + padding.top + "</top>\n\r";
			res += ind + "\t<bottom>" + padding.bottom + "</bottom>\n\r";
			res += ind + "</padding>\n\r";
		}
		
		if (shift) {
			res += ind + "<shift>" + true + "</shift>\n\r";
		}
		
		if (!getDefaultHAlign().equals(getHAlign()) && getHAlign() != null) {
			res += ind + "<halign>" + hAlign + "</halign>\n\r";
		}
		
		if (!getDefaultVAlign().equals(getVAlign()) && getVAlign() != null) {
			res += ind + "<valign>" + vAlign + "</valign>\n\r";
		}
		
		if (bgColor != null && bgColor.length() > 0) {
			res += ind + "<bgcolor>" + bgColor + "</bgcolor>\n\r";
		}
		if (color != null && color.length() > 0) {
			res += ind + "<color>" + color + "</color>\n\r";
		}
		
		if (!visible) {
			res += ind + "<visible>" + false + "</visible>\n\r";
		}
		
		if (!enabled) {
			res += ind + "<enabled>" + false + "</enabled>\n\r";
		}
		
		if (rotation != 0) {
			res += ind + "<rotate>" + rotation + "</rotate>\n\r";
		}
		
		if (fixPosition) {
			res += ind + "<fixpos>" + true + "</fixpos>\n\r";
		}
		
		return res;
	}
	
	public String serializeEvents(String ind) {
		String res = "";
		for (EventHandler ev : events) {
			res += ev.toXml(ind);
		}
		return res;
	}
	
	public String serializeActions(String ind) {
		String res = "";
		for (Action ac : actions) {
			res += ac.toXml(ind);
		}
		return res;
	}
	
	public void setHighlightedFlag(boolean b) {
	}

	public boolean isValid() {
		return true;
	}
	
	public abstract void refresh();
	
	/**
	 * Subclasses return a new widget of their own type; clone delegates here.
	 */
	public abstract AbstractWidget copy();

	public void addAction(Action action) {
		actions.add(action);
	}
	
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Returns 0 for a null or empty color, otherwise the parsed value.
	 */
	protected int getColorValue() {
		if (color == null || color.length() == 0) return 0;
		return parseColor(color);
	}
	
	protected Action[] getActionsNamed(String trigger) {
		return findActions(trigger, false);
	}

	public void onStart() {
		fireEvent("onstart");
	}

	protected void fireStart() {
		fireEvent("onstart");
	}
	
	/**
	 * For "onstart", CommandActions with the setpageparameter command run at once on the caller's
	 * thread, presumably so page parameters exist before the pooled task runs the remaining
	 * actions. The pooled loop skips those same actions so they do not run twice. On a home widget
	 * each action gets context "RV" plus the home widget's id.
	 */
	public void fireEvent(final String event) {
		if ("onstart".equals(event)) {
			for (Action action : getActionsNamed(event)) {
				if (action instanceof CommandAction
				&& "setpageparameter".equals(((CommandAction)action).getCommand())) {
					action.execute();
				}
			}
		}
		
		ThreadPool.execute(new ValueTask<String>(event) {
			@Override
			public void execute() {
				for (Action action : getActionsNamed(getValue())) {
					if ("onstart".equals(getValue()) 
					&& action instanceof CommandAction
					&& "setpageparameter".equals(((CommandAction)action).getCommand())) {
						continue;
					}
					if (homeWidget != null) {
						action.setContext("RV" + homeWidget.getWidgetId());
					}
					action.execute();
				}
			}
		}, "Execute Actions " + getName() + " " + event);
	}

	public String getTag() {
		return "";
	}

	public Point getSize() {
		return new Point();
	}

	public String getLabel() {
		return null;
	}

	/**
	 * forceNew replaces an existing id. Otherwise the next value of the shared counter is assigned
	 * only when the widget has none.
	 */
	public synchronized void assignId(boolean forceNew) {
		if (widgetId == null || forceNew) {
			widgetId = new Long(++nextId);
		}
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		return new PropertyDescriptor[] {
		};
	}
	
	public String[] getAttributeNames() {
		return new String[]{
		};
	}

	/**
	 * Every widget accepts a string "state" attribute, matching the state handling in onEvent.
	 */
	public WidgetProperty[] getAttributeSpecs() {
		return new WidgetProperty[]{
			new WidgetProperty("state", PropertyType.String)
		};
	}
	
	public ProgressTask getPageContext() {
		return pageContext;
	}

	public DisplayScaler getContainer() {
		return container;
	}
	
}
