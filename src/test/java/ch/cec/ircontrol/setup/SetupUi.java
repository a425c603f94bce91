package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;

/**
 * What a user of the setup screens does, as the tests need it: start the app and its setup screen,
 * open the dialogs the app asks for (each dialog runs in its own DialogActivity), find fields by
 * their labels and press the dialogs' buttons.
 */
public final class SetupUi {

	/**
	 * Only static helpers.
	 */
	private SetupUi() {
	}

	/**
	 * Starts the app from its launcher (the base configuration installs on this fresh install), then
	 * the setup screen as its drawer does.
	 */
	public static SetupActivity openSetup() {
		AppHost.launch();
		return startSetup();
	}

	/**
	 * A configured phone IR blaster gateway "phone" and its TV "tv" (NEC commands KEY_1, KEY_2, KEY_MUTE), stored
	 * as the setup screens store them; the app must have been started.
	 */
	public static void storeIrBlasterTv() {
		// The device names gateway "phone", so the gateway is stored first.
		storeIrBlaster();
		String xml = "<Device type=\"IRBlaster\"><id>tv</id><gateway>phone</gateway><protocol>NEC</protocol><commands>"
				+ "<command><id>KEY_1</id><device>4</device><subdevice>251</subdevice><function>1</function></command>"
				+ "<command><id>KEY_2</id><device>4</device><subdevice>251</subdevice><function>2</function></command>"
				+ "<command><id>KEY_MUTE</id><device>4</device><subdevice>251</subdevice><function>13</function></command>"
				+ "</commands></Device>";
		try {
			// The (String) cast picks the String-taking PageController constructor among its
			// overloads. A parse or save failure fails the test.
			Device2 tv = new PageController((String) null).createDevice(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
			SetupDataManager.getInstance().addDevice(tv);
			tv.save();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The device list is written after the device was added and saved.
		SetupDataManager.getInstance().saveDevicesAndDelete();
	}

	/** A configured phone IR blaster gateway "phone", stored as the Gateways tab stores it. */
	public static void storeIrBlaster() {
		IRBlasterGateway phone = new IRBlasterGateway();
		phone.setId("phone");
		SetupDataManager.getInstance().addGateway(phone);
		phone.pause();
		SetupDataManager.getInstance().writeGatewaysFile();
	}

	/** Starts the phone's gateways as the registry does once the phone is on a network. */
	public static void startGateway(String id) {
		// Initialized before its worker starts, in the order the registry uses.
		Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(id, Gateway.class);
		gateway.initialize();
		gateway.startWorker();
	}

	/** The setup screen of an app that was started before. */
	public static SetupActivity startSetup() {
		return AppHost.start(SetupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class));
	}

	/**
	 * The static state the app keeps for its whole process (setup data, registry, dialog stack):
	 * one test is one process run, so it is dropped after each test with the app's own calls.
	 */
	public static void endProcess() {
		// Clears the data, then drops the instance so the next getInstance starts fresh.
		SetupDataManager.getInstance().clearAll();
		SetupDataManager.getInstance().resetInstance();
		DialogActivity.dismissAll();
		// shown is static and outlives the test. Left filled, returnFromClosedDialogs would resume
		// activities of an earlier test.
		shown.clear();
	}

	/** The dialog activities open, newest first, each with the activity it was opened from. */
	private static final java.util.ArrayDeque<Activity[]> shown = new java.util.ArrayDeque<Activity[]>();

	/** A closed dialog's activity finishes; as Android does, the activity it was opened from comes back. */
	public static void returnFromClosedDialogs() {
		boolean closed = false;
		// Only finished dialogs at the top are popped. A finished dialog under one still open
		// stays until that one closes, as with Android's back stack.
		while (!shown.isEmpty() && shown.peek()[0].isFinishing()) {
			Activity owner = shown.pop()[1];
			// An opener that is finishing as well, as when a chain of dialogs closes, is not
			// resumed.
			if (!owner.isFinishing()) {
				// Pause and then resume, so the opener's onResume runs again as when Android
				// returns to it.
				android.app.Instrumentation instrumentation = new android.app.Instrumentation();
				instrumentation.callActivityOnPause(owner);
				instrumentation.callActivityOnResume(owner);
			}
			closed = true;
		}
		// Settles only when something closed, so a call with nothing finished changes nothing.
		if (closed) {
			AppHost.settle();
		}
	}

	/** Starts the DialogActivity the current activity asked for, as Android would, and gives its dialog. */
	public static <T extends DialogView> T nextDialog(Class<T> type) {
		Activity from = IRControlApplication.getCurrentActivity();
		// getNextStartedActivity removes the intent from Robolectric's queue. A second call
		// without a new start fails the assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("a dialog was asked for", intent);
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		// Pushed with its opener on top, in the newest-first order that returnFromClosedDialogs
		// pops.
		shown.push(new Activity[] { activity, from });
		AppHost.settle();
		// The first DialogView in the window, depth first. The cast fails with ClassCastException
		// when it is of another type.
		DialogView dialog = find(activity.getWindow().getDecorView(), DialogView.class);
		assertNotNull("the dialog activity shows a dialog", dialog);
		return type.cast(dialog);
	}

	/** Presses OK and lets the dialog close as it does after a press. */
	public static void confirm(DialogView dialog) {
		View ok = dialog.getOkButton();
		// performClick runs a disabled button's listener too, so a disabled OK fails here, as a
		// user could not press it.
		if (!ok.isEnabled()) {
			throw new AssertionError("OK is disabled in " + dialog.getClass().getName());
		}
		ok.performClick();
		AppHost.settle();
		returnFromClosedDialogs();
	}

	public static void cancel(DialogView dialog) {
		dialog.getCancelButton().performClick();
		AppHost.settle();
		returnFromClosedDialogs();
	}

	/**
	 * Depth first in child order, root included; null when no view matches.
	 */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of this type that follows the label with this text among its siblings. */
	public static <T extends View> T after(View root, String label, Class<T> type) {
		TextView text = findText(root, label);
		assertNotNull("label " + label, text);
		ViewGroup parent = (ViewGroup) text.getParent();
		// Only later siblings in the label's own parent are searched. A field in another layout
		// next to the label is not found.
		for (int i = parent.indexOfChild(text) + 1; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " after " + label);
	}

	/** The first text view under the view that shows exactly this text, or null. */
	public static TextView findText(View view, String text) {
		// contentEquals matches the whole text, case sensitive, and the first match in depth-first
		// order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A field of a screen part that its own code keeps private (a fragment's list panel). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		// Walks up the superclasses; the first class declaring the name wins, so a subclass field
		// hides one of the same name above it. A wrong T fails at the caller, not here.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Taps the row of the list that holds this item. */
	public static void pick(SelectionPanel panel, Object item) {
		// Only the first ListView under the panel's container is used.
		pickIn(find(panel.getContainer(), android.widget.ListView.class), item);
	}

	/** Clicks the view under root whose click listener is of the named class (buttons that show no text). */
	public static void clickHandledBy(View root, String listenerClass) {
		View view = handledBy(root, listenerClass);
		if (view == null) {
			throw new AssertionError("no view handled by " + listenerClass);
		}
		view.performClick();
		AppHost.settle();
	}

	private static View handledBy(View root, String listenerClass) {
		// Matched by simple class name. Anonymous listener classes have an empty simple name and
		// lambdas a generated one, so this finds named listener classes.
		View.OnClickListener listener = org.robolectric.Shadows.shadowOf(root).getOnClickListener();
		if (listener != null && listener.getClass().getSimpleName().equals(listenerClass)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = handledBy(((ViewGroup) root).getChildAt(i), listenerClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row of the list view that holds this item. */
	public static void pickIn(android.widget.ListView list, Object item) {
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared with equals and the first equal row is tapped. A null item in the
			// list fails here.
			if (list.getItemAtPosition(i).equals(item)) {
				// The row view is made anew by the adapter, not taken from the screen; position
				// and id are both i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no row for " + item);
	}

	public static void type(View root, String label, String text) {
		// Sets the text directly, with no key events.
		after(root, label, EditText.class).setText(text);
	}

	public static void click(View root, String text) {
		TextView view = findText(root, text);
		assertNotNull("view showing " + text, view);
		view.performClick();
		AppHost.settle();
		// A click that finishes a dialog activity resumes its opener here.
		returnFromClosedDialogs();
	}
}
