/*
 * An ImageButton with the same press-shift behaviour as ShiftButton. From API 23, shifting goes
 * through Shifter padding in onCreateDrawableState. Below that, touches move the layout margins by
 * 2 pixels when both fullShift and shifted are set. Setting an image resource switches both modes
 * on.
 */
package ch.cec.ircontrol.widget.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.widget.AbstractWidget;

public class ShiftImageButton extends ImageButton implements Shiftable {
	private AbstractWidget listener;

	private boolean shifted = false;
	private Shifter shifter;
	private boolean fullShift = false;

	public ShiftImageButton(AbstractWidget listener, Context context) {
		super(context);
		this.listener = listener;
	}

	public ShiftImageButton(Context context) {
		super(context);
	}
	
	private Shifter getShifter() {
		if (shifter == null) {
			shifter = new Shifter();
		}
		return shifter;
	}

	public void clearListeners() {
		this.setOnClickListener(null);
		this.setOnLongClickListener(null);
		this.listener = null;
	}

	/**
	 * Sets the image without the styling and shift activation that the setImageResource override
	 * adds.
	 */
	public void setImageRes(int res) {
		super.setImageResource(res);
	}

	@Override
	public void setShifted(boolean shift) {
		getShifter().setActive(shift);
		shifted = shift;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace);
		
		// The padding-based shift is used only from API 23; older versions rely on the margin
		// movement in onTouchEvent instead.
		if(android.os.Build.VERSION.SDK_INT >= 23){
			getShifter().applyShift(this,state);		
		}
		return state;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When fully shifted, touches move the view instead of highlighting the owning widget.
		if (fullShift && shifted) {
			
			if(android.os.Build.VERSION.SDK_INT < 23){
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin + 2;
					imageParams.topMargin = imageParams.topMargin + 2;
					this.setLayoutParams(imageParams);
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin - 2;
					imageParams.topMargin = imageParams.topMargin - 2;
					this.setLayoutParams(imageParams);
				}
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(listener != null)
				listener.setHighlighted(true);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			if(listener != null)
				listener.setHighlighted(false);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setFullShift(boolean shift) {
		getShifter().setRaised(shift);			
		this.fullShift = shift;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.setScaleType(ScaleType.CENTER_INSIDE);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Calls super.setPadding directly, so the Shifter's saved base padding stays as it was.
		super.setPadding(0, 0,0, 0);
	    setFullShift(true);
		setShifted(true);
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom){
		getShifter().savePadding(this, left,top,right,bottom);
		super.setPadding(left,top,right,bottom);
	}
}
