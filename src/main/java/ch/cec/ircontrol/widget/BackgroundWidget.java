/*
 * Holds the background settings of one screen placement (page, header, context, or
 * widget/notification): a solid color or a two- or three-stop gradient, an optional picture with
 * its size or stretch flag, and, for pages, the settings of the setup button, menu button, page
 * indicator and navigation. Values arrive from configuration XML through parseNode and from
 * runtime events through applyAttribute. They leave as XML through toXml and as Android drawing
 * through applyToLayout. While isDefaultStyle holds for a header or context placement, the color
 * and orientation getters return fixed defaults in place of the stored fields. applyAttribute sets
 * the changed flag, and onEvent clears it and reapplies the background to the layout remembered by
 * the last applyToLayout call.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupScreen;
import ch.cec.ircontrol.setup.controls.BackgroundSettingsControl;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Listens for events so that attribute changes made by event handlers redraw the background
 * through onEvent.
 */
public class BackgroundWidget extends AbstractWidget implements EventListener {

    /**
     * Marker subclass that lets applyToLayout tell its own picture view apart from other children
     * of the layout, so it can remove and replace only that view.
     */
    private class BackgroundImageView extends ImageView {

        public BackgroundImageView(Context context) {
            super(context);
        }

    }

    /**
     * A null value means a solid background; a non-null value makes applyToLayout draw a gradient,
     * but only when both start and end colors are set.
     */
    private GradientDrawable.Orientation orientation;
    private String centerColor;
    private String endColor;
    private String pictureName;
    private boolean stretch;
    /**
     * Chooses which fixed defaults the getters use and whether page-level settings are serialized
     * or forwarded; it stays null when built with a null owner unless setPlacement is called.
     */
    private PageType placement;
    /**
     * Only used by getAttributeSpecs to decide whether the page-level properties are offered.
     */
    private SetupScreen placementOwner;

    private String setupButton;
    private String menuButton;

    /**
     * These flags start as true; parseNode clears one only when its element text is exactly
     * "false".
     */
    private boolean setupButtonVisible = true;
    private boolean menuButtonVisible = true;
    private boolean pageIndicatorVisible = true;
    private String pageIndicatorOnColor;
    private String pageIndicatorOffColor;
    private String navigationColor;
    private String statusBarColor;
    private boolean navigationVisible = true;
    /**
     * Set by applyAttribute whenever a background value changes, then read and cleared by onEvent,
     * which schedules a single redraw.
     */
    private boolean changed = false;
    /**
     * The layout from the last non-null applyToLayout call; onEvent redraws into it, and it stays
     * null until applyToLayout has run once.
     */
    private RelativeLayout layout;
    private boolean screenDistortion = false;

    public BackgroundWidget(PageType placement) {
        this.placement = placement;
    }

    /**
     * Takes the placement from the owner when one is given; with a null owner both fields stay
     * null.
     */
    public BackgroundWidget(SetupScreen placementOwner) {
        this.placementOwner = placementOwner;
        if (placementOwner != null) {
            this.placement = placementOwner.getType();
        }
    }

    @Override
    public String[] getAttributeNames() {
        // Names of the events fired by fireOnStart and fireOnStop.
        return new String[]{
                "onstart",
                "onend"
        };
    }

    public boolean isNavigationVisible() {
        return navigationVisible;
    }

    public boolean isStretch() {
        return stretch;
    }

