/*
 * Gateway for a Hue bridge that owns the list of lights and groups read from the bridge. Every
 * bridge call goes through processRequest, which connects on demand, spaces requests with a
 * throttle, sends the request, and reacts to group or light creation and deletion by rescanning.
 * initialize reads the config, then the lights, then the groups, and registers each device with
 * ControlRegistry while firing "connected" events. The connecting flag also serves as the
 * connected state. The bridge is also recognised from multicast DNS announcements in accept. The
 * username is read from XML and written back in xmlWithId; while it is missing, the gateway
 * reports that it is not registered.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.Doser;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.MulticastHostTarget;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Gateway implementation for Philips Hue
 */
public class HueGateway extends RestGateway implements MulticastHostTarget {

	/**
	 * Set by a "select" command and published under the gateway id plus "-selected".
	 */
	private String selectedDeviceId;
	private String username;
	private ArrayList<HueDevice2> devices = new ArrayList<HueDevice2>();
	/**
	 * Set to true at the start of initialize, before any request, so the processRequest calls made
	 * inside initialize do not call initialize again. It is reset to false when reading lights or
	 * groups fails.
	 */
	private boolean connecting = false;
	/**
	 * throttle() is called before every send, so requests to the bridge are spaced by this Doser.
	 */
	private Doser requestThrottle = new Doser(100 + 50);

	public static int getDefaultPort() {
		return 80;
	}

	@Override
	protected void createWorkerThread() {
		// No worker thread is started here. The method only looks up the gateway registered as
		// "gw.UPnP" and calls isActive on it when it exists.
		UpnpDiscovery discovery = ControlRegistry.getInstance()
				.findGatewayOfType("gw.UPnP", UpnpDiscovery.class);
		if (discovery != null)
			discovery.isActive();
	}

	@Override
	public boolean hasExtraSettings() {
		// A null or empty username means this app still has to register on the bridge.
		return username == null || username.length() == 0;
	}

	@Override
	public String getExtraInfo() {
		if (hasExtraSettings()) {
			return "Hue Gateway is not registered on Hue Bridge";
		}
		return super.getExtraInfo();
	}

	@Override
	public String getExtraAddress(){
		// Only HueLight and HueGroup instances are counted, so the result reads, for example, "3
		// Light Devices, 1 Groups".
		int lights = 0;
		int groups = 0;
		for (HueDevice2 dev : devices){
			if (dev instanceof HueLight){
				lights ++;
			}else if (dev instanceof HueGroup){
				groups ++;
			}
		}
		return lights + " Light Devices, "+groups+" Groups";
	}

	@Override
	public boolean isNetworkAvailable() {
		return isConnected();
	}

	public String getSelectedDeviceId() {
		return selectedDeviceId;
	}

	@Override
	protected boolean isReady() {
		// Without an IP there is nothing to send to, so the superclass check is skipped.
		if (getIp() == null || getIp().length() == 0) {
			return false;
		} else {
			return super.isReady();
		}
	}

	public boolean providesDevices() {
		return true;
	}

	@Override
	public boolean isConnected() {
		// Reports the connecting flag, which becomes true when initialize starts and not only
		// after it succeeds.
		return connecting;
	}

	public HueDevice2 findDevice(String id) {
		// Compares against getGatewayId. For groups this is "HUEG-<gateway>-<id>", while
		// HueGroup.connect looks up lights with "HUE-<gateway>-<id>".
		for (HueDevice2 dev : devices) {
			if (dev.getGatewayId().equals(id)) {
				return dev;
			}
		}
		return null;
	}

	@Override
	public void execute(Device2 device, Command command) {
		if (command instanceof HueStateCommand) {
			// The state is read synchronously, and the finished request is then handed to the
			// command if the command is a Receiver.
			GetLightStateRequest req = new GetLightStateRequest(this, (HueDevice2) device);
			processRequest(req);		
			if (command instanceof Receiver) {
				((Receiver)command).receive(req);
			}
		} else if (command instanceof HueCommand && device instanceof HueDevice2) {
			HueCommand hueCommand = (HueCommand) command;
			// "select" is handled locally and sends nothing to the bridge; every other command id
			// becomes a set-state request.
			if ("select".equals(hueCommand.getCommandId())) {
				selectedDeviceId = device.getGatewayId();
				EventDispatcher.fire(new Event(getGatewayId() + "-selected", "selected",
						selectedDeviceId));
			} else {
				processRequest(new SetLightStateRequest(this, (HueDevice2) device, hueCommand));
			}
		}
	}

