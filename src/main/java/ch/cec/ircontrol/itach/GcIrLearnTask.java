/*
 * Editor that learns an IR code from an iTach gateway for a GcIrSignal and turns the form input
 * into a new signal. bind and populate fill the form from the device's protocol section and from
 * the signal's stored sequence. performLearn selects the learner, then polls for a reply for up to
 * about 30 seconds, cuts the reply down to a sequence and updates the status widgets through
 * statusView.post. onSetup aborts a running learn by clearing learning and closing the socket.
 * onConfirm, createData and createCommand then pass learnedSequence on to a signal.
 */
package ch.cec.ircontrol.itach;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.protocol.IrProtocolMatcher;
import ch.cec.ircontrol.protocol.RawSequence;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.LearnEditor;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Date;

public class GcIrLearnTask extends LearnEditor {

  /**
   * The signal being edited; performLearn, onSetup and currentProtocol cast its remote to
   * GcItachDevice, so that remote must be one.
   */
  private GcIrSignal signal;
  /**
   * Comma-separated sequence from the last learn or from the signal; when non-empty it makes the
   * input valid on its own and replaces the protocol matcher in buildCommand.
   */
  private String learnedSequence;
  /**
   * Kept from bind so the runnables posted during learning can refresh the form.
   */
  private FormBuilder layoutBuilder;

  public GcIrLearnTask(GcIrSignal signal) {
    super(signal);
    this.signal = signal;
  }

  /**
   * Drops the first three comma-separated fields of a learner reply, e.g. "a,b,c,d,e" becomes
   * "d,e"; a reply with three fields or fewer gives an empty string.
   */
  private void parseSequence(String sequence) {
    String[] sequenceParts = sequence.split(",");
    StringBuffer sb = new StringBuffer();
    // Keep the parts from index 3 on
    for (int i = 3; i < sequenceParts.length; i++) {
      if (sb.length() > 0)
        sb.append(",");
      sb.append(sequenceParts[i]);
    }
    learnedSequence = sb.toString();
  }

  @Override
  public void onConfirm() {
    super.onConfirm();
    // Runs after the base confirm and writes learnedSequence to the edited signal even when it is
    // null.
    signal.setSequence(learnedSequence);
  }

  @Override
  public void bind(FormBuilder layoutBuilder) {
    this.layoutBuilder = layoutBuilder;
    super.bind(layoutBuilder);
    // Prefills the form from the IR code of the protocol section the device names, only when the
    // remote is a GcItachDevice and the registry holds that section with a code.
    Device2 gcDevice = signal.getRemote();
    if (gcDevice instanceof GcItachDevice) {
      String irSection = ((GcItachDevice) gcDevice).getProtocol();
      IrProtocol protocolSettings = ControlRegistry.getInstance().getSection(irSection);
      if (protocolSettings != null && protocolSettings.getIrCode() != null) {
        fillFields(protocolSettings.getIrCode());
      }
    }
  }

