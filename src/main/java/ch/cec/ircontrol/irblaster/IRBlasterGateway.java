/*
 * Sends infrared commands through the platform ConsumerIrManager. initialize must run before
 * execute, since it fetches the manager and records whether an emitter exists. execute turns a
 * command into a hex ccf code, either the raw ccf string or one generated from the device's
 * protocol. That code becomes a carrier frequency and a microsecond timing array for transmit. The
 * last toggle command sent is kept across calls to alternate the toggle bit.
 */
package ch.cec.ircontrol.irblaster;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.CommandHandler;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import org.w3c.dom.Node;

public class IRBlasterGateway extends Gateway implements CommandHandler {


    /**
     * Set by initialize and null before it, so initialize must come before any send.
     */
    private ConsumerIrManager irManager;
    /**
     * The last toggle command sent; buildCode compares against it to decide whether to flip
     * toggleState.
     */
    private SignalBase command;
    /**
     * Toggle bit passed to the protocol generator. Sending the same toggle command repeatedly
     * gives 0, 1, 0, and so on; a different toggle command resets it to 0.
     */
    private boolean toggleState = false;
    private boolean hasEmitter = false;

    public IRBlasterGateway() {
    }

    public IRBlasterGateway(Node subNode) {
        super(subNode);
    }

    @Override
    public void stop() {
    }

    @Override
    public String getTypeName() {
        return "IRBlaster Gateway";
    }

    @Override
    public synchronized void initialize() {
        irManager = (ConsumerIrManager) IRControlApplication.getInstance().getSystemService(Context.CONSUMER_IR_SERVICE);
        if (irManager.hasIrEmitter()) {
            hasEmitter = true;
            // Connected status mirrors whether an emitter is present.
            updateConnected(true);
        } else {
            hasEmitter = false;
            updateConnected(false);
        }
    }

    @Override
    public void execute(Device2 device, Command command) {
        if (command instanceof IRBlasterCommand && device instanceof IRBlasterDevice) {
            IRBlasterCommand irCommand = (IRBlasterCommand) command;
            IRBlasterDevice irDevice = (IRBlasterDevice) device;
            try {
                // Ready or busy commands are handled as held repeats. The code is sent every 100
                // ms while the command is ready or pending, until it becomes available or 200
                // passes, about 20 seconds, have run.
                if (irCommand.isReady() || irCommand.isBusy()) {
                    Log.logDebug("Start Volume Timing", LogCategory.GATEWAYCOMM);
                    int c = 0;
                    while (!irCommand.isAvailable() & c < 200) {
                        // A pass where the command is only busy just waits. The code is rebuilt on
                        // each pass, so a toggle command flips its toggle bit with every send.
                        if (irCommand.isReady() || irCommand.isPending()) {
                            String ircode = buildCode(irCommand, irDevice);
                            if (!StringUtils.isEmpty(ircode)) {
                                int[] irSignal = parseTimings(ircode);
                                int frequency = getCarrierFrequency(ircode);
                                // Codes that fail to parse or give a non-positive frequency are
                                // skipped, not transmitted.
                                if(irSignal != null && frequency > 0){
                                    irManager.transmit(frequency, irSignal);
                                }
                            }
                        } 
                        c++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                    }
                    Log.logDebug("Send Volume Timing", LogCategory.GATEWAYCOMM);
                } else {

                    // Single-shot path: one code built and one transmit.
                    String ircode = buildCode(irCommand, irDevice);
                    if (StringUtils.isEmpty(ircode))
                        return;

                    int[] irSignal = parseTimings(ircode);
                    int frequency = getCarrierFrequency(ircode);
                    if(irSignal == null  || frequency <= 0)
                        return;
                    irManager.transmit(frequency, irSignal);
                    Log.logDebug("Infrared sequence succsessfully sent to IRBlaster", LogCategory.GATEWAYCOMM);
                }


            } catch (Exception e) {
                Log.logErrorWithCause("Error while sending infrared sequence to IRBlaster", LogCategory.GATEWAYCOMM, e);
            }

        } else {
            Log.logError("IRCommand is not from type IRBlasterCommand or Device not frpm Type IRBlasterDevice", LogCategory.CONFIGURATION);
        }

    }

