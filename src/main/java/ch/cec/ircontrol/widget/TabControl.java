/*
 * Builds an Android tab widget from an XML node. Each tab pairs an ImageButtonWidget, which
 * supplies the cell's caption, image, size and text colour, with the name of a view shown in a
 * page area when that tab is picked. attach (or refresh) calls buildTabs, which lays out every tab
 * cell, the border and fill panels and the page container inside one RelativeLayout, then selects
 * the first tab. selectTab recolours all cells and shows the chosen page, creating it on first use
 * through the matching ViewLinkWidget unless preload already built it. The tabs list, the
 * tabLayouts list and the tabViews and tabPages arrays are all indexed by tab position and must
 * stay the same length; attribute changes such as "selectedtab" are applied later on the UI thread
 * under the widget's monitor.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.w3c.dom.Node;

public class TabControl extends AbstractWidget implements EventListener {
    private RelativeLayout contentView;
    private RelativeLayout parentLayout;
    /**
     * Side of the widget the tabs run along; it decides which of the LayoutParams branches in
     * buildTabs apply.
     */
    private Position position;
    private ArrayList<Tab> tabs;
    /**
     * -1 means no tab is selected. selectTab returns early when the clicked index equals it, and
     * refresh resets it so the first selection after a rebuild is not skipped.
     */
    private int selectedIndex = -1;
    /**
     * Root layout holding the tab cells, border panels, corner squares and page container; when
     * refresh empties it, buildTabs refills this same instance.
     */
    private RelativeLayout tabStrip;
    private RelativeLayout pageContainer;
    /**
     * Page area size in unscaled units: stripWidth is the vertical extent and stripHeight the
     * horizontal one, since addTabPage passes scaleY(stripHeight) as the layout width and
     * scaleX(stripWidth) as its height.
     */
    private int stripWidth;
    private int stripHeight;
    private int margin;
    /**
     * tabWidth is the height of each tab cell (derived from button heights) and tabHeight its
     * width (derived from button widths); buildTabs only ever raises them and nothing resets them,
     * so they keep their values across refresh.
     */
    private int tabWidth = 0;
    private int tabHeight = 0;
    private boolean preload = false;
    /**
     * One clickable cell per tab in tab order, so a cell's index here is its tab index; cleared
     * and refilled on every build.
     */
    private ArrayList<RelativeLayout> tabLayouts = new ArrayList<RelativeLayout>();
    /**
     * Page layouts by tab index; an entry stays null until addTabPage first builds that page.
     */
    private RelativeLayout[] tabViews;
    /**
     * One ViewLinkWidget per tab, which loads the tab's named view into that tab's page layout.
     */
    private ViewLinkWidget[] tabPages;

    /**
     * The constant names double as the strings read from and written to the "orientation" element.
     */
    public enum Position {
        top,
        left,
        right,
        bottom
    }

    /**
     * One tab: the name of the view to show plus the button widget whose size, text, image and
     * colours define how its cell is drawn.
     */
    public class Tab {
        private String viewName;
        private ImageButtonWidget item;

        /**
         * Blank highlighted button; used by copy and createDefaultTab, which then fill in the
         * fields.
         */
        public Tab() {
            item = new ImageButtonWidget();
            item.setHighlighted(true);
        }

        public Tab(TabControl tabControl, Node node) {
            // Any exception while reading the node is swallowed, so a tab can be left with a null
            // view name or a null item.
            try {

                viewName = XmlUtils.getString(node, "view");
                Node buttonNode = XmlUtils.getChild(node, "ImageButton");
                item = new ImageButtonWidget(tabControl, buttonNode);

            } catch (Exception ignored) {}
        }

        public ImageButtonWidget getItem() {
            return item;
        }

        public void setViewName(String value) {
            viewName = value;
        }

        public String getViewName() {
            return viewName;
        }

        /**
         * Caption for display: the button text if non-empty, otherwise the bitmap path after its
         * last slash, e.g. "icons/tv.png" gives "tv.png"; with neither, an empty string.
         */
        public String getTitle() {
            String title = "";
            if (!StringUtils.isEmpty(item.getText()))
                return item.getText();
            else if (item.getBitmap() != null) {
                title = item.getBitmap();
                int separatorPos = title.lastIndexOf('/');
                if (separatorPos >= 0)
                    title = title.substring(separatorPos + 1);
            }
            return title;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * The button is duplicated through copyWidget, so edits to the copy's item leave this
         * tab's item unchanged.
         */
        public Tab copy() {
            Tab newTab = new Tab();
            newTab.viewName = viewName;
            newTab.item = item.copyWidget();
            return newTab;
        }
    }

    /**
     * Empty control for building in code; tabViews and tabPages stay null until copyFrom sets
     * them.
     */
    public TabControl() {
        tabs = new ArrayList<Tab>();
        position = Position.top;
    }

    public TabControl(AbstractWidget parent, Node node) {
        super(parent, node);
        tabs = new ArrayList<Tab>();
        // valueOf needs the exact constant name, case included; an unknown name makes it throw
        // IllegalArgumentException and a null one NullPointerException.
        position = Position.valueOf(XmlUtils.getString(node, "orientation"));
        // preload stays false unless the node carries a value readable as a Boolean.
        if (XmlUtils.hasValue(node, "preload", Boolean.class))
            preload = (XmlUtils.getBoolean(node, "preload"));
        Node[] tabNodes = XmlUtils.getChildren(node, "tab");
        for (Node tabNode : tabNodes) {
            tabs.add(new Tab(this, tabNode));
        }
        // Both arrays are sized from the parsed tabs so every index matches a Tab; the page
        // widgets exist from the start, while their layouts in tabViews are filled in lazily.
        tabViews = new RelativeLayout[tabs.size()];
        tabPages = new ViewLinkWidget[tabs.size()];
        for (int i = 0; i < tabPages.length; i++) {
            tabPages[i] = new ViewLinkWidget();
        }
    }

    // darkens light colors and lightens dark ones by the given amount
    private int shadeColor(int color, int depth) {
        // A colour counts as light when any single channel exceeds 170; every channel is then
        // moved by depth and the result is opaque. White with depth 35 becomes (220,220,220),
        // while #444444 (68 per channel) becomes (103,103,103).
        int g = Color.green(color);
        int b = Color.blue(color);
        int r = Color.red(color);
        boolean colorIsLight = r > 170 | g > 170 | b > 170;
        if (colorIsLight) {
            r -= depth;
            g -= depth;
            b -= depth;
        } else {
            r += depth;
            g += depth;
            b += depth;
        }
        // Clamping keeps channels in 0..255 for Color.argb: (200,10,10) counts as light, so with
        // depth 35 green and blue would be -25 without it.
        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;

        return Color.argb(255, r, g, b);
    }

    /**
     * Creates the hidden layout for one tab page, adds it to pageContainer and stores it in
     * tabViews so selectTab reuses it. The page's ViewLinkWidget is pointed at the tab's view
     * name. With addWidgets, attach receives a new ProgressTask wrapped around the page context;
     * otherwise it gets the page context itself. buildTabs must already have set pageContainer and
     * the strip sizes.
     */
    private void addTabPage(int index, boolean addWidgets) {
        RelativeLayout contentBus;
        contentBus = new RelativeLayout(pageContainer.getContext());
        // Stays invisible until selectTab shows it, so preloaded pages remain hidden.
        contentBus.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(scaleY(stripHeight), scaleX(stripWidth));
        if (Position.top.equals(position) || Position.left.equals(position) || Position.right.equals(position) || Position.bottom.equals(position))
            anchorParams.setMargins(margin, margin, margin, margin);
        contentBus.setLayoutParams(anchorParams);
        ViewLinkWidget viewLink = tabPages[index];
        viewLink.setView(tabs.get(index).getViewName());
        // stripWidth is the vertical size, so it sets the link's height and stripHeight its width,
        // each 4 units smaller than the page area.
        viewLink.setHeight(stripWidth - 4);
        viewLink.setWidth(stripHeight - 4);

        ProgressTask addContext = getPageContext();
        if (addWidgets)
            addContext = new ProgressTask(addContext);

        viewLink.attach(getContainer(), addContext, contentBus);

        // Pages stack inside pageContainer; which one shows depends only on the visibility
        // selectTab sets.
        pageContainer.addView(contentBus);
        tabViews[index] = contentBus;
    }

    /**
     * Lays out the whole control. A non-null parent gets a new tabStrip, while a null parent (from
     * refresh) reuses the existing, already emptied one. The steps run in a fixed order: measure
     * the cells, compute the page area, build each cell, add the border and fill panels, reorder
     * children, add the page container and corner squares, then select the first tab.
     */
    private void buildTabs(RelativeLayout parentView) {
        if (parentView != null) {
            tabStrip = new RelativeLayout(parentView.getContext());
            tabStrip.setBackgroundColor(Color.TRANSPARENT);
            parentView.addView(tabStrip);
        }
        applyLayout(tabStrip);

        // Two units converted by DisplayScaler.toPixels; it pads the cell size and insets page
        // layouts and panels.
        margin = DisplayScaler.toPixels(2);

        // Cell size is the largest button size plus margin. With margin 2 and button heights 60
        // then 50, tabWidth goes from 0 to 62 and stays there; because the comparison is made
        // against a value that already includes the margin, a later height of 61 would also leave
        // it at 62.
        for (Tab tab : tabs) {
            ImageButtonWidget item = tab.getItem();

            int itemHeight = item.getHeight();
            int itemWidth = item.getWidth();
            if (itemHeight > tabWidth)
                tabWidth = itemHeight + margin;
            if (itemWidth > tabHeight)
                tabHeight = itemWidth + margin;
        }
        // Fallback cell size when no button has a size or there are no tabs.
        if (tabWidth == 0)
            tabWidth = DisplayScaler.scaleValue(80);
        if (tabHeight == 0)
            tabHeight = DisplayScaler.scaleValue(140);

        // Border is at least one pixel even if scaleValue returns 0.
        int borderWidth = DisplayScaler.scaleValue(2);
        if (borderWidth == 0)
            borderWidth = 1;

        // the content area defined by the tabs
        if (Position.top.equals(position)) {
            // For top and bottom strips the cells take tabWidth plus two margins from the height;
            // for left and right strips they take tabHeight plus two margins from the width, and
            // the other axis loses 6.
            stripWidth = getHeight() - tabWidth - margin * 2;
            stripHeight = getWidth() - 6;
        } else if (Position.left.equals(position) || Position.right.equals(position)) {
            stripWidth = getHeight() - 6;
            stripHeight = getWidth() - tabHeight - margin * 2;
        } else if (Position.bottom.equals(position)) {
            stripWidth = getHeight() - tabWidth - margin * 2;
            stripHeight = getWidth() - 6;
        }

        int left = 0;
        int top = 0;
        ImageButtonWidget item;
        // Each tab becomes a clickable outer cell showing the border colour, with an inner area
        // inset by borderWidth that holds the image and text.
        for (Tab tab : tabs) {
            item = tab.getItem();
            final RelativeLayout tabView = new RelativeLayout(tabStrip.getContext());
            tabView.setClickable(true);
            // The view passed in is tabView itself, which selectTab looks up in tabLayouts to get
            // the tab index.
            tabView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    selectTab(v);
                }
            });

            // The inner area must be the cell's first child: selectTab reads getChildAt(0) to
            // recolour it and find its label.
            RelativeLayout area = new RelativeLayout(tabView.getContext());
            area.setBackgroundResource(R.drawable.roundborder);
            Drawable dd = area.getBackground();
            // Only a GradientDrawable background is recoloured; the initial fill is the widget's
            // bgColor or white, and selectTab repaints it later.
            if (dd instanceof GradientDrawable) {
                if (getBgColor() != null)
                    ((GradientDrawable) dd).setColor(parseColor(getBgColor()));
                else
                    ((GradientDrawable) dd).setColor(Color.WHITE);
            }

            int width;
            int height;
            RelativeLayout.LayoutParams areaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            areaParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
            area.setLayoutParams(areaParams);
            tabView.addView(area);

            String bitmapFileName;
            RelativeLayout.LayoutParams bitmapLayout = null;
            RelativeLayout.LayoutParams textLayout = null;
            ImageView bitmapView;
            // "NONE" marks a text-only cell, as createDefaultTab sets; any other value picks a
            // layout by the button's bitmap position. For "background" neither layout is created,
            // so the text check further down adds no label.
            if (!"NONE".equals(item.getBitmap())) {
                width = item.getImageWidth();
                height = item.getImageHeight();

                // Image centred horizontally 10 units from the top, text placed below it at image
                // height plus padding plus 10; a zero width makes the image a square one third of
                // the widget height. With height 40 and padding 5 the text starts 55 units down.
                if ("top".equals(item.getBitmapPosition())) {
                    if (width == 0)
                        width = height = (getHeight() / 3);

                    bitmapLayout = new RelativeLayout.LayoutParams(scaleY(height), scaleX(width));
                    bitmapLayout.setMargins(0, scaleX(10), 0, 0);
                    bitmapLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textLayout.setMargins(0, scaleX(height + item.getImagePadding() + 10), 0, 0);
                    textLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else if ("bottom".equals(item.getBitmapPosition())) {
                    // Text on top and image below it: the text height is measured with the default
                    // typeface at 1.5 times the text size as bottom minus top plus leading from
                    // the font metrics, and the image starts that height plus padding plus 10
                    // down.
                    if (width == 0)
                        width = height = (getHeight() / 3);

                    Paint p = new Paint();
                    p.setTextSize(item.getTextSize() * 1.5f);
                    Typeface typeFace = Typeface.DEFAULT;
                    p.setTypeface(typeFace);
                    Paint.FontMetrics fm = p.getFontMetrics();
                    int textHeight = (int) (fm.bottom - fm.top + fm.leading);

                    bitmapLayout = new RelativeLayout.LayoutParams(scaleY(height), scaleX(width));
                    bitmapLayout.setMargins(0, scaleX(textHeight + item.getImagePadding() + 10), 0, 0);
                    bitmapLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textLayout.setMargins(0, scaleX(10), 0, 0);
                    textLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else if ("right".equals(item.getBitmapPosition())) {
                    // A missing image size gives a square 10 smaller than the button's shorter
                    // side. The offset centres the image in the cell height: tabWidth 62 and image
                    // 40 give 11, used as both the top and right margins.
                    if (width == 0 || height == 0)
                        width = height = Math.min(item.getWidth(), item.getHeight()) - 10;

                    bitmapLayout = new RelativeLayout.LayoutParams(scaleY(height), scaleX(width));
                    int offset = (tabWidth - height) / 2;
                    bitmapLayout.setMargins(0, scaleX(offset), scaleX(offset), 0);
                    bitmapLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textLayout.setMargins(DisplayScaler.scaleValue(10), 0, 0, 0);
                    textLayout.addRule(RelativeLayout.CENTER_VERTICAL);

                } else if ("background".equals(item.getBitmapPosition())) {
                    // nothing
                } else {
                    // Any other position puts the image at the left, offset the same way, with the
                    // label starting after the image width plus padding and centred vertically.
                    if (width == 0 || height == 0)
                        width = height = Math.min(item.getWidth(), item.getHeight()) - 10;

                    bitmapLayout = new RelativeLayout.LayoutParams(scaleY(height), scaleX(width));
                    int offset = (tabWidth - height) / 2;
                    bitmapLayout.setMargins(scaleY(offset), scaleX(offset), 0, 0);
                    textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textLayout.setMargins(scaleY(offset + width + item.getImagePadding()), 0, 0, 0);
                    textLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                }

                // The image is added only when the path resolves and the file exists, otherwise
                // the cell shows only text; ImageCache resizes it to the widget's scaled width and
                // height, and it takes the layout chosen above.
                bitmapFileName = IRControlApplication.resolveFilePath(item.getBitmap());
                if ((bitmapFileName != null)) {
                    bitmapFileName = IRControlApplication.resolveFilePath(item.getBitmap());
                    File bitmapFile = new File(bitmapFileName);
                    if (bitmapFile.exists()) {
                        final Bitmap bitmap = ImageCache.resizeBitmapFile(bitmapFile.getAbsolutePath(), scaleY(getWidth()), scaleX(getHeight()), true);
                        bitmapView = new ImageView(area.getContext());
                        bitmapView.setLayoutParams(bitmapLayout);
                        bitmapView.setImageBitmap(bitmap);
                        area.addView(bitmapView);
                    }
                }
            } else {
                // Text-only cell: the label sits 10 units from the left edge, centred vertically.
                textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(DisplayScaler.scaleValue(10), 0, 0, 0);
                textLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            // A label is added only with non-empty text and a layout. Its size is the scaled text
            // size in pixels and its colour is the button's colour string or black;
            // setTransformationMethod(null) shows the text as written.
            if (!StringUtils.isEmpty(item.getText()) && textLayout != null) {
                TextView textView = new TextView(area.getContext());
                textView.setTransformationMethod(null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(item.getTextSize()));
                textView.setText(item.getText());
                String colorString = item.getColorString();
                textView.setTextColor(colorString != null ? NamedColors.parseColor(colorString) : Color.BLACK);
                textView.setLayoutParams(textLayout);
                area.addView(textView);
            }


            getColorString();


            // The outer cell takes the widget colour, default #444444; since the inner area is
            // inset by borderWidth, this shows as a border ring.
            tabView.setBackgroundResource(R.drawable.roundborder);
            Drawable d = tabView.getBackground();
            if (d instanceof GradientDrawable) {
                if (getColor() != null)
                    ((GradientDrawable) d).setColor(parseColor(getColor()));
                else
                    ((GradientDrawable) d).setColor(parseColor("#444444"));
            }

            tabLayouts.add(tabView);
            // Each cell is tabHeight by tabWidth scaled, plus borderWidth, but the running offset
            // advances without borderWidth, so neighbours overlap by one border and share an edge.
            // On a top strip with a scaled cell width of 142, cells start at x = 0, 142 and 284.
            RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(scaleY(tabHeight) + borderWidth, scaleX(tabWidth) + borderWidth);
            itemParams.setMargins(left, top, 0, 0);
            if (Position.top.equals(position)) {
                left += scaleY(tabHeight);
            } else if (Position.left.equals(position)) {
                top += scaleX(tabWidth);
            } else if (Position.right.equals(position)) {
                top += scaleX(tabWidth);
                itemParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else if (Position.bottom.equals(position)) {
                left += scaleY(tabHeight);
                itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            tabView.setLayoutParams(itemParams);
            tabStrip.addView(tabView);
        }

        // stripPanel fills the rest of the tab side after the last cell, because its margins carry
        // the running left and top offsets: after three 142-wide cells on a top strip it starts at
        // x = 426.
        RelativeLayout.LayoutParams stripParams = null;

        RelativeLayout stripPanel = new RelativeLayout(tabStrip.getContext());
        stripPanel.setBackgroundResource(R.drawable.roundborder);
        Drawable drawable = stripPanel.getBackground();
        if (drawable instanceof GradientDrawable) {
            if (getColor() != null)
                ((GradientDrawable) drawable).setColor(parseColor(getColor()));
            else
                ((GradientDrawable) drawable).setColor(parseColor("#444444"));
        }
        if (Position.top.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(tabWidth) + borderWidth);
        } else if (Position.left.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(tabHeight) + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else if (Position.right.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(tabHeight) + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (Position.bottom.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        stripParams.setMargins(left, top, 0, 0);
        stripPanel.setLayoutParams(stripParams);
        tabStrip.addView(stripPanel);

        // Inner fill of that panel, inset by borderWidth and painted with bgColor shaded by 35,
        // the same shade unselected cells get; white becomes (220,220,220).
        RelativeLayout lined = new RelativeLayout(tabStrip.getContext());
        RelativeLayout.LayoutParams linedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linedParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
        lined.setLayoutParams(linedParams);
        lined.setBackgroundResource(R.drawable.roundborder);
        drawable = lined.getBackground();
        if (drawable instanceof GradientDrawable) {
            if (getBgColor() != null)
                ((GradientDrawable) drawable).setColor(shadeColor(parseColor(getBgColor()), 35));
            else
                ((GradientDrawable) drawable).setColor(shadeColor(Color.WHITE, 35));
        }
        stripPanel.addView(lined);


        // Border-coloured frame for the page area; its edge toward the tabs starts margin*2 plus
        // borderWidth before the cells end, so it overlaps the cell edge.
        RelativeLayout panel = new RelativeLayout(tabStrip.getContext());
        if (Position.top.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(getHeight() - tabWidth) + margin * 2 + borderWidth);
            stripParams.setMargins(0, scaleX(tabWidth) - margin * 2 - borderWidth, 0, 0);
        } else if (Position.left.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(getWidth() - tabHeight) + margin * 2 + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.setMargins(scaleY(tabHeight) - margin * 2 - borderWidth, 0, 0, 0);
        } else if (Position.right.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(getWidth() - tabHeight) + margin * 2 + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.setMargins(0, 0, scaleY(tabHeight) - margin * 2 - borderWidth + borderWidth, 0);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (Position.bottom.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(getHeight() - tabWidth) + margin * 2 + borderWidth);
            stripParams.setMargins(0, 0, 0, scaleX(tabWidth) - margin * 2 - borderWidth);
        }

        panel.setLayoutParams(stripParams);
        panel.setBackgroundResource(R.drawable.roundborder);
        drawable = panel.getBackground();
        if (drawable instanceof GradientDrawable) {
            if (getColor() != null)
                ((GradientDrawable) drawable).setColor(parseColor(getColor()));
            else
                ((GradientDrawable) drawable).setColor(parseColor("#444444"));
        }
        tabStrip.addView(panel);

        // Child order sets drawing order: the cells and then stripPanel move above the frame where
        // they overlap, while pageContainer and the corner squares, added afterwards, draw above
        // all of them.
        for (RelativeLayout tabLayout : tabLayouts) {
            tabStrip.bringChildToFront(tabLayout);
        }
        tabStrip.bringChildToFront(stripPanel);

        // pageContainer uses the frame's bounds inset by borderWidth on each side, so the frame
        // shows as a border around it; it gets bgColor or white and receives the page layouts from
        // addTabPage.
        pageContainer = new RelativeLayout(tabStrip.getContext());

        if (Position.top.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(getHeight() - tabWidth) + margin * 2 + borderWidth);
            stripParams.setMargins(0 + borderWidth, scaleX(tabWidth) - margin * 2 - borderWidth + borderWidth, borderWidth, borderWidth);
        } else if (Position.left.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(getWidth() - tabHeight) + margin * 2 + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.setMargins(scaleY(tabHeight) - margin * 2 - borderWidth + borderWidth, borderWidth, borderWidth, borderWidth);
        } else if (Position.right.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(scaleY(getWidth() - tabHeight) + margin * 2 + borderWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            stripParams.setMargins(borderWidth, borderWidth, scaleY(tabHeight) - margin * 2 - borderWidth + borderWidth, borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (Position.bottom.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(getHeight() - tabWidth) + margin * 2 + borderWidth);
            stripParams.setMargins(borderWidth, borderWidth, borderWidth, scaleX(tabWidth) - margin * 2 - borderWidth + borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        pageContainer.setLayoutParams(stripParams);

        pageContainer.setBackgroundResource(R.drawable.roundborder);
        drawable = pageContainer.getBackground();
        if (drawable instanceof GradientDrawable) {
            if (getBgColor() != null)
                ((GradientDrawable) drawable).setColor(parseColor(getBgColor()));
            else
                ((GradientDrawable) drawable).setColor(Color.WHITE);
        }
        tabStrip.addView(pageContainer);

        // small filler rectangles
        lined = new RelativeLayout(tabStrip.getContext());
        // First square, 2*margin plus borderWidth on a side, in page colour at the start of the
        // edge where the page area meets the tab side (left end for top and bottom strips, top end
        // for left and right strips).
        if (Position.top.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(0 + borderWidth, scaleX(tabWidth) - margin * 2 - borderWidth + borderWidth, 0, 0);
        } else if (Position.left.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(scaleY(tabHeight) - margin * 2 - borderWidth + borderWidth, 0 + borderWidth, 0, 0);
        } else if (Position.right.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(0, 0 + borderWidth, scaleY(tabHeight) - margin * 2 - borderWidth + borderWidth, 0);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (Position.bottom.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(borderWidth, 0, 0, scaleX(tabWidth) - margin * 2 - borderWidth + borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        lined.setLayoutParams(stripParams);
        if (getBgColor() != null)
            lined.setBackgroundColor(parseColor(getBgColor()));
        else
            lined.setBackgroundColor(Color.WHITE);
        tabStrip.addView(lined);

        // Second square, at the opposite end of that edge: the right end for top and bottom
        // strips, the bottom end for left and right ones.
        lined = new RelativeLayout(tabStrip.getContext());
        if (Position.top.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(0, scaleX(tabWidth) - 2 * margin - borderWidth + borderWidth, borderWidth, 0);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (Position.left.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(scaleY(tabHeight) - 2 * margin - borderWidth + borderWidth, 0, 0, borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (Position.right.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(0, 0, scaleY(tabHeight) - 2 * margin - borderWidth + borderWidth, borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (Position.bottom.equals(position)) {
            stripParams = new RelativeLayout.LayoutParams(margin * 2 + borderWidth, margin * 2 + borderWidth);
            stripParams.setMargins(0, 0, borderWidth, scaleX(tabWidth) - 2 * margin - borderWidth + borderWidth);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        lined.setLayoutParams(stripParams);
        if (getBgColor() != null)
            lined.setBackgroundColor(parseColor(getBgColor()));
        else
            lined.setBackgroundColor(Color.WHITE);
        tabStrip.addView(lined);

        // The first tab is selected unless the inherited layoutSuppressed flag is set; that builds
        // its page with addWidgets false. With preload, every other page is built now with
        // addWidgets true and stays hidden until chosen.
        if (tabLayouts.size() > 0 && !layoutSuppressed) {
            selectTab(tabLayouts.get(0));
            if (preload) {
                for (int i = 1; i < tabLayouts.size(); i++) {
                    addTabPage(i, true);
                }
            }
        }

    }

    /**
     * Finds the clicked cell's tab index and does nothing if it is already selected. Every cell is
     * then recoloured: the chosen one gets bgColor (or white) and the text colour, the rest have
     * the fill shaded by 35 and the text by 70. The text colour for every cell comes from the
     * selected tab's button, or black; black text on white gives unselected cells a (220,220,220)
     * fill and (70,70,70) text.
     */
    private void selectTab(View newTab) {
        RelativeLayout oldTab = null;
        // The old page is read before selectedIndex changes so it can be hidden after the new one
        // is shown.
        if (selectedIndex >= 0)
            oldTab = tabViews[selectedIndex];
        int index = tabLayouts.indexOf(newTab);
        if (index == selectedIndex)
            return;
        selectedIndex = index;

        RelativeLayout tabLayout;
        Iterator<RelativeLayout> it = tabLayouts.iterator();
        while (it.hasNext()) {
            tabLayout = it.next();
            // Relies on buildTabs adding the inner area first, with the image and label as its
            // children.
            RelativeLayout internal = (RelativeLayout) tabLayout.getChildAt(0);
            TextView label = null;
            ImageView image = null;
            for (int i = 0; i < internal.getChildCount(); i++) {
                if (internal.getChildAt(i) instanceof TextView)
                    label = (TextView) internal.getChildAt(i);
                if (internal.getChildAt(i) instanceof ImageView)
                    image = (ImageView) internal.getChildAt(i);
            }

            ImageButtonWidget item = tabs.get(selectedIndex).getItem();
            String tabColorString = getBgColor();
            int tabColor;
            if (!StringUtils.isEmpty(tabColorString))
                tabColor = parseColor(tabColorString);
            else
                tabColor = Color.WHITE;

            String textColorString = item.getColorString();
            int textColor;
            if (!StringUtils.isEmpty(textColorString))
                textColor = parseColor(textColorString);
            else
                textColor = Color.BLACK;

            if (!tabLayout.equals(newTab)) {
                tabColor = shadeColor(tabColor, 35);
                textColor = shadeColor(textColor, 70);
            }

            Drawable d = internal.getBackground();
            if (d instanceof GradientDrawable) {
                ((GradientDrawable) d).setColor(tabColor);
            }
            if (label != null)
                label.setTextColor(textColor);
        }

        // A page not yet built by preload or an earlier selection is created here; the new page is
        // shown before the old one is hidden.
        RelativeLayout newTabPage = tabViews[selectedIndex];
        if (newTabPage == null) {
            addTabPage(selectedIndex, false);
            newTabPage = tabViews[selectedIndex];
        }
        newTabPage.setVisibility(View.VISIBLE);
        if (oldTab != null)
            oldTab.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes a <TabControl> element with optional style and id attributes, wrapping the toXml
     * body, actions and events one indentation level deeper; lines end with "\n\r" like the rest
     * of the serializer.
     */
    @Override
    public String resolveText(String indentation) {
        String text = indentation + "<TabControl";
        if (getStyle() != null && getStyle().length() > 0)
            text += " style=\"" + getStyle() + "\"";
        if (getElementId() != null && getElementId().length() > 0)
            text += " id=\"" + getElementId() + "\"";
        text += ">\n\r";
        text += toXml(indentation + "\t");
        text += serializeActions(indentation + "\t");
        text += serializeEvents(indentation + "\t");
        text += indentation + "</TabControl>\n\r";
        return text;
    }

    /**
     * Releases inherited state, empties both lists, disposes every page widget and drops the page
     * arrays; the Tab buttons are not disposed here.
     */
    @Override
    public void dispose() {
        super.dispose();
        tabs.clear();
        tabLayouts.clear();
        if (tabPages != null) {
            for (ViewLinkWidget tabPage : tabPages) {
                if (tabPage != null)
                    tabPage.dispose();
            }
        }
        tabPages = null;
        tabViews = null;
    }

    /**
     * Forwards the event to the superclass and then to each page widget, so views shown inside
     * pages receive it too.
     */
    @Override
    public void onEvent(Event evt) {
        super.onEvent(evt);
        for (ViewLinkWidget tabPage : tabPages) {
            if (tabPage != null)
                tabPage.onEvent(evt);
        }
    }

    /**
     * Key and value are read now, but the changes run later in a UI-thread task. That task locks
     * the same monitor as this synchronized method so the two never interleave, and it re-checks
     * isDisposed because the widget may be disposed before the task runs.
     */
    @Override
    protected synchronized void applyAttribute(EventHandler.Attribute attr) {
        final String key = attr.getId();
        final String value = attr.getValue();

        ThreadPool.executeOnUiThread(new TaskBase() {

            @Override
            public void execute() {
                synchronized (TabControl.this) {
                    if (isDisposed())
                        return;
                    boolean refresh = false;

                    // Acts only when the value changes the current state, and only then requests
                    // an update; "true" and "false" are the only values recognised.
                    if ("visible".equals(key)) {
                        if ("true".equals(value) && !isVisible()) {
                            setVisible(true);
                            refresh = true;
                        }
                        if ("false".equals(value) && isVisible()) {
                            setVisible(false);
                            refresh = true;
                        }
                    }
                    // Zero-based index; values not below the number of built cells are ignored, so
                    // with three tabs "3" does nothing, and picking the selected tab again is a
                    // no-op inside selectTab.
                    if ("selectedtab".equals(key) && StringUtils.isInteger(value)) {
                        int value2 = Integer.parseInt(value);
                        if (value2 < tabLayouts.size()) {
                            View newTab = tabLayouts.get(value2);
                            selectTab(newTab);
                        }
                    }

                    if (refresh)
                        requestUpdate();
                }
            }

        });

        // The inherited handling runs once the task has been handed to ThreadPool.
        super.applyAttribute(attr);
    }

    /**
     * Takes position, preload, copied tabs and copied page widgets from another TabControl, plus
     * an empty tabViews sized to the new tabs, so every page is built again after attach. Any
     * other widget type contributes only inherited state, and cell layouts are never copied
     * because buildTabs creates them.
     */
    @Override
    public void copyFrom(AbstractWidget w) {
        super.copyFrom(w);
        if (!(w instanceof TabControl))
            return;
        TabControl other = (TabControl) w;
        this.position = other.position;
        this.preload = other.preload;
        ArrayList<Tab> tabs2 = new ArrayList<Tab>();
        for (Tab t : other.tabs) {
            tabs2.add(t.copy());
        }
        setTabs(tabs2.toArray(new Tab[tabs2.size()]));

        ArrayList<ViewLinkWidget> list = new ArrayList<ViewLinkWidget>();
        for (ViewLinkWidget vlw : other.tabPages) {
            list.add((ViewLinkWidget) vlw.copyWidget());
        }
        tabPages = list.toArray(new ViewLinkWidget[list.size()]);
        tabViews = new RelativeLayout[tabs.size()];
    }

    /**
     * Attaches the inherited part, builds the layout into the given parent (a non-null parent
     * means a new tabStrip), then registers each page widget with the task.
     */
    @Override
    public void attach(DisplayScaler w, ProgressTask task, RelativeLayout parentLayout) {
        super.attach(w, task, parentLayout);

        this.parentLayout = parentLayout;
        buildTabs(parentLayout);
        if (tabPages != null) {
            for (ViewLinkWidget tabPage : tabPages)
                task.addWidget(tabPage);
        }
    }

    public void setPosition(Position value) {
        position = value;
    }

    /**
     * Only the list changes: tabPages keeps its length, and tabViews is resized only by copyFrom
     * and refresh.
     */
    public void setTabs(Tab[] value) {
        tabs.clear();
        tabs.addAll(Arrays.asList(value));
    }

    /**
     * Puts a ShiftLayout placeholder into the parent without building any tabs; refresh later
     * removes it and builds the real layout in the same parent.
     */
    public void createView(DisplayScaler widgetContainer, ProgressTask tasker, RelativeLayout parentView) {
        this.parentLayout = parentView;
        contentView = new ShiftLayout(this, parentView.getContext());
        applyLayout(contentView);
        parentView.addView(contentView);
    }

    /**
     * Adds orientation as the enum constant name (the form the constructor's valueOf reads back),
     * the preload flag and one <tab> per tab holding its view name and its button serialised
     * through resolveText.
     */
    @Override
    public String toXml(String indentation) {
        String s = super.toXml(indentation);
        s += indentation + "<orientation>" + position + "</orientation>\n\r";
        s += indentation + "<preload>" + (preload ? "true" : "false") + "</preload>" + "\n\r";
        for (Tab tab : tabs) {
            s += indentation + "<tab>\n\r";
            s += indentation + "\t<view>" + tab.getViewName() + "</view>\n\r";
            s += tab.getItem().resolveText(indentation + "\t") + "\n\r";
            s += indentation + "</tab>\n\r";
        }
        return s;
    }

    /**
     * The tab layout is hidden with INVISIBLE, so it keeps its space in the parent.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (tabStrip != null)
            tabStrip.setVisibility(b ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String getName() {
        return "TabControl";
    }

    @Override
    public String getTag() {
        return "Tab Control";
    }

    public void setPreload(boolean b) {
        preload = b;
    }

    /**
     * If the layout was built, tabStrip is emptied and rebuilt in place; if only the createView
     * placeholder exists, it is removed and a new strip is built in parentLayout; with neither,
     * nothing happens. Page layouts are forgotten and selectedIndex reset so the first tab is
     * selected again and its page rebuilt.
     */
    @Override
    public void refresh() {
        RelativeLayout superParent = null;
        if (tabStrip != null) {
            tabStrip.removeAllViews();
        } else if (contentView != null) {
            parentLayout.removeView(contentView);
            superParent = parentLayout;
        } else
            return;

        tabLayouts.clear();
        tabViews = new RelativeLayout[tabs.size()];
        selectedIndex = -1;
        buildTabs(superParent);
    }

    /**
     * The new control is filled through copyFrom, so it gets its own Tab objects rather than
     * sharing this control's list.
     */
    @Override
    public AbstractWidget copy() {
        TabControl copy = new TabControl();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Advertises the two keys applyAttribute handles, on top of the inherited specs.
     */
    @Override
    public WidgetProperty[] getAttributeSpecs() {
        ArrayList<WidgetProperty> specs = new ArrayList<WidgetProperty>();
        specs.addAll(Arrays.asList(super.getAttributeSpecs()));
        specs.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
        specs.add(new WidgetProperty("selectedtab", WidgetProperty.PropertyType.Int));
        return specs.toArray(new WidgetProperty[specs.size()]);
    }

    /**
     * Text-only tab (bitmap "NONE") sized 160 by 60 scaled, with text size 18 and no view name
     * set.
     */
    public Tab createDefaultTab() {
        Tab tab = new Tab();
        tab.getItem().setBitmap("NONE");
        tab.getItem().setWidth(DisplayScaler.scaleValue(160));
        tab.getItem().setHeight(DisplayScaler.scaleValue(60));
        tab.getItem().setTextSize(18);
        return tab;
    }

    public boolean isPreload() {
        return preload;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Returns a new array each call, but the Tab objects are shared, so changing a Tab affects
     * this control while reordering the array does not.
     */
    public Tab[] getTabs() {
        return tabs.toArray(new Tab[tabs.size()]);
    }

}
