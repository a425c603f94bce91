/*
 * Vertical placement choices: top, center or bottom.
 */
package ch.cec.ircontrol.setup.controls;

public enum Alignment {
    top, center, bottom
}
