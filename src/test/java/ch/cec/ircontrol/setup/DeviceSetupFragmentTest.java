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
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import standin.IrEmitter;

/**
 * The Devices tab of the setup screen: adding a device on a configured gateway, its commands (LIRC import,
 * copy, delete), its channel directory with the numeric-key slots, edit and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceSetupFragmentTest {

	/**
	 * A raw-codes remote with two buttons of seven durations each; KEY_POWER's long space is its
	 * fourth value and KEY_MUTE's its sixth.
	 */
	private static final String LIRC = "begin remote\n  name  TV\n  flags RAW_CODES\n  begin raw_codes\n"
			+ "    name KEY_POWER\n      9000 4500 560 1690 560 560 560\n"
			+ "    name KEY_MUTE\n      9000 4500 560 560 560 1690 560\n  end raw_codes\nend remote\n";

	/**
	 * Records each pattern sent through the consumer IR service; a new one for each test instance.
	 */
	private final IrEmitter emitter = new IrEmitter();
	private SetupActivity setup;
	private SelectionPanel devices;

	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	/** The app with an IR blaster gateway configured, its setup screen on the Devices tab. */
	private void openDevicesTab() {
		openDevicesTab(new Runnable() {
			@Override
			public void run() {
				SetupUi.storeIrBlaster();
			}
		});
	}

	private void openDevicesTab(Runnable configured) {
		// The emitter is registered before the app launches, and the gateway is stored after
		// launch but before the setup activity starts, so the gateway is already stored when the
		// Devices tab opens.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
		AppHost.launch();
		if (configured != null) {
			configured.run();
		}
		setup = SetupUi.startSetup();
		SetupUi.click(setup.getWindow().getDecorView(), "Devices");
		// Read from the current fragment's field by name, as are the other private views and
		// panels below.
		devices = SetupUi.field(setup.getCurrentFragment(), "devicesPanel");
	}

	private static void choose(ComboBox box, Object item) {
		// Checks the item is among the box's items first, so a choice that is not offered fails
		// with its name in the message.
		assertTrue(item + " offered", Arrays.asList((Object[]) SetupUi.field(box, "items")).contains(item));
		box.setSelectedItem(item);
	}

	@Test
	public void irDeviceIsAddedWithCommandsImportedFromALircFile() throws Exception {
		// The LIRC file is written to the public Downloads directory before the app starts; the
		// file browser later picks it by its File.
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
		// One command row per LIRC button, two here.
		assertEquals(2, commands.getCount());

		SetupUi.confirm(dialog);
		ListView list = SetupUi.find(devices.getContainer(), ListView.class);
		assertEquals(1, list.getCount());
		// Read again from storage so the checks below see the saved device, not the dialog's copy.
		SetupDataManager.getInstance().resetInstance();
		Device2 stored = SetupDataManager.getInstance().findDevice("tv");
		assertNotNull(stored);
		assertEquals("phone", stored.getGatewayName());
		assertEquals(2, stored.getCommands().length);

		// The gateway is started before the command is sent.
		SetupUi.startGateway("phone");
		new IrAction("tv", "KEY_POWER").execute();
		// Sending happens off the test thread, so this waits up to 100 times 50 ms, 5 seconds, for
		// the first pattern.
		for (int i = 0; i < 100 && emitter.getPatterns().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, emitter.getPatterns().size());
		int[] sent = emitter.getPatterns().get(0);
		// Seven durations, as in the file's KEY_POWER line.
		assertEquals(7, sent.length);
		// Compared within 60 microseconds rather than exactly.
		assertEquals(9000, sent[0], 60);
		assertEquals(1690, sent[3], 60);
	}

	private DialogView editTv() {
		ListView list = SetupUi.find(devices.getContainer(), ListView.class);
		// The stored device tv is the only row, so position 0 is it.
		SetupUi.pick(devices, list.getItemAtPosition(0));
		devices.getEditButton().performClick();
		return SetupUi.nextDialog(DialogView.class);
	}

	private static String[] ids(Command[] commands) {
		String[] ids = new String[commands.length];
		for (int i = 0; i < commands.length; i++) {
			ids[i] = commands[i].getCommandId();
		}
		// Sorted so the comparisons do not depend on the order the device keeps its commands in.
		Arrays.sort(ids);
		return ids;
	}

	@Test
	public void commandsAreCopiedAndDeleted() throws Exception {
		openDevicesTab(new Runnable() {
			@Override
			public void run() {
				SetupUi.storeIrBlasterTv();
			}
		});
		DialogView dialog = editTv();
		Object commandSetup = SetupUi.field(dialog, "commandSetup");
		SetupUi.click(dialog, "Commands");
		SelectionPanel commands = SetupUi.field(dialog, "panel");
		ListView rows = SetupUi.find(commands.getContainer(), ListView.class);
		// storeIrBlasterTv's device has three commands, KEY_1, KEY_2 and KEY_MUTE, as the final
		// check shows.
		assertEquals(3, rows.getCount());

		SetupUi.pick(commands, rows.getItemAtPosition(0)); // KEY_1
		((android.view.View) SetupUi.field(dialog, "copyIcon")).performClick();
		DialogView learn = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(learn, "Command ID", "KEY_1_COPY");
		SetupUi.confirm(learn);
		// The copy adds a fourth row.
		assertEquals(4, rows.getCount());

		// The row to delete is found by command id rather than by position.
		for (int i = 0; i < rows.getCount(); i++) {
			if ("KEY_MUTE".equals(((Command) rows.getItemAtPosition(i)).getCommandId())) {
				SetupUi.pick(commands, rows.getItemAtPosition(i));
			}
		}
		commands.getDeleteButton().performClick();
		SetupUi.click(SetupUi.nextDialog(YesNoDialog.class), "Yes");
		// Back to three once KEY_MUTE is deleted.
		assertEquals(3, rows.getCount());
		SetupUi.confirm(dialog);

		SetupDataManager.getInstance().resetInstance();
		Device2 stored = SetupDataManager.getInstance().findDevice("tv");
		assertEquals(Arrays.asList("KEY_1", "KEY_1_COPY", "KEY_2"), Arrays.asList(ids(stored.getCommands())));
		// The copy keeps KEY_1's function value, 1.
		assertEquals("1", ((ch.cec.ircontrol.irblaster.IRBlasterCommand) stored.getCommand("KEY_1_COPY")).getFunction() + "");
	}

	/** The label of each slot of the numeric keys and the command put into it. */
	private static void putIntoSlot(DialogView dialog, ListView slots, String slot, String command) {
		// Slot rows are matched by their private label field.
		for (int i = 0; i < slots.getCount(); i++) {
			Object row = slots.getItemAtPosition(i);
			if (slot.equals(SetupUi.field(row, "label"))) {
				SetupUi.pickIn(slots, row);
			}
		}
		// The search button is found by the class name of its click listener.
		SetupUi.clickHandledBy(dialog, "OpenSearchListener");
		DialogView search = SetupUi.nextDialog(DialogView.class);
		SelectionPanel found = SetupUi.field(search, "commandList");
		ListView rows = SetupUi.find(found.getContainer(), ListView.class);
		for (int i = 0; i < rows.getCount(); i++) {
			if (command.equals(((Command) rows.getItemAtPosition(i)).getCommandId())) {
				SetupUi.pick(found, rows.getItemAtPosition(i));
			}
		}
		SetupUi.confirm(search);
	}

	/**
	 * A channel of the directory zaps with the commands put into the numeric-key slots; its name, with an ampersand,
	 * is kept in the device file, so the device loads again.
	 */
	@Test
	public void channelsZapWithTheCommandsOfTheNumericKeySlots() throws Exception {
		openDevicesTab(new Runnable() {
			@Override
			public void run() {
				SetupUi.storeIrBlasterTv();
			}
		});
		DialogView dialog = editTv();
		SetupUi.click(dialog, "Directory");
		SetupUi.clickHandledBy(dialog, "AddChannelListener");
		DialogView channel = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(channel, "Name", "News & Weather");
		SetupUi.type(channel, "Picture", "news.png");
		SetupUi.confirm(channel);

		ListView slots = SetupUi.find((android.view.View) SetupUi.field(SetupUi.field(dialog, "commandSetup"), "secondLayout"), ListView.class);
		// 15 slots for the numeric keys and their prefixes.
		assertEquals(15, slots.getCount());
		putIntoSlot(dialog, slots, "Prefix 1", "KEY_MUTE");
		putIntoSlot(dialog, slots, "1", "KEY_1");
		SetupUi.confirm(dialog);

		// Reloading proves the channel name with its ampersand was written so the device file
		// reads back.
		SetupDataManager.getInstance().resetInstance();
		Device2 stored = SetupDataManager.getInstance().findDevice("tv");
		ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry news = stored.getDirectory().getEntries()[0];
		assertEquals("News & Weather", news.getName());
		ch.cec.ircontrol.action.Action[] zap = stored.buildMacro(news.getId()).getActions();
		// The zap macro runs the prefix slot's command first, then the digit's.
		assertEquals(2, zap.length);
		assertEquals("KEY_MUTE", ((IrAction) zap[0]).getCommand());
		assertEquals("KEY_1", ((IrAction) zap[1]).getCommand());
	}

	/** A Sony device loads its commands from the keys the phone's IR system has for the remote (standin.SonyIr). */
	@Test
	public void sonyDeviceLoadsItsCommandsFromTheGateway() throws Exception {
		openDevicesTab(new Runnable() {
			@Override
			public void run() {
				SonyIrGateway sony = new SonyIrGateway();
				sony.setId("sony");
				SetupDataManager.getInstance().addGateway(sony);
				// Paused, then written to the gateways file so the setup screen finds it stored.
				sony.pause();
				SetupDataManager.getInstance().writeGatewaysFile();
			}
		});
		devices.getAddButton().performClick();
		DialogView dialog = SetupUi.nextDialog(DialogView.class);
		Object commandSetup = SetupUi.field(dialog, "commandSetup");
		choose((ComboBox) SetupUi.field(commandSetup, "deviceTypeSpinner"), DeviceTypes.getDeviceType(SonyIrDevice.class));
		choose((ComboBox) SetupUi.field(commandSetup, "gatewaySpinner"), SetupDataManager.getInstance().findGateway("sony"));
		SetupUi.type(dialog, "ID", "bravia");
		SetupUi.type(dialog, "Sony Device ID", "1");

		SetupUi.click(dialog, "Commands");
		SetupUi.click(dialog, "Load from Sony infrared configuration");
		ListView commands = SetupUi.find((android.view.View) SetupUi.field(commandSetup, "firstLayout"), ListView.class);
		// The commands load from the gateway asynchronously: up to 100 tries of 100 ms, each
		// letting pending app work run through AppHost.settle().
		for (int i = 0; i < 100 && commands.getCount() == 0; i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		assertEquals(6, commands.getCount());
		SetupUi.confirm(dialog);

		SetupDataManager.getInstance().resetInstance();
		Device2 stored = SetupDataManager.getInstance().findDevice("bravia");
		assertEquals(Arrays.asList("channel_down", "channel_up", "mute", "power", "volume_down", "volume_up"),
				Arrays.asList(ids(stored.getCommands())));
	}

	@Test
	public void deletedDeviceLeavesTheListTheStoreAndTheRegistry() throws Exception {
		openDevicesTab(new Runnable() {
			@Override
			public void run() {
				SetupUi.storeIrBlasterTv();
			}
		});
		ListView list = SetupUi.find(devices.getContainer(), ListView.class);
		SetupUi.pick(devices, list.getItemAtPosition(0));
		devices.getDeleteButton().performClick();
		SetupUi.click(SetupUi.nextDialog(YesNoDialog.class), "Yes");
		// The list empties at once, while removal from the registry is polled below.
		assertEquals(0, list.getCount());
		// Polls up to 180 times 50 ms, 9 seconds, for the registry to drop the device.
		for (int i = 0; i < 180 && ControlRegistry.getInstance().findDevice("tv") != null; i++) {
			Thread.sleep(50);
		}
		assertEquals(null, ControlRegistry.getInstance().findDevice("tv"));
		SetupDataManager.getInstance().resetInstance();
		// After a reload the stored configuration has no tv either.
		assertEquals(null, SetupDataManager.getInstance().findDevice("tv"));
	}
}
