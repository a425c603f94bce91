/*
 * Stand-in for the maker's IR remote-control SDK, a device library that isn't here.
 * Only the members the app calls.
 */
package com.sony.remotecontrol.ir;

public interface Key {

    /**
     * The key's type; its name is the key name the app stores.
     */
    Object getType();
}
