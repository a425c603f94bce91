/*
 * Stand-in for the maker's IR remote-control SDK, a device library that isn't here.
 * Only the members the app calls.
 */
package com.sony.remotecontrol.ir;

public class IrManagerFactory {

    /**
     * This host has no such IR hardware, so there is no manager: returns null.
     */
    public static IrManager getNewInstance() {
        return null;
    }
}
