package ch.cec.ircontrol.widget;

/**
 * Empty tag interface with no methods. It marks the macro item lists (TV list, zap control), which
 * a composite does not attach as children.
 */
public interface Marker {

}
