/*
 * Shows a page in an Android WebView inside a widget layout and links the page's JavaScript to the
 * app's actions and data. The widget is built from XML or by copying, and holds an optional inline
 * HTML document or a URL plus a list of handlers. attach then creates the WebView, loads the
 * content and installs a bridge object named app. Script calls app.call or app.getData, which find
 * handlers by function name and run copied actions or read a dynamic property. Requests for app:
 * URLs and dynamic property sources are answered from local files or service images, and attribute
 * changes are applied to the view on the UI thread.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * User Interface Element of an App to show a WebView.
 */
public class WebViewWidget extends AbstractWidget implements EventListener {

    /**
     * Handler defines what should happen when an input, for example an input field or select element
     * is used in the WebView.
     */
    public static class WebViewHandler {

        /**
         * Empty handler whose type, function and actions are filled in later through the setters;
         * newHandler returns this form.
         */
        public WebViewHandler(){

        }

        /**
         * Reads type and function, then, depending on the type, nested Action elements or a
         * dynamicproperty element. Any failure is only logged, so the handler keeps whatever was
         * read before it; for example an unknown type text makes valueOf throw and leaves type
         * null.
         */
        public WebViewHandler(Node node){
            try {
                type = HandlerType.valueOf(XmlUtils.getElementText(node, "type"));
                function = XmlUtils.getElementText(node,"function");
                if (HandlerType.call.equals(type)) {
                    Node[] actionNodes = XmlUtils.getElements(node, "Action");
                    for (Node n : actionNodes) {
                        actions.add(PageController.createAction(n));
                    }
                } else if (HandlerType.getData.equals(type)){
                    dynamicProperty = XmlUtils.getElementText(node, "dynamicproperty");
                }
            } catch (Exception e){
                Log.logErrorWithCause("Error while loading WebViewHandler", LogCategory.CORE, e);
            }
        }

        /**
         * Writes the handler's children at the given indent. Actions go one tab deeper and only
         * for call handlers, and the dynamic property only for getData handlers. type must be set,
         * because name() is called on it.
         */
        private String buildXml(String offset){
            String buf = offset + "<type>" + type.name() + "</type>\n\r";
            buf += offset + "<function>" + function + "</function>\n\r";
            if (HandlerType.call.equals(type)) {
                for (Action a : actions) {
                    buf += a.toXml(offset + "\t");
                }
            } else if (HandlerType.getData.equals(type)) {
                buf += offset + "<dynamicproperty>" + dynamicProperty + "</dynamicproperty>\n\r";
            }
            return buf;
        }

        /**
         * Generate the call to this handler and return it as String so that it can be
         * executed by JavaScript code.
         *
         * @return JavaScript code to call this Handler.
         */
        public String toScriptCall(){
            // For type call and function "play" this yields app.call("play", "..."), while a
            // getData handler with the same function yields app.getData("play"); both match
            // methods of JavaScriptBridge.
            if (HandlerType.call.equals(type)) {
                return "app." + getType().toString() + "(\"" + getFunction() + "\", \"...\")";
            } else {
                return "app." + getType().toString() + "(\"" + getFunction() + "\")";
            }
        }

        public void addAction(Action a){
            actions.add(a);
        }

        /**
         * Copy this WebViewHandler to another handler.
         * @param dest The destination handler.
         */
        public void copyTo(WebViewHandler dest){
            // Overwrites all fields of dest. Its actions are cleared first and refilled with
            // copies, so the two handlers never share Action objects.
            if (dest instanceof WebViewHandler) {
                WebViewHandler to = (WebViewHandler) dest;
                to.type = this.type;
                to.function = this.function;
                to.dynamicProperty = this.dynamicProperty;
                to.clearActions();
                for (Action a : actions) {
                    to.addAction(a.copy());
                }
            }
        }

        public void setType(HandlerType type){
            this.type = type;
        }

        public void setFunction(String function){
            this.function = function;
        }

        public HandlerType getType(){
            return type;
        }

        public void setDynamicProperty(String dynamicProperty){
            this.dynamicProperty = dynamicProperty;
        }

