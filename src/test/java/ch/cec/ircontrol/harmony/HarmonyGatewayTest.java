package ch.cec.ircontrol.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.HarmonyHub;

/**
 * The Harmony gateway and a Harmony device as the app reads them from its configuration, against a hub
 * stand-in on 127.0.0.1: pairing, authorization and configuration on initialize, a command's press and
 * release, the hub's functions as commands, and the hub's answer to discovery. The discovery broadcast itself
 * is not sent (loopback only).
 */
@RunWith(RobolectricTestRunner.class)
public class HarmonyGatewayTest {

	/**
	 * Assigned by configure; tearDown closes it only when a test got that far.
	 */
	private HarmonyHub hub;
	private final List<String> events = new ArrayList<String>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only this gateway's events are kept. They arrive on the gateway's own threads, hence
			// the lock around the list.
			if ("gw.harmony".equals(event.getSender())) {
				synchronized (events) {
					events.add(event.getProperty() + "=" + event.getValue());
				}
			}
		}
	};

	@After
	public void tearDown() throws Exception {
		EventDispatcher.removeListener(recorder);
		// The registry is a singleton, so each test leaves it empty for the next one.
		ControlRegistry.getInstance().reset();
		if (hub != null) {
			hub.close();
		}
	}

	/**
	 * The gateway as read from its XML; with listen, it only listens for the hubs' answers to discovery. Its
	 * worker sends without the Wi-Fi check (the phone is never on Wi-Fi here).
	 */
	private HarmonyGateway configure(final boolean listen) throws Exception {
		hub = new HarmonyHub();
		String xml = "<Gateway type=\"Harmony\" id=\"gw.harmony\"><ip>127.0.0.1</ip><port>" + hub.getPort() + "</port></Gateway>";
		HarmonyGateway gateway = new HarmonyGateway(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()) {
			// Without listen, no worker thread is started. With listen, only the listener for the
			// hubs' discovery answers runs.
			@Override
			public synchronized void createWorkerThread() {
				if (listen) {
					startBroadcastListener();
				}
			}

			@Override
			protected boolean isReady() {
				// Ready as soon as the configured address resolves, whatever the network type.
				return resolveIp() != null;
			}
		};
		// The gateway must be registered before the device XML is read, because the device names
		// "gw.harmony" as its gateway.
		ControlRegistry.getInstance().addGateway(gateway);
		new PageController((String) null).buildFromString(null, null, "<Items><Device type=\"Harmony\" id=\"tv\" gateway=\"gw.harmony\">"
				+ "<harmony.device>" + HarmonyHub.DEVICE_ID + "</harmony.device><commands><command><id>poweron</id>"
				+ "<harmony.name>PowerOn</harmony.name></command></commands></Device></Items>");
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	@Test
	public void initializedHubSendsACommandAsPressAndRelease() throws Exception {
		HarmonyGateway gateway = configure(false);

		gateway.initialize();
		gateway.startWorker();
		HarmonyDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", HarmonyDevice.class);
		tv.connect();
		// Waits at most 300 × 30 ms, about 9 s, for the device to connect.
		for (int i = 0; i < 300 && !tv.isConnected(); i++) {
			Thread.sleep(30);
		}
		PageController.createAction(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<Action type=\"IR\"><device>tv</device><command>poweron</command></Action>".getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement()).execute();
		// A command ends as two hub actions, so the test waits for both.
		for (int i = 0; i < 300 && hub.getActions().size() < 2; i++) {
			Thread.sleep(30);
		}

		assertTrue(gateway.openSocket());
		assertTrue(events.toString(), events.contains("initialized=true"));
		// Press must come before release, for the same function.
		assertEquals("[press " + HarmonyHub.POWER_ON + ", release " + HarmonyHub.POWER_ON + "]", hub.getActions().toString());
	}

	@Test
	public void theHubsFunctionsBecomeCommands() throws Exception {
		HarmonyGateway gateway = configure(false);
		gateway.initialize();

		HarmonyCommand[] commands = gateway.getDeviceActions(ControlRegistry.getInstance().findDevice("tv"), HarmonyHub.DEVICE_ID);

		assertEquals(1, commands.length);
		assertEquals("poweron", commands[0].getCommandId());
		assertEquals("PowerOn", commands[0].getHarmonyName());
	}

	@Test
	public void theHubsAnswerToDiscoveryGivesItsProperties() throws Exception {
		HarmonyGateway gateway = configure(true);
		gateway.initialize();

		boolean sent = false;
		// Announcing is retried up to 50 times, 50 ms apart (2.5 s), for as long as it throws.
		for (int i = 0; i < 50 && !sent; i++) {
			try {
				hub.announce(6444, "Living Hub");
				sent = true;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		// the listener fires the event after it has cached the answer
		for (int i = 0; i < 300 && !events.contains("broadcastresult=127.0.0.1"); i++) {
			// Waits up to 300 × 50 ms, 15 s, for the event.
			Thread.sleep(50);
		}

		assertEquals("Living Hub", gateway.getProperty("friendlyName"));
		assertEquals("harmony-hub - owner@example.org", gateway.getNetworkName());
		assertTrue(events.toString(), events.contains("broadcastresult=127.0.0.1"));
	}
}
