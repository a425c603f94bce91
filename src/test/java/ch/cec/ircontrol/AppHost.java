package ch.cec.ircontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ch.cec.ircontrol.setup.DialogActivity;

/**
 * The host's part of a start, as Android does it: the launcher intent of the manifest starts MainActivity under the
 * application class of the manifest (Robolectric loads both); the main thread then runs what the app's background
 * threads post to it until the screen settles.
 */
public final class AppHost {

	private AppHost() {
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		// Work that background threads posted during the start runs before the activity is handed
		// back.
		settle();
		return controller.get();
	}

	/** The activities that the last launch started on the app's requests, in the order they were asked for. */
	public static final List<Activity> opened = new ArrayList<Activity>();

	/**
	 * Starts the launcher activity and, as Android does, each activity that it or its successors ask for (a page
	 * that restarts to show a refreshed configuration, a dialog); returns the main page left on the screen.
	 */
	public static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// opened is static and shared by all tests in the JVM, so each launch starts it empty.
		opened.clear();
		// a new process has no dialog open; an earlier test's launch in this JVM may have left one
		DialogActivity.dismissAll();
		MainActivity shown = null;
		Deque<Activity> asking = new ArrayDeque<Activity>();
		asking.add(start(MainActivity.class, launcher));
		// The cap of 10 started activities ends the loop when a page keeps restarting itself.
		while (!asking.isEmpty() && opened.size() < 10) {
			Activity activity = asking.poll();
			// The last MainActivity still running wins, so a page restarted to show a refreshed
			// configuration is returned instead of the first one.
			if (activity instanceof MainActivity && !activity.isFinishing()) {
				shown = (MainActivity) activity;
			}
			Intent next;
			// Every intent the activity asked for is started. Each started activity is queued so
			// that its own requests are followed too.
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				Activity started = start(classOf(next), next);
				opened.add(started);
				asking.add(started);
			}
		}
		return shown;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// Only explicit intents can be followed; for any other, getComponent() is null.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone on Wi-Fi, as the app needs it to start its gateways and to mark its registry initialized. */
	public static void onWifi() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper while background work still posts to it, for at most five seconds. */
	public static void settle() {
		long end = System.currentTimeMillis() + 5000;
		int quiet = 0;
		// The loop ends after five checks in a row found the looper idle (about half a second of
		// quiet), or after five seconds in all.
		while (System.currentTimeMillis() < end && quiet < 5) {
			// Busy is measured before idle() runs the queue. The sleep then gives background
			// threads time to post more.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller still sees it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Draws what the activity's window shows into a PNG file. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a width or height of 0, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file needs a parent directory; a bare file name has none.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The first text view under the view that shows exactly this text, or null. */
	public static TextView findText(View view, String text) {
		// Views are searched depth first, children in order. contentEquals compares characters, so
		// styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view showing this text and starts, as Android would, the activity that the click asked for. */
	public static Activity clickAndFollow(Activity from, String text) {
		// Intents left from before the click are drained here.
		while (shadowOf(from).getNextStartedActivity() != null) {
			// activities asked for before the click are not the ones this click opens
		}
		// The text must be on screen; otherwise findText returns null and this throws.
		findText(from.getWindow().getDecorView(), text).performClick();
		settle();
		return follow(from);
	}

	/** Starts, as Android would, the next activity that the given one asked for. */
	public static Activity follow(Activity from) {
		// The activity must have asked for one; otherwise next is null and classOf throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		return start(classOf(next), next);
	}

	/** The texts of all text views under the view, to tell what a screen shows. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(texts(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
