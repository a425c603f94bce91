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
import org.w3c.dom.Node;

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
 * pairing, the lights and groups it loads, actions on them through the gateway's worker and their state.
 */
@RunWith(RobolectricTestRunner.class)
public class HueGatewayTest {

	/**
	 * Set by configure or by the pairing test and stopped after each test, so no two tests share a
	 * bridge port.
	 */
	private HueBridge bridge;
	private final List<Event> events = new ArrayList<Event>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Events arrive from the gateway's worker thread while the test thread reads the list,
			// so both sides lock on it.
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

	/**
	 * A bridge with a colour light, a dimmable light, a plug and a room of the first two; the gateway as the app
	 * reads it from its XML, initialized and its worker started. The worker sends without the Wi-Fi check (the
	 * phone is never on Wi-Fi here).
	 */
	private HueGateway configure() throws Exception {
		bridge = new HueBridge();
		bridge.addUser("user1");
		bridge.addLight("1", "Sofa", "Extended color light");
		bridge.addLight("2", "Desk", "Dimmable light");
		bridge.addLight("3", "Fan", "On/Off plug-in unit");
		bridge.addGroup("1", "Living", "Room", "1", "2");
		// The gateway read from XML with the bridge's port and an existing user name; isReady is
		// overridden to require only an IP, so the worker sends without a Wi-Fi check.
		HueGateway gateway = new HueGateway(node("<Gateway type=\"Hue\" id=\"gw.hue\"><ip>127.0.0.1</ip><port>" + bridge.getPort()
				+ "</port><username>user1</username></Gateway>")) {
			@Override
			protected boolean isReady() {
				return getIp() != null;
			}
		};
		ControlRegistry.getInstance().addGateway(gateway);
		gateway.initialize();
		gateway.startWorker();
		EventDispatcher.addListener(recorder);
		return gateway;
	}

	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** Runs an action read from its XML, as a control runs it. */
	private static void run(String actionXml) throws Exception {
		PageController.createAction(node(actionXml)).execute();
	}

	/**
	 * Polls up to 300 times every 30 ms, about 9 seconds, and returns what it has even when fewer
	 * than count events came, so the caller's assertion reports what is missing.
	 */
	private List<String> await(String property, int count) throws InterruptedException {
		for (int i = 0; i < 300 && events(property).size() < count; i++) {
			Thread.sleep(30);
		}
		return events(property);
	}

