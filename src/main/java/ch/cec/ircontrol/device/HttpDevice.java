/*
 * Models a device whose commands are HTTP requests built from XML nodes as HttpCommand objects.
 * getProperties2 publishes those commands as dynamic properties whose path is either a bare
 * command id or commandId#handlerId. getPropertyValue maps such a path back to a command and
 * either fetches an image from its URL or sends the request through the named HttpGateway and
 * interprets the reply with a response handler. executeCommand looks up a command and gateway by
 * name and hands the command to that gateway's queue.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class HttpDevice extends ConnectableDevice {

	public HttpDevice() {

	}

	@Override
	public DeviceEditor createEditor() {
		// The editor is an HttpDeviceFactory bound to this device, and getEditItem returns the
		// same kind of object.
		return new HttpDeviceFactory(this);
	}

	@Override
	public boolean hasDynamicProperties() {
		return true;
	}


	public HttpDevice(Node node) {
		super(node);
	}

	public Command parseCommand(Node node) {
		return createCommand(node);
	}

	@Override
	public DynamicProperty[] getProperties2() {
		ArrayList<DynamicProperty> properties = new ArrayList<>();
		properties.addAll(Arrays.asList(super.getProperties2()));
		for (Command cmd : getCommands()) {
			if (cmd instanceof HttpCommand) {
				HttpCommand httpCommand = (HttpCommand) cmd;

				// A GET command without handlers is published under its bare id. Any other command
				// adds one property per handler with a non-empty id, so command "status" with
				// handler "power" gives the path "status#power". A command whose handlers all lack
				// an id adds nothing.
				if (httpCommand.getHandlers().length == 0 && HttpCommand.HttpMethod.GET == httpCommand.getMethod()) {
					properties.add(new DynamicProperty(DynamicProperty.SourceType.Device, getId(), httpCommand.getCommandId()));
				} else {
					for (ResponseHandler handler : httpCommand.getHandlers()) {
						if (!StringUtils.isEmpty(handler.getHandlerId())) {
							properties.add(new DynamicProperty(DynamicProperty.SourceType.Device, getId(),
									httpCommand.getCommandId() + "#" + handler.getHandlerId()));
						}
					}

				}

			}
		}
		return properties.toArray(new DynamicProperty[properties.size()]);
	}

	public HttpCommand createCommand(Node node) {
		return new HttpCommand(this, node);
	}

	@Override
	public String getTypeName() {
		return "HTTP Device";
	}

	@Override
	public String getType() {
		return "HTTPDevice";
	}

	@Override
	public void connect() {
		super.connect();

	}

	@Override
	public Command createCommand() {
		return createEmptyCommand();
	}

	public HttpCommand createEmptyCommand() {
		return new HttpCommand(this);
	}

	public boolean isRemote() {
		return true;
	}

	@Override
	public Object getPropertyValue(DynamicProperty property) {
		// Both lookups below need the HttpGateway registered under getGatewayName(). Without it,
		// an error is logged and the superclass value is returned.
		Gateway gw = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), HttpGateway.class);
		if (gw != null) {
			

			HttpGateway gwhttp = (HttpGateway) gw;
			if (property != null) {

				Command command = findCommand(property.getPath());
				if (command != null && command instanceof HttpCommand) {
					HttpCommand cmd = (HttpCommand) command;

					// For a command without handlers, the protocol and URL are concatenated and
					// fetched as an image. If the fetch fails, the error is logged and control
					// falls through to the path split below, where a bare id logs a second,
					// structure error.
					if (cmd.getHandlers().length == 0) {
						try {
							ImageFetch fetch = new ImageFetch(cmd.getProtocol() + cmd.getUrl());
							fetch.get();
							return fetch.getBitmap();

						} catch (Exception ex) {
							Log.logError("Error while loading HTTP Command" + command.getCommandId(),LogCategory.GATEWAYCOMM);
						}

					} else {
						Log.logError("HTTP Commands with ResponseHandlers can not be used as dynamic property. Command: " + command.getCommandId(),LogCategory.CONFIGURATION);
					}

				}
				// path form: <commandId>#<handlerId>
				String[] array = property.getPath().split("[#]");
				// Only a path with exactly one '#' is resolved. A bare id or "a#b#c" that reaches
				// this point logs a configuration error.
				if (array.length == 2) {
					Command command2 = findCommand(array[0]);
					if (command2 instanceof HttpCommand) {
						HttpCommand cmd2 = (HttpCommand) command2;
						ResponseHandler[] handler = cmd2.getHandlers();
						for (ResponseHandler responseHandler : handler) {
							if (array[1].equals(responseHandler.getHandlerId())) {
								// The first handler whose id matches triggers a request through
								// the gateway, and its result is returned at once. A null reply
								// yields an empty string.
								String resp = gwhttp.performRequest(cmd2);
								if (resp != null) {
									// A handler value of "#value" returns the text that the
									// handler extracts from the reply. Any other value turns the
									// reply into the string "true" or "false", depending on
									// whether the handler matches it.
									if ("#value".equals(responseHandler.getValue())) {
										return responseHandler.find(resp);

									} else {
										if (responseHandler.matches(resp)) {
											return "true";
										} else {
											return "false";
										}
									}
								} else {
									return "";
								}
							}
						}
						Log.logError("No HTTPCommand ResponseHandler found with id " + array[1],LogCategory.CONFIGURATION);
					}
				} else {
					Log.logError("Command structure is not allowed " + property.getPath(),LogCategory.CONFIGURATION);
				}
			}
		} else {
			Log.logError("Gateway " + getGatewayName() + "not found",LogCategory.CONFIGURATION);
		}
		return super.getPropertyValue(property);
	}

	public boolean isSimulated() {
		return false;
	}

	@Override
	public void executeCommand(Action action, Object[] args) {
		// args must hold exactly one element, the command id. A null or differently sized array is
		// ignored without logging.
		if (args == null || args.length != 1) {
			return;
		}
		HttpCommand cmd = (HttpCommand) findCommand( (String) args[0]);
		Gateway gw = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
		if (gw == null || cmd == null) {
			if(gw == null){
				Log.logError("No Gateway found to execute Command " + args[0] + " Gateway ID: " + getGatewayName(),LogCategory.CONFIGURATION);
			} else if(cmd == null){
				Log.logError("No Command found with id " + args[0],LogCategory.CONFIGURATION);
			}
			return;
		}
		// The command is not sent here but handed to the gateway's queue, together with this
		// device.
		gw.enqueueCommand(this, cmd);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}

	public boolean isExecutable() {
		return true;
	}

}
