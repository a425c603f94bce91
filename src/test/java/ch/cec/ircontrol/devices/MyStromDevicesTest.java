package ch.cec.ircontrol.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.ModelCommand;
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
 * 127.0.0.1 and a button press sent to the app's button server. Bulb commands run as the gateway's worker runs
 * them (execute), since the worker sends only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStromDevicesTest {

	private MyStrom bulb;
	private WebRelay relay;
	private final List<String> events = new ArrayList<String>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if ("gw.bulb".equals(event.getSender())) {
				events.add(event.getProperty() + "=" + event.getValue());
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (bulb != null) {
			bulb.stop();
		}
		if (relay != null) {
			relay.stop();
		}
	}

	private MyStromBulb configureBulb() throws Exception {
		bulb = new MyStrom("bulb");
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"MyStromBulb\" id=\"gw.bulb\"><ip>127.0.0.1</ip>"
				+ "<port>" + bulb.getPort() + "</port><mac>5c:cf:7f:0a:0b:0c</mac></Gateway></Items>");
		EventDispatcher.addListener(recorder);
		return ControlRegistry.getInstance().getGateway2("gw.bulb", MyStromBulb.class);
	}

	@Test
	public void colourActionSwitchesTheBulbOnInItsColour() throws Exception {
		MyStromBulb gateway = configureBulb();
		ColorAction action = (ColorAction) PageController.createAction(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<Action type=\"Color\"><device>gw.bulb</device><command>setstate</command>"
						+ "<state>On</state><color>#ff8000</color></Action>").getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		MyStromBulbDevice device = (MyStromBulbDevice) ControlRegistry.getInstance().findDevice(action.getDevice());
		// as MyStromBulbDevice.sendState hands the command to the worker
		ModelCommand command = (ModelCommand) device.getCommand(action.getCommand());
		command.setModel(action);

		gateway.execute(device, command);

		assertTrue(bulb.isOn());
		assertEquals("00FF8000", bulb.getColor());
		assertEquals("[state=on]", events.toString());
	}

	@Test
	public void aBulbThatIsOffReadsAsOff() throws Exception {
		MyStromBulb gateway = configureBulb();
		MyStromBulbDevice device = gateway.getDevice();

		// as the colour wheel asks for the state
		BulbStateRequest state = (BulbStateRequest) device.getSettings();
		gateway.setInfo(state);

		assertEquals(PowerState.off, state.getModel());
	}

	@Test
	public void buttonPressRunsItsMacro() throws Exception {
		relay = new WebRelay();
		new PageController((String) null).buildFromString(null, null, "<Items>"
				+ "<Gateway type=\"MyStromButton\" id=\"gw.button\"><ip>127.0.0.1</ip><port>80</port><mac>5c:cf:7f:01:02:03</mac>"
				+ "<macropressed>m.lamp</macropressed></Gateway><Gateway type=\"HTTPGateway\" id=\"gw.http\"/>"
				+ "<Device type=\"HTTPDevice\" id=\"lamp\" gateway=\"gw.http\"><commands><command><id>on</id>"
				+ "<url>127.0.0.1:" + relay.getPort() + "/relay?state=on</url></command></commands></Device>"
				+ "<Macro id=\"m.lamp\"><Action type=\"HTTP\"><device>lamp</device><command>on</command></Action></Macro></Items>");
		ControlRegistry.getInstance().getGateway2("gw.http", HttpGateway.class).startWorker();
		// starts the server the buttons call (port 8080)
		ControlRegistry.getInstance().getGateway2("gw.button", MyStromButtonDevice.class).initialize();

		int status = 0;
		for (int i = 0; i < 50 && status != 200; i++) {
			try {
				status = MyStrom.press(ButtonBroker.WEB_PORT1, "5c:cf:7f:01:02:03", "single");
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		assertEquals(200, status);
		for (int i = 0; i < 100 && !relay.isOn(); i++) {
			Thread.sleep(30);
		}
		assertTrue(relay.isOn());
	}
}
