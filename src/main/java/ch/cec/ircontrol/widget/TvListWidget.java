/*
 * Builds a grid with one copy of a composite template per directory entry of a device found by
 * name in ControlRegistry, inside a scroll view. In each copy, the "entrybutton" image button gets
 * the entry's bitmap and a macro action. buildShiftLayout instead shows a single template copy and
 * adds a default entry button when none exists. Device name, column count, sort flag and template
 * are read from and written back to XML.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import org.w3c.dom.Node;

public class TvListWidget extends AbstractWidget implements Textual, Marker {
	/**
	 * Entries per row; the XML default is 5.
	 */
	private int columns;
	/**
	 * Template rebuilt into each grid cell in attach.
	 */
	private CompositeWidget composite;
	/**
	 * Device name looked up in ControlRegistry; also serves as the text and tag.
	 */
	private String device;
	private boolean sorted = false;
	
	/**
	 * Set only by buildShiftLayout; refresh re-applies layout to it.
	 */
	private RelativeLayout shiftLayout;
	
	public TvListWidget() {
		super();
		composite = new CompositeWidget();
	}
	
	
	public TvListWidget(AbstractWidget parent, Node element) {
		super(parent, element);
		
		// Any exception while reading the device, columns, sort flag or Composite child makes the
		// widget inactive and keeps the values read so far.
		try {
			device = XmlUtils.getString(element, "device");
			columns = XmlUtils.getInt(element, "columns", Integer.valueOf(5));
			
			if(XmlUtils.hasValue(element, "sorted", String.class))
			    sorted = "true".equals(XmlUtils.getString(element, "sorted"));
			
			Node composite_elm = XmlUtils.getChild(element, "Composite");
			composite = new CompositeWidget(this, composite_elm);
		} catch(Exception e) {
			setActive(false);
			return;
		}
	}



	public String resolveText(String indent) {
		String xml = indent + "<TVList>\n\r";
		xml += toXml(indent + "\t");
		xml += serializeActions(indent + "\t");
		xml += serializeEvents(indent + "\t");
		xml += indent + "</TVList>\n\r";
		return xml;
	}
	
	
	public void setColumns(int cols) {
		this.columns = cols;
	}
	
	
	/**
	 * The composite template is copied along with the device, column and sort settings.
	 */
	public void copyFrom(AbstractWidget other) {
		super.copyFrom(other);
		
		if(other instanceof TvListWidget) {
			TvListWidget tvlist = (TvListWidget)other;
			this.device = tvlist.device;
			this.columns = tvlist.columns;
			this.sorted = tvlist.sorted;
			// When the source has no template, this widget keeps its own.
			if(tvlist.composite != null)
				this.composite = (CompositeWidget)tvlist.composite.copy();
		}
	}
	
	
	/**
	 * With no matching device, the template is built into a new layout that is never added to the
	 * container, so nothing shows.
	 */
	public void attach(DisplayScaler scaler, ProgressTask pageContext, RelativeLayout container) {
		super.attach(scaler, pageContext, container);
		
		Device2 dev2 = ControlRegistry.getInstance().findDevice(device);
		
		if(dev2 == null) {
			RelativeLayout container$ = new RelativeLayout(container.getContext());
			composite.rebuildAsElement(scaler, pageContext, container$);
			return;
		}
		
		int count = dev2.getDirectoryCount();
				
		int offsetX = 0;
		int offsetY = 0;
		int cols = 0;
		
		ScrollView view = new ScrollView(container.getContext());
		applyLayout(view);
		container.addView(view);
		
		RelativeLayout container2 = new RelativeLayout(container.getContext());
		view.addView(container2);
		
		int w = composite.getWidth();
		int h = composite.getHeight();
		
		for(int i = 0; i < count; i++) {
			DirectoryEntry entry;
			// The sorted flag picks getDirectoryEntryByIndex over getDirectoryEntryAt.
			if(sorted)
			      entry = dev2.getDirectoryEntryByIndex(i);
			else
			      entry = dev2.getDirectoryEntryAt(i);
			
			String name = entry.getName();
			// "NONE" entries are skipped before cols advances, so they take no grid cell.
			if("NONE".equals(name))
				continue;
			final RelativeLayout c = new RelativeLayout(container.getContext());
			c.setPadding(0, 0, 0, 0);
			// Each cell has the template's size at (offsetX, offsetY) in unscaled units, scaled
			// here.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleY(w), scaleX(h));
			params.setMargins(scaleY(offsetX), scaleX(offsetY), 0, 0);
			c.setLayoutParams(params);
			container2.addView(c);
			
			composite.rebuildAsElement(scaler, pageContext, c);
			
			// Apply Bitmap
			AbstractWidget elm = composite.getItemByName("entrybutton");
			if(elm instanceof ImageButtonWidget) {
				ImageButtonWidget imgWidget = (ImageButtonWidget)elm;
				imgWidget.setVisible(true);
				imgWidget.setBitmap(entry.getBitmap());
				
				// Apply the entry's macro
				Macro macro = dev2.buildMacro(entry.getId());
				if(macro != null) {
					imgWidget.addAction(new MacroAction(macro));
				}
			}
			cols++;
			
			// With columns 3, w 100 and h 80, cells sit at x 0, 100, 200 on y 0, and the fourth at
			// x 0, y 80; with columns 0 the count never matches, so all cells stay in one row.
			if(cols == columns) {
				offsetY += h;
				offsetX = 0;
				cols = 0;
			} else
				offsetX += w;
		}
		
	}
	
	
	/**
	 * Calls the superclass attach, not this class's, so no device lookup or grid happens; only the
	 * template shows. A missing entry button is added as a 135 by 80 scaled "silver" image button
	 * without padding, named "entrybutton" so attach finds it later.
	 */
	public void buildShiftLayout(DisplayScaler scaler, ProgressTask pageContext, RelativeLayout container) {
		super.attach(scaler, pageContext, container);
		
		int posx = getPosX();
		int posy = getPosY();
		
		shiftLayout = new ShiftLayout(this, container.getContext());
		applyLayout(shiftLayout);
		container.addView(shiftLayout);
		
		RelativeLayout container2 = new RelativeLayout(container.getContext());
		composite.rebuildAsElement(scaler, pageContext, container2);
		
		if(getEntryButton() == null) {
			ImageButtonWidget imgBtn = new ImageButtonWidget();
			imgBtn.setBitmap("NONE");
			imgBtn.setWidth(DisplayScaler.scaleValue(135));
			imgBtn.setHeight(DisplayScaler.scaleValue(80));
			imgBtn.setStyle("silver");
			imgBtn.setNoPadding(true);
			imgBtn.attach(scaler, pageContext, composite.getContainer2());
			composite.addItem(imgBtn);
			imgBtn.setElementId("entrybutton");
		}
	}	
	
	
	public String getText() {
		return this.device;
	}
	
	
	/**
	 * sorted is written only when true; the template is nested one tab deeper.
	 */
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		xml += indent + "<device>" + this.device + "</device>\n\r";
		xml += indent + "<columns>" + columns + "</columns>\n\r";
		if(sorted)
			xml += indent + "<sorted>true</sorted>\n\r";
		xml += composite.resolveText(indent + '\t');
		return xml;
	}
	
	
	public Object clone() {
		return this.copyInstance();
	}
	
	
	public String getName() {
		return "TV List";
	}
	
	
	/**
	 * Always reports false.
	 */
	public boolean isValid() {
		return false;
	}
	
	
	/**
	 * Text stands for the device name.
	 */
	public void setText(String txt) {
		this.device = txt;
	}
	
	
	public String getTag() {
		return device;
	}
	
	
	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}
	
	
	/**
	 * Only the shift layout is re-laid out; a grid built by attach is left as it is.
	 */
	public void refresh() {
		
		if(shiftLayout != null) {
			applyLayout(shiftLayout);
		}
	}
	
	
	public AbstractWidget copy() {
		return this.copyInstance();
	}
	
	
	public CompositeWidget getComposite() {
		return this.composite;
	}
	
	
	public int getColumns() {
		return columns;
	}
	
	/**
	 * Null when the template has no "entrybutton" item or it is not an image button.
	 */
	public ImageButtonWidget getEntryButton() {
		AbstractWidget elm = composite.getItemByName("entrybutton");
		if(elm instanceof ImageButtonWidget)
			return (ImageButtonWidget)elm;
		else
			return null;
	}
	
	public boolean isSorted() {
		return sorted;
	}


	public TvListWidget copyInstance() {
		TvListWidget copy = new TvListWidget();
		copy.copyFrom(this);
		return copy;
	}
	
}
