/*
 * Turns touches on a pad view into direction swipes and select actions, sent either as touch
 * requests to the gateway found by fireStart or, when there is none, as widget events named
 * "left", "right", "up", "down" and "select". The touch listener set up in attach tracks the
 * finger and decides the direction and the repeat delay. A background task started on each press
 * reads these fields and repeats the swipe until release. A short tap without a repeat sends one
 * swipe on release, and a single tap also sends select through the gesture detector.
 */
package ch.cec.ircontrol.widget;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.apple.PromptEntryRequest;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.controls.ShiftLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;

public class NavigatorPad extends AbstractWidget implements EventListener, ValueHolder {

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	private RelativeLayout layout;
	private int downX;
	private int downY;
	/**
	 * Signed offset from the origin along the current axis at the last move, or 0 when none is
	 * recorded yet; a shrinking offset marks a reversal.
	 */
	private int lastDelta = 0;
	private boolean polling = false;
	private volatile int pollGeneration = 0;
	/**
	 * Milliseconds between repeated swipes, set on each move and read by the polling task.
	 */
	private int repeatDelay = 300;
	/**
	 * Current swipe: 0 none, 1 left, 2 right, 3 up, 4 down.
	 */
	private int direction = 0;
	private long pressTime = 0;
	private boolean hasFired = false;
	private int touchCount = 0;
	private int gestureCount = 0;
	private int padFlags = 0;
	private String deviceId;
	private AppleTvGateway connection;

	public NavigatorPad() {
		super();
	}

	public NavigatorPad(AbstractWidget parent, Node x) {
		super(parent, x);
		if (XmlUtils.hasValue(x, "device", String.class))
			deviceId = XmlUtils.getValue(x, "device");
	}

	// Repeats the current swipe direction while the pad is held
	private void startPolling() {
		// Each call takes a new generation number; a task whose number no longer matches
		// pollGeneration leaves its loop, so only the newest task keeps sending.
		final int generation = ++pollGeneration;
		ThreadPool.executeWithPriority(new TaskBase() {

			@Override
			public void execute() {
				// Reads polling, direction and repeatDelay, which the touch handler changes on
				// another thread; the loop ends once ACTION_UP, ACTION_CANCEL or dispose clears
				// polling, or a newer press starts another task.
				while (polling && generation == pollGeneration) {
					// The time spent sending is taken from the wait, so with a repeatDelay of 300
					// and a send taking 120 ms the task sleeps 180 ms; a send slower than the
					// delay repeats at once. With direction 0 the loop only waits.
					long start = new Date().getTime();
					if (direction == 2) {
						swipeRight();
						hasFired = true;
					} else if (direction == 1) {
						swipeLeft();
						hasFired = true;
					} else if (direction == 3) {
						swipeUp();
						hasFired = true;
					} else if (direction == 4) {
						swipeDown();
						hasFired = true;
					}
					long end = new Date().getTime();
					long delta = repeatDelay - (end - start);
					if (delta > 0)
						ThreadPool.sleepMillis(delta);
				}
			}
		}, "NavigatorPad Executor", ThreadPool.initialSize);
	}

	/**
	 * Sends a down, move and up that shift the point's y from 275 to 250; swipeDown runs the same
	 * y values the other way.
	 */
	private void swipeUp() {
		if (connection != null) {
			PromptEntryRequest request1 = new PromptEntryRequest(connection,
					"touchDown&time=0&point=20,275");
			connection.execute(request1);
			PromptEntryRequest request2 = new PromptEntryRequest(connection,
					"touchMove&time=1&point=20,250");
			connection.execute(request2);
			PromptEntryRequest request3 = new PromptEntryRequest(connection,
					"touchUp&time=2&point=20,250");
			connection.execute(request3);
		} else
			fireEvent("up");
	}

	private void swipeDown() {
		if (connection != null) {
			PromptEntryRequest request1 = new PromptEntryRequest(connection,
					"touchDown&time=0&point=20,250");
			connection.execute(request1);
			PromptEntryRequest request2 = new PromptEntryRequest(connection,
					"touchMove&time=1&point=20,275");
			connection.execute(request2);
			PromptEntryRequest request3 = new PromptEntryRequest(connection,
					"touchUp&time=2&point=20,275");
			connection.execute(request3);
		} else
			fireEvent("down");
	}

