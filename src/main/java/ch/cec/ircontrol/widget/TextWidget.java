/*
 * Shows a text label, either as a TextView inside a RelativeLayout or in RemoteViews for a
 * home-screen widget. Text can be fixed, or it can come from a service value described by a
 * DynamicProperty. The constructor reads the text, size, line limit, alignment and dynamic source
 * from an XML node, and toXml writes them back. Service values are fetched on ThreadPool worker
 * threads and then shown on the UI thread. Matching events and refresh events push new values the
 * same way. When no TextView exists, each new value is cached in lastText and requestUpdate is
 * called, so the next bindHomeWidget shows it.
 */
package ch.cec.ircontrol.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class TextWidget extends AbstractWidget implements EventListener {

    /**
     * Configured text, URL-decoded. It may contain a "[#TEXT]" placeholder that setTemplateText
     * fills in. The constructor sets it to "" when the configured text was a service reference.
     */
    private String text;
    /**
     * Created anew in each attach and set to null by dispose. Methods that find it null store the
     * text in lastText and request an update instead of drawing.
     */
    private TextView textView;

    /**
     * URI string of the dynamic source. When it is null or empty, the widget shows static text.
     */
    private String dynamicText;

    /**
     * Parsed form of dynamicText. onEvent matches its host and path against each event's sender
     * and property.
     */
    private DynamicProperty dynamicSource;

    /**
     * Zero means no line limit; only positive values are applied to views.
     */
    private int maxLines;
    /**
     * Unscaled size, 16 unless configured. On-screen views scale it with scaleSize, while home
     * widgets and getSize use textSize * 1.5 px.
     */
    private int textSize;
    /**
     * "center" or "right"; null or "" means left, and setTextAlign stores "left" as "".
     */
    private String textAlign;

    /**
     * Last text shown without a TextView. It starts as "" so that an empty value does not trigger
     * an update.
     */
    private String lastText = "";

    /**
     * Leaves every field at its default; copyInstance fills them with copyFrom right afterwards.
     */
    public TextWidget() {
        super();
    }

    /**
     * Reads the widget's own settings only when a text element exists; otherwise the widget is
     * made inactive.
     */
    public TextWidget(AbstractWidget parent, Node xmlNode) {
        super(parent, xmlNode);
        if (XmlUtils.hasElement(xmlNode, "text", String.class)) {
            try {
                // Decoding undoes the URL encoding that toXml applies, so a stored "Hello+World"
                // becomes "Hello World".
                text = URLDecoder.decode(XmlUtils.getText(xmlNode, "text"), "UTF-8");
                // A service reference becomes the dynamic source. The literal text is cleared, so
                // setTemplateText later finds no placeholder and shows the resolved value
                // unchanged.
                if (text != null && (text.startsWith("service:") || text.contains("[service:"))) {
                    dynamicSource = new DynamicProperty(text);
                    dynamicText = dynamicSource.toUri();
                    text = "";
                }
                // An explicit dynamictext element replaces any source taken from the text in the
                // step above.
                if (XmlUtils.hasElement(xmlNode, "dynamictext", String.class)) {
                    dynamicText = XmlUtils.getText(xmlNode, "dynamictext");
                    dynamicSource = new DynamicProperty(dynamicText);
                }

            } catch (Exception e) {
                Log.logErrorWithCause("Error while decoding text", LogCategory.UI, e);
            }
            // Read outside the try block, so size, maxlines and alignment still load when decoding
            // fails.
            textSize = XmlUtils.getInt(xmlNode, "size", 16);
            maxLines = XmlUtils.getInt(xmlNode, "maxlines", 0);
            if (XmlUtils.hasElement(xmlNode, "textalign", String.class)) {
                textAlign = XmlUtils.getText(xmlNode, "textalign");
            }
        } else {
            setActive(false);

        }
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces every "[#TEXT]" in the configured text. For example, text "Temp: [#TEXT] C" with
     * value "21" shows "Temp: 21 C". Without a placeholder the value is shown as given.
     */
    private void setTemplateText(String value) {
        String result = (text != null && text.contains("[#TEXT]")) ? text.replace("[#TEXT]", value) : value;
        setDisplayText(result);
    }

    /**
     * Does nothing while the widget is hidden. Otherwise it reloads the text on a worker thread
     * and touches the view only from the UI thread.
     */
    private void loadDynamicText() {
        if (!isVisible()) {
            return;
        }
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                // A source with a host is resolved as a single value; only String and Integer
                // values are shown.
                if (dynamicSource != null && !dynamicSource.hasNoHost()) {
                    Object data = ImageCache.resolveServiceValue(dynamicSource);

                    if (data instanceof String || data instanceof Integer) {
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                setTemplateText(data.toString());
                            }
                        });
                    } else {
                        if (text != null)
                            Log.logError("Wrong data type in dynamic property " + text.getClass().getSimpleName(), LogCategory.CONFIGURATION);
                    }
                } else {
                    // Without a usable source, service calls embedded in the static text are
                    // replaced.
                    final String resolvedText = ImageCache.replaceServiceCalls(text);
                    // When there is no view, the text is cached and requestUpdate is called only
                    // if it changed, which avoids repeated redraws for identical values.
                    if (textView != null) {
                        textView.post(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayText(resolvedText);
                            }
                        });
                    } else {
                        if (resolvedText != null && !resolvedText.equals(lastText)) {
                            lastText = resolvedText;
                            requestUpdate();
                        }
                    }
                }
            }
        }, "Load text from resource service");
    }

    public DynamicProperty getDynamicSource() {
        return dynamicSource;
    }

    /**
     * Builds the RemoteViews for a home-screen widget from the text_layout layout. The text comes
     * from the dynamic source or the static field, and color, alignment padding, size, line limit
     * and background are applied before fireStart.
     */
    @Override
    public RemoteViews bindHomeWidget(HomeWidget widget, Point screensize) {
        super.bindHomeWidget(widget, screensize);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(widget.getContext().getPackageName(),
                R.xml.text_layout);
        // Set the text
        if (dynamicSource != null && !dynamicSource.hasNoHost()) {
            // When stale, the value is fetched in the background and the cached lastText is shown
            // for now. A changed string is stored, and requestUpdate causes another bind that
            // shows it; otherwise the widget is marked updated.
            if (isStale() || lastText == null) {
                ThreadPool.execute(new TaskBase() {
                    @Override
                    public void execute() {
                        Object data = ImageCache.resolveServiceValue(dynamicSource);
                        if (data instanceof String && !data.equals(lastText)) {
                            lastText = (String) data;
                            requestUpdate();
                        } else {
                            markUpdated();
                        }
                    }
                }, "Load text from resource service");
                if (lastText != null) {
                    views.setTextViewText(R.id.text, lastText);
                }
            } else {
                views.setTextViewText(R.id.text, lastText);
            }
        } else {
            views.setTextViewText(R.id.text, text);
        }
        // Despite the variable name, this sets the text color; a zero color value falls back to
        // opaque black.
        int bgColor = getColorValue();

        if (bgColor == 0) {
            views.setInt(R.id.text, "setTextColor",
                    0xff000000);
        } else {
            views.setInt(R.id.text, "setTextColor",
                    bgColor);
        }

        // Alignment is simulated with left padding. For screensize.x 400 and a measured width of
        // 100, center gives (400 - 100) / 2 = 150 and right gives 300.
        if ("center".equals(textAlign)) {
            int padding = (screensize.x - getSize().x) / 2;
            views.setViewPadding(R.id.text, padding, 0, 0, 0);
        } else if ("right".equals(textAlign)) {
            int padding = screensize.x - getSize().x;
            views.setViewPadding(R.id.text, padding, 0, 0, 0);
        }
        // Uses the same 1.5 factor as getSize, so a size of 16 becomes 24 px.
        views.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_PX, textSize * 1.5F);

        if (maxLines > 0) {
            views.setInt(R.id.text, "setMaxLines", maxLines);
        }
        if (getBgColor() != null) {
            views.setInt(R.id.text, "setBackgroundColor",
                    parseColor(getBgColor()));
        }
        applyRemoteLayout(views, R.id.text, screensize);
        fireStart();
        return views;
    }

    /**
     * Builds a <Text> element with style and id attributes, each added only when it is non-empty.
     * The body holds toXml output, actions and events, indented one tab deeper, and each line ends
     * with "\n\r".
     */
    @Override
    public String resolveText(String prefix) {
        String result = prefix + "<Text";
        if (getStyle() != null && getStyle().length() > 0) {
            result += " style=\"" + getStyle() + "\"";
        }
        if (getElementId() != null && getElementId().length() > 0) {
            result += " id=\"" + getElementId() + "\"";
        }
        result += ">\n\r";
        result += toXml(prefix + "\t");
        result += serializeActions(prefix + "\t");
        result += serializeEvents(prefix + "\t");
        result += prefix + "</Text>\n\r";
        return result;
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        if (textView != null) {
            // Assumes the parent is a RelativeLayout, as in attach. Setting the field to null
            // afterwards sends later updates down the no-view paths.
            RelativeLayout parent = (RelativeLayout) textView.getParent();
            if (parent != null)
                parent.removeView(textView);
        }
        textView = null;
    }

    /**
     * The view gets the scaled size, while the field keeps the unscaled value used by toXml and
     * the home widget.
     */
    public void setTextSize(int ts) {
        if (textView != null)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(ts));
        this.textSize = ts;

    }

    @Override
    public void applyLayout(View view) {
        int colorValue = getColorValue();
        if (colorValue != 0) {
            textView.setTextColor(colorValue);
        } else {
            textView.setTextColor(0xff000000);
        }

        if (maxLines > 0) {
            textView.setMaxLines(maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if ("center".equals(textAlign)) {
            // "right" maps to VIEW_END and any other value to VIEW_START, so both depend on the
            // layout direction.
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else if ("right".equals(textAlign)) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        } else {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        super.applyLayout(view);
        textView.refreshDrawableState();


    }

    @Override
    public void onEvent(final Event event) {
        super.onEvent(event);
        if (dynamicSource != null) {
            if (dynamicSource.getHost().equals(event.getSender())) {
                if (dynamicSource.getPath().equals(event.getProperty()) && (event.getValue() instanceof String || event.getValue() instanceof Integer)) {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        @Override
                        public void execute() {
                            if (event.getValue() != null)
                                setTemplateText(event.getValue().toString());
                        }
                    });
                } else if (dynamicSource.getPath().equals(event.getProperty()) && event.getValue() != null) {
                    Log.logError("Wrong data type in dynamic property " + event.getValue().getClass().getSimpleName(), LogCategory.CONFIGURATION);
                }
            }
            // Refresh properties reload the text whatever the sender.
            if ("refresh".equals(event.getProperty())) {
                loadDynamicText();
            } else if ("Refresh-30".equals(event.getProperty())) {
                loadDynamicText();
            }
        }

    }

    @Override
    protected synchronized void applyAttribute(final EventHandler.Attribute attribute) {
        final String id = attribute.getId();
        final String value = attribute.getValue();
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                // Same monitor as dispose, so a disposed widget's view is never touched.
                synchronized (TextWidget.this) {
                    if (isDisposed())
                        return;
                    boolean requiresUpdate = false;
                    if ("bgcolor".equals(id)) {
                        if (value != null && !value.equals(getBgColor())) {
                            applyStyle(textView, getStyle(), value);
                            requiresUpdate = true;
                        }
                    }
                    if ("color".equals(id)) {
                        if (value != null && !value.equals(getColor())) {
                            setColor(value);
                            if (textView != null) {
                                textView.setTextColor(getColorValue());
                            }
                            requiresUpdate = true;
                        }
                    } else if ("visible".equals(id)) {
                        // Only the strings "true" and "false" change visibility, and only when
                        // they differ from the current state.
                        if ("true".equals(value) && !isVisible()) {
                            setVisible(true);
                            requiresUpdate = true;
                        }
                        if ("false".equals(value) && isVisible()) {
                            setVisible(false);
                            requiresUpdate = true;
                        }
                    } else if ("rotate".equals(id)) {
                        // Rotation, in degrees, is applied only to integer values and does not
                        // request an update.
                        if (StringUtils.isInteger(value)) {

                            if (textView != null) {
                                textView.setRotation(Integer.parseInt(value));
                            } else if (textView != null) {
                                textView.setRotation(Integer.parseInt(value));
                            }
                        }
                    } else if ("x".equals(id)) {
                        // Position and size changes apply only when a view exists and the value
                        // differs. The field keeps the unscaled value, and the layout parameters
                        // get the scaled one.
                        if (getPosX() != Integer.parseInt(value) && textView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                            params.leftMargin = scaleY(Integer.parseInt(value));
                            setPosX(Integer.parseInt(value));
                            textView.requestLayout();
                        }

                    } else if ("y".equals(id)) {
                        if (getPosY() != Integer.parseInt(value) && textView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                            params.topMargin = scaleX(Integer.parseInt(value));
                            setPosY(Integer.parseInt(value));
                            textView.requestLayout();
                            requiresUpdate = true;
                        }
                    } else if ("width".equals(id)) {
                        if (getWidth() != Integer.parseInt(value) && textView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                            params.width = scaleY(Integer.parseInt(value));
                            setWidth(Integer.parseInt(value));
                            textView.requestLayout();
                            requiresUpdate = true;
                        }
                    } else if ("height".equals(id)) {
                        if (getHeight() != Integer.parseInt(value) && textView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                            params.height = scaleX(Integer.parseInt(value));
                            setHeight(Integer.parseInt(value));
                            textView.requestLayout();
                            requiresUpdate = true;
                        }
                    } else if ("text".equals(id)) {
                        // Changes text only when the current text is non-null. setText also
                        // converts literal "\n" sequences for the view.
                        if (text != null && !text.equals(value)) {
                            text = value;
                            setText(text);
                            requiresUpdate = true;
                        }
                    }
                    if (requiresUpdate) {
                        requestUpdate();
                    }
                }
            }
        });

        super.applyAttribute(attribute);
    }


    @Override
    public void copyFrom(AbstractWidget other) {
        super.copyFrom(other);
        if (other instanceof TextWidget) {
            TextWidget source = (TextWidget) other;
            this.text = source.text;
            this.maxLines = source.maxLines;
            this.textSize = source.textSize;
            this.textAlign = source.textAlign;
            this.dynamicSource = (source.dynamicSource != null) ? new DynamicProperty(source.dynamicSource.toUri()) : null;
            this.dynamicText = source.dynamicText;
        }
    }

    @Override
    public void attach(DisplayScaler device, ProgressTask task, RelativeLayout parent) {
        attach(device, task, parent, false);
    }

    @Override
    public void attach(DisplayScaler device, ProgressTask task, RelativeLayout parent, boolean attachToSub) {
        super.attach(device, task, parent);
        textView = new TextView(parent.getContext());

        applyLayout(textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(textSize));
        // Static text is used when there is no dynamic text or when the layout is suppressed.
        if (StringUtils.isEmpty(dynamicText) || layoutSuppressed) {
            if (text != null) {
                // An embedded <a ...>...</a> element is shown as a clickable link
                int aStart = text.indexOf("<a");// $NON-NLS-1$
                int aClose = text.indexOf("</a>");// $NON-NLS-1$
                if (aStart >= 0 && aClose >= 0) {
                    String link = text.substring(aStart, aClose + 4);
                    int aEnd = text.indexOf(">", aStart + 1);
                    if (link.contains("http://")) {// $NON-NLS-1$
                        try {
                            int quoteStart = text.indexOf("\"", aStart);// $NON-NLS-1$
                            // Any failure, such as missing quotes leading to bad substring bounds,
                            // is caught and logged as a configuration error.
                            int quoteEnd = text.indexOf("\"", quoteStart + 1);// $NON-NLS-1$
                            final String url = text.substring(quoteStart + 1, quoteEnd);
                            Spannable textBefore = new SpannableString(text.substring(0, aStart));
                            Spannable textLink = new SpannableString(text.substring(aEnd + 1, aClose));
                            textLink.setSpan(new ForegroundColorSpan(Color.BLUE), 0, textLink.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textLink.setSpan(new UnderlineSpan(), 0, textLink.length(), 0);
                            Spannable textAfter = new SpannableString(text.substring(aClose + 4));
                            textView.setText(textBefore);
                            textView.append(textLink);
                            textView.append(textAfter);
                            textView.setClickable(true);
                            textView.setOnClickListener(new DebouncedClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    IRControlApplication.getInstance().startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            Log.logErrorWithCause("Error in http: definition of text", LogCategory.CONFIGURATION, e);
                        }
                    }
                } else {
                    // Without a link, service calls are replaced before the text is shown, so
                    // literal "\n" sequences become line breaks.
                    setDisplayText(ImageCache.replaceServiceCalls(text));
                }
            }

        } else if (isVisible()) {
            // Resolves a new DynamicProperty built from dynamicText rather than the shared
            // dynamicSource field.
            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    Object data = ImageCache.resolveServiceValue(new DynamicProperty(dynamicText));
                    if (data instanceof String || data instanceof Integer) {
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                setTemplateText(data.toString());
                            }
                        });
                    } else {
                        if (data != null)
                            Log.logError("Wrong data type in dynamic property " + data.getClass().getSimpleName(), LogCategory.CONFIGURATION);
                    }

                }
            }, "Dynamic Property Resolver");
        }
        parent.addView(textView);
        if (!task.isCancelled()) {
            fireStart();
        }
    }

    @Override
    public String toXml(String prefix) {
        String result = super.toXml(prefix);
        try {
            result += prefix + "<text>" + URLEncoder.encode(text, "UTF-8") + "</text>\n\r";
        } catch (Exception e) {
            Log.logErrorWithCause("Error while encoding text", LogCategory.UI, e);
        }
        result += prefix + "<size>" + textSize + "</size>\n\r";
        // Optional elements are written only when set: maxlines when non-zero and textalign when
        // non-empty.
        if (maxLines != 0) {
            result += prefix + "<maxlines>" + maxLines + "</maxlines>\n\r";
        }
        if (textAlign != null && textAlign.length() > 0) {
            result += prefix + "<textalign>" + textAlign + "</textalign>\n\r";
        }
        if (!StringUtils.isEmpty(dynamicText)) {
            // Relies on dynamicSource being set whenever dynamicText is non-empty; the
            // constructor, copyFrom and setDynamicText keep the two in step.
            result += prefix + "<dynamictext>" + dynamicSource.toUri() + "</dynamictext>\n\r";
        }
        return result;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (layoutSuppressed || textView == null) {
            return;
        }
        textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setMaxLines(int maxLines) {
        if (textView != null) {
            textView.setMaxLines(maxLines);
            // A limit of zero also removes the ellipsis.
            textView.setEllipsize(maxLines > 0 ? TextUtils.TruncateAt.END : null);
        }
        this.maxLines = maxLines;
    }

    @Override
    public void setState(String state) {
        String oldState = getState();
        super.setState(state);
        if (state != null && !state.equals(oldState)) {
            fireEvent("onstatechange");
        }

    }

    @Override
    public Object clone() {
        return copyInstance();
    }

    @Override
    public String getName() {
        return "Text Label";
    }

    public void setDisplayText(String text) {
        if (textView != null) {
            // The regex matches a backslash followed by "n", so typed "a\nb" shows two lines.
            // Without a view, the text is cached and requestUpdate is called only on change.
            text = text.replaceAll("\\\\n", "\n");
            textView.setText(text);
            // A width of -1 forces a new layout pass for the changed text.
            if (getWidth() == -1) {
                textView.forceLayout();
            }
        } else {
            if (text != null && !text.equals(lastText)) {
                lastText = text;
                requestUpdate();
            }
        }
    }

    @Override
    public String getTag() {
        String value = getText();
        if (StringUtils.isEmpty(value)) {
            value = dynamicText;
        }
        return value;
    }

    @Override
    public void refresh() {
        setDisplayText(text);
        applyLayout(textView);
    }

    /**
     * The field keeps literal "\n" sequences, so toXml saves the text as entered; only the view
     * gets real line breaks.
     */
    public void setText(String text) {
        this.text = text;
        if (textView != null) {
            text = text.replaceAll("\\\\n", "\n");
            textView.setText(text);
        }
    }

    @Override
    public AbstractWidget copy() {
        return copyInstance();
    }

    /**
     * Reuses the existing DynamicProperty by parsing into it. An empty value removes the source,
     * which makes the widget static.
     */
    public void setDynamicText(String dynamicText) {
        this.dynamicText = dynamicText;
        if (!StringUtils.isEmpty(dynamicText)) {
            if (dynamicSource == null) {
                dynamicSource = new DynamicProperty(dynamicText);
            } else {
                dynamicSource.parse(dynamicText);
            }
        } else {
            dynamicSource = null;
        }
    }

    public String getDynamicTextValue() {
        return dynamicText;
    }

    /**
     * Storing "left" as "" makes toXml omit textalign; getTextAlign maps it back to "left".
     */
    public void setTextAlign(String textAlign) {
        this.textAlign = "left".equals(textAlign) ? "" : textAlign;
    }

    /**
     * Affects only the view and leaves the text field unchanged. A 20-character string shows as
     * "..." followed by its last 15 characters; shorter strings are shown whole.
     */
    public void setTruncatedText(String text) {
        if (textView != null) {
            if (!StringUtils.isEmpty(text) && text.length() > 15) {
                text = "..." + text.substring(text.length() - 15);
            }
            textView.setText(text);

        }
    }

    @Override
    public String[] getAttributeNames() {
        return new String[]{"onstart", "onstatechange", "onrefresh"};
    }

    @Override
    public WidgetProperty[] getAttributeSpecs() {
        List<WidgetProperty> specs = new ArrayList<WidgetProperty>();
        specs.addAll(Arrays.asList(super.getAttributeSpecs()));
        specs.add(new WidgetProperty("text", PropertyType.String));
        specs.add(new WidgetProperty("bgcolor", PropertyType.Color));
        specs.add(new WidgetProperty("color", PropertyType.Color));
        specs.add(new WidgetProperty("visible", PropertyType.Boolean));
        specs.add(new WidgetProperty("rotate", PropertyType.Int));
        specs.add(new WidgetProperty("x", PropertyType.Int));
        specs.add(new WidgetProperty("y", PropertyType.Int));
        specs.add(new WidgetProperty("width", PropertyType.Int));
        specs.add(new WidgetProperty("height", PropertyType.Int));
        return specs.toArray(new WidgetProperty[specs.size()]);
    }

    public String getTextAlign() {
        if (textAlign == null || textAlign.equals("")) {
            return "left";
        }
        return this.textAlign;
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    public int getTextSize() {
        return textSize;
    }

    public TextWidget copyInstance() {
        // The no-argument constructor plus copyFrom give a copy with no view attached.
        TextWidget newWidget = new TextWidget();
        newWidget.copyFrom(this);
        return newWidget;
    }


    @Override
    public Point getSize() {
        if (textView != null) {
            textView.measure(0, 0);
            return new Point(textView.getMeasuredWidth(), textView.getMeasuredHeight());
        } else {
            TextView tw = new TextView(IRControlApplication.getInstance().getApplicationContext());
            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.5F);
            tw.setText(StringUtils.isEmpty(dynamicText) ? getText() : (StringUtils.isEmpty(lastText) ? getDynamicTextValue() : lastText));
            tw.measure(0, 0);
            // The height is multiplied by maxLines when it is above 1; for example, a height of 30
            // with 3 lines gives 90.
            return new Point(tw.getMeasuredWidth(), tw.getMeasuredHeight() * ((getMaxLines() > 1) ? (getMaxLines()) : 1));
        }
    }

}
