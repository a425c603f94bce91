/*
 * Learns a raw IR sequence from an IRDroid gateway. bind prefills the fields from the protocol
 * named by the remote device. performLearn activates and enables the gateway, then polls readData
 * until two consecutive 0xFF bytes arrive or about 29.9 s pass. It keeps the bytes before that
 * pair in learnedData and posts status updates to the UI thread. onSetup clears the learning flag,
 * which ends the polling loop. updateControls builds a new IrdroidCommand from learnedData and the
 * input fields, and createData and createCommand both return it.
 */
package ch.cec.ircontrol.irdroid;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.LearnEditor;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.protocol.IrDroidSequence;
import ch.cec.ircontrol.protocol.IrProtocolMatcher;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Date;

/**
 * Learn editor for IRDroid 
 * 
 * Overrides the learn- and abort method
 * @see LearnEditor
 * 
 *
 */
public class IrDroidLearnEditor extends LearnEditor {

	private IrdroidCommand device;
	private FormBuilder dialog;

	public IrDroidLearnEditor(IrdroidCommand device) {
		super(device);
		this.device=device;
	}
	
	@Override
	public void bind(FormBuilder dialog) {
		// The dialog is kept before super.bind so that later UI-thread callbacks can refresh it.
		this.dialog=dialog;
		super.bind(dialog);
		Device2 remote = device.getRemote();
		if(remote instanceof IrDroidDevice) {
			String protocolId=((IrDroidDevice) remote).getProtocol();
			ControlRegistry reg = ControlRegistry.getInstance();
			IrProtocol proto=reg.getSection(protocolId);
			if(proto != null && proto.getSignal() != null) {
				fillFields(proto.getSignal());
			}
		}
	}
	
	public IrdroidCommand updateControls() {
		// The command has no remote. Empty fields become null, and non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		IrdroidCommand cmd = new IrdroidCommand(null);
		cmd.setIrSequence(learnedData);
		if(deviceInput.getText().length() ==0)
			cmd.setDevice(null);
		else
			cmd.setDevice(Integer.parseInt(deviceInput.getText().toString()));
		if(subdeviceInput.getText().length()==0)
			cmd.setSubdevice(null);
		else
			cmd.setSubdevice(Integer.parseInt(subdeviceInput.getText().toString()));
		cmd.setFunction(functionInput.getText().length() == 0 ? null : Integer.parseInt(functionInput.getText().toString()));
		cmd.setCommandId(getInputText());
		return cmd;
	}
	
	@Override
	public void performLearn() {
		IrDroidDevice device2 = (IrDroidDevice) device.getRemote();
		String gwid=device2.getGatewayName();
		final IrDroidGateway gw=getListener().findGatewayOfType(gwid, IrDroidGateway.class);
		try {
			learning=true;
			// The loop below stops at 29,900 ms, just under the 30 passed here.
			runLearnTimeout(30);
			statusView.post(new Runnable() {
				@Override
				public void run() {
					actionButton.setImageRes(R.drawable.redbulp);
					dialog.refresh();
				}
			});
			
			gw.activate();
			gw.setEnabled(true);
			ArrayList<Byte> data = new ArrayList<Byte>();
			byte lastByte = 0;
			boolean complete = false;
			long start = new java.util.Date().getTime();
			outer:
			while (learning && (new java.util.Date().getTime() - start) < 29900) {
				byte[] dataBuffer = gw.readData();
				// A null buffer marks a read error; the method returns here without calling
				// setEnabled(false) or resetUsb.
				if(dataBuffer == null) {
					// Error
					setProgress(-1);
					statusView.post(new Runnable() {
						@Override
						public void run() {
							actionButton.setImageRes(R.drawable.redbulp);
							statusView.setText("ERROR");
							dialog.refresh();
						}
					});
					return;
				}
				if (dataBuffer.length > 0) {
					for (byte b : dataBuffer) {
						data.add(b);
						// Byte -1 is 0xFF. Because lastByte carries over between reads, a pair
						// split across buffers is still found: [.., 0xFF] followed by [0xFF]
						// completes.
						if (b == -1 && lastByte == -1) {
							complete = true;
							break outer;
						}
						lastByte = b;
					}
				}
				// A 1 ms pause between polls keeps the loop from spinning.
				ThreadPool.sleepMillis(1);
			}
			// If learning was cleared during the read, the data is discarded and reported as a
			// timeout even when the pair was seen.
			if(learning && complete) {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(statusView.getContext(),
						notification);
				r.play();
				
				// Drops the closing 0xFF 0xFF pair, which is always present on this path.
				byte[] rawByte = new byte[data.size()-2];
				for (int i = 0; i < rawByte.length; i++) 
					rawByte[i] = data.get(i);
				this.learnedData = rawByte;
				
				Log.logDebug("Sequence learned successfully "+StringUtils.toHex(rawByte),LogCategory.GATEWAYCOMM);
				setProgress(-1);
				statusView.post(new Runnable() {
					@Override
					public void run() {
						actionButton.setImageResource(R.drawable.greenbulp);
						statusView.setText("OK");
						dialog.refresh();
						analyzeButton.setVisibility(View.VISIBLE);
					}
				});
			}
			else {
					// Timeout
				setProgress(-1);
				learning=false;
				statusView.post(new Runnable() {
					
					@Override
					public void run() {
						actionButton.setImageRes(R.drawable.greenbulp);
						statusView.setText("Timeout");	
					}
				});
				
			}
			// After success or timeout the gateway is disabled and its USB side reset; the
			// exception path calls restart instead.
			gw.setEnabled(false);
			gw.resetUsb();
		}
		catch (Exception e) {
			setProgress(-1);
			learning=false;
			statusView.post(new Runnable() {
				
				@Override
				public void run() {
					actionButton.setImageRes(R.drawable.greenbulp);
					statusView.setText("ERROR");	
				}
			});
		    Log.logErrorWithCause("Error during IrDroid Learn process", LogCategory.GATEWAYCOMM, e);
			gw.restart();
		}
	}
	
	@Override
	public void onSetup() {
		// performLearn sees the cleared flag at its next loop check and stops.
		learning=false;
		Log.logDebug("Learning aborted", LogCategory.GATEWAYCOMM);
		statusView.post(new Runnable() {
			
			@Override
			public void run() {
				setProgress(-1);
				actionButton.setImageRes(R.drawable.greenbulp);	
			}
		});
	}
	
	@Override
	protected IrProtocol currentProtocol() {
		String protocol = ((IrDroidDevice)device.getRemote()).getProtocol();
		ControlRegistry reg = ControlRegistry.getInstance();
		return reg.getSection(protocol);
	}
	
	@Override
	protected IrProtocolMatcher buildCommand() {
		// With learned bytes, the matcher is built from the raw sequence, the device text and the
		// command id; otherwise the base class builds it.
		if (learnedData != null && learnedData.length > 0) {
			String device=deviceInput.getText().toString();
			String commandId=getInputText();
			return new IrDroidSequence(device, commandId, learnedData);
		}
		return super.buildCommand();
	}

	@Override
	public SignalBase createData() {
		return updateControls();
	}

	@Override
	public Command createCommand() {
		return updateControls();
	}
	
	

}
