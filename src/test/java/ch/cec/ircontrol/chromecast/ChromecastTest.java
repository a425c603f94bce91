package ch.cec.ircontrol.chromecast;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.bluesound.BluesoundSystemTest;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;

/**
 * The app's own Chromecast parts, without a Chromecast: the cast library speaks TLS with protobuf-framed messages,
 * device authentication and media sessions on port 8009, and a stand-in for that would outgrow the code that calls
 * it. Tested here: the gateway read from its XML makes its device, a page's Chromecast action (also one written
 * with the older "CC-" device prefix, and one written back to XML) runs the device's volume command and announces
 * the level, and the device hands the gateway's volume events to the controls that show them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

	private final List<String> volumes = new ArrayList<String>();
	private final EventListener listener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if ("tv".equals(event.getSender()) && "volume".equals(event.getProperty())) {
				volumes.add(String.valueOf(event.getValue()));
			}
		}
	};

	@After
	public void tearDown() {
		EventDispatcher.removeListener(listener);
		ControlRegistry.getInstance().reset();
	}

	@Test
	public void pageActionsSetTheVolumeOfTheGatewaysDeviceWhichShowsTheGatewaysVolume() throws Exception {
		ControlRegistry.getInstance().reset();
		new PageController((String) null).buildFromString(null, null,
				"<Items><Gateway type=\"ChromeCast\"><id>tv</id><ip>127.0.0.1</ip><port>8009</port></Gateway></Items>");
		ChromecastDevice device = ControlRegistry.getInstance().getDevice5("tv", ChromecastDevice.class);
		EventDispatcher.addListener(listener);

		Action action = PageController.createAction(BluesoundSystemTest.parse("<Action type=\"ChromeCast\"><device>CC-tv"
				+ "</device><command>volume</command><value>40</value></Action>"));
		action.execute();
		PageController.createAction(BluesoundSystemTest.parse(action.toXml("").replace(">40<", ">55<"))).execute();
		assertEquals("[40, 55]", volumes.toString());

		final List<Object> shown = new ArrayList<Object>();
		device.setState(new Event("tv", "volume", "65"), value -> shown.add(value));
		assertEquals(Integer.valueOf(65), BluesoundSystemTest.await(() -> shown.isEmpty() ? null : shown.get(0), 65));
	}
}
