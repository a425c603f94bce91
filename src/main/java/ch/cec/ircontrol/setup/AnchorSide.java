/*
 * Four edge values plus a background value, all named in lower case.
 */
package ch.cec.ircontrol.setup;

public enum AnchorSide {

	left, 
	top,
	right,
	bottom,
	background
}
