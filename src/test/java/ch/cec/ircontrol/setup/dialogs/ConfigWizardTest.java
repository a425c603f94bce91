package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupActivity;
import ch.cec.ircontrol.setup.SetupUi;

/**
 * The configuration wizard of the setup screen: a control page made from a layout template for a device on a
 * registered IR transmitter, its controls bound to the device's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ConfigWizardTest {

	@After
	public void tearDown() {
		// Drops the static setup state, so the next test starts as a fresh process.
		SetupUi.endProcess();
	}

	private static String read(String name) throws Exception {
		// Pages and Pages.xml are written to the app's files directory.
		return new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath(), name).toPath()), StandardCharsets.UTF_8);
	}

	/** Picks the row showing this text in the list of the dialog. */
	private static void choose(DialogView dialog, String shown) {
		ListView list = SetupUi.find(dialog, ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			// The row is found by its shown text, then picked by the item itself, because pickIn
			// compares items with equals.
			if (shown.equals(list.getItemAtPosition(i).toString())) {
				SetupUi.pickIn(list, list.getItemAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	@Test
	public void wizardMakesAPageFromATemplateForARegisteredTransmitterAndDevice() throws Exception {
		AppHost.launch();
		// Stores the gateway and the tv before the setup screen opens, so the wizard's first step
		// finds them.
		SetupUi.storeIrBlasterTv();
		SetupActivity setup = SetupUi.startSetup();
		((View) SetupUi.field(setup, "wizardButton")).performClick();
		AppHost.settle();
		DialogView wizard = SetupUi.nextDialog(DialogView.class);

		// 1: the registered IR blaster is preselected, with its registered device
		SetupUi.click(wizard, "Continue");
		// 2: the device
		SetupUi.after(wizard, "Device", android.widget.ImageButton.class).performClick();
		AppHost.settle();
		DialogView devices = SetupUi.nextDialog(DialogView.class);
		choose(devices, "tv");
		SetupUi.confirm(devices);
		SetupUi.click(wizard, "Continue");
		// 3: the layout template
		SetupUi.after(wizard, "Layout Template", android.widget.ImageButton.class).performClick();
		AppHost.settle();
		DialogView templates = SetupUi.nextDialog(DialogView.class);
		choose(templates, "Simple TV");
		SetupUi.confirm(templates);
		SetupUi.click(wizard, "Continue");
		// 4: the template's controls, none named like the device's commands: the button of number1 gets KEY_1
		String rows = AppHost.texts(wizard);
		// No template control is named like a command, so nothing is bound automatically; number1
		// is bound by hand below.
		assertTrue(rows, rows.contains("powertoggle") && rows.contains("number1") && !rows.contains("KEY_1"));
		SetupUi.after(wizard, "number1", android.widget.ImageButton.class).performClick();
		AppHost.settle();
		DialogView commands = SetupUi.nextDialog(DialogView.class);
		choose(commands, "KEY_1");
		SetupUi.confirm(commands);
		SetupUi.click(wizard, "Continue");
		// 5: the page
		SetupUi.type(wizard, "Name", "Living Room");
		SetupUi.type(wizard, "Filename", "Living");
		SetupUi.click(wizard, "Finish");

		assertTrue(read("Pages.xml").contains("<file>Living.xml</file>"));
		String page = read("Living.xml");
		// number2 was not bound, and it must not appear in the page.
		assertTrue(page, page.contains("<device>tv</device>") && page.contains("<command>KEY_1</command>")
				&& !page.contains("number2"));
	}

	/** A new device is defined in the wizard on the registered Sony IR system; its commands come from the phone. */
	@Test
	public void wizardDefinesANewDeviceWithTheCommandsOfItsGateway() throws Exception {
		AppHost.launch();
		ch.cec.ircontrol.gateway.SonyIrGateway sony = new ch.cec.ircontrol.gateway.SonyIrGateway();
		sony.setId("sony");
		ch.cec.ircontrol.setup.SetupDataManager.getInstance().addGateway(sony);
		sony.pause();
		ch.cec.ircontrol.setup.SetupDataManager.getInstance().writeGatewaysFile();
		// Started so the gateway can report the new device's commands while the wizard runs.
		SetupUi.startGateway("sony");
		SetupActivity setup = SetupUi.startSetup();
		((View) SetupUi.field(setup, "wizardButton")).performClick();
		AppHost.settle();
		DialogView wizard = SetupUi.nextDialog(DialogView.class);

		SetupUi.click(wizard, "Continue");
		SetupUi.type(wizard, "ID", "bravia");
		SetupUi.type(wizard, "Sony Device ID", "1");
		SetupUi.click(wizard, "Continue");
		SetupUi.after(wizard, "Layout Template", android.widget.ImageButton.class).performClick();
		AppHost.settle();
		DialogView templates = SetupUi.nextDialog(DialogView.class);
		choose(templates, "Simple TV");
		SetupUi.confirm(templates);
		// Polls at most 50 × 100 ms = 5 s. If no commands arrive, the test goes on and the asserts
		// below fail.
		for (int i = 0; i < 50 && ((ch.cec.ircontrol.device.Device2) SetupUi.field(wizard, "device")).getCommands().length == 0; i++) {
			Thread.sleep(100); // the phone reports the remote's keys in the background
		}
		// The first Continue leaves the template step, the second the controls step without any
		// binding by hand; mute and volume_up are still expected on the page.
		SetupUi.click(wizard, "Continue");
		SetupUi.click(wizard, "Continue");
		SetupUi.type(wizard, "Name", "Bravia");
		SetupUi.type(wizard, "Filename", "Bravia");
		SetupUi.click(wizard, "Finish");

		String page = read("Bravia.xml");
		assertTrue(page, page.contains("<device>bravia</device>") && page.contains("<command>mute</command>")
				&& page.contains("<command>volume_up</command>"));
		// Resetting makes findDevice read the device back from its stored file.
		ch.cec.ircontrol.setup.SetupDataManager.getInstance().resetInstance();
		ch.cec.ircontrol.device.Device2 stored = ch.cec.ircontrol.setup.SetupDataManager.getInstance().findDevice("bravia");
		assertEquals("sony", stored.getGatewayName());
		assertEquals(6, stored.getCommands().length);
	}
}
