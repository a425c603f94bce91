package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.controls.BaseControl;

/**
 * What a user of the layout editor and its dialogs does, as the tests need it: open the editor as the
 * page setup does, open each dialog the app asks for in its own DialogActivity and let Android destroy
 * the ones that finished, drag a control and drop it, press the views showing a text.
 */
public final class EditorUi {

	/**
	 * Dialog activities started and not yet destroyed, shared by all calls in a test until
	 * endProcess.
	 */
	private static final List<ActivityController<DialogActivity>> dialogs = new ArrayList<ActivityController<DialogActivity>>();

	private EditorUi() {
	}

	/** Starts the app, then the editor with the extras the page setup gives it (page file, fragment). */
	public static ScreenEditorActivity openEditor(String page, PageType fragment) {
		AppHost.launch();
		return startEditor(page, fragment);
	}

	/** Starts the editor, as the page setup does, in the app started before. */
	public static ScreenEditorActivity startEditor(String page, PageType fragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditorActivity.class);
		intent.putExtra("page", page);
		intent.putExtra("fragment", fragment);
		ScreenEditorActivity editor = AppHost.start(ScreenEditorActivity.class, intent);
		drainStarted();
		return editor;
	}

	/** Drops the activities asked for so far (the privacy policy of a first start): the next ones are the test's. */
	public static void drainStarted() {
		// The empty body only drains the queue of started activities.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// not the ones the test opens
		}
	}

	/** The app's process-wide state (setup data, dialog stack) ends with the test, as it ends with the process. */
	public static void endProcess() {
		dialogs.clear();
		DialogActivity.dismissAll();
		// The data is cleared before the instance is reset, so a new instance does not start with
		// it.
		SetupDataManager.getInstance().clearAll();
		SetupDataManager.getInstance().resetInstance();
	}

	/** Starts the DialogActivity the app asked for next, as Android would, and gives the dialog it shows. */
	@SuppressWarnings("unchecked")
	public static <T extends DialogView> T nextDialog() {
		Intent intent;
		// Skips started activities that are not dialogs; fails when the queue is empty before a
		// dialog is found.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull("a dialog was asked for", intent);
		} while (!DialogActivity.class.getName().equals(intent.getComponent().getClassName()));
		// setup() runs the activity through create, start and resume, as a real start would.
		ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
		dialogs.add(controller);
		settle();
		// The shown dialog is read from the activity's private field.
		DialogView view = ReflectionHelpers.getField(controller.get(), "dialogView");
		assertNotNull("the dialog activity shows a dialog", view);
		return (T) view;
	}

	/** Runs what the app posted, and destroys the dialog activities that finished, as Android does. */
	public static void settle() {
		AppHost.settle();
		// what the app posts with a delay (a busy dialog shows for 100 ms before the work starts)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppHost.settle();
		boolean destroyed = true;
		// Repeats because the settling after a destroy can finish more dialogs.
		while (destroyed) {
			destroyed = false;
			// Iterates over a copy, since removing from the list while iterating it would throw
			// ConcurrentModificationException.
			for (ActivityController<DialogActivity> controller : new ArrayList<ActivityController<DialogActivity>>(dialogs)) {
				if (controller.get().isFinishing()) {
					// Pause, stop, destroy, in the order Android ends an activity.
					controller.pause().stop().destroy();
					dialogs.remove(controller);
					destroyed = true;
				}
			}
			if (destroyed) {
				AppHost.settle();
			}
		}
	}

	public static boolean isOpen(DialogView dialog) {
		for (ActivityController<DialogActivity> controller : dialogs) {
			if (ReflectionHelpers.getField(controller.get(), "dialogView") == dialog) {
				return true;
			}
		}
		return false;
	}

	/** Presses the dialog's OK button, which must be enabled. */
	public static void confirm(DialogView dialog) {
		// performClick runs the click listener even on a disabled view, so the check is made here.
		if (!dialog.getOkButton().isEnabled()) {
			throw new AssertionError("OK is disabled in " + dialog.getClass().getName());
		}
		dialog.getOkButton().performClick();
		settle();
	}

	/** The finger touching the view, as it starts a drag in the editor. */
	public static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// A down event at 10, 10 in the view's coordinates and no up event: the finger stays down,
		// as at the start of a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** What Android hands the drop target's drag listener when the finger lets the dragged control go. */
	public static void drop(View target, Object dragged, float x, float y) {
		DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
				.setLocalState(dragged).build();
		// No real drag runs, so the listener is taken from the View's internal fields and called
		// directly.
		View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
		listener.onDrag(target, drop);
	}

	/** A drag event as Android hands it to the view's drag listener. */
	public static boolean dragEvent(View target, int action, Object dragged) {
		DragEvent event = DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build();
		View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
		return listener.onDrag(target, event);
	}

	public static <T extends View> T find(View root, Class<T> type) {
		List<T> all = new ArrayList<T>();
		collect(root, type, all);
		// The first match in depth-first order, null when there is none.
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T extends View> void collect(View root, Class<T> type, List<T> into) {
		// A matching view's children are not searched.
		if (type.isInstance(root)) {
			into.add(type.cast(root));
			return;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				collect(((ViewGroup) root).getChildAt(i), type, into);
			}
		}
	}

	/** The first view of this type that follows the label with this text among its siblings. */
	public static <T extends View> T after(View root, String label, Class<T> type) {
		TextView text = AppHost.findText(root, label);
		assertNotNull("label " + label, text);
		ViewGroup parent = (ViewGroup) text.getParent();
		// Searches only the label's later siblings in the same parent, not deeper views.
		for (int i = parent.indexOfChild(text) + 1; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " after " + label);
	}

	public static void click(View root, String text) {
		TextView view = AppHost.findText(root, text);
		assertNotNull("a view showing " + text, view);
		if (!view.isEnabled()) {
			throw new AssertionError(text + " is disabled");
		}
		view.performClick();
		settle();
	}

	/**
	 * An iTach IR device "tv" with two commands, named as such devices name them, in the app's setup
	 * files, read by the setup and by the app's registry as a start reads them.
	 */
	public static void tvDevice() throws IOException {
		// Port 4998 when the test starts no iTach of its own.
		tvDevice(4998);
	}

	/** The same, with the iTach at this port of 127.0.0.1. */
	public static void tvDevice(int port) throws IOException {
		write("device/Gateways.xml", "<Items><Gateway type=\"GCItach\" id=\"itach\"><ip>127.0.0.1</ip><port>" + port + "</port>"
				+ "<devicetype>iTachIP2IR</devicetype></Gateway></Items>");
		// each device in its own file, the device list including them
		write("device/Tv.device.xml", "<Items><Device type=\"GCItach\" id=\"tv\" gateway=\"itach\"><module>1</module><port>1</port><commands>"
				+ "<command><id>POWER TOGGLE</id><gcirsequence>38000,1,1,343,171,21,64,21,1673</gcirsequence></command>"
				+ "<command><id>VOLUME UP</id><gcirsequence>38000,1,1,343,171,21,21,21,1673</gcirsequence></command>"
				+ "</commands></Device></Items>");
		write("device/Devices.xml", "<Items><Include><file>device/Tv.device.xml</file></Include></Items>");
		// The setup reads the files again, then each file is built, as a start reads them into the
		// registry.
		SetupDataManager.getInstance().resetInstance();
		for (String definitions : new String[] { "device/Gateways.xml", "device/Devices.xml" }) {
			new ch.cec.ircontrol.log.PageController(definitions).build(null, null);
		}
	}

	/** Drags a control of this type from the editor's palette onto the page and gives the control placed. */
	public static <T extends BaseControl> T place(ScreenEditorActivity editor, Class<T> type, int x, int y) {
		T palette = find(editor.findViewById(ch.cec.ircontrol.R.id.titlelayout), type);
		// The placed control must come right after the existing ones, at index before.
		int before = editor.pageModel.getControls().length;
		touch(palette);
		drop(editor.editorLayout, palette, x, y);
		settle();
		BaseControl[] controls = editor.pageModel.getControls();
		// Fails unless exactly one control was added.
		assertNotNull("placed", controls.length == before + 1 ? controls[before] : null);
		return type.cast(controls[before]);
	}

	/** Taps the row of the dialog's list that shows this text (or, for a device, its id). */
	public static void pick(View dialog, String shown) {
		pick(dialog, 0, shown);
	}

	/** Taps the row that shows this text in the dialog's list of that number (0 the first). */
	public static void pick(View dialog, int listNumber, String shown) {
		List<android.widget.ListView> lists = new ArrayList<android.widget.ListView>();
		collect(dialog, android.widget.ListView.class, lists);
		android.widget.ListView list = lists.get(listNumber);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// A Device2 row also matches by its gateway id.
			String id = item instanceof ch.cec.ircontrol.device.Device2 ? ((ch.cec.ircontrol.device.Device2) item).getGatewayId() : null;
			String name = item instanceof File ? ((File) item).getName()
					: item instanceof ch.cec.ircontrol.setup.controls.PictureFile ? ((ch.cec.ircontrol.setup.controls.PictureFile) item).getName()
					: item instanceof ch.cec.ircontrol.data.ListItem ? ((ch.cec.ircontrol.data.ListItem) item).getName() : item.toString();
			if (name.equals(shown) || shown.equals(id)) {
				// The row view is built from the adapter, and the position also serves as the id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	public static String read(String file) throws IOException {
		// The path is joined without a separator, so getFilesDirPath() must end in one; file is
		// relative, as in "device/Gateways.xml".
		return new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath() + file).toPath()), StandardCharsets.UTF_8);
	}

	public static void write(String file, String text) throws IOException {
		File f = new File(IRControlApplication.getFilesDirPath() + file);
		// Creates subfolders such as device/ that don't exist yet in the files directory.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
