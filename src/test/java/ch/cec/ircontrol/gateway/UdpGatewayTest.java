package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.Projector;

/**
 * The UDP gateway and a UDP device as the app reads them from its configuration, against a projector stand-in
 * on 127.0.0.1; the command runs as the gateway's worker runs it (execute).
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
	public void sequenceGoesOutAsOneDatagramAndTheReplyMarksTheGatewayConnected() throws Exception {
		projector = new Projector();
		String xml = "<Items><Gateway type=\"UDP\" id=\"gw.udp\"><ip>127.0.0.1</ip><port>" + projector.getUdpPort()
				+ "</port></Gateway><Device type=\"UDP\" id=\"beamer\" gateway=\"gw.udp\"><commands><command><id>on</id>"
				+ "<udp>PWR ON</udp></command></commands></Device></Items>";
		new PageController((String) null).buildFromString(null, null, xml);
		UdpGateway gateway = ControlRegistry.getInstance().getGateway2("gw.udp", UdpGateway.class);
		UdpDeviceGateway beamer = ControlRegistry.getInstance().getDevice5("beamer", UdpDeviceGateway.class);

		gateway.execute(beamer, beamer.findCommand("on"));

		assertEquals("[PWR ON]", projector.getReceived().toString());
		assertTrue(projector.isOn());
		assertTrue(gateway.isConnected());
	}
}
