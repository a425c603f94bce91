/*
 * A RelativeLayout container with press-shift behaviour. From API 23 it shifts through Shifter
 * padding, and below that it moves its margins by 2 pixels while pressed. Touches highlight the
 * owning widget. By default they are then swallowed, so the layout's own click handling does not
 * run unless setTouchblock(false) is called. When built for a CompositeWidget, every child added
 * is passed to that widget's clearClickListener.
 */
package ch.cec.ircontrol.widget.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.CompositeWidget;

public class ShiftLayout extends RelativeLayout  implements Shiftable{
	private Shifter shifter;
	/**
	 * True by default, so onTouchEvent returns before super handles clicks.
	 */
	private boolean touchBlocked = true;
	
	private AbstractWidget listener;
	private CompositeWidget parentWidget;

	private boolean pressed = false;

	private boolean fullShift = false;

	public ShiftLayout(AbstractWidget listener, Context context) {
		super(context);
		this.shifter = new Shifter();
		this.listener = listener;
	}
	
	public ShiftLayout(CompositeWidget parent,Context context) {
		super(context);
		this.shifter = new Shifter();
		parentWidget = parent;
		// The composite serves both as owner for child handling and as the highlight listener.
		this.listener = parent;
	}
	
	/**
	 * Drops both widget references; later touches and added children then no longer reach any
	 * widget.
	 */
	public void detach(){
		parentWidget = null;
		listener = null;
	}	

	@Override
	public void setShifted(boolean shift){
		if(android.os.Build.VERSION.SDK_INT >= 23)
			shifter.setActive(shift);	
		// Recorded on every version, because the pre-23 margin fallback in onTouchEvent depends on
		// it.
		pressed = shift;
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace);
		shifter.applyShift(this,state);
		
		return state;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		if ( fullShift & pressed ) {
			
			if(android.os.Build.VERSION.SDK_INT < 23){
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin + 2;
					imageParams.topMargin = imageParams.topMargin + 2;
					this.setLayoutParams(imageParams);
					// forceLayout marks the view for a fresh layout pass after its margins change.
					this.forceLayout();
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin - 2;
					imageParams.topMargin = imageParams.topMargin - 2;
					this.setLayoutParams(imageParams);				
					this.forceLayout();
				}
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(listener != null)
				listener.setHighlighted(true);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			if(listener != null)
				listener.setHighlighted(false);
		}
		
		// Highlighting above has already run, so only the superclass click and long-click handling
		// is skipped.
		if(touchBlocked)
			return true;		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);	
		if(parentWidget != null)
			parentWidget.clearClickListener(child);
	}
	
	@Override
	public void setFullShift(boolean b) {
		if(android.os.Build.VERSION.SDK_INT >= 23)
			shifter.setRaised(b);	
		fullShift = b;
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom){
		shifter.savePadding(this, left,top,right,bottom);
		super.setPadding(left,top,right,bottom);
	}

	public void setTouchblock(boolean b) {
		touchBlocked = b;
		
	}
}
