package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.MyStrom;

/**
 * The myStrom switch as the app reads it from its configuration (the gateway and its power switch device),
 * against a switch stand-in on 127.0.0.1. Commands run as the gateway's worker runs them (execute), since the
 * worker sends only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStromGatewayTest {

	private MyStrom myStrom;
	private final List<String> events = new ArrayList<String>();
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

	private MyStromGateway configure(String model) throws Exception {
		myStrom = new MyStrom(model);
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"MyStrom\" id=\"gw.switch\"><ip>127.0.0.1</ip>"
				+ "<port>" + myStrom.getPort() + "</port></Gateway><Device type=\"MyStrom\" id=\"gw.switch\" gateway=\"gw.switch\"/></Items>");
		EventDispatcher.addListener(recorder);
		return ControlRegistry.getInstance().getGateway2("gw.switch", MyStromGateway.class);
	}

	@Test
	public void powerOnSwitchesTheRelay() throws Exception {
		MyStromGateway gateway = configure("switch");
		PowerSwitchDevice device = ControlRegistry.getInstance().getDevice5("gw.switch", PowerSwitchDevice.class);

		gateway.execute(device, device.findCommand("power.on"));

		assertTrue(myStrom.isOn());
		assertEquals("[power=on]", events.toString());
	}

	@Test
	public void stateReportBecomesEventsAndProperties() throws Exception {
		MyStromGateway gateway = configure("switch");
		myStrom.setOn(true);
		PowerSwitchDevice device = ControlRegistry.getInstance().getDevice5("gw.switch", PowerSwitchDevice.class);

		gateway.execute(device, device.findCommand("state"));

		assertEquals("[power=on, watt=42.5]", events.toString());
		assertEquals("on", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/power")));
		assertEquals("42.5", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/watt")));
	}

	@Test
	public void theSecondModelIsFoundByItsTemperature() throws Exception {
		MyStromGateway gateway = configure("switch2");

		gateway.initialize();

		for (int i = 0; i < 100 && !gateway.isActive(); i++) {
			Thread.sleep(30);
		}
		assertEquals("MyStrom Switch 2", gateway.getTypeName());
		assertEquals(Float.valueOf(21.8f), gateway.getLevel());
		assertEquals("21.8", ImageCache.resolveServiceValue(new DynamicProperty("Gateway:gw.switch/temperature")));
	}
}
