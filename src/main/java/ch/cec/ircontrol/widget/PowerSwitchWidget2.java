/*
 * Shows an on/off power switch as an ImageButton on a page layout and as an image in a home-screen
 * RemoteViews. Its configuration comes from an XML node: a button-style flag and three optional
 * bitmap paths. The single action with trigger "State" picks the device protocol. refreshAction
 * wraps that action in a protocol-specific query whose reply comes back through receive. receive
 * turns string, JSON, light-state and color replies into applyPower, which updates powerOn and the
 * image on the main thread and fires power events. onEvent reacts to device events by updating the
 * image or starting a new query, and clicks toggle powerOn and fire the "On" or "Off" actions.
 * state2 moves from startup to unknown to on/off, and it decides whether a repeated reply is
 * applied and whether reset queries or toggles.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.R;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.MyStromExecuteAction;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.hue.GetLightStateRequest;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.hue.PlugStateAction;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabAction;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueRunnable;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class PowerSwitchWidget2 extends AbstractWidget implements EventListener, Receiver, PopupHost {

	/**
	 * startup is the state from construction until onStart. unknown is set by onStart or by a Hue
	 * value that is neither "on" nor "off". on and off are set only by updateImage.
	 */
	private enum WidgetState {
		startup, unknown, on, off
	};

	/**
	 * Set only when the "type" attribute equals "button". It controls whether toXml writes the
	 * type and bitmap elements.
	 */
	private boolean buttonStyle;
	/**
	 * Paths are resolved through PageController.resolveFile when used. A null or empty path falls
	 * back to the built-in green, red or gray drawable.
	 */
	private String bitmapOn = null;
	private String bitmapOff = null;
	private String bitmapOut = null;
	/**
	 * Created in attach and cleared in dispose, so it is null before attach and after dispose.
	 * Every UI access below checks it first.
	 */
	private ImageButton button;
	/**
	 * Last power state, either reported by the device or requested by a click. It is compared
	 * against new replies in applyPower.
	 */
	private boolean powerOn = false;
	private WidgetState state2 = WidgetState.startup;

	public PowerSwitchWidget2() {
		super();
	}

	public PowerSwitchWidget2(AbstractWidget parent, Node node) {
		super(parent, node);
		if (XmlUtils.hasAttribute(node, "type", String.class)) {
			String type = XmlUtils.getString(node, "type");
			if ("button".equals(type)) {
				buttonStyle = true;
			}
		}

		// load bitmaps
		if (XmlUtils.hasAttribute(node, "bitmapon", String.class)) {
			bitmapOn = XmlUtils.getString(node, "bitmapon");
		}
		if (XmlUtils.hasAttribute(node, "bitmapoff", String.class)) {
			bitmapOff = XmlUtils.getString(node, "bitmapoff");
		}
		if (XmlUtils.hasAttribute(node, "bitmapout", String.class)) {
			bitmapOut = XmlUtils.getString(node, "bitmapout");
		}
		// The returned shared instance is discarded; only the call itself is made here.
		MulticastDns.getInstance();
	}

	/**
	 * Reads one JSON object and returns its boolean "relay" member, or false if that member is
	 * absent. "power" is consumed as a string and ignored, and other keys are skipped. For example
	 * {"power":"0","relay":true} gives true. The reader is closed before returning. receive
	 * catches any parse exception.
	 */
	public static boolean parseRelayState(JsonReader reader) throws IOException {

		reader.beginObject();
		boolean res = false;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("power")) {
				reader.nextString();

			} else if (name.equals("relay")) {
				res = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();

		return res;
	}

	/**
	 * Skips the work when the value is unchanged and state2 is already on or off, so repeated poll
	 * replies do not refire events. For example, with powerOn true and state2 on, a reply of true
	 * does nothing, while false posts the update.
	 */
	private void applyPower(final boolean on) {
		if (powerOn != on || state2 == WidgetState.startup || state2 == WidgetState.unknown) {
			// View changes and event firing are posted to the main looper because replies can
			// arrive on other threads.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (button != null) {
						// attach creates the button disabled; the first applied reply is what
						// enables it.
						button.setEnabled(true);
					}
					powerOn = on;
					updateImage(powerOn);

					Event e = null;
					if (powerOn) {
						// The widget's own power event fires first and unconditionally. The device
						// event below fires only for exactly one State action of Hue, MyStrom or
						// Value type; otherwise the runnable returns after the widget event.
						if (getElementId() != null) {
							EventDispatcher.fire(new Event(getElementId(), "power", "on"));
						}
						Action res[] = getActionsNamed("State");
						if (res == null || res.length != 1) {
							return;
						}
						if (res[0] instanceof HueActionCommand) {
							HueActionCommand a = (HueActionCommand) res[0];
							e = new Event(a.getDevice(), "power", "on");
						} else if (res[0] instanceof MyStromAction) {
							MyStromAction a = (MyStromAction) res[0];
							e = new Event(a.getDevice(), "power", "on");
						} else if (res[0] instanceof ValueAction) {
							ValueAction a = (ValueAction) res[0];
							e = new Event(a.getDevice(), "power", "on");
						} else {
							return;
						}
					} else {
						if (getElementId() != null) {
							EventDispatcher.fire(new Event(getElementId(), "power", "off"));
						}
						Action res[] = getActionsNamed("State");
						if (res == null || res.length != 1) {
							return;
						}
						if (res[0] instanceof HueActionCommand) {
							HueActionCommand a = (HueActionCommand) res[0];
							e = new Event(a.getDevice(), "power", "off");
						} else if (res[0] instanceof MyStromAction) {
							MyStromAction a = (MyStromAction) res[0];
							e = new Event(a.getDevice(), "power", "off");
						} else if (res[0] instanceof ValueAction) {
							ValueAction a = (ValueAction) res[0];
							e = new Event(a.getDevice(), "power", "off");
						} else {
							return;
						}
					}
					// e is non-null here because every branch that leaves it null has already
					// returned.
					EventDispatcher.fire(e);

				}
			});
		}
	}

	/**
	 * Picks the image from the enabled flag and the power value, preferring a configured bitmap
	 * over the built-in bulb drawable. It records the result in state2. The parameter shadows the
	 * field, so callers decide the order in which the field is set.
	 */
	private void updateImage(final boolean powerOn) {
		WidgetState oldstate = state2;
		if (!isEnabled()) {
			if (bitmapOut != null && bitmapOut.length() > 0) {
				loadBitmap(bitmapOut);
			} else {
				if (button != null) {
					button.setImageResource(R.drawable.graybulp);
				}
			}
			state2 = WidgetState.on;
		} else {
			if (!powerOn) {
				if (bitmapOff != null && bitmapOff.length() > 0) {
					loadBitmap(bitmapOff);

				} else {
					if (button != null) {
						button.setImageResource(R.drawable.redbulp);
					}
				}
				state2 = WidgetState.off;
			} else {
				if (bitmapOn != null && bitmapOn.length() > 0) {
					loadBitmap(bitmapOn);
				} else {
					if (button != null) {
						button.setImageResource(R.drawable.greenbulp);
					}
				}
				state2 = WidgetState.on;
			}
		}
		// requestUpdate runs only on a real transition, such as off to on, so identical repeated
		// replies do not refresh the home widget.
		if (!oldstate.equals(state2)) {
			this.requestUpdate();
		}
	}

	/**
	 * Decodes the file at full size. If the resolved file does not exist, the button keeps its
	 * current image.
	 */
	private void loadBitmap(String bmpName) {

		if (button != null) {

			String resolved = PageController.resolveFile(bmpName);
			File f = new File(resolved);
			if (f.exists()) {
				Uri uri = Uri.parse(resolved);
				Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				button.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * The toggle is optimistic: the image flips before the device confirms. A later device reply
	 * corrects it through applyPower.
	 */
	private void attachClickListener() {
		if (button != null) {
			button.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View v) {
					if (isEnabled()) {
						powerOn = !powerOn;
						updateImage(powerOn);
						setPowerState(PowerSwitchWidget2.this, powerOn);
					}
				}
			});
		}
	}

	/**
	 * Requires exactly one "State" action. That action is wrapped in a protocol-specific query
	 * with this widget as the Receiver, so the answer arrives in receive. Disabled widgets send no
	 * query.
	 */
	private void refreshAction() {
		if (!isEnabled()) {
			return;
		}
		Log.logDebug("PowerSwitch calc state", LogCategory.WIDGET);
		Action stateAction = null;
		Action res[] = getActionsNamed("State");
		if (res != null && res.length == 1 && res[0] instanceof MyStromAction) {
			MyStromAction a = (MyStromAction) res[0];
			stateAction = new MyStromExecuteAction(a.getDevice(), a.getCommand(), this);
		} else if (res != null && res.length == 1 && res[0] instanceof HueActionCommand) {
			HueActionCommand a = (HueActionCommand) res[0];
			stateAction = new PlugStateAction(a, this);
		} else if (res != null && res.length == 1 && res[0] instanceof ValueAction) {
			ValueAction a = (ValueAction) res[0];
			stateAction = new OpenHabAction(a, this);
		} else if (res != null && res.length == 1 && res[0] instanceof GenericDeviceAction) {
			GenericDeviceAction a = (GenericDeviceAction) res[0];
			stateAction = new GenericAction(a.getDevice(), a.getCommand(), this);
		} else {
			// A wrong or missing State action is logged only when layout is not suppressed.
			if (!layoutSuppressed) {
				Log.logError("Wrong configuration in Power Switch for action with trigger \"State\"",
						LogCategory.CONFIGURATION);
			}
			return;
		}

		runAction(stateAction);
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		List<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();

		PropertyDescriptor powerDesc = new PropertyDescriptor(PropertyDescriptor.SenderType.Control, getName(),
				getElementId(), PropertyDescriptor.ValueType.String, "power");
		powerDesc.addValue("on");
		powerDesc.addValue("off");
		props.add(powerDesc);

		Action res[] = getActionsNamed("State");
		if (res != null && res.length == 1) {
			if (res[0] instanceof HueActionCommand) {
				HueActionCommand a = (HueActionCommand) res[0];
				PropertyDescriptor propDesc = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getName(),
						a.getDevice(), PropertyDescriptor.ValueType.String, "power");
				propDesc.addValue("on");
				propDesc.addValue("off");
				props.add(propDesc);
			} else if (res[0] instanceof MyStromAction) {
				MyStromAction a = (MyStromAction) res[0];
				PropertyDescriptor propDesc = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getName(),
						a.getDevice(), PropertyDescriptor.ValueType.String, "power");
				propDesc.addValue("on");
				propDesc.addValue("off");
				props.add(propDesc);
			} else if (res[0] instanceof ValueAction) {
				ValueAction a = (ValueAction) res[0];
				PropertyDescriptor propDesc = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getName(),
						a.getDevice(), PropertyDescriptor.ValueType.String, "power");
				propDesc.addValue("on");
				propDesc.addValue("off");
				props.add(propDesc);
			}
		}
		return props.toArray(new PropertyDescriptor[props.size()]);
	}

	@Override
	public RemoteViews bindHomeWidget(HomeWidget homeWidget, Point pos) {
		super.bindHomeWidget(homeWidget, pos);

		recycleBitmaps();

		int id = R.drawable.graybulp;
		String outFile = null;
		if (WidgetState.off.equals(state2)) {
			outFile = bitmapOff;
			id = R.drawable.redbulp;
		} else if (WidgetState.on.equals(state2)) {
			outFile = bitmapOn;
			id = R.drawable.greenbulp;
		} else {
			outFile = bitmapOut;
		}

		File file = null;
		if (outFile != null) {
			String resolved = PageController.resolveFile(outFile);

			file = new File(resolved);
		}

		if (getStyle() == null || getStyle().equals("")) {
			RemoteViews remView = new RemoteViews(homeWidget.getContext().getPackageName(),
					R.xml.imagebutton_layout);
			applyRemoteLayout(remView, R.id.btnWidget, pos);
			if (getBgColor() != null && getBgColor().length() > 0) {
				remView.setInt(R.id.btnWidget, "setBackgroundColor", parseColor(getBgColor()));
			}
			if (file != null && file.exists()) {
				// The file bitmap is resized to the widget's width and height and registered with
				// addBitmap. If there is no file or it is missing, the drawable id is used
				// instead.
				Bitmap bitmap = ImageCache.resizeBitmapFile(file.getAbsolutePath(), getWidth(), getHeight(), false);
				addBitmap(bitmap);
				remView.setImageViewBitmap(R.id.btnWidget, bitmap);
			} else {
				remView.setInt(R.id.btnWidget, "setImageResource", id);
			}
			if (Boolean.TRUE.equals(getNoPadding())) {
				remView.setViewPadding(R.id.btnWidget, 0, 0, 0, 0);
			}
			return remView;
		}
		return null;
	}

	@Override
	public String resolveText(String prefix) {
		String res = prefix + "<PowerSwitchMyStrom";
		if (getStyle() != null && getStyle().length() > 0) {
			res = res + " style=\"" + getStyle() + "\"";
		}
		if (getElementId() != null && getElementId().length() > 0) {
			res = res + " id=\"" + getElementId() + "\"";
		}
		res = res + ">\n\r";

		res = res + toXml(prefix + "\t");

		res = res + serializeActions(prefix + "\t");
		res = res + serializeEvents(prefix + "\t");
		res = res + prefix + "</PowerSwitchMyStrom>\n\r";
		return res;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (button != null) {
			// The cast relies on attach having added the button to a RelativeLayout.
			RelativeLayout rel = (RelativeLayout) button.getParent();
			if (rel != null) {
				rel.removeView(button);
			}
		}
		button = null;
	}

	public void setImageResource(int id) {
		// Valid only after attach, while button is non-null.
		button.setImageResource(id);
	}

	@Override
	public void onEvent(Event evt) {
		super.onEvent(evt);
		String fromId = evt.getSender();
		Action res[] = getActionsNamed("State");

		if (fromId != null && res != null && res.length >= 1 && res[0] instanceof HueActionCommand) {

			HueActionCommand hact = (HueActionCommand) res[0];
			if (fromId.equals(hact.getDevice())) {
				if ("initialized".equals(evt.getProperty()) && Boolean.TRUE.equals(evt.getValue())) {
					refreshAction();
					return;
				}
			}
		}

		if (fromId != null && res != null && res.length >= 1 && res[0] instanceof HueActionCommand) {
			HueActionCommand hact = (HueActionCommand) res[0];
			if (fromId.equals(hact.getDevice())) {
				if ("state".equals(evt.getProperty()) || "power".equals(evt.getProperty())) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new ValueRunnable<Event>(evt) {
						@Override
						public void run() {
							boolean powerOn = false;
							// A value other than "on" or "off" marks the state unknown, so the
							// next reply passes applyPower's guard even if it repeats powerOn.
							if ("on".equals(getValue().getValue())) {
								powerOn = true;
							} else if ("off".equals(getValue().getValue())) {
								powerOn = false;
							} else {
								state2 = WidgetState.unknown;
								return;
							}

							updateImage(powerOn);
							// The local powerOn shadows the field, so the field is assigned
							// explicitly after updateImage.
							PowerSwitchWidget2.this.powerOn = powerOn;
						}
					});
				}
				if ("connected".equals(evt.getProperty()) && Boolean.TRUE.equals(evt.getValue())) {
					refreshAction();
					return;
				}
			}
		}

		if (fromId != null && res != null && res.length >= 1 && res[0] instanceof MyStromAction) {

			MyStromAction a = (MyStromAction) res[0];
			String senderId = a.getDevice();

			// The sender id in the MyStrom action is looked up as a PowerSwitchDevice. The event
			// matches only if its sender equals that device's id.
			PowerSwitchDevice senderDevice = ControlRegistry.getInstance().findDeviceOfType(senderId,
					PowerSwitchDevice.class);
			if (senderDevice != null && senderDevice.getId() != null) {

				fromId = senderDevice.getId();
				if (fromId.equals(evt.getSender())) {
					if ("state".equals(evt.getProperty()) || "power".equals(evt.getProperty())) {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new ValueRunnable<Event>(evt) {
							@Override
							public void run() {
								boolean powerOn = false;
								if ("on".equals(getValue().getValue())) {
									powerOn = true;
								} else if ("off".equals(getValue().getValue())) {
									powerOn = false;
								} else {
									// Unlike the Hue path, an unrecognised MyStrom value leaves
									// state2 unchanged.
									return;
								}

								updateImage(powerOn);
								PowerSwitchWidget2.this.powerOn = powerOn;
							}
						});
					}
					if ("initialized".equals(evt.getProperty())) {
						refreshAction();
					}
				}
			}
		}

		// This property is checked for every event, whatever the sender.
		if ("Refresh-30".equals(evt.getProperty())) {
			refreshAction();
		}
	}

	@Override
	protected void applyAttribute(EventHandler.Attribute attribute) {
		super.applyAttribute(attribute);
		final String id = attribute.getId();
		final String value = attribute.getValue();
		// Attribute changes are applied as a UI task: executeOnUiThread runs it on the main thread.
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				boolean relayout = false;
				if ("enabled".equals(id)) {
					if ("true".equals(value)) {
						setEnabled(true);
						refreshAction();
					} else {
						setEnabled(false);
						updateImage(false);
					}
				} else if ("x".equals(id)) {
					// Comparisons and setters use unscaled units; only the layout margins and
					// sizes are scaled.
					if (getPosX() != Integer.parseInt(value)) {
						if (button != null) {
							RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) button.getLayoutParams();
							lay.leftMargin = scaleY(Integer.parseInt(value));
							setPosX(Integer.parseInt(value));
							button.requestLayout();
						}
					}
				} else if ("y".equals(id)) {
					if (getPosY() != Integer.parseInt(value)) {
						if (button != null) {
							RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) button.getLayoutParams();
							lay.topMargin = scaleX(Integer.parseInt(value));
							setPosY(Integer.parseInt(value));
							button.requestLayout();
							relayout = true;
						}
					}
				} else if ("width".equals(id)) {
					if (getWidth() != Integer.parseInt(value)) {
						if (button != null) {
							RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) button.getLayoutParams();
							lay.width = scaleY(Integer.parseInt(value));
							setWidth(Integer.parseInt(value));
							button.requestLayout();
							relayout = true;
						}
					}
				} else if ("height".equals(id)) {
					if (getHeight() != Integer.parseInt(value)) {
						if (button != null) {
							RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) button.getLayoutParams();
							lay.height = scaleX(Integer.parseInt(value));
							setHeight(Integer.parseInt(value));
							button.requestLayout();
							relayout = true;
						}
					}
				}
				// Only the y, width and height branches set relayout, so only those trigger
				// requestUpdate.
				if (relayout) {
					requestUpdate();
				}
			}
		});
	}

	@Override
	public void copyFrom(AbstractWidget from) {
		super.copyFrom(from);
		if (from instanceof PowerSwitchWidget2) {
			PowerSwitchWidget2 sw = (PowerSwitchWidget2) from;
			this.bitmapOn = sw.bitmapOn;
			this.bitmapOff = sw.bitmapOff;
			this.bitmapOut = sw.bitmapOut;
			this.buttonStyle = sw.buttonStyle;
		}
	}

	@Override
	public void attach(DisplayScaler canvas, ProgressTask progress, RelativeLayout layout) {
		super.attach(canvas, progress, layout);
		button = new ImageButton(layout.getContext());
		button.setEnabled(false);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmapOut != null && bitmapOut.length() > 0) {
			loadBitmap(bitmapOut);
		} else {
			button.setImageResource(R.drawable.graybulp);
		}
		applyLayout(button);
		layout.addView(button);
		if (!progress.isCancelled()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshAction();
					attachClickListener();
					fireStart();
				}
			}, 200);
		}
	}

	@Override
	public void receive(Object reply) {
		if (reply instanceof String) {
			if ("on".equals(reply)) {
				applyPower(true);
			} else if ("off".equals(reply)) {
				applyPower(false);
			} else {
				try {
					Log.logDebug("Power Switch CallBackResult " + reply, LogCategory.WIDGET);
					final JsonReader reader = new JsonReader(new StringReader((String) reply));
					boolean powerOn = parseRelayState(reader);
					applyPower(powerOn);
				} catch (Exception e) {
					Log.logErrorWithCause("Error while processing Json " + reply, LogCategory.CORE, e);
				}
			}
		}
		if (reply instanceof GetLightStateRequest) {
			GetLightStateRequest res = (GetLightStateRequest) reply;
			PowerState state = res.getPowerState();
			if (!PowerState.not_set.equals(state)) {
				applyPower(PowerState.on.equals(res.getPowerState()));
			}
		}
		if (reply instanceof ColorItem) {
			ColorItem color = (ColorItem) reply;
			String bri = color.formatName("bri");
			if (StringUtils.isNumeric(bri)) {
				int briVal = Integer.parseInt(bri);
				if (briVal == 0) {
					applyPower(false);
				} else {
					applyPower(true);
				}
			}
		}

	}

	/**
	 * Fires the configured "On" or "Off" actions and then the widget's power event. If no action
	 * is configured for that direction, it returns without firing. Every path returns false.
	 */
	public synchronized boolean setPowerState(Receiver receiver, boolean nextOn) {
		if (nextOn) {
			Action res[] = getActionsNamed("On");
			if (res != null && res.length > 0) {
				fireEvent("On");
				Event e = new Event(getElementId(), "power", "on");
				EventDispatcher.fire(e);
			} else {
				return false;
			}
		} else {
			Action res[] = getActionsNamed("Off");
			if (res != null && res.length > 0) {
				fireEvent("Off");
				Event e = new Event(getElementId(), "power", "off");
				EventDispatcher.fire(e);
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public String toXml(String prefix) {
		String res = super.toXml(prefix);
		if (buttonStyle) {
			res = res + prefix + "<type>button</type>\n\r";
			res = res + prefix + "<bitmapon>" + bitmapOn + "</bitmapon>\n\r";
			res = res + prefix + "<bitmapoff>" + bitmapOff + "</bitmapoff>\n\r";
			res = res + prefix + "<bitmapout>" + bitmapOut + "</bitmapout>\n\r";
		}
		return res;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			if (button != null) {
				button.setVisibility(View.VISIBLE);
			}
		} else {
			if (button != null) {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public String getName() {
		return "Power Switch";
	}

	public void setBitmapOn(String bitmapOn) {
		this.bitmapOn = bitmapOn;
	}

	@Override
	public String getTag() {
		Action res[] = getActions();
		if (res != null && res.length > 0 && res[0] instanceof DeviceCommand) {
			return ((DeviceCommand) res[0]).getDevice();
		}
		return super.getTag();
	}

	public void setButtonStyle(boolean buttonStyle) {
		this.buttonStyle = buttonStyle;
	}

	@Override
	public void refresh() {
		updateImage(true);
		if (button != null) {
			applyLayout(button);
		}
	}

	public void setBitmapOff(String bimapOff) {
		this.bitmapOff = bimapOff;
	}

	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	public void setBitmapOut(String bitmapOut) {
		this.bitmapOut = bitmapOut;
	}

	@Override
	public String[] getAttributeNames() {
		return new String[] { "On", "Off", "State", "onstart" };
	}

	@Override
	public int getIndex() {
		return R.id.btnWidget;
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		List<WidgetProperty> res = new ArrayList<WidgetProperty>();
		res.addAll(Arrays.asList(super.getAttributeSpecs()));
		res.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		res.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		res.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		res.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		res.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		res.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		return res.toArray(new WidgetProperty[res.size()]);
	}

	public boolean isButtonStyle() {
		return buttonStyle;
	}

	public String getBitmapOn() {
		return bitmapOn;
	}

	@Override
	public boolean isShowing() {
		return true;
	}

	@Override
	public void reset() {
		if (WidgetState.unknown.equals(state2) || WidgetState.startup.equals(state2)) {
			refreshAction();
			return;
		}
		powerOn = !powerOn;
		updateImage(powerOn);
		setPowerState(this, powerOn);

	}

	public String getBitmapOff() {
		return bitmapOff;
	}

	public String getBitmapOut() {
		return bitmapOut;
	}

	public PowerSwitchWidget2 duplicate() {
		// A fresh instance built with the no-argument constructor receives the configuration
		// through copyFrom.
		PowerSwitchWidget2 res = new PowerSwitchWidget2();
		res.copyFrom(this);
		return res;
	}

	@Override
	public void onStart() {
		if (WidgetState.startup.equals(state2)) {
			state2 = WidgetState.unknown;
			refreshAction();
			return;
		}
	}

	@Override
	public Point getSize() {
		if (button != null) {
			button.measure(0, 0);
			return new Point(button.getMeasuredWidth(), button.getMeasuredHeight());
		}
		return super.getSize();
	}

}
