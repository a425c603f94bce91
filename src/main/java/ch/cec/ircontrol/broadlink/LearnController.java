/*
 * Editor that learns a transmitter signal in two stages through the gateway named by the command's
 * device. A click on the indicator runs startLearning on a worker thread. It wakes and initializes
 * the gateway, sends a LearnStartRequest, then polls LearnPollRequest for up to 30 seconds until
 * the device reports ready and the Continue button appears. Continue runs receiveLearnedCode,
 * which sends a LearnStartDataRequest and polls ReadDataRequest until data arrives in learnedData.
 * The learning flag is shared between these workers and the UI thread: clearing it ends either
 * loop, and onConfirm copies learnedData into the command.
 */
package ch.cec.ircontrol.broadlink;

import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.Date;

public class LearnController extends CommandEditor
{

	private LearnController() {}

	protected TextView instructions;
	
	protected LearnController(IrSequenceCommand cmd)
	{
		super(cmd);
		// Keeps the concrete type so the learned bytes can be read and written without casts.
		command3 = cmd;
	}

	private IrSequenceCommand command3;

	private void checkInput()
	{
		statusText.getText().length();
	}
	
	@Override
	public void onConfirm()
	{
		super.onConfirm();
		// Runs after the base confirm. It stores learnedData, which is null if a new run was
		// started and has not yet read any data.
		command3.setSequence(learnedData);
	}


	/**
	 * Set by startLearning; cleared by onSetup, by a successful read, or on a read timeout. Both
	 * polling loops stop once it is false.
	 */
	protected boolean learning = false;
	
	protected ShiftImageButton indicator;
	protected EditText statusText;
	protected Button continueButton;

	
	/**
	 * Null until populate loads the stored sequence or a read succeeds, and reset to null at the
	 * start of each learn run.
	 */
	protected byte[] learnedData;


	private FormBuilder formBuilder;
	private RelativeLayout pbControl;
	private RelativeLayout pbInnerBar;

