package ch.cec.ircontrol.widget;

/**
 * Empty tag interface with no methods.
 */
public interface Marker {

}
