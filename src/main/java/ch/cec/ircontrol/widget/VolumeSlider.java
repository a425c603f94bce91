/*
 * Shows a vertical volume or dimmer slider and sends the chosen level either to a Bluesound system
 * (when system is set) or to the device named by dimmerId. attach builds a background ImageButton
 * and a handle ImageButton, places the handle at 50 and starts reading the current value. Touching
 * the handle takes a per-target lock, onScroll moves the handle and computes volumeLevel, a
 * dedicated thread sends soft levels while touching, and release sends the final level. Incoming
 * events and read-back values move the handle only through UI-thread tasks, and are ignored for 2
 * s after the user last scrolled once a value has been received.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceSettings;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * Volume slider widget
 */
public class VolumeSlider extends AbstractWidget implements GestureDetector.OnGestureListener, EventListener, Textual, ValueHolder {
	
	/**
	 * Bluesound system gateway id; when non-empty it takes precedence over dimmerId in sendVolume,
	 * refreshVolume and onEvent.
	 */
	private String system;
	/**
	 * Gateway id, or the literal "WORKINGDEVICE", which stands for the system's current working
	 * gateway.
	 */
	private String device;
	private String dimmerId;
	private GestureDetector gestureDetector;
	/**
	 * Gates onScroll: it is set true only once a usable value has been read back or applied, so
	 * the handle cannot be dragged before then.
	 */
	private boolean dragging = false;
	/**
	 * Read by the slider thread, which sends soft levels only while this is true.
	 */
	private boolean touching = false;
	/**
	 * Recreated by every placeSlider call and mutated by moveSlider, so placeSlider must run
	 * before the first drag; attach does this with placeSlider(50).
	 */
	private RelativeLayout.LayoutParams sliderParams;
	/**
	 * Unscaled y of the handle for level 0; it is the larger value, so it lies below
	 * sliderBottomLimit on screen.
	 */
	private int sliderTopLimit;
	/**
	 * Unscaled y of the handle for level 100.
	 */
	private int sliderBottomLimit;
	/**
	 * Milliseconds of the last scroll step.
	 */
	private long lastUserTouchTime;
	
	/**
	 * -1 means no scroll has happened since the last touch-down.
	 */
	private int	volumeLevel = -1;
	/**
	 * 1 and 2 pick their own drawables; every other value uses the style-3 images.
	 */
	private int imageStyle = 3;
	private ImageButton slider;
	private ImageButton button;
	/**
	 * Widget width in unscaled units, derived from the height in attach.
	 */
	private int width2;
	
	/**
	 * Last soft level sent by the slider thread, so an unchanged target is not sent again.
	 */
	private int lastSentLevel = -1;
	
	/**
	 * Looked up in attach; only used to pick the slider thread's sleep time.
	 */
	private Device2	dimmer;
	/**
	 * Volatile so the running loop sees a replacement: each attach installs a new thread and any
	 * older loop exits because this field no longer matches its own thread.
	 */
	private volatile ThreadPool.DedicatedThread sliderThread;
	/**
	 * Cleared by dispose to end the slider thread loop.
	 */
	private boolean running = true;
	/**
	 * Level the slider thread should send; copied from volumeLevel by moveSlider unless updating
	 * is set.
	 */
	private int targetLevel = -1;
	/**
	 * True while applyLevel places the handle; the slider thread does not send while it is set.
	 */
	private boolean updating = false;
	private boolean valueReceived=false;
	
	/**
	 * Constructor
	 */
	public VolumeSlider() {
		
		device = null;
	}
	
