/*
 * Builds the setup app around a local HTTP relay. openDevices starts the relay, registers a paused
 * HTTP gateway and adds a device parsed from XML whose single command GETs the relay. It saves
 * both to their files and opens the Devices tab. One test edits that command, adds a response
 * event, runs its Test and waits for the extracted value, then reloads the store to check that the
 * handler was kept. The other creates a device and a command through the dialogs and checks that
 * the Test request goes out through the gateway picked for the device.
 */
package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceTypes;
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupUi;
import standin.WebRelay;

/**
 * Response events of a device command: a regular expression on the device's reply and the event it raises,
 * edited in their dialog and tried against the device with its test (standin.WebRelay answers relay=on|off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ResponseEventDialogTest {

	/**
	 * relay is set only in openDevices, so tearDown checks it for null before stopping it.
	 */
	private WebRelay relay;

	@After
	public void tearDown() {
		SetupUi.endProcess();
		if (relay != null) {
			relay.stop();
		}
	}

	/** The app with an HTTP gateway and a device whose command reads the relay, on the Devices tab. */
	private SetupActivity openDevices() throws Exception {
		relay = new WebRelay();
		AppHost.launch();
		SetupDataManager store = SetupDataManager.getInstance();
		HttpGateway gateway = new HttpGateway();
		// The id gw.http is what the device XML names in its gateway element and what the second
		// test looks up with findGateway.
		gateway.setId("gw.http");
		store.addGateway(gateway);
		gateway.pause();
		// The gateway is written to its file so that resetInstance in the first test can load it
		// again.
		store.writeGatewaysFile();
		// The URL has no scheme, only the relay's host, port and path.
		String xml = "<Device type=\"HTTPDevice\"><id>web</id><gateway>gw.http</gateway><commands><command><id>state</id>"
				+ "<method>GET</method><url>127.0.0.1:" + relay.getPort() + "/relay</url></command></commands></Device>";
		// createDevice reads the root Device element; its type attribute and child elements give
		// the device id, gateway and command.
		Device2 web = new PageController((String) null).createDevice(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		store.addDevice(web);
		web.save();
		// The devices file is written here, so the store can find the device web again after the
		// reset at the end of the first test.
		store.saveDevicesAndDelete();
		SetupActivity setup = SetupUi.startSetup();
		SetupUi.click(setup.getWindow().getDecorView(), "Devices");
		return setup;
	}

	@Test
	public void responseEventIsTriedOnTheDeviceAndKeptWithItsCommand() throws Exception {
		SetupActivity setup = openDevices();
		// The device from openDevices is the first row, and the edit button opens its dialog.
		SelectionPanel devices = SetupUi.field(setup.getCurrentFragment(), "devicesPanel");
		SetupUi.pick(devices, SetupUi.find(devices.getContainer(), ListView.class).getItemAtPosition(0));
		devices.getEditButton().performClick();
		DialogView device = SetupUi.nextDialog(DialogView.class);
		SetupUi.click(device, "Commands");
		SelectionPanel commands = SetupUi.field(device, "panel");
		SetupUi.pick(commands, SetupUi.find(commands.getContainer(), ListView.class).getItemAtPosition(0));
		commands.getEditButton().performClick();
		DialogView command = SetupUi.nextDialog(DialogView.class);

		// The command dialog's enclosing instance, read through the field this$0, holds the editor
		// whose responseList panel adds response events.
		SelectionPanel responses = SetupUi.field(SetupUi.field(SetupUi.field(command, "this$0"), "editor"), "responseList");
		responses.getAddButton().performClick();
		DialogView response = SetupUi.nextDialog(DialogView.class);
		// The expression has one capture group, and that group is what the handler extracts, as
		// the last assertion shows.
		SetupUi.type(response, "Regular Expression", "relay=(\\w+)");
		SetupUi.type(response, "Parameter", "relay");
		SetupUi.type(response, "Value", "#value");

		SetupUi.click(response, "Test");
		DialogView test = SetupUi.nextDialog(DialogView.class);
		EditText content = SetupUi.after(test, "Content", EditText.class);
		// The reply arrives in the background: the loop waits up to 50 × 100 ms, settling each
		// time so that results posted to the main thread reach the Content field.
		for (int i = 0; i < 50 && content.length() == 0; i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		// The relay answers relay=off at this point, so the group yields off.
		assertEquals("off", content.getText().toString());
		// Only the test dialog is cancelled; the response event itself is confirmed next.
		SetupUi.cancel(test);

		// Confirming from the innermost dialog outward passes the response event into the command
		// and the command into the device before the device is saved.
		SetupUi.confirm(response);
		SetupUi.confirm(command);
		SetupUi.confirm(device);

		// After the reset, the assertions see only what was written to the files, not the objects
		// still in memory.
		SetupDataManager.getInstance().resetInstance();
		HttpCommand stored = (HttpCommand) SetupDataManager.getInstance().findDevice("web").getCommand("state");
		ResponseHandler[] handlers = stored.getHandlers();
		assertEquals(1, handlers.length);
		assertEquals("relay=(\\w+)", handlers[0].getExpression());
		// find("relay=on") returns the first group, on.
		assertEquals("on", handlers[0].find("relay=on"));
	}

	/** The Test of a response event, added to a new command of a new device, sends to the gateway picked for the device. */
	@Test
	public void responseEventOfANewDevicesNewCommandIsTriedThroughThePickedGateway() throws Exception {
		SetupActivity setup = openDevices();
		((SelectionPanel) SetupUi.field(setup.getCurrentFragment(), "devicesPanel")).getAddButton().performClick();
		DialogView device = SetupUi.nextDialog(DialogView.class);
		Object commandSetup = SetupUi.field(device, "commandSetup");
		((ComboBox) SetupUi.field(commandSetup, "deviceTypeSpinner")).setSelectedItem(DeviceTypes.getDeviceType(HttpDevice.class));
		((ComboBox) SetupUi.field(commandSetup, "gatewaySpinner")).setSelectedItem(SetupDataManager.getInstance().findGateway("gw.http"));
		SetupUi.type(device, "ID", "lamp");
		SetupUi.click(device, "Commands");
		View add = ((SelectionPanel) SetupUi.field(device, "panel")).getAddButton();
		// The add button must be enabled once type, gateway and ID are set.
		assertTrue(add.isEnabled());
		add.performClick();
		DialogView command = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(command, "Command ID", "on");
		// The query state=on asks the relay to switch on, and the Test request sends it.
		SetupUi.type(command, "URL", "127.0.0.1:" + relay.getPort() + "/relay?state=on");

		((SelectionPanel) SetupUi.field(SetupUi.field(SetupUi.field(command, "this$0"), "editor"), "responseList")).getAddButton().performClick();
		DialogView response = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(response, "Regular Expression", "relay=(on|off)");
		SetupUi.type(response, "Parameter", "relay");
		SetupUi.type(response, "Value", "#value");
		SetupUi.click(response, "Test");
		EditText content = SetupUi.after(SetupUi.nextDialog(DialogView.class), "Content", EditText.class);
		for (int i = 0; i < 50 && content.length() == 0; i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		assertEquals("on", content.getText().toString());
		// isOn confirms that the request really reached the relay through the picked gateway.
		assertTrue(relay.isOn());
	}
}
