/*
 * Sends statistics records to a remote service through an ApiClient, each as XML holding the
 * installation's id, a numeric type and a data string. Public report methods return at once when
 * reporting is off and otherwise do the work on a pool thread. There, getInstance lazily sets up
 * the singleton, logs the client in and takes an id from preferences or the server. Type and count
 * indexes are packed into two-character codes by encodeIndex.
 */
package ch.cec.ircontrol.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceTypes;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayRegistry;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.gateway2.ApiClient;
import ch.cec.ircontrol.gateway2.ControlTowerRequest;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CccReporter {
	
	/**
	 * Divisor for encodeIndex: the alphabet has 62 characters, so this is 61.
	 */
	private static final int alphabetSize = ("abcdefghijklmnopqrstuvwxyz1234567890"+
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ").length()-1;
	
	private static CccReporter instance;
	/**
	 * Starts false; the report methods other than reportStartup check only this cached copy, so
	 * nothing is sent until setEnabled runs or reportStartup's task creates the instance.
	 */
	private static boolean enabled;
	
	private ApiClient client;
	private String cccId;
	
	private CccReporter() {
		
	}
	
	/**
	 * Blocks on the request, so callers run it from pool tasks; the record types used are 1
	 * startup, 2 daily summary, 3 gateway, 4 device, 5 page view, 6 command and 7 event or note.
	 */
	private void send(int type,String theData) {
		String xml  = "<record>"+
		"<cccid>" +this.cccId+"</cccid>" +
		"<type>" +Integer.toString(type)+"</type>" +
		"<data>" +theData+"</data>" +
		"</record>";

		ControlTowerRequest request = client.newRequest ();
		request.addParam("command", "InsertCccRecord");
		request.addParam("data", xml);
		request.execute();
		XmlUtils.getChildText(client.parseDocument(request.getResponse ()), "result");
					
	}
	
	/**
	 * Reports the device's class by its DeviceTypes id under type 4.
	 */
	public static void reportAction(final Device2 device) {
		if (!enabled) {
			return;
		}				
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				int deviceIndex = DeviceTypes.getDeviceId(device.getClass()).intValue();
				getInstance().send(4,CccReporter.encodeIndex(deviceIndex));
				
			}
		}, "ccc4");			
		
				
	}
	
	/**
	 * Reports the gateway's class by its GatewayRegistry order under type 3.
	 */
	public static void reportDevice(final Gateway gateway) {
		if (!enabled) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				
				int gatewayIndex = GatewayRegistry.getOrder(gateway.getClass()).intValue();
				getInstance().send(3,CccReporter.encodeIndex(gatewayIndex));
				
			}
		}, "ccc3");
		
	}
	public static void reportCommand(final Gateway gateway, final Device2 device, final String commandString) {
		if (!enabled) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				int gatewayIndex = GatewayRegistry.getOrder(gateway.getClass()).intValue();
				int deviceIndex = DeviceTypes.getDeviceId(device.getClass()).intValue();
				// For example gateway order 2, device id 65 and command play give ac-be_play,
				// since 65 splits into 1 and 4.
				String data = CccReporter.encodeIndex(gatewayIndex)+"-"+CccReporter.encodeIndex(deviceIndex)+"_"+commandString;
				getInstance().send(6,data);
			}
		}, "ccc6");
	}
	public static void reportView(final PageDefinition page) {
		if (!enabled) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				int type = 0;
				// Normal is matched by both name and toString; a type matching none of the five is
				// sent as 0, which encodes as aa.
				if (PageType2.Normal.name().equals(page.getType()) || PageType2.Normal.toString().equals(page.getType())) {
					type = 1;
				}
				if (PageType2.Multi.name().equals(page.getType())) {
					type = 2;
				}
				if (PageType2.View.name().equals(page.getType())) {
					type = 3;
				}
				if (PageType2.Notification.name().equals(page.getType())) {
					type = 4;
				}
				if (PageType2.Widget.name().equals(page.getType())) {
					type = 5;
				}
				getInstance().send(5,CccReporter.encodeIndex(type));
			}
		}, "ccc4");						
	}
	
	public static void reportEvent(final String eventText) {
		if (!enabled) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				getInstance().send(7,eventText);
			}
		}, "ccc6");		
	}	
	
	/**
	 * Writes the flag to preferences and updates the cached copy, so it takes effect at once for
	 * the report methods.
	 */
	public static void setEnabled(boolean theEnabled) {
		SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("cccEnabled",theEnabled);
		editor.commit();	
		enabled = theEnabled;
	}
	/**
	 * Reads preferences each time and defaults to false when the key is absent.
	 */
	public static boolean isEnabled() {
		SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);		
		return prefs.getBoolean("cccEnabled",false);
	}
	// Encodes the index as two characters of the alphabet
	private static String encodeIndex(int index) {
		// The first character is index / 61 and the second index % 61, so 5 gives af and 125 gives
		// cd; indexes from 0 to 3781 fit, while a negative or larger index makes charAt throw.
		int firstValue = index / alphabetSize;
		int secondValue = index % alphabetSize;
		
		String result = "";
		result += ("abcdefghijklmnopqrstuvwxyz1234567890"+
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ").charAt(firstValue);
		result +=("abcdefghijklmnopqrstuvwxyz1234567890"+
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ").charAt(secondValue);
		return result;
	}

	public static void reportStartup() {
		// Checks preferences rather than the cached flag, so it works before anything has loaded
		// that flag; its task's getInstance then loads it.
		if (!isEnabled()) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				// The data joins variant, version and install time in milliseconds with dashes.
				String data = ""+IRControlApplication.getVariant()+"-"+IRControlApplication.getVersion()+"-"+IRControlApplication.getInstance().getInstallDate().getTime();
				getInstance().send(1,data);
				
			}
		}, "ccc 1");
	}
	public static void reportNote(final String theMessage) {
		if (!enabled) {
			return;
		}		
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				getInstance().send(7,theMessage);
				
			}
		}, "ccc7");
	}
    public static void reportDailySummary() {
    	if (!enabled) {
    		return;
    	}
    	ThreadPool.execute(new TaskBase() {
    		
    		@Override
    		public void execute() {
    			Context c = IRControlApplication.getInstance();
    			SharedPreferences prefs = c.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
    			// A summary goes out only when more than five days, 432000000 ms, have passed
    			// since the last one; with no stored time, 0 makes the first call send.
    			Long time = prefs.getLong("ccclasttime", 0);
    			Long timeLimit = time+(5*24*60*60*1000);
    			if (timeLimit < new Date().getTime()) {
					
    				// Gateways are counted per class, each class written as its order code then
    				// its count, for example order 2 with 3 gateways as acad.
    				HashMap<Class<? extends Gateway>, Integer> gatewayCount = new HashMap<Class<? extends Gateway>,Integer>();    		
    				for (Gateway gateway: ControlRegistry.getInstance().getGateways()) {
    					if (gatewayCount.get(gateway.getClass()) == null) {
    						gatewayCount.put(gateway.getClass(),new Integer(1));
    					} else {
    						gatewayCount.put(gateway.getClass(),gatewayCount.get(gateway.getClass())+1);
    					}
    				}
    				String gatewayString = "";
    				for (Class<? extends Gateway> gatewayClass: gatewayCount.keySet()) {
    					Integer orderCode = GatewayRegistry.getOrder(gatewayClass);
    					if (orderCode != null) {
    						gatewayString+=CccReporter.encodeIndex(orderCode)+CccReporter.encodeIndex(gatewayCount.get(gatewayClass));
    					}
    				}
    				//Devices and detecting of simulation
    				HashMap<Class<? extends Device2>, Integer> deviceCount = new HashMap<Class<? extends Device2>,Integer>();
    				boolean containsSimulation = false;
    				Device2[] devices = ControlRegistry.getInstance().getDevices();
    				for (Device2 device: devices) {
    					if (deviceCount.get(device.getClass()) == null) {
    						deviceCount.put(device.getClass(),new Integer(1));    						
    					} else {
    						deviceCount.put(device.getClass(),deviceCount.get(device.getClass())+1);
    					}
    					// A device with more than five commands sets the star at the end of the
    					// summary.
    					if (device.getCommands().length > 5) {
    						containsSimulation = true;
    					}
    				}
    				String deviceString = "";
    				for (Class<? extends Device2> deviceClass: deviceCount.keySet()) {
    					Integer orderCode = DeviceTypes.getDeviceId((Class<? extends Device2>) deviceClass);
    					if (orderCode != null) {
    						deviceString+=CccReporter.encodeIndex(orderCode)+CccReporter.encodeIndex(deviceCount.get(deviceClass));
    					}
    				}
    				
    				PageDefinition[] normalPages = ControlRegistry.getInstance().getSetupsByType(PageType2.Normal);
    				PageDefinition[] multiPages = ControlRegistry.getInstance().getSetupsByType(PageType2.Multi);
    				PageDefinition[] viewPages = ControlRegistry.getInstance().getSetupsByType(PageType2.View);
    				PageDefinition[] notificationPages = ControlRegistry.getInstance().getSetupsByType(PageType2.Notification);
    				PageDefinition[] widgetPages = ControlRegistry.getInstance().getSetupsByType(PageType2.Widget);
    				
    				// Each page type with at least one page adds its code 1 to 5 and its count;
    				// empty types add nothing.
    				String pageString = "";
    				if (normalPages.length > 0) {
    					pageString += CccReporter.encodeIndex(1)+CccReporter.encodeIndex(normalPages.length);
    				}
    				if (multiPages.length > 0) {
    					pageString += CccReporter.encodeIndex(2)+CccReporter.encodeIndex(multiPages.length);
    				}
    				if (viewPages.length > 0) {
    					pageString += CccReporter.encodeIndex(3)+CccReporter.encodeIndex(viewPages.length);
    				}
    				if (notificationPages.length > 0) {
    					pageString += CccReporter.encodeIndex(4)+CccReporter.encodeIndex(notificationPages.length);
    				}
    				if (widgetPages.length > 0) {
    					pageString += CccReporter.encodeIndex(5)+CccReporter.encodeIndex(widgetPages.length);
    				}
    				// Result shape: gateways, a dash, devices, a dot, pages and an optional star.
    				String fullString = gatewayString+"-"+deviceString+"."+pageString+((containsSimulation) ? "*" : "");
    				getInstance().send(2,fullString);
    				
					// The time is stored only after send returns, so a send that throws leaves the
					// old time in place.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("ccclasttime", new Date().getTime());
					editor.commit();    				
    				
    			}
    		}
    	}, "ccc 1");    	
    }
    
	/**
	 * Synchronized so concurrent pool tasks create one instance; the first call also sets the
	 * client up and loads the enabled flag, and each later call logs the client in again.
	 */
	private static synchronized CccReporter getInstance() {
		if (instance == null) {
			instance = new CccReporter();
			instance.initClient();
			enabled = isEnabled();
		} else {
			instance.configureClient();
		}
		return instance;
	}

	/**
	 * Reuses an id stored under cccid and asks the server for a new one only when none is stored.
	 */
	private void initClient() {
		client = ApiClient.newInstance();
		client.setServerUrl(IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).getString("cccServerUrl", "https://api.service.example/"));
		client.setScriptName("ccc");
		configureClient();
		Context c = IRControlApplication.getInstance();
		SharedPreferences prefs = c.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		String localCccId = prefs.getString("cccid", null);
		if (StringUtils.isNotEmpty(localCccId)) {
			cccId = localCccId;
		} else {
			fetchCccId();
		}
		
	}

	private void configureClient() {
		client.login("cccagent", "PASSWORD_PLACEHOLDER");		
	}	

	private void fetchCccId() {
		// Only the default locale's country code is sent; the returned id is saved so later starts
		// skip this request.
		String country = "<data><country>"  + Locale.getDefault().getCountry() + "</country></data>";
		ControlTowerRequest request = client.newRequest();
		request.addParam("command", "GetCccId");
		request.addParam("data", country);
		request.execute();
		cccId = XmlUtils.getChildText(client.parseDocument(request.getResponse()), "id");
		Context c = IRControlApplication.getInstance();
		SharedPreferences prefs = c.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cccid", cccId);
		editor.commit();
		Log.logDebug("CccId "+cccId,LogCategory.APPLICATION);
	}	
}
