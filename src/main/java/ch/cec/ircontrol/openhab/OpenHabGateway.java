/*
 * Gateway to an openHAB server over its REST interface. It finds the server by multicast DNS,
 * where a response is accepted only when its host's MAC matches the configured one. It checks the
 * connection with a status request and caches the server's things by UID. From each thing's
 * channels it builds ItemCommands, and it executes them as item reads or POSTs. initialize and
 * isActive depend on each other: isActive schedules initialize while the gateway is disconnected,
 * and initialize calls isActive once connected with an empty cache. The "things" map is shared
 * state, filled lazily by whichever path runs first.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.hue.SetLightStateRequest;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.MulticastDns.ResponseListener;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public class OpenHabGateway extends RestGateway implements ResponseListener{

	/**
	 * Filled from the status response in initialize and returned as the network name; it is ""
	 * when that request got no connection.
	 */
	private String version;
	/**
	 * Prefix of every request path, for example "/rest" + "/things". It can be replaced by the XML
	 * "rest" attribute or by the setup form.
	 */
	private String restPath = "/rest";
	/**
	 * Things keyed by UID. isActive fills it, and a UID already present is passed to merge rather
	 * than replaced.
	 */
	private HashMap<String, OpenHabThing> things = new HashMap<String,OpenHabThing>();
	/**
	 * Set only after a things response arrived while an IP was known.
	 */
	private boolean thingsLoaded = false;
	
	public OpenHabGateway(){
		super();
	}
	
	public OpenHabGateway(Node node) {
		super(node);
		if(XmlUtils.hasAttribute(node, "rest", String.class)) {
			restPath = XmlUtils.getAttribute(node, "rest");
		}
		MulticastDns.getInstance();
	}

	public static int getDefaultPort(){
		return 8080;
	}
	
	@Override
	public String getTypeName() {
		return "openHAB 2.0";
	}

	/**
	 * Sends the status request synchronously. Only an error-free reply marks the gateway connected
	 * and, with an empty cache, loads the things. isActive will then take its request path,
	 * because the connected flag is already set.
	 */
	@Override
	public synchronized void initialize() {
		super.initialize();
		if(getIp() != null){
			OpenHabStatusRequest req = new OpenHabStatusRequest(this);
			sendOperation(req, false);
			version = req.getVersion();
			if(req.getError() == null){
				updateConnected(true);
				if(things.size() == 0){
					isActive();
				}
			}
		}
	}
	
	/**
	 * Only ItemCommands are handled. A command whose action is an OpenHabAction fetches the item's
	 * state and hands it to that action's receiver. Every other command is POSTed with its command
	 * text as the body.
	 */
	@Override
	public void execute(Device2 device, Command command) {
		if (command instanceof ItemCommand){
			ItemCommand itemCommand = (ItemCommand)command;
			if (itemCommand.getAction() instanceof OpenHabAction){
				OpenHabAction action = (OpenHabAction)(itemCommand.getAction());
				// The device must be an OpenHabDevice, or the cast throws.
				ColorItem colorItem = new ColorItem(this, (OpenHabDevice)device, itemCommand.getItemName());
				send(colorItem);
				action.dispatch(colorItem);
			}else{
				OpenHabItemPost req = new OpenHabItemPost(this, (OpenHabDevice)device, itemCommand.getItemName(), itemCommand.getCommand());
				if (itemCommand.getAction() != null) {
					String v = itemCommand.getAction().getValue();
					// A non-empty action value replaces the command text as the body. For example,
					// a command built with the text "Dimmer" posts an action value of "50"
					// instead.
					if (v != null && v.length() > 0) {
						req.setValue(v);
					}
				}
				// Active or enabled commands are repeated until the command becomes selectable.
				// The loop runs at most 200 passes with a 100 ms sleep between them, about 20
				// seconds. Each pass sends only while the command is active or visible.
				if((itemCommand.isActive() || itemCommand.isEnabled())){
					Log.logDebug("Start Volume Timing", LogCategory.GATEWAYCOMM);
					int i = 0;
					while(!itemCommand.isSelectable() && i < 200){
						if(itemCommand.isActive() || itemCommand.isVisible()){
							send(req);
						}
						i++;
						try {
							Thread.sleep(100);
						} catch (Exception e) {}
					}
					Log.logDebug("Send Volume Timing", LogCategory.GATEWAYCOMM);
				}else{
					send(req);
				}
			}
		}
	}

	/**
	 * Only OpenHabRequest instances are sent to the server. Any other info type produces no
	 * request.
	 */
	@Override
	public void setInfo(GatewayInfo info) {
		if (info instanceof OpenHabRequest){
			OpenHabRequest request = (OpenHabRequest)info;
			send(request);
		}
		else if (info instanceof SetLightStateRequest)
		{
			((SetLightStateRequest)info).getLightState();
		}
	}
	
	

	/**
	 * Reacts only to the openHAB SSL service, and only while no IP is set. The MAC is resolved
	 * from the cache first, then after an ARP refresh, and finally by active resolution. A host
	 * whose MAC differs from the configured one is ignored.
	 */
	@Override
	public void onResponse(DnsService service) {
		
		if(service.getDisplayName().contains("_openhab-server-ssl._tcp.local") && (getIp() == null || getIp().length() == 0)){	
			String mac = NetworkScanner.getInstance().getMacForIp(service.getHost());
			if (StringUtils.isEmpty(mac)) {
				NetworkScanner.getInstance().refreshArpEntry(service.getHost());
				mac = NetworkScanner.getInstance().getMacForIp(service.getHost());
				if (StringUtils.isEmpty(mac)) {
					mac = NetworkScanner.getInstance().resolveMacForIp(service.getHost());					
				}
			}
			if (mac != null && mac.equals(getMac())) {
				final String address = service.getHost();
				setIp(address);
				TaskBase testPing = new TaskBase() {
					@Override
					public void execute() throws IOException {
						// Reachability is tested on the thread pool with a 1000 ms timeout, so the
						// DNS callback is not blocked.
						if (InetAddress.getByName(address).isReachable(1000)) {
							Log.logInfo("Gateway " + getGatewayId() + " detected at " + address, LogCategory.NETWORK);
							updateConnected(true);
							registerIfOnline();
						} else {
							updateConnected(false);
						}	
					
					}
					@Override
					public void onError() {
						Log.logInfo("Gateway " + getGatewayId() + " not reachable at " + address, LogCategory.NETWORK);
						updateConnected(false);
					}
				};
				ThreadPool.execute(testPing, "Send Ping to Gateway " + getGatewayId());
			}
		}
		
		// Runs for every DNS response, matching or not, so any response can trigger a things load
		// while the cache is empty.
		if(things.size() == 0){
			isActive();
		}
	}

	/**
	 * Turns a thing's channels into commands by item type. Each linked item is first fetched
	 * through a ColorItem request, which yields its label or options, so building costs one
	 * request per linked item. Command ids are the label passed through toIdentifier plus a suffix
	 * such as ".on". Types that are not listed produce no commands.
	 */
	public ItemCommand[] buildCommands(OpenHabDevice device, OpenHabThing thing) {
		ArrayList<ItemCommand> commands = new ArrayList<ItemCommand>();
		String id;
		
		for (ItemInfo itemInfo : thing.getChannels()) {
			// A String item yields one command per option, with the option text as both command
			// and id. Read-only items yield none.
			if("String".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					if(!item.isReadOnly()){
						for(String option : item.getOptions()){
							ItemCommand command = new ItemCommand(device);
							command.setItemName(linkedItem);
							command.setCommand(option);
							commands.add(command);
							command.setCommandId(option);
						}
					}
				}
			}
			if("Switch".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("ON");
					commands.add(command);
					command.setCommandId(id + ".on");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("OFF");
					commands.add(command);
					command.setCommandId(id + ".off");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("STATE");
					commands.add(command);
					command.setCommandId(id + ".state");
				}
			}
			if("Player".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("PLAY");
					commands.add(command);
					command.setCommandId(id + ".play");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("PAUSE");
					commands.add(command);
					command.setCommandId(id + ".pause");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("NEXT");
					commands.add(command);
					command.setCommandId(id + ".next");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("PREVIOUS");
					commands.add(command);
					command.setCommandId(id + ".previous");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("REWIND");
					commands.add(command);
					command.setCommandId(id + ".rewind");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("FASTFORWARD");
					commands.add(command);
					command.setCommandId(id + ".fastforward");
				}
			}
			if("Contact".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("OPEN");
					commands.add(command);
					command.setCommandId(id + ".open");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("CLOSED");
					commands.add(command);
					// The id suffix is ".close" while the command sent is "CLOSED".
					command.setCommandId(id + ".close");
				}
			}
			// A Dimmer also matches the block below, so it gets these six commands plus the typed
			// "Dimmer" one, seven in all. A Color item gets six.
			if("Color".equals(itemInfo.getItemType()) || "Dimmer".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("ON");
					commands.add(command);
					command.setCommandId(id + ".on");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("OFF");
					commands.add(command);
					command.setCommandId(id + ".off");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("STATE");
					commands.add(command);
					command.setCommandId(id + ".state");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("INCREASE");
					commands.add(command);
					command.setCommandId(id + ".increase");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("DECREASE");
					commands.add(command);
					command.setCommandId(id + ".decrease");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("Color");
					command.setType("Color");
					commands.add(command);
					// The typed command carries the bare label identifier without any suffix.
					command.setCommandId(id);
				}
			}
			if("Dimmer".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("Dimmer");
					command.setType("Dimmer");
					commands.add(command);
					command.setCommandId(id);
				}
			}
			if("Rollershutter".equals(itemInfo.getItemType())){
				for(String linkedItem : itemInfo.getLinkedItemNames()){
					ColorItem item = new ColorItem(this, null, linkedItem);
					send(item);
					id = StringUtils.toIdentifier(item.getLabel());
					ItemCommand command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("UP");
					commands.add(command);
					command.setCommandId(id + ".up");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("DOWN");
					commands.add(command);
					command.setCommandId(id + ".down");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("STOP");
					commands.add(command);
					command.setCommandId(id + ".stop");
					command = new ItemCommand(device);
					command.setItemName(linkedItem);
					command.setCommand("MOVE");
					commands.add(command);
					command.setCommandId(id + ".move");
				}
			}
		}
		return (ItemCommand[])commands.toArray(new ItemCommand[commands.size()]);
	}
	
	@Override
	public String xmlWithId(String id) {
		String ret = "" + super.xmlWithId(id);
		// The rest element is written only for a non-empty path.
		if (restPath != null && restPath.length() > 0){
			ret += id + "<rest>" + restPath + "</rest>\n\r";
		}
		return ret;
	}

	
	/**
	 * If the gateway is disconnected, it schedules initialize on the thread pool and returns at
	 * once, so that call loads nothing. Otherwise it GETs /things and turns each object in the
	 * first child of the response into an OpenHabThing.
	 */
	public void isActive(){
		if(!isConnected()){
			Log.logDebug("OpenHab Gateway " + getGatewayId() + " is not initialized. Update Things is not possible", LogCategory.GATEWAYCOMM);
			TaskBase thingRequestTask = new TaskBase() {
				@Override
				public void execute() {
					initialize();
				}
			};
			ThreadPool.execute(thingRequestTask, "OpenHab Initialisation");
			return;
		}
		
		OpenHabThingsRequest req = new OpenHabThingsRequest(this);
		send(req);
		if(req.getConnection() != null){
			JsonObjectHolder json = req.getConnection();
			for(JsonNode node : json.getChild(0).getChildren()){
				if(node instanceof JsonObjectNode){
					OpenHabThing thing = new OpenHabThing((JsonObjectNode)node);
					OpenHabThing existing = things.get(thing.getUid());
					if(existing != null){
						existing.merge(thing);
					}
					else{
						things.put(thing.getUid(), thing);
					}
				}
			}
			// thingsLoaded is set only when an IP is known, even though the things were stored
			// above.
			if(getIp() != null){
				updateConnected(true);
				thingsLoaded = true;
			}
		}
	}
	
	/**
	 * Registers for DNS responses before querying, so replies to this query reach onResponse.
	 */
	@Override
	protected void createWorkerThread() {
		MulticastDns dns = MulticastDns.getInstance();
		dns.addListener(this);
		dns.query("_openhab-server-ssl._tcp.local");
	}

	public void setRestPath(String restPath) {
		this.restPath = restPath;
	}
	
	/**
	 * Uses the configured IP rather than one learned through DNS. It is true only when that IP is
	 * set and the status request returns no error.
	 */
	@Override
	public boolean isNetworkAvailable(){
		if(getConfiguredIp() != null){
			OpenHabStatusRequest req = new OpenHabStatusRequest(this);
			sendOperation(req, false);
			if(req.getError() == null){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * With an empty cache it tries a load first. If the gateway is disconnected, that load is only
	 * scheduled and the lookup returns null.
	 */
	public OpenHabThing getThing(String name){
		if(things.size() == 0){
			isActive();
		}
		return things.get(name);
	}
	
	public String getRestPath() {
		return restPath;
	}

	@Override
	public boolean equals(Object other) {
		if (super.equals(other) && other instanceof OpenHabGateway){
			// The other gateway's port is compared with this gateway's own port.
			return restPath.equals(((OpenHabGateway)other).getRestPath())
				&& getPort() == ((OpenHabGateway)other).getPort();
		}
		return false;
	}

	@Override
	public String getNetworkName() {
		return version;
	}

	@Override
	public int getIconResource() {
		return R.drawable.applications_system;
	}

	@Override
	public String getXmlType() {
		return "openHAB";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new OpenHabSetup(this);
	}

	/**
	 * Keeps only things whose status is ONLINE, OFFLINE or UNKNOWN, sorted by lowercased label.
	 * For example, "bath" sorts before "Kitchen".
	 */
	public OpenHabThing[] getSortedThings() {
		ArrayList<OpenHabThing> ret = new ArrayList<OpenHabThing>();
		for (OpenHabThing thing : things.values()) {
			if ("ONLINE".equals(thing.getStatus())
				|| "OFFLINE".equals(thing.getStatus())
				|| "UNKNOWN".equals(thing.getStatus())){
				ret.add(thing);
			}
		}
		
		Collections.sort(ret, new Comparator() {
			public int compareLabels(OpenHabThing item1, OpenHabThing item2){
				return item1.getLabel().toLowerCase().compareTo(item2.getLabel().toLowerCase());
			}
			@Override
			public int compare(Object o1, Object o2) {
				return compareLabels((OpenHabThing)o1, (OpenHabThing)o2);
			}
		});
		return ret.toArray(new OpenHabThing[ret.size()]);
	}

	public boolean isThingsLoaded(){
		return thingsLoaded;
	}
}
