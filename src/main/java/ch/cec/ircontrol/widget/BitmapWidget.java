/*
 * Shows an image in an ImageView inside a RelativeLayout, or in a home-screen RemoteViews, taking
 * either a static file path or a service-backed DynamicProperty from its XML node. The constructor
 * sets bitmapSource, dynamicSource and stretch from the node's attributes. attach builds the
 * ImageView and then either starts loadBitmap for a dynamic source or decodes and resizes the file
 * directly. loadBitmap resolves dynamic values on a ThreadPool worker; storeBitmap then records
 * the result, and showBitmap posts it to the UI thread, or recycles it once the widget is
 * disposed. onEvent and applyAttribute react to later changes; storeBitmap, showBitmap, loadBitmap
 * and dispose synchronize on the widget, which shares the bitmap and imageView fields.
 */
package ch.cec.ircontrol.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Receives events through EventListener. imageView exists only between attach and dispose, and
 * most view work checks it for null before using it.
 */
@SuppressWarnings("unused")
public class BitmapWidget extends AbstractWidget implements EventListener {

    /**
     * Bitmap source. <br>
     * Can be a file source or a dynamic service (service:)
     */
    private String bitmapSource;
    /**
     * Set to true if the image should be stretched.
     */
    private boolean stretch = false;

    /**
     * Dynamic bitmap source definition
     */
    private String dynamicBitmap;
    /**
     * Dynamic bitmap source.
     */
    private DynamicProperty dynamicSource;
    /**
     * The actual bitmap instance.
     */
    private Bitmap bitmap;
    /**
     * The control being displayed
     */
    private ImageView imageView;

    /**
     * Create a new image widget
     */
    public BitmapWidget() {
        // No-argument form used by duplicate, which fills the fields afterwards through copyFrom.
        super();
    }

    public BitmapWidget(AbstractWidget parentWidget, Node node) {
        super(parentWidget, node);
        if (XmlUtils.hasAttribute(node, "bitmap", String.class))
            this.bitmapSource = XmlUtils.getAttribute(node, "bitmap");
        // A source that starts with service: or embeds [service: is turned into a DynamicProperty.
        // When its URI form is non-empty, the static source is cleared, so a service bitmap ends
        // with bitmapSource null and dynamicBitmap holding that URI.
        if (bitmapSource != null
                && (bitmapSource.startsWith("service:") || bitmapSource.contains("[service:"))) {
            dynamicSource = new DynamicProperty(bitmapSource);
            dynamicBitmap = dynamicSource.toUri();
            if (!StringUtils.isEmpty(dynamicBitmap))
                bitmapSource = null;
        }
        // An explicit dynamicbmp attribute is read after the bitmap attribute, so it replaces any
        // dynamic source derived above but leaves bitmapSource as it was already set.
        if (XmlUtils.hasAttribute(node, "dynamicbmp", String.class)) {
            dynamicBitmap = XmlUtils.getAttribute(node, "dynamicbmp");
            dynamicSource = new DynamicProperty(dynamicBitmap);
        }
        // Only the exact lowercase string true enables stretching; values such as True or yes
        // leave it false.
        if (XmlUtils.hasAttribute(node, "stretch", String.class)
                && "true".equals(XmlUtils.getAttribute(node, "stretch"))) {
            stretch = true;
        }
    }