        /**
         * Wraps the buildXml output in a webviewhandler element, the tag the widget constructor
         * looks for when loading.
         */
        public String toXml(String offset){
            String buf = offset + "<webviewhandler>\n\r";
            buf += buildXml(offset + "\t");
            buf += offset + "</webviewhandler>\n\r";
            return buf;
        }

        public void clearActions(){
            actions.clear();
        }

        @Override
        public Object clone(){
            return duplicate();
        }

        public String getFunction(){
            return function;
        }

        public String getDynamicProperty(){
            return dynamicProperty;
        }

        /**
         * Returns a new array, so callers can change it without touching the handler's own list.
         */
        public Action[] getActions(){
            return actions.toArray(new Action[actions.size()]);
        }

        /**
         * Deep copy through copyTo; clone and the widget's copyFrom both use it.
         */
        public WebViewHandler duplicate(){
            WebViewHandler result = new WebViewHandler();
            copyTo(result);
            return result;
        }

        private ArrayList<Action> actions = new ArrayList<Action>();
        private HandlerType type;
        private String function;
        private String dynamicProperty;
    }

	/**
	 * The possible types of eventHandlers. Defines what it should do.
	 * call = Call some actions
	 * getData = return a JavaScript string variable from dynamic property function
	 */
	public enum HandlerType {
	    call, getData
	}

    /**
     * Bridge object through which JavaScript code calls the handlers of this widget.
     */
    private class JavaScriptBridge {

        JavaScriptBridge() {
        }

        /**
         * Runs every call handler whose function equals name, not only the first one. Each action
         * is copied and given the context string from the script before it runs, so the stored
         * actions keep their own context for later calls. When no handler matches, including when
         * name is null, only a warning is logged.
         */
        @JavascriptInterface
        public void call(String name, String context){
            Log.logDebug("JavaScript call " + name + " value: " + context, LogCategory.WIDGET);
            boolean notExecuted = true;
            for (WebViewHandler h : handlers) {
                if (HandlerType.call.equals(h.getType()) && name != null && name.equals(h.getFunction())){
                    // copy actions to change context
                    Action[] actions = h.getActions();
                    Action[] contextActions = new Action[actions.length];
                    for (int i=0; i< actions.length;i++) {
                        Action a = actions[i];
                        Action b = a.copy();
                        contextActions[i] = b;
                        b.setContext(context);
                    }
                    executeActions(contextActions);
                    notExecuted = false;
                }
            }
            if (notExecuted) {
                Log.logWarning("There is no WebViewHandler for function call " + name, LogCategory.WIDGET);
            }
        }

        @JavascriptInterface
        public String getData(String name){
            Log.logDebug("JavaScript getData " + name, LogCategory.WIDGET);
            for (WebViewHandler h : handlers) {
                if (HandlerType.getData.equals(h.getType()) && name != null && name.equals(h.getFunction())){
                    DynamicProperty dp = new DynamicProperty(h.getDynamicProperty());
                    if (!dp.hasNoHost()) {
                        Object result = ImageCache.resolveServiceValue(dp);
                        if (result instanceof String) {
                            return (String) result;
                        } else if (result instanceof Bitmap) {
                            return h.getDynamicProperty();
                        }
                    }
                }
            }
            Log.logWarning("There is no WebViewHandler for function getData " + name, LogCategory.WIDGET);
            return "";
        }

        @JavascriptInterface
        public String getData(String name, String defaultValue) {
            return getData(name);
        }

    }

    /**
     * Read by the bridge methods, which the WebView calls from script, and by resolveRequest when
     * it answers resource requests.
     */
    private ArrayList<WebViewHandler> handlers = new ArrayList<WebViewHandler>();
    /**
     * Progress counter, raised by one in attach and lowered when a page finishes or when there is
     * nothing to load.
     */
    private ProgressTask stateHolder;
    /**
     * Created in attach and set back to null by dispose; the attribute task checks it before
     * changing the layout.
     */
    private WebView webView;

    /**
     * The HTML File that is shown when the WebView is started.
     */
    private String htmlFile;

    /**
     * The URL that should be opened in the WebView.
     */
    private String url;

    public WebViewWidget() {
        super();
    }