  @Override
  public void populate() {
    super.populate();
    // Loads the stored sequence so a code learned earlier is still there when the editor is
    // reopened; the analyze button appears only when one exists.
    learnedSequence = signal.getSequence();
    if (!StringUtils.isEmpty(learnedSequence))
      analyzeButton.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean isInputValid() {
    // A learned sequence is enough on its own; without one the base rules decide.
    if (!StringUtils.isEmpty(learnedSequence))
      return true;
    return super.isInputValid();
  }

  public GcIrSignal updateControls() {
    // Builds a fresh signal with no remote on each call; empty device, subdevice or function
    // fields become null, and non-numeric text makes Integer.parseInt throw NumberFormatException.
    GcIrSignal gcSignal = new GcIrSignal((Device2) null);
    gcSignal.setIrSequence(learnedData);
    if (deviceInput.getText().length() == 0)
      gcSignal.setDevice((Integer) null);
    else
      gcSignal.setDevice(Integer.parseInt(deviceInput.getText().toString()));
    if (subdeviceInput.getText().length() == 0)
      gcSignal.setSubdevice((Integer) null);
    else
      gcSignal.setSubdevice(Integer.parseInt(subdeviceInput.getText().toString()));
    if (functionInput.getText().length() == 0)
      gcSignal.setFunction((Integer) null);
    else
      gcSignal.setFunction(Integer.parseInt(functionInput.getText().toString()));
    gcSignal.setCommandId(getInputText());
    gcSignal.setSequence(learnedSequence);
    return gcSignal;
  }

  /**
   * Learn one code
   */
  @Override
  public void performLearn() {
    // Get ItachGateway
    GcItachDevice itachSignal = (GcItachDevice) signal.getRemote();
    String gatewayName = itachSignal.getGatewayName();

    ItachGateway itachGateway = getListener().findGatewayOfType(gatewayName, ItachGateway.class);

    try {
      // Select IR Learner for the selected itach module
      IrLearnerQuery learnerQuery = new IrLearnerQuery();
      // The learner is selected first; polling starts only when this request reports no error.
      itachGateway.executeRequest(learnerQuery);

      if (learnerQuery.getError() == null) {
        // Set before polling so that onSetup can end the loop below by clearing it; every widget
        // change in this method goes through statusView.post.
        learning = true;
        runLearnTimeout(30);
        statusView.post(new Runnable() {
          @Override
          public void run() {
            actionButton.setImageRes(R.drawable.redbulp);
            layoutBuilder.refresh();
          }
        });
        long start = new Date().getTime();
        // Polls just under the 30 second learn timeout until a reply arrives or onSetup clears
        // learning.
        while (learning && new Date().getTime() - start < 29900) {

          IrLearnerReply learnerReply = new IrLearnerReply();
          itachGateway.executeRequest(learnerReply);
          // A reply counts only when it has no error and a non-empty response; otherwise the loop
          // sleeps 1 ms and asks again.
          if (learnerReply.getError() == null && !StringUtils.isEmpty(learnerReply.getResponse())) {
            // Learned IR Code get it form response
            statusView.post(new Runnable() {
              @Override
              public void run() {
                actionButton.setImageRes(R.drawable.greenbulp);
                statusView.setText("OK");
                analyzeButton.setVisibility(View.VISIBLE);
                layoutBuilder.refresh();
              }
            });

            // On success the socket is closed, learning is cleared, the learner is stopped and
            // progress is reset; the notification sound then plays and the method returns,
            // skipping the trailing block.
            parseSequence(learnerReply.getResponse());
            itachGateway.closeSocket();

            learning = false;

            // Disconnect learner session
            itachGateway.executeRequest(new StopIrLearnerCommand());
            setProgress(-1);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(statusView.getContext(), notification);
            r.play();
            return;
          }
          ThreadPool.sleepMillis(1);
        }
      } else {
        // Select failed
        setProgress(-1);
        learning = false;
        statusView.post(new Runnable() {
          @Override
          public void run() {
            actionButton.setImageRes(R.drawable.greenbulp);
            statusView.setText("ERROR");
          }
        });
      }
    } catch (Exception learningException) {
      // Exceptions from the requests are logged, and the method carries on into the trailing
      // block.
      Log.logErrorWithCause("Error while Learn on Gateway " + itachGateway.getGatewayId(), LogCategory.GATEWAYCOMM,
          learningException);
    }

    // Ensure socket to be closed
    itachGateway.closeSocket();

    // Disconnect learner session
    itachGateway.executeRequest(new StopIrLearnerCommand());
    // Reached when polling ends without a reply, after a failed select, or after an exception; in
    // each case progress and learning are reset.
    setProgress(-1);
    learning = false;
    statusView.post(new Runnable() {
      @Override
      public void run() {
        actionButton.setImageRes(R.drawable.greenbulp);
        statusView.setText("Timeout");
      }
    });
  }

  /**
   * Stop learning
   */
  @Override
  public void onSetup() {
    // Acts only during a learn; clearing learning ends the poll loop in performLearn, and the
    // socket of the gateway with the same name is closed.
    if (learning) {
      learning = false;
      Log.logDebug("Learning aborted", LogCategory.GATEWAYCOMM);
      // Close socket to stop graceful
      GcItachDevice itachSignal = (GcItachDevice) signal.getRemote();
      String gatewayName = itachSignal.getGatewayName();
      getListener().findGatewayOfType(gatewayName, ItachGateway.class).closeSocket();
      // The learning thread must do the "StopIrLearnerCommand" on its own
    }
  }

  @Override
  protected IrProtocol currentProtocol() {
    // Resolves the protocol section the device names; the cast assumes the remote is a
    // GcItachDevice.
    GcItachDevice gcDevice = (GcItachDevice) signal.getRemote();
    String irSection = gcDevice.getProtocol();
    return ControlRegistry.getInstance().getSection(irSection);
  }

  /**
   * With a learned sequence the matcher is a RawSequence built from the device field text, the
   * command id and that sequence; otherwise the base matcher is used.
   */
  @Override
  protected IrProtocolMatcher buildCommand() {
    // Override matcher if request sequence present
    if (!StringUtils.isEmpty(learnedSequence))
      return new RawSequence(deviceInput.getText().toString(), getInputText(), learnedSequence);
    return super.buildCommand();
  }

  /**
   * createData and createCommand both return a new signal from updateControls, so each call yields
   * a separate object.
   */
  @Override
  public SignalBase createData() {
    return updateControls();
  }

  @Override
  public Command createCommand() {
    return updateControls();
  }
}