	private List<String> events(String property) {
		List<String> result = new ArrayList<String>();
		synchronized (events) {
			for (Event event : events) {
				// Keeps only events of the given property, in the order they were recorded, as
				// "sender=value", for example "HUE-gw.hue-2=on".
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

		// The first request comes before the link button is pressed and must be refused with the
		// bridge's error; only the request after the press gets a user name, which the bridge then
		// knows.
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
		// Four devices: the three lights plus the Living room group.
		assertEquals(4, gateway.getDevices().length);

		run("<Action type=\"HueLight\"><device>HUE-gw.hue-2</device><command>setstate</command><state>On</state>"
				+ "<brightness>50</brightness></Action>");

		assertEquals("[HUE-gw.hue-2=on]", await("state", 1).toString());
		assertTrue(bridge.isOn("2"));
		// Brightness 50 in the action becomes 127 on the bridge, half of 254, the top of Hue's
		// brightness scale.
		assertEquals(127, bridge.getBrightness("2"));
	}

	@Test
	public void groupActionSwitchesItsLights() throws Exception {
		HueGateway gateway = configure();
		HueGroup living = (HueGroup) ControlRegistry.getInstance().findDevice("HUEG-gw.hue-1");
		assertEquals(2, living.getLights().length);

		run("<Action type=\"HueLight\"><device>HUEG-gw.hue-1</device><command>setstate</command><state>On</state></Action>");

		// Three state events: one for the group and one for each of its two lights, with the
		// group's event first.
		assertEquals(3, await("state", 3).size());
		assertTrue(bridge.isOn("1"));
		assertTrue(bridge.isOn("2"));
		// The plug is not in the group, so switching the group leaves it off.
		assertFalse(bridge.isOn("3"));
		assertEquals("[HUEG-gw.hue-1=on, HUE-gw.hue-1=on, HUE-gw.hue-2=on]", events("state").toString());
	}

	@Test
	public void lightStateIsReadBackWithItsColour() throws Exception {
		configure();
		run("<Action type=\"HueLight\"><device>HUE-gw.hue-1</device><command>setstate</command><state>On</state>"
				+ "<color>#ff0000</color></Action>");
		await("state", 1);
		// Cleared after the setstate has been reported, so the color event checked below can only
		// come from the getstate read.
		events.clear();
		final List<Object> replies = new ArrayList<Object>();

		// as the power switch asks for the state of its light
		new PlugStateAction((HueActionCommand) PageController.createAction(node("<Action type=\"HueLight\"><device>HUE-gw.hue-1"
				+ "</device><command>getstate</command></Action>")), new Receiver() {
					@Override
					public void receive(Object reply) {
						replies.add(((GetLightStateRequest) reply).getPowerState());
					}
				}).execute();

		for (int i = 0; i < 300 && replies.isEmpty(); i++) {
			Thread.sleep(30);
		}
		assertEquals("[On]", replies.toString());
		// Reading the state reports the light's colour back as the hex string that was set.
		assertEquals("[HUE-gw.hue-1=#ff0000]", events("color").toString());
	}

	@Test
	public void aStateTheLightCannotTakeIsRefusedAndNoStateIsReported() throws Exception {
		HueGateway gateway = configure();
		HueActionCommand action = (HueActionCommand) PageController.createAction(node("<Action type=\"HueLight\"><device>HUE-gw.hue-2"
				+ "</device><command>setstate</command><state>On</state><color>#00ff00</color></Action>"));
		HueLight desk = (HueLight) ControlRegistry.getInstance().findDevice(action.getDevice());
		// The command named by the action is taken from the light and given the action, as the
		// action would set it up before handing it to the gateway.
		HueCommand command = (HueCommand) desk.getCommand(action.getCommand());
		command.setAction(action);

		// Run directly on the test thread rather than through the worker, so the absence of a
		// state event can be checked right away.
		gateway.execute(desk, command);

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

		// The dialog's list adapter is private, so it is read through reflection.
		Field field = DeviceListDialog.class.getDeclaredField("adapter");
		field.setAccessible(true);
		ArrayAdapter<?> listed = (ArrayAdapter<?>) field.get(dialog);
		// Loading fills the adapter asynchronously; idling the main looper each round runs what
		// has been posted to it.
		for (int i = 0; i < 300 && listed.getCount() < 3; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < listed.getCount(); i++) {
			ids.add(((HueDevice2) listed.getItem(i)).getGatewayId());
		}
		Collections.sort(ids);
		// The plug cannot dim, so only the two lights and the group are listed; the ids are sorted
		// since the loading order is not fixed.
		assertEquals("[HUE-gw.hue-1, HUE-gw.hue-2, HUEG-gw.hue-1]", ids.toString());
	}

	@Test
	public void aRenamedLightIsSavedToTheBridge() throws Exception {
		configure();
		HueLight desk = (HueLight) ControlRegistry.getInstance().findDevice("HUE-gw.hue-2");
		// what the light editor's confirm and the device list after it do
		desk.setName("Reading");
		// The new name goes to the bridge asynchronously, so the loop below waits up to about 9
		// seconds for the bridge to report it.
		desk.save();

		SetupDataManager.getInstance().devicesToXml(new Device2[] { desk });

		for (int i = 0; i < 300 && !"Reading".equals(bridge.getName("2")); i++) {
			Thread.sleep(30);
		}
		assertEquals("Reading", bridge.getName("2"));
	}
}
