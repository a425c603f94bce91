/*
 * Opens an Intertechno listener in the constructor; JUnit 4 creates a new instance for each test
 * method, so every test gets its own listener, and tearDown closes it. Each test builds gateway
 * itgw at that listener's port plus one device, looks up commands by name on the device, and runs
 * them through gateway.execute on the test thread. It then reads the state the listener recorded
 * under the socket's address.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.IntertechnoPowerDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.Intertechno;

/**
 * The Intertechno gateway and its power sockets as the app reads them from its configuration, against the
 * ITGW-433 stand-in on 127.0.0.1. Commands run as the gateway's worker runs them (execute).
 */
@RunWith(RobolectricTestRunner.class)
public class IntertechnoGatewayTest {

	private final Intertechno itgw;

	public IntertechnoGatewayTest() throws Exception {
		itgw = new Intertechno();
	}

	@After
	public void tearDown() {
		ControlRegistry.getInstance().reset();
		itgw.close();
	}

	private IntertechnoGateway configure(String devices) {
		// The devices XML is placed inside Items after the gateway, which the devices name in
		// their gateway attribute.
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"Intertechno\" id=\"itgw\"><ip>127.0.0.1</ip><port>"
				+ itgw.getPort() + "</port></Gateway>" + devices + "</Items>");
		return ControlRegistry.getInstance().findGatewayOfType("itgw", IntertechnoGateway.class);
	}

	@Test
	public void houseCodeSocketSwitchesOnAndOff() {
		// A CMR-1000 socket is addressed by codeA C and codeB 3, which the listener records under
		// the joined key C3.
		IntertechnoGateway gateway = configure("<Device type=\"Intertechno\" id=\"lamp\" gateway=\"itgw\"><model type=\"CMR-1000\"><codeA>C</codeA><codeB>3</codeB></model></Device>");
		IntertechnoPowerDevice lamp = ControlRegistry.getInstance().findDeviceOfType("lamp", IntertechnoPowerDevice.class);

		// The state is checked right after execute returns, with no waiting, so the command has
		// gone out by then.
		gateway.execute(lamp, lamp.getCommand("on"));
		assertEquals(Boolean.TRUE, itgw.getState("C3"));
		gateway.execute(lamp, lamp.getCommand("off"));
		assertEquals(Boolean.FALSE, itgw.getState("C3"));
	}

	@Test
	public void selfLearningSocketSwitchesAndResets() {
		// An ITLR-3500 socket is addressed by its selector 4660, recorded under S4660.
		IntertechnoGateway gateway = configure("<Device type=\"Intertechno\" id=\"fan\" gateway=\"itgw\"><model type=\"ITLR-3500\"><selector>4660</selector></model></Device>");
		IntertechnoPowerDevice fan = ControlRegistry.getInstance().findDeviceOfType("fan", IntertechnoPowerDevice.class);

		gateway.execute(fan, fan.getCommand("on"));
		assertEquals(Boolean.TRUE, itgw.getState("S4660"));
		gateway.execute(fan, fan.getCommand("off"));
		assertEquals(Boolean.FALSE, itgw.getState("S4660"));
		gateway.execute(fan, fan.getCommand("reset"));
		// A reset changes no on/off state; the listener only counts it, so exactly one reset is
		// expected.
		assertEquals(1, itgw.getResets());
	}
}
