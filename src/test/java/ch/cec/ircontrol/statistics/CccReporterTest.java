/*
 * Checks usage statistics against a local statistics server whose URL is stored under cccServerUrl
 * before each test. Each test launches the app once to get the privacy dialog and accepts it with
 * the analytics box ticked or not. It then launches the app again. With the box ticked, one
 * startup record must arrive under the id the server issued, which is also stored as cccid.
 * Without it, nothing may arrive within 1.5 s.
 */
package ch.cec.ircontrol.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.setup.DialogActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatisticsServer;

/**
 * Usage statistics are sent only after the user opted in on the privacy policy, to the server the setting names
 * (here the stand-in statistics server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class CccReporterTest {

	private StatisticsServer server;
	private SharedPreferences settings;

	@Before
	public void startServer() throws Exception {
		server = new StatisticsServer();
		// Mode 0 is private mode, and the same settings file name is what the app reads.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", 0);
		settings.edit().putString("cccServerUrl", server.getUrl()).commit();
	}

	@After
	public void stopServer() {
		// Reporting is switched off after every test, so a later test starts without it.
		CccReporter.setEnabled(false);
		server.stop();
	}

	@Test
	public void optedInStartIsReportedUnderTheIdTheServerGave() throws Exception {
		acceptPrivacyPolicy(AppHost.launch(), true);
		AppHost.launch();

		// Waits up to 5000 ms for one record.
		List<StatisticsServer.Record> records = server.awaitRecords(1, 5000);
		assertEquals(1, records.size());
		assertEquals(1, server.getIds().size());
		String id = server.getIds().keySet().iterator().next();
		assertEquals(id, settings.getString("cccid", null));
		assertEquals("cccagent", server.getUser());
		StatisticsServer.Record startup = records.get(0);
		assertEquals(id, startup.cccId);
		// Type 1 marks the startup record.
		assertEquals(1, startup.type);
		IRControlApplication app = IRControlApplication.getInstance();
		// The data joins variant, version and install time in milliseconds with hyphens.
		assertEquals(IRControlApplication.getVariant() + "-" + IRControlApplication.getVersion() + "-" + app.getInstallDate().getTime(), startup.data);
	}

	@Test
	public void nothingIsSentWithoutTheOptIn() throws Exception {
		acceptPrivacyPolicy(AppHost.launch(), false);
		AppHost.launch();

		// The 1500 ms wait has to end with no record.
		assertTrue(server.awaitRecords(1, 1500).isEmpty());
		assertTrue(server.getIds().isEmpty());
	}

	/** Accepts the privacy policy that the first start shows, with the data analytics box ticked or not. */
	private static void acceptPrivacyPolicy(Activity main, boolean analytics) {
		// The loop keeps the last DialogActivity among the opened activities; if none was opened,
		// dialog stays null and the next line throws.
		Activity dialog = null;
		for (Activity opened : AppHost.opened) {
			if (opened instanceof DialogActivity) {
				dialog = opened;
			}
		}
		View window = dialog.getWindow().getDecorView();
		if (analytics) {
			// The first CheckableButton found depth-first in the dialog is the one clicked as the
			// analytics box.
			find(window, CheckableButton.class).performClick();
		}
		AppHost.findText(window, "Accept").performClick();
		// Accepting, with or without analytics, must mark the privacy policy as accepted.
		assertTrue(IRControlApplication.getInstance().isPrivacyAccepted());
	}

	/**
	 * Depth-first search that checks the view before its children and returns the first match; it
	 * returns null if no view matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
