/*
 * A dialog that creates or edits a device command, can start a learn run, and sends a test command
 * through a gateway. show() builds an anonymous DialogView. Its fillContent() picks an edit or
 * create editor and builds the form. It then prepares the gateway for the model type, often on a
 * pool thread, and raises gatewayReady. refreshSendButton() combines that flag with
 * editor.canSend() on the UI thread. requestLearn() must be called before show(); once the form
 * then becomes ready, the dialog confirms and closes by itself. Subclasses hook in through
 * onConfirm(), onClose() and isReady().
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.broadlink.IrCommand;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.LearnEditor;
import ch.cec.ircontrol.command.SonyCommand;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class LearnDialog {

    /**
     * Assigned only in fillContent(), so getDevice() returns null and getModel() throws until the
     * dialog has been shown.
     */
    private CommandEditor editor;

    private Registry config;

    /**
     * learnRequested is read in fillContent() and in the form listener. learnStarted makes the
     * automatic confirm and close happen once, even if the form reports ready repeatedly.
     */
    private boolean learnRequested = false;
    private boolean learnStarted = false;
    /**
     * Holds the pool thread running performLearn() while a learn is active; it is null otherwise,
     * and a new learn uses it to stop the old one.
     */
    private Thread learnThread;


    public void show(Activity activity, final Gateway gateway, final Device2 device, final Command command) {

        int width = DisplayScaler.scaleValue(580);
        int height = DisplayScaler.scaleValue(520);

        new DialogView(activity, DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(130), width, height) {

            IconView sendButton;
            // Starts false. Only the branches in fillContent() set it, so the send button stays
            // disabled until the model's gateway preparation has finished.
            boolean gatewayReady;
            SonyIrDevice sonyGateway;

            @Override
            public void onConfirm() {
                super.onConfirm();
                // The editor writes its form values back only after the base confirm has run, and
                // onConfirm() is told afterwards.
                editor.applyChanges();
                LearnDialog.this.onConfirm();
            }

            @Override
            public void onContentReady(RelativeLayout contentView) {
                // add send button
                sendButton = new IconView(contentView.getContext());
                // The button starts disabled; refreshSendButton() or the edit branch in
                // fillContent() enables it. fillContent() and refreshSendButton() dereference
                // sendButton, so it must be created here before they run.
                sendButton.setBackgroundResource(R.drawable.send);
                sendButton.setEnabled(false);
                RelativeLayout.LayoutParams SendParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
                SendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                SendParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(203), 0);
                sendButton.setLayoutParams(SendParams);
                contentView.addView(sendButton);
                sendButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        sendTestCommand();
                    }
                });
            }

            @Override
            public void fillContent(RelativeLayout contentView, Object initArgument) {
                if (command != null) {
                    // An existing command opens in edit state. Otherwise a fresh command from the
                    // device opens in create state, which skips loadModel() below and leaves the
                    // send button disabled.
                    editor = (CommandEditor)command.getEditItem();
                    editor.setEditState(SetupMode.edit);
                }
                else {
                    editor = (CommandEditor)device.newCommand().getEditItem();
                    editor.setEditState(SetupMode.create);
                }

                // getConfig() falls back to the SetupDataManager instance when setConfig() was
                // never called.
                editor.setListener(LearnDialog.this.getConfig());
                FormBuilder form = new FormBuilder(contentView, 3);
                form.setTopOffset(DisplayScaler.scaleValue(13));
                form.setColumnWidths(new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(365), DisplayScaler.scaleValue(40)});
                editor.buildForm(form);
                if (editor.getEditState() == SetupMode.edit) {
                    editor.loadModel();
                    sendButton.setEnabled(editor.canSend());
                }
                form.setValidatable(editor);
                form.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(Validatable control, boolean ready) {
                        // OK needs both a ready form and a valid device.
                        getOkButton().setEnabled(ready && device.isValid());
                        refreshSendButton();
                        // When learning was requested, the first ready form ends the dialog
                        // through the same confirm path as the OK button.
                        if (ready && learnRequested && !learnStarted) {
                            learnStarted = true;
                            onConfirm();
                            close();
                        }
                    }
                });

                if (editor.getModel() instanceof SonyCommand) {
                    // A Sony command that already has a key initializes the device synchronously
                    // and counts as ready. Without a key, a pool task does the work instead.
                    if (((SonyCommand)editor.getModel()).getSonyKey() != null) {
                        if (sonyGateway == null) {
                            sonyGateway = (SonyIrDevice)device;
                            sonyGateway.initializeWithName(sonyGateway.getDeviceName());
                        }
                        gatewayReady = true;
                    }
                    else {
                        ThreadPool.execute(new TaskBase() {
                            @Override
                            public void execute() throws InterruptedException {
                                // The task polls up to 50 times at 200 ms, about 10 s, for the
                                // network. It then initializes the device and sets gatewayReady
                                // even if the network never came up.
                                if (gateway != null && !gateway.isNetworkAvailable()) {
                                    gateway.initialize();
                                }
                                int counter = 0;
                                while (!gateway.isNetworkAvailable() && counter++ < 50) {
                                    Thread.sleep(200);
                                }
                                sonyGateway = (SonyIrDevice)device;
                                sonyGateway.initializeWithName(sonyGateway.getDeviceName());
                                gatewayReady = true;
                                refreshSendButton();
                            }
                        }, "Initialize Sony Gateway");
                    }
                }
                else if (editor.getModel() instanceof HarmonyCommand) {
                    final HarmonyCommand model = (HarmonyCommand)editor.getModel();
                    // The label is resolved only when missing. gatewayReady is set only if the
                    // device returns an action name. If the gateway is not a HarmonyGateway, the
                    // flag stays false and sending stays disabled.
                    if (model.getLabel() == null) {
                        if (gateway instanceof HarmonyGateway) {
                            ThreadPool.execute(new TaskBase() {
                                @Override
                                public void execute() throws InterruptedException {
                                    gateway.initialize();
                                    String deviceId = ((HarmonyDevice)device).getDeviceId();
                                    HarmonyDevice hd = (HarmonyDevice) device;
                                    hd.initialize(deviceId);
                                    // wait at most 50 * 200 ms for the device to become ready
                                    int counter = 0;
                                    while (!hd.isInitialized() && counter++ < 50) {
                                        Thread.sleep(200);
                                    }
                                    String label = hd.getActionName(model.getHarmonyName());
                                    if (label != null) {
                                        gatewayReady = true;
                                        model.setLabel(label);
                                        refreshSendButton();
                                    }
                                }
                            }, "Initialize Harmony Gateway");
                        }
                    }
                    else {
                        gatewayReady = true;
                    }
                }
                else if (editor.getModel() instanceof IrCommand) {
                    // Runs once before the background initialization, while gatewayReady is still
                    // false, so the button starts disabled. It is refreshed again once
                    // gateway.initialize() returns.
                    refreshSendButton();
                    ThreadPool.execute(new TaskBase() {
                        @Override
                        public void execute() {
                            gateway.initialize();
                            gatewayReady = true;
                            refreshSendButton();
                        }
                    }, "Initialize Broadlink Gateway");
                }
                else if (editor.getModel() instanceof HttpCommand || editor.getModel() instanceof TcpCommand) {
                    // HTTP and TCP commands hide the test button; gatewayReady is never set for
                    // them.
                    sendButton.setVisibility(View.INVISIBLE);
                }
                else {
                    gatewayReady = true;
                }
                form.refresh();

                if (learnRequested) {
                    // performLearn() runs on a pool thread, and the editor must be a LearnEditor
                    // here or the cast fails.
                    ThreadPool.execute(new TaskBase() {
                        @Override
                        public void execute() {
                            // only one learn process may run at a time
                            if (learnThread != null) {
                                Log.logDebug("Existing Learnthread - try to terminate", LogCategory.GATEWAYCOMM);
                                learnThread.interrupt();
                                // Gives the interrupted thread 500 ms to run its finally block and
                                // clear learnThread before it is stopped forcibly.
                                ThreadPool.sleepMillis(500);
                                if (learnThread != null) {
                                    try {
                                        Log.logDebug("Existing Learnthread - kill it", LogCategory.GATEWAYCOMM);
                                        learnThread.stop();
                                    }
                                    catch (Exception e) {}
                                }
                            }
                            learnThread = Thread.currentThread();
                            try {
                                ((LearnEditor) editor).performLearn();
                            }
                            finally {
                                // Cleared in finally so the next learn run does not see a finished
                                // thread as still running.
                                learnThread = null;
                            }
                        }
                    }, "Start Learn Process");
                }
            }

            @Override
            public void onDelete() {
                super.onDelete();
                editor.onSetup();
            }

            @Override
            public boolean canClose() {
                // isReady() returns true by default, so a subclass decides whether the dialog may
                // close.
                return LearnDialog.this.isReady();
            }

            void refreshSendButton() {
                // Pool tasks call this as well as the UI thread, so the enable change is queued
                // through post().
                post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(gatewayReady && editor.canSend());
                    }
                });
            }

            // Runs on a pool thread. The command is built from the current form values through
            // editor.createCommand(), so unsaved edits are what gets sent.
            void sendTestCommand() {
                ThreadPool.execute(new TaskBase() {
                    @Override
                    public void execute() {
                        gateway.initialize();
                        Device2 gatewayDevice = device;
                        // Sony devices use sonyGateway, which only the initialization in
                        // fillContent() assigns. Other devices are connected here first.
                        if (device instanceof SonyIrDevice) {
                            gatewayDevice = sonyGateway;
                        }
                        else {
                            gatewayDevice.connect();
                        }
                        Command send = command;
                        send = editor.createCommand();
                        send.setRemote(gatewayDevice);
                        // The Harmony label is looked up again on the device, because the freshly
                        // created command may lack it.
                        if (gatewayDevice instanceof HarmonyDevice && send instanceof HarmonyCommand) {
                            HarmonyDevice hd = (HarmonyDevice)gatewayDevice;
                            HarmonyCommand hc = (HarmonyCommand)send;
                            hc.setLabel(hd.getActionName(hc.getHarmonyName()));
                        }
                        if (gateway != null) {
                            gateway.execute(gatewayDevice, send);
                        }
                        else {
                            Log.logError("Gateway is null - sending of test commmand not possible", LogCategory.CONFIGURATION);
                        }
                    }
                }, "Send Test IR Command");
            }

        }.showAsDialog(command);
    }

    public void onClose() {
    }

    /**
     * Runs after the editor has written its form values; by default it tells onClose().
     */
    public void onConfirm() {
        onClose();
    }

    public void setConfig(Registry value) {
        config = value;
    }

    public boolean isReady() {
        return true;
    }

    public CommandEditor getDevice() {
        return editor;
    }

    /**
     * Has an effect only when called before show(), because fillContent() reads the flag once
     * while building the content.
     */
    public void requestLearn() {
        learnRequested = true;
    }

    public Command getModel() {
        return (Command)editor.getModel();
    }

    public Registry getConfig() {
        if (config == null) {
            return SetupDataManager.getInstance();
        }
        return config;
    }
}
