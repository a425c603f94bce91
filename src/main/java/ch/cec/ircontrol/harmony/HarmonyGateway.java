package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.harmony.json.JsonArrayNode;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * This class is responsible for the communication with the Harmony Hub.
 */
public class HarmonyGateway extends TcpGateway
{
	/**
	 * Maps the hub ip address to the raw broadcast answer, a list of "key:value" pairs separated
	 * by ";". Shared by all instances and filled only by the broadcast listener.
	 */
	private static HashMap<String, String> gatewayCache = new HashMap<>();
	/**
	 * Keeps a second listener from binding port 6444 while one is running; reset when the listener
	 * task finishes.
	 */
	private static boolean broadcastStarted = false;
	private HashMap<String, String> properties = new HashMap<>();
	private JsonObjectHolder harmonyClient;
	private String identity;

	/**
	 * Constructor
	 */
	public HarmonyGateway()
	{
		super();
	}

	/**
	 * Constructor
	 * @param config
	 * 		XML node containing the configuration for this gateway.
	 */
	public HarmonyGateway(Node config)
	{
		super(config);
	}

	/**
	 * Returns the gateways which were detected by the broadcast listener.
	 * @return
	 * 		Array of Gateways which were detected
	 * 		by the broadcast listener.
	 */
	public static HarmonyGatewayInfo[] closeSocket()
	{
		// Builds the result from the cache as it stands now, so hubs that have not answered yet
		// are missing; an empty cache gives an empty array.
		String[] infos = gatewayCache.values().toArray(new String[0]);
		HarmonyGatewayInfo[] result = new HarmonyGatewayInfo[infos.length];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = new HarmonyGatewayInfo(infos[i]);
		}

