package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.SonyIr;

/**
 * The Sony IR gateway and a device of it as the app reads them from its configuration, driving the IR
 * hardware stand-in behind the maker's SDK (standin.SonyIr, handed out by IrManagerFactory).
 */
@RunWith(RobolectricTestRunner.class)
public class SonyIrGatewayTest {

	private SonyIrGateway gateway;

	@After
	public void tearDown() {
		// Null if the test failed before the lookup.
		if (gateway != null) {
			// The worker is stopped before the registry is cleared.
			gateway.stopWorker();
		}
		ControlRegistry.getInstance().reset();
	}

	@Test
	public void irActionSendsTheKeyOfTheRegisteredRemote() throws Exception {
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"SonyInfrared\" id=\"sony\"/>"
				+ "<Device type=\"SonyInfrared\" id=\"tv\" gateway=\"sony\"><sony.devicename>1</sony.devicename><commands>"
				+ "<command><id>power</id><sony.key>POWER</sony.key></command></commands></Device></Items>");
		gateway = ControlRegistry.getInstance().findGatewayOfType("sony", SonyIrGateway.class);
		SonyIrDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", SonyIrDevice.class);

		// what the registry does with gateways and devices once the phone is on a network
		gateway.initialize();
		gateway.startWorker();
		// Waits up to 50 × 100 ms = 5 s for the network check to pass.
		for (int i = 0; i < 50 && !gateway.isNetworkAvailable(); i++) {
			Thread.sleep(100);
		}
		// One remote is registered, the one with device name 1.
		assertEquals("1 Devices", gateway.getExtraAddress());
		tv.connect();
		for (int i = 0; i < 50 && !tv.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(tv.isConnected());
		assertEquals(6, tv.createKeyCommands().length);

		// The sent-keys list is shared by all tests, so only growth past this count counts as the
		// press.
		int before = SonyIr.getSentKeys().size();
		new IrAction("tv", "power").execute();
		for (int i = 0; i < 50 && SonyIr.getSentKeys().size() == before; i++) {
			Thread.sleep(100);
		}
		List<String> sent = SonyIr.getSentKeys();
		// Sent keys read "device name:key": "1:POWER".
		assertEquals("1:POWER", sent.get(sent.size() - 1));
	}
}