    /**
     * Fires "onstart" on a pool thread, so this method returns before the event handlers run; the
     * second argument is a label for the task.
     */
    public void fireOnStart() {
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                BackgroundWidget.this.fireEvent("onstart");
            }
        }, "Fragment Start");
    }

    /**
     * Same as fireOnStart but fires "onend", under its own task label.
     */
    public void fireOnStop() {
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                BackgroundWidget.this.fireEvent("onend");
            }
        }, "Fragment Stop");
    }

    /**
     * Lists the editable attributes. The page-level entries are offered only when the owner screen
     * is a PAGE; a null placementOwner leaves them out.
     */
    @Override
    public WidgetProperty[] getAttributeSpecs() {
        List<WidgetProperty> propertyList = new ArrayList<WidgetProperty>();
        // Inherited specs come first, then the background entries; getAttributeSpecs builds a new
        // list on each call, so callers may keep the returned array.
        propertyList.addAll(Arrays.asList(super.getAttributeSpecs()));
        propertyList.add(new WidgetProperty("bgcolor", WidgetProperty.PropertyType.Color));
        propertyList.add(new WidgetProperty("centercolor", WidgetProperty.PropertyType.Color));
        propertyList.add(new WidgetProperty("endcolor", WidgetProperty.PropertyType.Color));
        propertyList.add(new WidgetProperty("gradient", WidgetProperty.PropertyType.Boolean));
        propertyList.add(new WidgetProperty("orientation", WidgetProperty.PropertyType.Int));
        propertyList.add(new WidgetProperty("bgpicture", WidgetProperty.PropertyType.Picture));
        propertyList.add(new WidgetProperty("stretch", WidgetProperty.PropertyType.Boolean));
        propertyList.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
        propertyList.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
        // The owner's current type is checked here rather than the placement field, so a later
        // setPlacement call does not change which specs are listed.
        if (placementOwner != null && PageType.PAGE.equals(placementOwner.getType())) {
            propertyList.add(new WidgetProperty("setupbutton.bitmap", WidgetProperty.PropertyType.Picture));
            propertyList.add(new WidgetProperty("setupbutton.visible", WidgetProperty.PropertyType.Boolean));
            propertyList.add(new WidgetProperty("menubutton.bitmap", WidgetProperty.PropertyType.Picture));
            propertyList.add(new WidgetProperty("menubutton.visible", WidgetProperty.PropertyType.Boolean));
            propertyList.add(new WidgetProperty("pageindicator.visible", WidgetProperty.PropertyType.Boolean));
            propertyList.add(new WidgetProperty("pageindicator.on.color", WidgetProperty.PropertyType.Color));
            propertyList.add(new WidgetProperty("pageindicator.off.color", WidgetProperty.PropertyType.Color));
            propertyList.add(new WidgetProperty("navigation.color", WidgetProperty.PropertyType.Color));
            propertyList.add(new WidgetProperty("navigation.visible", WidgetProperty.PropertyType.Boolean));
        }
        return propertyList.toArray(new WidgetProperty[propertyList.size()]);
    }

    @Override
    public String resolveText(String text) {
        return null;
    }

    @Override
    public AbstractWidget copy() {
        return null;
    }

    @Override
    public Object clone() {
        // Returns whatever copy returns.
        return this.copy();
    }

    @Override
    public void refresh() {

    }


    public void setOrientation(GradientDrawable.Orientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onEvent(Event event) {
        // The base class handles the event first. Any attribute it applies through applyAttribute
        // marks changed, which the check below then acts on.
        super.onEvent(event);
        // re-apply the background once attributes were changed by the event
        if (changed) {
            // Cleared before posting, so a later event that changes attributes again schedules its
            // own redraw.
            changed = false;
            // The redraw is posted to the UI thread because Android views may only be changed
            // there. It uses the stored layout, and applyToLayout returns false without drawing if
            // none was stored.
            ThreadPool.executeOnUiThread(new TaskBase() {
                @Override
                public void execute() {
                    BackgroundWidget.this.applyToLayout(layout);
                }
            });
        }
    }

    @Override
    protected void applyAttribute(EventHandler.Attribute attribute) {
        // Each attribute first goes to the base class; the branches below update the background
        // fields, and then page-level ids are forwarded to the current activity.
        super.applyAttribute(attribute);
        if ("bgcolor".equals(attribute.getId())) {
            // Goes through the base setter so that getBgColor, toXml and isDefaultStyle see the
            // new value.
            setBgColor(attribute.getValue());
            changed = true;
        } else if ("centercolor".equals(attribute.getId())) {
            this.centerColor = attribute.getValue();
            changed = true;
        } else if ("endcolor".equals(attribute.getId())) {
            this.endColor = attribute.getValue();
            changed = true;
        } else if ("gradient".equals(attribute.getId())) {
            // "true" switches the gradient on with the Angle.O0 orientation only when none is set
            // yet, so an existing orientation is kept; values other than "true" and "false" change
            // nothing.
            if ("true".equals(attribute.getValue())) {
                if (orientation == null) {
                    BackgroundSettingsControl.Angle angle = BackgroundSettingsControl.Angle.O0;
                    if (angle != null) {
                        this.orientation = angle.getOrientation();
                        changed = true;
                    }
                }
            } else if ("false".equals(attribute.getValue())) {
                this.orientation = null;
                changed = true;
            }
        } else if ("orientation".equals(attribute.getId())) {
            // fromValue yields null for unknown values; those are ignored and changed stays false.
            BackgroundSettingsControl.Angle angle = BackgroundSettingsControl.Angle.fromValue(attribute.getValue());
            if (angle != null) {
                this.orientation = angle.getOrientation();
                changed = true;
            }
        } else if ("bgpicture".equals(attribute.getId())) {
            this.pictureName = attribute.getValue();
            changed = true;
        } else if ("stretch".equals(attribute.getId())) {
            this.stretch = "true".endsWith(attribute.getValue());
            changed = true;
        } else if ("width".equals(attribute.getId())) {
            // Non-integer text is ignored, so the previous size is kept and no redraw is
            // scheduled.
            if (StringUtils.isInteger(attribute.getValue())) {
                setWidth(Integer.parseInt(attribute.getValue()));
                changed = true;
            }
        } else if ("height".equals(attribute.getId())) {
            if (StringUtils.isInteger(attribute.getValue())) {
                setHeight(Integer.parseInt(attribute.getValue()));
                changed = true;
            }
        }

        // Page-level settings go to the running activity only when the placement is PAGE and that
        // activity is a TabControlpageActivity; otherwise they have no effect here.
        if (PageType.PAGE.equals(placement)) {
            Activity activity = IRControlApplication.getCurrentActivity();
            if (activity instanceof TabControlpageActivity) {
                TabControlpageActivity page = (TabControlpageActivity) activity;
                String para = null;
                if ("setupbutton.bitmap".equals(attribute.getId())) {
                    para = "setupbutton.bitmap";
                } else if ("setupbutton.visible".equals(attribute.getId())) {
                    para = "setupbutton.visible";
                } else if ("menubutton.bitmap".equals(attribute.getId())) {
                    para = "menubutton.bitmap";
                } else if ("menubutton.visible".equals(attribute.getId())) {
                    para = "menubutton.visible";
                } else if ("menubutton.visible".equals(attribute.getId())) {
                    para = "menubutton.visible";
                } else if ("pageindicator.on.color".equals(attribute.getId())) {
                    para = "pageindicator.on.color";
                } else if ("pageindicator.off.color".equals(attribute.getId())) {
                    para = "pageindicator.off.color";
                } else if ("pageindicator.visible".equals(attribute.getId())) {
                    para = "pageindicator.visible";
                } else if ("navigation.color".equals(attribute.getId())) {
                    para = "navigation.color";
                } else if ("navigation.visible".equals(attribute.getId())) {
                    para = "navigation.visible";
                } else if ("screenndistortion".equals(attribute.getId())) {
                    para = "screenndistortion";
                }
                // Ids with no page-level meaning, including every background id handled above,
                // stop here without calling the activity.
                if (para == null) return;
                page.applySetting(para, attribute.getValue());
            }
        }

    }

    public void setPlacement(PageType placement) {
        this.placement = placement;
    }

    /**
     * Reads one configuration element by its name. Element names differ from the attribute ids
     * (for example bgpicturewidth rather than width) and match what toXml writes; unknown names
     * are ignored.
     */
    public void parseNode(Node node) {
        if ("bgcolor".equals(node.getNodeName())) {
            setBgColor(XmlUtils.getText(node));
        } else if ("centercolor".equals(node.getNodeName())) {
            this.centerColor = XmlUtils.getText(node);
        } else if ("endcolor".equals(node.getNodeName())) {
            this.endColor = XmlUtils.getText(node);
        } else if ("orientation".equals(node.getNodeName())) {
            try {
                // Expects the enum constant name that toXml writes. An unknown name is logged and
                // the previous orientation is kept.
                this.orientation = GradientDrawable.Orientation.valueOf(XmlUtils.getText(node));
            } catch (Exception ex) {
                Log.logErrorWithCause("Error while set Gradient Orientation", LogCategory.CONFIGURATION, ex);
            }
        } else if ("bgpicture".equals(node.getNodeName())) {
            this.pictureName = XmlUtils.getText(node);
        } else if ("strechpicture".equals(node.getNodeName())) {
            this.stretch = "true".equals(XmlUtils.getText(node));
        } else if ("bgpicturewidth".equals(node.getNodeName())) {
            // parseInt is not guarded here, so non-numeric text throws NumberFormatException to
            // the caller.
            setWidth(Integer.parseInt(XmlUtils.getText(node)));
        } else if ("bgpictureheight".equals(node.getNodeName())) {
            setHeight(Integer.parseInt(XmlUtils.getText(node)));
        } else if ("setupbutton".equals(node.getNodeName())) {
            this.setupButton = XmlUtils.getText(node);
        } else if ("setupbuttonvisible".equals(node.getNodeName())) {
            // Any text other than "false", including empty text, leaves the button visible.
            this.setupButtonVisible = !"false".equals(XmlUtils.getText(node));
        } else if ("menubutton".equals(node.getNodeName())) {
            this.menuButton = XmlUtils.getText(node);
        } else if ("menubuttonvisible".equals(node.getNodeName())) {
            this.menuButtonVisible = !"false".equals(XmlUtils.getText(node));
        } else if ("pageindicatorvisible".equals(node.getNodeName())) {
            this.pageIndicatorVisible = !"false".equals(XmlUtils.getText(node));
        } else if ("pageindicatorcolornon".equals(node.getNodeName())) {
            this.pageIndicatorOnColor = XmlUtils.getText(node);
        } else if ("pageindicatorcolornoff".equals(node.getNodeName())) {
            this.pageIndicatorOffColor = XmlUtils.getText(node);
        } else if ("navigation".equals(node.getNodeName())) {
            this.navigationVisible = !"false".equals(XmlUtils.getText(node));
        } else if ("navigationcolor".equals(node.getNodeName())) {
            this.navigationColor = XmlUtils.getText(node);
        } else if ("statusbarcolor".equals(node.getNodeName())) {
            this.statusBarColor = XmlUtils.getText(node);
        } else if ("Action".equals(node.getNodeName())) {
            // Action children become actions of this widget, and OnEvent children become event
            // handlers bound to it.
            addAction(PageController.createAction(node));
        } else if ("OnEvent".equals(node.getNodeName())) {
            addEvent(new EventHandler(node, this));
        } else if ("screendistortion".equals(node.getNodeName())) {
            this.screenDistortion = "true".equals(XmlUtils.getText(node));
        }
    }

    public boolean applyToLayout(RelativeLayout layout) {
        // Widget and notification placements request an update even when no layout is given,
        // before the null check below.
        if (PageType.WIDGET.equals(placement) || PageType.NOTIFICATION.equals(placement) || PageType.BIGNOTIFICATION.equals(placement)) {
            requestUpdate();
        }

        // With no layout there is nothing to draw, and the stored layout is kept as it was.
        if (layout == null) return false;
        this.layout = layout;
        try {
            // Uses the getters rather than the fields, so header and context defaults apply while
            // isDefaultStyle holds.
            if (getGradientOrientation() == null) {
                if (!StringUtils.isEmpty(getBgColor())) {
                    layout.setBackgroundColor(parseColor(getBgColor()));
                }
            } else {
                // A gradient needs both a start and an end color; if either is empty the
                // background is left untouched.
                if (!StringUtils.isEmpty(getBgColor()) && !StringUtils.isEmpty(getEndColor())) {
                    int startColor = parseColor(getBgColor());
                    // The 0 placeholder is only used when a center color exists. Otherwise the
                    // array has two stops, for example {start, end}; with a center color it has
                    // three, {start, center, end}.
                    int centerColor = 0;
                    if (!StringUtils.isEmpty(getCenterColor())) {
                        centerColor = parseColor(getCenterColor());
                    }
                    int endColor = parseColor(getEndColor());
                    int[] colors;
                    if (StringUtils.isEmpty(getCenterColor())) {
                        colors = new int[]{startColor, endColor};
                    } else {
                        colors = new int[]{startColor, centerColor, endColor};
                    }
                    Drawable d = new GradientDrawable(getGradientOrientation(), colors);
                    layout.setBackground(d);
                }
            }

            // Stops at the first match, because each call adds at most one picture view, so at
            // most one is present.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof BackgroundImageView) {
                    layout.removeView(child);
                    break;
                }
            }

            // An empty picture name leaves the layout with no picture, because the old one was
            // already removed above.
            if (!StringUtils.isEmpty(pictureName)) {
                String filePath = IRControlApplication.resolveFilePath(pictureName);
                BackgroundImageView iv = new BackgroundImageView(layout.getContext());
                BitmapDrawable bmp = (BitmapDrawable) BitmapDrawable.createFromPath(filePath);
                RelativeLayout.LayoutParams param = null;
                // A stretched picture fills the parent. Otherwise a width or height of 0 falls
                // back to the bitmap's own size, and any other value is passed through scaleY and
                // scaleX.
                if (stretch) {
                    param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                } else {
                    if (getHeight() == 0 || getWidth() == 0) {
                        param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        param = new RelativeLayout.LayoutParams(scaleY(getWidth()), scaleX(getHeight()));
                    }
                }
                // The picture is always centered in the layout, whatever size was chosen.
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                iv.setLayoutParams(param);
                iv.setImageBitmap(bmp.getBitmap());
                // Index 0 makes the picture the first child, so it is drawn beneath every other
                // child.
                layout.addView(iv, 0);
            }
        } catch (Exception ex) {
            // Any failure while parsing colors or loading the picture is logged and reported as
            // false; steps finished before the failure stay applied.
            Log.logErrorWithCause("Error while setting fragment configuration", LogCategory.CONFIGURATION, ex);
            return false;
        }
        return true;
    }

    /**
     * Header in default style always uses RIGHT_LEFT, and context placements in default style
     * always use BR_TL; every other case returns the stored orientation, which may be null.
     */
    public GradientDrawable.Orientation getGradientOrientation() {
        if (PageType.HEADER.equals(placement) && isDefaultStyle()) {
            return GradientDrawable.Orientation.RIGHT_LEFT;
        } else if (PageType.CONTEXT.equals(placement) || PageType.CONTEXT1.equals(placement) || PageType.CONTEXT2.equals(placement) || PageType.CONTEXT3.equals(placement)) {
            if (isDefaultStyle()) {
                return GradientDrawable.Orientation.BR_TL;
            } else {
                return orientation;
            }
        } else {
            return orientation;
        }
    }

    /**
     * For header or context placements in default style this returns a fixed color; otherwise it
     * returns the stored value from the base class.
     */
    @Override
    public String getBgColor() {
        if (PageType.HEADER.equals(placement) && isDefaultStyle()) {
            return "#202050";
        } else if (PageType.CONTEXT.equals(placement) || PageType.CONTEXT1.equals(placement) || PageType.CONTEXT2.equals(placement) || PageType.CONTEXT3.equals(placement)) {
            if (isDefaultStyle()) {
                return "#ffffff";
            } else {
                return super.getBgColor();
            }
        } else {
            return super.getBgColor();
        }
    }

    /**
     * Default-style header and context placements return fixed center colors; otherwise this
     * returns the stored field, which may be null or empty, and then applyToLayout uses two
     * gradient stops.
     */
    public String getCenterColor() {
        if (PageType.HEADER.equals(placement) && isDefaultStyle()) {
            return "#3f51b5";
        } else if (PageType.CONTEXT.equals(placement) || PageType.CONTEXT1.equals(placement) || PageType.CONTEXT2.equals(placement) || PageType.CONTEXT3.equals(placement)) {
            if (isDefaultStyle()) {
                return "#80A1C0";
            } else {
                return centerColor;
            }
        } else {
            return centerColor;
        }
    }

    /**
     * Default-style header and context placements share the same fixed end color; otherwise this
     * returns the stored field.
     */
    public String getEndColor() {
        if (PageType.HEADER.equals(placement) && isDefaultStyle()) {
            return "#3f51b5";
        } else if (PageType.CONTEXT.equals(placement) || PageType.CONTEXT1.equals(placement) || PageType.CONTEXT2.equals(placement) || PageType.CONTEXT3.equals(placement)) {
            if (isDefaultStyle()) {
                return "#3f51b5";
            } else {
                return endColor;
            }
        } else {
            return endColor;
        }
    }

    @Override
    public String toXml(String valueIndention) {
        String result = "";
        // Color settings are written only when a background color is set and the style is not the
        // default, so a default-style header or context writes nothing here and loads back as
        // default.
        if (!StringUtils.isEmpty(getBgColor()) && !isDefaultStyle()) {
            result += valueIndention + "<bgcolor>" + getBgColor() + "</bgcolor>\n\r";
            // Orientation, center color and end color are written only together with a background
            // color, and orientation uses the enum name that parseNode reads back.
            if (orientation != null) {
                result += valueIndention + "<orientation>" + orientation.name() + "</orientation>\n\r";
                if (!StringUtils.isEmpty(centerColor)) {
                    result += valueIndention + "<centercolor>" + centerColor + "</centercolor>\n\r";
                }
                if (!StringUtils.isEmpty(endColor)) {
                    result += valueIndention + "<endcolor>" + endColor + "</endcolor>\n\r";
                }
            }
        }
        if (!StringUtils.isEmpty(pictureName)) {
            result += valueIndention + "<bgpicture>" + pictureName + "</bgpicture>\n\r";
            // A stretched picture stores only the flag; otherwise the current width and height are
            // written, even when they are 0.
            if (stretch) {
                result += valueIndention + "<strechpicture>true</strechpicture>\n\r";
            } else {
                result += valueIndention + "<bgpicturewidth>" + getWidth() + "</bgpicturewidth>\n\r";
                result += valueIndention + "<bgpictureheight>" + getHeight() + "</bgpictureheight>\n\r";
            }
        }
        // Page-level settings are written only for PAGE placement. The boolean flags are always
        // written and the strings only when set, under the element names parseNode expects.
        if (PageType.PAGE.equals(placement)) {
            if (!StringUtils.isEmpty(setupButton)) {
                result += valueIndention + "<setupbutton>" + setupButton + "</setupbutton>\n\r";
            }
            result += valueIndention + "<setupbuttonvisible>" + (setupButtonVisible ? "true" : "false") + "</setupbuttonvisible>\n\r";
            if (!StringUtils.isEmpty(menuButton)) {
                result += valueIndention + "<menubutton>" + menuButton + "</menubutton>\n\r";
            }
            result += valueIndention + "<menubuttonvisible>" + (menuButtonVisible ? "true" : "false") + "</menubuttonvisible>\n\r";

            if (!StringUtils.isEmpty(pageIndicatorOnColor)) {
                result += valueIndention + "<pageindicatorcolornon>" + pageIndicatorOnColor + "</pageindicatorcolornon>\n\r";
            }
            if (!StringUtils.isEmpty(pageIndicatorOffColor)) {
                result += valueIndention + "<pageindicatorcolornoff>" + pageIndicatorOffColor + "</pageindicatorcolornoff>\n\r";
            }

            result += valueIndention + "<pageindicatorvisible>" + (pageIndicatorVisible ? "true" : "false") + "</pageindicatorvisible>\n\r";
            if (!StringUtils.isEmpty(navigationColor)) {
                result += valueIndention + "<navigationcolor>" + navigationColor + "</navigationcolor>\n\r";
            }
            if (!StringUtils.isEmpty(statusBarColor)) {
                result += valueIndention + "<statusbarcolor>" + statusBarColor + "</statusbarcolor>\n\r";
            }
            result += valueIndention + "<navigation>" + (navigationVisible ? "true" : "false") + "</navigation>\n\r";
            result += valueIndention + "<screendistortion>" + (screenDistortion ? "true" : "false") + "</screendistortion>\n\r";

        }
        // Every line ends with "\n\r", and an empty string means there is nothing to store.
        return result;
    }

    public void setCenterColor(String centerColor) {
        this.centerColor = centerColor;
    }

    public void setSetupButtonVisible(boolean setupButtonVisible) {
        this.setupButtonVisible = setupButtonVisible;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    public void setMenuButtonVisible(boolean menuButtonVisible) {
        this.menuButtonVisible = menuButtonVisible;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public void setPageIndicatorVisible(boolean pageIndicatorVisible) {
        this.pageIndicatorVisible = pageIndicatorVisible;
    }

    public PageType getPlacement() {
        return placement;
    }

    public void setSetupButton(String setupButton) {
        this.setupButton = setupButton;
    }

    public void setScreenDistortion(boolean screenDistortion) {
        this.screenDistortion = screenDistortion;
    }

    public void setMenuButton(String menuButton) {
        this.menuButton = menuButton;
    }

    public void setNavigationVisible(boolean navigationVisible) {
        this.navigationVisible = navigationVisible;
    }

    public void setPageIndicatorOnColor(String pageIndicatorOnColor) {
        this.pageIndicatorOnColor = pageIndicatorOnColor;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    public void setPageIndicatorOffColor(String pageIndicatorOffColor) {
        this.pageIndicatorOffColor = pageIndicatorOffColor;
    }

    public String getPictureName() {
        return pictureName;
    }

    public String getSetupButton() {
        return setupButton;
    }

    public boolean isSetupButtonVisible() {
        return setupButtonVisible;
    }

    public String getMenuButton() {
        return menuButton;
    }

    public boolean isMenuButtonVisible() {
        return menuButtonVisible;
    }

    public boolean isPageIndicatorVisible() {
        return pageIndicatorVisible;
    }

    public String getPageIndicatorOnColor() {
        return pageIndicatorOnColor;
    }

    public String getPageIndicatorOffColor() {
        return pageIndicatorOffColor;
    }

    public String getNavigationColor() {
        return navigationColor;
    }

    public void setNavigationColor(String navigationColor) {
        this.navigationColor = navigationColor;
    }

    public String getStatusBarColor() {
        return statusBarColor;
    }

    public void setStatusBarColor(String statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public boolean isScreenDistortion() {
        return screenDistortion;
    }

    /**
     * Compares the raw stored values (super.getBgColor and the fields) rather than the overriding
     * getters, because those getters call this method themselves.
     */
    public boolean isDefaultStyle() {
        if (PageType.HEADER.equals(placement)) {
            // A header counts as default when no background color is stored and the orientation is
            // RIGHT_LEFT or null, or when every stored value equals the fixed header defaults. For
            // example, a fresh header widget has no color and a null orientation, so this returns
            // true and applyToLayout draws the fixed three-stop RIGHT_LEFT gradient.
            if ((StringUtils.isEmpty(super.getBgColor()) && (GradientDrawable.Orientation.RIGHT_LEFT.equals(orientation) || orientation == null)) || ("#202050".equals(super.getBgColor()) && "#3f51b5".equals(centerColor) && "#3f51b5".equals(endColor) && GradientDrawable.Orientation.RIGHT_LEFT.equals(orientation))) {
                return true;
            }
        }
        if (PageType.CONTEXT.equals(placement) || PageType.CONTEXT1.equals(placement) || PageType.CONTEXT2.equals(placement) || PageType.CONTEXT3.equals(placement)) {
            // A context placement counts as default when no background color is stored and the
            // orientation is BR_TL or null, or when the stored colors equal the context defaults
            // together with a RIGHT_LEFT orientation.
            if ((StringUtils.isEmpty(super.getBgColor()) && (GradientDrawable.Orientation.BR_TL.equals(orientation) || orientation == null)) || ("#ffffff".equals(super.getBgColor()) && "#80A1C0".equals(centerColor) && "#3f51b5".equals(endColor) && GradientDrawable.Orientation.RIGHT_LEFT.equals(orientation))) {
                return true;
            }
        }
        // Every other placement, such as PAGE or WIDGET, never uses the default style, so its
        // getters always return the stored values.
        return false;
    }
}
