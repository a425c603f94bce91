/*
 * Drives the Gateways tab of the setup screen the way a user does and checks both the on-screen
 * list and the gateways file in the app's files directory. Each UI test calls openGatewaysTab
 * first, which sets panel; addDialogOfType then opens the add dialog with one gateway type
 * selected. storedAfterRestart resets the SetupDataManager singleton before a lookup, so the
 * answer comes from a fresh manager as after a restart rather than from the one the dialogs just
 * changed. The round-trip test skips the UI and works on the manager directly, and tearDown ends
 * the process-wide state after each test.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayRegistry;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import standin.IrEmitter;

/**
 * The Gateways tab of the setup screen: its list, the add and edit dialog with the form of each gateway
 * type from GatewayRegistry, delete, and the send test of an IR gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GatewaySetupFragmentTest {

	private SetupActivity setup;
	/**
	 * The tab's list panel (list, add, edit and delete buttons); null until openGatewaysTab has
	 * run.
	 */
	private SelectionPanel panel;

	/**
	 * JUnit runs this after every test, passed or failed, so the setup state one test built is
	 * ended before the next test starts.
	 */
	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	private void openGatewaysTab() {
		setup = SetupUi.openSetup();
		SetupUi.cancel(SetupUi.nextDialog(DialogView.class)); // the wizard opens while no gateway exists
		// The panel is read from the current fragment's field named listPanel, so that field name
		// is part of what this test depends on.
		panel = SetupUi.field(setup.getCurrentFragment(), "listPanel");
	}

	private DialogView addDialogOfType(Class<? extends Gateway> type) {
		panel.getAddButton().performClick();
		DialogView dialog = SetupUi.nextDialog(DialogView.class);
		ComboBox types = SetupUi.find(dialog, ComboBox.class);
		// Matches with == on the class, so only the exact registered type is picked and a subclass
		// does not count; if no offered entry matches, the test fails with the type named.
		for (GatewayRegistry.GatewayType offered : GatewayRegistry.getAvailableTypes()) {
			if (offered.getType() == type) {
				types.setSelectedItem(offered);
				return dialog;
			}
		}
		throw new AssertionError(type + " is not offered");
	}

	private static String gatewaysFile() {
		try {
			// Read fresh on every call so each check sees what the last confirm wrote; an
			// IOException, such as a missing file, becomes an AssertionError so callers need no
			// throws clause.
			return new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath(), "device/Gateways.xml").toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Gateway storedAfterRestart(String id) {
		// findGateway returns null for an unknown id, which the delete check relies on.
		SetupDataManager.getInstance().resetInstance();
		return SetupDataManager.getInstance().findGateway(id);
	}

	@Test
	public void gatewayIsAddedEditedAndDeletedInTheList() {
		openGatewaysTab();
		DialogView add = addDialogOfType(TcpGateway.class);
		SetupUi.type(add, "ID", "Receiver");
		SetupUi.type(add, "IP", "127.0.0.1");
		SetupUi.type(add, "Port", "4998");
		SetupUi.confirm(add);

		ListView list = SetupUi.find(panel.getContainer(), ListView.class);
		// One row, because the tab opened with no gateway at all.
		assertEquals(1, list.getCount());
		TcpGateway added = (TcpGateway) list.getItemAtPosition(0);
		assertEquals("Receiver", added.getGatewayId());
		// The file already holds the new IP and port right after confirm, without any explicit
		// save step in the test.
		assertTrue(gatewaysFile().contains("<ip>127.0.0.1</ip>"));
		assertTrue(gatewaysFile().contains("<port>4998</port>"));

		// Picking a row is what enables the edit and delete buttons.
		SetupUi.pick(panel, added);
		assertTrue(panel.getEditButton().isEnabled());
		panel.getEditButton().performClick();
		DialogView edit = SetupUi.nextDialog(DialogView.class);
		// The edit dialog is prefilled from the stored gateway, so the port field shows 4998
		// before it is changed to 5000.
		assertEquals("4998", SetupUi.after(edit, "Port", android.widget.EditText.class).getText().toString());
		SetupUi.type(edit, "Port", "5000");
		SetupUi.confirm(edit);
		assertTrue(gatewaysFile().contains("<port>5000</port>"));

		SetupUi.pick(panel, added);
		panel.getDeleteButton().performClick();
		// Delete asks for a Yes/No confirmation first; the empty list and the null reload show the
		// removal took effect both on screen and in storage.
		SetupUi.click(SetupUi.nextDialog(YesNoDialog.class), "Yes");
		assertEquals(0, list.getCount());
		assertNull(storedAfterRestart("Receiver"));
	}

	/** A gateway known only by its MAC address keeps that address in the gateways file across a restart. */
	@Test
	public void gatewayAddedWithOnlyAMacKeepsItAfterRestart() {
		openGatewaysTab();
		DialogView add = addDialogOfType(TcpGateway.class);
		SetupUi.type(add, "ID", "Receiver");
		SetupUi.type(add, "Mac Address", "00:1a:2b:3c:4d:5e");
		SetupUi.type(add, "Port", "4998");
		SetupUi.confirm(add);

		// No IP is typed here, only a MAC, so this checks that a MAC-only gateway survives being
		// written and read back.
		NetworkGateway reloaded = (NetworkGateway) storedAfterRestart("Receiver");
		assertNotNull(reloaded);
		assertEquals("00:1a:2b:3c:4d:5e", reloaded.getMacAddress());
	}

	/** Each type offered in the add dialog builds its settings form below the type row. */
	@Test
	public void everyOfferedTypeShowsItsSettingsForm() {
		openGatewaysTab();
		panel.getAddButton().performClick();
		DialogView dialog = SetupUi.nextDialog(DialogView.class);
		ComboBox types = SetupUi.find(dialog, ComboBox.class);
		GatewayRegistry.GatewayType[] offered = GatewayRegistry.getAvailableTypes();
		// Pins the number of registered types; adding a type to GatewayRegistry or removing one
		// means changing this 19.
		assertEquals(19, offered.length);
		for (GatewayRegistry.GatewayType type : offered) {
			types.setSelectedItem(type);
			assertNotNull(type.getName(), SetupUi.after(dialog, "ID", android.widget.EditText.class));
		}
	}

	/** Each type is written to the gateways file and read back as the same type with its id. */
	@Test
	public void everyTypeIsReadBackFromTheGatewaysFile() throws Exception {
		AppHost.launch();
		SetupDataManager store = SetupDataManager.getInstance();
		GatewayRegistry.GatewayType[] types = GatewayRegistry.getAvailableTypes();
		for (GatewayRegistry.GatewayType type : types) {
			// newInstance needs a public no-argument constructor on every registered type; the ids
			// look like gw-TcpGateway and stay unique as long as the simple class names differ.
			Gateway gateway = type.getType().newInstance();
			gateway.setId("gw-" + type.getType().getSimpleName());
			if (gateway instanceof NetworkGateway) {
				((NetworkGateway) gateway).setConfiguredIp("127.0.0.1");
			}
			store.addGateway(gateway);
		}
		// Written once; each lookup below then resets the manager before reading it back.
		store.writeGatewaysFile();
		// Lost type names are collected instead of failing on the first, so a single run lists
		// every type that did not come back, e.g. "A B " instead of "".
		StringBuilder lost = new StringBuilder();
		for (GatewayRegistry.GatewayType type : types) {
			Gateway reloaded = storedAfterRestart("gw-" + type.getType().getSimpleName());
			if (reloaded == null || reloaded.getClass() != type.getType()) {
				lost.append(type.getName()).append(' ');
			}
		}
		assertEquals("", lost.toString());
	}

	/** The IR blaster's settings offer a send test: the code typed there goes out of the phone's emitter. */
	@Test
	public void sendTestOfAnIrGatewayTransmitsTheTypedCode() throws Exception {
		IrEmitter emitter = new IrEmitter();
		// The IrEmitter is registered as the consumer IR service before the setup opens, and it
		// records every pattern and frequency it is asked to transmit.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
		openGatewaysTab();
		DialogView add = addDialogOfType(IRBlasterGateway.class);
		SetupUi.click(add, "Send Test");
		DialogView test = SetupUi.nextDialog(DialogView.class);
		ComboBox protocols = SetupUi.find(test, ComboBox.class);
		// Selects the protocol by its name; if no protocol is named NEC, the combo box keeps its
		// default.
		for (IrProtocol protocol : SetupDataManager.getInstance().getLanguages()) {
			if ("NEC".equals(protocol.getName())) {
				protocols.setSelectedItem(protocol);
			}
		}
		SetupUi.type(test, "Device", "4");
		SetupUi.type(test, "Subdevice", "251");
		SetupUi.type(test, "Function", "8");
		SetupUi.click(test, "Send");
		// The send may finish on another thread, so this polls at most 100 times every 50 ms,
		// about 5 seconds, until one pattern has arrived.
		for (int i = 0; i < 100 && emitter.getPatterns().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, emitter.getPatterns().size());
		assertEquals(38000, emitter.getFrequencies().get(0), 100);
		assertEquals(68, emitter.getPatterns().get(0).length);
	}

	/** The iTach's send test with the port field emptied opens its test dialog on the iTach's default port. */
	@Test
	public void sendTestOfAnItachWithAnEmptyPortUsesTheDefaultPort() {
		openGatewaysTab();
		DialogView add = addDialogOfType(ItachGateway.class);
		SetupUi.type(add, "IP", "127.0.0.1");
		SetupUi.type(add, "Port", "");
		SetupUi.click(add, "Send Test");
		DialogView test = SetupUi.nextDialog(DialogView.class);
		assertEquals("127.0.0.1", SetupUi.after(test, "IP", android.widget.EditText.class).getText().toString());
		// Reads the test dialog's gateway field to check that the emptied port fell back to the
		// iTach default.
		ItachGateway tested = SetupUi.field(test, "gateway");
		assertEquals(ItachGateway.getDefaultPort(), tested.getPort());
	}
}
