/*
 * Checks the myStrom bulb and button gateways as the app builds them from XML, each talking to a
 * local server on 127.0.0.1. configureBulb parses a gateway node, registers the gateway, starts
 * its worker and adds a listener that records the bulb gateway's events as "property=value". The
 * button test instead builds a whole page of items from one XML string, then sends the button
 * server a malformed request followed by a press. Results arrive on other threads, so each test
 * polls with bounded sleeps. tearDown undoes registration and stops whichever servers the test
 * created.
 */
package ch.cec.ircontrol.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.MyStrom;
import standin.WebRelay;

/**
 * The myStrom bulb and button as the app reads them from its configuration, against a bulb stand-in on
 * 127.0.0.1 and a button press sent to the app's button server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStromDevicesTest {

	/**
	 * Set only by configureBulb; tearDown checks it for null because the button test never creates
	 * a bulb.
	 */
	private MyStrom bulb;
	private WebRelay relay;
	/**
	 * The gateway's worker thread adds entries while the test thread reads them, so the list must
	 * tolerate concurrent access; its toString gives the "[state=on]" form the colour test
	 * compares against.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only events whose sender is the bulb gateway's id are recorded, so events from other
			// senders cannot change the asserted list.
			if ("gw.bulb".equals(event.getSender())) {
				events.add(event.getProperty() + "=" + event.getValue());
			}
		}
	};

	@After
	public void tearDown() {
		// Listener and registry are cleared so the next test starts with no recorder and no
		// gateways left over from this one.
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (bulb != null) {
			bulb.stop();
		}
		if (relay != null) {
			relay.stop();
		}
	}

	/**
	 * The bulb's gateway as the app reads it from its XML (it makes the bulb's device), its worker started; it
	 * sends without its Wi-Fi check (the phone is never on Wi-Fi here).
	 */
	private MyStromBulb configureBulb() throws Exception {
		bulb = new MyStrom("bulb");
		// The port comes from the bulb server, so the gateway sends to the local server rather
		// than to port 80.
		MyStromBulb gateway = new MyStromBulb(node("<Gateway type=\"MyStromBulb\" id=\"gw.bulb\"><ip>127.0.0.1</ip><port>"
				+ bulb.getPort() + "</port><mac>5c:cf:7f:0a:0b:0c</mac></Gateway>")) {
			@Override
			protected boolean isReady() {
				return resolveIp() != null;
			}
		};
		ControlRegistry.getInstance().addGateway(gateway);
		gateway.startWorker();
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	/**
	 * Parses the UTF-8 bytes of the string and returns the root element, the form taken by the
	 * gateway constructor and by createAction.
	 */
	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void colourActionSwitchesTheBulbOnInItsColour() throws Exception {
		configureBulb();

		PageController.createAction(node("<Action type=\"Color\"><device>gw.bulb</device><command>setstate</command>"
				+ "<state>On</state><color>#ff8000</color></Action>")).execute();

		// Polls at most 300 times at 30 ms, roughly 9 s, and stops at the first recorded event.
		for (int i = 0; i < 300 && events.isEmpty(); i++) {
			Thread.sleep(30);
		}
		assertEquals("[state=on]", events.toString());
		assertTrue(bulb.isOn());
		// "#ff8000" is read back from the bulb as eight upper-case hex digits with a leading "00"
		// byte.
		assertEquals("00FF8000", bulb.getColor());
	}

	@Test
	public void aBulbThatIsOffReadsAsOff() throws Exception {
		MyStromBulb gateway = configureBulb();
		MyStromBulbDevice device = gateway.getDevice();

		// as the colour wheel asks for the state
		BulbStateRequest state = (BulbStateRequest) device.getSettings();
		// setInfo fills the request with the bulb's reported state; this bulb is never switched
		// on, so the model is off.
		gateway.setInfo(state);

		assertEquals(PowerState.off, state.getModel());
	}

	@Test
	public void buttonPressRunsItsMacro() throws Exception {
		relay = new WebRelay();
		// The button's macropressed names macro m.lamp, whose HTTP action calls the relay's
		// /relay?state=on through the HTTP gateway.
		new PageController((String) null).buildFromString(null, null, "<Items>"
				+ "<Gateway type=\"MyStromButton\" id=\"gw.button\"><ip>127.0.0.1</ip><port>80</port><mac>5c:cf:7f:01:02:03</mac>"
				+ "<macropressed>m.lamp</macropressed></Gateway><Gateway type=\"HTTPGateway\" id=\"gw.http\"/>"
				+ "<Device type=\"HTTPDevice\" id=\"lamp\" gateway=\"gw.http\"><commands><command><id>on</id>"
				+ "<url>127.0.0.1:" + relay.getPort() + "/relay?state=on</url></command></commands></Device>"
				+ "<Macro id=\"m.lamp\"><Action type=\"HTTP\"><device>lamp</device><command>on</command></Action></Macro></Items>");
		// The HTTP gateway's worker must be running, otherwise the macro's request is never sent.
		ControlRegistry.getInstance().findGatewayOfType("gw.http", HttpGateway.class).startWorker();
		// starts the server the buttons call (port 8080)
		ControlRegistry.getInstance().findGatewayOfType("gw.button", MyStromButtonDevice.class).initialize();

		// first a bad request (no HTTP version) the server must get over
		Socket bad = null;
		// Retries up to 50 times, 50 ms apart, while the button server starts; if it never
		// accepts, bad stays null and the next line throws.
		for (int i = 0; i < 50 && bad == null; i++) {
			try {
				bad = new Socket("127.0.0.1", ButtonBroker.WEB_PORT1);
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		// A 9 s read timeout makes a server that never closes the socket fail the test instead of
		// hanging it.
		bad.setSoTimeout(9000);
		bad.getOutputStream().write("GET /x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// read returns -1 only once the server has closed the connection.
		while (bad.getInputStream().read() >= 0) {
			// until the server has done with it
		}
		bad.close();

		ExecutorService button = Executors.newSingleThreadExecutor();
		Future<Integer> press = button.submit(() -> MyStrom.press(ButtonBroker.WEB_PORT1, "5c:cf:7f:01:02:03", "single"));
		int status = 0;
		try {
			// On a timeout, status stays 0, so the assertion below fails with its message.
			status = press.get(9, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// not answered
		} finally {
			// shutdownNow interrupts a press that is still waiting for an answer.
			button.shutdownNow();
		}
		assertEquals("the press after the bad request is answered", 200, status);
		// The macro switches the relay asynchronously; polls for up to about 9 s.
		for (int i = 0; i < 300 && !relay.isOn(); i++) {
			Thread.sleep(30);
		}
		assertTrue(relay.isOn());
	}
}
