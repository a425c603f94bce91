/*
 * Models an Apple TV with a fixed set of fourteen button commands and forwards executed commands
 * to the AppleTvGateway registered under the same id. executeCommand looks up the command named by
 * its single argument. It enqueues that command on the gateway only when the gateway reports
 * itself reachable; otherwise it logs and triggers gateway initialization.
 */
package ch.cec.ircontrol.apple;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import org.w3c.dom.Node;

public class AppleTvDevice extends ConnectableDevice
{
	/**
	 * The command ids double as the names executeCommand looks up from args[0].
	 */
	public AppleTvDevice(String id)
	{
		setId(id);

		addCommand(new AppleCommand(this, "topmenu"));
		addCommand(new AppleCommand(this, "menu"));
		addCommand(new AppleCommand(this, "select"));
		addCommand(new AppleCommand(this, "play"));
		addCommand(new AppleCommand(this, "pause"));
		addCommand(new AppleCommand(this, "fastreverse"));
		addCommand(new AppleCommand(this, "fastforward"));
		addCommand(new AppleCommand(this, "skipreverse"));
		addCommand(new AppleCommand(this, "skipforward"));
		addCommand(new AppleCommand(this, "playresume"));
		addCommand(new AppleCommand(this, "left"));
		addCommand(new AppleCommand(this, "up"));
		addCommand(new AppleCommand(this, "right"));
		addCommand(new AppleCommand(this, "down"));
	}

	@Override
	public String getTypeName()
	{
		return "Apple TV Device";
	}

	@Override
	public Command createCommand(Node aConnectionNode)
	{
		// Both createCommand variants return null, so no commands exist beyond the constructor's
		// fixed set.
		return null;
	}

	@Override
	public void executeCommand(Action aAction, Object[] args)
	{
		// Anything other than exactly one argument is ignored without logging.
		if (args == null || (args.length != 1)) return;
		
		// args[0] must be a String; another type throws ClassCastException here.
		AppleCommand lCommand = (AppleCommand) findCommand((String) args[0]);

		if (null != lCommand)
		{
			AppleTvGateway lGateway = ControlRegistry.getInstance().findGatewayOfType(getId(), AppleTvGateway.class);
			if (lGateway != null)
			{
				if (lGateway.isReachable2())
				{
					lGateway.enqueueCommand(this, lCommand);
				}
				else
				{
					Log.logError("Gateway " + getId() + " is not initialized", LogCategory.GATEWAYCOMM);
					// The command is dropped, not queued, while the gateway initializes, so the
					// caller must send it again once the gateway is reachable.
					lGateway.initialize();
				}
			}
			else
			{
				Log.logError("No Gateway found with id " + getId(), LogCategory.CONFIGURATION);
			}
		}
		else
		{
			Log.logError("Command with id " + args[0] + " not found", LogCategory.CONFIGURATION);
		}
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	public boolean isDiscoverable()
	{
		return false;
	}

	public boolean isLocal()
	{
		return false;
	}

	@Override
	public String getType()
	{
		return "AppleDevice";
	}

	public boolean isBusy()
	{
		return false;
	}

	@Override
	public void connect()
	{
		super.connect();
	}

	@Override
	public boolean supportsCommands()
	{
		return true;
	}

	@Override
	public Command createCommand()
	{
		return null;
	}

	@Override
	public DeviceEditor createEditor()
	{
		return new AppleTvRequest(this);
	}

	@Override
	public EditableItem getEditItem()
	{
		return createEditor();
	}
}
