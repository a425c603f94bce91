/*
 * Editor form for an infrared signal, defined by one of three means: a code learned from an
 * IRTrans gateway, device, subdevice and function numbers, or a ccf string. buildForm lays out the
 * widgets and prefills the numbers from the device protocol's template. load copies a stored
 * SignalBase into the fields, and save and createData read them back. The learn button runs
 * performLearn on a pool thread, which drives a 30-second progress bar and posts UI changes to the
 * main thread; the shared learning flag lets onSetup cancel it. analyze decodes the current input
 * and offers to convert it into numeric fields.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.protocol.IrProtocolMatcher;
import ch.cec.ircontrol.protocol.IrTransSequence;
import ch.cec.ircontrol.protocol.ProntoEncoder;
import ch.cec.ircontrol.protocol.ProntoSequence;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.Date;

public class LearnEditor extends CommandEditor {

	/**
	 * The signal being edited; load reads from it and save writes into it.
	 */
	private SignalBase learnData;
	/**
	 * True while performLearn runs. The click handler reads it on a pool thread to choose between
	 * starting and cancelling, and onSetup reads it to decide whether to cancel on the gateway.
	 */
	protected boolean learning = false;
	protected EditText statusView;
	protected EditText deviceInput;
	protected EditText subdeviceInput;
	protected EditText functionInput;
	protected TextView extrasLabel;
	protected EditText extrasInput;
	protected EditText ccfInput;
	protected TextView toggleLabel;
	protected CheckableButton toggleCheckBox;
	/**
	 * Raw bytes from the gateway, or the stored sequence after load; null when nothing has been
	 * learned.
	 */
	protected byte[] learnedData;
	protected ShiftImageButton actionButton;
	protected ShiftButton analyzeButton;
	/**
	 * Protocol found by analyze for a device without a configured protocol, once the user accepts
	 * the conversion.
	 */
	private IrProtocol convertedProtocol;
	/**
	 * Kept from buildForm so that updates posted from the learn thread can refresh the form.
	 */
	private FormBuilder formBuilder;

	
	private LearnEditor() {
	}
	
	protected LearnEditor(SignalBase learnData) {
		super(learnData);
		this.learnData = learnData;
	}
	
	/**
	 * Copies the matcher's decoded masks into the numeric fields and clears status and ccf, so the
	 * signal is afterwards defined by numbers rather than by learned or ccf data. Extras are shown
	 * only when the parameter string is non-empty; otherwise the extras field keeps its current
	 * text.
	 */
	protected void fillFields(IrProtocolMatcher cmd) {
		statusView.setText("");
		deviceInput.setText(Integer.toString(cmd.getDMask()));
		subdeviceInput.setText(Integer.toString(cmd.getSMask()));
		functionInput.setText(Integer.toString(cmd.getFMask()));
		if (cmd.getParamString().length() > 0) {
			showExtras(cmd.getParamString());
		}
		
		ccfInput.setText("");
		analyzeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps the three input modes apart. The learn button shows only while no number, toggle or
	 * ccf is entered. Numbers, toggle and extras are editable only while the status is empty and
	 * there is no ccf, and ccf is editable only while no numeric code is set. Example: after a
	 * successful learn the status reads OK, so the number fields lock and analyze becomes visible.
	 */
	private void updateControls() {
		boolean noStatus = statusView.getText().length() <= 0;
		boolean ircodes = deviceInput.getText().length() > 0 || subdeviceInput.getText().length() > 0 || functionInput
			      .length() > 0 || toggleCheckBox.isChecked();
		boolean ccf = ccfInput.getText().length() > 0;
		actionButton.setEnabled(!ircodes && !ccf);
		actionButton.setVisibility(!ircodes && !ccf ? View.VISIBLE: View.INVISIBLE);
		deviceInput.setEnabled(noStatus && !ccf);
		subdeviceInput.setEnabled(noStatus && !ccf);
		functionInput.setEnabled(noStatus && !ccf);
		toggleCheckBox.setEnabled(noStatus && !ccf);
		extrasInput.setEnabled(noStatus && !ccf);
		// Extras cannot coexist with learned or ccf data, so they are cleared as soon as either is
		// present.
		if ((!noStatus || ccf) && extrasInput.getText().length() > 0) {
			extrasInput.setText("");
		}
		
		ccfInput.setEnabled(noStatus && !ircodes);
		
		// Analyze appears only when there is something to decode, either a status (learned data)
		// or a ccf string.
		if (noStatus && !ccf) {
			analyzeButton.setVisibility(View.INVISIBLE);
		} else {
			analyzeButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void save() {
		super.save();
		// The learned bytes are stored first but dropped below once a device number is entered, so
		// a numeric definition replaces the raw data.
		learnData.setIrSequence(learnedData);
		
		// An empty field is stored as null, not zero. Digits-only text still makes parseInt throw
		// NumberFormatException if it exceeds the int range.
		if (deviceInput.getText().length() == 0) {
			learnData.setDevice((Integer)null);
		} else {
			learnData.setDevice(Integer.parseInt(deviceInput.getText().toString()));
			learnData.setIrSequence((byte[])null);
		}
		if (subdeviceInput.getText().length() == 0) {
			learnData.setSubdevice((Integer)null);
		} else {
			learnData.setSubdevice(Integer.parseInt(subdeviceInput.getText().toString()));
		}
		if (functionInput.getText().length() == 0) {
			learnData.setFunction((Integer)null);
		} else {
			learnData.setFunction(Integer.parseInt(functionInput.getText().toString()));
		}
		learnData.setExtras(extrasInput.getText().length() == 0 ? null : extrasInput.getText().toString());
		learnData.setToggle(toggleCheckBox.isChecked());
		learnData.setCcf(ccfInput.getText().toString());
	}

	/**
	 * Posts to the UI thread because it is called from pool threads. -1 hides a visible track and
	 * returns, and 0 shows a hidden one. Every other value sets the inner bar to that percent of
	 * the track width.
	 */
	public void setProgress(final int i) {
		statusView.post(new Runnable() {
			
			@Override
			public void run() {
				if (i == -1 && progressTrack.getVisibility() == View.VISIBLE) {
					progressTrack.setVisibility(View.INVISIBLE);
					Log.logDebug("Terminate IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
					return;
				}
				ViewGroup.LayoutParams params = progressBar.getLayoutParams();
				// Multiplying before dividing keeps small percentages from rounding to zero; with
				// a scaled width of 364, 25 gives a bar of 91.
				params.width = DisplayScaler.scaleValue(364) * i / 100;
				progressBar.setLayoutParams(params);
				if (i == 0 && progressTrack.getVisibility() == View.INVISIBLE){
					progressTrack.setVisibility(View.VISIBLE);
					Log.logDebug("Start IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
				}
			}
		});
	}
	/**
	 * Grey track and the inner bar resized within it; both are created in buildForm and driven by
	 * setProgress.
	 */
	private RelativeLayout progressTrack;
	private RelativeLayout progressBar;

	@Override
	public void buildForm(FormBuilder form) {
		this.formBuilder = form;
		super.buildForm(form);
		form.addLabel("Learn");
		statusView = form.addEditText(FormBuilder.FieldType.noteditable);
		statusView.setEnabled(false);
		actionButton = form.addImageButton();
		actionButton.setImageResource(R.drawable.greenbulp);
		actionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		actionButton.setBackgroundResource(R.drawable.setupbutton);
		actionButton.setPadding(DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(6),
				DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(6));
		// The learn button toggles. When idle it clears the last result and starts learning, and
		// while learning it cancels through onSetup. The work runs on the thread pool because
		// performLearn blocks on the gateway.
		actionButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						if (!learning) {
							learnedData = null;
							performLearn();
						}
						else {
							//cancel and clear state
							onSetup();
						}
					}
				}, "IR learn process");
				
			}
		});
		form.newRow();
		// The track is positioned by hand just above the new row's top. The form offset is then
		// pushed down by 15 scaled units to leave room for it.
		int vpos = form.getTopOffset() - 6;
		form.setTopOffset(form.getTopOffset() + DisplayScaler.scaleValue(15));
		progressTrack = new RelativeLayout(form.getContainer().getContext());
		progressTrack.setBackgroundColor(Color.LTGRAY);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(364), DisplayScaler.scaleValue(10));
		params.setMargins(DisplayScaler.scaleValue(152), vpos, 0, 0);
		progressTrack.setLayoutParams(params);
		form.getContainer().addView(progressTrack);
		
		progressBar = new RelativeLayout(form.getContainer().getContext());
		progressBar.setBackgroundResource(R.drawable.progressbarinnerbar);
		params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(364), DisplayScaler.scaleValue(10));
		params.setMargins(0, 0,0,0);
		progressBar.setLayoutParams(params);
		progressTrack.addView(progressBar);
		// Hidden until setProgress(0) starts a learn.
		progressTrack.setVisibility(View.INVISIBLE);
		
		form.addLabel("Device");
		deviceInput = form.addEditText(FormBuilder.FieldType.number);
		deviceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Restricts the number fields to decimal digits, so parseInt in save and createData sees
		// only digits or an empty field.
		DigitsKeyListener listener = DigitsKeyListener.getInstance("0123456789");
		deviceInput.setKeyListener(listener);		
		form.newRow();
		form.addLabel("Subdevice");
		subdeviceInput = form.addEditText(FormBuilder.FieldType.number);
		subdeviceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		listener = DigitsKeyListener.getInstance("0123456789");
		subdeviceInput.setKeyListener(listener);
		form.newRow();
		form.addLabel("Function");
		functionInput = form.addEditText(FormBuilder.FieldType.number);
		functionInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		listener = DigitsKeyListener.getInstance("0123456789");
		functionInput.setKeyListener(listener);
		form.newRow();
		//extras
		extrasLabel = form.addLabel("Extras");
		extrasInput = form.addEditText(FormBuilder.FieldType.text);
		// Extras start hidden and take the toggle's place only when showExtras is called.
		extrasLabel.setVisibility(View.INVISIBLE);
		extrasInput.setVisibility(View.INVISIBLE);

		
		//toggle
		form.addVerticalSpace(0);
		toggleLabel = form.addLabel("Toggle");
		toggleCheckBox  = form.addCheckBox();
		form.newRow();
		form.addLabel("ccf");
		ccfInput = form.addEditText(FormBuilder.FieldType.ccf);
		form.newRow();
		form.addLabel("");
		analyzeButton = new ShiftButton(form.getContainer().getContext());
		analyzeButton.setShiftedText("Analyze", 16);
		analyzeButton.setBackgroundResource(R.drawable.setupbutton);
		params = form.createLayoutParams(0, 0);
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		analyzeButton.setLayoutParams(params);
		form.getContainer().addView(analyzeButton);
		// Hidden until load, a successful learn or updateControls finds data to decode.
		analyzeButton.setVisibility(View.INVISIBLE);
		analyzeButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				analyze();
			}
		});
		// For an IRTrans device whose protocol name the registry resolves to a protocol with a
		// template, that template prefills the numeric fields.
		Device2 dev = learnData.getTargetDevice();
		if (dev instanceof IrTransDevice) {
			String irprotocol = ((IrTransDevice)dev).getProtocol();
			IrProtocol protocol = ControlRegistry.getInstance().getSection(irprotocol);
			if (protocol != null) {
				if (protocol.getTemplate() != null) {
					fillFields(protocol.getTemplate());
				}
			}
		}
	}

	/**
	 * Swaps the toggle widgets for the extras field in the same spot; nothing in this class shows
	 * the toggle again.
	 */
	protected void showExtras(String extras) {
		toggleLabel.setVisibility(View.INVISIBLE);
		toggleCheckBox.setVisibility(View.INVISIBLE);
		extrasLabel.setVisibility(View.VISIBLE);
		extrasInput.setVisibility(View.VISIBLE);
		extrasInput.setText(extras);
	}
	
	/**
	 * A stored sequence sets the status to OK, which updateControls treats as the learned state
	 * and uses to lock the number fields. Number fields are written only for non-null values, so
	 * text already in them stays when the stored signal has none.
	 */
	@Override
	public void load() {
		super.load();
		learnedData = learnData.getIrSequence();
		if (learnedData != null && learnedData.length > 0) {
			statusView.setText("OK");
			analyzeButton.setVisibility(View.VISIBLE);
		}
		if (learnData.getDevice() != null) {
			deviceInput.setText(Integer.toString(learnData.getDevice()));
		}
		if (learnData.getSubdevice() != null) {
			subdeviceInput.setText(Integer.toString(learnData.getSubdevice()));
		}
		if (learnData.getFunction() != null) {
			functionInput.setText(Integer.toString(learnData.getFunction()));
		}
		if (learnData.getExtras() != null) {
			extrasInput.setText(learnData.getExtras());
		}
		toggleCheckBox.setChecked(learnData.isToggle());
		ccfInput.setText(learnData.getCcf());
		if (!StringUtils.isEmpty(learnData.getCcf())) {
			analyzeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Animates the progress bar on a pool thread for the given number of seconds, updating about
	 * every 100 ms. Example: with 30 seconds and 7.5 s elapsed, progress is 100*7500/30000 = 25.
	 * Above 2 percent the loop stops as soon as the track is hidden, as after setProgress(-1) ends
	 * a learn early. The first percents are exempt because the posted show may not have run yet.
	 */
	public void runLearnTimeout(final int second) {
		final long now = new Date().getTime();
		setProgress(0);
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() throws InterruptedException {
				while (new Date().getTime() - now < 1000 * second) {
					// The elapsed time is a long, so the product by 100 is computed in long
					// arithmetic.
					int progress = (int)(100 * (new Date().getTime() - now) / (1000 * second));
					if (progress <= 2 || progressTrack.getVisibility() == View.VISIBLE) {
						setProgress(progress);
					}
					else {
						break;
					}
					Thread.sleep(100);
				}
				// Hides the bar whether the loop ran out of time or broke early.
				setProgress(-1);
			}
		}, "IRCommand Learn Progress Task");
	}

	/**
	 * Runs updateControls on each check, then rejects a signal with no ccf, no learned data and no
	 * device number, and one with a device number but no function. Example: device 5 with an empty
	 * function is invalid, while a ccf alone goes on to the base check.
	 */
	@Override
	public boolean isValid() {
		updateControls();
		if (ccfInput.getText().length() == 0 && learnedData == null && deviceInput.getText().length() == 0) {
			return false;
		}
		if (deviceInput.getText().length() > 0 && functionInput.getText().length() == 0) {
			return false;
		}
		return super.isValid();
	}
	
	
	/**
	 * Runs on a pool thread and blocks in learnIrCode. The learning flag is set first so that a
	 * second click cancels instead of starting another learn. The gateway is looked up by the
	 * target device's gateway name, and the cast requires an IrTransDevice target.
	 */
	public void performLearn()  {
		learning = true;
		runLearnTimeout(30);
		statusView.post(new Runnable() {
			@Override
			public void run() {
		        actionButton.setImageRes(R.drawable.redbulp);
		        formBuilder.refresh();
			}
		});
		IRTransGateway gc = null;
		Device2 dev = learnData.getTargetDevice();
		String gateway = ((IrTransDevice)dev).getGatewayName();
		gc = getListener().findGatewayOfType(gateway, IRTransGateway.class);
		if (gc == null) {
			setProgress(-1);
			learning = false;
			statusView.post(new Runnable() {
				@Override
				public void run() {
			        actionButton.setImageRes(R.drawable.yellowbulp);
			        statusView.setText("Error / Timeout");
				}
			});
			return;
		}
		// Without network the gateway re-resolves its address and waits about a second before
		// initializing; an interrupt during the wait skips initialize.
		if (!gc.isNetworkAvailable()) {
			gc.resolveIp();			
		    try {
				Thread.sleep(998);
				gc.initialize();
			} catch (InterruptedException e) {
			}
		}
		byte[] data = gc.learnIrCode();
		
        // The gateway has answered, so the progress bar is hidden before the result is judged.
        setProgress(-1);
		// Only non-empty data whose first byte is -14 counts as a learned code; it plays the
		// notification sound and marks the status OK.
		if (data != null && data.length > 0 && data[0] == -14) {
			Uri file = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        Ringtone ns = RingtoneManager.getRingtone(statusView.getContext(), file);
	        ns.play();
			learnedData = data;
			statusView.post(new Runnable() {
				@Override
				public void run() {
			        actionButton.setImageRes(R.drawable.greenbulp);
			        statusView.setText("OK");
			        formBuilder.refresh();
			        analyzeButton.setVisibility(View.VISIBLE);
				}
			});
		}
		else if(learning) {
			gc.cancelLearn();
			statusView.post(new Runnable() {
				@Override
				public void run() {
			        actionButton.setImageRes(R.drawable.yellowbulp);
			        statusView.setText("Error / Timeout");
				}
			});
		}
		learning = false;
	}

	
	/**
	 * Cancels a running learn on the gateway, then clears the flag and restores the green button.
	 * If performLearn returns after this, it finds learning false and skips its error message.
	 */
	@Override
	public void onSetup() {
		super.onSetup();
		if (learning) {
			Device2 dev = learnData.getTargetDevice();
			String gateway = ((IrTransDevice)dev).getGatewayName();		
			IRTransGateway gc = getListener().findGatewayOfType(gateway, IRTransGateway.class);

			if (gc != null) {
				gc.cancelLearn();
			}
		}
		learning = false;
		statusView.post(new Runnable() {
			@Override
			public void run() {
		        actionButton.setImageRes(R.drawable.greenbulp);
			}
		});
	}

	/**
	 * Returns null for a target that is not an IrTransDevice; otherwise returns whatever the
	 * registry holds for the device's protocol name.
	 */
	protected IrProtocol currentProtocol() {
		Device2 dev = learnData.getTargetDevice();
		if (!(dev instanceof IrTransDevice)) {
			return null;
		}
		String irprotocol = ((IrTransDevice)dev).getProtocol();
		return ControlRegistry.getInstance().getSection(irprotocol);
	}
	
	
	
	/**
	 * A non-empty ccf takes precedence and becomes a ProntoSequence; otherwise the learned bytes
	 * are wrapped in an IrTransSequence. Both receive the device field text and the editor's name
	 * input.
	 */
	protected IrProtocolMatcher buildCommand() {
		if (ccfInput.getText().length() > 0) {
			return new ProntoSequence(deviceInput.getText().toString(), getInputText(), ccfInput.getText().toString());
		}
		
		return new IrTransSequence(deviceInput.getText().toString(), getInputText(), learnedData);
	}

	
	/**
	 * Builds a new SignalBase, with a null constructor argument, from the current fields. Unlike
	 * save it sets the name from the input text and keeps the learned bytes even when a device
	 * number is entered.
	 */
	public SignalBase createData() {
		SignalBase data = new SignalBase(null);
		data.setIrSequence(learnedData);
		if (deviceInput.getText().length() == 0) {
			data.setDevice((Integer)null);
		} else {
			data.setDevice(Integer.parseInt(deviceInput.getText().toString()));
		}
		if (subdeviceInput.getText().length() == 0) {
			data.setSubdevice((Integer)null);
		} else {
			data.setSubdevice(Integer.parseInt(subdeviceInput.getText().toString()));
		}
		if (functionInput.getText().length() == 0) {
			data.setFunction((Integer)null);
		} else {
			data.setFunction(Integer.parseInt(functionInput.getText().toString()));
		}
		data.setExtras(extrasInput.getText().length() == 0 ? null : extrasInput.getText().toString());
		data.setToggle(toggleCheckBox.isChecked());
		data.setCcf(ccfInput.getText().toString());
		data.setName(getInputText());
		return data;
	}


	@Override
	public Command createCommand() {
		return createData();
	}


    /**
     * Branches on whether the target device has a configured protocol. Without one, the matcher
     * searches for a protocol itself; if that protocol decodes the sequence, a dialog offers to
     * fill the numeric fields and records the protocol in convertedProtocol. With one, a match
     * offers the same conversion without recording it, and a mismatch names the protocol the
     * sequence does fit. All remaining cases end in the could-not-be-detected message at the
     * bottom.
     */
    protected void analyze() {
    	final IrProtocolMatcher ircommand = buildCommand();
    	Activity activity = IRControlApplication.getCurrentActivity();
    	final IrProtocol protocolCfg = currentProtocol();
    	DialogView msg = null;
    	if (protocolCfg == null) {
    		final IrProtocol protocolRec = ircommand.findProtocol();
    		if (protocolRec != null) {
    			if (ircommand.tryProtocol(protocolRec)) {
    				// With isFrogMode on, the decoded code is logged in Pronto form.
    				if (IRControlApplication.isFrogMode()) {
        				Log.logDebug(ProntoEncoder.encode(ircommand.getCode(), ircommand.getTimings()), LogCategory.CORE);
        			}
    				// The masks are captured in finals now so the dialog shows the values from
    				// this analysis.
    				final int dMask =  ircommand.getDMask();
    				final int sMask =  ircommand.getSMask();
    				final int fMask =  ircommand.getFMask();
    				final String extras =  ircommand.getParamString();
    				msg = new YesNoDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(400)) {
    					@Override
    					public void fillContent(RelativeLayout layout, Object parameter) {
    						super.fillContent(layout, parameter);
    						String extra = extras != null && extras.length() > 0 ? "\nExtras: " + extras : "";
    						String text = "Protocol of the infrared sequence detected.\n\nProtocol: " + protocolRec.getName() + "\n\nDevice: " + dMask + " \nSubdevice: " + sMask	+ "\nFunction: " + fMask + extra + "\n\n";
    						text += "Convert it to a protocol definition?";
    						TextView content = new TextView(layout.getContext());
    						content.setText(text);
    						content.setTextColor(Color.BLACK);
    						content.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
    						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    							RelativeLayout.LayoutParams.MATCH_PARENT,
    							RelativeLayout.LayoutParams.WRAP_CONTENT);
    						params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
    					    content.setLayoutParams(params);
    					    content.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    						layout.addView(content);
    					}

    					@Override
    					public void onYes() {
    						// convertedProtocol is set only on this path, so it stays null when
    						// the conversion used the configured protocol.
    						convertedProtocol = protocolRec; 
    						fillFields(ircommand);
    						super.onYes();
    					}
    				};
    				((YesNoDialog)msg).showDialog();
	    			msg.setTitle("Convert IR Protocol");
	    			return;
    			} else {
        			msg = new MessageDialog(activity, "Protocol could not be detected.", DisplayScaler.scaleValue(320), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(430), DisplayScaler.scaleValue(250));
    			}
    		}
    		else {
    			msg = new MessageDialog(activity, "Protocol could not be detected.", DisplayScaler.scaleValue(320), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(430), DisplayScaler.scaleValue(250));
    		}
    	}
    	else {
    		if (ircommand.tryProtocol(protocolCfg)) {
    			final int dMask =  ircommand.getDMask();
    			final int sMask =  ircommand.getSMask();
    			final int fMask =  ircommand.getFMask();
				final String extras = ircommand.getParamString();
				if (IRControlApplication.isFrogMode()) {
    				Log.logDebug(ProntoEncoder.encode(ircommand.getCode(), ircommand.getTimings()), LogCategory.CORE);
    			}
				msg = new YesNoDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(400)) {
					@Override
					public void fillContent(RelativeLayout layout, Object parameter) {
						super.fillContent(layout, parameter);
						String extra = extras != null && extras.length() > 0 ? "\nExtras: " + extras : "";
						String text = "The infrared sequence matches with the protocol which\nis stored in the device configuration. Protocol: " + protocolCfg.getName() + "\n\nDevice: " + dMask + " \nSubdevice: " + sMask	+ "\nFunction: " + fMask + extra + "\n\n";
						text += "Convert it to a protocol definition?";
						TextView content = new TextView(layout.getContext());
						content.setText(text);
						content.setTextColor(Color.BLACK);
						content.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26),DisplayScaler.scaleValue(13), 0);
					    content.setLayoutParams(params);
					    content.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						layout.addView(content);
					}

					@Override
					public void onYes() {
						fillFields(ircommand);
						super.onYes();
					}
				};
				((YesNoDialog)msg).showDialog();
				msg.setTitle("Convert IR Protocol");
				return;
    		}
    		else {
    			// The sequence does not fit the configured protocol; a search tells whether it
    			// fits another one.
    			final IrProtocol protocolRec = ircommand.findProtocol();
    			if (protocolRec != null) {
    				String text = "The infrared sequence does not match with the\nprotocol stored in the device configuration.";
    				if (protocolRec != null) {
    					text += "\n\nProtocol: " + protocolRec.getName();
    				}
    				MessageDialog msg2 = new MessageDialog(activity, text, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(350));
    				msg2.showDialog();
    				msg2.setTitle("Problem with Device Protocol");
        			if (IRControlApplication.isFrogMode()) {
        				Log.logDebug(ProntoEncoder.encode(ircommand.getCode(), ircommand.getTimings()), LogCategory.CORE);
        			}
    				return;
    			} else {
        			msg = new MessageDialog(activity, "Protocol could not be detected.", DisplayScaler.scaleValue(320), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(430), DisplayScaler.scaleValue(250));
    			}
    		}
    	}
    	// Reached only by branches that leave a plain message in msg; every branch that shows its
    	// own dialog returns earlier.
    	msg.showDialog();
    	msg.setTitle("Analyzing Infrared Sequence");
	}

    /**
     * Null until the user accepts a conversion in analyze for a device without a configured
     * protocol.
     */
    public IrProtocol getConvertedProtocol(){
    	return convertedProtocol;
    }
}
