/*
 * Talks to a Broadlink IR gateway over UDP. initialize sends a discovery packet to learn the model
 * and then authenticates. Every later request goes through processOperation, which builds the
 * command's packet, exchanges it and hands the reply back to the command. The authorized flag, key
 * and device id set by a successful AuthRequest are shared state, exposed through getKey and
 * getDeviceId, and execute re-runs initialize while the flag is false. IR commands get extra
 * handling for repeated sending and toggle bits, and temperature readings are served as a
 * property, an image path and a level.
 */
package ch.cec.ircontrol.broadlink;

import android.graphics.Bitmap;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.CommandHandler;
import ch.cec.ircontrol.gateway.ImageProvider;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.gateway.ValueSource;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.HttpDiscovery;
import ch.cec.ircontrol.discovery.ServiceRegistry;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class BroadlinkGateway extends UdpGateway implements CommandHandler, ImageProvider, ValueSource
{

	/**
	 * Fixed port 80, the same port DiscoveryRequest sends to and writes as its source port.
	 */
	public static int getPort2()
	{
		return 80;
	}

	/**
	 * Maps the numeric device type found in discovery replies to a display label.
	 */
	public enum Model
	{
		SP1(0, "SP1"), SP2(10001, "SP2"), SP2Mini(10016, "SPMini2"), SP2Minia(10024, "SPMini2"), OEMSPMini(10035, "OEM branded SPMini"), OEMSPMini2(
				10046, "OEM branded SPMini"), SP3(30014, "SP3"), HSP2(10009, "Honeywell SP2"), HSP2a(31002,
						"Honeywell SP2"), HSP2b(31001, "Honeywell SP2"), SPMINI2(10016, "SP Mini 2"), RM2(10002,
								"RM2"), SPMINIPlus(10038, "SP MiniPlus"), RMPROPlus(
										10108, "RM2 Pro Plus"), RM2PROPlus(10026, "RM2 Pro Plus"), RM2ProPlus(
												10123, "RM2 Pro Plus BL"), RM2ProPlus2(
														10119, "RM2 Pro Plus2"), RMMINI(10039, "RM Mini / RM3 Mini Blackbean"), RMPRPPhicomm(
																10045, "RM Pro Phicomm"), RM2HomePlus(
																		10115, "RM2 Home Plus"), RM2HomePlusGDT(10108,
																				"RM2 Home Plus GDT"), RMMiniShate(
																						10127, "RM Mini Shate"), A1(
																								10004,
																								"A1"), MP1(20149,
																										"MP1"), UNKNOWN(
																												31001,
																												"Unknown");

		int code;
		String label;

		Model(int code, String label)
		{
			this.code = code;
			this.label = label;
		}

		/**
		 * Returns the first constant in declaration order whose code matches, so shared codes
		 * resolve to the earlier entry: 10016 gives SP2Mini, 10108 gives RMPROPlus and 31001 gives
		 * HSP2b. A code with no match gives UNKNOWN.
		 */
		public static Model fromCode(int code)
		{
			for (Model m : values())
			{
				if (code == m.getCode()) return m;
			}
			return UNKNOWN;
		}

		public int getCode()
		{
			return code;
		}

		public String getLabel()
		{
			return label;
		}
	}

	@Override
	public DynamicProperty[] getProperties2()
	{
		// Single dynamic property; its path, temperature, is the one accept answers with a live
		// reading.
		DynamicProperty temp = new DynamicProperty(DynamicProperty.SourceType.Gateway, getGatewayId(), "temperature");
		return new DynamicProperty[]
		{ temp };
	}

	public BroadlinkGateway()
	{

	}

	/**
	 * Counter handed out by nextSequence, starting at 1.
	 */
	private int sequence = 1;
	private byte[] deviceId = new byte[4];
	private byte[] key = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Set to true only after an AuthRequest gets a raw reply; execute and isReachable2 read it.
	 */
	private boolean authorized = false;
	/**
	 * Invert state for toggle IR commands: it flips each time the same command is sent twice in a
	 * row and resets to false when a different command arrives.
	 */
	private boolean toggle = false;
	private SignalBase lastCommand;
	/**
	 * Filled from discovery replies in initialize; while it is UNKNOWN, getTypeName tries to
	 * borrow it from another registered gateway.
	 */
	private Model model = Model.UNKNOWN;

	public BroadlinkGateway(Node n)
	{
		super(n);
	}

	@Override
	public String getTypeName()
	{

		// Looks for a registered instance of this class with the same gateway id whose model is
		// known, and caches that model here.
		if (model == Model.UNKNOWN)
		{
			// try to lookup from registry
			BroadlinkGateway gw = ControlRegistry.getInstance().findGatewayOfType(getGatewayId(), getClass());
			if (gw != null && gw.model != Model.UNKNOWN) model = gw.model;
		}
		if (model == Model.UNKNOWN)
			return "Broadlink";
		else
			return "Broadlink " + model.getLabel();
	}

	@Override
	public PropertyDescriptor[] getProperties()
	{
		ArrayList<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();
		props.addAll(Arrays.asList(super.getProperties()));
		// Adds a Boolean initialized property with the values true and false, matching the Event
		// fired after authentication.
		PropertyDescriptor initialized = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, getTypeName(),
				getGatewayId(), PropertyDescriptor.ValueType.Boolean, "initialized");
		initialized.addValue("true");
		initialized.addValue("false");
		props.add(initialized);
		return props.toArray(new PropertyDescriptor[props.size()]);
	}

	@Override
	public Object accept(DynamicProperty property)
	{
		// This is a synchronous round trip to the device; a failed request falls through to the
		// inherited handling instead of returning a value.
		if ("temperature".equals(property.getPath()))
		{
			TemperatureRequest req = new TemperatureRequest(this);
			processOperation(req);
			if (!req.isFailed())
				return Float.toString(req.getTemperature());
		}
		return super.accept(property);
	}

	@Override
	public synchronized void initialize()
	{
		super.initialize();

		// Nothing is sent when no IP resolves, so authorized keeps its current value.
		if (this.resolveIp() != null)
		{

			DiscoveryRequest disc = new DiscoveryRequest(new Receiver()
			{

				@Override
				public void receive(Object message)
				{
					DiscoveredDevice d = (DiscoveredDevice) message;
					if (d != null)
					{
						byte[] bytes = (byte[]) d.getSource();
						if (bytes != null && bytes.length > 0x35)
						{
							// The device type is little-endian, low byte at 0x34 and high byte at
							// 0x35; for example, bytes 0x37, 0x27 give 0x2737 = 10039, which is
							// RMMINI.
							int type = ((bytes[0x35] & 0xff) << 8) | (bytes[0x34] & 0xff);
							model = Model.fromCode(type);
						}
					}
				}
			});
			// The discovery packet goes out before the AuthRequest below, and whether the model is
			// set by then depends on when its reply arrives.
			disc.discoverAt(this.resolveIp());

			AuthRequest req = new AuthRequest(this);
			processOperation(req);
		}
	}

	public void processOperation(BroadlinkCommand operation)
	{

		Log.logDebug("Process Operation " + operation.getClass().getSimpleName() + " on Gateway " + getGatewayId(),
				LogCategory.GATEWAYCOMM);
		// This only logs; the operation is still built and sent afterwards.
		if (!authorized && !(operation instanceof AuthRequest))
		{
			Log.logError("Broadlink Gateway " + getGatewayId() + " is not initialized yet. Operation "
					+ operation.getClass().getSimpleName() + " could not be processed", LogCategory.GATEWAYCOMM);
		}

		// control time critical operations
		if (operation instanceof IrCommandPacket)
		{
			IrCommandPacket irCmd = (IrCommandPacket) operation;
			IrCommand cmd = irCmd.getCommand();

			// Commands that are ready or busy are resent on a 100 ms tick whenever they are ready
			// or pending. This continues until the command reports available or 200 ticks (about
			// 20 seconds) pass. Replies in this loop are not passed to the operation, and the
			// early return skips the authentication and temperature handling below.
			if (cmd != null && (cmd.isReady() || cmd.isBusy()))
			{
				// fine timing
				Log.logDebug("Start Timing", LogCategory.GATEWAYCOMM);
				int i = 0;

				while ((!cmd.isAvailable()) & i < 200)
				{
					if (cmd.isReady() || cmd.isPending())
					{
						if (cmd.isToggle())
						{
							if (lastCommand != null && lastCommand.equals(cmd))
							{
								toggle = !toggle;
							}
							else
								toggle = false;
							irCmd.setInvert(toggle);
							lastCommand = cmd;
						}
						byte[] packet = operation.buildPacket();
						if (packet != null) exchangeUdp(packet);
					}
					i++;
					try
					{
						Thread.sleep(100);
					}
					catch (Exception ex)
					{
					}

				}
				Log.logDebug("End Timing", LogCategory.GATEWAYCOMM);
				return;
			}
			else if (cmd != null && cmd.isToggle())
			{
				// A single send of a toggle command still updates the invert state, so the next
				// identical command flips it.
				if (lastCommand != null && lastCommand.equals(cmd))
				{
					toggle = !toggle;
				}
				else
					toggle = false;
				irCmd.setInvert(toggle);
				lastCommand = cmd;
			}
		}

		// prepare packet
		byte[] packet = operation.buildPacket();
		// A null packet means nothing is sent and the operation receives no reply.
		if (packet != null)
			operation.receive(exchangeUdp(packet));

		// Authentication counts as done once the exchange produced a raw reply. The key and device
		// id from it replace the stored ones, authorized becomes true and listeners get an
		// initialized event.
		if (operation instanceof AuthRequest && operation.getRawReply() != null)
		{
			AuthRequest op = (AuthRequest) operation;
			key = op.getKey();
			deviceId = op.getDeviceId();
			Log.logInfo("Broadlink Gateway " + getGatewayId() + " authorized, device id=" + Arrays.toString(deviceId),
					LogCategory.GATEWAYCOMM);
			authorized = true;
			EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
		}
		if (operation instanceof TemperatureRequest && operation.getRawReply() != null)
		{
			TemperatureRequest op = (TemperatureRequest) operation;
			Log.logDebug("Temperature on Broaldlink " + getGatewayId() + ": " + op.getTemperature(),
					LogCategory.GATEWAYCOMM);
		}
	}

	@Override
	public void execute(Device2 device, Command command)
	{
		// Authentication is lazy: every command sent while unauthorized first triggers a full
		// discovery and AuthRequest.
		if (!authorized) initialize();
		if (command instanceof IrCommand)
		{
			// IR commands and IR sequences are wrapped in their own packet types; any other
			// command type sends nothing.
			IrCommandPacket irPacket = new IrCommandPacket(this, (IrCommand) command);
			Log.logDebug("Send IR Command " + command.getName() + " to device " + device.getId() + " on gateway "
					+ getGatewayId(), LogCategory.GATEWAYCOMM);
			processOperation(irPacket);
		}
		if (command instanceof IrSequenceCommand)
		{
			TimingPacket rcPacket = new TimingPacket(this, (IrSequenceCommand) command);
			Log.logDebug("Send RC Command " + command.getName() + " to device " + device.getId() + " on gateway "
					+ getGatewayId(), LogCategory.GATEWAYCOMM);
			processOperation(rcPacket);
		}
	}

	@Override
	public void handle(Device2 destination, SignalBase command)
	{
		// Every signal passed here must be a Command, or the cast throws ClassCastException.
		execute(destination, (Command) command);

	}

	@Override
	public void receive(Object message)
	{
		super.receive(message);
		DiscoveredDevice d = (DiscoveredDevice) message;
		// Only replies longer than 0x3f bytes are parsed. The type uses the same little-endian
		// bytes as initialize, and the MAC is read from 0x3f down to 0x3a, each byte in hex
		// without zero padding, so 0x0a prints as a.
		byte[] bytes = (byte[]) d.getSource();
		if (bytes.length <= 0x3f) return;

		int type = (bytes[0x34] & 0xff) + ((bytes[0x35] & 0xff) << 8);
		String mac = "";
		for (int i = 0x3f; i >= 0x3a; i--)
		{
			if (mac.length() > 0) mac += ":";
			mac += Integer.toHexString(bytes[i] & 0xff);
		}
		Log.logDebug("Broadlink type=" + Integer.toHexString(type) + " mac=" + mac, LogCategory.GATEWAYCOMM);
	}

	@Override
	public boolean isActive()
	{
		// True only for RM2PROPlus, RMPROPlus, RM2ProPlus and RM2ProPlus2; because fromCode maps
		// 10108 to RMPROPlus, any device reporting that code also counts as active.
		return Model.RM2PROPlus.equals(model) ? true
				: (Model.RMPROPlus.equals(model) ? true
						: (Model.RM2ProPlus.equals(model) ? true : (Model.RM2ProPlus2.equals(model) ? true : false)));
	}

	@Override
	protected void createWorkerThread()
	{
		// No thread is started here; instead the shared HttpDiscovery service is started unless it
		// is passive.
		HttpDiscovery service = ServiceRegistry.getInstance().getService(HttpDiscovery.class);
		if (service.isPassive()) return;
		service.startDiscovery();

	}

	/**
	 * Sends a discovery packet to the whole network, so a device that went quiet answers again.
	 */
	public void wakeUp()
	{
		new DiscoveryRequest(this).collectBroadcastAddresses();
	}

	public synchronized int nextSequence()
	{
		// Post-increment, so the first call returns 1 and the next returns 2; because the method
		// is synchronized, two callers never get the same number.
		return this.sequence++;
	}

	@Override
	public boolean isReachable2()
	{
		// Reachability reflects only whether authentication has succeeded, not a live check.
		return authorized;
	}

	@Override
	public Bitmap loadImage(String path)
	{
		return null;
	}

	/**
	 * @return the key
	 */
	public byte[] getKey()
	{
		return key;
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.transmit;
	}

	@Override
	public boolean hasWorkerThread()
	{
		return true;
	}

	@Override
	public String getXmlType()
	{
		return "Broadlink";
	}

	@Override
	public boolean canDiscover()
	{
		return true;
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}

	@Override
	public EditableItem getEditItem()
	{
		return new SendTestSetupItem(this);
	}

	/**
	 * @return the deviceId
	 */
	public byte[] getDeviceId()
	{
		return deviceId;
	}

	@Override
	public String getImagePath(String path)
	{
		if ("temperature".equals(path))
		{
			TemperatureRequest req = new TemperatureRequest(this);
			processOperation(req);
			// The temperature string is returned whether or not the request failed.
			return Float.toString(req.getTemperature());
		}
		return "";
	}

	@Override
	public Float getLevel()
	{
		// Each call makes a fresh round trip to the device; no reading is cached.
		TemperatureRequest req = new TemperatureRequest(this);
		processOperation(req);
		return req.getTemperature();
	}
}
