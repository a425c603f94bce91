/*
 * A Button whose content can be shifted while pressed, with the work done by a lazily created
 * Shifter. The Shifter reads the pressed state from onCreateDrawableState and adjusts padding. In
 * move-shift mode, touches instead nudge the layout margins, and otherwise they toggle
 * highlighting on the owning widget.
 */
package ch.cec.ircontrol.widget.controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ShiftButton extends Button implements Shiftable {
	private AbstractWidget listener;
	private Shifter shifter;
	private boolean moveShift;

	public ShiftButton(AbstractWidget listener, Context context) {
		super(context);
		this.listener = listener;
	}

	public ShiftButton(Context context) {
		super(context);
	}
	
	/**
	 * Created on first use, so the setPadding and onCreateDrawableState overrides work even when
	 * called while the superclass constructor is still running.
	 */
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
	 * Turns on both raised and pressed shifting. Clearing the transformation method draws the
	 * label exactly as given rather than transformed.
	 */
	public void setShiftedText(String label, int size) {
		super.setText(label);
		setFullShift(true);
		setShifted(true);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(size));
		this.setTransformationMethod(null);
	}

	@Override
	public void setShifted(boolean shift) {
		getShifter().setActive(shift);
	}	
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace);
		// Each drawable-state rebuild lets the Shifter reapply padding for the current pressed
		// state.
		getShifter().applyShift(this,state);
		return state;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (moveShift) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
				// Move-shift mode moves the button 2 pixels right and down on press and back by
				// the same 2 on release, so the margins return to where they started.
				imageParams.leftMargin = imageParams.leftMargin + 2;
				imageParams.topMargin = imageParams.topMargin + 2;
				this.setLayoutParams(imageParams);
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
				imageParams.leftMargin = imageParams.leftMargin - 2;
				imageParams.topMargin = imageParams.topMargin - 2;
				this.setLayoutParams(imageParams);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(listener != null)
				listener.setHighlighted(true);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			if(listener != null)
				listener.setHighlighted(false);
		}
		// Always passed on, so normal click and long-click handling still run.
		return super.onTouchEvent(event);
	}

	@Override
	public void setFullShift(boolean shift) {
		getShifter().setRaised(shift);
	}

	public void setMoveShift(boolean isMoveShift) {
		moveShift = isMoveShift;		
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Records the base padding first; the Shifter ignores this while it is applying its own
		// shifted padding.
		getShifter().savePadding(this, left,top,right,bottom);		
		super.setPadding(left,top,right,bottom);
	}
}
