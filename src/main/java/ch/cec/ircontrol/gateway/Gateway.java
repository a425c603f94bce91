/*
 * Base class for gateways that pass commands from devices on to a receiver, either straight away
 * or through a worker thread of their own. enqueueCommand calls execute at once when
 * hasWorkerThread is false. Otherwise it pushes the command onto the front of a shared list and
 * interrupts the worker, which takes commands from the back, so they run oldest first. The worker
 * sleeps five seconds whenever the list is empty or isReady is false. The running, idle and
 * connected flags are shared between callers and the worker, and setConnected fires the same
 * "connected" property that getProperties declares.
 */
package ch.cec.ircontrol.gateway;

import java.util.LinkedList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDescriptor;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.controls.EditItemHolder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Das Gateway gibt Signale an einen Empfänger weiter.
 */
public abstract class Gateway implements DeviceDescriptor, PropertyProvider, EditItemHolder {

	/**
	 * Null until startWorker creates the thread; the worker sets it back to null when its loop
	 * ends, which lets startWorker create a new one.
	 */
	private ThreadPool.DedicatedThread workerThread;
	/**
	 * Also used as the lock for enqueueCommand and pollCommand: new entries go to the front and
	 * pollCommand takes from the back.
	 */
	private final LinkedList<QueuedCommand> commands = new LinkedList<QueuedCommand>();
	/**
	 * Null means no state has been reported yet: isConnected reads it as false, and the first
	 * setConnected call always fires an event.
	 */
	private Boolean connected = null;
	private boolean visible = true;
	private boolean running = true;
	private boolean paused = false;
	/**
	 * Cleared by enqueueCommand and set again by the worker once it finds the queue empty.
	 */
	private boolean idle = true;
	
	private String id;
	/**
	 * Keeps the id read from XML even after setId changes id.
	 */
	private String initialId;
	
	/**
	 * Pairs the sending device with its command until the worker hands both to execute.
	 */
	private class QueuedCommand {
		private Device2 command;
		private Command arguments;
		
		public QueuedCommand(Device2 command, Command arguments) {
			this.command = command;
			this.arguments = arguments;
		}
		
		public Device2 getCommand() {
			return command;
		}
		
		public Command getArguments() {
			return arguments;
		}
	}
	
	public Gateway() {
		
	}
	
	protected Gateway(String id) {
		this.id = id;
	}

	/**
	 * A missing attribute or a failed read is swallowed, leaving id and initialId null.
	 */
	public Gateway(Node node) {
		try {
			id = XmlUtils.getAttribute(node, "id");
			initialId = id;
		}
		catch(Exception e) {}
	}

	/**
	 * Locks on this, not on the list, and is read by the worker on each pass through its loop.
	 */
	private synchronized boolean isActive() {
		return commands.size() > 0;
	}

