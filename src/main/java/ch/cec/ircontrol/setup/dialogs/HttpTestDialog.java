/*
 * Sends the command behind a ResponseHandler once and shows the response, evaluated by the
 * handler's regular expression, so an expression can be tried out. fillContent keeps the handler
 * as the model, builds a read-only form with the expression and a scrolling result field, hides OK
 * and starts runHttpCommand on a ThreadPool worker. runHttpCommand picks the sending path by
 * command type: an HTTP gateway request, a run through the whole TCP sequence, or a serial request
 * through an ItachGateway. With the value "#value" it shows the text found, otherwise "true" or
 * "false" for a match. setResult passes every result or error text to the UI thread.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpSequence;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.ItachSerialGateway;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.itach.SerialCommand;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class HttpTestDialog extends DialogView {

    private EditText regexInput;
    private EditText resultInput;
    /**
     * Set in fillContent before the worker is started, so runHttpCommand always sees it set.
     */
    private ResponseHandler event = null;

    public HttpTestDialog(Activity parentActivity) {
        super(parentActivity, DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(250),
                DisplayScaler.scaleValue(570), DisplayScaler.scaleValue(350));
    }

    private void runHttpCommand() {
        // Starts empty, so an unhandled command type or a missing gateway still reaches the
        // evaluation below with an empty string.
        String content = "";

        Command command = this.event.getCommand();
        if (command instanceof HttpCommand) {
            String rdid = ((HttpCommand) this.event.getCommand()).getRemote().getGatewayName();
            // Only a gateway of type HttpGateway with the remote's gateway name is used; otherwise
            // content stays empty.
            HttpGateway rd = SetupDataManager.getInstance().findGatewayOfType(rdid, HttpGateway.class);
            if (rd != null) {
                content = rd.performRequest(command);
            }
        }
        else if (command instanceof TcpCommand) {
            TcpCommand tcpCommand = (TcpCommand)command;
            TcpSequence sequence =tcpCommand.getOwningSequence();
            Device2 device = sequence.getRemote();
            // Unlike the HTTP branch, this looks up ControlRegistry by the device's gateway key; a
            // null result skips the loop and the fallback below.
            TcpGateway remote = ControlRegistry.getInstance().findGatewayOfType(device.getGatewayKey(), TcpGateway.class);

            TcpCommand[] commands = sequence.getCommands();
            content = "";
            // Runs every step of the sequence; only the response of the tested step is kept
            boolean done = false;
            for (int i = 0; remote != null && i < commands.length; i++) {
                // A numeric command id is read as the index of the tested step. Example: id "2" in
                // a 4-step sequence runs steps 0 and 1 from the sequence, then the tested command
                // at i = 2, keeping its response, then step 3.
                if (StringUtils.isNumeric(command.getCommandId()) && i == (Integer.parseInt(command.getCommandId()))) {
                    content = remote.executeStep(tcpCommand, false);
                    done = true;
                }
                else {
                    remote.executeStep(commands[i], false);
                }
            }
            // With a non-numeric id or one outside the sequence, such as "7" in 4 steps, every
            // step runs and the tested command is sent once more to get the response.
            if (!done && remote != null) {
                content = remote.executeStep(tcpCommand, false);
            }
        }
        else if (command instanceof SequenceCommand) {
            SequenceCommand sequenceCommand = (SequenceCommand)command;
            Device2 sequence = sequenceCommand.getRemote();
            // Only a device that is an ItachSerialGateway is handled; any other leaves content
            // empty.
            if (sequence instanceof ItachSerialGateway) {
                String gatewayId = sequence.getGatewayName();
                ItachGateway gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, ItachGateway.class);
                if (gateway != null) {
                    SerialCommand serialcommand = new SerialCommand(gateway, (ItachSerialGateway)sequence, sequenceCommand);
                    gateway.executeRequest(serialcommand);
                    // send runs only if executeRequest left no error; otherwise content stays
                    // empty.
                    if (serialcommand.getError() == null) {
                        serialcommand.send();
                        content = serialcommand.getResponse();
                    }
                }
            }
        }


        try {
            // If a branch produced null, setResult is not called and the result field keeps its
            // earlier text.
            if (content != null) {
                String regex = this.event.getExpression();
                if (content != null) {
                    if (!StringUtils.isEmpty(regex)) {
                        // An empty expression shows the raw response; "#value" shows what find
                        // extracts; any other value shows whether the whole response matches.
                        if ("#value".equals(event.getValue())) {
                            content = event.find(content);
                        } else {
                            if (event.matches(content)) {
                                content = "true";
                            } else {
                                content = "false";
                            }
                        }
                    }
                }
                this.setResult(content);
            }
        }
        catch (Exception e) {
            // The try covers the evaluation and setResult; the error is logged under NETWORK with
            // the command id.
            Log.logErrorWithCause("Error while executing HTTP Command " + command.getCommandId(), LogCategory.NETWORK, e);
            // The error text goes through setResult like any other result.
            this.setResult(e.getMessage());
        }
    }

    private void setResult(final String result) {
        // Hands the text update to ThreadPool.executeOnUiThread so the view is not written directly from
        // the worker thread.
        ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                HttpTestDialog.this.resultInput.setText(result);
            }
        });
    }

    @Override
    public void fillContent(RelativeLayout content, Object model) {
        // The model must be a ResponseHandler; any other type fails this cast.
        this.event = (ResponseHandler)model;

        FormBuilder builder = new FormBuilder(content, 2);
        builder.setColumnWidths(new int[] {DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400)});
        builder.setTopOffset(DisplayScaler.scaleValue(13));
        builder.addLabel("Regular Expression");
         this.regexInput = builder.addEditText(FormBuilder.FieldType.noteditable);
        this.regexInput.setText(event.getExpression());
        builder.newRow();
        builder.addVerticalSpace(DisplayScaler.scaleValue(10));
        builder.addLabel("Content");
        this.resultInput = builder.addEditText(FormBuilder.FieldType.noteditable);
        resultInput.setSingleLine(false);
        resultInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // Six lines, fixed scaled height 160, top gravity and a scrolling movement method let long
        // responses scroll inside the read-only field.
        resultInput.setLines(6);
        resultInput.setVerticalScrollBarEnabled(true);
        resultInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        resultInput.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        resultInput.getLayoutParams().height = DisplayScaler.scaleValue(160);
        resultInput.setGravity(Gravity.TOP);

        // OK is hidden because this dialog only shows a result and changes nothing.
        getOkButton().setVisibility(View.INVISIBLE);
        setTitle("Regular Expression Test");

        // The command is sent on a named ThreadPool task so network I/O stays off the UI thread;
        // fillContent returns at once.
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                HttpTestDialog.this.runHttpCommand();
            }
        }, "HTTP Test Executor");
    }
}
