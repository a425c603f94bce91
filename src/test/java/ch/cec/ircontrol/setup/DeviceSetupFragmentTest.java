package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceTypes;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import standin.IrEmitter;

/**
 * The Devices tab of the setup screen: adding a device on a configured gateway, its commands (LIRC import,
 * copy, delete), its channel directory with the numeric-key slots, edit and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceSetupFragmentTest {

	private static final String LIRC = "begin remote\n  name  TV\n  flags RAW_CODES\n  begin raw_codes\n"
			+ "    name KEY_POWER\n      9000 4500 560 1690 560 560 560\n"
			+ "    name KEY_MUTE\n      9000 4500 560 560 560 1690 560\n  end raw_codes\nend remote\n";

	private final IrEmitter emitter = new IrEmitter();
	private SetupActivity setup;
	private SelectionPanel devices;

	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	/** The app with an IR blaster gateway configured, its setup screen on the Devices tab. */
	private void openDevicesTab() {
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
		AppHost.launch();
		IRBlasterGateway phone = new IRBlasterGateway();
		phone.setId("phone");
		SetupDataManager.getInstance().addGateway(phone);
		phone.pause();
		SetupDataManager.getInstance().writeGatewaysFile();
		setup = SetupUi.startSetup();
		SetupUi.click(setup.getWindow().getDecorView(), "Devices");
		devices = SetupUi.field(setup.getCurrentFragment(), "devicesPanel");
	}

	private static void choose(ComboBox box, Object item) {
		assertTrue(item + " offered", Arrays.asList((Object[]) SetupUi.field(box, "items")).contains(item));
		box.setSelectedItem(item);
	}

	@Test
	public void irDeviceIsAddedWithCommandsImportedFromALircFile() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		File conf = new File(downloads, "tv.lircd.conf");
		try (FileWriter w = new FileWriter(conf)) {
			w.write(LIRC);
		}
		openDevicesTab();

		devices.getAddButton().performClick();
		DialogView dialog = SetupUi.nextDialog(DialogView.class);
		Object commandSetup = SetupUi.field(dialog, "commandSetup");
		choose((ComboBox) SetupUi.field(commandSetup, "deviceTypeSpinner"), DeviceTypes.getDeviceType(IRBlasterDevice.class));
		choose((ComboBox) SetupUi.field(commandSetup, "gatewaySpinner"), SetupDataManager.getInstance().findGateway("phone"));
		SetupUi.type(dialog, "ID", "tv");

		SetupUi.click(dialog, "Commands");
		SetupUi.click(dialog, "Load LIRC file");
		DialogView browser = SetupUi.nextDialog(DialogView.class);
		SetupUi.pick((SelectionPanel) SetupUi.field(browser, "filePage"), conf);
		SetupUi.confirm(browser);
		ListView commands = SetupUi.find((android.view.View) SetupUi.field(commandSetup, "firstLayout"), ListView.class);
		assertEquals(2, commands.getCount());

		SetupUi.confirm(dialog);
		ListView list = SetupUi.find(devices.getContainer(), ListView.class);
		assertEquals(1, list.getCount());
		SetupDataManager.getInstance().resetInstance();
		Device2 stored = SetupDataManager.getInstance().findDevice("tv");
		assertNotNull(stored);
		assertEquals("phone", stored.getGatewayName());
		assertEquals(2, stored.getCommands().length);

		// what ControlRegistry.initGateway does with the gateway once the phone is on a network
		Gateway gateway = ControlRegistry.getInstance().getGateway2("phone", Gateway.class);
		gateway.initialize();
		gateway.startWorker();
		new IrAction("tv", "KEY_POWER").execute();
		for (int i = 0; i < 100 && emitter.getPatterns().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, emitter.getPatterns().size());
		int[] sent = emitter.getPatterns().get(0);
		assertEquals(7, sent.length);
		assertEquals(9000, sent[0], 60);
		assertEquals(1690, sent[3], 60);
	}
}
