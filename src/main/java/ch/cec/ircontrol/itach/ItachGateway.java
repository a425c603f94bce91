/*
 * Drives a Global Caché iTach box over TCP by sending text commands to the gateway's IP and port
 * and passing each reply to a DeviceCommand through executeRequest. initialize probes the attached
 * modules and records the link type, the module version strings and the relay modes, and it starts
 * a discovery scan when the device type is still unknown. execute dispatches by device and command
 * class: IR signals (with a repeat loop for held signals), relay and sensor operations, and serial
 * sequences. It fires a state Event after each successful relay or sensor operation. One socket,
 * reader and writer are shared as fields by the keep-open send path, sendTcpCommand and
 * closeSocket.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CallbackCommand;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.CommandHandler;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.ITachDiscovery;
import ch.cec.ircontrol.discovery.ServiceRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.w3c.dom.Node;

public class ItachGateway extends NetworkGateway implements CommandHandler {
	private String deviceTypeName;
	private DeviceType deviceType;
	/**
	 * Set by initialize to one module's version string, or to several joined with commas, and
	 * returned by getExtraAddress.
	 */
	private String addresses; // iTach supports multiple modules
	/**
	 * Shared connection, stored only by keep-open sends and sendTcpCommand; closeSocket and the
	 * held-signal path set it back to null so the next send reconnects.
	 */
	private Socket socket;
	private PrintWriter writer = null;
	private InputStreamReader reader = null;
	/**
	 * Becomes true only once linkType is known; isNetworkAvailable reports false until then.
	 */
	private boolean initialized = false;
	/**
	 * Toggle bit sent with toggle IR signals; it flips when the same signal is sent twice in a row
	 * and resets for a different one.
	 */
	private boolean repeatToggle = false;
	private GcIrSignal lastRepeatCommand;

	private ConnectorType linkType;
	/**
	 * Last serial settings applied to the box; configureSerialDevice compares against these to
	 * skip reconfiguring.
	 */
	private int serialBaudRate;
	private ItachSerialGateway.FlowControl serialFlowControl;
	private ItachSerialGateway.Parity serialParity;
	private ItachSerialGateway.StopBits serialStopBits;

	private RelayModeOption relayA;
	private RelayModeOption relayB;

	/**
	 * Command ids that execute recognises for relay devices.
	 */
	public static String[] getRelayCommands() {
		return new String[] { "off", "on", "on1", "on2", "state" };
	}

	public static String[] getStateCommands() {
		return new String[] { "state" };
	}

	public static int getDefaultPort() {
		return 4998;
	}

	public static int getDiscoveryPort() {
		return 9131;
	}

	public ItachGateway() {
		super();
	}

	/**
	 * An unrecognised devicetype label leaves deviceType null, which makes initialize run a
	 * discovery scan.
	 */
	public ItachGateway(Node node) {
		super(node);
		if (XmlUtils.hasValue(node, "devicetype", String.class)) {
			String value = XmlUtils.getValue(node, "devicetype");
			try {
				this.deviceType = DeviceType.fromLabel(value);
			} catch (Exception x) {
				// ignore
			}
		}
	}

	@Override
	public void stop() {
		super.stop();
		closeSocket();
	}

	@Override
	public String getTypeName() {
		return "Global Caché iTach";
	}

	/**
	 * With keepOpen false, each call opens its own socket with a 3 s read timeout and closes it
	 * afterwards. With keepOpen true, the stored socket is reused while it is open, and a newly
	 * opened one is stored. Returns the reply, null on any send, read or timeout failure, or "ERR"
	 * if closing throws.
	 */
	public String sendCommand(String command, boolean keepOpen) {
		Log.logDebug("Send iTach Command to " + resolveIp() + ":" + getPort() + " / " + command, LogCategory.GATEWAYCOMM);
		String result = null;
		Socket socket = this.socket;
		PrintWriter writer = this.writer;
		InputStreamReader reader = this.reader;
		try {
			if (socket == null || socket.isClosed() || !keepOpen) {
				socket = new Socket(resolveIp(), getPort());
				socket.setSoTimeout(3000);
				if (command != null) {
					writer = new PrintWriter(socket.getOutputStream(), true);
				}
				reader = new InputStreamReader(socket.getInputStream());
				if (keepOpen) {
					this.socket = socket;
					this.reader = reader;
					this.writer = writer;
				}
			}
			if (command != null) {
				writer.print(command);
				writer.flush();
			}
			// One read of up to 100 characters, and the last character read is dropped, so a
			// 10-character read yields 9. A read returning -1 gives length -2, which throws and
			// yields null.
			char[] buffer = new char[100];
			int length = reader.read(buffer) - 1;
			result = String.copyValueOf(buffer, 0, length);
			// ERR replies are only logged as errors; they are still returned for the command's
			// handleResponse to interpret.
			if (result.startsWith("ERR")) {
				Log.logError("iTach Result " + result + " while sending command " + command, LogCategory.GATEWAYCOMM);
			} else {
				Log.logDebug("iTach Result " + result, LogCategory.GATEWAYCOMM);
			}
		} catch (Exception ex) {
			result = null;
		}
		if (!keepOpen) {
			try {
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
				if (socket != null && !socket.isClosed())
					socket.close();
			} catch (Exception exx) {
				result = "ERR";
			}
		}
		return result;
	}

	/**
	 * Runs under the gateway lock so probes do not interleave with other requests. Only a single
	 * reported module sets linkType, and its version is queried as module 0.
	 */
	@Override
	public synchronized void initialize() {
		super.initialize();
		if (resolveIp() == null)
			return;
		GetDevicesCommand cmd = new GetDevicesCommand();
		executeRequest(cmd);
		if (cmd.getError() == null) {
			if (cmd.getDeviceCount() == 1)
				this.linkType = cmd.getDeviceType();
			updateConnected(true);
		}
		// Runs even when the device probe failed, in which case the device count alone decides
		// what follows.
		if (cmd.getDeviceCount() == 1) {
			GetVersionCommand getVersion = new GetVersionCommand(0);
			executeRequest(getVersion);
			if (getVersion.getError() == null) {
				addresses = getVersion.getVersion();
			}
		} else if (cmd.getDeviceCount() > 1) {
			addresses = "";
			for (int i = 0; i < cmd.getDeviceCount(); i++) {
				GetVersionCommand getVersion = new GetVersionCommand(i + 1);
				executeRequest(getVersion);
				if (getVersion.getError() == null) {
					if (addresses.length() > 0) {
						addresses += ",";
					}
					addresses += getVersion.getVersion();
				}
			}
		}
		// Ports 1 and 3 are the first ports of relay A and relay B, matching the port pairs used
		// in setRelayConfiguration.
		if (ConnectorType.RELAYSENSOR.equals(linkType)) {
			GetRelayCommand getRelay = new GetRelayCommand(1, 1);
			executeRequest(getRelay);
			this.relayA = getRelay.getRelayType();
			getRelay = new GetRelayCommand(1, 3);
			executeRequest(getRelay);
			this.relayB = getRelay.getRelayType();
		}
		if (linkType != null) {
			initialized = true;
			Log.logInfo("Global Caché Itach Gateway succsessfully initialized", LogCategory.GATEWAYCOMM);
		}
		if (deviceType == null) {
			// A discovered device matches when its id equals the IP or its host equals the MAC;
			// the match sets the type name and stops the scan.
			new ITachDiscovery() {
				@Override
				public void notifyDevice(DiscoveredDevice device) {
					super.notifyDevice(device);
					if (deviceType == null && (device.getDeviceId().equals(getIp()) || device.getHost().equals(getMac()))) {
						ItachGateway.this.setDeviceTypeName(device.getServiceType());
						shutDown();
					}
					if (deviceType != null && linkType != null) {
						initialized = true;
						Log.logInfo("Global Caché Itach Gateway succsessfully initialized", LogCategory.GATEWAYCOMM);
					}
				}
			}.startDiscovery();

		}
	}

	@Override
	public void execute(Device2 device, final Command command) {
		Event event = null;
		// Reinitializes first when the availability probe fails.
		if (device instanceof GcItachDevice && command instanceof GcIrSignal) {
			if (!isNetworkAvailable()) {
				initialize();
			}
			final GcIrSignal signal = (GcIrSignal) command;
			// Busy or ready signals are repeated while held: up to 200 rounds, each submitting a
			// repeat send while the signal is ready or pending and then waiting up to 30×10 ms for
			// it to become available. That caps the loop at about 60 s.
			if (signal.isBusy() || signal.isReady()) {
				Log.logDebug("Start Volume Timing", LogCategory.GATEWAYCOMM);
				int wait = 0;
				while (!signal.isAvailable() & wait < 200) {
					if (signal.isReady() || signal.isPending()) {
						ThreadPool.execute(new TaskBase() {
							@Override
							public void execute() {
								IrSendCommand c2 = new IrSendCommand((GcItachDevice) device, signal, 5);
								// Same toggle signal back to back gives false, true, false;
								// switching to another signal resets the bit to false.
								if (((GcIrSignal) command).isToggle()) {
									if (lastRepeatCommand != null && lastRepeatCommand.equals(command)) {
										repeatToggle = !repeatToggle;
									} else {
										repeatToggle = false;
									}
									c2.setToggle(repeatToggle);
									lastRepeatCommand = ((GcIrSignal) command);
								}
								executeRequest(c2);
							}
						}, "Itach Repeater");
					}
					wait++;
					int wait2 = 0;
					while (wait2 < 30) {
						try {
							Thread.sleep(10);
							if (signal.isAvailable()) {
								break;
							}
						} catch (Exception ex) {
							Log.logErrorWithCause("Error while sending iTach command", LogCategory.GATEWAYCOMM, ex);
							break;
						}
						wait2++;
					}
				}
				// A signal still held after the loop ends the keep-open stream under the gateway
				// lock. A separate StopIrCommand then goes out on a new connection.
				if (signal.isReady() || signal.isPending()) {
					synchronized (this) {
					try {
						if (!socket.isClosed()) {
							socket.close();
						}
						this.reader.close();
						writer.close();
						this.socket = null;
					} catch (Exception e) {
						Log.logErrorWithCause("Error while closing socket", LogCategory.GATEWAYCOMM, e);
					}
					}
					ThreadPool.execute(new TaskBase() {
						@Override
						public void execute() {
							StopIrCommand c2 = new StopIrCommand((GcItachDevice) device);
							executeRequest(c2);
						}
					}, "Itach IR Stopper");
				}
				Log.logDebug("End Volume Timing", LogCategory.GATEWAYCOMM);
			} else {
				// A signal that is neither busy nor ready is sent once, with the same toggle
				// handling as repeats.
				IrSendCommand c2 = new IrSendCommand((GcItachDevice) device, signal);
				if (((GcIrSignal) command).isToggle()) {
					if (this.lastRepeatCommand != null && lastRepeatCommand.equals(command)) {
						repeatToggle = !repeatToggle;
					} else {
						repeatToggle = false;
					}
					c2.setToggle(repeatToggle);
					lastRepeatCommand = ((GcIrSignal) command);
				}
				executeRequest(c2);
			}
		} else if (device instanceof GcItachRelayDevice && command instanceof CallbackCommand) {
			GcItachRelayDevice relayDevice = (GcItachRelayDevice) device;
			// Callback commands on a relay answer only "state" and only when they are Receivers:
			// value 0 reports "off", anything else "on", and the event carries the raw value.
			if ("state".equals(command.getCommandId()) && command instanceof Receiver) {
				GetStateCommand c2 = new GetStateCommand(relayDevice.getModule(), relayDevice.getPort());
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				((Receiver) command).receive(c2.getValue() == 0 ? "off" : "on");
				event = new Event(device.getGatewayId(), "state", c2.getValue());
			} else {
				return;
			}
		} else if (device instanceof GcItachRelayDevice && command instanceof IrCommandItem) {
			GcItachRelayDevice relayDevice = (GcItachRelayDevice) device;
			// Any error returns early, so no event is fired for a failed change.
			if ("off".equals(command.getCommandId())) {
				SetStateCommand c2 = new SetStateCommand(relayDevice.getModule(), relayDevice.getPort(), 0);
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				event = new Event(device.getGatewayId(), "state", 0);
			} else if ("on".equals(command.getCommandId()) || "on1".equals(command.getCommandId())) {
				SetStateCommand c2 = new SetStateCommand(relayDevice.getModule(), relayDevice.getPort(), 1);
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				event = new Event(device.getGatewayId(), "state", 1);
			} else if ("on2".equals(command.getCommandId())) {
				SetStateCommand c2 = new SetStateCommand(relayDevice.getModule(), relayDevice.getPort(), 2);
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				event = new Event(device.getGatewayId(), "state", 2);
			} else if ("state".equals(command.getCommandId())) {
				GetStateCommand c2 = new GetStateCommand(relayDevice.getModule(), relayDevice.getPort());
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				event = new Event(device.getGatewayId(), "state", c2.getValue());
			} else {
				return;
			}
		} else if (device instanceof GcItachSensorDevice && command instanceof IrCommandRecord) {
			GcItachSensorDevice sensorDevice = (GcItachSensorDevice) device;
			if ("state".equals(command.getCommandId())) {
				GetStateCommand c2 = new GetStateCommand(sensorDevice.getModule(), sensorDevice.getPort());
				executeRequest(c2);
				if (c2.getError() != null) {
					return;
				}
				event = new Event(device.getGatewayId(), "state", c2.getValue());
			} else {
				return;
			}
		} else if (device instanceof ItachSerialGateway && command instanceof SequenceCommand) {
			// Serial sequences are handled only when the single module is a serial link.
			if (ConnectorType.SERIAL.equals(this.linkType)) {
				ItachSerialGateway serialDevice = (ItachSerialGateway) device;
				SequenceCommand sequenceCommand = (SequenceCommand) command;
				configureSerialDevice(serialDevice, new SerialCommand(this, serialDevice, sequenceCommand));
			}
		}
		// Only relay and sensor branches set an event; IR and serial commands never fire one.
		if (event != null) {
			EventDispatcher.fire(event);
		}
	}

	@Override
	public void handle(Device2 device, SignalBase command) {
		// Assumes every SignalBase passed here is also a Command.
		execute(device, (Command) command);
	}

	/**
	 * Reconfigures only when baud, flow control, parity or stop bits differ from the cached
	 * values. The null cache on first use always triggers a configure. Example: cached 9600 and
	 * device 19200 send the configure and then the data, and the next call at 19200 sends only the
	 * data. A failed configure returns without sending.
	 */
	public synchronized void configureSerialDevice(ItachSerialGateway serialDevice, SerialCommand command) {
		if (ConnectorType.SERIAL.equals(linkType)) {
			if (serialDevice.getBaud() != serialBaudRate || !serialDevice.getFlowControl().equals(serialFlowControl) || !serialDevice.getParity().equals(serialParity) || !serialDevice.getStopBits().equals(serialStopBits)) {
				Log.logDebug("Set Serial Devie " + serialDevice.getGatewayId() + " to " + Integer.toString(serialDevice.getBaud()) + ", " + serialDevice.getParity().name() + ", " + serialDevice.getStopBits().name() + " - " + serialDevice.getFlowControl().name(), LogCategory.GATEWAYCOMM);
				executeRequest(command);
				if (command.getError() != null) {
					return;
				}
				this.serialBaudRate = serialDevice.getBaud();
				this.serialFlowControl = serialDevice.getFlowControl();
				this.serialParity = serialDevice.getParity();
				this.serialStopBits = serialDevice.getStopBits();
			}
			command.send();
		}
	}

	/**
	 * The field changes at once, while the box is updated on a pool thread after the shared socket
	 * is closed.
	 */
	public void setLinkType(final ConnectorType type) {
		this.linkType = type;
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				closeSocket();
				SetIrCommand command = new SetIrCommand(1, 1, type);
				executeRequest(command);
			}
		}, "Itach Set LinkType");
	}

	/**
	 * Synchronized so requests never interleave on the shared socket. Complete commands go through
	 * sendTcpCommand; IR sends use the kept-open path, and all other commands use a one-shot
	 * connection. handleResponse always runs, even with a null reply.
	 */
	public synchronized void executeRequest(DeviceCommand command) {
		String response = null;
		if (command.isComplete()) {
			response = sendTcpCommand(command.getCommand());
		} else {
			if (command instanceof IrSendCommand) {
				response = sendCommand(command.getCommand(), true);
			} else {
				response = sendCommand(command.getCommand(), false);
			}
		}
		command.handleResponse(response);
	}

	/**
	 * Relay A uses ports 1–2 and relay B ports 3–4. A DPDT mode on A configures only port 1 and
	 * leaves B untouched; otherwise A is written first and then B.
	 */
	public void setRelayConfiguration(final RelayModeOption modeA, final RelayModeOption modeB) {
		this.relayA = modeA;
		this.relayB = modeB;
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				closeSocket();
				if (RelayModeOption.DPDT.equals(modeA)) {
					SetRelayCommand command = new SetRelayCommand(1, 1, RelayModeType.DPDT);
					executeRequest(command);
				} else {
					if (RelayModeOption.SPDT.equals(modeA)) {
						SetRelayCommand command = new SetRelayCommand(1, 1, RelayModeType.SPDT);
						executeRequest(command);
					} else if (RelayModeOption.SPST_SPST.equals(modeA)) {
						SetRelayCommand command = new SetRelayCommand(1, 1, RelayModeType.SPST);
						executeRequest(command);
						command = new SetRelayCommand(1, 2, RelayModeType.SPST);
						executeRequest(command);
					} else if (RelayModeOption.DISABLED.equals(modeA)) {
						SetRelayCommand command = new SetRelayCommand(1, 1, RelayModeType.Disabled);
						executeRequest(command);
						command = new SetRelayCommand(1, 2, RelayModeType.Disabled);
						executeRequest(command);
					}
					if (RelayModeOption.SPDT.equals(modeB)) {
						SetRelayCommand command = new SetRelayCommand(1, 3, RelayModeType.SPDT);
						executeRequest(command);
					} else if (RelayModeOption.SPST_SPST.equals(modeB)) {
						SetRelayCommand command = new SetRelayCommand(1, 3, RelayModeType.SPST);
						executeRequest(command);
						command = new SetRelayCommand(1, 4, RelayModeType.SPST);
						executeRequest(command);
					} else if (RelayModeOption.DISABLED.equals(modeB)) {
						SetRelayCommand command = new SetRelayCommand(1, 3, RelayModeType.Disabled);
						executeRequest(command);
						command = new SetRelayCommand(1, 4, RelayModeType.Disabled);
						executeRequest(command);
					} else
						return;
				}
			}
		}, "Itach Set Relay Configuration");
	}

	/**
	 * Keeps the raw name even when the label is unknown, so getNetworkName can fall back to it.
	 */
	public void setDeviceTypeName(String deviceType) {
		this.deviceTypeName = deviceType;
		try {
			this.deviceType = DeviceType.fromLabel(deviceType);
		} catch (Exception x) {
			// ignore
		}
	}

	@Override
	public String xmlWithId(String idString) {
		String result = super.xmlWithId(idString);
		// The devicetype element is written only when the type is known, using the enum name.
		result += (deviceType != null) ? idString + "<devicetype>" + deviceType.name() + "</devicetype>\n\r" : "";
		return result;
	}

	/**
	 * Reuses the stored socket whenever the field is non-null, opening one with a 5 s timeout
	 * otherwise, and leaves it open afterwards. Returns null if connecting or sending fails; a
	 * failed read also yields null. One read of up to 4096 characters is taken, minus its last
	 * character.
	 */
	public String sendTcpCommand(String command) {
		Log.logDebug("Send iTach Command to " + resolveIp() + ":" + getPort() + " / " + command, LogCategory.GATEWAYCOMM);
		try {
			if (socket == null) {
				socket = new Socket(resolveIp(), getPort());
				socket.setSoTimeout(5000);
				if (command != null) {
					writer = new PrintWriter(socket.getOutputStream(), true);
				}
				reader = new InputStreamReader(socket.getInputStream());
			}
			if (command != null) {
				writer.print(command);
				writer.flush();
			}
		} catch (Exception e) {
			Log.logError("Error while sending TCP Command to Itach Gateway " + getGatewayId(), LogCategory.NETWORK);
			return null;
		}
		String result = null;
		try {
			char[] buffer = new char[4096];
			int length = reader.read(buffer) - 1;
			result = String.copyValueOf(buffer, 0, length);
			Log.logDebug("iTach Result " + result, LogCategory.GATEWAYCOMM);
		} catch (Exception ex) {
		}
		return result;
	}

	@Override
	protected void createWorkerThread() {
		// Starts the shared discovery service unless it runs in passive mode.
		ITachDiscovery discovery = ServiceRegistry.getInstance().getService(ITachDiscovery.class);
		if (!discovery.isPassive()) {
			discovery.startDiscovery();
		}
	}

	@Override
	public boolean isNetworkAvailable() {
		// Ping
		boolean isAvailable = initialized && getIp() != null;
		if (isAvailable) {
			GetDevicesCommand cmd = new GetDevicesCommand();
			executeRequest(cmd);
			// The result is true only when the probe reported no error.
			isAvailable = StringUtils.isEmpty(cmd.getError());
		}
		return isAvailable;
	}

	@Override
	public String getNetworkName() {
		// Prefers the parsed type and falls back to the raw discovered name, which may be null.
		if (deviceType != null) {
			return deviceType.toString();
		} else {
			return deviceTypeName;
		}
	}

	public ConnectorType getLinkType() {
		return linkType;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.globalcache_logo;
	}

	@Override
	public String getXmlType() {
		return "GCItach";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new ItachSetupView(this);
	}

	public RelayModeOption getRelayA() {
		return relayA;
	}

	public RelayModeOption getRelayB() {
		return relayB;
	}

	/**
	 * Synchronized with executeRequest so a close cannot cut into a running request. Exceptions
	 * are swallowed, and a throw before the last step leaves the socket field set.
	 */
	public synchronized void closeSocket() {
		if (socket != null && !socket.isClosed()) {
			try {
				if (this.reader != null) {
					this.reader.close();
				}
				if (this.writer != null) {
					this.writer.close();
				}
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				socket = null;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public String getExtraAddress() {
		// Null until initialize has read at least one module version.
		return addresses;
	}
}
