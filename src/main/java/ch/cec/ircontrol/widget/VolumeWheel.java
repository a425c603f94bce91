/*
 * Implements a rotary wheel widget that drives one of four kinds of target, chosen by its
 * configuration: a BluesoundSystem volume, a dimmer or mapped value range, a HueDevice2 or
 * DeviceListener color light, or plain IR 'up'/'down' actions. attach starts a dedicated worker
 * loop and then builds the matching set of views. The gesture listener turns a drag into an angle,
 * and setAngle is the hub: it rotates the knob image and then either derives color values, sends a
 * level, or queues IR step counts in pendingSteps. The worker polls that shared state (angle,
 * sentAngle, touching, pendingSteps) and sends commands at a fixed pace. onEvent and
 * refreshFromServer move the wheel to match reported device state. Angles are degrees clockwise
 * from the top, and percentage modes map 0%–100% onto 225° through 0° to 135°.
 */
package ch.cec.ircontrol.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.SequenceProvider;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceListener;
import ch.cec.ircontrol.device.DeviceSettings;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.hue.GetLightStateRequest;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueRunnable;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Implements EventListener so onEvent receives device and refresh events; Textual and ValueHolder
 * expose the configured ids through getText/setText and getValue/setValue.
 */
public class VolumeWheel extends AbstractWidget implements EventListener, Textual, ValueHolder {
	
	/**
	 * Direction of the IR action currently held in volumeAction; idle means none is held.
	 */
	private enum VolumeState {
		idle, up, down
	}

	/**
	 * Quantity the color wheel currently edits, switched by the three corner buttons; color uses
	 * the full circle, while brightness and saturation use the limited 270° arc.
	 */
	private enum ColorMode {
		color, saturation, brightness
	}
	
	/**
	 * Rotating knob image, turned by setAngle with an image matrix about its centre; setAngle
	 * returns at once while it is null, so angle changes made before a build method runs are
	 * dropped.
	 */
	private ImageView wheelView;
	/**
	 * Fixed background under the knob; its drawable shows the current mode or the pressed
	 * highlight.
	 */
	private ImageView baseView;
	private Bitmap buttonBitmap;
	private GestureDetector gestureDetector;
	/**
	 * Cached result of getDimmer: either a registry device implementing DeviceSettings or a
	 * DimmerAdapter over the value range.
	 */
	private DeviceSettings dimmer;
	/**
	 * Gateway of the current target, set by resolveTarget, by resolveHueDevice for '-selected'
	 * ids, and by onEvent.
	 */
	private Gateway device;
	private Device2 target;
	private IrAction volumeAction;
	private VolumeState volumeState;
	private boolean running;
	/**
	 * Current knob rotation in degrees clockwise from the top, as last passed to setAngle;
	 * onScroll can produce 360 for a touch straight above the centre.
	 */
	private int angle;
	/**
	 * angle plus wrapOffset, so it keeps growing or shrinking across the 0/360 seam instead of
	 * jumping.
	 */
	private long unwrappedAngle;
	/**
	 * Unwrapped angle at which the last IR step was counted; it moves only in whole wheelFactor
	 * increments, so remainders carry over to the next movement.
	 */
	private long lastUnwrappedAngle;
	/**
	 * Multiple of 360 that setAngle changes each time it sees a jump of more than 180°.
	 */
	private long wrapOffset;
	/**
	 * Degrees of rotation per IR step in simple mode; 10 by default, copied by copyFrom and
	 * written to XML.
	 */
	private int wheelFactor;
	/**
	 * When true, onScroll keeps the knob out of the 135°–225° gap at the bottom, so it cannot wrap
	 * from 100% straight to 0%.
	 */
	private boolean limitedRange;
	/**
	 * Set on ACTION_DOWN and cleared by any scroll or queued step, so a true value at ACTION_UP
	 * means the touch was a tap, which toggles power.
	 */
	private boolean dragging;
	/**
	 * Last known hue in 0–65535, and saturation and brightness in 0–254; -1 means not yet known,
	 * and setAngle sends a color only once all three are known.
	 */
	private int hue;
	private int saturation;
	private int brightness;
	/**
	 * Angle last sent by the worker loop; the worker sends again only when angle differs.
	 */
	private int sentAngle;
	/**
	 * Last level passed to sendLevel; on the continuous (pstate true) path a repeated level is
	 * skipped.
	 */
	private int lastLevel;
	private PowerState powerState;
	private String systemName;
	private String deviceName;
	private String hueDeviceId;
	private String dimDeviceId;
	/**
	 * True while the wheel is moved to reflect reported state; setAngle then only rotates the
	 * image and sends nothing.
	 */
	private boolean suppressSend;
	/**
	 * True from ACTION_DOWN until the end of ACTION_UP/CANCEL handling; sendLevel and the worker
	 * loop send only while it is set.
	 */
	private boolean touching;
	private boolean sendPending;
	private GestureDetector.OnGestureListener gestureListener;
	private ColorMode colorMode;
	ImageButton colorButton;
	ImageButton brightnessButton;
	ImageButton saturationButton;
	/**
	 * Time of the last user-driven setAngle call, in epoch milliseconds.
	 */
	private long lastUpdateMillis;
	/**
	 * Becomes true once the device state has been read, or at once for the simple wheel; onScroll
	 * and buildHueWheel's touch handler ignore input until then.
	 */
	private boolean ready;
	/**
	 * Guards startVolumeUp and startVolumeDown so that only one pool task for IR actions runs at a
	 * time; it is cleared in that task's onFinish.
	 */
	private boolean volumeBusy;
	/**
	 * The value 2 selects the alternate drawable set; any other value selects the default set.
	 */
	private int imageStyle;
	private boolean dirty;
	/**
	 * Together with valueTo, gives the range that DimmerAdapter maps 0–100% onto; both must be set
	 * for the adapter to be used.
	 */
	private Integer valueFrom;
	private Integer valueTo;
	/**
	 * Worker created in attach; it must exist before any simple-mode setAngle call, because that
	 * call interrupts it.
	 */
	private ThreadPool.DedicatedThread wheelThread;
	/**
	 * Local on/off state of an active dimmer, toggled by tapping; while false, the wheel ignores
	 * scrolls and sends no level.
	 */
	private boolean dimmerOn;
	
	/**
	 * Queue of signed IR step counts passed from setAngle to the worker; every access synchronizes
	 * on the list itself.
	 */
	private final ArrayList<Integer> pendingSteps;
	
	/**
	 * Builds an unconfigured wheel for duplicate(): 20 by 20 in size, imageStyle 3, no gesture
	 * listener, and running false, so a worker loop started for it ends immediately.
	 */
	public VolumeWheel() {
		super();

		volumeState = VolumeState.idle;
		systemName = null;
		deviceName = null;
		hueDeviceId = null;
		dimDeviceId = null;
		colorMode = ColorMode.color;
		hue = -1;
		brightness = -1;
		saturation = -1;
		dragging = false;
		sentAngle = 0;
		powerState = PowerState.off;
		// 270 matches lastUnwrappedAngle, so the first setAngle(270) in buildSimpleWheel queues no
		// step.
		angle = 270;
		unwrappedAngle = angle;
		wrapOffset = 0;
		lastUnwrappedAngle = 270;
		wheelFactor = 10;
		limitedRange = false;
		pendingSteps = new ArrayList<Integer>();
		running = true;
		suppressSend = false;
		touching = false;
		sendPending = false;
		dimmerOn = false;
		lastLevel = -1;
		ready = false;
		volumeBusy = false;
		imageStyle = 3;
		dirty = false;
		
		setHeight(20);
		setWidth(20);
		
		stopRunning();
	}
	
