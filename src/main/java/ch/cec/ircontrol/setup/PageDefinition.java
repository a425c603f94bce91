/*
 * Holds one page definition: its name, file, type string, enabled flag, notification id, base size
 * and a list of WidgetPage sections keyed by PageType. Sections are built lazily. While the list
 * is empty, getPage and addPage call init, which runs initViews to pick sections for the type and
 * fill them through XmlLayoutBuilder instances. The definition can also be built empty, from XML
 * attributes, or from existing widget pages for a tab. toXml writes the page back out, and commit
 * notifies a listener and sets a committed flag that clearCommitted resets.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Acts as its own PageFactory: init passes this object to initViews, so createView builds layout
 * builders from the shared SetupDataManager.
 */
public class PageDefinition implements PageFactory {
	/**
	 * Callback that commit fires before it sets the committed flag.
	 */
	public static interface PageListener {
		public void onChanged();
	}

	/**
	 * An empty list means the sections have not been loaded yet, and several methods call init for
	 * that reason. getPage returns the first section of a type, so a second section of the same
	 * type would be hidden.
	 */
	private ArrayList<WidgetPage> pages = new ArrayList<WidgetPage>();
	private XmlLayoutBuilder pageView;
	private boolean enabled;
	private CompositeScreen source;
	private String fileName;
	private String name;
	private String type;
	private int notiId;
	/**
	 * Null means not yet known, so isIpacPage reads it from the page view on first use.
	 */
	private Boolean ipacPage = null;
	private PageListener listener;
	private boolean committed;
	/**
	 * Size the layout was designed for. The XML constructor defaults each side to the current
	 * screen size, and computeScale derives a percentage from the two sides.
	 */
	private int basePageWidth;
	private int basePageHeight;

	/**
	 * Starts with empty header and page sections and a layout builder with no file, so getPage
	 * never triggers loading on this instance.
	 */
	public PageDefinition() {
		this.pages.add(new WidgetPage(this, PageType.HEADER));
		this.pages.add(new WidgetPage(this, PageType.PAGE));
		pageView = new XmlLayoutBuilder(SetupDataManager.getInstance(), null);
	}

	/**
	 * Leaves the section list empty, so the first getPage, addPage or init call loads the
	 * sections.
	 */
	public PageDefinition(CompositeScreen source) {
		this.source = source;
		pageView = new XmlLayoutBuilder(SetupDataManager.getInstance(), null);
	}

	/**
	 * Copies the control page's widgets and background into a PAGE section, and the context page's
	 * widgets into a CONTEXT section when one is given. No layout builder is created here, so
	 * pageView stays null.
	 */
	public PageDefinition(WidgetPage controlPage, String scriptId, WidgetPage contextPage) {
		AbstractWidget[] widgets = controlPage.getWidgets();

		WidgetPage widgetPage = new WidgetPage(this, PageType.PAGE);
		widgetPage.addWidgets(widgets);
		widgetPage.setBackground(controlPage.getBackground());
		pages.add(widgetPage);

		if (contextPage != null) {
			widgetPage = new WidgetPage(this, PageType.CONTEXT);
			widgetPage.addWidgets(contextPage.getWidgets());

			pages.add(widgetPage);
		}

		// For example, "remote.xml" with SUBPAGE2 gives "remote.tab_2.xml".
		fileName = tabFileName(scriptId, controlPage.getType());
	}

	/**
	 * Reads only attributes; the section list stays empty until something triggers init.
	 */
	public PageDefinition(Node xml) {
		name = XmlUtils.getAttribute(xml, "name");
		fileName = XmlUtils.getAttribute(xml, "file");

		type = XmlUtils.getAttribute(xml, "type");
		// A missing type becomes Normal's label "Page", not the enum name "Normal". initViews
		// still loads it as a normal page because it is none of Widget, Notification or View.
		if (type == null || type.length() == 0) {
			type = PageType2.Normal.toString();
		}

		// Without these attributes enabled stays false and notiId stays 0; the -1 is only the
		// fallback given to getIntAttribute.
		if (XmlUtils.hasAttribute(xml, "enabled", Boolean.class)) {
			enabled = XmlUtils.getBooleanAttribute(xml, "enabled");
		}

		if (XmlUtils.hasAttribute(xml, "notiId", Integer.class)) {
			notiId = XmlUtils.getIntAttribute(xml, "notiId", -1);
		}

		basePageWidth = XmlUtils.getIntAttribute(xml, "basePageWidth", DisplayScaler.getScreenWidth());
		basePageHeight = XmlUtils.getIntAttribute(xml, "basePageHeight", DisplayScaler.getScreenHeight());
	}