	/**
	 * Constructor
	 * 
	 * @param parent the parent widget
	 * @param node the corresponding XML node
	 */
	public VolumeSlider(
			AbstractWidget parent, 
			Node node) {
		
		super(parent, node);
		// Each attribute is read only when present; absent ones leave the field null, and a
		// missing image falls back to style 3.
		if (XmlUtils.hasValue(node, "system", String.class))
			system = XmlUtils.getString(node, "system");
		
		if (XmlUtils.hasValue(node, "device", String.class))
			device = XmlUtils.getString(node, "device");
		
		if (XmlUtils.hasValue(node, "dimmer", String.class))
			dimmerId = XmlUtils.getString(node, "dimmer");
		
		imageStyle = XmlUtils.getInt(node, "image", 3);
	}
	
	/**
	 * Sends the volume
	 * 
	 * @param vol the volume level
	 * @param soft true while the slider is still being dragged
	 */
	private void sendVolume(
			int vol, 
			boolean soft) {
		
		// A non-empty system selects the Bluesound path; otherwise the dimmer path is used only
		// when dimmerId is non-empty, and with neither nothing is sent.
		if (system != null && system.length() > 0) {
			Gateway gateway = ControlRegistry.getInstance().findGateway(device);			
			BluesoundSystem bsm = (BluesoundSystem)ControlRegistry.getInstance().findGateway(system);		
			String amount = Integer.toString(vol);
			BluesoundAction action = new BluesoundAction(
					system, 
					"Volume");
			
			String key = null;
			String value = null;
			
			// Three targets: a device that is itself a BluesoundGateway is addressed directly;
			// "WORKINGDEVICE" is resolved to the working gateway, and nothing is sent when there
			// is none; any other value addresses the system's default gateway with tell_slaves=1.
			if (gateway instanceof BluesoundGateway) {
				key = "device";
				value = device;
			} else if ("WORKINGDEVICE".equals(device)) {
				if (bsm.getWorkingGateway() == null)
					return;
				key = "device";
				value = bsm.getWorkingGateway().getGatewayId();
			} else {
				action.addParameter("device", bsm.getDefaultGateway().getGatewayId());
				key = "tell_slaves";
				value = "1";
			} 
			
			action.addParameter(key, value);
			// Only intermediate drag levels are marked; the release call passes soft=false and
			// executes unmarked.
			if (soft)
				action.markExecuted();
			action.addParameter("level", amount);
			action.execute();
		} else if (dimmerId != null && dimmerId.length() > 0) {
			Device2 dim = ControlRegistry.getInstance().findDevice(dimmerId);
			Gateway gateway = dim != null ? ControlRegistry.getInstance().findGateway(dim.getGatewayName()) : null;
			// Both the device and its gateway must be found, otherwise nothing is sent.
			if (dim != null && gateway != null) {
				// For a DeviceSettings target the level goes to setTimeout while dragging and to
				// setPollInterval on release; other devices get a "Dimmer" ValueAction.
				if (dim instanceof DeviceSettings) {
					DeviceSettings ds = (DeviceSettings)dim;
					if (soft)
						ds.setTimeout(vol);
					else
						ds.setPollInterval(vol);
				} else {
					ValueAction action = new ValueAction(
						dim.getId(), 
						"Dimmer");
					
					String amount = Integer.toString(vol);
					action.setValue(amount);
					if (soft)
						action.markExecuted();
					action.execute();
				}
			}
		}
	}
	
	/**
	 * Applies the level to the UI
	 * 
	 * @param level the target level
	 */
	private synchronized void applyLevel(
			int level) {
		
		// The finally block resets updating even if placeSlider throws, so the slider thread
		// cannot stay blocked.
		try {
			updating = true;
			placeSlider(level);
			valueReceived = true;
		} finally {
			updating = false;
		}
	}
	
	/**
	 * Controls the dragging flag
	 * 
	 * @param dragging flag
	 */
	private void setDragging(
			boolean dragging) {
		
		this.dragging = dragging;
	}
	
