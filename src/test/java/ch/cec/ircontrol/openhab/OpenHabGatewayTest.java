package ch.cec.ircontrol.openhab;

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

import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.OpenHab;

/**
 * The openHAB gateway and an openHAB device as the app reads them from its configuration, against an openHAB
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenHabGatewayTest {

	/**
	 * Set by configure(); stays null if a test fails before that, which tearDown checks.
	 */
	private OpenHab server;

	@After
	public void tearDown() {
		// ControlRegistry is a process-wide singleton; resetting it keeps one test's gateway and
		// device out of the next.
		ControlRegistry.getInstance().reset();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * A server with a lamp thing (switch and colour), the gateway and the device for it as the app reads them
	 * from their XML; the gateway's worker sends without its Wi-Fi check (the phone is never on Wi-Fi here).
	 */
	private OpenHabGateway configure() throws Exception {
		server = new OpenHab();
		server.addItem("Lamp_Switch", "Switch", "Lamp", "OFF");
		server.addItem("Lamp_Color", "Color", "Lamp Colour", "30,100,0");
		server.addThing("hue:0210:lamp", "Living Lamp", "Lamp_Switch", "Lamp_Color");
		OpenHabGateway gateway = new OpenHabGateway(node("<Gateway type=\"openHAB\" id=\"gw.openhab\"><ip>127.0.0.1</ip><port>"
				+ server.getPort() + "</port></Gateway>")) {
			// Ready as soon as the address resolves, with no network type check.
			@Override
			protected boolean isReady() {
				return resolveIp() != null;
			}
		};
		// Registered before the device XML is built, since the device names gw.openhab as its
		// gateway.
		ControlRegistry.getInstance().addGateway(gateway);
		new PageController((String) null).buildFromString(null, null, "<Items><Device type=\"OpenHabDevice\" id=\"lamp\" "
				+ "gateway=\"gw.openhab\"><thing>hue:0210:lamp</thing><name>Lamp</name><commands><command><id>lamp.on</id>"
				+ "<itemName>Lamp_Switch</itemName><command>ON</command></command><command><id>Color</id><itemName>Lamp_Color"
				+ "</itemName><command>Color</command><type>Color</type></command></commands></Device></Items>");
		gateway.initialize();
		gateway.startWorker();
		return gateway;
	}

	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private void awaitPost() throws InterruptedException {
		// Waits at most 300 times 30 ms, about 9 seconds, then returns without failing; the
		// asserts after it report a missing post.
		for (int i = 0; i < 300 && server.getPosts().isEmpty(); i++) {
			Thread.sleep(30);
		}
	}

	@Test
	public void actionSendsTheItemCommand() throws Exception {
		OpenHabGateway gateway = configure();
		assertTrue(gateway.isThingsLoaded());
		assertEquals("2", gateway.getNetworkName());

		PageController.createAction(node("<Action type=\"OpenHAB\"><device>lamp</device><command>lamp.on</command></Action>")).execute();

		awaitPost();
		assertEquals("[Lamp_Switch=ON]", server.getPosts().toString());
		assertEquals("ON", server.getState("Lamp_Switch"));
	}

	@Test
	public void colourActionSendsTheColourAsHueSaturationBrightness() throws Exception {
		configure();

		PageController.createAction(node("<Action type=\"Color\"><device>lamp</device><command>Color</command>"
				+ "<color>#ff8000</color></Action>")).execute();

		awaitPost();
		// #ff8000 is red 255, green 128, blue 0: hue about 30 degrees, full saturation and full
		// brightness, so 30,100,100.
		assertEquals("[Lamp_Color=30,100,100]", server.getPosts().toString());
	}

	/** A colour action made without a state keeps sending its colour after a copy is saved and loaded again. */
	@Test
	public void copiedColourActionWithoutStateSendsTheColourAfterReload() throws Exception {
		configure();
		ColorAction action = new ColorAction("lamp", "Color");
		action.setColor("#ff8000");

		// copy(), toXml() and createAction() stand for saving the action and loading it again.
		PageController.createAction(node(action.copy().toXml(""))).execute();

		awaitPost();
		assertEquals("[Lamp_Color=30,100,100]", server.getPosts().toString());
	}

	@Test
	public void itemStateIsADeviceProperty() throws Exception {
		configure();

		assertEquals("OFF", ImageCache.resolveServiceValue(new DynamicProperty("Device:lamp/Lamp_Switch")));
	}

	@Test
	public void commandsAreBuiltFromTheThingsItems() throws Exception {
		OpenHabGateway gateway = configure();
		OpenHabDevice lamp = (OpenHabDevice) ControlRegistry.getInstance().findDevice("lamp");

		List<String> ids = new ArrayList<String>();
		// Each item yields on, off and state commands; the colour item adds increase, decrease and
		// a colour command, with ids from the item labels, spaces turned to underscores.
		for (ItemCommand command : gateway.buildCommands(lamp, gateway.getThing("hue:0210:lamp"))) {
			ids.add(command.getCommandId() + "=" + command.getItemName() + ":" + command.getCommand());
		}
		// Index 3 in the listed order is Lamp_Colour.on, which turns the colour item's state from
		// 30,100,0 to 30,100,100.
		gateway.execute(lamp, gateway.buildCommands(lamp, gateway.getThing("hue:0210:lamp"))[3]);

		assertEquals("[Lamp.on=Lamp_Switch:ON, Lamp.off=Lamp_Switch:OFF, Lamp.state=Lamp_Switch:STATE, Lamp_Colour.on=Lamp_Color:ON, "
				+ "Lamp_Colour.off=Lamp_Color:OFF, Lamp_Colour.state=Lamp_Color:STATE, Lamp_Colour.increase=Lamp_Color:INCREASE, "
				+ "Lamp_Colour.decrease=Lamp_Color:DECREASE, Lamp_Colour=Lamp_Color:Color]", ids.toString());
		assertEquals("30,100,100", server.getState("Lamp_Color"));
		assertEquals(2, lamp.getCapabilities());
	}
}
