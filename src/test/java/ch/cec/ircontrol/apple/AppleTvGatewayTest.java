package ch.cec.ircontrol.apple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.AppleTv;

/**
 * The Apple TV gateway as the app reads it from its gateway XML, logged in to a stand-in Apple TV on 127.0.0.1,
 * sending the device's remote commands and reading the play state and artwork. The gateway's worker only takes
 * queued commands while the phone is on Wi-Fi (NetworkGateway.isReady), so the tests hand each command to the
 * gateway as its worker does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppleTvGatewayTest {

	/**
	 * The AppleTv is created with this GUID, so a gateway whose remoteguid equals it is logged in;
	 * the last test uses another value and is not.
	 */
	private static final String GUID = "0000000000000A1B";

	private AppleTv appleTv;
	/**
	 * The play states the gateway has reported, in order; entries are added under the list's own
	 * lock.
	 */
	private final List<String> states = new ArrayList<String>();
	private final EventListener listener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only "state" events from the gateway "atv" are kept; its other properties and other
			// senders are ignored.
			if ("atv".equals(event.getSender()) && "state".equals(event.getProperty())) {
				synchronized (states) {
					states.add((String) event.getValue());
				}
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		// Clears the registry so the lookup of "atv" below finds this test's gateway rather than
		// one left from an earlier test.
		ControlRegistry.getInstance().reset();
		appleTv = new AppleTv(GUID);
		EventDispatcher.addListener(listener);
	}

	@After
	public void tearDown() {
		EventDispatcher.removeListener(listener);
		// Stops the AppleTv so it no longer serves on its port once the test is over.
		appleTv.stop();
	}

	private AppleTvGateway gateway(String guid) {
		// The port is the one the AppleTv listens on, and remoteguid decides whether login
		// succeeds.
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"AppleTV\"><id>atv</id>"
				+ "<ip>127.0.0.1</ip><port>" + appleTv.getPort() + "</port><remoteguid>" + guid + "</remoteguid>"
				+ "</Gateway></Items>");
		AppleTvGateway gateway = ControlRegistry.getInstance().findGatewayOfType("atv", AppleTvGateway.class);
		// Initialized directly because the tests call execute and accept themselves instead of
		// starting the gateway's worker.
		gateway.initialize();
		return gateway;
	}

	private void press(AppleTvGateway gateway, String command) throws InterruptedException {
		AppleTvDevice device = gateway.getGatewayListener();
		// Snapshots the prompt count, play flag and title so the loop below can tell when the
		// command has arrived.
		int before = appleTv.getPrompts().size();
		boolean playing = appleTv.isPlaying();
		String title = appleTv.getTitle();
		gateway.execute(device, device.findCommand(command));
		// Polls up to 50 times at 100 ms (about 5 s) until any of the three values changes; on
		// timeout it returns quietly and the caller's assertion reports the failure.
		for (int i = 0; i < 50 && appleTv.getPrompts().size() == before && appleTv.isPlaying() == playing
				&& appleTv.getTitle().equals(title); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void remoteCommandsAndPlayStateReachTheAppleTv() throws Exception {
		AppleTvGateway gateway = gateway(GUID);
		// True only after the login with the matching GUID has succeeded.
		assertTrue(gateway.isReachable2());
		assertEquals("Living Room", gateway.getNetworkName());
		assertEquals(ControlRegistry.getInstance().findDevice("atv"), gateway.getGatewayListener());

		assertEquals("Blue in Green", gateway.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "atv", "title")));
		assertEquals("337000", gateway.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "atv", "tracklen")));
		// By this point exactly one state event has been dispatched, "play".
		assertEquals(Arrays.asList("play"), states);
		assertTrue(gateway.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "atv", "image")) instanceof Bitmap);

		press(gateway, "pause");
		assertFalse(appleTv.isPlaying());
		// Checks the newest recorded state, which pause should have turned into "pause".
		assertEquals("pause", states.get(states.size() - 1));
		press(gateway, "skipforward");
		// press returns once the title changes, so this assertion checks the track skipped to.
		assertEquals("So What", appleTv.getTitle());
	}

	@Test
	public void menuAndArrowKeysAreSentAsPromptEntries() throws Exception {
		AppleTvGateway gateway = gateway(GUID);
		press(gateway, "menu");
		// menu is sent as a single prompt entry.
		assertEquals(Arrays.asList("menu"), appleTv.getPrompts());
		press(gateway, "left");
		// press returns after the first new entry, but left sends three (down at x 75, move and up
		// at x 50, y fixed at 100), so this waits until all four entries are there.
		for (int i = 0; i < 50 && appleTv.getPrompts().size() < 4; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("menu", "touchDown&time=0&point=75,100", "touchMove&time=1&point=50,100",
				"touchUp&time=2&point=50,100"), appleTv.getPrompts());
	}

	@Test
	public void aGatewayWithAnotherRemoteGuidIsNotLoggedIn() throws Exception {
		// A remoteguid that is not the AppleTv's GUID.
		AppleTvGateway gateway = gateway("00000000000000FF");
		assertFalse(gateway.isReachable2());
		// Without a login, property reads give null, while the network name is still available.
		assertNull(gateway.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "atv", "title")));
		assertNotNull(gateway.getNetworkName());
	}
}
