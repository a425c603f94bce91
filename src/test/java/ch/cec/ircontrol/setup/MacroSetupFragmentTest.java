/*
 * Tests the Macros tab of the setup screen under Robolectric, with a recording emitter registered
 * as the consumer IR service so that transmitted IR patterns can be counted. Before each test the
 * app is launched, the setup screen is opened on the Macros tab, and the macro selection panel is
 * read from the current fragment. Each test adds, edits or schedules through dialogs opened and
 * filled by SetupUi helpers. What was saved is checked by reading Macros.xml, or by resetting the
 * SetupDataManager singleton and reading its data again.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.macro.TriggerType;
import standin.IrEmitter;

/**
 * The Macros tab of the setup screen: a macro made of IR actions and run, a macro recorded from the actions
 * the user runs, and a macro scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MacroSetupFragmentTest {

	/**
	 * Shared by the IR service registration and awaitTransmissions, which counts the patterns it
	 * has received.
	 */
	private final IrEmitter emitter = new IrEmitter();
	private SetupActivity setup;
	private SelectionPanel macros;

	@Before
	public void openMacrosTab() {
		// Registered ahead of launching the app and starting setup, so the app finds this emitter
		// behind Context.CONSUMER_IR_SERVICE.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
		AppHost.launch();
		SetupUi.storeIrBlasterTv();
		setup = SetupUi.startSetup();
		SetupUi.click(setup.getWindow().getDecorView(), "Macros");
		// Read only after the Macros tab is clicked, so the current fragment is the one holding
		// macroPanel.
		macros = SetupUi.field(setup.getCurrentFragment(), "macroPanel");
	}

	@After
	public void tearDown() {
		SetupUi.endProcess();
	}

	/**
	 * Reads the whole file from the app's files directory as UTF-8; an IOException, such as a
	 * missing file, becomes an AssertionError that fails the test.
	 */
	private static String file(String name) {
		try {
			return new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath(), name).toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Macro storedAfterRestart(String id) {
		// Resets the singleton before reading, so the macros are looked up after the reset rather
		// than from the earlier instance; returns null when no macro has the id.
		SetupDataManager.getInstance().resetInstance();
		for (Macro macro : SetupDataManager.getInstance().getMacros()) {
			if (id.equals(macro.getMacroId())) {
				return macro;
			}
		}
		return null;
	}

	/**
	 * Opens the add dialog from the macro dialog's action list and chooses the IrAction type
	 * before typing the device and command; confirming adds one action to the macro.
	 */
	private static void addIrAction(DialogView macro, String command) {
		((ListPanel) SetupUi.field(macro, "actionsSection")).getAddButton().performClick();
		DialogView add = SetupUi.nextDialog(DialogView.class);
		SetupUi.find(add, ComboBox.class).setSelectedItem(ActionType.fromClass(IrAction.class));
		SetupUi.type(add, "IR Device", "tv");
		SetupUi.type(add, "IR Command", command);
		SetupUi.confirm(add);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, and stops early once count patterns are in;
	 * the exact assertion then also fails on extra transmissions.
	 */
	private void awaitTransmissions(int count) throws InterruptedException {
		for (int i = 0; i < 100 && emitter.getPatterns().size() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, emitter.getPatterns().size());
	}

	@Test
	public void macroOfIrActionsIsStoredAndRunsThem() throws Exception {
		macros.getAddButton().performClick();
		DialogView macro = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(macro, "Macro ID", "evening");
		addIrAction(macro, "KEY_1");
		addIrAction(macro, "KEY_MUTE");
		SetupUi.confirm(macro);

		// Checked on disk first, then through a reloaded manager, which must hold both actions.
		assertTrue(file("Macros.xml").contains("evening"));
		Macro stored = storedAfterRestart("evening");
		assertNotNull(stored);
		assertEquals(2, stored.getActions().length);

		// The gateway is started before the stored macro is run by its id; its two IR actions must
		// give two transmissions.
		SetupUi.startGateway("phone");
		MacroAction run = new MacroAction();
		run.setMacroId("evening");
		run.execute();
		awaitTransmissions(2);
	}

	private void addMacro(String id) {
		macros.getAddButton().performClick();
		DialogView macro = SetupUi.nextDialog(DialogView.class);
		SetupUi.type(macro, "Macro ID", id);
		SetupUi.confirm(macro);
	}

	/** Recording: the actions run while the macro records are added to it when the recording is stopped. */
	@Test
	public void actionsRunWhileRecordingAreAddedToTheMacro() throws Exception {
		addMacro("evening");
		// Selects the first row, the only macro, so the edit button opens it.
		SetupUi.pick(macros, SetupUi.find(macros.getContainer(), android.widget.ListView.class).getItemAtPosition(0));
		macros.getEditButton().performClick();
		DialogView macro = SetupUi.nextDialog(DialogView.class);
		View record = SetupUi.field(macro, "recordButton");
		assertTrue(record.isEnabled());
		record.performClick();
		AppHost.settle();
		SetupUi.returnFromClosedDialogs(); // recording closes the macro dialog

		new IrAction("tv", "KEY_2").execute(); // a control the user presses meanwhile
		View stop = SetupUi.field(MacroRecorder.getInstance(), "recordIcon"); // shown in the setup screen's title
		assertTrue(stop.getParent() != null);
		stop.performClick();
		DialogView recorded = null;
		// Up to 30 rounds of 200 ms, about 6 seconds, settling each time, until the setup activity
		// has started a next activity, which is then taken as the reopened macro dialog.
		for (int i = 0; i < 30 && recorded == null; i++) {
			Thread.sleep(200);
			AppHost.settle();
			if (org.robolectric.Shadows.shadowOf(setup).peekNextStartedActivity() != null) {
				recorded = SetupUi.nextDialog(DialogView.class);
			}
		}
		assertNotNull("the macro opens with the recorded actions", recorded);
		SetupUi.confirm(recorded);

		Macro stored = storedAfterRestart("evening");
		// Only the KEY_2 action run between starting and stopping the recording is stored.
		assertEquals(1, stored.getActions().length);
		assertEquals("KEY_2", ((IrAction) stored.getActions()[0]).getCommand());
	}

	@Test
	public void macroIsScheduledDaily() {
		addMacro("evening");
		SelectionPanel scheduler = SetupUi.field(setup.getCurrentFragment(), "schedulerPanel");
		scheduler.getAddButton().performClick();
		DialogView task = SetupUi.nextDialog(DialogView.class);
		SetupUi.find(task, ComboBox.class).setSelectedItem(TriggerType.daily);
		SetupUi.type(task, "Macro ID", "evening");
		SetupUi.type(task, "Time", "07:30");
		SetupUi.confirm(task);

		// The new task shows as a single row in the scheduler list before the reload is checked.
		assertEquals(1, SetupUi.find(scheduler.getContainer(), android.widget.ListView.class).getCount());
		SetupDataManager.getInstance().resetInstance();
		ScheduledMacro[] tasks = SetupDataManager.getInstance().getMacroTasks();
		assertEquals(1, tasks.length);
		assertEquals("evening", tasks[0].getMacro());
		assertEquals(TriggerType.daily, tasks[0].getType());
		// The time is stored in milliseconds; read back in the default calendar it must give
		// 07:30.
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.setTimeInMillis(tasks[0].getTime());
		assertEquals(7, at.get(java.util.Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(java.util.Calendar.MINUTE));
	}

	/** OK stays off while a time that saving reads is missing, so no task is saved half-filled. */
	@Test
	public void taskLackingATimeItsTypeNeedsCannotBeSaved() {
		addMacro("evening");
		((SelectionPanel) SetupUi.field(setup.getCurrentFragment(), "schedulerPanel")).getAddButton().performClick();
		DialogView task = SetupUi.nextDialog(DialogView.class);
		ComboBox type = SetupUi.find(task, ComboBox.class);
		ComboBox timeLimit = SetupUi.field(SetupUi.field(task, "editor"), "timeLimitSpinner");
		// Choosing temperature, emptying its time limit, then returning to daily leaves daily with
		// no time typed.
		type.setSelectedItem(TriggerType.temperature);
		timeLimit.setSelectedItem(TriggerType.empty);
		type.setSelectedItem(TriggerType.daily);
		SetupUi.type(task, "Macro ID", "evening");
		assertFalse("daily without a time", task.getOkButton().isEnabled());

		type.setSelectedItem(TriggerType.temperature);
		timeLimit.setSelectedItem(TriggerType.daily);
		SetupUi.type(task, "Time from", "07:30");
		SetupUi.type(task, "Temperature lower than", "18");
		SetupUi.type(task, "Poll Intervall (minutes)", "5");
		SetupUi.type(task, "Temperature Sensor", "sensor");
		// Start time, limit, interval and sensor are filled, but with a daily time limit the end
		// time is still missing.
		assertFalse("temperature between times without the end", task.getOkButton().isEnabled());
		SetupUi.type(task, "Time to", "08:00");
		assertTrue(task.getOkButton().isEnabled());
	}
}
