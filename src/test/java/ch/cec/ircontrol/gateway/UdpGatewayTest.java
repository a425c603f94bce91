package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.Projector;

/**
 * The UDP gateway and a UDP device as the app reads them from its configuration, against a projector stand-in
 * on 127.0.0.1; the gateway's worker sends without its Wi-Fi check (the phone is never on Wi-Fi here).
 */
@RunWith(RobolectricTestRunner.class)
public class UdpGatewayTest {

	private Projector projector;

	@After
	public void tearDown() throws Exception {
		ControlRegistry.getInstance().reset();
		if (projector != null) {
			projector.close();
		}
	}

	@Test
	public void udpActionGoesOutAsOneDatagramAndTheReplyMarksTheGatewayConnected() throws Exception {
		projector = new Projector();
		// Built directly so isReady can be overridden: the gateway is ready once the ip resolves.
		UdpGateway gateway = new UdpGateway(TcpGatewayTest.node("<Gateway type=\"UDP\" id=\"gw.udp\"><ip>127.0.0.1</ip><port>"
				+ projector.getUdpPort() + "</port></Gateway>")) {
			@Override
			protected boolean isReady() {
				return resolveIp() != null;
			}
		};
		ControlRegistry.getInstance().addGateway(gateway);
		new PageController((String) null).buildFromString(null, null, "<Items><Device type=\"UDP\" id=\"beamer\" gateway=\"gw.udp\">"
				+ "<commands><command><id>on</id><udp>PWR ON</udp></command></commands></Device></Items>");
		// The gateway is not initialized here. Only the reply to the datagram can mark it
		// connected.
		gateway.startWorker();

		PageController.createAction(TcpGatewayTest.node("<Action type=\"UDP\"><device>beamer</device><command>on</command></Action>"))
				.execute();

		// Polls up to 9 s. One received entry holding the whole command shows it went out as a
		// single datagram.
		for (int i = 0; i < 300 && !gateway.isConnected(); i++) {
			Thread.sleep(30);
		}
		assertEquals("[PWR ON]", projector.getReceived().toString());
		assertTrue(projector.isOn());
		assertTrue(gateway.isConnected());
	}
}
