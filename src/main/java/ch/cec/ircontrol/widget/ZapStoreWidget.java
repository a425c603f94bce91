/*
 * Keeps a vertical list of zap item buttons in the host composite's container and edits it by drag
 * and drop. Items dropped from elsewhere are copied in using the hidden TVContext template; items
 * dragged within the container are removed near the left edge or run on their own row, and drags
 * ending without a drop remove the item. Every list change sets changed, and relayout closes gaps
 * after a removal.
 */
package ch.cec.ircontrol.widget;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.widget.ZapControlWidget.ZapItemView;

import java.util.ArrayList;

public class ZapStoreWidget implements View.OnDragListener {

	private DisplayScaler scaler;
	private CompositeWidget tvContext;
	private ImageButtonWidget tvItem;
	private CompositeWidget host;
	private ArrayList<ZapItemView> buttons = new ArrayList<ZapControlWidget.ZapItemView>();
    /**
     * Host background color at construction, restored when a drag ends.
     */
    private String contextName;
    private boolean changed = false;
    
	public ZapStoreWidget(DisplayScaler scaler, CompositeWidget host) {
        this.scaler = scaler;
        
        this.host = host;
        // The TVContext child is hidden; its width and height size every row.
        AbstractWidget context= host.getItemByName("TVContext");
        if (context instanceof CompositeWidget) {
            this.tvContext = (CompositeWidget)context;
            this.tvContext.setVisible(false);
        }
        
        AbstractWidget tvitem = host.getItemByName("TVItem");
        if (tvitem instanceof ImageButtonWidget) {
            this.tvItem= (ImageButtonWidget)tvitem;
         }
        contextName = host.getBgColor();
        host.getContainer2().setOnDragListener(this);
	}
	
	
	
    public int scaleX(int value) {
        return scaler.scaleX(value);
    }
    
	protected CompositeWidget getTvContext() {
        return tvContext;
    }

    public void addButton(View view) {
    	
    		if (view instanceof ZapControlWidget.ZapItemView) {
    			ZapControlWidget.ZapItemView zapitem = (ZapControlWidget.ZapItemView)view;
    			if (buttons.contains(view))
    				return;
    			int pos = buttons.size();
    			// Row n sits at scaleY(30) + n * scaleY(height + 10): with height 60 and a scale
    			// of 1, n = 2 gets top margin 170. Views that are not zap items are added to the
    			// container but not placed or tracked; an item already listed is ignored.
    			RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(scaleX(tvContext.getWidth()), scaleY(tvContext.getHeight()));
    			lparam.setMargins(0, scaleY(30) +  pos * scaleY(tvContext.getHeight() + 10), 0,0);
    			lparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			view.setLayoutParams(lparam);
    			zapitem.setVisibility(View.VISIBLE);
    			zapitem.setButtonMode(true);
	    	    buttons.add(zapitem);
    		}
    		host.getContainer2().addView(view);
    		
    }

	public int scaleY(int value) {
		return scaler.scaleY(value);
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public void relayout() {
		for (int i=0;i<buttons.size();i++) {
			ZapItemView button = buttons.get(i);
			RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)button.getLayoutParams();
			int pos = i;
			// Same row formula as addButton, so after a removal the remaining items move up to
			// close the gap.
			lparam.setMargins(0,scaleY(30) + scaleY(tvContext.getHeight() + 10) * pos, 0, 0);
		}
		
	}
	public ZapItemView[] getButtons() {
		return buttons.toArray(new ZapControlWidget.ZapItemView[buttons.size()]);
	}



	@Override
	public boolean onDrag(View v, DragEvent evt) {
		evt.getAction();
		switch (evt.getAction()) {
	    case DragEvent.ACTION_DRAG_STARTED:
	    	// do nothing
	        break;
	    case DragEvent.ACTION_DRAG_ENTERED: {
	    	host.setBgColor("#E0E0E0");
	    	return true;
	    }
	    case DragEvent.ACTION_DRAG_EXITED: {
	    	String col = host.getBgColor();
	    	host.setBgColor(col);
	        return true;
	    }
	    case DragEvent.ACTION_DROP: {
	    	// Gets the item containing the dragged data
			View view = (View) evt.getLocalState();
			if (evt.getLocalState() instanceof ZapControlWidget.ZapItemView) {
				ZapControlWidget.ZapItemView btn = (ZapControlWidget.ZapItemView)evt.getLocalState();
		    	if (((ViewGroup)view.getParent()) == host.getContainer2()) {
		    		int pos = buttons.indexOf(btn);
		    		// Uses the same row positions as addButton: top offset 30, rows spaced by
		    		// tvContext height + 10; ycen is the middle of the row.
		    		int ycen = scaleY(30) + pos * scaleY(tvContext.getHeight() + 10) + scaleY(tvContext.getHeight()) / 2;
		    		// Near the left edge (x below 50) the item is removed; within 50 px of its
		    		// row's middle its macro runs; any other drop inside is accepted without
		    		// moving it.
		    		if (evt.getX() < 50) {
		    			buttons.remove(btn);
		    			host.getContainer2().removeView(btn);
		    			changed = true;
		    			relayout();
		    			return true;
		    		}
		    		int dist = (int)Math.abs(ycen - evt.getY());
		    		if (dist < 50) {
		    			btn.setButtonMode(true);
		    			btn.runMacro(true);
		    			return true;
		    		}
		    		return true;
		    	}
		    	else {
	    			// From outside, a copy is added, so the dragged original stays in its source
	    			// and is made visible again.
	    			addButton(btn.copyForEntry(tvContext));
	    			btn.setVisibility(View.VISIBLE);
	    			changed= true;
	    			return true;
		    	}
			}
	    	return false;
	    }
	    case DragEvent.ACTION_DRAG_ENDED: {
	    	host.setBgColor(contextName);
	    	// A drag ending without a drop removes the dragged item from the list and the
	    	// container, so dragging an item away deletes it.
	    	if (!evt.getResult()) {
				ZapControlWidget.ZapItemView btn = (ZapControlWidget.ZapItemView)evt.getLocalState();
	            buttons.remove(btn);
	            host.getContainer2().removeView(btn);
	            changed = true;
	            relayout();
	    	}
	        return true;
	    }
	    default: {
	        return true;
	    }
	}

	return true;
}
	
}
