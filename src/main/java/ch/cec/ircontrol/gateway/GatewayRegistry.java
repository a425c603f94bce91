/*
 * Static tables of the gateway classes that can be created: a display name for each, a sort order
 * and the types limited to one instance. A static block fills the tables through registerList and
 * registerOrderList, which take class and value pairs. getAvailableTypes builds the choices from
 * the named classes, leaves out limited types that are already configured and sorts the rest by
 * name.
 */
package ch.cec.ircontrol.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.devices.MyStromButtonDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.SetupDataManager;

public class GatewayRegistry {
	
	/**
	 * Only classes with an entry here are offered by getAvailableTypes; a class that appears only
	 * in gatewayOrders gets an order but is never listed.
	 */
	private static HashMap<Class<? extends Gateway>, String> gatewayNames = new HashMap<Class<? extends Gateway>, String>();
	private static HashMap<Class<? extends Gateway>, Integer> gatewayOrders = new HashMap<Class<? extends Gateway>, Integer>();
	/**
	 * Types offered only while no gateway of exactly that class is configured.
	 */
	private static ArrayList<Class> singletonTypes;
	static {
		registerList(BluesoundSystem.class, "Bluesound System", IRTransGateway.class, "IRTrans Gateway", HueGateway.class, "Philips Hue Gateway");
		registerList(MyStromGateway.class, "MyStrom Switch", MyStromBulb.class, "MyStrom Bulb", SonyIrGateway.class, "Sony IR Gateway");
		registerList(UdpGateway.class, "UDP Gateway", HarmonyGateway.class, "Harmony Hub", CommonGateway.class, "Common Network Gateway", IntertechnoGateway.class, "Intertechno ITGW-433", ch.cec.ircontrol.broadlink.BroadlinkGateway.class, "Broadlink RM pro", OpenHabGateway.class, "openHAB 2.0", ChromecastGateway.class, "Chromecast", IrDroidGateway.class, "IrDroid USB Transceiver", IRBlasterGateway.class, "IRBlaster", HttpGateway.class, "HTTP Gateway", ItachGateway.class, "Global Cach\u00e9 iTach", AppleTvGateway.class, "Apple TV4", TcpGateway.class, "TCP Gateway");
		
		registerOrderList(BluesoundSystem.class, 1, BluesoundGateway.class, 2, IRTransGateway.class, 3, HueGateway.class, 4, MyStromGateway.class, 5, MyStromBulb.class, 6, SonyIrGateway.class, 7, UdpGateway.class, 8, HarmonyGateway.class, 9, CommonGateway.class, 10, IntertechnoGateway.class, 11, ch.cec.ircontrol.broadlink.BroadlinkGateway.class, 12, OpenHabGateway.class, 13, ChromecastGateway.class, 14, IrDroidGateway.class, 15, IRBlasterGateway.class, 16, HttpGateway.class, 17, ItachGateway.class, 18, AppleTvGateway.class, 19, TcpGateway.class, 20, MyStromButtonDevice.class, 21);
		singletonTypes = new ArrayList<Class>();
		singletonTypes.add(SonyIrGateway.class);
		singletonTypes.add(IRBlasterGateway.class);
		singletonTypes.add(IrDroidGateway.class);
		singletonTypes.add(HttpGateway.class);
	}
	
	/**
	 * Reads the arguments as class and name pairs. An odd count ends in
	 * ArrayIndexOutOfBoundsException, and a wrong type in ClassCastException, both during class
	 * initialization. A class given twice keeps its last name.
	 */
	private static void registerList(Object... values) {
		for(int i = 0; i < values.length; i += 2) {
			gatewayNames.put((Class<? extends Gateway>) values[i], (String)values[i + 1]);
		}
	}
	
	/**
	 * Same pairing as registerList, with Integer values in place of names.
	 */
	private static void registerOrderList(Object... values) {
		for(int i = 0; i < values.length; i += 2) {
			gatewayOrders.put((Class<? extends Gateway>) values[i], (Integer)values[i + 1]);
		}
	}
	
	/**
	 * Returns null for a class that is not registered.
	 */
	public static Integer getOrder(Class<? extends Gateway> clazz) {
		return gatewayOrders.get(clazz);
	}
	
	public static class GatewayType {
		private Class<? extends Gateway> type;
		private String name;
		
		public GatewayType(Class<? extends Gateway> type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public Class<? extends Gateway> getType() {
			return type;
		}
		
		public String getName() {
			return name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	
	/**
	 * Walks the named classes in HashMap order, which is irrelevant because of the sort at the
	 * end. A singleton type is skipped when getClass() of some configured gateway equals it
	 * exactly, so a subclass instance does not count. For example, an IrDroidGateway already in
	 * the setup removes "IrDroid USB Transceiver" from the result.
	 */
	public static GatewayType[] getAvailableTypes() {
		ArrayList<GatewayType> result = new ArrayList<GatewayType>();
		nextClass:
		for(Class<? extends Gateway> test : gatewayNames.keySet()) {
			if(singletonTypes.contains(test)) {
				for(Gateway g : SetupDataManager.getInstance().getGateways()) {
					if(g.getClass().equals(test)) {
						continue nextClass;
					}
				}
			}
			result.add(new GatewayType(test, gatewayNames.get(test)));
		}
		// Sorts by lower-cased name, so "openHAB 2.0" falls between "MyStrom Switch" and "Philips
		// Hue Gateway" instead of after every name that starts with a capital.
		Collections.sort(result, new Comparator() {

			/**
			 * Vergleiche die Namen der Gateway-Typen (Ignoriere Gross-/Kleinschreibung).
			 */
			private int compareTypes(GatewayType a1, GatewayType a2) {
				return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
			}
			
			@Override
			public int compare(Object lval, Object rval) {
				return compareTypes((GatewayType)lval, (GatewayType)rval);
			}
		});
		return result.toArray(new GatewayType[result.size()]);
	}

}