	/**
	 * Posts the change to the UI thread, so workers may call it. A value of -1 hides a visible
	 * bar. Any other value sets the inner width as a percentage of 364 scaled units, so 50 gives
	 * half of that width, and 0 also shows a hidden bar.
	 */
	public void setProgress(final int progress)
	{
		this.statusText.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(progress == -1 && pbControl.getVisibility() == View.VISIBLE)
				{
					pbControl.setVisibility(View.INVISIBLE);
					Log.logDebug("Terminate IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
				}
				else
				{
					ViewGroup.LayoutParams lp = pbInnerBar.getLayoutParams();
					lp.width = DisplayScaler.scaleValue(364) * progress / 100;
					pbInnerBar.setLayoutParams(lp);

					if (progress == 0 && pbControl.getVisibility() == View.INVISIBLE)
					{
						pbControl.setVisibility(View.VISIBLE);
						Log.logDebug("Start IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
					}
				}
			}
		});

	}
	
	@Override
	public void bind(FormBuilder formBuilder)
	{
		this.formBuilder = formBuilder;
		super.bind(formBuilder);
		formBuilder.addLabel("Learn");
		statusText = formBuilder.addEditText(FormBuilder.FieldType.noteditable);
		statusText.setEnabled(false);
		indicator = formBuilder.addImageButton();
		indicator.setImageResource(R.drawable.greenbulp);
		indicator.setPadding(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6));
		indicator.setBackgroundResource(R.drawable.setupbutton);

		indicator.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				// The learn steps block on network calls and sleeps, so they run on the thread
				// pool. The same button starts a run or, while one is active, stops it through
				// onSetup.
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute()
					{
						if(!learning)
						{
							learnedData = null;
							startLearning();
						}
						else
						{
							onSetup();
						}
					}
				}, "Broadlink IR learn process");
			}
		});
		
		formBuilder.newRow();

		//Progress Bar
		int progressPos = formBuilder.getTopOffset() - 6;
		formBuilder.setTopOffset(formBuilder.getTopOffset() + DisplayScaler.scaleValue(15));
		pbControl = new RelativeLayout(formBuilder.getContainer().getContext());
		pbControl.setBackgroundColor(Color.LTGRAY);
		RelativeLayout.LayoutParams pbControlLp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(364), DisplayScaler.scaleValue(10));
		pbControlLp.setMargins(DisplayScaler.scaleValue(152), progressPos, 0, 0);
		pbControl.setLayoutParams(pbControlLp);
		formBuilder.getContainer().addView(pbControl);
		pbInnerBar = new RelativeLayout(formBuilder.getContainer().getContext());
		pbInnerBar.setBackgroundResource(R.drawable.progressbarinnerbar);
		RelativeLayout.LayoutParams pbInnerBarLp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(364), DisplayScaler.scaleValue(10));
		pbInnerBarLp.setMargins(0, 0, 0, 0);
		pbInnerBar.setLayoutParams(pbInnerBarLp);
		pbControl.addView(pbInnerBar);
		// Stays hidden until setProgress(0) reveals it.
		pbControl.setVisibility(View.INVISIBLE);

		formBuilder.addLabel("");
		instructions = new TextView(formBuilder.getContainer().getContext());
		instructions.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = formBuilder.createLayoutParams(0, DisplayScaler.scaleValue(400));
		lp.height = DisplayScaler.scaleValue(100);
		instructions.setLayoutParams(lp);
		instructions.setText("Press the button for starting the learn process.\nThen press and hold the button of your radio transmitter.");
		instructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		formBuilder.getContainer().addView(instructions);
		
		formBuilder.newRow();
		formBuilder.newRow();
		
		formBuilder.addLabel("");
		continueButton = new ShiftButton(formBuilder.getContainer().getContext());
		continueButton.setText("Continue");
		continueButton.setBackgroundResource(R.drawable.setupbutton);
		continueButton.setTransformationMethod(null);
		continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		RelativeLayout.LayoutParams continueLayout = formBuilder.createLayoutParams(0, 0);
		continueLayout.width = DisplayScaler.scaleValue(120);
		continueButton.setLayoutParams(continueLayout);
		formBuilder.getContainer().addView(continueButton);
		// Hidden until polling reports that the device is ready.
		continueButton.setVisibility(View.INVISIBLE);

		continueButton.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute()
					{
						//Try to receive the signal
						runProgress(30);
						// The 30-second bar runs on its own task while this task polls for the
						// same length of time.
						receiveLearnedCode();
					}
				}, "Broadling RC Learning, Step 2");
			}
		});
	}

	@Override
	public void populate()
	{
		super.populate();
		// Preloads the stored sequence, so confirming without relearning keeps it.
		learnedData = command3.getSequence();
		if(learnedData != null && learnedData.length > 0)
			statusText.setText("OK");
	}
	
	/**
	 * Updates the bar about every 100 ms from a pool task and always ends with setProgress(-1).
	 */
	public void runProgress(final int secs)
	{
		final long startZeit = new Date().getTime();
		setProgress(0);
		ThreadPool.execute(new TaskBase()
		{
			@Override
			public void execute() throws InterruptedException
			{
				while ((new Date().getTime() - startZeit) < (secs * 1000))
				{
					// Progress is elapsed milliseconds over secs*1000, as a percentage; 15 s into
					// a 30 s run gives 50. The first 2% is exempt from the hidden check because
					// showing the bar is posted and may not have happened yet.
					int prog = (int)((new Date().getTime() - startZeit) * 100 / (1000 * secs ));

					//Monitor if the progress is forcefully completed before the time elapsed
					if(prog > 2 && pbControl.getVisibility() != View.VISIBLE)
					{
						break;
					}

					setProgress(prog);
					Thread.sleep(100);
				}
				setProgress(-1);
			}
		}, "IRCommand Learn Progress Task");
	}
	
	
	@Override
	public boolean isInputValid()
	{
		checkInput();
		return super.isInputValid();
	}
	
	/**
	 * Returns a SignalBase with no remote, carrying only the learned bytes; createCommand uses it.
	 */
	public SignalBase createResult()
	{
		SignalBase res = new SignalBase(null);
		res.setIrSequence(learnedData);
		return res;
	}
	
	public void startLearning()
	{
		// Set before any network step, so a second indicator click during setup goes to onSetup.
		learning = true;
		statusText.post(new Runnable()
		{
			@Override
			public void run()
			{
				indicator.setImageRes(R.drawable.redbulp);
				formBuilder.refresh();
			}
		});

		//Exec initialization
		BroadlinkDevice dev = (BroadlinkDevice)command3.getRemote();
		String gatewayId = dev.getGatewayName();		
		// The gateway is looked up by the device's gateway name on every run, and only among
		// BroadlinkGateway instances.
		BroadlinkGateway gateway = SetupDataManager.getInstance().findGatewayOfType(gatewayId, BroadlinkGateway.class);
		
		// A gateway without network is woken and given half a second before initialize; an
		// interrupt only shortens that wait.
		if(!gateway.isNetworkAvailable())
		{
			gateway.wakeUp();
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException ex)
			{
			}
		}
		
		gateway.initialize();
		LearnStartRequest start = new LearnStartRequest(gateway);
		
		gateway.processOperation(start);
		// On failure, neither the bar nor polling starts and learning stays true, so the next
		// indicator click calls onSetup.
		if(start.isFailed())
		{
			// This runs on a worker thread, so the text is posted to the view.
			statusText.post(new Runnable()
			{
				@Override
				public void run()
				{
					statusText.setText("ERROR");
				}
			});
			return;
		}
		
		int waitsecs = 30;
		final long began = new Date().getTime();
		
		boolean learned = false;

		runProgress(waitsecs);

		// Polls about once a second until 100 ms short of 30 seconds, which allows roughly 30
		// polls, or until learning is cleared.
		while(learning && (new Date().getTime() - began) < ((waitsecs * 1000) - 100))
		{
			//Poll
			LearnPollRequest poll = new LearnPollRequest(gateway);
			gateway.processOperation(poll);
			// Learning stays true here so that the loop in receiveLearnedCode can run later.
			if(poll.isLearned())
			{
				learned = true;
				statusText.post(new Runnable()
				{
					@Override
					public void run()
					{
						setProgress(-1);
						continueButton.setVisibility(View.VISIBLE);

						instructions.setText("Press the continue button.\nThen press the button on your radio transmitter shortly.");

						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(statusText.getContext(), notification);
						r.play();
					}
				});

				break;
			}
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ex)
				{
				}
			}
		}
		
		
		// A stop through onSetup also ends up here and shows "Error / Timeout".
		if(!learned)
		{
			statusText.post(new Runnable()
			{
				@Override
				public void run()
				{
					statusText.setText("Error / Timeout");
				}
			});
		}
	}
	
	@Override
	public void onSetup()
	{
		// The running poll loop sees the change at its next check, and the indicator turns back to
		// green.
		learning = false;
		statusText.post(new Runnable()
		{
			@Override
			public void run()
			{
				setProgress(-1);
				indicator.setImageRes(R.drawable.greenbulp);
			}
		});
	}
	
	public void receiveLearnedCode()
	{
		BroadlinkDevice dev = (BroadlinkDevice)command3.getRemote();
		String gatewayId = dev.getGatewayName();	
		BroadlinkGateway gateway = SetupDataManager.getInstance().findGatewayOfType(gatewayId, BroadlinkGateway.class);
		LearnStartDataRequest start = new LearnStartDataRequest(gateway);
		gateway.processOperation(start);
		
		int waitsecs = 30;
		final long began = new Date().getTime();
		
		// Reads every half second for up to 30 seconds less 100 ms, while learning is true.
		while(learning && (new Date().getTime() - began) < ((waitsecs * 1000) - 100))
		{
			final ReadDataRequest read = new ReadDataRequest(gateway);
			gateway.processOperation(read);
			if(read.isSuccess())
			{
				this.statusText.post(new Runnable()
				{
					@Override
					public void run()
					{
						setProgress(-1);

						// Assigned on the UI thread; getData can return null when the reply's
						// payload has 16 bytes or fewer.
						learnedData = read.getData();
						indicator.setImageRes(R.drawable.greenbulp);

						statusText.setText("OK");
						formBuilder.refresh();

						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(statusText.getContext(), notification);
						r.play();
					}
				});
				// Cleared on the worker so the timeout branch below is skipped.
				learning = false;
				break;
			}
			else
			{
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException ex)
				{
				}
			}
			
		}
		// Still true means time ran out without a successful read; the indicator turns yellow and
		// learning is cleared in the posted task.
		if(learning)//Timeout
		{
			setProgress(-1);
			this.statusText.post(new Runnable()
			{
				@Override
				public void run()
				{
					indicator.setImageRes(R.drawable.yellowbulp);
					statusText.setText("Timeout");
					instructions.setText("");
					continueButton.setVisibility(View.INVISIBLE);
					learning = false;
				}
			});
		}
		// Runs after both success and timeout.
		statusText.post(new Runnable()
		{
			@Override
			public void run()
			{
				instructions.setText("");
				continueButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public Command createCommand()
	{
		return createResult();
	}
}