	/**
	 * Places the slider
	 * 
	 * @param level the desired volume level
	 */
	private void placeSlider(
			int level) {
		// Handle size follows width2; for example width2=60 gives width 46 and height 11. Level 0
		// puts the handle at sliderTopLimit-20 and level 100 at sliderBottomLimit-20: with limits
		// 300 and 50, level 50 gives top = 300 + (-250*50)/100 - 20 = 155.
		int width = (width2 * 23) / 30;
		int height = (width * 32) / 128;
		int top = sliderTopLimit + ((sliderBottomLimit - sliderTopLimit) * level) / 100 - 20;
		
		sliderParams = new RelativeLayout.LayoutParams(
				scaleY(width), 
				scaleX(height));
		
		// Centres the handle in the widget: width2=60 and width=46 give an offset of 7. With
		// layoutSuppressed the offset is taken from 0 instead of the widget x position.
		int x = layoutSuppressed ? 0 + (width2 - width) / 2 : getPosX() + (width2 - width) / 2;
		sliderParams.setMargins(
				scaleY(x), 
				scaleX(top), 
				0, 
				0);
		
		slider.setLayoutParams(sliderParams);
	}
	
	/**
	 * Moves the slider
	 * 
	 * @param top the top position
	 */
	private void moveSlider(
			int top) {
		
		// The same -20 as in placeSlider, so top values from onScroll and from placeSlider land in
		// the same place.
		sliderParams.topMargin = scaleX(top - 20); 
		slider.setLayoutParams(sliderParams);
		slider.refreshDrawableState();
		int h = sliderTopLimit - sliderBottomLimit;
		// h is positive because sliderTopLimit is the larger y. With limits 300 and 50, top=175
		// gives 100*(300-175)/250 = 50, and top=50 gives 100.
		volumeLevel = 100 * (sliderTopLimit - top) / h;
		if (!updating)
			targetLevel = volumeLevel;
	}
	