	/**
	 * Wraps one section's widget description in a named tag holding an inner Items element,
	 * indenting each line with tab and ending it with "\n\r". An absent section yields an empty
	 * string.
	 */
	private String sectionXml(PageType type, String tab) {
		String result = "";
		WidgetPage page = getPage(type);
		if (page != null) {
			String tagName = "";

			if (PageType.HEADER.equals(type)) {
				tagName = "Header";
			}

			if (PageType.CONTEXT.equals(type)) {
				tagName = "Context";
			}

			if (PageType.BIGNOTIFICATION.equals(type)) {
				tagName = "BigNotification";
			}

			result = tab + "<" + tagName + ">\n\r";
			result += tab + "\t<Items>\n\r";
			result += page.describe(tab + "\t\t");
			result += tab + "\t</Items>\n\r";
			result += tab + "</" + tagName + ">\n\r";
		}
		return result;
	}

	/**
	 * If no sections exist, loads them first, then returns the first section of the requested
	 * type, or null. init swallows exceptions, so a failed load leaves the list empty and the
	 * result null.
	 */
	public WidgetPage getPage(PageType type) {
		if (pages.size() == 0) {
			init();
		}

		for (WidgetPage page : pages) {
			if (page.getType().equals(type)) {
				return page;
			}
		}
		return null;
	}

	public XmlLayoutBuilder createView(String file) {
		return new XmlLayoutBuilder(SetupDataManager.getInstance(), file);
	}

	/**
	 * Removes a trailing ".xml", appends ".tab_" plus 1, 2 or 3 for SUBPAGE1 to SUBPAGE3 and
	 * nothing for other types, then adds ".xml" back. So "main.xml" with SUBPAGE1 gives
	 * "main.tab_1.xml", and with PAGE gives "main.tab_.xml".
	 */
	public String tabFileName(String scriptId, PageType tab) {
		if (scriptId.endsWith(".xml")) {
			scriptId = scriptId.substring(0, scriptId.length() - 4);
		}

		scriptId = scriptId + ".tab_";

		if (tab.equals(PageType.SUBPAGE1)) {
			scriptId += "1";
		}

		else if (tab.equals(PageType.SUBPAGE2)) {
			scriptId += "2";
		}

		else if (tab.equals(PageType.SUBPAGE3)) {
			scriptId += "3";
		}

		return scriptId + ".xml";
	}

	public void markIpacPage() {
		ipacPage = true;
	}

	/**
	 * Stores the width and reconfigures the view's base size with the current height. The default
	 * scale compares the longer display side with 1280 pixels using integer math: a 1920x1080
	 * display gives 1920*100/1280 = 150.
	 */
	public void setBasePageWidth(int width) {
		this.basePageWidth = width;

		DisplayMetrics dm = IRControlApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		int maxSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

		int defaultScale = maxSide * 100 / 1280;

		if (getPageView() != null) {
			getPageView().getBaseSize().configure(width, basePageHeight, defaultScale);
		}
	}

