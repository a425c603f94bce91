/*
 * Models a device behind a Harmony hub whose command labels come from the hub's configuration.
 * connect calls initialize, which looks up the HarmonyGateway and runs loadConfig on the thread
 * pool. That task polls the gateway for this device's JSON config and fills actionIds from the
 * "function" entries of each controlGroup. It then relabels the HarmonyCommands through
 * applyActionIds and finally sets initialized. executeCommand waits on that flag before queueing a
 * command on the gateway, and isConnected reports the same flag.
 */
package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.harmony.json.JsonArrayNode;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * implementation of a Harmony Device. 
 */
public class HarmonyDevice extends ConnectableDevice {
	/**
	 * This flag is written by the loadConfig task after actionIds is filled and labels are
	 * applied. executeCommand and isConnected read it.
	 */
	private boolean initialized = false;
	
	/**
	 * Maps each function's name in the hub config to its "action" attribute. HarmonyCommand
	 * harmony names are looked up here.
	 */
	private HashMap<String, String> actionIds = new HashMap<String, String>();
	private JsonObjectNode config;
	private String deviceId;

	/**
	 * creates an empty Device
	 */
	public HarmonyDevice() {
	}

	/**
	 * creates a Device from xml definition
	 * 
	 * @param node xml node to parse
	 */
	public HarmonyDevice(Node node) {
		super(node);
		// The harmony.device element is the one written by headerToXml. When it is absent,
		// deviceId stays null.
		if (XmlUtils.hasValue(node, "harmony.device", String.class)) {
			deviceId = XmlUtils.getValue(node, "harmony.device");
		}
	}