	/**
	 * Refresh the volume value
	 */
	private void refreshVolume() {

		// The current value is read on a pool thread. The slider is changed only inside executeOnUiThread
		// tasks.
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {

				// Same precedence as sendVolume: the Bluesound system first, otherwise the dimmer;
				// with neither nothing is read.
				if (VolumeSlider.this.system != null && VolumeSlider.this.system.length() > 0) {
					BluesoundSystem bsm = (BluesoundSystem)ControlRegistry.getInstance().findGateway(VolumeSlider.this.system);
					if (bsm == null)
						return;
					
					Gateway gtw = "WORKINGDEVICE".equals(VolumeSlider.this.device) ? bsm.getWorkingGateway() : ControlRegistry.getInstance().findGateway(VolumeSlider.this.device);					
					// Without a resolved gateway, the volume is asked of the system itself.
					final Integer level = bsm.getVolume(gtw == null ? bsm : gtw);
					if (level == null)
						return;
					
					ThreadPool.executeOnUiThread(new TaskBase() {

						@Override
						public void execute() {

							if (slider != null) {
								// A level of -1 parks the handle at 0 and disables dragging.
								if (level == null || level.intValue() == -1) {
									setDragging(false);
									placeSlider(0);
								} else {
									setDragging(true);
									placeSlider(level);
								}
							}
							valueReceived = true;
						}});
				} else if (VolumeSlider.this.dimmerId != null && VolumeSlider.this.dimmerId.length() > 0) {
					Device2 dim = ControlRegistry.getInstance().findDevice(VolumeSlider.this.dimmerId);
					// A DeviceSettings device replies asynchronously; the receiver moves the
					// handle when an Integer arrives and ignores other values.
					if (dim instanceof DeviceSettings) {
						((DeviceSettings)dim).setResponse(new Receiver() {

							@Override
							public void receive(
									final Object value) {
								
								if (!(value instanceof Integer))
									return;
								
								ThreadPool.executeOnUiThread(new TaskBase() {

									@Override
									public void execute() {

										placeSlider((Integer)value);
										setDragging(true);
										valueReceived = true;
									}});
							}});
					}
					// bit 4 of the device capabilities enables reading back the current value
					if (dim instanceof OpenHabDevice && (dim.getCapabilities() & 4) != 0) {
						// The gateway is cast to OpenHabGateway, which fills the ColorItem through
						// setInfo; an error or null model ends the read.
						final Gateway gateway = ControlRegistry.getInstance().findGateway(dim.getGatewayName());						
						OpenHabDevice ohd = (OpenHabDevice)dim;
						String itemName = ohd.getParameter("Dimmer");
						final ColorItem item = new ColorItem(((OpenHabGateway)gateway), ohd, itemName);
						((OpenHabGateway)gateway).setInfo(item);
						if (item.getError() != null)
							return;
						
						final String s = (String)item.getModel();
						if (s == null)
							return;
						
						ThreadPool.executeOnUiThread(new TaskBase() {

							@Override
							public void execute() {

								// Dragging is enabled even when the model string is not numeric;
								// only the placement is skipped.
								setDragging(true);
								if (!StringUtils.isNumeric(s))
									return;
								
								placeSlider(Integer.parseInt(s));
								valueReceived = true;
							}});
					}
				}
			}}, "Volume Slider Update");
	}
	
	/**
	 * Returns the resolved widget description
	 * 
	 * @param indent the indentation
	 * @return the definition as a string
	 */
	@Override
	public String resolveText(
			String indent) {
		
		// Writes a Slider element around toXml, actions and events, each indented one tab deeper.
		String s = indent + "<Slider>\n\r";
		s += toXml(indent + "\t");
		s += serializeActions(indent + "\t");
		s += serializeEvents(indent + "\t");
		s += indent + "</Slider>\n\r";
		return s;
	}

	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#clone()
	 */
	@Override
	public Object clone() {
		
		return copyWidget();
	}

	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#copy()
	 */
	@Override
	public AbstractWidget copy() {
		
		return copyWidget();
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#dispose()
	 */
	@Override
	public synchronized void dispose() {

		super.dispose();
		// Stops the slider thread loop. With slider null, the UI task in the Bluesound branch of
		// refreshVolume skips placement.
		running = false;
		button = null;
		slider = null;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#copyFrom(ch.cec.ircontrol.widget.AbstractWidget)
	 */
	@Override
	public void copyFrom(
			AbstractWidget source) {
		
		super.copyFrom(source);
		// Copies only configuration fields; views, threads and levels are rebuilt by attach.
		VolumeSlider src = (VolumeSlider)source;
		system = src.system;
		device = src.device;
		dimmerId = src.dimmerId;
		imageStyle = src.imageStyle;
	}
	
	/**
	 * Returns the gateway system id
	 * 
	 * @return the system id
	 */
	public String getSystemId() {

		return system;
	}
	
	/**
	 * Sets the gateway system id
	 * 
	 * @param id the system id
	 */
	public void setSystemId(
			String id) {

		system = id;
	}

	/**
	 * Returns the gateway id
	 * 
	 * @return the id
	 */
	public String getDeviceId() {

		return device;
	}
	
	/**
	 * Sets the gateway id
	 * 
	 * @param id the gateway id
	 */
	public void setDeviceId(
			String id) {

		device = id;
	}
	
	/**
	 * Returns the dimmer reference
	 * 
	 * @return the dimmer reference
	 */
	public String getDimmerRef() {

		return dimmerId;
	}
	
	/**
	 * Sets the dimmer reference
	 * 
	 * @param ref the dimmer reference string 
	 */
	public void setDimmerId(
			String ref) {

		dimmerId = ref;
	}

	/**
	 * Returns the setting ref
	 * 
	 * @return the setting ref
	 */
	@Override
	public String getText() {
	
		return dimmerId;
	}
	
	/**
	 * Sets the setting ref
	 * 
	 * @param text the setting ref
	 */
	@Override
	public void setText(
			String text) {
	
		// Only a slider that already has a dimmer reference accepts a new one; otherwise setText
		// does nothing.
		if (dimmerId != null)
			dimmerId = text;
	}
	
	/**
	 * Returns the XML representation of the widget.
	 * 
	 * @param indent	the indentation string
	 * @return	a string with XML representation of the widget
	 */
	@Override
	public String toXml(
			String indent) {

		String s = super.toXml(indent);
		s += indent + "<system>" + system + "</system>\n\r";
		s += indent + "<device>" + device + "</device>\n\r";
		s += indent + "<dimmer>" + dimmerId + "</dimmer>\n\r";
		s += indent + "<image>" + imageStyle + "</image>\n\r";
		return s;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#attach(ch.cec.ircontrol.widget.DisplayScaler, ch.cec.ircontrol.log.ProgressTask, android.widget.RelativeLayout)
	 */
	@Override
	public void attach(
			DisplayScaler scaler, 
			ProgressTask task,
			RelativeLayout view) {
		
		super.attach(scaler, task, view);
		
		// width2 is derived before the -1 check: height 282 gives 134 and height 200 gives 95, and
		// height -1 gives 0 by integer division.
		int height = getHeight();
		width2 = (height * 134) / 282;
		// -1 means no height; the button then uses WRAP_CONTENT.
		if (height == -1)
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				scaleY(width2),
				scaleX(height));
		
		if (layoutSuppressed)
			params.setMargins(0, 0, 0, 0);
		else
			params.setMargins(scaleY(getPosX()), scaleX(getPosY()), 0, 0);
		
		button = new ImageButton(view.getContext());
		button.setLayoutParams(params);

		if (imageStyle == 1)
			button.setImageResource(R.drawable.volume1);
		else if (imageStyle == 2)
			button.setImageResource(R.drawable.volume2);
		else
			button.setImageResource(R.drawable.volume3);

		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundColor(Color.TRANSPARENT);
		view.addView(button);
		
		// For width2=134: 134*2/3=89, 89*32/128=22.
		int handleHeight = width2 * 2 / 3 * 32 / 128;
		// With height 282 and posY 0, margin=7 and sliderTopLimit = 282-7-22+20 = 273.
		int margin = getHeight() / 40;
		
		if (layoutSuppressed)
			sliderTopLimit = 0 + height - margin - handleHeight + 20;
		else
			sliderTopLimit = getPosY() + height - margin - handleHeight + 20;
		
		// 17*22/30 = 12, so sliderBottomLimit = posY + 12.
		margin = 17 * handleHeight / 30;
		if (layoutSuppressed)
			sliderBottomLimit = 0 + margin;
		else
			sliderBottomLimit = getPosY() + margin;
		
		slider = new ImageButton(view.getContext());
		// Also creates sliderParams, which moveSlider needs before the first drag.
		placeSlider(50);
		if (imageStyle == 2)
			slider.setImageResource(R.drawable.volume_slider2);
		else
			slider.setImageResource(R.drawable.volume_slider);

		slider.setScaleType(ImageView.ScaleType.FIT_CENTER);
		slider.setPadding(0, 0, 0, 0);
		slider.setBackgroundColor(Color.TRANSPARENT);
		view.addView(slider);
		
		slider.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(
					View v, 
					MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The lock key names the device, or the system when device is null; if the
					// lock is taken elsewhere the touch is refused and the detector never sees the
					// down event.
					if (!IRControlApplication.getCurrentMainActivity().tryLock("VolumeSlider_" + (device == null ? system : device)))
						return false;
					touching = true;
					// Reset so that a tap without any scroll sends nothing on release.
					volumeLevel = -1;
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// The lock is released on every UP or CANCEL, but touching is cleared and the
					// final level sent only when a scroll moved the handle.
					IRControlApplication.getCurrentMainActivity().unlock("VolumeSlider_" + (device == null ? system : device));
					if (volumeLevel != -1) {
						touching = false;
						sendVolume(volumeLevel, false);
					}
				}
				
				// Every event goes to the gesture detector, whose onScroll does the dragging.
				return gestureDetector.onTouchEvent(event);
			}
		});
	
		gestureDetector = new GestureDetector(button.getContext(), this);
		// A missing or non-Device2 dimmer leaves dimmer without a HueGroup, so the faster sleep is
		// used.
		dimmer = ControlRegistry.getInstance().findDeviceOfType(dimmerId, Device2.class);
		refreshVolume();
		// With layout suppressed no sender thread starts, so only the release sends a level.
		if (!layoutSuppressed) {
			final ThreadPool.DedicatedThread thread = ThreadPool.createDedicatedThread("Volume Slider Processing Thread");
			sliderThread = thread;
			sliderThread.runTask(new Runnable() {

				@Override
				public void run() {
					
					while (running && sliderThread == thread) {
						// Sends only a real target that differs from the last sent one, while no
						// incoming value is being applied and the user is touching.
						if (targetLevel >= 0 && lastSentLevel != targetLevel && !updating && touching) {
							sendVolume(targetLevel, true);
							lastSentLevel = targetLevel;
						}
						
						// Polls every 150 ms; a HueGroup dimmer waits 1100 ms between sends.
						int tt = 150;
						if (dimmer instanceof HueGroup)
							tt = 1100;
						
						try {
							Thread.sleep(tt);
						} catch (Exception e) {
							// Nothing to do
						}
					}
				}});
		}
	}
	
	/* (non-Javadoc)
	 * @see ValueHolder
	 */
	@Override
	public String getName() {
		
		return "Dimmer";
	}
	
	/* (non-Javadoc)
	 * @see ValueHolder
	 */
	@Override
	public String getValue() {
		
		// Returns device unless it is null or "WORKINGDEVICE", otherwise system, which may itself
		// be null.
		return device != null && !"WORKINGDEVICE".equals(device) ? device : system != null ? system : null;
	}
	
	/* (non-Javadoc)
	 * @see ValueHolder
	 */
	@Override
	public void setValue(
			String value) {
		
		// Replaces whichever of device or system is set, device first; with neither set the value
		// is dropped.
		if (device != null) {
			device = value;
		} else if (system != null)
			system = value;
	}
	
	/* (non-Javadoc)
	 * @see Textual
	 */
	@Override
	public String getTag() {

		// Prefers device, then system, then dimmerId, and returns an empty string when all are
		// empty.
		if (!StringUtils.isEmpty(device))
			return device;
		
		if (!StringUtils.isEmpty(system))
			return system;
		
		if (!StringUtils.isEmpty(dimmerId))
			return dimmerId;
		
		return "";
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.event.EventListener#onEvent(ch.cec.ircontrol.event.Event)
	 */
	@Override
	public void onEvent(
			Event event) {
		
		// Checked again inside the task under the widget monitor, which dispose also holds, so a
		// dispose after this check is still seen.
		if (isDisposed())
			return;
		
		ThreadPool.execute(new ValueTask<Event>(event) {

			/* (non-Javadoc)
			 * @see ch.cec.ircontrol.util.ValueTask#execute()
			 */
			@Override
			public void execute() {
				
				synchronized (VolumeSlider.this) {
					Event e = getValue();
					if (isDisposed())
						return;
					
					// Once a value has arrived, events within 2000 ms of the last scroll step are
					// dropped so they do not fight the user's drag.
					Date now = new Date();
					if (now.getTime() - lastUserTouchTime < 2000 && valueReceived)
						return;
					
					// For a dimmer the event is passed to a DeviceSettings device, which reports
					// the resulting level back; other devices ignore the event here.
					if (dimmerId != null && dimmerId.length() > 0) {
						Device2 dim = ControlRegistry.getInstance().findDeviceOfType(dimmerId, Device2.class);
						if (dim instanceof DeviceSettings)
							((DeviceSettings)dim).setState(e, new Receiver() {

								@Override
								public void receive(Object value) {

									if (!(value instanceof Integer))
										return;
									
									final int level = (Integer)value;
									ThreadPool.executeOnUiThread(new TaskBase() {

										@Override
										public void execute() {
											applyLevel(level);
											setDragging(true);
										}});
								}});
					} else {
						BluesoundSystem bsm = ControlRegistry.getInstance().findGatewayOfType(system, BluesoundSystem.class);
						// Accepts volume from the system only when no device is configured, or
						// from the configured device.
						if ((system != null && system.equals(e.getSender()) && device == null) || (device != null && device.equals(e.getSender()))) {
							if ("state#volume".equals(e.getProperty())) {
								final int level = (Integer)e.getValue();
								ThreadPool.executeOnUiThread(new TaskBase() {
	
									@Override
									public void execute() {
										applyLevel(level);
									}});
							}
						}

						// For "WORKINGDEVICE" the sender must be the working gateway at the time
						// the event is handled.
						if ("WORKINGDEVICE".equals(device) && bsm.getWorkingGateway() != null && bsm.getWorkingGateway().getGatewayId().equals(e.getSender())) {
							if ("state#volume".equals(e.getProperty())) {
								final int level = (Integer)e.getValue();
								ThreadPool.executeOnUiThread(new TaskBase() {
	
									@Override
									public void execute() {
										applyLevel(level);
									}});
							}
						}
						
						// A refresh event reads the current value again through refreshVolume.
						if ("refresh".equals(e.getProperty())) {
							VolumeSlider.this.refreshVolume();
						}
					}
				}
			}}, "Volume Slider event");
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.AbstractWidget#refresh()
	 */
	@Override
	public void refresh() {

		// Removes both views from the handle's parent and attaches again into that layout; an
		// unattached widget is left alone. The new attach starts a new slider thread, and the old
		// loop exits when sliderThread changes.
		RelativeLayout view = null;
		if (slider != null && button != null) {
			view = (RelativeLayout)slider.getParent();
			view.removeView(slider);
			slider = null;
			view.removeView(button);
			button = null; 
		}
		
		if (view != null)
			attach(getContainer(), getPageContext(), view);
	}

	/**
	 * Copies the whole widget
	 * 
	 * @return the copied widget
	 */
	public VolumeSlider copyWidget() {
		
		VolumeSlider vs = new VolumeSlider();
		vs.copyFrom(this);
		return vs;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(
			MotionEvent e) {
		
		// Returning true on down lets the detector go on reporting scroll events for this gesture.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(
			MotionEvent e1, 
			MotionEvent e2,
			float velocityX, 
			float velocityY) {
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(
			MotionEvent e) {
		
		
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(
			MotionEvent e1, 
			MotionEvent e2,
			float distanceX, 
			float distanceY) {
		
		// Ignored until a value has enabled dragging.
		if (!dragging)
			return true;
		
		// The touch y is relative to the handle view, so adding its top margin gives a layout
		// coordinate, still in scaled units.
		int y = (int)e2.getY() - 10 + sliderParams.topMargin;
		// Converts back to unscaled units when scaleX is proportional: if it doubles, y=200 gives
		// 200*200/400=100.
		if (scaleX(y) != 0)
			y = y * y / scaleX(y);
		
		// Clamps to the range between sliderBottomLimit (level 100) and sliderTopLimit (level 0).
		if (y < sliderBottomLimit)
			y = sliderBottomLimit;
		
		if (y > sliderTopLimit)
			y = sliderTopLimit;
		
		moveSlider(y);
		// Starts the 2 s window in which onEvent ignores incoming values.
		lastUserTouchTime = new Date().getTime();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(
			MotionEvent e) {
		
		
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(
			MotionEvent e) {
		
		return true;
	}
	
	/**
	 * Returns the image style
	 * 
	 * @return the image style
	 */
	public int getImageStyle() {
	
		return imageStyle;
	}
	
	/**
	 * Sets the image style
	 * 
	 * @param style the image style
	 */
	public void setImageStyle(
			int style) {
	
		this.imageStyle = style;
	}
}