		return result;
	}

	/**
	 * Returns all discovered properties which were detected
	 * by the broadcast as hash map.
	 * @return
	 * 		HashMap instance containing all properties.
	 */
	private HashMap<String, String> parseProperties()
	{
		// Parses only once: after the first non-empty parse, later broadcast answers for the same
		// ip are not picked up. If the hub has not answered yet, the map stays empty and parsing
		// is tried again on the next call.
		if (properties.size() == 0)
		{
			String info = gatewayCache.get(resolveIp());

			if (info != null && info.length() > 0)
			{
				String[] props = info.split(";");

				for (String prop : props)
				{
					// A value containing ":" splits into more than two parts and that pair is
					// dropped, for example "ip:1:2".
					String[] parts = prop.split(":");

					if (parts.length == 2)
					{
						properties.put(parts[0], parts[1]);
					}
				}
			}
		}

		return properties;
	}

	@Override
	public String getTypeName()
	{
		return "Harmony Hub";
	}

	/**
	 * Adds the "initialized" and "broadcastresult" properties of the hub
	 * to the inherited property descriptors.
	 */
	@Override
	public PropertyDescriptor[] getProperties()
	{
		ArrayList<PropertyDescriptor> descriptors = new ArrayList<>();
		descriptors.addAll(Arrays.asList(super.getProperties()));

		PropertyDescriptor initialized = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.Boolean, "initialized");
		initialized.addValue("true");
		initialized.addValue("false");
		descriptors.add(initialized);

		descriptors.add(new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.String, "broadcastresult"));

		return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
	}

	/**
	 * Waits for the hub to be discovered, then authorizes, requests the
	 * session token and loads the configuration of the hub.
	 * On success the "initialized" event is fired.
	 */
	@Override
	public synchronized void initialize()
	{
		super.initialize();

		// Only runs once the configuration has been loaded into harmonyClient; if a step fails, a
		// later call starts over.
		if (harmonyClient == null)
		{
			// Sends the discovery broadcast first so the hub can answer while the ip is awaited
			// below.
			createWorkerThread();

			if (resolveIp() == null || resolveIp().length() == 0)
			{
				// sometimes the broadcast is not fast enough, so wait until
				// the ip address is detected.

				for (int i = 0; i < 30; i++)
				{
					if (resolveIp() == null || resolveIp().length() == 0)
					{
						try
						{
							Thread.sleep(500);
						}
						catch (Exception exp)
						{}
					}
				}

				if (resolveIp() == null || resolveIp().length() == 0)
				{
					Log.logError("Harmony Hub " + getGatewayId() + " could not been initialized", LogCategory.GATEWAYCOMM);
					return;
				}
			}

			// Order matters: the stream must be connected before pairing, and the identity from
			// pairing is needed for auth and for loading the config.
			ConnectStreamRequest startStream = new ConnectStreamRequest(this);
			startStream.send();

			// In this code isEnabled() being true after send is treated as failure. On this branch
			// the error is logged but pairing is still attempted.
			if (startStream.isEnabled())
			{
				Log.logError("Error while authorize on Harmony Hub " + getGatewayId(), LogCategory.GATEWAYCOMM);
			}

			PairRequest authRequest = new PairRequest(this);
			authRequest.send();

			if (authRequest.isEnabled())
			{
				Log.logError("Error while get session token on Harmony Hub " + getGatewayId(), LogCategory.GATEWAYCOMM);
			}
			else
			{
				identity = authRequest.getToken("identity");

				if (identity != null)
				{
					HarmonyAuthRequest authReq = new HarmonyAuthRequest(this, identity);
					authReq.send();

					HarmonyConfigRequest configReq = new HarmonyConfigRequest(this, identity);
					configReq.send();
					// A null config leaves harmonyClient null, so the next initialize() tries
					// again.
					harmonyClient = configReq.getConfig();

					if (harmonyClient != null)
					{
						Log.logInfo("Harmony Gateway " + getGatewayId() + " (" + getProperty("friendlyName") + ") successfully initialized", LogCategory.GATEWAYCOMM);
						EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
					}

					// Called even when the config could not be loaded.
					registerIfOnline();
				}
				else
				{
					Log.logError("Session token is not available on Harmony Hub " + getGatewayId(), LogCategory.GATEWAYCOMM);
				}
			}
		}
	}

	@Override
	public synchronized void execute(Device2 device, Command command)
	{
		HarmonyCommand harmonyCmd = (HarmonyCommand)command;
		String action = harmonyCmd.getLabel();

		if (action != null && action.length() != 0)
		{
			Log.logDebug("Process action \"" + action + " \" on Harmony Device " + device.getGatewayId(), LogCategory.GATEWAYCOMM);

			// first press the button
			HarmonyActionRequest request = new HarmonyActionRequest(this, identity, action, HarmonyActionRequest.ActionType.press);
			// Every action starts with a press and ends with a release; a hold is sent in between
			// only when one of the flags below is set.
			request.send();

			if (harmonyCmd.isSetupComplete() || harmonyCmd.isDeviceReady())
			{
				Log.logDebug("Command " + command.getCommandId() + " on Device " + device.getGatewayId() + " is timed. Waiting for STOP Command.", LogCategory.GATEWAYCOMM);

				int counter = 0;

				// wait for the stop, checking every 100 ms for at most 200 rounds (about 20 seconds)
				while (!harmonyCmd.isDeviceValid() && counter < 200)
				{
					if (harmonyCmd.isSetupComplete() || harmonyCmd.isDeviceOpen())
					{
						request = new HarmonyActionRequest(this, identity, action, HarmonyActionRequest.ActionType.hold);
						request.send();
					}

					counter++;

					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e){}
				}

				Log.logDebug("Command " + command.getCommandId() + " on Device " + device.getGatewayId() + " is stopped.", LogCategory.GATEWAYCOMM);
			}

			// The release is always sent, even after the 20 second limit, so the button is not
			// left held on the hub.
			request = new HarmonyActionRequest(this, identity, action, HarmonyActionRequest.ActionType.release);
			request.send();
		}
		else
		{
			Log.logError("There is no Harmony Action with id " + harmonyCmd.getCommandId() + " defined on Harmony Hub " + getGatewayId() + " for the device", LogCategory.GATEWAYCOMM);
		}
	}

	/**
	 * Creates a command for every function in the control groups
	 * of the Harmony device with the given id.
	 * @param device
	 * 		Device the created commands belong to.
	 * @param id
	 * 		Id of the Harmony device.
	 * @return
	 * 		All actions of the device. If none an empty array is returned.
	 */
	public HarmonyCommand[] getDeviceActions(Device2 device, String id)
	{
		ArrayList<HarmonyCommand> commands = new ArrayList<>();
		JsonObjectNode devNode = findDevice(id);

		if (devNode != null)
		{
			JsonArrayNode controlGroups = devNode.getArrayByName("controlGroup");

			if (controlGroups != null)
			{
				for (JsonNode child : controlGroups.getChildren())
				{
					if (child instanceof JsonObjectNode)
					{
						JsonObjectNode controlGroup = (JsonObjectNode)child;
						JsonArrayNode functions = controlGroup.getArrayByName("function");

						// A control group without a "function" array is not checked for null here.
						for (JsonNode fchild : functions.getChildren())
						{
							if (fchild instanceof JsonObjectNode)
							{
								JsonObjectNode function = (JsonObjectNode)fchild;

								HarmonyCommand command = new HarmonyCommand(device);
								command.setHarmonyName(function.getName());
								// The command name is the lower-cased harmony name; the harmony
								// name itself is kept for sending.
								command.setCommandName(function.getName().toLowerCase());
								commands.add(command);
							}
						}
					}
				}
			}
		}

		return commands.toArray(new HarmonyCommand[commands.size()]);
	}

	/**
	 * Returns the property for the given name (key).
	 * @param name
	 * 		Name which describes the property.
	 * @return
	 * 		Value the property contains. If not available it returns null.
	 */
	public String getProperty(String name)
	{
		HashMap<String, String> props = parseProperties();
		return props.get(name);
	}

	/**
	 * Starts the broadcast listener once and sends the discovery broadcast.
	 */
	@Override
	public synchronized void createWorkerThread()
	{
		if (!broadcastStarted)
		{
			// The flag is set before the listener starts, so calls made while it runs only send a
			// new broadcast.
			broadcastStarted = true;
			startBroadcastListener();
		}

		try
		{
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			// Hubs answer this packet by connecting back over TCP on the port named in the
			// payload, 6444, where startBroadcastListener accepts them.
			byte[] buf = "_logitech-reverse-bonjour._tcp.local.\n6444".getBytes();
			DatagramPacket discoveryPacket = new DatagramPacket(buf, buf.length, InetAddress.getByName("255.255.255.255"), 5224);
			socket.send(discoveryPacket);
			socket.close();

			Log.logInfo("Broadcast to 255.255.255.255:5224", LogCategory.NETWORK);
		}
		catch (Exception e)
		{
			Log.logErrorWithCause("Error while broadcasting for Harmony Gateway", LogCategory.NETWORK, e);
		}
	}

	/**
	 * Tries to resolve the device inside the configuration of the hub
	 * by comparing the given id with the id attribute of the
	 * device.
	 * @param id
	 * 		Id which uniquely identifies the device.
	 * @return
	 * 		Device node if found or null if not found.
	 */
	public JsonObjectNode findDevice(String id)
	{
		if (harmonyClient != null)
		{
			JsonObjectNode root = harmonyClient.getObject();

			if (root != null)
			{
				JsonArrayNode devices = root.getArrayByName("device");

				// Unlike getDevices(), a missing "device" array is not checked for null here. A
				// null id throws on equals.
				for (JsonNode child : devices.getChildren())
				{
					if (child instanceof JsonObjectNode)
					{
						JsonObjectNode deviceNode = (JsonObjectNode)child;
						String deviceId = deviceNode.getAttribute("id");

						if (id.equals(deviceId))
						{
							return deviceNode;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getNetworkName()
	{
		// Reads the field directly, so the network name is only used once some earlier call has
		// parsed the properties.
		if (properties.size() > 0)
		{
			return getProperty("host_name") + " - " + getProperty("email");
		}

		return super.getNetworkName();
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.transmit;
	}

	/**
	 * Returns the type as string.
	 * @return
	 * 		String representing the type.
	 */
	@Override
	public String getXmlType()
	{
		return "Harmony";
	}

	/**
	 * Flag whether an implementation can discover a
	 * device address for adding devices.
	 * @return
	 * 		Always false for the Harmony Hub.
	 */
	@Override
	public boolean canDiscover()
	{
		return false;
	}

	@Override
	public boolean isSecure()
	{
		return true;
	}

	/**
	 * Creates the editor of this gateway.
	 * @return
	 * 		EditItem instance which implements the logic of the item which can be
	 * 		configured.
	 */
	@Override
	public EditableItem getEditItem()
	{
		return new HarmonyGatewayPicker(this);
	}

	/**
	 * Returns whether the configuration of the hub has been loaded.
	 * @return
	 * 		True if the configuration is available, otherwise false.
	 */
	public boolean openSocket()
	{
		return harmonyClient != null;
	}

	/**
	 * Returns a list of all devices which are configured for this hub.
	 * @return
	 * 		Array of device nodes.
	 */
	public JsonObjectNode[] getDevices()
	{
		ArrayList<JsonObjectNode> result = new ArrayList<>();

		if (harmonyClient != null)
		{
			JsonObjectNode root = harmonyClient.getObject();

			if (root != null)
			{
				JsonArrayNode devices = root.getArrayByName("device");

				if (devices != null)
				{
					for (JsonNode node : devices.getChildren())
					{
						if (node instanceof JsonObjectNode)
						{
							result.add((JsonObjectNode)node);
						}
					}
				}
			}
		}

		return result.toArray(new JsonObjectNode[result.size()]);
	}

	/**
	 * Listens in a background task for 30 seconds on TCP port 6444 for
	 * Harmony Hubs answering the discovery broadcast. Every answer is cached
	 * and fired as "broadcastresult" event.
	 */
	protected void startBroadcastListener()
	{
		TaskBase worker = new TaskBase()
		{
			@Override
			public void execute()
			{
				try
				{
					ServerSocket broadcastSocket = new ServerSocket(6444);
					// The 2 second accept timeout lets the loop check the 30 second limit even
					// when no hub connects.
					broadcastSocket.setSoTimeout(2000);
					Date start = new Date();

					// listens for a connect on port 6444 to wait for Harmony Hub Broadcasts
					do
					{
						try
						{
							Socket serverSocket = broadcastSocket.accept();
							serverSocket.setReceiveBufferSize(8192);

							InputStream in = serverSocket.getInputStream();

							byte[] buffer = new byte[1024];
							int bytesRead;
							StringBuilder builder = new StringBuilder();

							do
							{
								// Reads until a read returns fewer than 1024 bytes. If the stream
								// ends at once, read returns -1 and the String constructor throws;
								// the empty catch drops that answer.
								bytesRead = in.read(buffer);
								builder.append(new String(buffer, 0, bytesRead));
							}
							while (bytesRead >= 1024);

							Log.logDebug("Broadcast Message: " + builder.toString(), LogCategory.GATEWAYCOMM);
							Log.logInfo("Harmony Hub detected at ip " + serverSocket.getInetAddress().getHostAddress(), LogCategory.GATEWAYCOMM);

							NetworkScanner scanner = NetworkScanner.getInstance();
							String netName = scanner.lookupHostName(serverSocket.getInetAddress().getHostAddress());

							if (netName != null)
							{
								// Appended in the same "key:value" format, so HarmonyGatewayInfo
								// can read it as "netname".
								builder.append(";netname:" + netName);
							}

							// cache the data and fire an event with it
							gatewayCache.put(serverSocket.getInetAddress().getHostAddress(), builder.toString());
							EventDispatcher.fire(new Event(getGatewayId(), "broadcastresult", serverSocket.getInetAddress().getHostAddress(), new HarmonyGatewayInfo(builder.toString())));
						}
						catch (Exception exp)
						{}

						Date now = new Date();
						long timeout = now.getTime() - start.getTime();
						if (timeout > 30000)
							break;
					}
					while (true);		// only on timeout we break out of this loop!
					broadcastSocket.close();
				}
				catch (Exception exp)
				{
					Log.logErrorWithCause("Error while listen on Harmony Broadcast", LogCategory.GATEWAYCOMM, exp);
				}
			}

			@Override
			public void onFinish()
			{
				// Allows the next createWorkerThread() to start a new listener after the 30
				// seconds have passed.
				broadcastStarted = false;
			}
		};

		ThreadPool.execute(worker, "Harmony Broadcast");
	}

	/**
	 * Returns the property names which are send during broadcast.
	 * @return
	 * 		Array of property names.
	 */
	public String[] getPropertyNames()
	{
		return properties.keySet().toArray(new String[properties.size()]);
	}

	/**
	 * Returns the number of devices configured on the hub.
	 * @return
	 * 		Device count if devices are available, otherwise null.
	 */
	@Override
	public String getExtraAddress()
	{
		JsonObjectNode[] devices = getDevices();

		// Returns null, not "0 Devices", when no configuration is loaded or no devices exist.
		if (devices.length != 0)
			return devices.length + " Devices";

		return null;
	}

	/**
	 * Helper class which allows an easy access to all properties which are
	 * send by the Gateway during broadcast.
	 */
	public static class HarmonyGatewayInfo
	{
		private HashMap<String, String> properties = new HashMap<>();

		/**
		 * Constructor
		 * @param assignment
		 * 		String which contains all properties.
		 */
		public HarmonyGatewayInfo(String assignment)
		{
			String[] props = assignment.split(";");

			for (String val : props)
			{
				// Pairs whose value contains ":" are skipped, the same as in parseProperties().
				String[] parts = val.split(":");

				if (parts.length == 2)
					properties.put(parts[0], parts[1]);
			}
		}

		/**
		 * Returns the name of the network to which the harmony device is connected.
		 * @return
		 * 		String containing the name of the network or null if not available.
		 */
		public String getNetName()
		{
			return properties.get("netname");
		}

		/**
		 * Returns the user friendly name of the gateway.
		 * @return
		 * 		String containing the user friendly name or null If not available.
		 */
		public String getFriendlyName()
		{
			return properties.get("friendlyName");
		}

		/**
		 * Returns the ip adress of the gateway.
		 * @return
		 * 		String containing the ip address or null if not available.
		 */
		public String getIp()
		{
			return properties.get("ip");
		}

		/**
		 * Returns the host of the gateway as resolved by the network scanner.
		 * @return
		 * 		String containing the host name or null if not available.
		 */
		public String getHostName()
		{
			NetworkScanner scanner = NetworkScanner.getInstance();
			// Returns the value from getMacForIp for the ip, which is then used as the host.
			return scanner.getMacForIp(getIp());
		}

		/**
		 * Returns the port of the gateway.
		 * @return
		 * 		String containing the port or null if not available.
		 */
		public String getPort()
		{
			return properties.get("port");
		}

		@Override
		public boolean equals(Object e)
		{
			if (e instanceof HarmonyGatewayInfo)
			{
				HarmonyGatewayInfo other = (HarmonyGatewayInfo)e;

				// Throws NullPointerException if the other info has no ip or port. hashCode is not
				// overridden alongside equals.
				if (other.getIp().equals(getIp()))
				{
					if (other.getPort().equals(getPort()))
					{
						return true;
					}
				}
			}

			return false;
		}
	}
}
