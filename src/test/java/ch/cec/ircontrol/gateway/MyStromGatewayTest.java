/*
 * Each test starts a MyStrom HTTP server for a given model and builds the gateway by hand from
 * XML, with readiness reduced to a resolvable address. It registers the gateway, builds a switch
 * device with the same id gw.switch, and starts the worker. Actions built from XML run through
 * that worker while the test polls the list of recorded events; only events whose sender is
 * gw.switch are kept, as property=value text. Reported values also become gateway properties,
 * which are read back through ImageCache.resolveServiceValue.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.MyStrom;

/**
 * The myStrom switch as the app reads it from its configuration (the gateway and its power switch device),
 * against a switch stand-in on 127.0.0.1, driven by myStrom actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStromGatewayTest {

	private MyStrom myStrom;
	/**
	 * The listener appends on another thread while run and the assertions read size and toString
	 * without a lock, which a copy-on-write list allows.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if ("gw.switch".equals(event.getSender())) {
				events.add(event.getProperty() + "=" + event.getValue());
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (myStrom != null) {
			myStrom.stop();
		}
	}

	/**
	 * The gateway and its switch device as the app reads them from their XML, the gateway's worker started; it
	 * sends without its Wi-Fi check (the phone is never on Wi-Fi here).
	 */
	private MyStromGateway configure(String model) throws Exception {
		// The model name ("switch" or "switch2") decides what the server reports.
		myStrom = new MyStrom(model);
		MyStromGateway gateway = new MyStromGateway(TcpGatewayTest.node("<Gateway type=\"MyStrom\" id=\"gw.switch\"><ip>127.0.0.1</ip>"
				+ "<port>" + myStrom.getPort() + "</port></Gateway>")) {
			@Override
			protected boolean isReady() {
				return resolveIp() != null;
			}
		};
		// The gateway is registered before the device XML is parsed, because the device names it
		// by id in its gateway attribute.
		ControlRegistry.getInstance().addGateway(gateway);
		new PageController((String) null).buildFromString(null, null,
				"<Items><Device type=\"MyStrom\" id=\"gw.switch\" gateway=\"gw.switch\"/></Items>");
		gateway.startWorker();
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	/**
	 * Waits until at least the given number of events is recorded, up to 300 times at 30 ms (about
	 * 9 s); it never fails itself, so the assertions afterwards report a shortfall. The parameter
	 * hides the field, hence this.events.
	 */
	private void run(String command, int events) throws Exception {
		PageController.createAction(TcpGatewayTest.node("<Action type=\"MyStrom\"><device>gw.switch</device><command>" + command
				+ "</command></Action>")).execute();
		for (int i = 0; i < 300 && this.events.size() < events; i++) {
			Thread.sleep(30);
		}
	}

	@Test
	public void powerOnSwitchesTheRelay() throws Exception {
		configure("switch");

		run("power.on", 1);

		assertTrue(myStrom.isOn());
		assertEquals("[power=on]", events.toString());
	}

	@Test
	public void stateReportBecomesEventsAndProperties() throws Exception {
		configure("switch");
		// Turning the relay on first makes the state report say on; the report also carries the
		// power value 42.5.
		myStrom.setOn(true);

		run("state", 2);

		assertEquals("[power=on, watt=42.5]", events.toString());
		assertEquals("on", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/power")));
		assertEquals("42.5", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/watt")));
	}

	@Test
	public void theSecondModelIsFoundByItsTemperature() throws Exception {
		MyStromGateway gateway = configure("switch2");

		// Initializing makes the gateway query the device; once it is active, the reported
		// temperature 21.8 has become both its level and the cause of the type name MyStrom Switch
		// 2.
		gateway.initialize();

		for (int i = 0; i < 300 && !gateway.isActive(); i++) {
			Thread.sleep(30);
		}
		assertEquals("MyStrom Switch 2", gateway.getTypeName());
		assertEquals(Float.valueOf(21.8f), gateway.getLevel());
		assertEquals("21.8", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/temperature")));
	}
}
