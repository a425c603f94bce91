/*
 * A Hue bridge group represented as a device. It is built from a group JSON entry that holds light
 * ids, and connect resolves those ids into HueLight objects through the owning gateway. State sent
 * to the group is passed on to each resolved light, and its capabilities are the bitwise AND of
 * its lights' capabilities. refresh saves a changed group on a pool thread: it creates the group
 * when there is no bridge id yet and otherwise updates its name. Timeout, state, response, enabled
 * and poll setters do nothing, and isReady and isEnabled always return false.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.harmony.json.JsonStringNode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;

public class HueGroup extends HueDevice2 implements Refreshable {
	
	/**
	 * The bridge's key for the group. It stays null for a group not yet created on the bridge,
	 * which refresh uses to choose between creating and updating.
	 */
	private String id;
	private String name;
	private String type;
	private String groupClass;
	/**
	 * lightIds comes from the JSON or from setLights, while lights holds the resolved objects
	 * filled by connect or setLights.
	 */
	private ArrayList<String> lightIds = new ArrayList<String>();
	private ArrayList<HueLight> lights = new ArrayList<HueLight>();
	
	public HueGroup() {
		super();
		// Registers "setstate" and "select". The gateway handles "select" itself without a bridge
		// request.
		initCommands();
	}

	private void initCommands() {
		HueCommand setStateCommand = new HueCommand(this);
		setStateCommand.setCommandId("setstate");
		addCommand(setStateCommand);
		HueCommand selectCommand = new HueCommand(this);
		selectCommand.setCommandId("select");
		addCommand(selectCommand);
	}
	
	public HueGroup(JsonObjectNode subNode) {
		super(subNode);
		id = subNode.getName();
		name = subNode.getAttribute("name");
		type = subNode.getAttribute("type");
		groupClass = subNode.getAttribute("class");
		for (JsonNode node : subNode.getArrayByName("lights").getChildren()) {
			// Only string entries of the "lights" array are kept as light ids; other node types
			// are skipped.
			if (node instanceof JsonStringNode) {
				lightIds.add(((JsonStringNode) node).getValue());
			}
		}
		initCommands();
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTypeName() {
		return "Philips Hue Group";
	}

	public String getType() {
		return type;
	}

	public String getGroupClass() {
		return groupClass;
	}

	public HueLight[] getLights() {
		return lights.toArray(new HueLight[lights.size()]);
	}

	@Override
	public void setTimeout(int newTimeout) {
	}

	@Override
	public void setState(Event state, Receiver receiver) {
	}

	@Override
	public void setResponse(Receiver receiver) {
	}

	@Override
	public void sendState(String value, HueRequest callback) {
		super.sendState(value, callback);
		// The group's event is fired first, then each resolved light fires its own, so listeners
		// on a single light also see state set through the group.
		for (HueLight light : lights) {
			light.sendState(value, callback);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getGatewayId() {
		if (super.getGatewayId() != null) {
			// For example, gateway name "Bridge1" and id "3" give "HUEG-Bridge1-3". With no id the
			// result is "", so comparisons in findDevice do not hit null.
			return "HUEG-" + getGatewayName() + "-" + super.getGatewayId();
		} else {
			return "";
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	public void setGroupClass(String groupClass) {
		this.groupClass = groupClass;
	}

	public void setLights(HueLight[] lights) {
		// Both lists are cleared and refilled together, so ids and objects stay in step.
		this.lights.clear();
		lightIds.clear();
		for (HueLight light : lights) {
			this.lights.add(light);
			lightIds.add(light.getId());
		}
	}

	@Override
	public void setPollInterval(int newPollInterval) {
	}

	public String getDeviceKind() {
		return "HueGroup";
	}

	@Override
	public void refresh() {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				// Only dirty groups are sent. markStored runs once processRequest returns, and
				// processRequest logs bridge errors rather than throwing.
				if (HueGroup.this.isDirty()) {
					HueGateway gw = ControlRegistry.getInstance()
							.findGatewayOfType(HueGroup.this.getGatewayName(), HueGateway.class);
					if (gw != null) {
						HueRequest request = null;
						if (HueGroup.this.getId() == null) {
							request = new CreateGroupRequest(gw, HueGroup.this);
						} else {
							request = new UpdateNameRequest(gw, HueGroup.this);
						}
						gw.processRequest(request);
						HueGroup.this.markStored();
					}
				}
			}
		}, "Save HueLight Attribute");
	}

	@Override
	public DeviceEditor createEditor() {
		return new HueGroupEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}

	/**
	 * A group can do what all its lights can do, so its lights are asked.
	 */
	@Override
	public void refreshCapabilities() {
		for (HueLight light : lights) {
			light.refreshCapabilities();
		}
	}

	@Override
	public int getCapabilities() {
		// Starts from the first light's value and ANDs the rest, for example 0b111 & 0b101 =
		// 0b101. A group with no resolved lights returns 0.
		int result = 0;
		for (int i = 0; i < lights.size(); i++) {
			HueLight light = lights.get(i);
			if (i == 0) {
				result = light.getCapabilities();
			} else {
				result &= light.getCapabilities();
			}
		}
		return result;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void connect() {
		IRControlApplication.getCurrentActivity();
		HueGateway gw = null;
		// The gateway under setup is preferred over the registry's, so a group being edited
		// resolves lights against the gateway being edited.
		if (SetupDataManager.getInstance() != null){
			gw = SetupDataManager.getInstance().findGatewayOfType(getGatewayName(),
					HueGateway.class);
		}
		if (gw == null) {
			gw = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(),
					HueGateway.class);
		}
		if (gw != null) {
			// The list is rebuilt on each connect. Ids that match no device, or match something
			// other than a HueLight, are skipped without an error.
			lights.clear();
			for (String id : lightIds) {
				HueDevice2 light = gw.findDevice("HUE-" + getGatewayName() + "-"
						+ id);
				if (light instanceof HueLight) {
					lights.add((HueLight) light);
				}
			}
		} else {
			Log.logError("HUE Group did not found its gateway: " + getGatewayName(),
					LogCategory.GATEWAYCOMM);
		}
	}

}
