/*
 * Stand-in for the maker's IR remote-control SDK, a device library that isn't here.
 * Only the members the app calls.
 */
package com.sony.remotecontrol.ir;

import java.util.List;

public interface Device {

    int getInstanceId();

    String getDeviceName();

    String getManufacturerName();

    List<Key> getKeyList();

    boolean sendKey(Key key);
}
