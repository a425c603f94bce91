/*
 * Three ways a size can be set: wrap content, fill, or value.
 */
package ch.cec.ircontrol.setup.controls;

public enum SizeMode {
    Wrap,
    Fill,
    Value
}
