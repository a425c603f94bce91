/*
 * Builds two common network gateways from one configuration string, one with an address and one
 * without, and initializes both. It records every event the dispatcher delivers while they
 * initialize, then checks the order and the values of their connected events. The listener is
 * added only after building, so nothing fired during building is recorded. tearDown removes the
 * listener and empties the registry, so the next test starts without these gateways.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;

/**
 * The common network gateway as the app reads it from its configuration: it tells by its connected event
 * whether its host (here 127.0.0.1) answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonGatewayTest {

	private final List<String> events = new ArrayList<String>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The listener runs on the dispatcher's thread while the test thread reads the list,
			// so both sides lock on it.
			synchronized (events) {
				events.add(event.getSender() + "." + event.getProperty() + "=" + event.getValue());
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
	}

	@Test
	public void reachableHostMarksTheGatewayConnectedAndOneWithoutAddressNot() throws Exception {
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"CommonNetwork\" id=\"gw.nas\">"
				+ "<ip>127.0.0.1</ip><port>0</port></Gateway><Gateway type=\"CommonNetwork\" id=\"gw.none\"><port>0</port></Gateway></Items>");
		EventDispatcher.addListener(recorder);

		// The expected list puts gw.none's false event first, so the test relies on it arriving
		// before the reachable gateway answers.
		ControlRegistry.getInstance().findGatewayOfType("gw.none", CommonGateway.class).initialize();
		CommonGateway nas = ControlRegistry.getInstance().findGatewayOfType("gw.nas", CommonGateway.class);
		nas.initialize();

		// Polls up to 300 times at 30 ms, about 9 s, for the loopback host to answer; if it never
		// does, the assertion below fails and shows what was recorded.
		for (int i = 0; i < 300 && !nas.isConnected(); i++) {
			Thread.sleep(30);
		}
		synchronized (events) {
			assertEquals("[gw.none.connected=false, gw.nas.connected=true]", events.toString());
		}
	}
}
