package ch.cec.ircontrol.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import standin.HueBridge;

/**
 * The Hue gateway as the app reads it from its configuration, against a bridge stand-in on 127.0.0.1:
 * pairing, the lights and groups it loads, actions on them and their state. Commands run as the gateway's
 * worker runs them (execute), since the worker sends only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class HueGatewayTest {

	private HueBridge bridge;
	private final List<Event> events = new ArrayList<Event>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			synchronized (events) {
				events.add(event);
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (bridge != null) {
			bridge.stop();
		}
	}

	/** A bridge with a colour light, a dimmable light, a plug and a room of the first two. */
	private HueGateway configure() throws Exception {
		bridge = new HueBridge();
		bridge.addUser("user1");
		bridge.addLight("1", "Sofa", "Extended color light");
		bridge.addLight("2", "Desk", "Dimmable light");
		bridge.addLight("3", "Fan", "On/Off plug-in unit");
		bridge.addGroup("1", "Living", "Room", "1", "2");
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"Hue\" id=\"gw.hue\"><ip>127.0.0.1</ip><port>"
				+ bridge.getPort() + "</port><username>user1</username></Gateway></Items>");
		HueGateway gateway = ControlRegistry.getInstance().getGateway2("gw.hue", HueGateway.class);
		gateway.initialize();
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	/** Runs a Hue action as HueDevice2.executeCommand hands it to the worker, which executes it. */
	private void run(HueGateway gateway, String actionXml) throws Exception {
		HueActionCommand action = (HueActionCommand) PageController.createAction(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new ByteArrayInputStream(actionXml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement());
		HueDevice2 device = (HueDevice2) ControlRegistry.getInstance().findDevice(action.getDevice());
		HueCommand command = (HueCommand) device.getCommand(action.getCommand());
		command.setAction(action);
		gateway.execute(device, command);
	}

	private List<String> events(String property) {
		List<String> result = new ArrayList<String>();
		synchronized (events) {
			for (Event event : events) {
				if (property.equals(event.getProperty())) {
					result.add(event.getSender() + "=" + event.getValue());
				}
			}
		}
		return result;
	}

	@Test
	public void pairingNeedsTheLinkButton() throws Exception {
		bridge = new HueBridge();
		// the gateway the setup form builds from its address fields
		HueGateway gateway = new HueGateway();
		gateway.setIp("127.0.0.1");
		gateway.setPort(bridge.getPort());

		CreateUserRequest refused = new CreateUserRequest(gateway);
		gateway.processRequest(refused);
		bridge.pressLinkButton();
		CreateUserRequest request = new CreateUserRequest(gateway);
		gateway.processRequest(request);

		assertEquals("link button not pressed", refused.getError());
		assertNull(refused.getUsername());
		assertNotNull(request.getUsername());
		assertTrue(bridge.hasUser(request.getUsername()));
	}

	@Test
	public void lightActionSwitchesTheLightOnTheBridge() throws Exception {
		HueGateway gateway = configure();
		assertEquals(4, gateway.getDevices().length);

		run(gateway, "<Action type=\"HueLight\"><device>HUE-gw.hue-2</device><command>setstate</command><state>On</state>"
				+ "<brightness>50</brightness></Action>");

		assertTrue(bridge.isOn("2"));
		assertEquals(127, bridge.getBrightness("2"));
		assertEquals("[HUE-gw.hue-2=on]", events("state").toString());
	}

	@Test
	public void groupActionSwitchesItsLights() throws Exception {
		HueGateway gateway = configure();
		HueGroup living = (HueGroup) ControlRegistry.getInstance().findDevice("HUEG-gw.hue-1");
		assertEquals(2, living.getLights().length);

		run(gateway, "<Action type=\"HueLight\"><device>HUEG-gw.hue-1</device><command>setstate</command><state>On</state></Action>");

		assertTrue(bridge.isOn("1"));
		assertTrue(bridge.isOn("2"));
		assertFalse(bridge.isOn("3"));
		assertEquals("[HUEG-gw.hue-1=on, HUE-gw.hue-1=on, HUE-gw.hue-2=on]", events("state").toString());
	}

	@Test
	public void lightStateIsReadBackWithItsColour() throws Exception {
		HueGateway gateway = configure();
		run(gateway, "<Action type=\"HueLight\"><device>HUE-gw.hue-1</device><command>setstate</command><state>On</state>"
				+ "<color>#ff0000</color></Action>");
		events.clear();
		final List<Object> replies = new ArrayList<Object>();
		HueLight sofa = (HueLight) ControlRegistry.getInstance().findDevice("HUE-gw.hue-1");

		gateway.execute(sofa, new HueStateCommand(sofa, new Receiver() {
			@Override
			public void receive(Object reply) {
				replies.add(((GetLightStateRequest) reply).getPowerState());
			}
		}));

		assertEquals("[On]", replies.toString());
		assertEquals("[HUE-gw.hue-1=#ff0000]", events("color").toString());
	}

	@Test
	public void aStateTheLightCannotTakeIsRefusedAndNoStateIsReported() throws Exception {
		HueGateway gateway = configure();

		run(gateway, "<Action type=\"HueLight\"><device>HUE-gw.hue-2</device><command>setstate</command><state>On</state>"
				+ "<color>#00ff00</color></Action>");

		assertTrue(events("state").isEmpty());
	}

	@Test
	public void theDimmerPickerListsTheLightsThatDim() throws Exception {
		configure();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceListDialog dialog = new DeviceListDialog(activity, 0, 0) {
		};
		dialog.setDeviceStore(ControlRegistry.getInstance());

		// as the dimmer control's device picker asks for them: capability bit 4, dimming
		dialog.loadDevices(new Class[] { HueDevice2.class }, 4);

		Field field = DeviceListDialog.class.getDeclaredField("adapter");
		field.setAccessible(true);
		ArrayAdapter<?> listed = (ArrayAdapter<?>) field.get(dialog);
		for (int i = 0; i < 100 && listed.getCount() < 3; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < listed.getCount(); i++) {
			ids.add(((HueDevice2) listed.getItem(i)).getGatewayId());
		}
		Collections.sort(ids);
		assertEquals("[HUE-gw.hue-1, HUE-gw.hue-2, HUEG-gw.hue-1]", ids.toString());
	}

	@Test
	public void aRenamedLightIsSavedToTheBridge() throws Exception {
		configure();
		HueLight desk = (HueLight) ControlRegistry.getInstance().findDevice("HUE-gw.hue-2");
		// what the light editor's confirm and the device list after it do
		desk.setName("Reading");
		desk.save();

		SetupDataManager.getInstance().devicesToXml(new Device2[] { desk });

		for (int i = 0; i < 100 && !"Reading".equals(bridge.getName("2")); i++) {
			Thread.sleep(30);
		}
		assertEquals("Reading", bridge.getName("2"));
	}
}
