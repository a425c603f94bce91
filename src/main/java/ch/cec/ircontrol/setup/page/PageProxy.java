/*
 * Layout widget that holds the place of a predefined page and forwards to its PageObject. When
 * built from XML, it keeps the pageID attribute and creates a page object only for the id
 * BluesoundPage; that page object then reads its own settings from the same node. On the setup
 * side, setPage sets both values. getPageXml returns null when there is no page object, and the
 * copies made by copy, clone or duplicate share the source's page object.
 */
package ch.cec.ircontrol.setup.page;

import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;

import org.w3c.dom.Node;

public class PageProxy extends AbstractWidget {

	private String pageId;
	private PageObject pageObject;

	/**
	 * Used by duplicate and by the setup control's onOpen; the fields stay null until copyFrom or
	 * setPage fills them.
	 */
	public PageProxy() {

	}
	
    public PageProxy(AbstractWidget parent, Node node) {
        super(parent, node);

        if (XmlUtils.hasAttribute(node, "pageID", String.class)) {
        	this.pageId = XmlUtils.getAttribute(node, "pageID");

        	if("BluesoundPage".equals(pageId)) {
	        	this.pageObject = new BluesoundPage();
	        	this.pageObject.loadFromXml(node);
        	}
        }
    }

	public String getPageXml(PageController pageController) {
		if(pageObject != null) {
			return pageObject.getPageXml(pageController);
		}
		
		return null;
	}
	
	@Override
	public String resolveText(String tab) {
		// Writes a PageProxy element with the id and the page's own XML nested inside, each line
		// ending in \n\r.
		String xml = tab + "<PageProxy>\n\r";
		xml += tab + "\t<pageID>" + pageId + "</pageID>\n\r";
		
		// Throws a NullPointerException if pageObject is null, for example on an unknown id.
		xml += pageObject.toXml(tab);
		
		xml += tab + "</PageProxy>\n\r";
		
		return xml;
	}
	
	public void setPage(PageObject pageObject, String pageObjectKey) {
		this.pageObject = pageObject;
		this.pageId = pageObjectKey;
	}


	@Override
    public void copyFrom(AbstractWidget o) {
        super.copyFrom(o);

        if (o instanceof PageProxy) {
            PageProxy copy = (PageProxy)o;
            
            // Copies pageId and shares the source's page object.
            this.pageId = copy.pageId;
            this.pageObject = copy.pageObject;
        }
    }

    public PageProxy duplicate() {
        // Starts from the empty constructor, so the copy's state comes entirely from copyFrom.
        PageProxy widget = new PageProxy();
        widget.copyFrom(this);

        return widget;
    }

    @Override
    public Object clone() {
        return duplicate();
    }

	@Override
	public String getName() {
		return "Static Page";
	}

	@Override
	public String getTag() {
		// The page id doubles as the widget's tag and is null when no pageID was read or set.
		return pageId;
	}

	@Override
	public void refresh() {

	}

	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	public PageObject getPageObject() {
		return pageObject;
	}

	public String getPageId() {
		return pageId;
	}
}
