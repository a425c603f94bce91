/*
 * Drives the Control Tower dialog end to end against a local HTTP server. setUp seeds that server
 * with one account and two models, stores its URL in both Control Tower settings and only then
 * launches the app. Each test opens the dialog through open, which leaves a DialogActivity intent
 * that nextDialog turns into a running dialog, and picks rows through the dialog's private
 * SelectionPanel fields. The IrTrans test logs in first and has the chosen model's code set
 * mailed. The iTach test never logs in: its codes come back through the overridden onCodesParsed
 * into imported.
 */
package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.irdb.ControlTower;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.itach.GcIrSignal;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import standin.ControlTowerServer;

/**
 * The Control Tower dialog as the device setup opens it, against the IR code database stand-in on 127.0.0.1
 * (the settings controlTowerUrl and controlTowerApiUrl point the app at it): login, browse brand, type and
 * model, and the code set mailed or imported.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTowerDialogTest {

	/**
	 * A new server is made in setUp and closed in tearDown, so no account, session or mail
	 * outlives one test.
	 */
	private ControlTowerServer server;
	/**
	 * Only the onCodesParsed override in open adds to this list, so it holds just the codes
	 * imported during the current test.
	 */
	private final List<IrCode> imported = new ArrayList<IrCode>();

	@Before
	public void setUp() throws Exception {
		server = new ControlTowerServer();
		server.addAccount("user@example.org", "secret");
		// The codes are listed as Power, Mute, and the mail assertion later expects the function
		// names in that same order.
		server.addModel("1234", "Acme", "TV", "T-100", Arrays.asList(
				new ControlTowerServer.Code("Power", "sendir,1:1,1,38000,1,1,343,171,21,64,21,1673", "0000 006D 0000 0002 0157 00AB 0015 0040"),
				new ControlTowerServer.Code("Mute", "sendir,1:1,1,38000,1,1,343,171,21,21,21,1673", "0000 006D 0000 0002 0157 00AB 0015 0015")));
		server.addModel("2001", "A/V Pro", "Receiver", "R-2", Arrays.asList(
				new ControlTowerServer.Code("Power", "sendir,1:1,1,38000,1,1,96,24,48,24,24,1000", "0000 006D 0000 0002 0060 0018 0030 0018")));
		// commit writes synchronously, so both URLs are stored before the app is launched on the
		// next line.
		IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putString("controlTowerUrl", server.getUrl()).putString("controlTowerApiUrl", server.getUrl()).commit();
		AppHost.launch();
	}

	@After
	public void tearDown() {
		// The guard is needed because the iTach test never logs in.
		if (ControlTower.getInstance().isLoggedIn()) {
			ControlTower.getInstance().logout();
		}
		DialogActivity.dismissAll();
		server.close();
	}

	/**
	 * The anonymous subclass sends parsed codes into imported; showDialog only asks for a
	 * DialogActivity, and nextDialog then starts it and returns the dialog.
	 */
	private ControlTowerDialog open(ch.cec.ircontrol.device.Device2 device) {
		new ControlTowerDialog(IRControlApplication.getCurrentActivity(), device, 0, 0) {
			@Override
			public void onCodesParsed(IrCode[] codes) {
				imported.addAll(Arrays.asList(codes));
			}
		}.showDialog();
		return nextDialog(ControlTowerDialog.class);
	}

	/** Starts the DialogActivity the current activity asked for, as Android does, and gives its dialog. */
	private static <T extends DialogView> T nextDialog(Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so consecutive calls handle the
		// requested dialogs one by one, in the order they were asked for.
		Intent intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		assertNotNull("a dialog was asked for", intent);
		// setup() runs the activity through its start-up lifecycle, so the dialog view is attached
		// to the window before it is searched.
		Activity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		AppHost.settle();
		return type.cast(find(activity.getWindow().getDecorView(), DialogView.class));
	}

	/**
	 * Depth-first search that checks the root before its children and returns the first match; it
	 * returns null if no view matches.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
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

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, Class<?> declaring, String name) throws Exception {
		java.lang.reflect.Field f = declaring.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Taps the row of the dialog's list that shows this item. */
	private static void pick(ControlTowerDialog dialog, String panel, String item) throws Exception {
		SelectionPanel selection = field(dialog, ControlTowerDialog.class, panel);
		ListView list = find(selection.getContainer(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			// A row matches on its string form or, for a DeviceModel, on getName, so a model row
			// can be found by a name such as T-100 whatever its toString gives.
			if (item.equals(String.valueOf(list.getItemAtPosition(i))) || list.getItemAtPosition(i) instanceof ch.cec.ircontrol.irdb.DeviceModel
					&& item.equals(((ch.cec.ircontrol.irdb.DeviceModel) list.getItemAtPosition(i)).getName())) {
				// The row view is built fresh from the adapter, and the position is passed as the
				// id as well.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// Settling lets the dialog fill the next list before the caller picks from it.
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no row " + item + " in " + panel);
	}

	/**
	 * The same LoginDialog stays in use after a failed attempt, which is why the test can read its
	 * errorView and then try again.
	 */
	private static void login(LoginDialog login, String password) throws Exception {
		((EditText) field(login, LoginDialog.class, "emailField")).setText("user@example.org");
		((EditText) field(login, LoginDialog.class, "passwordField")).setText(password);
		login.getOkButton().performClick();
		AppHost.settle();
	}

	@Test
	public void loginBrowseAndRequestTheCodeSetByMail() throws Exception {
		// For this device the dialog first asks for a LoginDialog, which nextDialog fetches next.
		ControlTowerDialog dialog = open(new IrTransDevice());
		LoginDialog login = nextDialog(LoginDialog.class);

		login(login, "wrong");
		assertEquals("Access declined", ((TextView) field(login, LoginDialog.class, "errorView")).getText().toString());
		login(login, "secret");
		assertTrue(ControlTower.getInstance().isLoggedIn());

		// Picking one brand and then another checks that the type and model lists follow the
		// latest brand choice.
		pick(dialog, "brandList", "A/V Pro");
		pick(dialog, "brandList", "Acme");
		pick(dialog, "typeList", "TV");
		pick(dialog, "modelList", "T-100");
		dialog.getOkButton().performClick();
		AppHost.settle();

		// Each mail is recorded as account, model id and function names, here 1234 with
		// Power,Mute.
		assertEquals("[user@example.org: 1234: Power,Mute]", server.getMails().toString());
		ControlTower.getInstance().logout();
		// After logout the server must hold no open session.
		assertEquals(0, server.getSessionCount());
	}

	@Test
	public void itachDeviceImportsTheCodeSetWithoutLogin() throws Exception {
		GcItachDevice tv = new GcItachDevice();
		ControlTowerDialog dialog = open(tv);

		pick(dialog, "brandList", "A/V Pro");
		pick(dialog, "typeList", "Receiver");
		pick(dialog, "modelList", "R-2");
		dialog.getOkButton().performClick();
		AppHost.settle();

		assertEquals(1, imported.size());
		assertEquals("Power", imported.get(0).getFunction());
		// The command made by the device is loaded from the imported code, and its sequence is the
		// sendir string without its first three fields: "sendir,1:1,1,38000,…" gives "38000,…".
		GcIrSignal power = (GcIrSignal) tv.createCommand();
		power.loadFrom(imported.get(0));
		assertEquals("38000,1,1,96,24,48,24,24,1000", power.getSequence());
	}
}