	/**
	 * Sends a down, move and up that shift the point's x from 75 to 50; swipeRight runs the same x
	 * values the other way.
	 */
	private void swipeLeft() {
		if (connection != null) {
			PromptEntryRequest request1 = new PromptEntryRequest(connection,
					"touchDown&time=0&point=75,100");
			connection.execute(request1);
			PromptEntryRequest request2 = new PromptEntryRequest(connection,
					"touchMove&time=1&point=50,100");
			connection.execute(request2);
			PromptEntryRequest request3 = new PromptEntryRequest(connection,
					"touchUp&time=2&point=50,100");
			connection.execute(request3);
		} else
			fireEvent("left");
	}

	private void swipeRight() {
		if (connection != null) {
			PromptEntryRequest request1 = new PromptEntryRequest(connection,
					"touchDown&time=0&point=50,100");
			connection.execute(request1);
			PromptEntryRequest request2 = new PromptEntryRequest(connection,
					"touchMove&time=1&point=75,100");
			connection.execute(request2);
			PromptEntryRequest request3 = new PromptEntryRequest(connection,
					"touchUp&time=2&point=75,100");
			connection.execute(request3);
		} else
			fireEvent("right");
	}

	@Override
	public String resolveText(String indent) {
		// Builds the element with optional style and id attributes, then nests the toXml fields,
		// actions and events one tab deeper; lines end with "\n\r".
		String result = "";
		result = result + indent + "<NavigatorPad";
		if (getStyle() != null && getStyle().length() > 0)
			result = result + " style=\"" + getStyle() + "\"";
		if (getElementId() != null && getElementId().length() > 0)
			result = result + " id=\"" + getElementId() + "\"";
		result = result + ">\n\r";
		result = result + this.toXml(indent + "\t");
		result = result + this.serializeActions(indent + "\t");
		result = result + this.serializeEvents(indent + "\t");
		result = result + indent + "</NavigatorPad>\n\r";
		return result;
	}

	@Override
	public void dispose() {
		super.dispose();
		polling = false;
	}