	@Override
	public void setInfo(GatewayInfo info) {
		// Any HueRequest passed in as info is sent to the bridge; other GatewayInfo values are
		// ignored.
		if (info instanceof HueRequest) {
			processRequest((HueRequest) info);
		}
	}

	/**
	 * Send request to the gateway. Check for bridge errors and trigger pause in
	 * command execution.
	 */
	public void processRequest(HueRequest request) {
		// The outer try catches failures while sending, and the inner try catches failures while
		// handling the response. Both clear the request's connection and log the error instead of
		// throwing.
		try {
			if (!isConnected()) {
				// Connects lazily. initialize is synchronized and calls back into this method, but
				// connecting is already true by then, so it does not loop.
				initialize();
			}
			requestThrottle.throttle();
			super.send(request);
			try {
				String bridgeError = request.getError();
				if (bridgeError != null) {
					Log.logError("Error while processing HUE operation: " + bridgeError,
							LogCategory.GATEWAYCOMM);
				} else if (request instanceof DeleteGroupRequest){
					Device2 dev = request.getDevice();
					devices.remove(dev);
					refreshDevices();
					Log.logInfo("Hue Group "+dev.getGatewayId()+"("+dev.getName()+") deleted", LogCategory.GATEWAYCOMM);
					pause();
				} else if (request instanceof CreateGroupRequest){
					// After a group is created, a rescan adds the new group with its bridge id to
					// the device list.
					request.getDevice();
					refreshDevices();
					pause();
				} else if (request instanceof DeleteLightRequest){
					Device2 dev = request.getDevice();
					devices.remove(dev);
					Log.logInfo("Hue Light "+dev.getGatewayId()+"("+dev.getName()+") deleted", LogCategory.GATEWAYCOMM);
					refreshDevices();
					pause();
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while processing HUE operation", LogCategory.GATEWAYCOMM,
						e);
				request.setConnection(null);
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while sending HTTP request " + e.toString(),
					LogCategory.GATEWAYCOMM, e);
			request.setConnection(null);
		}
	}

	@Override
	public String getXmlType() {
		return "Hue";
	}

	public HueGateway(Node node) {
		super(node);
		// The username is taken from XML only when the node holds a value, so a gateway without
		// one stays unregistered.
		if (XmlUtils.hasValue(node, "username", String.class)) {
			username = XmlUtils.getString(node, "username");
		}
		MulticastDns.getInstance();
	}

	public HueGateway() {
		super();
	}