	/**
	 * Reads the target configuration from the XML node and creates the gesture listener that
	 * converts drags into angles.
	 */
	public VolumeWheel(AbstractWidget parent, Node node) {
		super(parent, node);
		
		volumeState = VolumeState.idle;
		systemName = null;
		deviceName = null;
		hueDeviceId = null;
		dimDeviceId = null;
		colorMode = ColorMode.color;
		hue = -1;
		brightness = -1;
		saturation = -1;
		dragging = false;
		sentAngle = 0;
		powerState = PowerState.off;
		angle = 270;
		unwrappedAngle = angle;
		wrapOffset = 0;
		lastUnwrappedAngle = 270;
		wheelFactor = 10;
		limitedRange = false;
		pendingSteps = new ArrayList<Integer>();
		running = true;
		suppressSend = false;
		touching = false;
		sendPending = false;
		dimmerOn = false;
		lastLevel = -1;
		ready = false;
		volumeBusy = false;
		
		
		if(XmlUtils.hasAttribute(node, "system", String.class)) {
			systemName = XmlUtils.getAttribute(node, "system");
		}
		if(XmlUtils.hasAttribute(node, "device", String.class)) {
			deviceName = XmlUtils.getAttribute(node, "device");
		}
		// dimdevice and huedevice exclude each other here: when both attributes exist, only
		// dimdevice is read.
		if(XmlUtils.hasAttribute(node, "dimdevice", String.class)) {
			dimDeviceId = XmlUtils.getAttribute(node, "dimdevice");
			// A 'CC-' prefix is dropped only when the rest of the id names a registered
			// ChromecastGateway; otherwise the id is kept as written, prefix included.
			if((dimDeviceId != null) && (dimDeviceId.startsWith("CC-"))) {
				if(ControlRegistry.getInstance().findGateway(dimDeviceId.substring(3)) instanceof ChromecastGateway) {
					dimDeviceId = dimDeviceId.substring(3);
				}
			}
		} else if(XmlUtils.hasAttribute(node, "huedevice", String.class)) {
			hueDeviceId = XmlUtils.getAttribute(node, "huedevice");
		}
		if(XmlUtils.hasAttribute(node, "valuefrom", Integer.class)) {
			valueFrom = XmlUtils.getIntegerAttribute(node, "valuefrom");
		}
		if(XmlUtils.hasAttribute(node, "valueto", Integer.class)) {
			valueTo = XmlUtils.getIntegerAttribute(node, "valueto");
		}
		imageStyle = XmlUtils.getIntAttribute(node, "image", 1);
		
		dimmerOn = false;
		dirty = false;

		gestureListener = new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			// Converts the current finger position into a clockwise angle around the widget centre
			// and rotates the wheel to it; returning true consumes the scroll even when it is
			// blocked because the light or dimmer is off.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// angle of the touch point around the wheel centre, 0 at the top, clockwise
				int degrees;

				// Any movement turns the touch into a drag, so ACTION_UP will not treat it as a
				// power-toggling tap.
				dragging = false;
				
				if((hueDeviceId != null) && (powerState == PowerState.off)) {
					return true;
				}
				
				if(isDimmerActive() && !dimmerOn) {
					return true;
				}
				
				if(!ready) {
					return false;
				}
				if(!isEnabled()) {
					return false;
				}
				
				// Touch coordinates are view-relative, so the widget's scaled position is added
				// before comparing them with the centre, which is computed in layout coordinates;
				// scaleX and scaleY use the same factor in this class.
				int x = (int)e2.getX() + scaleY(getPosX());
				int y = (int)e2.getY() + scaleX(getPosY());

				int cx = scaleY(getPosX() + (getWidth() / 2));
				int cy = scaleX(getPosY() + (getHeight() / 2));
				
				// With dx = x - cx and dy = cy - y: right and above gives atan(dx/dy) in 0–90,
				// e.g. dx 50 and dy 50 give 45; right and below adds 180 to a negative atan, e.g.
				// dy -50 gives 135; left and below adds 180 to a positive atan; the rest adds 360,
				// e.g. dx -50 and dy 50 give 315, and a point straight above gives 360 rather than
				// 0.
				if(((x - cx) > 0) && ((cy - y) >= 0)) {
					
					degrees = (int) Math.toDegrees(Math.atan((double)(x - cx) / (double)(cy - y)));
					
				} else if(((x - cx) > 0) && ((cy - y) <= 0)) {
					
					degrees = 180 + (int) Math.toDegrees(Math.atan((double)(x - cx) / (double)(cy - y)));
					
				} else if (((x - cx) <= 0) && ((cy - y) < 0)) {
					
					degrees = 180 + (int) Math.toDegrees(Math.atan((double)(x - cx) / (double)(cy - y)));
					
				} else {
					degrees = 360 + (int) Math.toDegrees(Math.atan((double)(x - cx) / (double)(cy - y)));
				}
				
				// In the limited modes, 135–225 is a dead zone at the bottom. A touch inside it
				// pins the knob to the end nearer its current angle. When the knob already rests
				// on an end, a touch on the far side of the gap is held at that end, e.g. with
				// angle 225 a touch at 100 stays at 225.
				if(limitedRange) {
					
					if((degrees > 135) && (degrees < 225)) {
						if(angle <= 180) {
							degrees = 135;
						} else {
							degrees = 225;
						}
					} else {
						if(angle == 225) {
							if(degrees < 180) {
								degrees = 225;
							}
						} else if(angle == 135) {
							if(degrees > 180) {
								degrees = 135;
							}
						}
					}
				}
				
				// setAngle does both the rotation and the sending for the current mode.
				setAngle(degrees);

				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return true;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		}; 
		
		
		
	}

	/**
	 * Re-reads the target state through resolveState in a pool task. When info.getName() is null,
	 * it moves the wheel to the reported hue on the UI thread via baseView.post. The whole method
	 * is skipped when layoutSuppressed is set.
	 */
	private void syncHueColor() {
		
		if(layoutSuppressed) return;
		
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				final GatewayInfo info = resolveState(device, target);
				
				device.setInfo(info);
				
				if (info.getName() == null) {
					baseView.post(new Runnable() {
						@Override
						public void run() {
							applyDeviceState(info);
						}
					});
				}
			}
			
		}, "VolumeWheel Hue State Process");
	}
	
	/**
	 * Same flow as syncHueColor, but for brightness; it also checks info for null and has no
	 * layoutSuppressed check.
	 */
	private void syncBrightness() {
		
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				final GatewayInfo info = resolveState(device, target);
				
				device.setInfo(info);
				
				if ((info != null) && (info.getName() == null)) {
					baseView.post(new Runnable() {
						@Override
						public void run() {
							applyBrightnessState(info);
						}
					});
				}
			}
			
		}, "VolumeWheel Hue State Process");
		
	}

	/**
	 * Same flow as syncHueColor, but for saturation.
	 */
	private void syncSaturation() {
		
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				final GatewayInfo info = resolveState(device, target);
				
				device.setInfo(info);
				
				if(info.getName() == null) {
					baseView.post(new Runnable() {
						@Override
						public void run() {
							applySaturationState(info);
						}
					});
				}
			}
			
		}, "VolumeWheel Hue State Process");
		
	}
	
	/**
	 * Turns the stored hue (0–65535) and saturation and brightness (0–254) into an HSV triple for
	 * Color.HSVToColor and formats the result as #rrggbb. Each channel gets a leading zero and
	 * keeps its last two hex digits, so 10 becomes 0a and 255 stays ff.
	 */
	private String toHexColor() {
		
		int rgb = Color.HSVToColor(new float[] {
				(float)hue * 360.0f / 65535.0f,
				(float)saturation / 254.0f,
				(float)brightness / 254.0f});
		
		int green = Color.green(rgb);
		int blue = Color.blue(rgb);
		int red = Color.red(rgb);
		
		String bl = "0" + Integer.toHexString(blue);
		bl = bl.substring(bl.length() - 2);
		String r = "0" + Integer.toHexString(red);
		r = r.substring(r.length() - 2);
		String g = "0" + Integer.toHexString(green);
		g = g.substring(g.length() - 2);
				
		return "#" + r + g + bl;
	}
	
	/**
	 * Returns the state object for a target: a new GetLightStateRequest for a HueDevice2 on a
	 * HueGateway, the target's own settings for a DeviceListener, and null otherwise; callers
	 * continue only when getName() is null or empty.
	 */
	private GatewayInfo resolveState(Gateway device, Device2 target) {
		if ((device instanceof HueGateway) && (target instanceof HueDevice2)) {
			return new GetLightStateRequest((HueGateway) device, (HueDevice2) target);
		} else if(target instanceof DeviceListener) {
			return ((DeviceListener)target).getSettings();
		} else {
			return null;
		}
	}
	
	/**
	 * Sends a 0–100 level to the configured target. With pstate true (the continuous path while
	 * turning) actions are marked executed and an unchanged level is skipped; false is the final
	 * send at release. After the BluesoundAction or ValueAction, any dimmer from getDimmer also
	 * gets the level: through setTimeout while turning and through setPollInterval at release.
	 */
	private void sendLevel(int level, boolean pstate) {
		
		if (isDimmerActive() && !dimmerOn) {
			return;
		}
		
		// Only touch-driven levels are sent, so refreshes that move the wheel never echo back to
		// the device.
		if (!touching) {
			return;
		}
		
		if ((level == lastLevel) && (pstate)) {
			return;
		}
		
		lastLevel = level;
				
		// A systemName selects the BluesoundAction path; deviceName then picks which player gets
		// the 'device' parameter.
		if ((systemName != null) && (systemName.length() > 0)) {
			
			Gateway gw = ControlRegistry.getInstance().findGateway(deviceName);
			BluesoundSystem sys = (BluesoundSystem) ControlRegistry.getInstance().findGateway(systemName);
			
			BluesoundAction volumeAction = new BluesoundAction(systemName, "Volume");
			
			// A deviceName that is itself a BluesoundGateway is addressed directly.
			// 'WORKINGDEVICE' means the system's current working gateway, and nothing is sent
			// while there is none. Any other name uses the working gateway and adds tell_slaves
			// when more than one gateway is active.
			if(gw instanceof BluesoundGateway) {
				volumeAction.addParameter("device", deviceName);
			} else if("WORKINGDEVICE".equals(deviceName)) {
				if (sys.getWorkingGateway() == null)
					return;
				volumeAction.addParameter("device", sys.getWorkingGateway().getGatewayId());
			} else {
				volumeAction.addParameter("device", sys.getWorkingGateway().getGatewayId());
				if(sys.getActiveGateways().length > 1) {
					volumeAction.addParameter("tell_slaves", "1");
				}
			}
			if (pstate) {
				volumeAction.markExecuted();
			}
			
			volumeAction.addParameter("level", Integer.toString(level));
			volumeAction.execute();
			
			
		} else if((dimDeviceId != null) && (dimDeviceId.length() > 0)) {
			
			// The dimmer path sends the level as the 'Dimmer' value, but only when the device is
			// an OpenHabDevice and its gateway is registered.
			Device2 dimDevice = ControlRegistry.getInstance().findDevice(dimDeviceId);
			if(dimDevice != null) {
				Gateway gw = ControlRegistry.getInstance().findGateway(dimDevice.getGatewayName());
				if (dimDevice != null && gw != null && dimDevice instanceof OpenHabDevice) {
					ValueAction dimAction = new ValueAction (dimDevice.getGatewayId(), "Dimmer");
					dimAction.setValue(Integer.toString(level));
					
					if (pstate) {
						dimAction.markExecuted();
					}
					
					dimAction.execute();
				}
			}
			
		}
		// Runs in every mode, after any BluesoundAction or ValueAction has been sent.
		if (getDimmer() != null) {
			DeviceSettings device = getDimmer();
			if ((device != null) && (device instanceof DeviceSettings)) {
				if (pstate) {
					device.setTimeout(level);
				} else {
					device.setPollInterval(level);
				}
			}
		}
	}

	/**
	 * Stores the reported hue, brightness and saturation, then rotates the wheel to the hue when
	 * the 'hue' value is an integer.
	 */
	private void applyDeviceState(GatewayInfo info) {
		readHueValues(info);
		if(StringUtils.isInteger(info.formatName("hue"))) {
			setAngleFromHue(Integer.parseInt(info.formatName("hue")));
		}
	}

	/**
	 * Resolves the dimmer lazily and caches it: a registry device implementing DeviceSettings for
	 * dimDeviceId, replaced by a DimmerAdapter when valueFrom and valueTo are both set. When
	 * neither applies, it stays null and is looked up again on the next call.
	 */
	private DeviceSettings getDimmer() {
		if(dimmer == null) {
			if(dimDeviceId != null) {
				Device2 dev = ControlRegistry.getInstance().findDeviceOfType(getDimDeviceId(), Device2.class);
				if(dev instanceof DeviceSettings) {
					dimmer = (DeviceSettings) dev;
				}
			}
			if((valueFrom != null) && (valueTo != null)) {
				dimmer = new DimmerAdapter();
			}
		}
		return dimmer;
	}
	
	/**
	 * Maps the knob angle to a percentage: shift by 180 into 0–359, subtract 45, then scale the
	 * 270° arc. Angle 225 gives 0%; angle 0 gives 180 - 45 = 135 and so 50%; angle 135 gives 270
	 * and so 100%. Angles in the bottom gap give values outside 0–100, e.g. 180 gives -16.
	 */
	private int getCurrentPercent() {
		
		int percent = angle - 180;
		
		if(percent < 0) {
			percent = percent + 360;
		}						
		percent = percent - 45; // now from 0 - 270
		percent = (percent * 100) / 270; // 0-100%
		
		return percent;
	}
	
	/**
	 * Fills in target and device only when either is missing, so an already resolved pair is kept.
	 */
	private void resolveTarget() {
	
		if((target == null) || (device == null)) {
			target = resolveHueDevice();
			if(target != null) {
				device = ControlRegistry.getInstance().findGateway(target.getGatewayName());
			}
		}
	}
	
	/**
	 * Reads the light state in a pool task and stores it on the gateway. On the main thread it
	 * then brings the knob's power image in line with info.getModel() and, for HueGateway or
	 * DeviceListener targets that report on, moves the wheel to the reported hue. It continues
	 * only with a non-null info whose name is empty, and only that case sets ready.
	 */
	private void bootHueWheel() {

		Log.logDebug("Boot Hue Wheel " + hueDeviceId + " State=" + powerState, LogCategory.WIDGET);
		
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				
				final GatewayInfo info = resolveState(device, target);
				
				if(info == null) {
					return;
				}
				
				device.setInfo(info);
				
				if(StringUtils.isEmpty(info.getName())) {
					
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							
							if (powerState != PowerState.on) {
								Log.logDebug("Hue Wheel is switched off: " + hueDeviceId, LogCategory.WIDGET);
								if (info.getModel() == PowerState.on) {
									Log.logDebug("Switching Hue Wheel on: " + hueDeviceId, LogCategory.WIDGET);
									setPower(true);
									if((device instanceof HueGateway) || (target instanceof DeviceListener)) {
										applyDeviceState(info);
									}
								}
							} else {
								if(powerState != PowerState.off) {
									Log.logDebug("Hue Wheel is switched on: " + hueDeviceId, LogCategory.WIDGET);
									if (info.getModel() == PowerState.off) {
										Log.logDebug("Switching Hue Wheel off: " + hueDeviceId, LogCategory.WIDGET);
										setPower(false);
									}
								}
							}
							
							// A DeviceListener target whose color components are not all known yet
							// gets a full loadColorData once it is on.
							if(target instanceof DeviceListener) {
								if(((brightness == -1) || (saturation == -1) || (hue == -1)) && (powerState == PowerState.on)) {
									loadColorData();
								}
							}
							
						}
						
					});
					
					// Set on the pool thread right after posting, so ready can be true before the
					// posted power update has run.
					ready = true;
					
				}
			}
		}, "Check Hue State");
		
	}

	/**
	 * Reads a DeviceListener target's state as a ColorItem whose 'state' property holds
	 * 'hue,saturation,brightness' in degrees and percent. It converts these to 0–65535 and 0–254,
	 * then moves the wheel for the current mode on the UI thread.
	 */
	private void loadColorData() {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				final GatewayInfo info = resolveState(device, target);
				
				device.setInfo(info);

				if((info == null) || (!StringUtils.isEmpty(info.getName()))) {
					return;
				}
				
				String colorState = ((ColorItem)info).getThingProperty("state");
				
				Log.logDebug("Color on " + target.getGatewayId() + ": " + colorState, LogCategory.WIDGET);
				
				if((colorState == null) || (colorState.length() <= 0)) {
					return;
				}
				
				String[] values = colorState.split("[,]");
				
				if(values.length == 3) {
					// E.g. '120,50,100' gives hue 120*65535/360 = 21845, saturation 127 and
					// brightness 254; a value with other than three parts is ignored.
					hue = Integer.parseInt(values[0]) * 65535 / 360;      
					saturation = Integer.parseInt(values[1]) * 254 / 100; 
					brightness = Integer.parseInt(values[2]) * 254 / 100;

					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							if(colorMode == ColorMode.color) {
								setAngleFromHue(hue);
							} else if(colorMode == ColorMode.brightness) {
								setAngleFromBrightness(brightness);
							} else if(colorMode == ColorMode.saturation) {
								setAngleFromSaturation(saturation);
							}
						}
					});
				}
				
			}
		}, "Load Color Hue Data");
	}

	/**
	 * Reads the current level from the device, moves the wheel to it, and marks the wheel ready
	 * and powered; it does nothing while the widget is disabled. A BluesoundSystem volume is read
	 * in a pool task, a dimmer reports through a Receiver installed with setResponse, and an
	 * OpenHabDevice target is read through a ColorItem.
	 */
	private void refreshFromServer() {
		
		if(!isEnabled()) return;
		
		if((systemName != null) && (systemName.length() > 0)) {
			ThreadPool.execute(new TaskBase() {

				@Override
				public void execute() {
					Gateway gw = ControlRegistry.getInstance().findGateway(deviceName);
					BluesoundSystem sys = (BluesoundSystem) ControlRegistry.getInstance().findGateway(systemName);
					// When no gateway is named deviceName, the volume is read for the system
					// itself.
					if(gw == null) {
						if("WORKINGDEVICE".equals(deviceName)) {
							sys.getWorkingGateway();
						}
						gw = sys;
					}

					if((sys != null) && (gw != null)) {
						
						final Integer volume = sys.getVolume(gw);
						
						if(volume != null) {
							ThreadPool.executeOnUiThread(new TaskBase() {

								@Override
								public void execute() {
									// A volume of -1 leaves the wheel untouched.
									if ((volume != null) && (volume == -1)) {
										return;
									}
									if (volume != null) {
										setAngleFromVolume(volume.intValue());
										setPower(true);
										ready = true;
									}
								}
							});
						}
					}
				}
			}, "Wheel Widget Bluesound Update");
		} else if((dimDeviceId != null) || (valueFrom != null)) {
			
			if(dimmer == null) {
				dimmer = getDimmer();
			}
			
			if(dimmer != null) {
				dimmer.setResponse(new Receiver() {
					@Override
					public void receive(final Object value) {
						if (value instanceof Integer) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// A negative dimmer value means off: the wheel parks at 0% and
									// dimmerOn is cleared, so scrolling is ignored until a tap
									// turns the dimmer on.
									if(((Integer) value).intValue() < 0) {
										setAngleFromPercent(0);
										setPower(false);
										dimmerOn = false;
									} else {
										setAngleFromPercent(((Integer) value).intValue());
										setPower(true);
										dimmerOn = true;
									}
									ready = true;
								}
							});
						}
					}
				});
			}
			
			if(target != null) {
				final Gateway gw = ControlRegistry.getInstance().findGatewayOfType(target.getGatewayName(), Gateway.class);
				if(gw != null) {
					
					ThreadPool.execute(new TaskBase() {

						@Override
						public void execute() {
							
							// Only the device's 'Dimmer' parameter is read; the cast requires the
							// target to be an OpenHabDevice.
							final String level = ((OpenHabDevice)target).getParameter("Dimmer");

							if((gw == null) || (level == null)) {
								return;
							}

							ColorItem itm = new ColorItem((OpenHabGateway)gw, (OpenHabDevice)target, level);
							gw.setInfo(itm);
							
							if(itm.getError() != null) return;
							
							final String st = (String) itm.getModel();
							Log.logDebug("OpenHab Dimmer State = " + st, LogCategory.WIDGET);
							
							// Only an integer model value moves the wheel, and it is taken as a
							// percentage.
							if(StringUtils.isInteger(st)) {
								ThreadPool.executeOnUiThread(new TaskBase() {
									@Override
									public void execute() {
										setAngleFromPercent(Integer.parseInt(st));
										setPower(true);
										ready = true;
									}
								});
								 
							}
						}
					}, "Wheel Widget Dimmer Update");
				}
			}
		}
	}
	
	/**
	 * True only when a dimmer exists and its isReady returns true.
	 */
	private boolean isDimmerActive() {
		if(dimmer == null) {
			dimmer = getDimmer();
		}
		if(dimmer != null) {
			return dimmer.isReady();
		} else {
			return false;
		}
	}

	/**
	 * Moves the wheel to the reported 0–254 'bri' value after refreshing all three stored
	 * components.
	 */
	private void applyBrightnessState(GatewayInfo gatewayInfo) {
		readHueValues(gatewayInfo);
		int max = Integer.parseInt(gatewayInfo.formatName("bri"));
		Log.logDebug("Wheel - Hue brightness: " + max, LogCategory.WIDGET);
		setAngleFromBrightness(max);
	}

	private void applySaturationState(GatewayInfo gatewayInfo) {
		readHueValues(gatewayInfo);
		String satAttr = gatewayInfo.formatName("sat");
		if(StringUtils.isInteger(satAttr)) {
			int max = Integer.parseInt(satAttr);
			Log.logDebug("Wheel - Hue saturation: " + max, LogCategory.WIDGET);
			setAngleFromSaturation(max);
		}
	}

	/**
	 * Inverse of the color-mode mapping in setAngle, with hue growing counter-clockwise: hue 0
	 * gives 360, and hue 16383 gives 360 - 89 = 271.
	 */
	private void setAngleFromHue(int myHue) {
		setAngle(360 - (myHue * 360 / 65535));
	}

	/**
	 * Copies each of 'hue', 'bri' and 'sat' that the info reports; absent ones keep their current
	 * value.
	 */
	private void readHueValues(GatewayInfo gatewayInfo) {
		if(gatewayInfo.formatName("hue") != null) {
			hue = Integer.parseInt(gatewayInfo.formatName("hue"));
		}
		if(gatewayInfo.formatName("bri") != null) {
			brightness = Integer.parseInt(gatewayInfo.formatName("bri"));
		}
		if(gatewayInfo.formatName("sat") != null) {
			saturation = Integer.parseInt(gatewayInfo.formatName("sat"));
		}
	}

	/**
	 * Records the power state and swaps the knob bitmap for the on or off image of the current
	 * style, scaled to the widget. A color wheel being switched off is also parked and returned to
	 * color mode.
	 */
	private void setPower(boolean state) {
		
		Resources res;
		if(state) {
			powerState = PowerState.on;
			if(imageStyle == 2) {
				res = IRControlApplication.getInstance().getResources();
				buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonglason);
			} else {
				res = IRControlApplication.getInstance().getResources();
				buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbutton);
			}
		} else {
			powerState = PowerState.off;
			if(imageStyle == 2) {
				res = IRControlApplication.getInstance().getResources();
				buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonglasoff);
			} else {
				res = IRControlApplication.getInstance().getResources();
				buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonoff);
			}
		}
		
		Matrix matrix = new Matrix();   
		matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
		Bitmap newBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		
		if(wheelView != null) {
			wheelView.setImageBitmap(newBitmap);
		}
		
		// Switching a color wheel on only changes the image. Switching it off parks it at 0% for
		// an active dimmer, and otherwise at angle 0 with the color base image.
		if(!StringUtils.isEmpty(hueDeviceId)) {
			if(state) {
				return;
			}
			if(isDimmerActive()) {
				setAngleFromPercent(0);
				return;
			}
			setAngle(0);		
			if(imageStyle == 2) {
				baseView.setImageResource(R.drawable.magicwheelcolor);
			} else {
				baseView.setImageResource(R.drawable.wheelcolor);
			}
			
			colorMode = ColorMode.color;
		}
		
	}
	
	/**
	 * Passes the on/off state to the dimmer only when isDimmerActive is true.
	 */
	private void setDimmerPower(boolean state) {
		
		if(isDimmerActive()) {
			
			DeviceSettings dim = getDimmer();
			if(dim != null) {
				
				dim.setEnabled(state);
				
			}
		}
	}

	/**
	 * Maps 0–254 onto the 270° arc that starts at 225°: 0 gives 225, 127 gives 135 - 135 = 0, and
	 * 254 gives 270 - 135 = 135. This is the inverse of the brightness formula in setAngle.
	 */
	private void setAngleFromBrightness(int max) {
		
		int mAngle = (max * 270 / 254);
	
		if(mAngle >= 135) {
			mAngle = mAngle - 135;
		} else {
			mAngle = mAngle + 225;
		}
		
		
		setAngle(mAngle);
		
	}
	
	/**
	 * Same mapping as setAngleFromBrightness, applied to saturation.
	 */
	private void setAngleFromSaturation(int max) {
		
		int mAngle = (max * 270 / 254);
	
		if(mAngle >= 135) {
			mAngle = mAngle - 135;
		} else {
			mAngle = mAngle + 225;
		}
		
		
		setAngle(mAngle);
		
		
	}

	/**
	 * Moves the wheel to a reported percentage without sending; suppressSend is restored even if
	 * the rotation throws.
	 */
	private void setAngleFromVolume(int myVolume) {
		suppressSend = true;
		try {
			setAngleFromPercent(myVolume);
		} finally {
			suppressSend = false;
		}
	}
	/**
	 * 45 - 315 degrees = 0% - 100%
	 */
	private void setAngleFromPercent(int myVolume) {
		
		// The final angle is 45 + v*270/100 + 180, wrapped below 360: 0% gives 225, 50% gives 360
		// and so 0, and 100% gives 495 - 360 = 135.
		int mAngle = (45 + (myVolume * 270 / 100));
		int percent = getCurrentPercent();
		percent = mAngle + 180;
		setAngle(percent >= 360 ? percent - 360 : percent);
		
	}
	
	/**
	 * Central state change: it rotates the knob image and tracks the unwrapped angle. Unless
	 * suppressSend is set, it then acts on the new angle for the configured mode: it recomputes
	 * and pushes the color of a powered color wheel, sends a BluesoundSystem level, or queues IR
	 * steps. Dimmer mode sends nothing here, because the worker loop polls the angle instead.
	 */
	private void setAngle(int mAngle) {
		if(wheelView == null) return;
		
		//rotate image      
		Log.logDebug("Wheel set to " + mAngle + " degrees", LogCategory.WIDGET);
		Matrix matrix = new Matrix();   
		matrix.postRotate(mAngle, scaleY(getWidth()) / 2, scaleX(getHeight()) / 2);
		wheelView.setScaleType(ImageView.ScaleType.MATRIX);   //required
		wheelView.setImageMatrix(matrix);

		// A change of more than 180° is taken as crossing the 0/360 seam: going from angle 10 to
		// 350 subtracts 360, so the unwrapped value is -10, and going from 350 to 10 adds 360,
		// giving 370.
		if(mAngle > angle) {
			if(mAngle - 180 > angle) {
				wrapOffset -= 360;
			}
		} else {
			if(mAngle + 180 < angle) {
				wrapOffset += 360;
			}
		}
		
		unwrappedAngle = wrapOffset + mAngle;
		angle = mAngle;
		
		if(!suppressSend) {
			
			lastUpdateMillis = new Date().getTime();
			
			// Color mode acts only while the light is on; the computed component replaces the
			// stored one, and the full color is pushed to the target.
			if((hueDeviceId != null) && (PowerState.on.equals(powerState))) {
				
				if(target == null) {
					target = resolveHueDevice();
				}
			
				if(ColorMode.color.equals(colorMode)) {
					// E.g. angle 90 gives 270*65535/360 = 49151.
					int myHue = (360 - angle) * 65535 / 360;
					
					if(myHue != hue) {
						hue = myHue;
					}
				} else if(ColorMode.brightness.equals(colorMode)) {
					// Angle 225 gives 0, and angle 135 gives 270*254/270 = 254.
					int myBrightness = (angle > 180 ? (angle - 225) : (angle + 135)) * 254 / 270;
					if(brightness != myBrightness) {
						brightness = myBrightness;
					}
				} else if(ColorMode.saturation.equals(colorMode)) {
					int mySaturation = (angle > 180 ? (angle - 225) : (angle + 135)) * 254 / 270;
					if(saturation != mySaturation) {
						saturation = mySaturation;
					}
				}
				
				if((hue != -1) && (brightness != -1) && (saturation != -1)) {
					
					String colorValue = toHexColor();
					
					// A DeviceListener target receives the color through setName; other targets
					// get a 'color' event, repeated for every light of a HueGroup.
					if(target instanceof DeviceListener) {
						((DeviceListener)target).setName(colorValue);
					} else {
					
						EventDispatcher.fire(new Event(target.getGatewayId(), "color", colorValue));
						if(target instanceof HueGroup) {
							for(HueDevice2 h2dev: ((HueGroup)target).getLights()) {
								EventDispatcher.fire(new Event(h2dev.getGatewayId(), "color", colorValue));
							}
						}
					}
				}
			} else if(systemName != null) {
				// BluesoundSystem levels are sent on every change while touching; sendLevel
				// filters out repeats.
				sendLevel(getCurrentPercent(), true);
			} else if(dimDeviceId != null) {
				// do nothing
			} else {
				
				// Simple IR mode: every full wheelFactor of unwrapped rotation since
				// lastUnwrappedAngle becomes one step. With factor 10, last 270 and unwrapped 295,
				// 295 - 10 > 270, so two steps are queued and last moves to 290, keeping the 5°
				// remainder; a change of exactly 10° is not yet counted.
				long myAngle;
				
				if(unwrappedAngle - wheelFactor > lastUnwrappedAngle) {
					
					long virtualClicks = ((unwrappedAngle - lastUnwrappedAngle) / wheelFactor);
					
					
					synchronized (pendingSteps) {
						pendingSteps.add((int)virtualClicks);
						// Interrupting the worker can end its 5000 ms wait early, so the step is
						// processed promptly.
						wheelThread.interrupt();
						dragging = false;
					}
					
					myAngle = virtualClicks * wheelFactor;
					
					lastUnwrappedAngle += myAngle;
					
				} else if (unwrappedAngle + wheelFactor > lastUnwrappedAngle) {
					// do nothing
				} else {
					
					long virtualClicks = ((lastUnwrappedAngle - unwrappedAngle) / wheelFactor);
					
					synchronized (pendingSteps) {
						pendingSteps.add(-(int)virtualClicks);
						wheelThread.interrupt();
						dragging = false;
					}
					
					myAngle = virtualClicks * wheelFactor;
					
					lastUnwrappedAngle -= myAngle;
				}
			}
		}
	}
	
	/**
	 * Starts or continues the held IR 'up' action. While another request is in flight, a new call
	 * only finishes an action held in the other direction. Otherwise a pool task calls markPending
	 * on an 'up' action already held, or finishes a 'down' one and then executes the 'up' action
	 * in complex mode. volumeBusy is cleared in onFinish.
	 */
	private void startVolumeUp(final int strength) {
		synchronized (this) {
			if(!volumeBusy) {
				volumeBusy = true;
			} else {
				if((volumeAction != null) && (volumeState != VolumeState.up)) {
					volumeAction.markFinished();
					volumeAction = null;
					volumeState = VolumeState.idle;
				}
				return;				
			}
		}
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				synchronized (VolumeWheel.this) {
				if(volumeAction != null) {
					if(volumeState == VolumeState.up) {
						volumeAction.markPending();
					} else {
						volumeAction.markFinished();
						volumeAction = null;
						volumeState = VolumeState.idle;
					}
				}
				if(volumeAction == null) {
					// Requires exactly one action named 'up', and it must be an IrAction; anything
					// else leaves no action held.
					Action actions[] = getActionsNamed("up");
					if((actions != null) && (actions.length == 1) && (actions[0] instanceof IrAction)) {
						volumeAction = (IrAction) actions[0];
						volumeAction.setComplexMode();
						volumeAction.execute();
						volumeState = VolumeState.up;
					}
				}
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
				volumeBusy = false;
				
			}
			
			
		}, "Increase Volume");
	}
	
	/**
	 * Mirror of startVolumeUp for the 'down' action.
	 */
	private void startVolumeDown(final int strength) {
		synchronized (this) {
			if(!volumeBusy) {
				volumeBusy = true;
			} else {
				if((volumeAction != null) && (volumeState != VolumeState.down)) {
					volumeAction.markFinished();
					volumeAction = null;
					volumeState = VolumeState.idle;
				}
				return;
			}
		}
		
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				synchronized (VolumeWheel.this) {
				if(volumeAction != null) {
					if(volumeState == VolumeState.down) {
						volumeAction.markPending();
					} else {
						volumeAction.markFinished();
						volumeAction = null;
						volumeState = VolumeState.idle;
					}
				}
				if(volumeAction == null) {
					Action actions[] = getActionsNamed("down");
					if((actions != null) && (actions.length == 1) && (actions[0] instanceof IrAction)) {
						volumeAction = (IrAction) actions[0];
						volumeAction.setComplexMode();
						volumeAction.execute();
						volumeState = VolumeState.down;
					}
				}
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
				volumeBusy = false;
				
			}
		}, "Decrease Volume");
	}

	/**
	 * Serializes the widget as a Wheel element with optional style and id attributes, followed by
	 * the toXml content, actions and events, each line ending in '\n\r'.
	 */
	@Override
	public String resolveText(String padding) {
		String s = padding + "<Wheel";
		
		if((getStyle() != null) && (getStyle().length() > 0)) {
			s += " style=\"" + getStyle() + "\"";
		}
		
		if((getElementId() != null) && (getElementId().length() > 0)) {
			s += " id=\"" + getElementId() + "\"";
		}
		
		s += ">\n\r";
		
		s = s + toXml(padding + "\t");
		s = s + serializeActions(padding + "\t");
		s = s + serializeEvents(padding + "\t");
		s = s + padding + "</Wheel>\n\r";
		return s;
	}

	/**
	 * Stops the worker loop by clearing running, removes both images from their parent, and drops
	 * the references to views, targets, dimmer, queued steps and the held action. Any Throwable
	 * during cleanup is swallowed, so super.dispose always runs.
	 */
	@Override
	public void dispose() {
		running = false;
		
		try {
			if(wheelView != null) {
				RelativeLayout parent = (RelativeLayout) wheelView.getParent();
				if(parent != null) {
					parent.removeView(wheelView);
					parent.removeView(baseView);
				}
				wheelView.setOnTouchListener(null);
				wheelView = null;
				baseView = null;
				buttonBitmap = null;
			}
			
			gestureDetector = null;
			device = null;
			target = null;
			dimmer = null;
			
			saturationButton = null;
			brightnessButton = null;
			colorButton = null;
			
			pendingSteps.clear();

			gestureDetector = null;
						
			volumeAction = null;
			
			wheelThread = null;
			
		} catch (Throwable e) {
			
		}
		
		super.dispose();
		
	}

	public void setImageStyle(int imageStyle) {
		this.imageStyle = imageStyle;
	}

	/**
	 * Sizes and positions a view at the widget's scaled bounds. A size of -1 becomes WRAP_CONTENT,
	 * and a stored WRAP_CONTENT becomes MATCH_PARENT, before scaling. With layoutSuppressed set,
	 * the view sits at the layout origin.
	 */
	@Override
	public void applyLayout(View view) {
		
		
		int width = getWidth();
		int height = getHeight();
		
		if (width == -1) {
			width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else if (width == RelativeLayout.LayoutParams.WRAP_CONTENT) {
			width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		
		if (height == -1) {
			height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else if (height == RelativeLayout.LayoutParams.WRAP_CONTENT) {
			height = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				scaleY(width), 
				scaleX(height));
		
		if(layoutSuppressed) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(
					scaleY(getPosX()), 
					super.scaleX(getPosY()), 
					0, 0); 
		}
		view.setLayoutParams(params);
	}

	/**
	 * Builds the color-wheel variant: base image, knob, and three corner buttons that choose which
	 * component the wheel edits. A tap on the knob toggles the light's power, while a drag updates
	 * the color through setAngle and the worker loop, with one more command at release. It ends by
	 * resolving the target and, when its gateway is known, reading the current state.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void buildControls(final RelativeLayout layerLayout) {
		
		baseView = new ImageView(layerLayout.getContext()) {

			@Override
			protected void onDetachedFromWindow() {
				// Detaching the base view stops the worker loop.
				running = false;
				super.onDetachedFromWindow();
			}
			
			
		};
		if(imageStyle == 2) {
			baseView.setImageResource(R.drawable.magicwheelcolor);
		} else {
			baseView.setImageResource(R.drawable.wheelcolor);
		}
		baseView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layerLayout.addView(baseView);
		applyLayout(baseView);

		Resources res;
		if(imageStyle == 2) {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonglasoff);
		} else {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonoff);
		}
		
		wheelView = new ImageView(layerLayout.getContext());
		baseView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				
			}
		});
		Matrix matrix = new Matrix();   
		matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);

		wheelView.setImageBitmap(scaledBitmap);
		layerLayout.addView(wheelView);
		applyLayout(wheelView);
		wheelView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touching = true;
					// When another wheel already holds the activity lock, this touch returns
					// without reaching the gesture detector.
					if(!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
						return true;
					}
					
					dragging = true;
					resolveTarget();
					
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					
					IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());
					
					try {
					
						// Marks a release whose value has not gone out yet; the tap branch clears
						// it at once.
						sendPending = true;
						
						// No scroll has happened since ACTION_DOWN, so the touch is treated as a
						// tap that toggles power.
						if(dragging) {
							
							sendPending = false;
							
							Device2 target = resolveHueDevice();
							
							if(powerState == PowerState.on) {
								powerState = PowerState.off;
								
								if(imageStyle == 2) {
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
								} else {
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
								}
								
								Matrix matrix = new Matrix();   
								matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
								Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);

								wheelView.setImageBitmap(scaledBitmap);
								
								if(target instanceof HueDevice2) {
									HueActionCommand hueAction = new HueActionCommand(hueDeviceId, "setstate");
									hueAction.setState(PowerState.off);
									hueAction.execute();
								} else if(target instanceof DeviceListener) {
									ColorAction colorAction = new ColorAction(hueDeviceId, "setstate");
									colorAction.setState(PowerState.off);
									colorAction.execute();
								}
							} else {
								
								if(imageStyle == 2) {
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglason);
								} else {
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
								}
								
								Matrix matrix = new Matrix();   
								matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
								Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
					
								wheelView.setImageBitmap(scaledBitmap);
								
								if(target instanceof HueDevice2) {
									HueActionCommand hueAction = new HueActionCommand(hueDeviceId, "setstate");
									hueAction.setState(PowerState.on);
									hueAction.execute();
									powerState = PowerState.on;
								} else if(target instanceof DeviceListener) {
									ColorAction colorAction = new ColorAction(hueDeviceId, "setstate");
									colorAction.setState(PowerState.on);
									colorAction.execute();
									powerState = PowerState.on;
									// Reloads the color 100 ms after the on command has been
									// issued.
									layerLayout.postDelayed(new Runnable() {

										@Override
										public void run() {
											loadColorData();
										}
									}, 100);
								}
								// setPower applies the image and wheel state for the powerState
								// set above.
								setPower(powerState == PowerState.on);
							}
							
							return true;
						}
						
						
						// On a drag release, the final value is sent once more: as a hue or
						// percentage for a HueDevice2, or as a hex color for a DeviceListener
						// target.
						if(powerState == PowerState.on) {
						
							if(target instanceof HueDevice2) {
								
								HueActionCommand hueAction = new HueActionCommand();
								if(colorMode == ColorMode.color) {
									hueAction.setHue((360 - angle) * 65535 / 360);
								} else if(colorMode == ColorMode.brightness) {
									// Percentage over the arc: angle 225 gives 0, angle 0 gives
									// 135*100/270 = 50, and angle 135 gives 100.
									int myBrightness = (angle < 180 ? (angle + 135) : (angle - 225)) * 100 / 270;
									hueAction.setBrightness(myBrightness);
								} else {
									int mySaturation = (angle < 180 ? (angle + 135) : (angle - 225)) * 100 / 270;
									hueAction.setSaturation(mySaturation);
								}
								
								hueAction.setCommand("setstate");
								hueAction.setDevice(target.getGatewayId());
								
								hueAction.execute();
								
								
							} else if(target instanceof DeviceListener) {
								
								ColorAction colorAction = new ColorAction(target.getGatewayId(), "setstate");
								
								colorAction.setColor(toHexColor());
								
								colorAction.setTimeoutMs(200);
								colorAction.execute();
							}
						}
						
						// A drag release also drops queued IR steps and finishes any held action.
						synchronized(pendingSteps) {
							pendingSteps.clear();
						}
						synchronized(VolumeWheel.this) {
							if(volumeAction != null) {
								volumeAction.markFinished();
								volumeAction = null;
								volumeState = VolumeState.idle;

							} 
						}
					} finally {
						touching = false;
					}
				}
				
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		if(gestureListener != null) {
			gestureDetector = new GestureDetector(wheelView.getContext(), gestureListener);
		}
		
		// Starts at angle 0; the worker sends nothing until the angle changes while the wheel is
		// touched.
		setAngle(0);
		
		colorButton = new ImageButton(layerLayout.getContext());
		colorButton.setImageResource(R.drawable.colorbutton);
		colorButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// Each corner button is one seventh of the widget in each direction: colorButton at
		// top-left, brightnessButton at top-right and saturationButton at bottom-right.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				scaleY(getWidth() * 100 / 700), 
				super.scaleX(getHeight() * 100 / 700));
		
		if(layoutSuppressed) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(
					scaleY(getPosX()), 
					scaleX(getPosY()), 
					0, 0);
		}
		
		colorButton.setBackgroundColor(Color.TRANSPARENT);
		colorButton.setPadding(0, 0, 0, 0);
			
		colorButton.setLayoutParams(params);
		layerLayout.addView(colorButton);

		colorButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The mode buttons do nothing while the light is off.
				if(powerState == PowerState.off) {
					return;
				}
				if(imageStyle == 2) {
					baseView.setImageResource(R.drawable.magicwheelcolor);
				} else {
					baseView.setImageResource(R.drawable.wheelcolor);
				}
				colorMode = ColorMode.color;
				
				// Color uses the full circle; the brightness and saturation buttons turn on the
				// bottom dead zone.
				limitedRange = false;
				syncHueColor();
			}
		});
		
		brightnessButton = new ImageButton(layerLayout.getContext());
		brightnessButton.setImageResource(R.drawable.brightnessbutton);
		brightnessButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		params = new RelativeLayout.LayoutParams(
				scaleY(getWidth() * 100 / 700), 
				scaleX(getHeight() * 100 / 700));
		
		if(layoutSuppressed) {
			params.setMargins(
					scaleY(getWidth() + 0 - (getWidth() * 100 / 700)), 
					0, 
					0, 0);
		} else {
			params.setMargins(
					scaleY(getPosX() + getWidth() - (getWidth() * 100 / 700)), 
					super.scaleX(getPosY()), 
					0, 0);
		}
		
		brightnessButton.setBackgroundColor(Color.TRANSPARENT);
		brightnessButton.setPadding(0, 0, 0, 0);
			
		brightnessButton.setLayoutParams(params);
		layerLayout.addView(brightnessButton);

		brightnessButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(powerState == PowerState.off) {
					return;
				}
				if(imageStyle == 2) {
					baseView.setImageResource(R.drawable.magicwheelbrithness);
				} else {
					baseView.setImageResource(R.drawable.wheelbrithness);
				}
				colorMode = ColorMode.brightness;
				
				limitedRange = true;
				syncBrightness();
			}
		});
		
		saturationButton = new ImageButton(layerLayout.getContext());
		saturationButton.setImageResource(R.drawable.saturationbutton);
		saturationButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		params = new RelativeLayout.LayoutParams(
				scaleY(getWidth() * 100 / 700), 
				scaleX(getHeight() * 100 / 700));
		
		if(layoutSuppressed) {
			params.setMargins(
					scaleY(getWidth() + 0 - (getWidth() * 100 / 700)), 
					scaleX(getHeight() + 0 - (getHeight() * 100 / 700)), 
					0, 0);
		} else {
			params.setMargins(
					scaleY(getPosX() + getWidth() - (getWidth() * 100 / 700)), 
					super.scaleX(getPosY()) + scaleX(getHeight() - (getHeight() * 100 / 700)), 
					0, 0);
		}
		
		saturationButton.setBackgroundColor(Color.TRANSPARENT);
		saturationButton.setPadding(0, 0, 0, 0);
			
		saturationButton.setLayoutParams(params);
		layerLayout.addView(saturationButton);

		saturationButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(powerState == PowerState.off) {
					return;
				}
				if(imageStyle == 2) {
					baseView.setImageResource(R.drawable.magicwheelsaturation);
				} else {
					baseView.setImageResource(R.drawable.wheelsaturation);
				}
				colorMode = ColorMode.saturation;
				
				limitedRange = true;
				syncSaturation();
			}
		});
		
		// bootHueWheel needs a resolved gateway; without one, the state is read later, when an
		// 'initialized' event arrives.
		resolveTarget();
		
		if(device != null) {
			bootHueWheel();
		}
	}
	
	/**
	 * Routes incoming events: volume state for the configured player or the working gateway,
	 * 'refresh', '-selected' gateway changes, power and color reports for the color target, and
	 * dimmer state. Color reports are applied with suppressSend set, so they are not sent back.
	 */
	@Override
	public void onEvent(Event event) {
		super.onEvent(event);

		if(new Date().getTime() - lastUpdateMillis < 5000) {
			if(ready) {
			}
		}
		
		if((deviceName != null) && deviceName.equals(event.getSender())) {
			if("state#volume".equals(event.getProperty())) {
				final int volume = ((Integer) event.getValue()).intValue();
				ThreadPool.executeOnUiThread(new TaskBase() {

					@Override
					public void execute() {
						setAngleFromVolume(volume);
					}
				});
			}
		}
		
		BluesoundSystem sys = (BluesoundSystem) ControlRegistry.getInstance().findGateway(systemName);
		if (("WORKINGDEVICE".equals(deviceName))
				&& (sys.getWorkingGateway() != null)
				&& (sys.getWorkingGateway().getGatewayId().equals(event.getSender()))) {
			if("state#volume".equals(event.getProperty())) {
				final int volume = ((Integer) event.getValue()).intValue();
				ThreadPool.executeOnUiThread(new TaskBase() {

					@Override
					public void execute() {
						setAngleFromVolume(volume);
					}
				});
			}
		}

		// A 'refresh' property from any sender triggers refreshFromServer.
		if("refresh".equals(event.getProperty())) {
			refreshFromServer();
		}
		
		if((hueDeviceId != null) && (hueDeviceId.equals(event.getSender()))) {
			

			// For an id ending in '-selected', the part before that 9-character suffix names a
			// HueGateway; its selected device becomes the target, and the wheel restarts in color
			// mode.
			if(hueDeviceId.endsWith("-selected")) {
				
				device = ControlRegistry.getInstance().findGateway(hueDeviceId.substring(0, hueDeviceId.length() - 9));
				
				if((device != null) && (device instanceof HueGateway)) {
					String selectedDeviceId = ((HueGateway)device).getSelectedDeviceId();
					
					if(selectedDeviceId != null) {
						colorMode = ColorMode.color;
						limitedRange = false;
						
						target = (HueDevice2) ControlRegistry.getInstance().findDevice(selectedDeviceId);
						
						if(target != null) {
						
							Log.logDebug("Hue Wheel Device set to: " + target.getGatewayId(), LogCategory.WIDGET);
							bootHueWheel();
						}
					}
				}
			}
		}
		
		String senderId = event.getSender();
		if((senderId != null) && (hueDeviceId != null)) {
			if(target == null) {
				target = resolveHueDevice();
			}
			// An event matches when it is sent under the configured id or under the resolved
			// target's gateway id.
			if((senderId.equals(hueDeviceId)) || ((target != null) && (senderId.equals(target.getGatewayId())))) {
				if((target instanceof HueDevice2)) {
					if("state".equals(event.getProperty())) {
						
						wheelView.post(new ValueRunnable<Event>(event) {

							@Override
							public void run() {
								
								resolveTarget();
								
								if("on".equals(getValue().getValue())) {
									setPower(true);
								} else if("off".equals(getValue().getValue())) {
									setPower(false);
								}

								if(powerState == PowerState.on) {
									if(device instanceof HueGateway) {
										if(colorMode == ColorMode.color) {
											syncHueColor();
										} else if(colorMode == ColorMode.brightness) {
											syncBrightness();
										} else if(colorMode == ColorMode.saturation) {
											syncSaturation();
										}
									} else if(target instanceof DeviceListener) {
										loadColorData();
									}
								}
								
							}
						});
					}
					// Color reports are ignored while the user is touching, so they do not fight
					// the drag.
					if(("color".equals(event.getProperty()) && (!touching))) {
						
						try {
						
							String colorValue = (String) event.getValue();
							
							if(StringUtils.isColor(colorValue)) {
							
								int color = Color.parseColor(colorValue);
								
								float[] hsvVal = new float[3];
								Color.colorToHSV(color, hsvVal);
	
								// E.g. '#FF0000' gives HSV 0, 1, 1 and so hue 0, saturation 254
								// and brightness 254; the hue in degrees is truncated to an int
								// before scaling.
								this.hue = ((int)hsvVal[0]) * 65535 / 360;
								this.saturation = (int)(((float)hsvVal[1]) * 254.0f);
								this.brightness = (int)(((float)hsvVal[2]) * 254.0f);
	
								ThreadPool.executeOnUiThread(new TaskBase() {
									@Override
									public void execute() {
										suppressSend = true;
										try {
											if(colorMode == ColorMode.color) {
												setAngleFromHue(hue);
											} else if(colorMode == ColorMode.brightness) {
												setAngleFromBrightness(brightness);
											} else if(colorMode == ColorMode.saturation) {
												setAngleFromSaturation(saturation);
											}
										} finally {
											suppressSend = false;
										}
									}
								});
							}
						} catch(Exception ex) {
							Log.logErrorWithCause("Error while setting color " + event.getValue(), LogCategory.UI, ex);
						}
					}
				}
				if (target instanceof DeviceListener) {
					if ("state".equals(event.getProperty())) {
						wheelView.post(new ValueRunnable<Event>(event) {
							@Override
							public void run() {
								resolveTarget();
								
								if("on".equals(getValue().getValue())) {
									setPower(true);
								} else if("off".equals(getValue().getValue())) {
									setPower(false);
								}

								// For a DeviceListener target, the re-read for the current mode
								// runs only when the device field is a MyStromBulb.
								if((powerState == PowerState.on) && (device instanceof MyStromBulb)) {
									if(colorMode == ColorMode.color) {
										syncHueColor();
									} else if(colorMode == ColorMode.brightness) {
										syncBrightness();
									} else if(colorMode == ColorMode.saturation) {
										syncSaturation();
									}
								}
							}
						});
					}
					if (("color".equals(event.getProperty()))
							&& (!touching)) {

						try {

							String colorValue = (String) event.getValue();

							if (StringUtils.isColor(colorValue)) {

								int color = Color.parseColor(colorValue);

								float[] hsvVal = new float[3];
								Color.colorToHSV(color, hsvVal);

								hue = ((int) hsvVal[0]) * 65535 / 360;
								saturation = (int) (((float) hsvVal[1]) * 254.0f);
								brightness = (int) (((float) hsvVal[2]) * 254.0f);

								ThreadPool.executeOnUiThread(new TaskBase() {
									@Override
									public void execute() {
										suppressSend = true;
										try {
											if (colorMode == ColorMode.color) {
												setAngleFromHue(hue);
											} else if (colorMode == ColorMode.brightness) {
												setAngleFromBrightness(brightness);
											} else if (colorMode == ColorMode.saturation) {
												setAngleFromSaturation(saturation);
											}
										} finally {
											suppressSend = false;
										}
									}
								});
							}
						} catch (Exception ex) {
							Log.logErrorWithCause("Error while setting color " + event.getValue(), LogCategory.UI, ex);
						}
					}
				}
			

				// An 'initialized' value of true re-resolves the target and re-reads its state.
				if("initialized".equals(event.getProperty()) && Boolean.TRUE.equals(event.getValue())) {
					resolveTarget();
					bootHueWheel();
				}
				
			}
			
		}		

		// Dimmer and value-range wheels pass every event to the dimmer's setState; a reported
		// integer level moves the wheel and marks it ready and on.
		if((dimDeviceId != null) || (valueFrom != null)) {
			
			if(dimmer == null) {
				dimmer = getDimmer();
			}
			
			if(dimmer != null) {
				dimmer.setState(event, new Receiver() {
					@Override
					public void receive(final Object value) {
						if (value instanceof Integer) {
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									setAngleFromVolume(((Integer) value).intValue());
									ready = true;
									setPower(true);
								}
							});
						}
					}
				});
			}
			
			if(target instanceof OpenHabDevice) {
				if(target.getGatewayId().equals(event.getSender())) {
					if("initialized".equals(event.getProperty())) {
						refreshFromServer();
					}
				}
			}
			// 'Refresh-30' events retry the refresh only until a first value has been read.
			if(!ready) {
				if("Refresh-30".equals(event.getProperty())) {
					refreshFromServer();					
				}
			}
		}
	}

	/**
	 * Only the strings 'true' and 'false' change enabled or visible, and only when they differ
	 * from the current state, so a repeated value causes no UI work.
	 */
	@Override
	protected void applyAttribute(Attribute attribute) {
		super.applyAttribute(attribute);
		
		if("enabled".equals(attribute.getId())) {
			if("true".equals(attribute.getValue()) && (!isEnabled())) {
				setEnabled(true);
			} else if("false".equals(attribute.getValue()) && (isEnabled())) {
				setEnabled(false);
			}
		}
		if("visible".equals(attribute.getId())) {
			if("true".equals(attribute.getValue()) && (!isVisible())) {
				setVisible(true);
			} else if("false".equals(attribute.getValue()) && (isVisible())) {
				setVisible(false);
			}
		}
	}

	/**
	 * Copies the configuration fields from another VolumeWheel; runtime state such as angle, power
	 * and views keeps the constructor defaults.
	 */
	@Override
	public void copyFrom(AbstractWidget from) {
		super.copyFrom(from);
		
		if(from instanceof VolumeWheel) {
			VolumeWheel evf = (VolumeWheel) from;
			
			deviceName = evf.deviceName;
			wheelFactor = evf.wheelFactor;
			dimDeviceId = evf.dimDeviceId;
			hueDeviceId = evf.hueDeviceId;
			imageStyle = evf.imageStyle;
			valueFrom = evf.valueFrom;
			valueTo = evf.valueTo;
		}
		
	}

	/**
	 * Starts the worker thread, then builds the views for the configured mode, re-applies a
	 * disabled state, and fires the start event unless progress was cancelled. The worker must
	 * exist first, because setAngle in simple mode interrupts it.
	 */
	@Override
	public void attach(DisplayScaler scaler, ProgressTask progress, RelativeLayout layerLayout) {
		super.attach(scaler, progress, layerLayout);		
		
		wheelThread = ThreadPool.createDedicatedThread("Wheel Widget Processing Thread"); 
		wheelThread.runTask(new Runnable() {

			@Override
			public void run() {
				
				// With layoutSuppressed set, the worker ends at once and sends nothing.
				if(layoutSuppressed) return;
				
				// Runs until running is cleared by dispose, by stopRunning or by detaching the
				// base view; each pass handles one of three modes.
				while(running) {
					if(hueDeviceId != null) {
					
						// This local target hides the field and is resolved afresh on each pass;
						// the DeviceListener branch below tests the field instead.
						Device2 target = resolveHueDevice();
						
						if(target instanceof HueDevice2) {
							// Sends only when the angle changed since the last send, the light is
							// on and the user is touching; sentAngle is updated only after a send.
							if(sentAngle != angle) {
								dragging = false;
								
								HueActionCommand hueAction = new HueActionCommand(hueDeviceId, "setstate");
								
								hueAction.markExecuted();
								
								if(colorMode == ColorMode.color) {
									hueAction.setHue((360 - angle) * 65535 / 360);
								} else if(colorMode == ColorMode.brightness) {
									// HueActionCommand takes brightness and saturation as 0–100
									// percent of the arc.
									int myBrightness = (angle < 180 ? (angle + 135) : (angle - 225)) * 100 / 270;
									hueAction.setBrightness(myBrightness);
								} else {
									int mySaturation = (angle < 180 ? (angle + 135) : (angle - 225)) * 100 / 270;
									hueAction.setSaturation(mySaturation);
								}
								
								// Clears a pending interrupt so that it cannot cut short the sleep
								// below.
								Thread.interrupted();
								
								if((PowerState.on.equals(powerState)) && (sentAngle != angle) && (touching)) {
									sendPending = false;
									hueAction.execute();
									sentAngle = angle;
								}
							}
						} else if(VolumeWheel.this.target instanceof DeviceListener) {
							
							if((sentAngle != angle) && (target != null)) {
								
								dragging = false;

								ColorAction colorAction = new ColorAction(VolumeWheel.this.target.getGatewayId(), "setstate");
								
								colorAction.setTimeoutMs(200);

								if(colorMode == ColorMode.color) {
									hue = (360 - angle) * 65535 / 360;
								} else if(colorMode == ColorMode.brightness) {
									// Here brightness and saturation take the raw 0–270 arc
									// offset, which toHexColor then divides by 254.
									brightness = (angle < 180 ? (angle + 135) : (angle - 225));
								} else {
									saturation = (angle < 180 ? (angle + 135) : (angle - 225));
								}
								
								colorAction.setColor(toHexColor());
								
								Thread.interrupted();
								
								if((PowerState.on.equals(powerState)) && (sentAngle != angle) && (touching)) {
									sendPending = false;
									colorAction.markExecuted();
									colorAction.execute();
									sentAngle = angle;
								}
							}
							
						}
						
						// Polls every 200 ms, or every 1100 ms for a HueGroup target.
						int sleep = 200;
						
						if(VolumeWheel.this.target instanceof HueGroup) {
							sleep = 1100;
						}
						
						try {
							Thread.sleep(sleep);
						} catch (Exception e) {
						}					
						Thread.interrupted();
					} else if((dimDeviceId != null) || (valueFrom != null)) {

						// Sends the current percentage on each pass; sendLevel drops it unless the
						// user is touching and the level has changed.
						if(isEnabled()) {		
							int percent = (angle < 180 ? (angle + 135) : (angle - 225)) * 100 / 270;
							sendLevel(percent, true);
						}
						int sleep = 250;

						if(target instanceof HueGroup) {
							sleep = 1100;
						}

						long startTime = new Date().getTime();
						// Waits in tenths of the interval and resumes after each interrupt, so an
						// interrupt never shortens the 250 ms pause.
						while ((startTime + sleep - new Date().getTime()) > 0) {
							try {
								Thread.sleep(sleep / 10);
							} catch (Exception e) {
							}					
							Thread.interrupted();
						}
					} else {
						
						int steps = 0;
						
						// Takes one queued step count per pass; its sign picks up or down.
						synchronized (pendingSteps) {
							if(pendingSteps.size() > 0) {
								steps = pendingSteps.get(0);
								pendingSteps.remove(0);
							}
						}
						
						if(steps > 0) {
							startVolumeUp(steps);
						} else if(steps < 0) {
							startVolumeDown(steps);
						}
						
						try {
							
							// Sleeps up to 5000 ms between queue checks; setAngle interrupts the
							// sleep when it queues a step.
							Thread.sleep(5000);
							
						} catch (InterruptedException e) {
						}
					}
				}
			}
		});
		
		// BluesoundSystem, dimmer and complete value-range wheels use the fixed-base layout; a
		// color device id gets the color controls; anything else gets the simple IR wheel.
		if((systemName != null) || (dimDeviceId != null)) {
			buildHueWheel(layerLayout);
		} else if (hueDeviceId != null) {
			buildControls(layerLayout);
		} else {
			if((valueFrom == null) || (valueTo == null)) {
				buildSimpleWheel(layerLayout);
			} else {
				buildHueWheel(layerLayout);
			}
		}
		// Re-applying the disabled state sets the off image and parks the knob, now that the views
		// exist.
		if(!isEnabled()) {
			setEnabled(false);
		}
		if(!progress.isCancelled()) {
			fireStart();
		}
		
	}
	
	public void setValueFrom(Integer valueFrom) {
		this.valueFrom = valueFrom;
	}
	
	/**
	 * Delegates to the parent's scaleY, so both axes of this widget scale by the same factor.
	 */
	@Override
	public int scaleX(int x) {
		return super.scaleY(x);
	}

	/**
	 * Builds the plain IR wheel, which is ready at once. Pressing highlights the base image;
	 * releasing restores it, drops queued steps and finishes any held IR action. Rotation goes
	 * through the shared gesture listener and setAngle, which queue steps for the worker.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void buildSimpleWheel(RelativeLayout layerLayout) {
		
		
		baseView = new ImageView(layerLayout.getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				running = false;
				super.onDetachedFromWindow();
			}
		};
		if(imageStyle == 2) {
			baseView.setImageResource(R.drawable.magicwheelbase);
		} else {
			baseView.setImageResource(R.drawable.wheelbase);
		}
		baseView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layerLayout.addView(baseView);
		applyLayout(baseView);

		Resources res;
		if(imageStyle == 2) {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonglason);
		} else {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbutton);
		}
		
		wheelView = new ImageView(layerLayout.getContext());
		baseView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				
			}
		});
		Matrix matrix = new Matrix();   
		matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);

		wheelView.setImageBitmap(scaledBitmap);
		layerLayout.addView(wheelView);
		applyLayout(wheelView);
		ready = true;
		wheelView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {

					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						
						
						if(!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
							return true;
						}
						
						if(imageStyle == 2) {
							baseView.setImageResource(R.drawable.magicwheelbasegreen);
						} else {
							baseView.setImageResource(R.drawable.wheelbaseblue);
						}
						
					} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
						
						IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());
						
						if(imageStyle == 2) {
							baseView.setImageResource(R.drawable.magicwheelbase);
						} else {
							baseView.setImageResource(R.drawable.wheelbase);
						}
						
						synchronized(pendingSteps) {
							pendingSteps.clear();
						}
						synchronized(VolumeWheel.this) {
							if(volumeAction != null) {
								volumeAction.markFinished();
								volumeAction = null;
								volumeState = VolumeState.idle;
							} 
						}
					}
				} catch(Exception ex) {
					Log.logErrorWithCause("Error while handle VolumeWheel Touch Event", LogCategory.UI, ex);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		if(gestureListener != null) {
			gestureDetector = new GestureDetector(wheelView.getContext(), gestureListener);
		}
		
		// 270 equals the initial lastUnwrappedAngle, so this first call queues no step.
		setAngle(270);
	}

	public void setValueTo(Integer valueTo) {
		this.valueTo = valueTo;
	}
	
	/**
	 * Replaces whichever of deviceName or systemName is currently set, checking deviceName first;
	 * when both are empty, the text is dropped.
	 */
	@Override
	public void setValue(String text) {
		if(!StringUtils.isEmpty(deviceName)) {
			deviceName = text;
		} else if(!StringUtils.isEmpty(systemName)) {
			systemName = text;
		}
	}
	

	@Override
	public int scaleY(int y) {
		return super.scaleY(y);
	}

	/**
	 * Returns the color device id, else the dimmer id, else null.
	 */
	@Override
	public String getText() {
		if(!StringUtils.isEmpty(hueDeviceId)) {
			return hueDeviceId;
		} else if(!StringUtils.isEmpty(dimDeviceId)) {
			return dimDeviceId;
		} else {
			return null;
		}
	}

	/**
	 * Appends each configured target as a child element. wheelfactor is written only when there is
	 * no dimdevice and it is non-zero; image is always written.
	 */
	@Override
	public String toXml(String indent) {

		String sBuf = super.toXml(indent);
		
		if((systemName != null) && (systemName.length() > 0)) {
			sBuf += indent + "<system>" + systemName + "</system>\n\r";
		}
		
		if((deviceName != null) && (deviceName.length() > 0)) {
			sBuf += indent + "<device>" + deviceName + "</device>\n\r";
		}
		
		if((hueDeviceId != null) && (hueDeviceId.length() > 0)) {
			sBuf += indent + "<huedevice>" + hueDeviceId + "</huedevice>\n\r";
		}
		
		if((dimDeviceId != null) && (dimDeviceId.length() > 0)) {
			sBuf += indent + "<dimdevice>" + dimDeviceId + "</dimdevice>\n\r";
		} else if(wheelFactor != 0) {
			sBuf += indent + "<wheelfactor>" + wheelFactor + "</wheelfactor>\n\r";
		}
		
		if(valueFrom != null) {
			sBuf += indent + "<valuefrom>" + valueFrom + "</valuefrom>\n\r";
		}

		if(valueTo != null) {
			sBuf += indent + "<valueto>" + valueTo + "</valueto>\n\r";
		}
		
		sBuf += indent + "<image>" + imageStyle + "</image>\n\r";
		
		return sBuf;
	}

	/**
	 * Builds the fixed-base wheel used for BluesoundSystem volume, dimmers and value ranges,
	 * limited to the 270° arc. Touches are ignored until the wheel is ready and while it is
	 * disabled. A tap toggles an active dimmer's local power; a drag is sent continuously by
	 * setAngle or the worker, and a final level goes out at release. The current level is fetched
	 * in a pool task.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void buildHueWheel(RelativeLayout layerLayout) {
		
		target = resolveHueDevice();
		
		baseView = new ImageView(layerLayout.getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				running = false;
				super.onDetachedFromWindow();
			}
		};
		if(imageStyle == 2) {
			baseView.setImageResource(R.drawable.magicwheelbasefix);
		} else {
			baseView.setImageResource(R.drawable.wheelbasefix);
		}
		baseView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layerLayout.addView(baseView);
		applyLayout(baseView);

		Resources res;
		if(imageStyle == 2) {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonglasoff);
		} else {
			res = IRControlApplication.getInstance().getResources();
			buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.wheelbuttonoff);
		}
		
		wheelView = new ImageView(layerLayout.getContext());
		
		Matrix matrix = new Matrix();   
		matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);

		wheelView.setImageBitmap(scaledBitmap);
		layerLayout.addView(wheelView);
		applyLayout(wheelView);
		wheelView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(!ready) {
					return true;
				}
				
				if(!isEnabled()) {
					return true;
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Set before the lock check, so touching is true even when another wheel holds
					// the lock.
					touching = true;
					
					if(!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
						return true;
					}
					
					dragging = true;
					touching = true;
					
					// The pressed highlight is shown unless an active dimmer is switched off.
					if(!isDimmerActive() || (dimmerOn)) {
						if(imageStyle == 2) {
							baseView.setImageResource(R.drawable.magicwheelbasefixgreen);
						} else {
							baseView.setImageResource(R.drawable.wheelbasefixblue);
						}
					}
					
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					
					try {
					
						// A tap on an active dimmer flips dimmerOn and the dimmer's power, and
						// swaps the knob image to match.
						if(dragging) {
							if(isDimmerActive()) {
								
								sendPending = false;
								
								
								if(!dimmerOn) {
									setDimmerPower(true);
									dimmerOn = true;
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
								} else {
									dimmerOn = false;
									if(imageStyle == 2) {
										baseView.setImageResource(R.drawable.magicwheelbasefix);
									} else {
										baseView.setImageResource(R.drawable.wheelbasefix);
									}
									buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
									setDimmerPower(false);
								}
									
								Matrix matrix = new Matrix();   
								matrix.postScale((float)scaleY(getWidth()) / (float)buttonBitmap.getWidth(), (float)scaleX(getHeight()) / (float)buttonBitmap.getHeight());
								Bitmap newBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
					
								wheelView.setImageBitmap(newBitmap);
								
							}
						}
						
						// While the dimmer is off, the wheel is parked at 0% and the activity lock
						// is released without sending a level.
						if(isDimmerActive() && !dimmerOn) {
							setAngleFromPercent(0);
							IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());
							
							return true;
						}
						
						IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());
						
						if(imageStyle == 2) {
							baseView.setImageResource(R.drawable.magicwheelbasefix);
						} else {
							baseView.setImageResource(R.drawable.wheelbasefix);
						}
						// Sent before the finally block clears touching, because sendLevel
						// requires it; pstate false makes the dimmer receive the level through
						// setPollInterval.
						sendLevel(getCurrentPercent(), false);
						
					} finally {
						touching = false;
					}
				}
				
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		if(gestureListener != null) {
			gestureDetector = new GestureDetector(wheelView.getContext(), gestureListener);
		}
		// Keeps the knob out of the bottom gap, so sent levels stay within 0–100%.
		limitedRange = true;
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				refreshFromServer();
			}
			
		}, "Wheel Widget Bluesound Set");
	}

	/**
	 * Applies the visibility to both images on the UI thread; false uses INVISIBLE, so the space
	 * stays reserved.
	 */
	@Override
	public void setVisible(final boolean value) {
		super.setVisible(value);
		
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
				int visibility = View.VISIBLE;
				if(value) {
					visibility = View.VISIBLE;
					baseView.setVisibility(visibility);
					wheelView.setVisibility(visibility);
				} else {
					visibility = View.INVISIBLE;
					baseView.setVisibility(visibility);
					wheelView.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * Fires onstatechange only for a non-null value that differs from the previous state.
	 */
	@Override
	public void setState(String value) {
		String oldState = getState();
		super.setState(value);
		if((value != null) && (!value.equals(oldState))) {
			fireEvent("onstatechange");
		}
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public String getName() {
		return "Volume Wheel";
	}


	
	/**
	 * On the UI thread, enabling powers the knob on and refreshes the level. Disabling powers it
	 * off and parks it at 0%, or at 50% when either bound is unset or valueFrom and valueTo have
	 * equal magnitude, e.g. -100 to 100, whose midpoint maps to zero.
	 */
	@Override
	public void setEnabled(final boolean value) {
		super.setEnabled(value);
		
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
				if(value) {
					setPower(true);
					refreshFromServer();
				} else {
					setPower(false);
					if((valueFrom != null) && (valueTo != null) && (Math.abs(valueFrom.intValue()) != Math.abs(valueTo.intValue()))) {
						setAngleFromPercent(0);
					} else {
						setAngleFromPercent(50);
					}
				}
			}
		});
	}
	
	/**
	 * Replaces whichever of hueDeviceId or dimDeviceId is set, in that order; nothing changes when
	 * both are empty.
	 */
	@Override
	public void setText(String value) {
		if(!StringUtils.isEmpty(hueDeviceId)) {
			hueDeviceId = value;
		} else if(!StringUtils.isEmpty(dimDeviceId)) {
			dimDeviceId = value;
		}
	}

	/**
	 * Returns the first configured id in the order device, system, dimmer, color device; failing
	 * those, the device of a leading DeviceCommand action, or else an empty string.
	 */
	@Override
	public String getTag() {
		if(deviceName != null) {
			return deviceName;
		} else if(systemName != null) {
			return systemName;
		} else if(dimDeviceId != null) {
			return dimDeviceId;
		} else if(hueDeviceId != null) {
			return hueDeviceId;
		} else {
			
			Action[] actions = getActions();
			if((actions!=null)&&(actions.length > 0)&&(actions[0] instanceof DeviceCommand)) {
				return ((DeviceCommand)actions[0]).getDevice();
			} else {
				return "";
			}
		}
	}

	/**
	 * Re-applies size and images after a property change, resets the knob to 270, and repositions
	 * the corner buttons of a color wheel.
	 */
	@Override
	public void refresh() {
		
		applyLayout(baseView);
		wheelView.getLayoutParams().height = getHeight();
		wheelView.getLayoutParams().width = getWidth();

		if(StringUtils.isEmpty(systemName) && StringUtils.isEmpty(dimDeviceId)) {
			if(!StringUtils.isEmpty(hueDeviceId)) {
				if(imageStyle == 2) {
					baseView.setImageResource(R.drawable.magicwheelcolor);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
				} else {
					baseView.setImageResource(R.drawable.wheelcolor);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
				}
			} else if(imageStyle == 2) {
				baseView.setImageResource(R.drawable.magicwheelbase);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
			} else {
				baseView.setImageResource(R.drawable.wheelbase);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
			}
		} else {
			if(imageStyle == 2) {
				baseView.setImageResource(R.drawable.magicwheelbasefix);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
			} else {
				baseView.setImageResource(R.drawable.wheelbasefix);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
			}
		}
		
		Matrix matrix = new Matrix();   
		matrix.postScale((float)getWidth() / (float)buttonBitmap.getWidth(), (float)getHeight() / (float)buttonBitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);

		wheelView.setImageBitmap(scaledBitmap);
		
		setAngle(270);
		
		if((hueDeviceId != null) && (colorButton != null)) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorButton.getLayoutParams();
			params.width = scaleY(getWidth() * 100 / 700);
			params.height = scaleX(getHeight() * 100 / 700);
			if(layoutSuppressed) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(
						scaleY(getPosX()), 
						super.scaleX(getPosY()), 
						0, 0);
			}
			colorButton.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) brightnessButton.getLayoutParams();
			params.width = scaleY(getWidth() * 100 / 700);
			params.height = scaleX(getHeight() * 100 / 700);
			if(layoutSuppressed) {
				params.setMargins(
						scaleY(getWidth() + 0 - (getWidth() * 100 / 700)), 
						0, 
						0, 0);
			} else {
				params.setMargins(
						scaleY(getPosX() + getWidth() - (getWidth() * 100 / 700)), 
						super.scaleX(getPosY()), 
						0, 0);
			}
			brightnessButton.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) saturationButton.getLayoutParams();
			params.width = scaleY(getWidth() * 100 / 700);
			params.height = scaleX(getHeight() * 100 / 700);
			if(layoutSuppressed) {
				params.setMargins(
						scaleY(getWidth() + 0 - (getWidth() * 100 / 700)), 
						scaleX(getHeight() + 0 - (getHeight() * 100 / 700)), 
						0, 0);
			} else {
				params.setMargins(
						scaleY(getPosX() + getWidth() - (getWidth() * 100 / 700)), 
						super.scaleX(getPosY()) + scaleX(getHeight() - (getHeight() * 100 / 700)), 
						0, 0);
			}
			saturationButton.setLayoutParams(params);
		}
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	public void setHueDeviceId(String hueDeviceId) {
		this.hueDeviceId = hueDeviceId;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	
	public void setDimDeviceId(String dimDeviceId) {
		this.dimDeviceId = dimDeviceId;
	}

	@Override
	public String[] getAttributeNames() {
		// Names of the action and event slots this widget offers; 'up', 'down', 'value', 'state'
		// and 'onstatechange' are used by name in this class.
		String[] result = new String[] {"up", "down", "onstart", "state", "onstatechange", "value"};
		return result;
	}
	
	@Override
	public WidgetProperty[] getAttributeSpecs() {
		// Adds boolean enabled and visible properties, which applyAttribute handles.
		ArrayList<WidgetProperty> attributes = new ArrayList<WidgetProperty>();
		attributes.addAll(Arrays.asList(super.getAttributeSpecs()));
		attributes.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		attributes.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		return attributes.toArray(new WidgetProperty[attributes.size()]);
	}

	public void stopRunning() {
		// Ends the worker loop at its next check.
		running = false;
	}
	
	@Override
	public String getValue() {
		// Returns deviceName unless it is empty or 'WORKINGDEVICE', else systemName, else null.
		if(!StringUtils.isEmpty(deviceName)) {
			if(!"WORKINGDEVICE".equals(deviceName)) {
				return deviceName;
			}
		} 
		if(!StringUtils.isEmpty(systemName)) {
			return systemName;
		} 
		return null;
	}

	public int getImageStyle() {
		return imageStyle;
	}

	public String getHueDeviceId() {
		return hueDeviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getDimDeviceId() {
		return dimDeviceId;
	}

	public Integer getValueFrom() {
		return valueFrom;
	}

	public Integer getValueTo() {
		return valueTo;
	}

	public VolumeWheel duplicate() {
		// Built through the default constructor and copyFrom, so the copy starts with running
		// false and no gesture listener.
		VolumeWheel result = new VolumeWheel();
		result.copyFrom(this);
		return result;
	}
	
	public Device2 resolveHueDevice() {
		// Looks up the color target by id. For an id ending in '-selected', it also stores the
		// named gateway in device and returns that HueGateway's selected device, or null when none
		// is selected. Other ids are looked up directly, and an empty id gives null.
		Device2 hueDevice = null;
		if((hueDeviceId != null) && (hueDeviceId.length() > 0)) {
			if(hueDeviceId.endsWith("-selected")) {
				device = ControlRegistry.getInstance().findGateway(hueDeviceId.substring(0, hueDeviceId.length() - 9));
				if((device != null) && (device instanceof HueGateway)) {
					String selectedDeviceId = ((HueGateway)device).getSelectedDeviceId();
					if(selectedDeviceId != null) {
						return ControlRegistry.getInstance().findDevice(selectedDeviceId);
					}
				}
			} else {
				hueDevice = ControlRegistry.getInstance().findDevice(hueDeviceId);
			}
		}
		return hueDevice;
	}
	
	/**
	 * DeviceSettings built on the widget's own 'value' and 'state' actions, mapping the wheel's
	 * 0–100% onto valueFrom–valueTo and back.
	 */
	private class DimmerAdapter implements DeviceSettings {
		
		@Override
		public synchronized void setTimeout(int percent) {
		
			// E.g. valueFrom -50, valueTo 50 and 25% give 25*100/100 - 50 = -25.
			int value = (percent * (valueTo.intValue() - valueFrom.intValue()) / 100) + valueFrom.intValue();
			
			for(Action action : findActions("value", true)) {
				

				Action copy = action.copy();
				
				// An action runs only when its widget state fits: '-' actions for negative values,
				// '+' actions for zero or above, and, when the widget has a state, only actions
				// tagged with that state.
				if((!"-".equals(action.getWidgetState()) || (value < 0)) && (!"+".equals(action.getWidgetState()) || (value >= 0)) && (StringUtils.isEmpty(VolumeWheel.this.getState()) || VolumeWheel.this.getState().equals(action.getWidgetState()))) {
					
					copy.setContext(Integer.toString(value));
					
					if(copy instanceof GenericDeviceAction) {
						final GenericDeviceAction gdaction = ((GenericDeviceAction)action);
						// The command is run again as a GenericAction. Its numeric reply is fired
						// as an event for each 'state' action's device, under commandId#handlerId
						// of that command's single response handler.
						GenericAction action1 = new GenericAction(gdaction.getDevice(), gdaction.getCommand(), new Receiver() {

							@Override
							public void receive(Object event) {
								
								if(!(event instanceof String) || (!StringUtils.isFloat((String)event))) return;
								
								Action[] actions = findActions("state", true);
								
								for(Action action: actions) {
									
									GenericDeviceAction gdAction = (GenericDeviceAction) action;
									String device = gdAction.getDevice();
									String command = gdAction.getCommand();
									
									Device2 dev = ControlRegistry.getInstance().findDevice(device);
									if(dev == null) continue;
									Command cmd = dev.getCommand(command);
									
									if(cmd instanceof SequenceProvider) {
										ResponseHandler[] handlers = ((SequenceProvider)cmd).getSequences();
										if(handlers.length != 1) continue;
										EventDispatcher.fire(new Event(dev.getGatewayId(), cmd.getCommandId() + "#" + handlers[0].getHandlerId(), event));
									}
								}
								
							}
							
						});
						action1.setContext(Integer.toString(value));
						action1.execute();
					} else {
						copy.execute();
					}
				}

				
			}
			
		}

		/**
		 * Ignores events; this adapter gets its values through setResponse.
		 */
		@Override
		public void setState(Event event, Receiver responseReceiver) {
		}

		@Override
		public void setEnabled(boolean enabled) {
		}

		/**
		 * Runs every 'state' GenericDeviceAction and converts a numeric reply back to a
		 * percentage, e.g. range 0–200 and reply 50 give 25; with a null receiver the query still
		 * runs but the result is discarded.
		 */
		@Override
		public void setResponse(final Receiver receiver) {
			
			Action[] actions = getActionsNamed("state");

			for(Action action: actions) {
				if(action instanceof GenericDeviceAction) {
					final GenericDeviceAction gdAction = (GenericDeviceAction) action;
					GenericAction action1 = new GenericAction(gdAction.getDevice(), gdAction.getCommand(), new Receiver() {

						@Override
						public void receive(Object event) {
							
							if((event instanceof String) && (StringUtils.isFloat((String) event))) {
								String stateValue = (String)event;
								
								int percent = (int)(((Float.parseFloat(stateValue) - valueFrom.intValue()) * 100f) / ((float)(valueTo.intValue() - valueFrom.intValue())));
								
								if(receiver != null) {
									receiver.receive(percent);
								}
							}
							
						}
					});
					action1.execute();
				}
			}
		}

		@Override
		public void setPollInterval(int intervalMillis) {
			// At release, the final value is sent and the state is then queried again with no
			// receiver.
			setTimeout(intervalMillis);
			
			setResponse(null);
		}

		@Override
		public boolean isReady() {
			// Always false, so isDimmerActive is false for this adapter, and the tap-to-toggle
			// dimmer handling in buildHueWheel never applies to value ranges.
			return false;
		}
	}
}