    @Override
    public void handle(Device2 device, SignalBase command) {
        execute(device, (Command) command);
    }


    /**
     * Toggle tracking runs first, even when ccf is used. A non-empty ccf wins and is returned as
     * is. Otherwise a device number selects protocol generation, and with neither, null means
     * nothing is sent.
     */
    private String buildCode(IRBlasterCommand irCommand, IRBlasterDevice irDevice) {
        if (irCommand.isToggle()) {
            if (command != null && command.equals(irCommand))
                toggleState = !toggleState;
            else
                toggleState = false;

            this.command = irCommand;
        }

        if (!StringUtils.isEmpty(irCommand.getCcf())) {
            return irCommand.getCcf();
        }
        if (irCommand.getDevice() != null) {
            String protocolId = irDevice.getProtocol();
            IrProtocol protocol = ControlRegistry.getInstance().getSection(protocolId);
            if (protocol != null) {
                protocol.load();
                // Subdevice and function may be null here when left empty in the editor.
                return protocol.generateCode(irCommand.getDevice(), irCommand.getSubdevice(), irCommand.getFunction(), null, toggleState ? 1 : 0);

            } else {
                Log.logError("There is no infrared protocol defined for IRBlaster device " + irDevice.getGatewayId(), LogCategory.CONFIGURATION);
                return null;
            }
        }
        return null;
    }


    /**
     * Splits the code into space-separated hex words. Word 1 sets the carrier, words 0, 2 and 3
     * are skipped, and words from index 4 on are durations in carrier cycles, converted to
     * microseconds. Example: frequency word 006D (109) gives CS = 1000000/(109*0.241246),
     * truncated to 38028. A burst word 0010 (16) then gives 16*1000000/38028 = 420.
     */
    protected int[] parseTimings(String code) {
        String[] parts = code.split(" ");
        if (parts.length < 5)
            return null;
        // Fewer than five words gives null, which callers treat as nothing to send.
        int[] times = new int[parts.length - 4];
        // The frequency is truncated to int before use, and the timings are computed from that
        // truncated value.
        int CS = (int) (1000000d / (Integer.parseInt(parts[1], 16) * 0.241246)); //carrier_freq;
        for (int i = 4; i < parts.length; i++) {  // skip the zero freq and repeat values
            times[i - 4] = (int)((Integer.parseInt(parts[i], 16) * 1000000L) / CS);
        }
        return times;
    }
    /**
     * Uses the same formula as parseTimings, so the frequency sent matches the one the timings
     * were scaled by; returns 0 for codes under five words.
     */
    protected int getCarrierFrequency(String code) {
        String[] parts = code.split(" ");
        if (parts.length < 5)
            return 0;
        int[] times = new int[parts.length - 4];
        return (int) (1000000d / (Integer.parseInt(parts[1], 16) * 0.241246)); //carrier_freq;
    }

    @Override
    public boolean isNetworkAvailable() {
        // Reflects the result of the last initialize call.
        return hasEmitter;
    }
    
    @Override
    public boolean equals(Object obj){
    	// Any two IRBlasterGateway instances compare equal, whatever their state.
    	if (obj instanceof IRBlasterGateway){
    		return true;
    	}
    	else{
    		return super.equals(obj);
    	}
    }

	@Override
	public String getNetworkName() {
		return "";
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.transmit;
	}

	@Override
	public String getXmlType() {
		return "IRBlaster";
	}

	@Override
	public boolean isSecure() {
		return true;
	}

    @Override
    public EditableItem getEditItem() {
        return new IRBlasterGatewayEditor(this);
    }
}
