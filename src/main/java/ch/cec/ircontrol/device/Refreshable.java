/*
 * Declares one callback, refresh, for objects that can be told to update themselves.
 */
package ch.cec.ircontrol.device;

public abstract interface Refreshable {
    public abstract void refresh();
}