	/**
	 * init loads only when the list is empty, so here it makes sure the sections exist before one
	 * is removed together with the builder fragment of the same type.
	 */
	public void removePage(WidgetPage page) {
		init();

		pages.remove(page);
		pageView.removeFragment(page.getType());
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs only while the section list is empty, and discards any current layout builder before
	 * building new ones. Before each build or buildFragment call, the listener is switched to the
	 * section that call belongs to. A type that matches none of the later branches takes the first
	 * branch, and so does null.
	 */
	public void initViews(PageFactory factory) {
		Context context = IRControlApplication.getInstance().getApplicationContext();

		if (pages.size() == 0) {
			XmlLayoutBuilder builder;

			if (pageView != null) {
				pageView.destroy();
				pageView = null;
			}

			// every type other than Widget, Notification and View is loaded as a normal page
			if (!PageType2.Widget.name().equals(type) && !PageType2.Notification.name().equals(type) && !PageType2.View.name().equals(type)) {
				this.pages.add(new WidgetPage(this, PageType.HEADER));
				this.pages.add(new WidgetPage(this, PageType.PAGE));

				RelativeLayout pane = new RelativeLayout(context);

				// The main file's page is built first, then its header fragment, both into the
				// same pane.
				pageView = factory.createView(getFileName());
				pageView.setListener(getPage(PageType.PAGE));
				pageView.build(null, pane);

				pageView.setListener(getPage(PageType.HEADER));
				pageView.buildFragment(PageType.HEADER, pane);

				pageView.loadTabs();

				if (pageView.hasFragment(PageType.CONTEXT)) {
					pages.add(new WidgetPage(this, PageType.CONTEXT));
					pageView.setListener(getPage(PageType.CONTEXT));
					pageView.buildFragment(PageType.CONTEXT, pane);
				}

				// At most three tab files are used. Each one gets its own builder and SUBPAGEn
				// section, plus a CONTEXTn section when that tab file has a context fragment and
				// the subpage's first widget is not special.
				String[] tabs = pageView.getTabFiles();
				if (tabs.length > 0) {
					WidgetPage subPage = new WidgetPage(this, PageType.SUBPAGE1);
					pages.add(subPage);

					builder = factory.createView(tabs[0]);
					builder.setListener(subPage);
					builder.build(null, pane);

					if (builder.hasFragment(PageType.CONTEXT) && !subPage.isFirstWidgetSpecial()) {
						pages.add(new WidgetPage(this, PageType.CONTEXT1));
						builder.setListener(getPage(PageType.CONTEXT1));
						pageView.buildFragment(PageType.CONTEXT, pane);
					}
				}
				if (tabs.length > 1) {
					WidgetPage subPage = new WidgetPage(this, PageType.SUBPAGE2);
					pages.add(subPage);

					builder = factory.createView(tabs[1]);
					builder.setListener(subPage);
					builder.build(null, pane);

					if (builder.hasFragment(PageType.CONTEXT) && !subPage.isFirstWidgetSpecial()) {
						pages.add(new WidgetPage(this, PageType.CONTEXT2));
						builder.setListener(getPage(PageType.CONTEXT2));
						pageView.buildFragment(PageType.CONTEXT, pane);
					}
				}
				if (tabs.length > 2) {
					WidgetPage subPage = new WidgetPage(this, PageType.SUBPAGE3);
					pages.add(subPage);

					builder = factory.createView(tabs[2]);
					builder.setListener(subPage);
					builder.build(null, pane);

					if (builder.hasFragment(PageType.CONTEXT) && !subPage.isFirstWidgetSpecial()) {
						pages.add(new WidgetPage(this, PageType.CONTEXT3));
						builder.setListener(getPage(PageType.CONTEXT3));
						builder.buildFragment(PageType.CONTEXT, pane);
					}
				}

				// A page with at least one tab becomes "Multi" only when its type is the enum name
				// "Normal"; a type stored as the label "Page" keeps its value.
				if (tabs.length > 0) {
					if (PageType2.Normal.name().equals(type)) {
						type = "Multi";
					}
				}
			} else if (PageType2.Widget.name().equals(type)) {
				this.pages.add(new WidgetPage(this, PageType.WIDGET));

				RelativeLayout pane = new RelativeLayout(context);

				pageView = factory.createView(getFileName());
				pageView.setListener(getPage(PageType.WIDGET));
				pageView.build(null, pane);

			}

			else if (PageType2.Notification.name().equals(type)) {
				this.pages.add(new WidgetPage(this, PageType.NOTIFICATION));

				RelativeLayout pane = new RelativeLayout(context);

				pageView = factory.createView(getFileName());
				pageView.setListener(getPage(PageType.NOTIFICATION));
				pageView.build(null, pane);

				if (pageView.hasFragment(PageType.BIGNOTIFICATION)) {
					this.pages.add(new WidgetPage(this, PageType.BIGNOTIFICATION));
					pageView.setListener(getPage(PageType.BIGNOTIFICATION));
					pageView.buildFragment(PageType.BIGNOTIFICATION, pane);
				}
			}

			else if (PageType2.View.name().equals(type)) {
				this.pages.add(new WidgetPage(this, PageType.VIEW));

				RelativeLayout pane = new RelativeLayout(context);

				pageView = factory.createView(getFileName());
				pageView.setListener(getPage(PageType.VIEW));
				pageView.build(null, pane);
			}

			// Caches the flag from the freshly built view.
			if (pageView != null) {
				ipacPage = pageView.isIpacPage();
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Works like setBasePageWidth. PageEditor.onConfirm sets the height before the width, so the
	 * second configure call sees both new values.
	 */
	public void setBasePageHeight(int height) {
		this.basePageHeight = height;

		DisplayMetrics dm = IRControlApplication.getInstance().getResources().getDisplayMetrics();
		int maxSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

		int defaultScale = maxSide * 100 / 1280;

		if (getPageView() != null) {
			getPageView().getBaseSize().configure(basePageWidth, height, defaultScale);
		}
	}

	/**
	 * Loads sections first if none exist, then appends a new one without checking for an existing
	 * section of that type. Adding SUBPAGE1 marks the page "Multi", and adding BIGNOTIFICATION
	 * copies the new section's height into basePageHeight.
	 */
	public void addPage(PageType pageType) {
		if (pages.size() == 0) {
			init();
		}
		pages.add(new WidgetPage(this, pageType));
		if (pageType.equals(PageType.SUBPAGE1)) {
			type = "Multi";
		}
		if (pageType.equals(PageType.BIGNOTIFICATION)) {
			basePageHeight = getPage(PageType.BIGNOTIFICATION).getHeight();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * With no view, init runs, and a successful initViews sets the flag as a side effect;
	 * otherwise the flag is read from the view. If it is still null afterwards, for example
	 * because loading was skipped or failed, the result is false.
	 */
	public boolean isIpacPage() {
		if (ipacPage == null) {
			if (pageView == null) {
				init();
			} else {
				this.ipacPage = pageView.isIpacPage();
			}
		}

		if (ipacPage == null) {
			return false;
		}

		return ipacPage.booleanValue();
	}

	public int getNotiId() {
		return notiId;
	}

	/**
	 * Adds ".xml" when missing, so "main" and "main.xml" end up stored the same way.
	 */
	public void setFileName(String fileName) {
		if (!fileName.endsWith(".xml")) {
			fileName = fileName + ".xml";
		}

		this.fileName = fileName;
	}

	/**
	 * Any exception is logged as fatal and swallowed, which keeps whatever sections were added
	 * before the failure.
	 */
	public void init() {
		try {
			initViews(this);
		} catch (Exception ex) {
			Log.logFatal("Error while initialize page", LogCategory.CORE, ex);
		}
	}

	/**
	 * Replaces all sections with the empty default set for the type; Normal is matched by both its
	 * name and its label. Other values, such as "Multi", keep the existing sections. Because the
	 * list is left non-empty, a later getPage does not reload from the file.
	 */
	public void setType(String type) {
		this.type = type;

		if (PageType2.Normal.name().equals(type) || PageType2.Normal.toString().equals(type)) {
			pages.clear();
			pages.add(new WidgetPage(this, PageType.HEADER));
			pages.add(new WidgetPage(this, PageType.PAGE));
		}

		else if (PageType2.Widget.name().equals(type)) {
			pages.clear();
			pages.add(new WidgetPage(this, PageType.WIDGET));
		}

		else if (PageType2.Notification.name().equals(type)) {
			pages.clear();
			pages.add(new WidgetPage(this, PageType.NOTIFICATION));

			// notiId is replaced with the view's trigger only while it is not negative.
			if (notiId >= 0) {
				notiId = pageView.getTrigger();
			}
		}

		else if (PageType2.View.name().equals(type)) {
			pages.clear();
			pages.add(new WidgetPage(this, PageType.VIEW));
		}
	}

	/**
	 * After the list is emptied, initViews also destroys the old layout builder before it builds a
	 * new one.
	 */
	public void destroy() {
		for (WidgetPage p : pages) {
			p.clear();
		}
		pages.clear();

		// recreate pages and load all views with tabs
		init();
	}

	/**
	 * Two definitions are equal when their file names match; all other state is ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof PageDefinition) {
			return fileName.equals(((PageDefinition) object).fileName);
		}
		return super.equals(object);
	}

	public XmlLayoutBuilder getPageView() {
		return pageView;
	}

	/**
	 * Returns a new array and does not trigger loading, so it is empty before the sections are
	 * loaded.
	 */
	public WidgetPage[] getPages() {
		return pages.toArray(new WidgetPage[pages.size()]);
	}

	public CompositeScreen getSource() {
		return source;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getType() {
		return type;
	}

	/**
	 * The listener runs before the flag is set, so isCommitted still returns false inside
	 * onChanged.
	 */
	public void commit() {
		if (listener != null) {
			listener.onChanged();
		}

		this.committed = true;
	}

	public void clearCommitted() {
		this.committed = false;
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Writes base size, type and the ipac flag, then the sections for the type. Widget,
	 * Notification and View pages write their section descriptions directly, with the big
	 * notification section ahead of the notification one. Any other type writes header and context
	 * sections, the main page and one Tab entry per existing subpage, named by tabFileName.
	 * isIpacPage and getPage may trigger loading along the way.
	 */
	public String toXml() {
		String pageXml = "<?xml version='1.0' encoding='UTF-8'?>";
		pageXml += "<Items>\n\r";

		pageXml += "\t<basePageWidth>" + Integer.toString(basePageWidth) + "</basePageWidth>\n\r";
		pageXml += "\t<basePageHeight>" + Integer.toString(basePageHeight) + "</basePageHeight>\n\r";
		pageXml += "\t<type>" + type + "</type>\n\r";

		if (isIpacPage()) {
			pageXml += "\t<ipacpage>true</ipacpage>\n\r";
		}

		// Widget page
		if (PageType2.Widget.name().equals(type)) {
			WidgetPage widgetPage = getPage(PageType.WIDGET);
			pageXml += widgetPage.describe("");
		}

		// Notification page and BigNotificqtion page
		else if (PageType2.Notification.name().equals(type)) {
			WidgetPage notificationPage = getPage(PageType.NOTIFICATION);

			if (getPage(PageType.BIGNOTIFICATION) != null) {
				pageXml += sectionXml(PageType.BIGNOTIFICATION, "\t");
			}

			pageXml += notificationPage.describe("");
		}

		else if (PageType2.View.name().equals(type)) {
			WidgetPage controlPage = getPage(PageType.VIEW);
			pageXml += controlPage.describe("");
		}

		else {
			pageXml += sectionXml(PageType.HEADER, "\t");
			pageXml += sectionXml(PageType.CONTEXT, "\t");

			WidgetPage controlPage = getPage(PageType.PAGE);
			pageXml += controlPage.describe("");

			if (getPage(PageType.SUBPAGE1) != null) {
				pageXml += "\t<Tab><file>" + tabFileName(fileName, PageType.SUBPAGE1) + "</file></Tab>";
			}

			if (getPage(PageType.SUBPAGE2) != null) {
				pageXml += "\t<Tab><file>" + tabFileName(fileName, PageType.SUBPAGE2) + "</file></Tab>";
			}

			if (getPage(PageType.SUBPAGE3) != null) {
				pageXml += "\t<Tab><file>" + tabFileName(fileName, PageType.SUBPAGE3) + "</file></Tab>";
			}
		}

		pageXml += "</Items>\n\r";

		return pageXml;
	}

	/**
	 * Percentage that fits the base size into an 800 by 1280 reference: the shorter side is
	 * divided by 800, the longer by 1280, and the smaller result wins. For 1080x1920 that is
	 * min(135, 150) = 135.
	 */
	public int computeScale() {
		int portSpace = Math.min(basePageWidth, basePageHeight) * 100 / 800;
		int landSpace = Math.max(basePageWidth, basePageHeight) * 100 / 1280;

		return Math.min(portSpace, landSpace);
	}

	public int getBasePageWidth() {
		return basePageWidth;
	}

	public int getBasePageHeight() {
		return basePageHeight;
	}

	/**
	 * Afterwards the section list is empty, so a later getPage reloads the sections from the file.
	 */
	public void release() {
		if (pageView != null) {
			pageView.destroy();
			pageView = null;
		}

		for (WidgetPage pa : pages) {
			pa.clear();
		}

		pages.clear();

		listener = null;
	}

	/**
	 * Returns to the default constructor's state, empty header and page sections with a builder
	 * that has no file, while the listener stays detached.
	 */
	public void recreate() {
		release();

		pages.add(new WidgetPage(this, PageType.HEADER));
		pages.add(new WidgetPage(this, PageType.PAGE));

		pageView = new XmlLayoutBuilder(SetupDataManager.getInstance(), null);
	}
}
