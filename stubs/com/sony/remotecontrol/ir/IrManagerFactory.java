/*
 * Stand-in for the maker's IR remote-control SDK, a device library that isn't here.
 * Only the members the app calls.
 */
package com.sony.remotecontrol.ir;

public class IrManagerFactory {

    /**
     * The IR hardware of this host is the stand-in in stubs/standin (SonyIr).
     */
    public static IrManager getNewInstance() {
        return new standin.SonyIr();
    }
}
