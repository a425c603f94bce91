/*
 * Checks that SetupDataManager stores gateways and devices and reads them back. XML snippets are
 * parsed into DOM elements and turned into Gateway and Device2 objects by a PageController built
 * with null. Devices are added to the store, saved one by one, then flushed together with
 * saveDevicesAndDelete. The second test drops the cached manager with resetInstance and looks each
 * device up again.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;

@RunWith(RobolectricTestRunner.class)
public class SetupDataManagerTest {

	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	/**
	 * Parses the snippet as UTF-8; malformed XML throws and fails the calling test.
	 */
	private static Element element(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	private static Device2 readDevice(String xml) throws Exception {
		return new PageController(null).createDevice(element(xml));
	}

	/** A device written after its gateway was stored is handed to the registry connected to that gateway. */
	@Test
	public void aSavedDeviceIsConnectedToTheGatewayItNames() throws Exception {
		AppHost.launch();
		SetupDataManager store = SetupDataManager.getInstance();
		Gateway gateway = new PageController(null).createGateway(
				element("<Gateway type=\"UDP\"><id>udp1</id><ip>127.0.0.1</ip><port>9</port></Gateway>"));
		// The device names udp1 as its gateway, so the gateway is stored and the gateways file
		// written before the device is read.
		store.addGateway(gateway);
		gateway.pause();
		store.writeGatewaysFile();

		Device2 device = readDevice("<Device type=\"UDP\"><id>amp</id><gateway>udp1</gateway></Device>");
		store.addDevice(device);
		device.save();
		store.saveDevicesAndDelete();

		// The check goes through the ControlRegistry: the connection is looked for on the device
		// the registry holds after saveDevicesAndDelete.
		assertTrue(ControlRegistry.getInstance().findDevice("amp").isConnected());
	}

	/** Each device's own settings are written into its file and read back after a restart. */
	@Test
	public void devicesKeepTheirOwnSettingsInTheirFiles() throws Exception {
		// Each row holds a device id, its XML of one device type, and a fragment of settings
		// specific to that type that must survive the round trip.
		String[][] devices = {
				{ "tv", "<Device type=\"IRTrans\"><id>tv</id><gateway>irt</gateway><protocol>NEC</protocol><device>4</device><subdevice>7</subdevice></Device>", "<subdevice>7</subdevice>" },
				{ "lamp", "<Device type=\"Intertechno\"><id>lamp</id><gateway>itgw</gateway><model type=\"CMR-1000\"><codeA>C</codeA><codeB>3</codeB></model></Device>", "<codeA>C</codeA>" },
				{ "bravia", "<Device type=\"SonyInfrared\"><id>bravia</id><gateway>sony</gateway><sony.devicename>Bravia</sony.devicename></Device>", "<sony.devicename>Bravia</sony.devicename>" },
				{ "avr", "<Device type=\"Harmony\"><id>avr</id><gateway>hub</gateway><harmony.device>4711</harmony.device></Device>", "<harmony.device>4711</harmony.device>" },
				{ "plug", "<Device type=\"OpenHabDevice\"><id>plug</id><gateway>oh</gateway><thing>zwave:plug</thing><name>Plug</name></Device>", "<thing>zwave:plug</thing>" },
				{ "bulbs", "<Device type=\"MyStromBulbGroup\"><id>bulbs</id><gateway>b1</gateway><bulb>b1</bulb><bulb>b2</bulb></Device>", "<bulb>b2</bulb>" },
		};
		AppHost.launch();
		SetupDataManager store = SetupDataManager.getInstance();
		for (String[] d : devices) {
			Device2 device = readDevice(d[1]);
			// A null here means createDevice returned nothing for that type; the id names the
			// failing row.
			assertNotNull(d[0], device);
			store.addDevice(device);
			device.save();
		}
		store.saveDevicesAndDelete();

		store.resetInstance();
		for (String[] d : devices) {
			Device2 reloaded = SetupDataManager.getInstance().findDevice(d[0]);
			assertNotNull(d[0] + " read back", reloaded);
			String xml = reloaded.toXml("");
			assertTrue(xml, xml.contains(d[2]));
			// The fragment must sit before the closing Device tag, that is inside the device's own
			// element; for bulbs, "<bulb>b2</bulb>" must precede "</Device>".
			assertTrue(xml, xml.indexOf(d[2]) < xml.indexOf("</Device>"));
		}
	}
}
