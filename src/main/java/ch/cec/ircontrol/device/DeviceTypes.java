/*
 * Static registry that maps Device2 subclasses to display names and numeric ids, both filled once
 * in the static initializer. Ids are handed out in put order starting at 1, so the first class
 * gets 1 and TcpDeviceGateway gets 23. getDeviceType pairs a class with its registered name.
 * DeviceType.isUnlisted checks the class against a separate three-element supportedTypes array,
 * not against the name map.
 */
package ch.cec.ircontrol.device;

import java.util.HashMap;

import ch.cec.ircontrol.apple.AppleTvDevice;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.GcItachRelayDevice;
import ch.cec.ircontrol.itach.GcItachSensorDevice;
import ch.cec.ircontrol.itach.ItachSerialGateway;
import ch.cec.ircontrol.openhab.OpenHabDevice;

public class DeviceTypes {
	
	/**
	 * Pairs a device class with its display name; toString shows the name and equals compares only
	 * the class.
	 */
	public static class DeviceType {
		private Class<? extends Device2> type;
		private String name;
		
		public DeviceType(Class<? extends Device2> type, String name) {
			this.type = type;
			this.name = name;
		}

		public Class<? extends Device2> getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		// False if the type is one of the supported types
		public boolean isUnlisted() {
			// For example, HueLight is not in supportedTypes, so it reports true, while
			// ChromecastDevice reports false.
			for(Class<?> supported: supportedTypes) {
				if (supported.equals(type)) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other instanceof DeviceType) {
				DeviceType otherDeviceType = (DeviceType) other;
				// Two DeviceTypes with the same class but different names count as equal.
				return otherDeviceType.type.equals(type);
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
	}
	
	/**
	 * Display names keyed by class; a class missing here gets a null name from getDeviceType.
	 */
	private static HashMap<Class<? extends Device2>, String> deviceNames = new HashMap<Class<? extends Device2>, String>();
	/**
	 * Ids come from the put order below, so inserting a class in the middle changes the id of
	 * every class after it.
	 */
	private static HashMap<Class<? extends Device2>, Integer> deviceIds = new HashMap<Class<? extends Device2>, Integer>();
	/**
	 * Only these three classes make isUnlisted return false; the list is independent of the name
	 * and id maps.
	 */
	private static Class<?>[] supportedTypes = 
		{
			ChromecastDevice.class,
			MyStromBulbDevice.class,
			AppleTvDevice.class
		};

	static {
		// The broadlink Device2 is fully qualified because the simple name Device2 in this package
		// refers to this package's own Device2.
		deviceNames.put(ch.cec.ircontrol.broadlink.Device2.class, "Broadlink Infrared Device");
		deviceNames.put(BroadlinkDevice.class, "Broadlink Radio Control Device");
		deviceNames.put(HarmonyDevice.class, "Harmony Device");
		deviceNames.put(IrTransDevice.class, "IRTrans Device");
		deviceNames.put(SonyIrDevice.class, "Sony Device");
		deviceNames.put(UdpDeviceGateway.class, "UDP Device");
		deviceNames.put(PowerSwitchDevice.class, "MyStrom Power Switch");
		deviceNames.put(MyStromBulbDevice.class, "MyStrom Bulb");
		deviceNames.put(MyStromBulbGroupDevice.class, "MyStrom Bulb Group");
		deviceNames.put(IntertechnoPowerDevice.class, "Intertechno Device");
		deviceNames.put(HueLight.class, "Philips Hue Light");
		deviceNames.put(HueGroup.class, "Philips Hue Group");
		deviceNames.put(OpenHabDevice.class, "openHAB Thing");
		deviceNames.put(ChromecastDevice.class, "Chromecast Device");
		deviceNames.put(IrDroidDevice.class, "IrDroid Device");
		deviceNames.put(IRBlasterDevice.class, "IRBlaster Device");
		deviceNames.put(HttpDevice.class, "HTTP Device");
		deviceNames.put(GcItachDevice.class, "Global Caché IR Device");
		deviceNames.put(GcItachRelayDevice.class, "Global Caché Relay Device");
		deviceNames.put(GcItachSensorDevice.class, "Global Caché Sensor Device");
		deviceNames.put(ItachSerialGateway.class, "Global Caché Serial Device");
		deviceNames.put(AppleTvDevice.class, "Apple TV Device");
		deviceNames.put(TcpDeviceGateway.class, "TCP Device");
		
        // Counter starts at 1 and is post-incremented, so each put takes the current value and the
        // next class gets one more.
        int id = 1;
        deviceIds.put(ch.cec.ircontrol.broadlink.Device2.class, id++);
		deviceIds.put(BroadlinkDevice.class, id++);
		deviceIds.put(HarmonyDevice.class, id++);
		deviceIds.put(IrTransDevice.class, id++);
		deviceIds.put(SonyIrDevice.class, id++);
		deviceIds.put(UdpDeviceGateway.class, id++);
		deviceIds.put(PowerSwitchDevice.class, id++);
		deviceIds.put(MyStromBulbDevice.class, id++);
		deviceIds.put(MyStromBulbGroupDevice.class, id++);
		deviceIds.put(IntertechnoPowerDevice.class, id++);
		deviceIds.put(HueLight.class, id++);
		deviceIds.put(HueGroup.class, id++);
		deviceIds.put(OpenHabDevice.class, id++);
		deviceIds.put(ChromecastDevice.class, id++);
		deviceIds.put(IrDroidDevice.class, id++);
		deviceIds.put(IRBlasterDevice.class, id++);
		deviceIds.put(HttpDevice.class, id++);
		deviceIds.put(GcItachDevice.class, id++);
		deviceIds.put(GcItachRelayDevice.class, id++);
		deviceIds.put(GcItachSensorDevice.class, id++);
		deviceIds.put(ItachSerialGateway.class, id++);
		deviceIds.put(AppleTvDevice.class, id++);
		deviceIds.put(TcpDeviceGateway.class, id++);
	}
	
	public static Integer getDeviceId(Class<? extends Device2> deviceClass) {
		// Returns null for a class that was never registered.
		return deviceIds.get(deviceClass);
	}

	public static DeviceType getDeviceType(Class<? extends Device2> deviceClass) {
		// An unregistered class still yields a DeviceType, but with a null name, so its toString
		// returns null.
		return new DeviceType(deviceClass, deviceNames.get(deviceClass));
	}

}
