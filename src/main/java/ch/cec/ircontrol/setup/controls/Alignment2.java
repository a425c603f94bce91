/*
 * Three horizontal alignment constants: left, center and right.
 */
package ch.cec.ircontrol.setup.controls;

public enum Alignment2 {
	left,
	center,
	right;
}