	@Override
	public String getTypeName() {
		return "Philips Hue Gateway";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public boolean accept(DnsService service) {
		// Only services whose display name ends in "Philips-hue.local" are considered. A service
		// matches either by host equal to the configured IP, or by its "id" attribute equal to the
		// configured MAC.
		if (service.getDisplayName().endsWith("Philips-hue.local")) {
			if (getIp() != null && getIp().equals(service.getHost())) {
				if (!isConnected()) {
					initialize();
				}
				return true;
			} else if (getMac() != null
					&& getMac().equals(service.getAttribute("id"))) {
				// A MAC match fills in the IP only when none is set, so a configured IP is never
				// overwritten.
				if (getIp() == null) {
					setIp(service.getHost());
				}
				if (!isConnected()) {
					initialize();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public String xmlWithId(String tab) {
		String result = ""+super.xmlWithId(tab);
		if (username != null && username.length() > 0){
			// Only a non-empty username is written, matching the hasExtraSettings test.
			result += tab+"<username>"+username+"</username>\n\r";
		}
		return result;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public EditableItem getEditItem(){
		return new HueGatewaySetup(this);
	}

	public HueDevice2[] getDevices() {
		// Returns a new array, so callers can iterate it while the list changes.
		return devices.toArray(new HueDevice2[devices.size()]);

	}

	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		result.addAll(Arrays.asList(super.getProperties()));
		PropertyDescriptor pd = new PropertyDescriptor(SenderType.Gateway, getTypeName(),
				getGatewayId(), ValueType.Boolean, "initialized");
		pd.addValue("true");
		pd.addValue("false");
		result.add(pd);
		pd = new PropertyDescriptor(SenderType.Gateway, getTypeName(),
				getGatewayId(), ValueType.Boolean, "connected");
		pd.addValue("true");
		pd.addValue("false");
		result.add(pd);
		pd = new PropertyDescriptor(SenderType.Gateway, getTypeName(),
				getGatewayId() + "-selected", ValueType.String, "selected");
		pd.addValue("true");
		pd.addValue("false");
		result.add(pd);
		return (PropertyDescriptor[]) result.toArray(new PropertyDescriptor[result.size()]);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ktip;
	}

	@Override
	public synchronized void initialize() {
		super.initialize();
		// Does nothing without an IP or while the connecting flag is already set.
		if (getIp() != null && !isConnected()) {
			// "connected" is fired and the flag is set before any request, so the nested
			// processRequest calls do not start initialize again.
			EventDispatcher.fire(new Event(getGatewayId(), "connected", Boolean.TRUE));
			connecting = true;
			// Devices are rebuilt from the bridge on every initialize; the config request's result
			// is not checked.
			devices.clear();
			try {
				GetConfigRequest request = new GetConfigRequest(this);
				processRequest(request);
				GetLightsRequest lightsRequest = new GetLightsRequest(this);
				processRequest(lightsRequest);
				// A failed lights request aborts initialization before groups are read, and clears
				// the flag so a later request tries again.
				if (lightsRequest.getError() != null) {
					connecting = false;
					return;
				}
				for (HueLight light : lightsRequest.getLights()) {
					Log.logInfo("Philips Hue Light detected: " + light.getGatewayId()
							+ "/" + light.getName(), LogCategory.GATEWAYCOMM);
					ControlRegistry.getInstance().addDevice(light);
					devices.add(light);
					EventDispatcher
							.fire(new Event(light.getGatewayId(),
									"connected", Boolean.TRUE));
				}
				GetGroupsRequest groupsRequest = new GetGroupsRequest(this);
				processRequest(groupsRequest);
				if (groupsRequest.getError() != null) {
					connecting = false;
					return;
				}
				for (HueGroup group : groupsRequest.getGroups()) {
					Log.logInfo("Philips Hue Group detected: " + group.getGatewayId()
							+ "/" + group.getName(), LogCategory.GATEWAYCOMM);
					ControlRegistry.getInstance().addDevice(group);
					devices.add(group);
					EventDispatcher
							.fire(new Event(group.getGatewayId(),
									"connected", Boolean.TRUE));
				}
				// "initialized" is fired only when both the lights request and the groups request
				// succeed.
				EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
			} catch (Exception e) {
				Log.logError(
						"Error while initializing Hue Gateway " + getGatewayId(),
						LogCategory.GATEWAYCOMM);
				connecting = false;
			}
		}
	}
	
	public void refreshDevices(){
		// Groups are read before lights. Stale entries are removed only when both requests
		// succeed: if groups fail nothing changes, and if lights fail, new groups are added but
		// nothing is removed.
		Log.logInfo("Rescan groups on Hue Device "+getGatewayId(), LogCategory.GATEWAYCOMM);
		//search groups and lights of this bridge 
		GetGroupsRequest groupsRequest = new GetGroupsRequest(this);
		processRequest(groupsRequest);
		if (groupsRequest.getError() == null) {
			HueGroup [] foundGroups = groupsRequest.getGroups();
			for (HueGroup group : foundGroups) {
				// Every device found is registered again, including known ones, while contains,
				// which uses unique-id equality, keeps duplicates out of the list.
				ControlRegistry.getInstance().addDevice(group);
				if (!devices.contains(group)){
					devices.add(group);
				}
				EventDispatcher
						.fire(new Event(group.getGatewayId(),
								"connected", Boolean.TRUE));
			}
			GetLightsRequest lightsRequest = new GetLightsRequest(this);
			processRequest(lightsRequest);
			if (lightsRequest.getError() == null) {
				HueLight [] foundLights = lightsRequest.getLights();
				for (HueLight light : foundLights) {
					ControlRegistry.getInstance().addDevice(light);
					if (!devices.contains(light)){
						devices.add(light);
					}
				}
				//remove removed devices
				for (HueDevice2 dev: devices.toArray(new HueDevice2 [devices.size()])){
					if (dev instanceof HueGroup){
						boolean found = false;
						for (HueGroup g : foundGroups){
							// Equality by unique id means a device is kept when the bridge still
							// reports it, even as a new instance.
							if (g.equals(dev)){
								found = true;
								break;
							}
						}
						if (!found){
							devices.remove(dev);
						}
					}
					if (dev instanceof HueLight){
						boolean found = false;
						for (HueLight g : foundLights){
							if (g.equals(dev)){
								found = true;
								break;
							}
						}
						if (!found){
							devices.remove(dev);
						}
					}
				}
			}
		}
	}
	
	

}
