package ch.cec.ircontrol.widget;

import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * A bitmap widget that switches between the images configured for an empty and a full waste bin.
 */
public class WasteBinWidget extends BitmapWidget {

	private String emptyBitmap;
	private String fullBitmap;
	
	/**
	 * Constructor
	 */
	public WasteBinWidget() {
		
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param parent the parent that owns this object
	 * @param node the XML node of this object
	 */
	public WasteBinWidget(
			AbstractWidget parent,
			Node node) {
		
		super(parent, node);
		// Each bitmap child is matched by its type attribute. Unknown types are skipped, and if a
		// type appears more than once, the last one wins.
		for (Node n: XmlUtils.getChildren(node, "bitmap")) {
			if ("EmptyWasteBin".equals(XmlUtils.getAttribute(n, "type")))
				emptyBitmap = XmlUtils.getText(n);
			else if ("FullWasteBin".equals(XmlUtils.getAttribute(n, "type")))
				fullBitmap = XmlUtils.getText(n);
		}		
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#resolveText(java.lang.String)
	 */
	@Override
	public String resolveText(
			String indent) {
		
		String s = indent + "<WasteBin";
		if (getStyle() != null && getStyle().length() > 0)
			s += " style=\"" + getStyle() + "\"";
		if (getElementId() != null && getElementId().length() > 0)
			s += " id=\"" + getElementId() + "\"";
		s += ">\n\r";
		s += toXml(indent + "\t");
		s += serializeActions(indent + "\t");
		s += serializeEvents(indent + "\t");
		s += indent + "</WasteBin>\n\r";
		return s;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#toXml(java.lang.String)
	 */
	@Override
	public String toXml(
			String indent) {

		String s = super.toXml(indent);
		// A missing image is written as the literal text "null".
		s += indent + "<bitmap type=\"EmptyWasteBin\">" + emptyBitmap + "</bitmap>\n\r";
		s += indent + "<bitmap type=\"FullWasteBin\">" + fullBitmap + "</bitmap>\n\r";
		return s;
	}
	
	/**
	 * Sets the bitmap name of the empty waste bin
	 * 
	 * @param name the bitmap name
	 */
	public void setEmptyBitmap(
			String name) {

		emptyBitmap = name;
	}
	
	/**
	 * Sets the bitmap name of the full waste bin
	 * 
	 * @param name the bitmap name
	 */
	public void setFullBitmap(
			String name) {

		fullBitmap = name;
	}

	/**
	 * Shows the full waste bin picture
	 */
	public void loadBitmap() {
		
		// Despite its name, this method shows the full-bin image.
		updateBitmap(fullBitmap);
	}
	
	/**
	 * Shows the empty waste bin picture
	 */
	public void showEmpty() {
		
		updateBitmap(emptyBitmap);
	}
}
