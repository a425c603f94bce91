/*
 * Drives the layout editor as a user does: EditorUi opens a page, a click on a control opens its
 * ControlSetupDialog, whose Actions, Events or design fields are filled and confirmed, and Save
 * writes the page XML that the tests read back. nextDialog returns the dialog the last click
 * opened, so each click is followed by settle or a step that lets the dialog appear before it is
 * taken. One test also restarts the app on Wi-Fi and presses the saved buttons against an Itach to
 * check the codes that arrive. tearDown ends the process after each test.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.EditorUi.after;
import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.confirm;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.CopyControlView;
import ch.cec.ircontrol.setup.controls.ImageButtonSetup;
import ch.cec.ircontrol.setup.controls.TextButtonControl;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;
import standin.Itach;

/** The control setup dialog of the layout editor: a control's actions and event handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ControlSetupDialogTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	@Test
	public void actionAndEventHandlerAddedToAButtonAreSaved() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
		// Index 1 of the base Main.xml's controls is the Help text button, as the next assert
		// checks.
		BaseControl help = editor.pageModel.getControls()[1];
		assertEquals("Help", ((ch.cec.ircontrol.widget.TextButtonWidget) help.getWidget()).getText());

		help.performClick();
		ControlSetupDialog setup = nextDialog();

		// Actions: an infrared action sending the device's POWER TOGGLE
		click(setup, "Actions");
		assertEquals(1, setup.page.actionAdapter.getCount()); // the page action it has
		addIrAction(setup, "POWER TOGGLE");
		assertEquals(2, setup.page.actionAdapter.getCount());

		// Events: the button follows the power state of the device
		click(setup, "Events");
		// settle lets the event dialog open before nextDialog takes it.
		setup.eventPanel.getAddButton().performClick();
		EditorUi.settle();
		DialogView event = nextDialog();
		after(event, "Sender", EditText.class).setText("tv");
		after(event, "Property", EditText.class).setText("power");
		after(event, "Operation", EditText.class).setText("change");
		confirm(event);
		assertEquals(1, setup.eventAdapter.getCount());

		confirm(setup);
		// Confirming the setup dialog only changes the model; the file is written when Save in the
		// editor's drawer is clicked.
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		// The Help page action the button already had must survive next to the new IR action and
		// the event handler.
		assertTrue(xml, xml.contains("<file>Help.xml</file>"));
		assertTrue(xml, xml.contains("<device>tv</device>") && xml.contains("<command>POWER TOGGLE</command>"));
		assertTrue(xml, xml.contains("<OnEvent>") && xml.contains("<property>power</property>") && xml.contains("<operation>change</operation>"));
	}

	/** Adds an infrared action sending this command of the device "tv" on the Actions page of the setup dialog. */
	private static void addIrAction(ControlSetupDialog setup, String command) {
		setup.page.actionPanel.getAddButton().performClick();
		EditorUi.settle();
		DialogView add = nextDialog();
		ComboBox type = find(add, ComboBox.class);
		// Index 0 of the action type list is the infrared action, as the assert checks.
		type.setSelectedIndex(0);
		assertEquals("Infrared Action", type.getSelectedItem().toString());
		after(add, "IR Device", ImageButton.class).performClick();
		EditorUi.settle();
		DialogView devices = nextDialog();
		EditorUi.pick(devices, "tv");
		confirm(devices);
		after(add, "IR Command", ImageButton.class).performClick();
		EditorUi.settle();
		DialogView commands = nextDialog();
		EditorUi.pick(commands, command);
		confirm(commands);
		confirm(add);
	}

	/**
	 * A text button and an image button placed in the editor, each given an infrared action (the trigger shown as
	 * the button's "click"), saved; after a new start on Wi-Fi the main page's buttons, pressed, send their codes
	 * to the iTach.
	 */
	@Test
	public void buttonsGivenAnActionSendTheirCommandWhenPressedOnThePage() throws Exception {
		try (Itach itach = new Itach("IR")) {
			// onWifi comes first, since the gateway's worker sends only on Wi-Fi.
			AppHost.onWifi();
			AppHost.launch();
			// The device "tv" is bound to an iTach on the port of this test's Itach, so the saved
			// buttons reach it.
			EditorUi.tvDevice(itach.getPort());
			ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
			// Each type is placed at 400, 500 and clicked to open its setup; the text button gets
			// POWER TOGGLE and the image button VOLUME UP.
			for (Class<? extends BaseControl> type : Arrays.asList(TextButtonControl.class, ImageButtonSetup.class)) {
				EditorUi.place(editor, type, 400, 500).performClick();
				ControlSetupDialog setup = nextDialog();
				click(setup, "Actions");
				addIrAction(setup, type == TextButtonControl.class ? "POWER TOGGLE" : "VOLUME UP");
				confirm(setup);
			}
			click(editor.findViewById(R.id.setuplayout), "Save");
			// The default click trigger must not be written out as a trigger attribute.
			assertTrue(EditorUi.read("Main.xml"), !EditorUi.read("Main.xml").contains("trigger="));

			// Services stop and the app launches again, so the page is built from the saved
			// Main.xml.
			IRControlApplication.getInstance().shutdownServices();
			View page = AppHost.launch().getWindow().getDecorView();
			AppHost.findText(page, "Text Button").performClick();
			List<ShiftImageButton> images = new ArrayList<ShiftImageButton>();
			EditorUi.collect(page, ShiftImageButton.class, images);
			for (ShiftImageButton image : images) {
				// Only image buttons whose listener is an ImageButtonWidget are pressed, leaving
				// other ShiftImageButtons of the page untouched.
				if (ReflectionHelpers.getField(image, "listener") instanceof ImageButtonWidget) {
					image.performClick();
				}
			}
			// Two sendir lines split the text into 3 parts; this settles up to 20 times until both
			// have arrived.
			for (int i = 0; i < 20 && itach.getReceived().toString().split("sendir").length < 3; i++) {
				AppHost.settle();
			}
			String sent = itach.getReceived().toString();
			// The two codes differ in one timing, 64 against 21, so each pressed button must have
			// sent its own command.
			assertTrue(sent, sent.contains("38000,1,1,343,171,21,64,21,1673") && sent.contains("38000,1,1,343,171,21,21,21,1673"));
		}
	}

	/** The design picked in a volume control's setup is kept when a value range is typed in after it. */
	@Test
	public void pickedDesignOfAVolumeControlIsKeptWhenTheRangeIsTypedAfterIt() throws Exception {
		ScreenEditorActivity editor = EditorUi.openEditor("Main.xml", PageType.PAGE);
		CopyControlView volume = EditorUi.place(editor, CopyControlView.class, 400, 500);
		volume.performClick();
		ControlSetupDialog setup = nextDialog();
		after(setup, "Design", ComboBox.class).setSelectedItem("green");
		confirm(setup);
		// Picking green gives image style 2; grey, picked below, gives 1.
		assertEquals(2, volume.getWidget().getImageStyle());

		volume.performClick();
		setup = nextDialog();
		after(setup, "Design", ComboBox.class).setSelectedItem("grey");
		// The range is typed after grey is picked, and confirming must keep grey instead of
		// resetting the design.
		after(setup, "Value from", EditText.class).setText("0");
		after(setup, "Value to", EditText.class).setText("100");
		confirm(setup);
		assertEquals(1, volume.getWidget().getImageStyle());
	}

	/** The drawer's Fragment Settings set the page's background, which is saved with the page. */
	@Test
	public void fragmentBackgroundIsSaved() throws Exception {
		ScreenEditorActivity editor = EditorUi.openEditor("Main.xml", PageType.PAGE);
		click(editor.findViewById(R.id.setuplayout), "Fragment Settings");
		DialogView setup = nextDialog();
		after(setup, "Background Color", EditText.class).setText("#102030");
		confirm(setup);
		// "#102030" has no alpha, so the background colour is read with full alpha, 0xFF102030.
		assertEquals(0xFF102030, ((android.graphics.drawable.ColorDrawable) editor.editorLayout.getBackground()).getColor());
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		assertTrue(xml, xml.contains("<bgcolor>#102030</bgcolor>"));
	}
}