    /**
     * Reads the optional htmlfile and url elements and builds one handler per webviewhandler
     * element; a field whose element is missing stays null.
     */
    public WebViewWidget(AbstractWidget pParent, Node pNode){
        super(pParent, pNode);
        if (XmlUtils.hasElement(pNode, "htmlfile", String.class)){
            htmlFile = XmlUtils.getElementText(pNode, "htmlfile");
        }
        if (XmlUtils.hasElement(pNode, "url", String.class)){
            url = XmlUtils.getElementText(pNode, "url");
        }
        Node[] handlerNodes = XmlUtils.getElements(pNode, "webviewhandler");
        for (Node n : handlerNodes){
            handlers.add(new WebViewHandler(n));
        }
        Log.logDebug("Widget loaded", LogCategory.WIDGET);
    }

	/**
	 * Returns the actions of all handlers of this WebViewWidget.
	 * @return an array of all actions.
	 */
	public Action[] getAllActions(){
        // Collects the actions of every handler in handler order into one array.
        ArrayList<Action> almostAll = new ArrayList<Action>();
		WebViewHandler[] list = this.getHandlers();
		for (int i=0; i<list.length; i++){
		    Action[] actions = list[i].getActions();
			almostAll.addAll(Arrays.asList(actions));
		}
		return almostAll.toArray(new Action[almostAll.size()]);
	}

    /**
     * Encodes the bitmap as PNG into memory and returns a stream over those bytes; the quality
     * argument has no effect for PNG.
     */
    private InputStream toPngStream(Bitmap image){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();
        return new ByteArrayInputStream(bitmapdata);
    }

