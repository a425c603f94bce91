/*
 * configure starts a Projector on a TCP port and builds the TCP gateway by hand, with readiness
 * reduced to resolving its address. It registers the gateway before parsing device beamer, which
 * names it by id, then initializes it and waits up to 9 s for connected before starting the
 * worker. A command is a list of tcpnetcommand steps, each with an op, an optional sequence and
 * response handlers. Tests run commands through an XML action, a GenericAction with a Receiver,
 * resolveServiceValue, or gateway.execute directly. node is package-visible and reused by the
 * other gateway tests.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TcpDeviceGateway;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.Receiver;
import standin.Projector;

/**
 * The TCP gateway and a TCP device with step sequences and response handlers, as the app reads them from its
 * configuration, against a projector stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpGatewayTest {

	private Projector projector;
	/** The events the device sends (the gateway's own connected event may still arrive). */
	private final List<Event> events = new ArrayList<Event>();
	/**
	 * Filters on sender beamer, so the gateway's own events stay out of the list.
	 */
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if ("beamer".equals(event.getSender())) {
				events.add(event);
			}
		}
	};

	@After
	public void tearDown() throws Exception {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (projector != null) {
			projector.close();
		}
	}

	/**
	 * The sequence element is left out when null; the Java text "\\r" puts a backslash-r into the
	 * XML, which the last test shows is sent as a line break, since "PWR ON\\rPWR OFF\\r" arrives
	 * as two lines.
	 */
	private static String step(String op, String sequence, String handlers) {
		return "<tcpnetcommand><op>" + op + "</op>" + (sequence == null ? "" : "<sequence>" + sequence + "</sequence>")
				+ handlers + "</tcpnetcommand>";
	}

	/**
	 * Handler with id state: captures the word after PWR= and fires it as property power.
	 */
	private static final String POWER_VALUE = "<responsehandler><id>state</id><expression>PWR=(\\w+)</expression>"
			+ "<parameter>power</parameter><value>#value</value></responsehandler>";

	/**
	 * Reads gateway and device from configuration XML, initializes the gateway (its ping marks it connected) and
	 * starts its worker, which sends without its Wi-Fi check (the phone is never on Wi-Fi here).
	 */
	private TcpDeviceGateway configure(String commands) throws Exception {
		projector = new Projector();
		TcpGateway gateway = new TcpGateway(node("<Gateway type=\"TCP\" id=\"gw.tcp\"><ip>127.0.0.1</ip><port>"
				+ projector.getTcpPort() + "</port></Gateway>")) {
			@Override
			protected boolean isReady() {
				return resolveIp() != null;
			}
		};
		ControlRegistry.getInstance().addGateway(gateway);
		new PageController((String) null).buildFromString(null, null, "<Items><Device type=\"TCPDevice\" id=\"beamer\" "
				+ "gateway=\"gw.tcp\"><commands>" + commands + "</commands></Device></Items>");
		gateway.initialize();
		for (int i = 0; i < 300 && !gateway.isConnected(); i++) {
			Thread.sleep(30);
		}
		// A failed ping fails the test here, before any command is tried.
		assertTrue(gateway.isConnected());
		gateway.startWorker();
		EventDispatcher.addListener(recorder);
		return ControlRegistry.getInstance().findDeviceOfType("beamer", TcpDeviceGateway.class);
	}

	/**
	 * Parses the string with a default DOM builder and returns its root element, the form the
	 * gateway constructors and createAction take.
	 */
	static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static TcpGateway gateway() {
		return ControlRegistry.getInstance().findGatewayOfType("gw.tcp", TcpGateway.class);
	}

	@Test
	public void deviceActionSwitchesTheDeviceAndTheReplyFiresItsHandlers() throws Exception {
		configure("<command><id>on</id>" + step("OPEN_SEND_RECEIVE_CLOSE", "PWR ON\\r", POWER_VALUE) + "</command>");

		PageController.createAction(node("<Action type=\"Generic\"><device>beamer</device><command>on</command></Action>")).execute();

		// Waits for both events, since the action runs on the worker thread.
		for (int i = 0; i < 300 && events.size() < 2; i++) {
			Thread.sleep(30);
		}
		assertTrue(projector.isOn());
		assertEquals(2, events.size());
		assertEquals("power", events.get(0).getProperty());
		assertEquals("ON", events.get(0).getValue());
		// A handler with an id also fires a second event named command id, '#', handler id
		// ("on#state") carrying the same value.
		assertEquals("on#state", events.get(1).getProperty());
		assertEquals("ON", events.get(1).getValue());
	}

	@Test
	public void aControlsStateActionGetsTheValueTheReplyGives() throws Exception {
		configure("<command><id>query</id>" + step("OPEN_SEND_RECEIVE_CLOSE", "PWR?\\r", POWER_VALUE) + "</command>");
		final List<Object> replies = new ArrayList<Object>();

		// as a power switch or a wheel asks for the state it shows
		new GenericAction("beamer", "query", new Receiver() {
			@Override
			public void receive(Object reply) {
				synchronized (replies) {
					replies.add(reply);
				}
			}
		}).execute();

		for (int i = 0; i < 300 && replies.isEmpty(); i++) {
			Thread.sleep(30);
		}
		synchronized (replies) {
			assertEquals("[OFF]", replies.toString());
		}
	}

	@Test
	public void stateIsReadThroughAHandlerOfTheSequence() throws Exception {
		configure("<command><id>query</id>" + step("OPEN_SEND_RECEIVE_CLOSE", "PWR?\\r", POWER_VALUE) + "</command>");

		// The property names device beamer, command query and handler id state, the same
		// command#handler form as the event property above.
		assertEquals("OFF", ImageCache.resolveServiceValue(new DynamicProperty("Device:beamer/query#state")));
	}

	@Test
	public void stepsOpenSendReadALineAndCloseAndAMatchFiresItsValue() throws Exception {
		// The two lines are sent in one write and two lines are read back; only the second
		// READ_LINE has a handler, so the first line read can fire nothing.
		TcpDeviceGateway beamer = configure("<command><id>off</id>" + step("OPEN_SOCKET", null, "")
				+ step("SEND_DATA", "PWR ON\\rPWR OFF\\r", "") + step("READ_LINE", null, "")
				+ step("READ_LINE", null, "<responsehandler><expression>PWR=OFF</expression><parameter>lamp</parameter>"
						+ "<value>dark</value></responsehandler>")
				+ step("CLOSE_SOCKET", null, "") + "</command>");

		// Run on the test thread, so the received lines and events are checked at once; the
		// handler has no id, so only its lamp event fires, not a second command#id event.
		gateway().execute(beamer, beamer.findCommand("off"));

		assertEquals("[PWR ON, PWR OFF]", projector.getReceived().toString());
		assertEquals(1, events.size());
		assertEquals("lamp", events.get(0).getProperty());
		assertEquals("dark", events.get(0).getValue());
	}
}