    /**
     * Synchronized so that workers started by loadBitmap and the UI thread write the field under
     * the widget lock.
     */
    private synchronized void storeBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Show the bitmap, or recycle it if the widget is already disposed
     *
     * @param bitmap the bitmap to show
     */
    private synchronized void showBitmap(final Bitmap bitmap) {
        // Disposal is checked under the widget lock. After dispose the bitmap is never shown; it
        // is recycled instead, which frees its pixel memory.
        if (!isDisposed()) {
            if (imageView != null) {
                // Scale bitmap
                ThreadPool.executeOnUiThread(new TaskBase() {
                    @Override
                    public void execute() {
                        ImageCache.scaleBitmap(bitmap, getWidth(), getHeight());
                        // Checked again here because dispose can clear imageView between posting
                        // this task and running it.
                        if (imageView != null) {
                            // A stretched image is set as a background drawable, which fills the
                            // view bounds. Otherwise the bitmap becomes the image content and
                            // follows the FIT_CENTER scale type set in attach.
                            if (stretch) {
                                Resources res = IRControlApplication.getInstance()
                                        .getResources();
                                BitmapDrawable bmDrawable = new BitmapDrawable(res,
                                        bitmap);
                                imageView.setBackground(bmDrawable);
                            } else
                                imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Load a bitmap either from dynamic or from static source
     */
    private synchronized void loadBitmap() {
        // The service is queried only when the property has a host and the layout is not
        // suppressed. In every other case the static path below runs, even if dynamicSource is
        // set.
        if (dynamicSource != null && !dynamicSource.hasNoHost() && !layoutSuppressed) {
            // Only refresh dynamic source in separate threads.

            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    // Get image
                    Object res = ImageCache.resolveServiceValue(dynamicSource);

                    final Bitmap bitmap;
                    BitmapWidget widget;
                    if (res instanceof Bitmap) {
                        widget = BitmapWidget.this;
                        bitmap = (Bitmap) res;
                        widget.storeBitmap(bitmap);
                        widget.showBitmap(bitmap);
                    } else if (res instanceof String) {
                        String imageName = (String) res;
                        // An empty name means there is nothing to show, so the current bitmap and
                        // view stay as they are.
                        if (StringUtils.isEmpty(imageName))
                            return;
                        bitmap = ImageCache.loadBitmap(imageName);
                        widget = BitmapWidget.this;
                        widget.storeBitmap(bitmap);
                        widget.showBitmap(bitmap);
                    }
                }
            }, "Load Image");
        } else
            // Bitmap is static at the moment
            if (StringUtils.isEmpty(bitmapSource) && layoutSuppressed) {
                // No image defined while the layout is suppressed: show a gray placeholder
                imageView.setBackgroundColor(Color.parseColor("#c0c0c0"));
            } else {
                // Load static bitmap
                storeBitmap(ImageCache.loadBitmap(bitmapSource));
                // Reads the field that storeBitmap has just set. Java monitors are reentrant, so
                // these nested synchronized calls run inside this synchronized method without
                // blocking.
                showBitmap(bitmap);
            }
    }

    /**
     * Home widget binding
     *
     * @param widget the home widget
     * @param size   the widget size
     * @return the resulting remote view
     */
    @Override
    public RemoteViews bindHomeWidget(HomeWidget widget, Point size) {
        // The source is resolved to a file path once. A null path becomes a File with an empty
        // name, so f.exists() is false and only the dynamic branches can supply an image.
        super.bindHomeWidget(widget, size);
        String bmpSource = getBitmapSource();
        String file = IRControlApplication.resolveFilePath(bmpSource);
        File f = new File(file == null ? "" : file);
        // A non-empty style selects this branch. It applies the remote layout first and fires
        // onstart. The unstyled branch applies the layout last and does not fire onstart.
        if (getStyle() != null && !getStyle().equals("")) {
            // Set to image layout
            RemoteViews homeContent = new RemoteViews(widget.getContext().getPackageName(),
                    R.xml.image_layout);
            applyRemoteLayout(homeContent, R.id.image, size);
            if (getHeight() > 0 && getWidth() > 0) {
                // In the styled branch the file is loaded and scaled only when no bitmap is held
                // yet. An already held bitmap is kept.
                if (f.exists()) {
                    if (bitmap == null) {
                        // Scale the file bitmap
                        storeBitmap(ImageCache.resizeBitmapFile(f.getAbsolutePath(),
                                getHeight(), getWidth(), false));
                    }
                } else if (dynamicSource != null) {
                    // When the host is reachable, loadBitmap resolves on a worker thread, so
                    // bitmap may still be null at the check below and the remote view is then
                    // built without an image.
                    loadBitmap();
                }
                // If a bitmap is alerady set (either from f or dynamic source)
                if (bitmap != null) {
                    // The bitmap is pushed twice, through setImageViewBitmap and through a
                    // reflective setImageBitmap call on the same view id.
                    homeContent.setImageViewBitmap(R.id.image, bitmap);
                    homeContent.setBitmap(R.id.image, "setImageBitmap", bitmap);
                }
            } else {
                if (getHeight() > 0 && getWidth() > 0) {
                    if (bitmap == null)
                        storeBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                } else if (dynamicSource != null) {
                    loadBitmap();
                }
                // If a bitmap is alerady set (either from f or dynamic source)
                if (bitmap != null) {
                    // showBitmap also updates a live imageView, if one is attached, besides the
                    // remote view.
                    showBitmap(bitmap);
                    homeContent.setBitmap(R.id.image, "setImageBitmap", bitmap);
                    homeContent.setBoolean(R.id.image, "setAdjustViewBounds", true);
                }
                getBgColor();
                if (Boolean.TRUE.equals(getNoPadding())) {
                    homeContent.setViewPadding(R.id.image, 0, 0, 0, 0);
                }
            }
            // Fires onstart before the styled remote view is returned.
            fireStart();


            // The colour string is converted with parseColor and applied through a remote
            // setBackgroundColor call.
            if (getBgColor() != null)
                homeContent.setInt(R.id.image, "setBackgroundColor",
                        parseColor(getBgColor()));
            return homeContent;
        } else {
            // Set to image layout
            RemoteViews homeContent = new RemoteViews(widget.getContext().getPackageName(),
                    R.xml.image_layout);

            // NONE means no image
            if (!"NONE".equals(getBitmapSource())) {
                // Empty colour strings are skipped here, while the styled branch checks only for
                // null.
                if (getBgColor() != null && getBgColor().length() > 0)
                    homeContent.setInt(R.id.image, "setBackgroundColor",
                            parseColor(getBgColor()));

                // Dynamic loading is started first. If it runs asynchronously, the file fallback
                // below fills bitmap when the file exists.
                if (dynamicSource != null) {
                    loadBitmap();
                }

                if (bitmap == null && f.exists()) {
                    // Load widget remote layout image
                    storeBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                }

                if (bitmap != null) {
                    homeContent.setBitmap(R.id.image, "setImageBitmap", bitmap);

                    homeContent.setBoolean(R.id.image, "setAdjustViewBounds", true);

                    if (Boolean.TRUE.equals(getNoPadding())) {
                        homeContent.setViewPadding(R.id.image, 0, 0, 0, 0);
                    }
                } else {
                    // A missing bitmap is logged as an error only for file sources. A null source
                    // or one starting with service: or [service: is logged at debug level, since
                    // its value comes from a service.
                    if (bmpSource == null || bmpSource.startsWith("service:") || bmpSource.startsWith("[service:")) {
                        Log.logDebug(
                                "Bitmap acutally not loaded from service",
                                LogCategory.CORE);
                    } else {
                        Log.logError("Bitmap file does not exists " + file,
                                LogCategory.CONFIGURATION);
                    }
                }
            }

            // Layout is applied after the bitmap in this branch. It is also applied when the
            // source is NONE, which leaves an empty image view.
            applyRemoteLayout(homeContent, R.id.image, size);
            return homeContent;
        }
    }

    /**
     * Bitmap configuration
     */
    @Override
    public String resolveText(String ident) {
        // Builds an ImageView XML element. ident prefixes the outer lines, nested content is
        // indented by one extra tab, and each line ends with a newline followed by a carriage
        // return. For example, ident of one tab and style s give a tab, then <ImageView
        // style="s">, then the line ending.
        String str = ident;
        str += "<ImageView";
        if (getStyle() != null && getStyle().length() > 0)
            str += " style=\"" + getStyle() + "\"";
        if (getElementId() != null && getElementId().length() > 0)
            str += " id=\"" + getElementId() + "\"";
        str += ">\n\r";
        str += toXml(ident + "\t") + serializeActions(ident + "\t")
                + serializeEvents(ident + "\t");
        str += ident + "</ImageView>\n\r";
        return str;
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        if (imageView != null) {
            // The cast relies on the view having been added to a RelativeLayout in attach. The
            // view is detached and the field cleared, and pending UI tasks from showBitmap check
            // that field before using it.
            RelativeLayout parent = (RelativeLayout) imageView.getParent();
            if (parent != null)
                parent.removeView(imageView);
            imageView = null;
        }
    }

    /**
     * Set the image resource
     *
     * @param imageResId the image resource id
     */
    public void setImageResource(int imageResId) {
        // Uses imageView without a null check, so it must be called between attach and dispose.
        imageView.setImageResource(imageResId);
    }

    /**
     * Handle internal events like onstart
     *
     * @param event the event
     */
    @Override
    public void onEvent(final Event event) {
        super.onEvent(event);
        // Events arriving before attach or after dispose get only the base handling.
        if (imageView == null)
            return;
        try {
            if (dynamicSource != null) {
                // An event whose property matches the dynamic path carries the new value. A Bitmap
                // is shown on the UI thread without being stored. A String is treated as an image
                // name, which is loaded, stored and shown on the calling thread.
                if (dynamicSource.getPath().equals(event.getProperty())
                        && event.getValue() instanceof Bitmap) {
                    // Handle on UI thread if image
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        @Override
                        public void execute() {
                            showBitmap((Bitmap) event.getValue());
                        }
                    });
                } else if (dynamicSource.getPath().equals(event.getProperty())
                        && event.getValue() instanceof String) {
                    // Load the named bitmap
                    Bitmap bmp = ImageCache.loadBitmap((String) event
                            .getValue());
                    storeBitmap(bmp);
                    showBitmap(bmp);
                }

                // Both refresh and Refresh-30 rerun loadBitmap, which queries the service only
                // when the host is known and the layout is not suppressed.
                if ("refresh".equals(event.getProperty())) {
                    loadBitmap();
                }

                if ("Refresh-30".equals(event.getProperty())) {
                    // Periodic refresh
                    loadBitmap();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so it does not propagate out of onEvent to the
            // caller.
            Log.logError("Error while process Event " + e.toString(), LogCategory.EVENT);
        }
    }

    /**
     * Apply attribut to the image widget.
     *
     * @param attribute the selected attribute
     */
    @Override
    protected void applyAttribute(final EventHandler.Attribute attribute) {
        // All changes run on the UI thread because they touch the ImageView. requestUpdate is
        // called once at the end, and only if something changed.
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                boolean requestUpdate = false;
                String id = attribute.getId();
                String newValue = attribute.getValue();
                // Replace the properties
                if ("visible".equals(attribute.getId())) {
                    // Only the exact value true shows the widget; any other value, including null,
                    // hides it. Nothing changes when the widget is already in the requested state.
                    if ("true".equals(attribute.getValue()) && !isVisible()) {
                        setVisible(true);
                        requestUpdate = true;
                    } else if (!"true".equals(attribute.getValue()) && isVisible()) {
                        setVisible(false);
                        requestUpdate = true;
                    }
                } else if ("bitmap".equals(attribute.getId())) {
                    // A different non-null source replaces the static one and reloads the image if
                    // the widget is attached. The same value or null is ignored.
                    if (attribute.getValue() != null
                            && !attribute.getValue().equals(getBitmapSource())) {
                        setBitmap(attribute.getValue());
                        requestUpdate = true;
                    }
                } else if ("rotate".equals(attribute.getId())) {

                    // Rotation takes whole degrees from a numeric string, for example "90";
                    // non-numeric values are ignored.
                    if (StringUtils.isNumeric(attribute.getValue()) && imageView != null) {
                        imageView.setRotation(Integer.parseInt(attribute
                                .getValue()));
                    }
                } else if ("x".equals(id)
                        && getPosX() != Integer.parseInt(newValue) && imageView != null) {
                    // For x, y, width and height, newValue must parse as an int, and parsing
                    // happens in the condition before the imageView test. The setter stores the
                    // unscaled value, while the layout params get the scaled one: x and width go
                    // through scaleY, y and height through scaleX, the same pairing attach passes
                    // to resizeBitmapFile.
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    p.leftMargin = scaleY(Integer.parseInt(newValue));
                    setPosX(Integer.parseInt(newValue));
                    imageView.requestLayout();
                    requestUpdate = true;
                } else if ("y".equals(id)
                        && getPosY() != Integer.parseInt(newValue) && imageView != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    p.topMargin = scaleX(Integer.parseInt(newValue));
                    setPosY(Integer.parseInt(newValue));
                    imageView.requestLayout();
                    requestUpdate = true;
                } else if ("width".equals(id)
                        && getWidth() != Integer.parseInt(newValue) && imageView != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    p.width = scaleY(Integer.parseInt(newValue));
                    setWidth(Integer.parseInt(newValue));
                    imageView.requestLayout();
                    requestUpdate = true;
                } else if ("height".equals(id)
                        && getHeight() != Integer.parseInt(newValue) && imageView != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    p.height = scaleX(Integer.parseInt(newValue));
                    setHeight(Integer.parseInt(newValue));
                    imageView.requestLayout();
                    requestUpdate = true;
                }

                if (requestUpdate)
                    requestUpdate();
            }
        });
    }

    /**
     * Copy from another widget
     *
     * @param other the widget to copy from
     */
    @Override
    public void copyFrom(AbstractWidget other) {
        // Copies the source settings. dynamicSource is rebuilt from the other widget's URI, so the
        // two widgets never share one DynamicProperty object. bitmap and imageView are not copied,
        // so a copy shows nothing until it is attached.
        super.copyFrom(other);
        if (other instanceof BitmapWidget) {
            bitmapSource = ((BitmapWidget) other).bitmapSource;
            stretch = ((BitmapWidget) other).stretch;

            dynamicBitmap = ((BitmapWidget) other).dynamicBitmap;
            if (((BitmapWidget) other).dynamicSource != null)
                this.dynamicSource = new DynamicProperty(
                        ((BitmapWidget) other).dynamicSource.toUri());
            else
                this.dynamicSource = null;
        }
    }

    @Override
    public void attach(final DisplayScaler deviceItem, final ProgressTask progressTask, final RelativeLayout parent) {
        // Delegates to the four-argument form with keepLayout false.
        attach(deviceItem, progressTask, parent, false);
    }

    @Override
    @Deprecated
    public void attach(DisplayScaler deviceItem, ProgressTask progressTask, RelativeLayout parent, boolean keepLayout) {
        super.attach(deviceItem, progressTask, parent);

        // A new ImageView is created on every attach, using the parent's context.
        imageView = new ImageView(parent.getContext());

        // Use the absolute layout to have absolute positiony
        applyLayout(imageView);


        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A dynamic source takes priority over a file. For a file, resizeBitmapFile receives
        // scaleY(width) and then scaleX(height), and the result goes straight to the view, not
        // through storeBitmap, so the bitmap field keeps its previous value.
        if (dynamicSource != null) {
            loadBitmap();
        } else if (!StringUtils.isEmpty(bitmapSource) && bitmapSource != null && IRControlApplication.resolveFilePath(bitmapSource) != null) {
            String fileLocation = IRControlApplication.resolveFilePath(bitmapSource);
            File f = new File(fileLocation);
            if (f.exists()) {
                Bitmap bmp = ImageCache.resizeBitmapFile(f.getAbsolutePath(),
                        scaleY(getWidth()), scaleX(getHeight()), true);

                if (stretch) {
                    Resources res = IRControlApplication.getInstance()
                            .getResources();
                    BitmapDrawable bmDrawable = new BitmapDrawable(res, bmp);
                    imageView.setBackground(bmDrawable);
                } else
                    imageView.setImageBitmap(bmp);
            }
        }
        // The view is added after its image is set or the async load has started. A dynamic load
        // can finish later through showBitmap.
        parent.addView(imageView);


        // onstart is not fired if the progress task was cancelled during attach.
        if (!progressTask.isCancelled()) {
            fireStart();
        }
    }

    @Override
    public String toXml(String ident) {
        // Appends child elements after the base ones. The bitmap element is written on every call,
        // dynamicbmp is written from the DynamicProperty's current URI rather than the stored
        // string, and stretch is written only when true.
        String xml = super.toXml(ident);
        xml += ident + "<bitmap>" + StringUtils.escape(bitmapSource) + "</bitmap>\n\r";
        if (!StringUtils.isEmpty(dynamicBitmap))
            xml += ident + "<dynamicbmp>" + dynamicSource.toUri()
                    + "</dynamicbmp>\n\r";
        if (stretch)
            xml += ident + "<stretch>true</stretch>\n\r";
        return xml;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // While the layout is suppressed the view's visibility is left as it is. Hiding uses
        // INVISIBLE, so the view keeps its space in the layout.
        if (imageView != null && !layoutSuppressed) {
            if (visible)
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void setState(String state) {
        // onstatechange fires only for a non-null state that differs from the previous one;
        // setting on twice fires it once.
        String originalState = getState();
        super.setState(state);
        if (state != null && !state.equals(originalState))
            fireEvent("onstatechange");
    }

    @Override
    public Object clone() {
        // Returns a fresh widget from duplicate instead of calling Object.clone.
        return duplicate();
    }

    @Override
    public String getName() {
        return "Image";
    }

    /**
     * Reuses an existing DynamicProperty by calling parse on it. An empty or null value drops the
     * dynamic source entirely.
     */
    public void setDynamicBitmap(String dynamicImage) {
        this.dynamicBitmap = dynamicImage;
        if (!StringUtils.isEmpty(dynamicImage)) {
            if (dynamicSource == null) {
                dynamicSource = new DynamicProperty(dynamicImage);
            } else
                dynamicSource.parse(dynamicImage);
        } else
            dynamicSource = null;
    }

    @Override
    public String getTag() {
        // The tag prefers the static source and falls back to the dynamic definition, which may be
        // null.
        if (!StringUtils.isEmpty(bitmapSource))
            return bitmapSource;
        return getDynamicBitmap();
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    @Override
    public void refresh() {
        applyLayout(imageView);

        // Shows a gray placeholder when there is no plain static image (empty, service-based or
        // dynamic), the background is transparent and the layout is suppressed; otherwise the
        // widget would have no visible area in that state.
        if ((StringUtils.isEmpty(bitmapSource) || bitmapSource.contains("service:") || dynamicSource != null) && ("#00000000".equals(getBgColor()) || "transparent".equals(getBgColor())) && layoutSuppressed) {
            // No visible image while the layout is suppressed: show a gray placeholder
            imageView.setBackgroundColor(Color.parseColor("#c0c0c0"));
        }
    }

    public void setBitmap(String bitmap) {
        this.bitmapSource = bitmap;
        // The image is reloaded only once the widget is attached; before that, attach picks up the
        // new source itself.
        if (imageView != null)
            loadBitmap();
    }

    @Override
    public AbstractWidget copy() {
        return duplicate();
    }

    protected void updateBitmap(String source2) {
        this.bitmapSource = source2;
        // Unlike setBitmap, calls loadBitmap even when no imageView exists yet.
        loadBitmap();
    }

    public String getDynamicBitmap() {
        return dynamicBitmap;
    }

    @Override
    public String[] getAttributeNames() {
        // Names of the events this widget can fire or handle.
        return new String[]{"onstart", "onstatechange", "onrefresh"};
    }

    @Override
    public WidgetProperty[] getAttributeSpecs() {
        List<WidgetProperty> specs = new ArrayList<>();
        // Base specs come first, followed by the properties applyAttribute matches, using the same
        // ids.
        specs.addAll(Arrays.asList(super.getAttributeSpecs()));

        specs.add(new WidgetProperty("bitmap", WidgetProperty.PropertyType.Picture));
        specs.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
        specs.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
        specs.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
        specs.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
        specs.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
        specs.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
        return specs.toArray(new WidgetProperty[specs.size()]);
    }


    public DynamicProperty getDynamicSource() {
        return dynamicSource;
    }

    public boolean isStretch() {
        return stretch;
    }

    public String getBitmapSource() {
        return bitmapSource;
    }

    protected ImageView getImageView() {
        return imageView;
    }

    public BitmapWidget duplicate() {
        BitmapWidget t = new BitmapWidget();
        t.copyFrom(this);
        return t;
    }

    @Override
    public Point getSize() {
        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its desired size. Without a
        // view, the held bitmap's pixel size is used; a 200 by 100 bitmap gives Point(200, 100). A
        // bitmap with a zero dimension falls back to the base size.
        if (imageView != null) {
            imageView.measure(0, 0);
            return new Point(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        } else if (bitmap != null) {
            final int height = bitmap.getHeight();
            final int width = bitmap.getWidth();

            if (width == 0 || height == 0) {
                return super.getSize();
            }

            return new Point(width, height);

        } else {
            // If there is not image, let the widget decide
            return super.getSize();
        }
    }
}
