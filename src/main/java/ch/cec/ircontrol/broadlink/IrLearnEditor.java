/*
 * Lets the user learn an IR code through a Broadlink gateway and turn it into an IrCommand.
 * performLearn checks the gateway with a status request, polls for captured data and stores it in
 * learnedData. updateControls then combines that data with the device, subdevice and function
 * fields. The learning flag is shared with onSetup, and clearing it ends the polling loop.
 */
package ch.cec.ircontrol.broadlink;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.protocol.BroadlinkSequence;
import ch.cec.ircontrol.protocol.IrProtocolMatcher;

import java.util.Date;

public class IrLearnEditor extends ch.cec.ircontrol.command.LearnEditor
{

	public IrLearnEditor(IrCommand cmd)
	{
		super(cmd);
		// Kept as the Broadlink type so bind and performLearn can reach its Device2 and protocol.
		command2 = cmd;
	}

	private IrCommand command2;
	private FormBuilder view;

	@Override
	public void bind(FormBuilder view)
	{
		this.view = view;
		super.bind(view);

		ch.cec.ircontrol.device.Device2 dev = command2.getRemote();
		if (dev instanceof Device2)
		{
			String protocol = ((Device2) dev).getProtocol();
			IrProtocol prot = ControlRegistry.getInstance().getSection(protocol);
			// Prefills the form from the protocol's template, but only when the owner is a
			// Broadlink Device2 whose protocol is found in the registry.
			if (prot != null && prot.getTemplate() != null) fillFields(prot.getTemplate());
		}

	}

	public IrCommand updateControls()
	{
		// Builds a new command with no owner from the current form on each call; the command being
		// edited is left unchanged.
		IrCommand cmd = new IrCommand(null);

		cmd.setIrSequence(learnedData);

		// Empty fields map to null; non-empty text must be a decimal integer, or parseInt throws
		// NumberFormatException.
		if (deviceInput.getText().length() == 0)
		{
			cmd.setDevice(null);
		}
		else
		{
			int device = Integer.parseInt(deviceInput.getText().toString());
			cmd.setDevice(device);
		}
		if (subdeviceInput.getText().length() == 0)
		{
			cmd.setSubdevice(null);
		}
		else
		{
			int subdevice = Integer.parseInt(subdeviceInput.getText().toString());
			cmd.setSubdevice(subdevice);
		}
		if (functionInput.getText().length() == 0)
			cmd.setFunction(null);
		else
		{
			int function = Integer.parseInt(functionInput.getText().toString());
			cmd.setFunction(function);
		}
		cmd.setCommandId(getInputText());

		return cmd;

	}

	@Override
	protected IrProtocol currentProtocol()
	{
		// Assumes the command belongs to a Broadlink Device2; any other owner type makes the cast
		// throw.
		Device2 device = (Device2) command2.getRemote();
		String protocol = device.getProtocol();
		IrProtocol prot = ControlRegistry.getInstance().getSection(protocol);
		return prot;
	}

	@Override
	protected IrProtocolMatcher buildCommand()
	{
		if (learnedData != null && learnedData.length > 0)
		{
			// Learned bytes take precedence over the inherited protocol-based command.
			return new BroadlinkSequence(deviceInput.getText().toString(), getInputText(), learnedData);
		}
		return super.buildCommand();
	}

	@Override
	public void performLearn()
	{
		learning = true;
		// UI changes go through statusView.post so they run on the view's thread while this method
		// blocks in its sleeps.
		statusView.post(new Runnable()
		{
			@Override
			public void run()
			{
				actionButton.setImageRes(R.drawable.redbulp);
				view.refresh();
			}
		});

		// Check/Reload Broadlink Gateway
		String gatewayId = ((Device2) command2.getRemote()).getGatewayName();
		BroadlinkGateway gateway = getListener().findGatewayOfType(gatewayId, BroadlinkGateway.class);

		// An unreachable gateway is sent a network-wide discovery and given one second before
		// initialize authenticates again.
		if (!gateway.isNetworkAvailable())
		{
			gateway.wakeUp();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e1)
			{
			}
		}

		gateway.initialize();
		StatusRequest req = new StatusRequest(gateway);
		gateway.processOperation(req);
		// A failed status request shows ERROR and returns before any polling starts.
		if (req.isFailed())
		{
			statusView.post(new Runnable()
			{
				@Override
				public void run()
				{
					statusView.setText("ERROR");
				}
			});
			return;
		}

		runLearnTimeout(30);
		long timeStart = (new Date()).getTime();
		// Polls every 500 ms for up to 29.9 seconds, just under the 30-second timeout, until a
		// legacy read succeeds or learning is cleared.
		while (learning && ((new Date()).getTime() - timeStart) < (29900))
		{
			ReadDataLegacyRequest req2 = new ReadDataLegacyRequest(gateway);
			gateway.processOperation(req2);
			if (req2.isSuccess()) break;
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		}
		// After the loop, the data is fetched with ReadDataRequest whether or not a legacy read
		// succeeded, and its success alone decides the outcome.
		ReadDataRequest req2 = new ReadDataRequest(gateway);
		gateway.processOperation(req2);
		if (req2.isSuccess())
		{
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone rt = RingtoneManager.getRingtone(statusView.getContext(), uri);
			rt.play();

			setProgress(-1);
			learnedData = req2.getData();
			statusView.post(new Runnable()
			{
				@Override
				public void run()
				{
					actionButton.setImageRes(R.drawable.greenbulp);
					statusView.setText("OK");
					view.refresh();
					analyzeButton.setVisibility(View.VISIBLE);
				}
			});

		}
		else
		{
			// Timeout is shown only if learning was not cancelled in the meantime.
			if (learning)
			{
				setProgress(-1);
				statusView.post(new Runnable()
				{
					@Override
					public void run()
					{
						actionButton.setImageRes(R.drawable.yellowbulp);
						statusView.setText("Timeout");
					}
				});
			}
		}
		learning = false;

	}

	@Override
	public void onSetup()
	{
		// Clearing the flag stops a running performLearn loop at its next check.
		learning = false;
		statusView.post(new Runnable()
		{
			@Override
			public void run()
			{
				setProgress(-1);
				actionButton.setImageRes(R.drawable.greenbulp);
			}
		});
	}

	@Override
	public SignalBase createData()
	{
		return updateControls();
	}

	@Override
	public Command createCommand()
	{
		return updateControls();
	}
}
