/*
 * Keeps a view's base padding and rewrites it to show raised or pressed content. While pressed,
 * the shift is added to left and top, moving content down and right. When raised and not pressed,
 * it is added to right and bottom instead. With base padding (L,T,R,B) and scaled shift s, pressed
 * gives (L+s,T+s,R,B) and raised gives (L,T,R+s,B+s). Nothing changes unless setActive(true) was
 * called.
 */
package ch.cec.ircontrol.widget.controls;

import android.view.View;

import ch.cec.ircontrol.widget.DisplayScaler;

public class Shifter{
	private boolean enabled = false;
	private boolean raised = true;
	/**
	 * Set while applyShift calls view.setPadding. The views route setPadding back into
	 * savePadding, and without this flag the shifted values would overwrite the base padding.
	 */
	private boolean applying = false;
	private int shiftAmount = 2;	
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	
	protected void applyShift(View view, int[] state){		
		if(enabled){	
			try{
				// suppresses savePadding while the shifted padding is applied
				applying = true;
				for (int s : state) {
					if(s == android.R.attr.state_pressed){				
						View v = view;
						v.setPadding(paddingLeft + DisplayScaler.scaleValue(shiftAmount),
								paddingTop + DisplayScaler.scaleValue(shiftAmount),
								paddingRight,
								paddingBottom);
						// Pressed takes priority, and returning here skips the raised or flat
						// padding below.
						return;
					}
				}
				if(raised){
					View v = view;
					v.setPadding(paddingLeft,
							paddingTop,
							paddingRight + DisplayScaler.scaleValue(shiftAmount),
							paddingBottom + DisplayScaler.scaleValue(shiftAmount));
				}
				else{
					View v = view;
					v.setPadding(paddingLeft,
							paddingTop,
							paddingRight,
							paddingBottom);
				}
			} finally{
				applying = false;
			}
		}
	}

	public void setActive(boolean enable) {		
		this.enabled = enable;        
	}

	public void setRaised(boolean raised) {
		this.raised = raised;         
	}

	public void savePadding(View view, int left, int top, int right, int bottom) {
		if(applying)
			return;
		
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;	 
	}	
}