    /**
     * Decides how one resource request of the page is answered. A null result tells the caller to
     * let the WebView load the URL itself.
     */
    private WebResourceResponse resolveRequest(WebView view, String url) throws FileNotFoundException {
        Log.logDebug("Loading data for WebView: " + url, LogCategory.WIDGET);
        if (url.startsWith("app:")){
            if (url.startsWith("app:getData")){
                // The image is provided by a getData handler whose function name stands in parentheses
                String property = url.substring("app:getData".length());
                // Example: "app:getData(cover)" leaves "(cover)" here. The closing parenthesis
                // sits at index 6, so the function name becomes "cover".
                int start;
                if (property.startsWith("(")){
                    start = property.indexOf(")");
                    if (start > 0){
                        property = property.substring(1, start);
                        // Only a handler whose property resolves to a Bitmap gives an image. One
                        // with a host but another value type is passed over, and the loop goes on.
                        for (WebViewHandler h : handlers) {
                            if (HandlerType.getData.equals(h.getType()) && property.equals(h.getFunction())){
                                DynamicProperty dp1 = new DynamicProperty(h.getDynamicProperty());
                                if (!dp1.hasNoHost()) {
                                    Object value = ImageCache.resolveServiceValue(dp1);
                                    if (value instanceof Bitmap) {
                                        Log.logDebug("Image loaded from Servie " + url, LogCategory.WIDGET);
                                        return new WebResourceResponse("png", "UTF-8",
                                                toPngStream((Bitmap) value));
                                    }
                                } else {
                                    // A matching handler without a host answers at once with an
                                    // empty 503 response, and no further handlers are tried.
                                    Log.logError("Service for " + url + " not available",
                                            LogCategory.WIDGET);
                                    WebResourceResponse result = new WebResourceResponse("png", "UTF-8", null);
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        result.setStatusCodeAndReasonPhrase(503, "Service not available");
                                    }
                                    return result;
                                }
                            }
                        }
                    }
                }
                // Reached when the parenthesis is missing, no handler matches or none yields a
                // Bitmap. The status code can only be set from API level 21, so older devices get
                // the empty response without it.
                Log.logError("Service for " + url + " not available", LogCategory.WIDGET);
                WebResourceResponse result = new WebResourceResponse("png", "UTF-8", null);
                if (Build.VERSION.SDK_INT >= 21) {
                    result.setStatusCodeAndReasonPhrase(503, "Service not available");
                }
                return result;
            } else {
                // Any other app: url names a local file, so the prefix is cut from the url
                String fileName = url.substring("app:".length());
                // A file name with a ".." segment is refused before the path is resolved, and the
                // caller logs the FileNotFoundException.
                if (hasParentSegment(fileName)) {
                    throw new FileNotFoundException(url);
                }
                File f = new File(IRControlApplication.resolveFilePath(fileName));
                FileInputStream fis = new FileInputStream(f);
                // The MIME type comes from the text after the last dot, lowercased, so
                // "pages/Index.HTML" is looked up as "html". A name without a dot gets a null
                // type.
                int dot = fileName.lastIndexOf('.');
                String mimeType = dot >= 0 ? MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) : null;
                return new WebResourceResponse(mimeType, "UTF-8", fis);
            }
        } else if (isKnownMediaUrl(url)){
            // The url names a dynamic property source
            DynamicProperty dp = new DynamicProperty(url);
            if (!dp.hasNoHost()) {
                Object value = ImageCache.resolveServiceValue(dp);
                if (value instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) value;
                    return new WebResourceResponse("png", "UTF-8", toPngStream(bitmap));
                }
            }
        }
        return null;
    }

    /**
     * Splits on both slash and backslash and trims each piece, so "img/../a.png" and
     * "img\..\a.png" both count as having a parent segment.
     */
    private boolean hasParentSegment(String path){
        for (String segment : path.split("[/\\\\]")){
            if ("..".equals(segment.trim())){
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive prefix test against the lowercased name of each source type; a null url
     * never matches.
     */
    private boolean isKnownMediaUrl(String url){
        for (DynamicProperty.SourceType t : DynamicProperty.SourceType.values()){
            String typeString = t.toString().toLowerCase();
            if (url != null && url.toLowerCase().startsWith(typeString)){
                return true;
            }
        }
        return false;
    }

    @Override
	public String resolveText(String pOffset){
		String buf = pOffset + "<WebView>\n\r";
		for (WebViewHandler h : handlers){
			buf += h.toXml(pOffset + "\t");
		}
		buf += this.toXml(pOffset + "\t");
        buf += serializeActions(pOffset + "\t");
        buf += serializeEvents(pOffset + "\t");
		buf += pOffset + "</WebView>\n\r";
		return buf;
	}

	@Override
	public void dispose() {
	    webView = null;
        placeholder = null;
	}

    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
    }

    private RelativeLayout placeholder;

    @Override
    protected synchronized void applyAttribute(final EventHandler.Attribute attr){
        final String id = attr.getId();
        final String value = attr.getValue();
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                synchronized (WebViewWidget.this) {
                    if (isDisposed()) return;
                    boolean updateRequested = false;
                    // visible changes the state and asks for an update only when the new value
                    // differs from the current one. Texts other than "true" and "false" are
                    // ignored.
                    if ("visible".equals(id)) {
                        if ("true".equals(value) && !isVisible()) {
                            setVisible(true);
                            updateRequested = true;
                        }
                        if ("false".equals(value) && isVisible()) {
                            setVisible(false);
                            updateRequested = true;
                        }
                    } else if ("rotate".equals(id)) {
                        // A non-numeric rotation is ignored.
                        if ((StringUtils.isNumeric(value)) && (webView != null)) {
                            webView.setRotation(Integer.parseInt(value));
                        }
                    } else if ("x".equals(id)) {
                        // Position and size change only when the value differs from the stored one
                        // and the view exists. The stored value stays unscaled, while the layout
                        // parameter gets the scaled value. The cast relies on the view sitting in
                        // the RelativeLayout it was added to in attach.
                        if ((getPosX() != Integer.parseInt(value)) && (webView != null)) {
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                            p.leftMargin = scaleY(Integer.parseInt(value));
                            setPosX(Integer.parseInt(value));
                            webView.requestLayout();
                        }
                    } else if ("y".equals(id)) {
                        if ((getPosY() != Integer.parseInt(value)) && (webView != null)) {
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                            p.topMargin = scaleX(Integer.parseInt(value));
                            setPosY(Integer.parseInt(value));
                            webView.requestLayout();
                            updateRequested = true;
                        }
                    } else if ("width".equals(id)) {
                        if ((getWidth() != Integer.parseInt(value)) && (webView != null)) {
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                            p.width = scaleY(Integer.parseInt(value));
                            setWidth(Integer.parseInt(value));
                            webView.requestLayout();
                            updateRequested = true;
                        }
                    } else if ("height".equals(id)) {
                        if ((getHeight() != Integer.parseInt(value)) && (webView != null)) {
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                            p.height = scaleX(Integer.parseInt(value));
                            setHeight(Integer.parseInt(value));
                            webView.requestLayout();
                            updateRequested = true;
                        }
                    } else if ("javaScript".equals(id)){
                        // The value is run as script in the current page, and the evaluation
                        // result is discarded.
                        if (webView != null){
                            runJavaScript(value);
                        }
                    }
                    if (updateRequested) {
                        requestUpdate();
                    }
                }
            }
        });
        super.applyAttribute(attr);
    }

    /**
     * Posts the evaluation to the UI thread, where evaluateJavascript is called with no result
     * callback.
     */
    private void runJavaScript(final String script) {
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                Log.logDebug("call JavaScript: " + script, LogCategory.WIDGET);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Returns a new Handler to be included in this WebViewWidget.
     *
     * @return a new Handler which must be completed.
     */
    public static WebViewHandler newHandler() {
        return new WebViewHandler();
    }

    /**
     * Add a WebViewHandler to this WebViewWidget.
     *
     * @param h WebViewHandler
     */
    public void addHandler(WebViewHandler h){
        handlers.add(h);
    }

    /**
	 * Copies the fields of the given widget into this widget.
	 * @param widget the source widget
	 */
	@Override
	public void copyFrom(AbstractWidget widget){
		// Handlers are duplicated rather than shared, so changing this widget's handlers leaves
		// the source widget untouched.
		super.copyFrom(widget);
		if (widget instanceof WebViewWidget){
            WebViewWidget w = (WebViewWidget) widget;
            this.htmlFile = w.htmlFile;
            this.url = w.url;
            this.handlers.clear();
            for (WebViewHandler h : w.handlers) {
                this.handlers.add(h.duplicate());
            }
		}
	}

    public void setHtmlFile(String htmlFile) {
        this.htmlFile = htmlFile;
    }

    /**
     * Applies the layout to the WebView again.
     */
    public void refresh() {
        // Re-applies the layout to the current view, which is null before attach and after
        // dispose.
        applyLayout(webView);
    }

    /**
     * Set the URL that should be opened in the WebView.
     *
     * @param url URL to be opened in the WebView.
     */
    public void setUrl(String url){
        this.url = url;
    }

	@Override
	public void attach(DisplayScaler pItem, ProgressTask stateHolder, RelativeLayout group) {
        attach(pItem, stateHolder, group, false);
	}

    @Override
    public void attach(DisplayScaler pItem, ProgressTask stateHolder, final RelativeLayout group, boolean vertical) {
        // Order matters here. The counter is raised before loading starts and lowered either right
        // below, when there is neither inline HTML nor URL, or in onPageFinished.
        super.attach(pItem, stateHolder, group);
        this.stateHolder = stateHolder;
        this.stateHolder.increment(1);
        webView = new WebView(group.getContext());
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if (StringUtils.isEmpty(htmlFile) && StringUtils.isEmpty(url)) {
            stateHolder.decrement(1);
        } else {
            if (!StringUtils.isEmpty(htmlFile)) {
                // Inline HTML takes priority over the URL and is passed as base64-encoded data.
                webView.loadData(htmlFile, "text/html", "base64");
            } else if (!StringUtils.isEmpty(url)){
                webView.loadUrl(url);
            }

            // The bridge, and the client that intercepts requests, are installed only when there
            // is content to load.
            webView.addJavascriptInterface(new JavaScriptBridge(), "app");
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    // Fires the onstart event and lowers the progress counter each time a page
                    // finishes loading.
                    fireEvent("onstart");
                    WebViewWidget.this.stateHolder.decrement(1);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            WebResourceResponse result = resolveRequest(view, request.getUrl().toString());
                            if (result != null) {
                                return result;
                            }
                        }
                    } catch (Exception e) {
                        Log.logErrorWithCause("File not found: ", LogCategory.CORE, e);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    try {
                        if (Build.VERSION.SDK_INT < 21) {
                            WebResourceResponse result = resolveRequest(view, url);
                            if (result != null) {
                                return result;
                            }
                        }
                    } catch (Exception e) {
                        Log.logErrorWithCause("File not found: ", LogCategory.CORE, e);
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            });
        }
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.logDebug("JavaScript Message: " + cm.message() + " Line: " + cm.lineNumber(), LogCategory.WIDGET);
                return true;
            }
        });
        group.addView(webView);
        applyLayout(webView);
    }

    /**
     * Lays out an empty RelativeLayout where the WebView would sit, without loading content or
     * changing the progress counter.
     */
    public void attachPlaceholder(DisplayScaler pItem, ProgressTask stateHolder, RelativeLayout group) {
        super.attach(pItem, stateHolder, group);
        placeholder = new RelativeLayout(group.getContext());
        applyLayout(placeholder);
        group.addView(placeholder);
    }

    /**
     * Generate Xml to persist web in Xml-File.
     *
     * @param pOffSet Since XML-Elements are nested, a pOffset is needed for indenting.
     * @return XML-Element describing this object
     */
    @Override
    public String toXml(String pOffSet) {
        // Adds url, escaped, and htmlfile to the base XML, each only when non-empty. Handlers are
        // written by resolveText, not here.
        String buf = super.toXml(pOffSet);
        if (!StringUtils.isEmpty(url)) {
            buf += pOffSet + "<url>" + StringUtils.escape(url) + "</url>\n\r";
        }
        if (!StringUtils.isEmpty(htmlFile)) {
            buf += pOffSet + "<htmlfile>" + htmlFile + "</htmlfile>\n\r";
        }
        return buf;
    }

    @Override
	public Object clone() {
		return this.copyWebViewWidget();
	}

    /**
     * Get the name for this class that should be displayed to the user.
     *
     * @return The name of this widget.
     */
    @Override
    public String getName() {
        return "WebView";
    }

    @Override
	public AbstractWidget copy() {
		 return this.copyWebViewWidget();
	}

    @Override
    public String[] getAttributeNames() {
        // onstart is the event fired when a page finishes loading in attach.
        String [] attributes={"onstart","onstatechange","onrefresh"};
        return attributes;
	}

	  /**
	   * The method returns the form specification for this attribute.
	   * @return The form specification for this attribute.
	   */
	 @Override
	 public WidgetProperty[] getAttributeSpecs(){
		 // Adds the attribute ids that applyAttribute handles to the base specification, each with
		 // its value kind.
		 ArrayList<WidgetProperty> formspec=new ArrayList<WidgetProperty>();
		 formspec.addAll(Arrays.asList(super.getAttributeSpecs()));
		 formspec.add(new WidgetProperty("visible",WidgetProperty.PropertyType.Boolean));
		 formspec.add(new WidgetProperty("rotate",WidgetProperty.PropertyType.Int));
		 formspec.add(new WidgetProperty("x",WidgetProperty.PropertyType.Int));
		 formspec.add(new WidgetProperty("y",WidgetProperty.PropertyType.Int));
		 formspec.add(new WidgetProperty("width",WidgetProperty.PropertyType.Int));
		 formspec.add(new WidgetProperty("height",WidgetProperty.PropertyType.Int));
         formspec.add(new WidgetProperty("javaScript", WidgetProperty.PropertyType.String));
		 WidgetProperty specs[]=new WidgetProperty[formspec.size()];
		 specs=formspec.toArray(specs);
		 return specs;
	}

    /**
     * The AbstractWidget.copy() method delivers a AbstractWidget. This method delivers a WebViewWidget.
     *
     * @return a copied WebViewWidget
     */
    public WebViewWidget copyWebViewWidget() {
        // Copies into a fresh widget through copyFrom, so the handlers are deep-copied as well.
        WebViewWidget c = new WebViewWidget();
        c.copyFrom(this);
        return c;
    }

    /**
     * Getter for the HTML-File that should be shown in the WebView.
     *
     * @return the htmlfile
     */
    public String getHtmlFile() {
        return htmlFile;
    }

    public String getUrl(){
        return url;
    }

    public void clearHandlers(){
        this.handlers.clear();
    }

    public WebViewHandler[] getHandlers(){
        // Returns a new array; adding to it does not add handlers to the widget.
        return handlers.toArray(new WebViewHandler[handlers.size()]);
    }
}