	/**
	 * Each HarmonyCommand takes the looked-up value as its label. A name with no entry keeps its
	 * current label and logs a configuration error.
	 */
	private void applyActionIds() {
		for (Command command : getCommands()) {
			if (command instanceof HarmonyCommand) {
				HarmonyCommand hc = (HarmonyCommand)command;
				String actionName = actionIds.get(hc.getHarmonyName());
				if (actionName != null) {
					hc.setLabel(actionName);
				} else {
					Log.logError("There was no action found with id " + hc.getHarmonyName() + " on Harmony Device " + getId() + "/" + deviceId, LogCategory.CONFIGURATION); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	public String getTypeName() {
		return "Harmony IR Device"; //$NON-NLS-1$
	}
	
	/**
	 * command factory method
	 * 
	 * @param node xml node to parse
	 * @return created command ir instance
	 */
	@Override
	public Command createCommand(Node node) {
		return new HarmonyCommand(this, node);
	}
	
	/**
	 * params[0] is expected to be the command id.
	 */
	public void executeCommand(Action action, Object[] params) {
		if (!initialized) {
			HarmonyGateway gw = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), HarmonyGateway.class);
			if (gw == null) {
				Log.logError("No Gateway found to execute Command " + params[0] + " Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return;
			}
			// If the socket cannot be opened, the gateway is initialized first. openSocket is then
			// called 60 times, sleeping 500 ms after each failure, so this waits at most about 30
			// s.
			if (!gw.openSocket()) {
				ControlRegistry.getInstance().initGateway(gw, true);
				for (int i = 0; i < 60; i++) {
					if (!gw.openSocket()) {
						try {
							Thread.sleep(500L);
						} catch (Exception ignored) { }
					}
				}
			}
			// connect only starts the asynchronous loadConfig, so this polls initialized for up to
			// 60 × 500 ms = 30 s.
			connect();
			for (int i = 0; i < 60; i++) {
				if (!initialized) {
					try {
						Thread.sleep(500L);
					} catch (Exception ignored) { }
				}
			}
			
			if (!initialized) {
				Log.logError("Command " + params[0] + "c ould not been send. Device " + getId() + " is not initialized.", LogCategory.GATEWAYCOMM); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
		}
		
		// Only a single-element params array is handled. Any other shape returns without doing
		// anything.
		if (params != null && params.length == 1) {
			HarmonyCommand command = (HarmonyCommand)findCommand((String)params[0]);
			if (command != null) {
				// The action must be an IrAction, or the cast throws.
				command.setDevice((IrAction)action);
				Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
				if (gateway != null && command != null) {
					gateway.enqueueCommand(this, command);
					return;
				} else if (command == null) {
					Log.logError("No Command found with id " + params[0], LogCategory.CONFIGURATION); //$NON-NLS-1$
				} else if (gateway != null) {
					return;
				} else {
					Log.logError("No Gateway definition found with id " + getGatewayName(), LogCategory.CONFIGURATION); //$NON-NLS-1$
				}
			} else {
				Log.logError("There is no command " + params[0] + " on Harmony device " + getId(), LogCategory.CONFIGURATION); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * loads the configuration from the gateway
	 * 
	 * @param deviceName device name
	 */
	public void loadConfig(final HarmonyGateway gateway, final String deviceName) {
		// Runs on the thread pool so the caller does not block while the hub answers.
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() throws InterruptedException {
				long start = new Date().getTime();
				// Retries findDevice every 200 ms until it returns a config. After 15000 ms, about
				// 75 attempts, it logs an error and returns with initialized still false. A null
				// gateway simply waits out that timeout.
				while (true) {
					if (gateway != null) {
						config = gateway.findDevice(deviceName);
						if (config != null) {
							break;
						}
					}
					if (new Date().getTime() - start > 15000) {
						Log.logError("Harmony device " + getId() + " could not been initialized", LogCategory.GATEWAYCOMM); //$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
					Thread.sleep(200L);
				}
				
				// Without a controlGroup array the device still becomes initialized, reporting 0
				// commands.
				JsonArrayNode cg = config.getArrayByName("controlGroup"); //$NON-NLS-1$
				if (cg != null) {
					for (JsonNode node : cg.getChildren()) {
						if (node instanceof JsonObjectNode) {
							JsonArrayNode children = ((JsonObjectNode)node).getArrayByName("function"); //$NON-NLS-1$
							for (JsonNode action : children.getChildren()) {
								if (action instanceof JsonObjectNode) {
									JsonObjectNode action2 = (JsonObjectNode)action;
									// A function name that appears again overwrites the earlier
									// action value.
									actionIds.put(action2.getName(), action2.getAttribute("action")); //$NON-NLS-1$
								}
							}
						}					
					}
				}
				
				Log.logInfo("Harmony device " + getId() + " connected to " + getGatewayName() + " (" + actionIds.size() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						" commands)", LogCategory.GATEWAYCOMM); //$NON-NLS-1$
				
				// Labels are applied before initialized is set, so a waiting executeCommand sees
				// labelled commands.
				applyActionIds();
				
				initialized = true;
			}
		}, "Initialize Harmony Device"); //$NON-NLS-1$
		
	}
	
	public boolean isConfigurable() {
		return true;
	}

	@Override
	public String headerToXml(String indent) {
		// The device id follows the header fields inside the Device element, so the XML constructor can read it back
		// from harmony.device.
		return super.headerToXml(indent) + 
				indent + "<harmony.device>" + deviceId + "</harmony.device>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void addCommand(Command command) {
		if (command instanceof HarmonyCommand) {
			HarmonyCommand hc = (HarmonyCommand)command;
			String hid = hc.getHarmonyName();
			// The label comes from actionIds and is null if the id is unknown or the config has
			// not loaded yet.
			hc.setLabel(actionIds.get(hid));
		}
		super.addCommand(command);
	}

	public boolean isEditable() {
		return true;
	}

	public boolean isPersistent() {
		return true;
	}

	public String getType() {
		return "Harmony"; //$NON-NLS-1$
	}

	@Override
	public void connect() {
		// Config loading is scheduled before the superclass connect runs.
		initialize(deviceId);
		super.connect();
	}

	@Override
	public Command createCommand() {
		return new HarmonyCommand(this);
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public DeviceEditor createEditor() {
		return new HarmonyDeviceEditor(this);
	}

	/**
	 * initializes the Harmony Deivce by loading its configuration from the Gateway
	 * 
	 * @param deviceName name of the device saved in gateway
	 */
	public void initialize(String deviceName) {
		// The runtime registry is searched first, then setup data. If both miss, loadConfig
		// receives null and times out after 15 s.
		HarmonyGateway ger = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), HarmonyGateway.class);
		if (ger == null) {
			ger = SetupDataManager.getInstance().findGatewayOfType(getGatewayName(), HarmonyGateway.class);
		}
		loadConfig(ger, deviceName);
	}

	/**
	 * Returns null for an unknown id or before the config has loaded.
	 */
	public String getActionName(String id) {
		return actionIds.get(id);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public EditableItem getEditItem() {
	return createEditor();
}

	@Override
	public boolean isConnected() {
		return initialized;
	}
}
