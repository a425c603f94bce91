/*
 * Lets widgets switch pressed shifting and the raised resting offset on and off.
 */
package ch.cec.ircontrol.widget.controls;

public interface Shiftable {
	public void setShifted(boolean shift);
	public void setFullShift(boolean shift);
}