	private void createWorkerThread() {
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				// Keeps looping until stop or stopWorker clears running; execute errors are logged
				// so that one failing command doesn't end the thread.
				while(running) {
					// Checking isReady here lets a subclass hold queued commands back; they stay
					// in the list and are retried after the five-second sleep.
					if(isActive() && isReady()) {
						QueuedCommand nextCommand = pollCommand();
						if(nextCommand != null) {
							try {
								execute(nextCommand.getCommand(), nextCommand.getArguments());
							}
							catch(Throwable ex) {
								Log.logErrorWithCause("Error while processing command on Gateway " + getGatewayId(), LogCategory.GATEWAYCOMM, ex);
							}
						}
						else {
							try {
								// This branch and the empty-queue wait below set idle back to
								// true; enqueueCommand clears it.
								idle = true;
								Thread.sleep(5000);
							}
							catch (InterruptedException e) {
							}
						}
					}
					else {
						// An interrupt from enqueueCommand cuts this sleep short, and the
						// InterruptedException is swallowed so the loop simply checks the queue
						// again.
						try {
							if(!isActive())
								idle = true;
							Thread.sleep(5000);
						}
						catch (InterruptedException e) {
						}
					}
				}
				// Runs only after the loop ends, so a later startWorker sees null and may create a
				// fresh thread.
				workerThread = null;
			}
		};
		this.workerThread = ThreadPool.createDedicatedThread("Gateway " + getGatewayId() + " Worker");
		workerThread.runTask(worker);
	}

	/**
	 * Drops every queued command that has not yet started and lets the worker leave its loop at
	 * its next check.
	 */
	public void stop() {
		running = false;
		commands.clear();
		workerThread = null;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Subclasses override this to make the worker wait: while it is false, queued commands are not
	 * taken.
	 */
	protected boolean isReady() {
		return true;
	}
	
	public void registerIfOnline() {
		if(NetworkScanner.getInstance().isOnline())
			ControlRegistry.getInstance().disconnectDevices(this);
	}

	/**
	 * Liefert einen Text mit zusätzlichen Info-Texten für das Gateway.
	 */
	public String getExtraInfo() {
		return "";
	}

	@Override
	public DynamicProperty[] getProperties2() {
		return new DynamicProperty[0];
	}

	public boolean isSecure() {
		return false;
	}

	public boolean hasExtraFeature() {
		return false;
	}

	public boolean hasExtraSettings() {
		return false;
	}

	/**
	 * Whether the gateway's settings can be edited from the gateway list.
	 */
	public boolean isEditable() {
		return true;
	}

	public boolean hasDynamicProperties() {
		// False for the base class, whose getProperties2 returns an empty array, unless a subclass
		// overrides it.
		return getProperties2().length > 0;
	}

	@Override
	public abstract String getTypeName();

	public String getExtraAddress() {
		return null;
	}

	@Override
	public String getGatewayId() {
		return id;
	}

	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return id;
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		// Declares a single Boolean "connected" property with the values true and false, matching
		// the event that setConnected fires.
		PropertyDescriptor descriptor = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.Boolean, "connected");
		descriptor.addValue("true");
		descriptor.addValue("false");
		return new PropertyDescriptor[] { descriptor };
	}
	
	public boolean isIdle() {
		return idle;
	}
	
	public void pause() {
		paused = true;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void resume() {
		paused = false;
	}

	/**
	 * Takes the oldest entry, because enqueueCommand adds at the front; returns null on an empty
	 * list.
	 */
	protected QueuedCommand pollCommand() {
		synchronized (commands) {
			QueuedCommand res = null;
			if(commands.size() > 0) {
				res = commands.removeLast();
			}
			return res;
		}
	}
	
	protected boolean hasPendingCommands() {
		return commands.size() > 0;
	}
	
	public boolean isConnected() {
		// Unboxes only after the null check, so a gateway that has never reported a state answers
		// false.
		if(this.connected != null) {
			return connected;
		}
		return false;
	}

	public void stopWorker() {
		this.running = false;
	}
	
	public void markConnected() {
		this.connected = true;
	}

	/**
	 * Synchronized, so two concurrent calls can't both see a null workerThread and start two
	 * workers.
	 */
	public synchronized void startWorker() {
		if(hasWorkerThread() && workerThread == null) {
			Log.logDebug("Start Gateway Worker Thread " + getGatewayId(), LogCategory.GATEWAYCOMM);
			this.running = true;
			createWorkerThread();
		}
	}

	public abstract void initialize();

	public Object accept(DynamicProperty prop) {
		return "";
	}

	public abstract void execute(Device2 sender, Command command);

	public void setInfo(GatewayInfo found) {}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Skips repeats unless ignoreDupes is set. For example, with connected already true,
	 * setConnected(true, false) returns without an event, while setConnected(true, true) fires it
	 * again.
	 */
	protected void setConnected(boolean flag, boolean ignoreDupes) {
		if(connected != null && flag == connected.booleanValue() && !ignoreDupes)
			return;
		this.connected = flag;
		EventDispatcher.fire(new Event(this.id, "connected", flag));
	}

	public String xmlWithId(String pad) {
		// With pad "\t" and id "tv" this yields "\t<id>tv</id>" followed by "\n\r".
		return pad + "<id>" + id + "</id>\n\r";
	}

	/**
	 * Holds the list lock for the whole call, including a direct execute, so other enqueues wait
	 * until it ends.
	 */
	public void enqueueCommand(Device2 sender, Command command) {
		synchronized(commands) {
			// Gateways without a worker run the command synchronously on the caller's thread and
			// queue nothing.
			if(!hasWorkerThread()) {
				Log.logWarning(getGatewayId() + " does not have any worker thread. Command " + command.getCommandId() + " will be executed directly", LogCategory.GATEWAYCOMM);
				execute(sender, command);
				return;
			}
			idle = false;
			commands.addFirst(new QueuedCommand(sender, command));
			// Interrupting wakes the worker from its five-second sleep so the new command starts
			// without waiting.
			if(workerThread != null) {
				this.workerThread.interrupt();
			}
			else if(hasWorkerThread() && isReachable2() && !running) {
				Log.logWarning("Error while processing command. Gateway " + id + " has no Worker Thread. Gateway is not activated yet", LogCategory.GATEWAYCOMM);
				startWorker();
			}
			else {
				Log.logError("Error while processing command. Gateway " + id + " has no Worker Thread", LogCategory.GATEWAYCOMM);
			}
		}
	}

	public void updateConnected(boolean connected) {
		setConnected(connected, false);
	}

	public abstract boolean isNetworkAvailable();

	@Override
	public boolean equals(Object o) {
		// Gateways with the same id are equal whatever their class.
		if(o instanceof Gateway) {
			return ((Gateway)o).getGatewayId().equals(getGatewayId());
		}
		return false;
	}

	public boolean isReachable2() {
		return isNetworkAvailable();
	}

	public abstract String getNetworkName();

	/**
	 * @return True wenn zu diesem Gateway ein Thread gehört.
	 */
	public abstract boolean hasWorkerThread();
	
	public abstract int getIconResource();
	
	public abstract String getXmlType();
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * With pad "" and XML type "X" this gives the lines <Gateway type="X">, a tab-indented <id>,
	 * and </Gateway>, each ending in "\n\r".
	 */
	public String toXml(String pad) {
		String result = pad + "<Gateway type=\"" + this.getXmlType() + "\">\n\r";
		result += xmlWithId(pad + "\t");
		result += pad + "</Gateway>\n\r";
		return result;
	}

}
