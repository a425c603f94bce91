/*
 * Each test starts a WebRelay HTTP server on its own port and builds a gateway and a device whose
 * command URLs point at that port. It then either fires an action or calls the gateway directly,
 * and waits for the event a response handler produces. A handler applies its regular expression to
 * the reply and fires the captured text under its parameter name, with the device id as sender.
 * tearDown removes the listener, empties the registry and stops the server, so servers and
 * registry entries do not leak between tests.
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

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.WebRelay;

/**
 * The HTTP gateway and an HTTP device as the app reads them from its configuration, driven by HTTP actions
 * through the gateway's worker against a web relay stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGatewayTest {

	private WebRelay relay;
	private final List<Event> events = new ArrayList<Event>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			synchronized (events) {
				events.add(event);
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (relay != null) {
			relay.stop();
		}
	}

	private String command(String id, String method, String path, String body, String handlers) {
		return "<command><id>" + id + "</id><method>" + method + "</method><url>127.0.0.1:" + relay.getPort() + path
				+ "</url>" + (body == null ? "" : "<body>" + body + "</body>") + handlers + "</command>";
	}

	/**
	 * Captures the word after relay= in the reply and fires it as property relay; the tests expect
	 * the captured word ("on", "off") as the value, so #value stands for that group.
	 */
	private static final String RELAY_VALUE = "<responsehandler><id>state</id><expression>relay=(\\w+)</expression>"
			+ "<parameter>relay</parameter><value>#value</value></responsehandler>";

	/** Reads the gateway and the device from configuration XML and starts the gateway as the app does online. */
	private HttpGateway configure(String commands) {
		// The gateway element has no address; every command URL names the host and port itself.
		String xml = "<Items><Gateway type=\"HTTPGateway\" id=\"gw.http\"/><Device type=\"HTTPDevice\" id=\"web\" gateway=\"gw.http\">"
				+ "<commands>" + commands + "</commands></Device></Items>";
		new PageController((String) null).buildFromString(null, null, xml);
		HttpGateway gateway = ControlRegistry.getInstance().findGatewayOfType("gw.http", HttpGateway.class);
		gateway.initialize();
		// The worker must run before any action is executed, because actions are handed to it; the
		// listener is added last so setup events are not recorded.
		gateway.startWorker();
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Returns the first recorded event with the property, checking every 50 ms up to 100 times
	 * (about 5 s). Because the list is only appended to, an older match always wins over a later
	 * one.
	 */
	private Event awaitEvent(String property) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (events) {
				for (Event event : events) {
					if (property.equals(event.getProperty())) {
						return event;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + property + " event in " + events);
	}

	@Test
	public void httpActionSwitchesTheRelayAndTheReplyBecomesAnEvent() throws Exception {
		relay = new WebRelay();
		configure(command("on", "GET", "/relay?state=on", null, RELAY_VALUE));

		// The action is executed through the gateway's worker on another thread, so the reply is
		// awaited rather than checked at once.
		PageController.createAction(node("<Action type=\"HTTP\"><device>web</device><command>on</command></Action>")).execute();

		Event event = awaitEvent("relay");
		assertEquals("web", event.getSender());
		assertEquals("on", event.getValue());
		assertTrue(relay.isOn());
	}

	@Test
	public void deviceStateIsReadThroughItsHandler() throws Exception {
		relay = new WebRelay();
		configure(command("status", "GET", "/relay", null, RELAY_VALUE));

		// The property names device web, command status and handler id state; the lookup sends the
		// command and returns "off", the relay's state before anything switched it.
		assertEquals("off", ImageCache.resolveServiceValue(new DynamicProperty("Device:web/status#state")));
	}

	@Test
	public void postSendsItsBody() throws Exception {
		relay = new WebRelay();
		HttpGateway gateway = configure(command("switch", "POST", "/relay", "on", RELAY_VALUE));
		HttpDevice web = ControlRegistry.getInstance().findDeviceOfType("web", HttpDevice.class);

		// Called on the test thread, so the relay's method and state are checked right after it
		// returns; only the event is awaited.
		gateway.execute(web, web.findCommand("switch"));

		assertEquals("POST", relay.getLastMethod());
		assertTrue(relay.isOn());
		assertEquals("on", awaitEvent("relay").getValue());
	}

	@Test
	public void anHttpErrorReachesTheHandlersAsText() throws Exception {
		relay = new WebRelay();
		// The handler has no id and matches the text "HTTP Error" plus the status code, so a
		// failed request reaches the handlers as that text; the unknown path /nothing yields 404.
		HttpGateway gateway = configure(command("missing", "GET", "/nothing", null, "<responsehandler><expression>HTTP Error (\\d+)"
				+ "</expression><parameter>error</parameter><value>#value</value></responsehandler>"));
		HttpDevice web = ControlRegistry.getInstance().findDeviceOfType("web", HttpDevice.class);

		gateway.execute(web, web.findCommand("missing"));

		assertEquals("404", awaitEvent("error").getValue());
	}
}
