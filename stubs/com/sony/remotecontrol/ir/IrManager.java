/*
 * Stand-in for the maker's IR remote-control SDK, a device library that isn't here.
 * Only the members the app calls.
 */
package com.sony.remotecontrol.ir;

import android.content.Context;

import java.util.List;

public interface IrManager {

    void activate(Context context, Listener listener);

    List<Device> getRegisteredDevices();

    interface Listener {

        void onError(Status error);

        void onActivated(IrManager irManager);

        void onDeviceUnregistered(Device device);

        void onDeviceRegistered(Device device);

        void onDeviceAttributeChanged(Device device);
    }
}