	@Override
	protected synchronized void applyAttribute(final EventHandler.Attribute attribute) {
		// Values are read here but the layout is changed in a task posted to the UI thread, which
		// locks the widget and does nothing once it is disposed. A non-numeric x, y, width or
		// height value makes Integer.parseInt throw inside that task.
		final String id = attribute.getId();
		final String value = attribute.getValue();
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
				synchronized (NavigatorPad.this) {
					if (isDisposed())
						return;
					boolean needUpdate = false;
					// Only a value that differs from the current one changes the layout params;
					// "visible" reacts only to the exact strings "true" and "false".
					if ("visible".equals(id)) {
						if ("true".equals(value) && !isVisible()) {
							NavigatorPad.this.setVisible(true);
							needUpdate = true;
						}
						if ("false".equals(value) && isVisible()) {
							NavigatorPad.this.setVisible(false);
							needUpdate = true;
						}
					} else if ("x".equals(id)
							&& getPosX() != Integer.parseInt(value)) {
						((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin = scaleY(Integer
								.parseInt(value));
						setPosX(Integer.parseInt(value));
						layout.requestLayout();
					} else if ("y".equals(id)
							&& getPosY() != Integer.parseInt(value)) {
						((RelativeLayout.LayoutParams) layout.getLayoutParams()).topMargin = scaleX(Integer
								.parseInt(value));
						setPosY(Integer.parseInt(value));
						layout.requestLayout();
						needUpdate = true;
					} else if ("width".equals(id)
							&& getWidth() != Integer.parseInt(value)) {
						((RelativeLayout.LayoutParams) layout.getLayoutParams()).width = scaleY(Integer
								.parseInt(value));
						setWidth(Integer.parseInt(value));
						layout.requestLayout();
						needUpdate = true;
					} else if ("height".equals(id)
							&& getHeight() != Integer.parseInt(value)) {
						((RelativeLayout.LayoutParams) layout.getLayoutParams()).height = scaleX(Integer
								.parseInt(value));
						setHeight(Integer.parseInt(value));
						layout.requestLayout();
						needUpdate = true;
					}
					if (needUpdate)
						NavigatorPad.this.requestUpdate();
				}
			}
		});
		// The base class gets the attribute as well, regardless of what the posted task does.
		super.applyAttribute(attribute);
	}

	@Override
	public void copyFrom(AbstractWidget source) {
		// Beyond the base fields only deviceId is copied; connection is looked up again when
		// fireStart runs on the copy.
		super.copyFrom(source);
		if (source instanceof NavigatorPad) {
			NavigatorPad navigatorPad = (NavigatorPad) source;
			deviceId = navigatorPad.deviceId;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void attach(DisplayScaler item, ProgressTask task, RelativeLayout gridLayout) {
		super.attach(item, task, gridLayout);
		// Of the callbacks only onSingleTapUp does work; swipes are worked out from raw events in
		// the touch listener below.
		gestureListener = new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Select is sent off the UI thread, to the gateway if one was found, else as the
				// "select" event.
				ThreadPool.execute(new TaskBase() {

					@Override
					public void execute() {
						if (connection != null) {
							PromptEntryRequest request = new PromptEntryRequest(
									connection, "select");
							connection.execute(request);
						} else {
							fireEvent("select");
						}
					}
				}, "NavigatorPad Selector");
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
									float distanceX, float distanceY) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
								   float velocityX, float velocityY) {
				return true;
			}

			// This value is what the touch listener returns for ACTION_DOWN, and returning true
			// keeps Android delivering the rest of the gesture to the view.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		};
		gestureDetector = new GestureDetector(gridLayout.getContext(),
				gestureListener);

		layout = new RelativeLayout(gridLayout.getContext());
		applyLayout(layout);
		gridLayout.addView(layout);
		layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A press is taken only when the activity grants a lock keyed by this widget;
					// otherwise the event is consumed and no polling starts.
					if (!IRControlApplication.getCurrentMainActivity().tryLock("NaviPad_" + NavigatorPad.this.toString()))
						return true;
					lastDelta = 0;
					direction = 0;
					polling = true;
					downX = (int) event.getX();
					downY = (int) event.getY();
					pressTime = new Date().getTime();
					// The first repeat waits 500 ms until a move sets a delay from the swipe
					// length.
					repeatDelay = 500;
					hasFired = false;
					// A new polling task is started on every accepted press. The previous task
					// ends once it sees that a newer task has been started.
					startPolling();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Clearing polling makes the running task leave its loop after its current
					// wait.
					polling = false;
					// A short tap that never repeated still sends one swipe
					if (!hasFired
							&& new Date().getTime() - pressTime < 1000)
						ThreadPool.execute(new TaskBase() {
							@Override
							public void execute() {
								if (direction == 2)
									swipeRight();
								else if (direction == 1)
									swipeLeft();
								else if (direction == 4)
									swipeDown();
								else if (direction == 3)
									swipeUp();
							}
						}, "");
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Every threshold is a twentieth of the scaled widget width; with a scaled
					// width of 400 a move must pass 20 px, and horizontal offsets are tested
					// before vertical ones.
					int scaleY = scaleY(getWidth());
					if (direction == 0) {
						int delta = (int) event.getX() - downX;
						int deltaY = (int) event.getY() - downY;
						if (delta > scaleY / 20)
							direction = 2;
						else if (delta < 0 - (scaleY / 20))
							direction = 1;
						else if (deltaY > scaleY / 20)
							direction = 4;
						else if (deltaY < 0 - (scaleY / 20))
							direction = 3;
					}
					// If the finger moves back toward the origin after an offset was recorded, for
					// example from +60 to +50 while going right, the direction is cleared and the
					// origin moves to the current point so a new direction can be chosen.
					if (direction == 2) {
						int delta = (int) event.getX() - downX;
						if (lastDelta != 0 && lastDelta - delta > 0) {
							direction = 0;
							lastDelta = 0;
							downX = (int) event.getX();
							downY = (int) event.getY();
						}
					}
					if (direction == 1) {
						int delta = (int) event.getX() - downX;
						if (lastDelta != 0 && lastDelta - delta < 0) {
							direction = 0;
							lastDelta = 0;
							downX = (int) event.getX();
							downY = (int) event.getY();
						}
					}
					if (direction == 4) {
						int delta = (int) event.getY() - downY;
						if (lastDelta != 0 && lastDelta - delta > 0) {
							direction = 0;
							lastDelta = 0;
							downX = (int) event.getX();
							downY = (int) event.getY();
						}
					}
					if (direction == 3) {
						int delta = (int) event.getY() - downY;
						if (lastDelta != 0 && lastDelta - delta < 0) {
							direction = 0;
							lastDelta = 0;
							downX = (int) event.getX();
							downY = (int) event.getY();
						}
					}
					// Length result is tenths of the scaled width, capped at 5. Within the first
					// second it picks 300 ms above 3 and 500 ms otherwise; later the delay is (6 -
					// result) * 70. With width 400 and offset 250, result is 6, capped to 5,
					// giving 300 ms early and 70 ms later.
					if (direction == 2 || direction == 1) {
						lastDelta = (int) event.getX() - downX;
						// Moving back within the threshold clears the direction, so the polling
						// task stops sending but keeps running.
						if (Math.abs(lastDelta) < (scaleY / 20)) {
							direction = 0;
						} else {
							int result = Math.abs((int) event.getX() - downX) * 10
									/ scaleY;
							if (result > 5)
								result = 5;
							if (new Date().getTime() - pressTime < 1000) {
								repeatDelay = result > 3 ? 300 : 500;
							} else
								repeatDelay = (6 - result) * 70;
						}
					}
					// Same rule on the vertical axis, using the y offset.
					if (direction == 3 || direction == 4) {
						lastDelta = (int) event.getY() - downY;
						if (Math.abs(lastDelta) < (scaleY / 20)) {
							direction = 0;
						} else {
							int result = 10 * Math.abs((int) event.getY() - downY)
									/ scaleY;
							if (result > 5)
								result = 5;
							if (new Date().getTime() - pressTime < 1000) {
								repeatDelay = result > 3 ? 300 : 500;
							} else
								repeatDelay = (6 - result) * 70;
						}
					}
				}
				// CANCEL releases the lock too, and it clears polling.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					polling = false;
					IRControlApplication.getCurrentMainActivity().unlock("NaviPad_" + NavigatorPad.this.toString());
				}
				// The detector sees every event, including those handled above, so it can report
				// single taps.
				return gestureDetector.onTouchEvent(event);
			}
		});

		// A cancelled load task leaves fireStart, and so the gateway lookup, undone.
		if (!task.isCancelled())
			fireStart();
	}

	public void attachShiftLayout(DisplayScaler item, ProgressTask task, RelativeLayout gridLayout) {
		// This variant adds only the view: it sets no touch listener and does not call fireStart.
		layout = new ShiftLayout(this, gridLayout.getContext());
		applyLayout(layout);
		gridLayout.addView(layout);
	}

	@Override
	public void setValue(String value) {
		deviceId = getValue();
	}

	@Override
	public String toXml(String indent) {
		// Adds a device element only when deviceId is set, matching what the constructor reads.
		String result = super.toXml(indent);
		if (!StringUtils.isEmpty(deviceId))
			result = result + indent + "<device>" + deviceId + "</device>\n\r";
		return result;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// INVISIBLE keeps the view's space in the grid; layout must already exist from attach or
		// attachShiftLayout.
		layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public String getName() {
		return "NavigatorPad";
	}

	public void setDevice(String device) {
		deviceId = device;
	}

	@Override
	public String getTag() {
		return "Navigator Pad";
	}

	@Override
	public void refresh() {
		applyLayout(layout);
	}

	@Override
	public AbstractWidget copy() {
		return duplicate();
	}

	@Override
	public String[] getAttributeNames() {
		// These are the event names fired when no gateway is found, plus the start event.
		return new String[] { "onstart", "left", "right", "up", "down", "select" };
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		ArrayList<WidgetProperty> result = new ArrayList<WidgetProperty>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		// These five entries are the attributes applyAttribute handles.
		result.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		result.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		return result.toArray(new WidgetProperty[result.size()]);
	}

	public String getDevice() {
		return deviceId;
	}

	public NavigatorPad duplicate() {
		// Creates an empty pad and copies this one's fields into it.
		NavigatorPad result = new NavigatorPad();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String getValue() {
		return deviceId;
	}

	@Override
	public void fireStart() {
		super.fireStart();
		// The gateway is looked up by deviceId after the base start; when none of that type is
		// found, connection stays null and each swipe falls back to firing events.
		connection = ControlRegistry.getInstance().findGatewayOfType(deviceId, AppleTvGateway.class);
	}
}
