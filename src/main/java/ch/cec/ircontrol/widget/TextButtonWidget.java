/*
 * Shows a button whose text is either fixed or resolved from a dynamic property, both as a
 * ShiftButton on a page and as RemoteViews on a home-screen widget. The XML constructor reads the
 * text settings. attach then builds the button, applies layout, loads the text and links click and
 * long-click to fired events. Dynamic text comes from a background ImageCache.resolveServiceValue
 * lookup, or from onEvent when the sender and property match; view changes are posted to the UI
 * thread. When no button exists, the resolved text is cached in loadedText and requestUpdate asks
 * for the home widget to be rebuilt.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.dialogs.FreeVersionReminder;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueRunnable;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class TextButtonWidget extends AbstractWidget implements EventListener {
	////////////////////////////////////////////////////////////////////////////
	// instance variables 
	////////////////////////////////////////////////////////////////////////////
	private ShiftButton button;
	/**
	 * Fixed text, shown when there is no dynamic property with a host; always written back as the
	 * text element.
	 */
	private String text;
	/**
	 * Last string resolved for the home-widget path; while null, bindHomeWidget starts a lookup
	 * even when not stale.
	 */
	private String loadedText;
	/**
	 * Unscaled size: 12 from the default constructor, 16 when the XML has no size element.
	 */
	private Integer textSize;
	private String textAlign;
	private String dynamicTextExpression;
	/**
	 * Parsed form of dynamicTextExpression; setDynamicText keeps the two in step and clears both
	 * on an empty expression.
	 */
	private DynamicProperty dynamicProperty;
	/**
	 * Unscaled; only setCornerRadius assigns it, and a value of 0 or less leaves the background
	 * corners alone in attach.
	 */
	private int cornerRadius;
	
	////////////////////////////////////////////////////////////////////////////
	// instance constructor
	////////////////////////////////////////////////////////////////////////////
	public TextButtonWidget() {
		super();
		// Widgets built without XML start at 12, unlike the XML default of 16.
		textSize = 12;
	}
	
	
	public TextButtonWidget(AbstractWidget parent, Node element) {
		super(parent, element);
		
		// Only an element with a text value configures the button; otherwise no other text setting
		// is read and the widget is made inactive.
		if(XmlUtils.hasValue(element, "text", String.class)) {
			this.text = XmlUtils.getString(element, "text");
			this.textSize = XmlUtils.getInt(element, "size", Integer.valueOf(16));
			if(XmlUtils.hasValue(element, "textalign", String.class))
				this.textAlign = XmlUtils.getString(element, "textalign");
			if(XmlUtils.hasValue(element, "dynamictext", String.class)) {
				dynamicTextExpression = XmlUtils.getString(element, "dynamictext");
				// Parsed once here; later lookups and the host/path match in onEvent use this
				// object.
				dynamicProperty = new DynamicProperty(dynamicTextExpression);
			}
		} else {
			setActive(false);
		}
	}

	
	
	/**
	 * The pattern matches a backslash followed by n, so configured text "A\nB" shows on two lines;
	 * null is ignored and nothing shows until a button exists.
	 */
	private void updateDisplayText(String value) {
		if(value == null) return;
		String displayText = value.replaceAll("\\\\n", "\n");
		if(button != null)
			button.setText(displayText);
	}
	
	
	/**
	 * Runs the lookup on a pool thread, off the UI thread; only String or Integer results are
	 * shown, via toString, posted back to the UI thread since views may only be changed there.
	 */
	private void loadServiceText() {
		ThreadPool.execute(new TaskBase() {
			public void execute() {
				final Object value = ImageCache.resolveServiceValue(dynamicProperty);
				if(value instanceof String || value instanceof Integer) {
					ThreadPool.executeOnUiThread(new TaskBase() {
						public void execute() {
							updateDisplayText(value.toString());
						}
					});
				} else {
					// Any other result, including null, is only logged and the shown text stays as
					// it was.
					Log.logDebug("Wrong response type while calculating property " + dynamicTextExpression, LogCategory.CONFIGURATION);
				}
			}
		}, "Load Servicetext");
	}
	
	
	
	@Override
	public RemoteViews bindHomeWidget(HomeWidget homeWidget, Point screenSize) {
		super.bindHomeWidget(homeWidget, screenSize);
		RemoteViews widgetUi = new RemoteViews(homeWidget.getContext().getPackageName(), R.xml.button_layout);
		applyRemoteLayout(widgetUi, R.id.btnWidget, screenSize);
		
		if(dynamicProperty != null && !dynamicProperty.hasNoHost()) {
			// Re-resolves only when isStale reports so or nothing was loaded yet; otherwise the
			// cached text is reused without a lookup.
			if(isStale() || loadedText == null) {
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						Object resolved = ImageCache.resolveServiceValue(dynamicProperty);
						// A non-string result, or the same text as before, counts as up to date
						// and no rebuild is requested; unlike loadServiceText, Integer results are
						// not accepted here.
						if(resolved instanceof String && !resolved.equals(loadedText)) {
							loadedText = (String)resolved;
							requestUpdate();
						} else
							markUpdated();
					}
				}, "Load text from resource service");
				
				// This sets R.id.btnWidget like the other branches.
				if(loadedText != null)
					widgetUi.setTextViewText(R.id.btnWidget, loadedText);
			} else {
				widgetUi.setTextViewText(R.id.btnWidget, loadedText);
			}
		} else {
			widgetUi.setTextViewText(R.id.btnWidget, text);
		}
		
		// A color value of 0 is treated as unset and falls back to opaque black.
		int colorValue = getColorValue();
		if(colorValue == 0)
			widgetUi.setInt(R.id.btnWidget, "setTextColor", 0xFF000000);
		else
			widgetUi.setInt(R.id.btnWidget, "setTextColor", colorValue);
		// Pixel size is the configured size times 1.5 without display scaling, e.g. 16 gives 24
		// px.
		widgetUi.setTextViewTextSize(R.id.btnWidget, TypedValue.COMPLEX_UNIT_PX, (float)textSize * 1.5f);
		
		// Without bgcolor the layout's own background stays.
		if(getBgColor() != null)
			widgetUi.setInt(R.id.btnWidget, "setBackgroundColor", parseColor(getBgColor()));
		
		return widgetUi;
	}
	
	
	/**
	 * Opening tag carries style and id only when non-empty; fields, actions and events follow one
	 * tab deeper, each line ending in "\n\r".
	 */
	public String resolveText(String indent) {
		String xml = indent + "<TextButton";
		if(getStyle() != null && getStyle().length() > 0)
			xml += " style=\"" + getStyle() + "\"";
		if(getElementId() != null && getElementId().length() > 0)
			xml += " id=\"" + getElementId() + "\"";
		xml += ">\n\r";
		xml += toXml(indent + '\t');
		xml += serializeActions(indent + "\t");
		xml += serializeEvents(indent + "\t");
		xml += indent + "</TextButton>\n\r";
		
		return xml;
	}
	
	
	/**
	 * Detaches the button and clears its listeners; nulling the reference makes queued UI tasks,
	 * which test button != null, do nothing.
	 */
	public void dispose() {
		super.dispose();
		
		if(button != null) {
			RelativeLayout parent = (RelativeLayout)button.getParent();
			if(parent != null) {
				parent.removeView(button);
			}
			
			button.clearListeners();
			button = null;
		}
	}
	
	
	/**
	 * Stores the unscaled size and, when attached, applies the scaled pixel size at once.
	 */
	public void setTextSize(int size) {
		this.textSize = size;
		if(button != null)
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(size));
	}
	
	
	
	@SuppressWarnings("deprecation")
	public void applyLayout(View container) {
		
		if("left".equals(getTextAlign()))
			button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		else if("right".equals(getTextAlign()))
			button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		else
			button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		
		int colorValue = getColorValue();
		if(colorValue == 0) {
			button.setTextColor(0xFF000000);
		} else
		    button.setTextColor(colorValue);
		
		// Text color and alignment are set first; the superclass then lays out and styles the
		// container.
		super.applyLayout(container);
		
		// default background
		if(StringUtils.isEmpty(getBgColor()) && StringUtils.isEmpty(getStyle())) {  // to not override possible background images in this case!
				container.setBackgroundColor(Color.LTGRAY);
		}
		
		// noPadding wins over any configured padding; with neither, the button keeps its own
		// default padding.
		if(Boolean.TRUE.equals(getNoPadding())) {
			button.setPadding(0, 0, 0, 0);
		} else {
			Rect padding = getPadding();
			if(padding != null) {
				button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
			}
		}
	} 
	
	
	
	/**
	 * Reacts only to String values whose sender equals the property's host and whose property
	 * equals its path. An attached button is updated directly; otherwise a changed value is cached
	 * in loadedText and a home-widget update requested.
	 */
	public void onEvent(final Event event) {
		super.onEvent(event);
		
		if(dynamicProperty == null || !dynamicProperty.getHost().equals(event.getSender()) || !dynamicProperty.getPath().equals(event.getProperty()) || !(event.getValue() instanceof String))
			return;
		
		ThreadPool.executeOnUiThread(new TaskBase() {
			public void execute() {
				if(button != null) {
 			        updateDisplayText((String)event.getValue());
				} else {
					if(!event.getValue().equals(loadedText)) {
						loadedText = (String)event.getValue();
						requestUpdate();
					}
				}
			}
		});
	}
	
	
	/**
	 * Applies the change on the main looper, with ValueRunnable carrying the attribute; branches
	 * that change something set refresh so one requestUpdate is issued at the end.
	 */
	protected void applyAttribute(final Attribute attribute) {
		new Handler(Looper.getMainLooper()).post(new ValueRunnable<Attribute>(attribute) {
			@Override
			public void run() {
				Attribute attribute = getValue();
				boolean refresh = false;
			
				String id = attribute.getId();
				// Visibility toggles only on a real change, so a repeated "true" causes no update;
				// any value but "true" hides.
				if("visible".equals(attribute.getId())) {
					if("true".equals(attribute.getValue())) {
						if(!isVisible()) {
					        setVisible(true);
					        refresh = true;
						}
					} else {
						if(isVisible()) {
							setVisible(false);
							refresh = true;
						}
					}
				} else if("enabled".equals(id)) {
					// Any value but "true" disables, and an update is always requested.
					if("true".equals(attribute.getValue()))
						setEnabled(true);
					else
						setEnabled(false);
					refresh = true;
				} else if("text".equals(id)) {
					setText(attribute.getValue());
					refresh = true;
				} else if("bgcolor".equals(id)) {
					String value = attribute.getValue();
					// Restyles with the new color only when attached and it differs from
					// getBgColor.
					if(value != null && !value.equals(getBgColor()) && button != null) {
						applyStyle(button, getStyle(), value);
						refresh = true;
					}
				}
				// A new if chain starts here, but each branch tests a different id, so still at
				// most one branch runs per attribute.
				if("color".equals(id)) {
					String value = attribute.getValue();
					if(value != null && !value.equals(getColorString())) {
						setColor(value);
						if(button != null)
							button.setTextColor(getColorValue());
					    refresh = true;
					}
				} else if("rotate".equals(id)) {
					String value = attribute.getValue();
					// Degrees are applied to the view only; no update is requested.
					if(StringUtils.isNumeric(value) && button != null) {
						button.setRotation(Integer.parseInt(value));
					}
				} else if("x".equals(id)) {
					// Values are compared and stored unscaled, while the layout params get the
					// scaled value before a relayout.
					if(getPosX() != Integer.parseInt(attribute.getValue()) && button != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				   	    params.leftMargin = scaleY(Integer.parseInt(attribute.getValue()));
				   	    setPosX(Integer.parseInt(attribute.getValue()));
				   	    button.requestLayout();
					}
				} else if("y".equals(id)) {
					if(getPosY() != Integer.parseInt(attribute.getValue()) && button != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				   	    params.topMargin = scaleX(Integer.parseInt(attribute.getValue()));
				   	    setPosY(Integer.parseInt(attribute.getValue()));
				   	    button.requestLayout();
				   	    refresh = true;
					}
				} else if("width".equals(id)) {
					if(getWidth() != Integer.parseInt(attribute.getValue()) && button != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				   	    params.width = scaleY(Integer.parseInt(attribute.getValue()));
				   	    setWidth(Integer.parseInt(attribute.getValue()));
				   	    button.requestLayout();
				   	    refresh = true;
					}
				} else if("height".equals(id)) {
					if(getHeight() != Integer.parseInt(attribute.getValue()) && button != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				   	    params.height = scaleX(Integer.parseInt(attribute.getValue()));
				   	    setHeight(Integer.parseInt(attribute.getValue()));
				   	    button.requestLayout();
				   	    refresh = true;
					}
				}
				
			    if(refresh)
				   requestUpdate();
			}
		});
	}
	
	
	
	/**
	 * The dynamic property is rebuilt from its toUri form, so the copy never shares the parsed
	 * object; button and loadedText are not copied, so the copy starts unattached.
	 */
	public void copyFrom(AbstractWidget other) {
		super.copyFrom(other);
		
		if(other instanceof TextButtonWidget) {
			TextButtonWidget textBtn = (TextButtonWidget)other;
			this.text = textBtn.text;
			this.textSize = textBtn.textSize;
			this.textAlign = textBtn.textAlign;
			this.dynamicTextExpression = textBtn.dynamicTextExpression;
			if(textBtn.dynamicProperty != null)
				this.dynamicProperty = new DynamicProperty(textBtn.dynamicProperty.toUri());
			else
				this.dynamicProperty = textBtn.dynamicProperty;
		}
	}

	
	
	/**
	 * Order matters: the button must exist before applyLayout, the corner radius goes after
	 * layout, and text, size and listeners follow before onstart fires.
	 */
	public void attach(DisplayScaler scaler, ProgressTask pageContext, RelativeLayout container) {
		super.attach(scaler, pageContext, container);
		
		this.button = new ShiftButton(this, container.getContext());
		
		applyLayout(button);
		
		// A corner radius only rounds a shape background, as the round style sets.
		if(cornerRadius > 0 && button.getBackground() instanceof GradientDrawable)
			((GradientDrawable)button.getBackground().mutate()).setCornerRadius(scaleY(cornerRadius));
		
		if(dynamicProperty != null && !dynamicProperty.hasNoHost())
			loadServiceText();
		else
			updateDisplayText(text);
		
		// Size is scaled for the display, unlike the 1.5 factor on the home widget.
		this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(textSize));
		
		// Removes the button's default text transformation, such as all caps, so text shows as
		// written.
		button.setTransformationMethod(null);
		
		container.addView(button);
		
		// A click listener is added only when actions with the empty name exist; the debounced
		// listener fires them unless the free-version reminder is shown.
		if(findActions("", true).length > 0) {
			button.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					if(!FreeVersionReminder.checkAndShowReminder())
			            fireEvent("");
				}
			});
		}
		
		Action[] lclicks = getActionsNamed("longclick");
		if(lclicks != null && lclicks.length > 0) {
			button.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					if(!FreeVersionReminder.checkAndShowReminder())
						fireEvent("longclick");
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
		
		bindPressEffect(button);
		
		// disable the button only explicitly if enabled is set to false
		if(!isEnabled())
			setEnabled(false);
		
		// onstart fires only when the page load was not cancelled.
		if(!pageContext.isCancelled())
			fireStart();
	}
	
	
	/**
	 * Pressing and releasing map to "ondown" and "onup" events.
	 */
	public void setHighlighted(boolean highlight) {
		super.setHighlighted(highlight);
		
		fireEvent(highlight ? "ondown" : "onup");
	}
	
	
	/**
	 * Text is escaped; textalign is written only when non-empty, so center, stored as "", is left
	 * out; dynamictext comes from the property's toUri, not the raw expression.
	 */
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		xml += indent + "<text>" + StringUtils.escape(this.text) + "</text>\n\r";
		xml += indent + "<size>" + this.textSize + "</size>\n\r";
		if(textAlign != null && textAlign.length() > 0)
			xml += indent + "<textalign>" + this.textAlign + "</textalign>\n\r";
		if(!StringUtils.isEmpty(dynamicTextExpression))
			xml += indent + "<dynamictext>" + dynamicProperty.toUri() + "</dynamictext>\n\r";
		return xml;
	}

	
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// INVISIBLE keeps the button's space in the layout; nothing happens while layout is
		// suppressed.
		if(button == null || layoutSuppressed) return;
		button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	@Override
	public void setState(String state) {
		String lastState = getState();
		super.setState(state);
		
		// Fire event if state has really changed
		if(state != null && !state.equals(lastState))
			fireEvent("onstatechange");
	}
	
	
	
	public Object clone() {
		return copyInstance();
	}

	
	public String getName() {
		return "Text Button";
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// additional methods
	////////////////////////////////////////////////////////////////////////////
	public void setDynamicText(String expression) {
		dynamicTextExpression = expression;
		
		if(StringUtils.isEmpty(expression)) {
			dynamicProperty = null;
			return;
		}
		
		if(dynamicProperty == null)
			dynamicProperty = new DynamicProperty(expression);
		else
			dynamicProperty.parse(expression);
	}
	
	
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		
		ThreadPool.executeOnUiThread(new TaskBase() {
			public void execute() {
				if(button != null) {
					button.setEnabled(enabled);
					if(enabled) {
						int colorvalue = getColorValue();
						if(colorvalue == 0) {
							button.setTextColor(0xFF000000);
							return;
						}
						button.setTextColor(colorvalue);
					} else {
						int rgbValue = parseColor(getColorString());
						int green = Color.green(rgbValue);
						int blue = Color.blue(rgbValue);
						int red = Color.red(rgbValue);
						
						int dstColor;
						if(green > 100 || red > 100 || blue > 100) {
							// Compound assignment truncates to int, so 201 becomes 100.
							red *= 0.5f;
							green *= 0.5f;
							blue *= 0.5f;
							dstColor = Color.argb(0xFF, red, green, blue);
						} else {
							if(green == 0 && red == 0 && blue == 0) {    // special case black, grey should be used
								dstColor = Color.argb(0xFF, 160, 160, 160);
							} else {
								// Dark colors get lighter
								red = Math.min((int)(red * 2.2f), 0xFF);
								green = Math.min((int)(green * 2.2f), 0xFF);
								blue = Math.min((int)(blue * 2.2f), 0xFF);
								dstColor = Color.argb(0xFF, red, green, blue);
							}
						}
						
						button.setTextColor(dstColor);
					}			
				}
			}
		});
	}
	
	
	/**
	 * Falls back from fixed text to the dynamic expression to the element id, skipping empty
	 * values.
	 */
	public String getTag() {
		String tag = getText();
		if(StringUtils.isEmpty(tag))
			tag = getDynamicText();
		
		if(StringUtils.isEmpty(tag))
			tag = getElementId();
		return tag;
	}
	
	
	@Override
	public void refresh() {
		
		if(button != null) {
			RelativeLayout parent = (RelativeLayout)button.getParent();
			parent.removeView(button);
			button = null;
			
			attach(getContainer(), getPageContext(), parent);
		}
	}
	
	
	public void setTextAlign(String align) {
		// Center is stored as empty so getTextAlign maps it back and toXml omits it.
		this.textAlign = "center".equals(align) ? "" : align;
	}
	
	
	public AbstractWidget copy() {
		return copyInstance();
	}
	
	
	public void setText(String text) {
		this.text = text;
		
		updateDisplayText(text);
	}
	
	
	public void setCornerRadius(int radius) {
		this.cornerRadius = radius;
	}
	
	
	/**
	 * Event names this widget fires or accepts actions for.
	 */
	public String[] getAttributeNames() {
		return new String[] { "click", "longclick", "timing", "onrefresh", "onstart", "ondown", "onup", "onstatechange" };
	}
	
	
	/**
	 * Extends the superclass specs with the ids handled in applyAttribute.
	 */
	public WidgetProperty[] getAttributeSpecs() {
		List<WidgetProperty> spec = new ArrayList<WidgetProperty>();
		spec.addAll(Arrays.asList(super.getAttributeSpecs()));
		spec.add(new WidgetProperty("text", WidgetProperty.PropertyType.String));
		spec.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		spec.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		spec.add(new WidgetProperty("bgcolor", WidgetProperty.PropertyType.Color));
		spec.add(new WidgetProperty("color", WidgetProperty.PropertyType.Color));
		spec.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
		spec.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		spec.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		spec.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		spec.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		return spec.toArray(new WidgetProperty[spec.size()]);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// accessory methods
	////////////////////////////////////////////////////////////////////////////
	public String getDynamicText() {
		return dynamicTextExpression;
	}
	
	public DynamicProperty getDynamicProperty() {
		return dynamicProperty;
	}
	
	
	public String getTextAlign() {
		if(textAlign == null || textAlign.equals(""))
			return "center";
		else
		return this.textAlign;
	}
	
	
	public String getText() {
		return this.text;
	}
	
	
	public int getTextSize() {
		return this.textSize;
	}
	
	
	/**
	 * Starts from a default instance (size 12) that copyFrom then overwrites.
	 */
	public TextButtonWidget copyInstance() {
		TextButtonWidget copy = new TextButtonWidget();
		copy.copyFrom(this);
		return copy;
	}
	
	
	@Override
	public String getLabel() {
		return "click";
	}
	
	
	
	
	@Override
	public Point getSize() {
		if(button != null) {
			button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			return new Point(button.getMeasuredWidth(), button.getMeasuredHeight());
		} else
			return super.getSize();
	}
}
