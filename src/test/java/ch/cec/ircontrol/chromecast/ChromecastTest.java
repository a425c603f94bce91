package ch.cec.ircontrol.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.bluesound.BluesoundSystemTest;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.Chromecast;

/**
 * The Chromecast gateway as the app reads it from its XML, at the port of a Chromecast stand-in on 127.0.0.1: a page's
 * Chromecast actions run the device's commands through the gateway's worker and the cast library, and the volume the
 * Chromecast reports reaches the control bound to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

	/**
	 * Set by the test itself, so tearDown stops whichever instance the test started.
	 */
	private Chromecast chromecast;

	@After
	public void tearDown() throws Exception {
		// Cleared first, so no gateway of this test answers for "tv" in the next one.
		ControlRegistry.getInstance().reset();
		chromecast.stop();
	}

	/** Runs a Chromecast action read from page XML, as a pressed button does. */
	private static void run(String command, String value) throws Exception {
		// A missing value leaves out the value element, as for muteon, pause and play, which take
		// none.
		PageController.createAction(BluesoundSystemTest.parse("<Action type=\"ChromeCast\"><device>tv</device><command>"
				+ command + "</command>" + (value == null ? "" : "<value>" + value + "</value>") + "</Action>")).execute();
	}

	@Test
	public void pageActionsSetVolumeMuteAndPlaybackAndTheReportedVolumeReachesTheControl() throws Exception {
		// The gateway XML takes whatever port getPort reports, so no fixed port has to be free.
		chromecast = new Chromecast(0);
		// Cleared again before adding, so only this gateway can answer for the device "tv".
		ControlRegistry.getInstance().reset();
		// the gateway as stored by the setup; its network check passes without Wi-Fi (the phone is never on Wi-Fi here)
		ChromecastGateway gateway = new ChromecastGateway(BluesoundSystemTest.parse("<Gateway type=\"ChromeCast\"><id>tv"
				+ "</id><ip>127.0.0.1</ip><port>" + chromecast.getPort() + "</port></Gateway>")) {
			@Override
			public boolean isNetworkAvailable() {
				// Marks the gateway connected, as a passing check would.
				updateConnected(true);
				return true;
			}
		};
		ControlRegistry.getInstance().addGateway(gateway);
		gateway.initialize();
		gateway.startWorker();

		run("volume", "40");
		// The page's 40 reaches the device as a level of 0.4: 40 / 100.
		assertEquals(0.4f, BluesoundSystemTest.await(() -> chromecast.getLevel(), 0.4f), 0);
		run("muteon", null);
		assertTrue(BluesoundSystemTest.await(() -> chromecast.isMuted(), true));
		run("pause", null);
		assertEquals("PAUSED", BluesoundSystemTest.await(() -> chromecast.getPlayerState(), "PAUSED"));
		run("play", null);
		assertEquals("PLAYING", BluesoundSystemTest.await(() -> chromecast.getPlayerState(), "PLAYING"));

		final List<Object> shown = new ArrayList<Object>();
		// as a slider bound to the device asks for the level when it is shown
		ControlRegistry.getInstance().findDeviceOfType("tv", ChromecastDevice.class).setResponse(value -> shown.add(value));
		// Read back, the level is the page's integer 40 again, not the float 0.4.
		assertEquals(Integer.valueOf(40), BluesoundSystemTest.await(() -> shown.isEmpty() ? null : shown.get(0), 40));
	}
}
