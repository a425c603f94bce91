package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.util.StringUtils;

/**
 * Command to send an IR signal through the iTach module.
 *
 */
public class IrSendCommand extends DeviceCommand
{
	private GcIrSignal device;
	private String command;
	private GcItachDevice gateway;
	private boolean toggle = false;
	private int repeat;
	/**
	 * Shared by all instances and not synchronized; it numbers single sends in the command ID.
	 */
	private static int commandCounter;
	
	/**
	 * Constructor
	 * @param gateway Device that sends the signal.
	 * @param device Description of the IR signal.
	 */
	public IrSendCommand(GcItachDevice gateway, GcIrSignal device)
	{
		this(gateway, device, 1);
	}

	/**
	 * Constructor
	 * @param gateway Device that sends the signal.
	 * @param device Description of the IR signal.
	 * @param repeat Number of times the command must be repeated.
	 */
	public IrSendCommand(GcItachDevice gateway, GcIrSignal device, int repeat)
	{
		this.device = device;
		this.gateway = gateway;
		this.repeat = repeat;
	}
	
	/**
	 * Replaces the second comma separated field of the command.
	 */
	private String replaceChannel(String command, int channel)
	{
		String ret;
		
		// The first comma must come after at least one character, or the text is returned as it
		// is.
		int index1 = command.indexOf(","); //$NON-NLS-1$
		
		if (index1 >= 1)
		{
			int index2 = command.indexOf(",", index1 + 1); //$NON-NLS-1$
			
			if (index2 > index1)
			{
				ret = command.substring(0, index1);
				
				ret += "," + Integer.toString(channel); //$NON-NLS-1$
				
				// Keeps the second comma onward, so "38000,1,1,..." with channel 3 becomes
				// "38000,3,1,...".
				ret += command.substring(index2);
			}
			else
				ret = command;
		}
		else
			ret = command;

		return(ret);
	}
	
	/**
	 * Converts a space separated hex code into the comma separated sendir data.
	 */
	private String buildCommand(String data, int repeat, int channel)
	{
		StringBuffer ret = new StringBuffer();
		
		String[] parts = data.split(" "); //$NON-NLS-1$
		
		// parts[1] is a hex period in units of 0.241246 µs; e.g. 006D (109) gives 1E6 / 26.296 ≈
		// 38028 Hz.
		int frequency = (int)(1E06 / (Integer.parseInt(parts[1], 16) * 0.241246));
		ret.append(frequency);
		
		// The channel is zero-based here; a negative channel maps to "1".
		String chan = channel >= 0 ? Integer.toString(channel + 1) : "1"; //$NON-NLS-1$
		
		ret.append("," + Integer.toString(repeat) + "," + chan); //$NON-NLS-1$ //$NON-NLS-2$

		// Words 0 to 3 are header words; durations start at index 4.
		for (int i = 4; i < parts.length; i++)
		{
			int duration = Integer.parseInt(parts[i], 16);
			ret.append(","); //$NON-NLS-1$
			ret.append(duration);
		}
		
		return(ret.toString());
	}
	
	/**
	 * Builds the command data from the definition of the signal.
	 */
	private void updateCommand()
	{
		// A raw sequence is used only when no address is set; otherwise hex code or protocol
		// encoding applies.
		if (!StringUtils.isEmpty(device.getSequence()) && device.getDevice() == null)
		{
			this.command = device.getSequence();
			
			if (this.repeat > 1)
			{
				// Passes repeat as the channel argument, so the second field of the sequence takes
				// the repeat count.
				this.command = replaceChannel(command, repeat);
			}
		}
		else
			if (!StringUtils.isEmpty(device.getCcf()))
			{
				this.command = buildCommand(device.getCcf(), repeat, 1);
			}
			else
			{
				if (device.getDevice() != null && device.getFunction() != null)
				{
					IrProtocol protocol = ControlRegistry.getInstance().getSection(gateway.getProtocol());
					
					if (protocol != null)
					{
						protocol.initialize();
						int channel = protocol.getChannel();
						String ret;
						
						Integer address = device.getDevice();
						// A missing sub-address is passed on as null; the protocol then uses 0.
						Integer subAddress = device.getSubdevice();
						
						String code = protocol.encode(address.intValue(), subAddress, 
								device.getFunction().intValue(), device.getExtras(), toggle ? 1 : 0);
	
		
						if (device.isToggle())
						{
							ret = "Send IR Code to " + //$NON-NLS-1$
								gateway.getId() + ": " + //$NON-NLS-1$
								gateway.getProtocol() + " / " + //$NON-NLS-1$
								device.getDevice() + 
								" / " + //$NON-NLS-1$
								device.getSubdevice()+ 
								" / " + //$NON-NLS-1$
								device.getFunction() +
								" / toggle: " + //$NON-NLS-1$
								toggle;
						}
						else
						{
							ret = "Send IR Code to " + //$NON-NLS-1$
								gateway.getId() + 
								"/: " + //$NON-NLS-1$
								gateway.getProtocol() + " / " + //$NON-NLS-1$
								device.getDevice() + 
								" / " + //$NON-NLS-1$
								device.getSubdevice()+ 
								" / " + //$NON-NLS-1$
								device.getFunction();		
						}
		
						Log.logDebug(ret, LogCategory.GATEWAYCOMM);
		
						// The protocol channel is used as given, unlike the fixed 1 in the hex
						// code path.
						this.command = buildCommand(code, repeat, channel);
					}
					else
						Log.logError("IR Protocol not fount " + gateway.getProtocol(), LogCategory.CONFIGURATION); //$NON-NLS-1$
				}
			}
	}
	
	/**
	 * Returns the command string.
	 * @return the command string.
	 */
	@Override
	public String getCommand()
	{
		updateCommand();
		
		int repCount;
		if (repeat == 1)
		{
			// Only single sends get a rising ID; repeated sends use ID 0.
			repCount = ++commandCounter;
		}
		else
			repCount = 0;
		
		// If no path set the command, the last or a null command is sent.
		return("sendir," + gateway.getModule() + ":" + //$NON-NLS-1$ //$NON-NLS-2$
				gateway.getPort() + "," + Integer.toString(repCount) + "," + command + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void handleResponse(String reply)
	{
	}

	/**
	 * Sets the state for a toggle command.
	 * @param active State value for a toggle command.
	 */
	public void setToggle(boolean active)
	{
		toggle  = active;
	}
}
