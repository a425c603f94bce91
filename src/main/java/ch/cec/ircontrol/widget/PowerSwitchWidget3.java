/*
 * Shows a scrollable area whose content is a nested page built from this widget's XML node. attach
 * creates a ScrollView holding a RelativeLayout and has a PageController build the node's children
 * into it as a composite page. toXml writes those children back out under an Items element, and
 * dispose destroys the controller. The node is kept in node3 so the content can be rebuilt for
 * serializing and for copies.
 */
package ch.cec.ircontrol.widget;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageType;

import org.w3c.dom.Node;

public class PowerSwitchWidget3 extends AbstractWidget {
	private PageController streamPlayer;
	/**
	 * XML node the nested content is built from; null for a widget made with the no-argument
	 * constructor unless copy21 assigns it.
	 */
	private Node node3;
	
	private ScrollView scrollView;
	public PowerSwitchWidget3() {
	}
    public PowerSwitchWidget3(AbstractWidget parent, Node node) {

        super(parent, node);
        node3= node;
        
     }

	@Override
	public String resolveText(String indent) {
		// The widget's own XML, actions and events are nested one tab deeper inside a ScrollView
		// element.
		String res = indent + "<ScrollView>\n\r";
		res += this.toXml(indent + "\t");
		res += serializeActions(indent + "\t");
		res += serializeEvents(indent + "\t");
		res += indent + "</ScrollView>\n\r";
		return res;
	}  
	
	@Override
	public void dispose() {
	    super.dispose();
        // streamPlayer is only set in attach, so it may be null if the widget was never attached.
        if (streamPlayer != null)
            streamPlayer.destroy();
	    streamPlayer= null;
	}

	@Override
	public void attach(DisplayScaler scaler, ProgressTask taskmanager, RelativeLayout container) {
    	super.attach(scaler,taskmanager,container);
	    int width= getWidth();
        int height= getHeight();
        // Stored sizes -1 and -2 become Android's WRAP_CONTENT and FILL_PARENT constants; any
        // other value is taken as an unscaled size.
        if (width == -1)
            width= ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (width == -2)
            width = ViewGroup.LayoutParams.FILL_PARENT;
        if (height == -1) 
            height= ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (height == -2)
            height = ViewGroup.LayoutParams.FILL_PARENT;
        // Widths pass through scaleY and heights through scaleX, the same pairing used for the
        // margins on the next line.
        RelativeLayout.LayoutParams lparam= new RelativeLayout.LayoutParams(scaleY(width), scaleX(height));
        lparam.setMargins(scaleY(getPosX()),scaleX(getPosY()), 0,0);
        scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(lparam);
        container.addView(scrollView);
        // The inner layout fills the scroll view, so the page's children are positioned from its
        // top-left corner.
        lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        lparam.setMargins(0, 0, 0, 0);
        RelativeLayout layout = new RelativeLayout(container.getContext());
        layout.setLayoutParams(lparam);
        scrollView.addView(layout);
        streamPlayer = new PageController(this.getContainer(), getPageContext());
        // node3 is set by the XML constructor and carried over to copies made through copy21.
        streamPlayer.buildNode(node3, layout, PageType.COMPOSITE);
	}

    @Override
    public String toXml(String xindent) {
        String rc= super.toXml(xindent);
        // The content is written from the built page, or built from the node for a widget that was
        // never attached (a page read without a layout).
        PageController content = streamPlayer;
        if (content == null) {
            content = new PageController(getContainer(), getPageContext());
            content.buildNode(node3, null, PageType.COMPOSITE);
        }
        rc += xindent + "<Items>\n\r";
        for (AbstractWidget w : content.getWidgets())
            rc += w.resolveText(xindent + "\t");
        rc += xindent + "</Items>\n\r";
        return rc;
    }
	

    @Override
    public Object clone() {
        return copy21();
    }

	@Override
	public void refresh() {
		
	}
	
	@Override
	public AbstractWidget copy() {
        return copy21();
    }

    public PowerSwitchWidget3 copy21() {
        PowerSwitchWidget3 copy2= new PowerSwitchWidget3();
        // copyFrom brings over the shared widget settings; node3 is assigned separately so the
        // copy builds the same nested content.
        copy2.copyFrom(this);
        copy2.node3 = node3;
        return copy2;
    }

}
