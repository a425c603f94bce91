package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.confirm;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.bluesound.BluesoundSystemTest;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.page.LayoutTemplateSetup;
import ch.cec.ircontrol.widget.TextButtonWidget;
import standin.BluesoundPlayer;

/**
 * Predefined Layouts in the layout editor: a layout template the app ships (a page file under int/page) is matched
 * against the commands of an IR device and replaces the page's controls; a Bluesound Control page shows a system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PredefinedLayoutsDialogTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	/**
	 * Opens Predefined Layouts, picks Layout Template, the shipped template of that name and orientation and the
	 * device "tv", confirms.
	 */
	static DialogView chooseTemplate(ScreenEditorActivity editor, String template, int orientation) {
		click(editor.findViewById(R.id.setuplayout), "Predefined Layouts");
		DialogView layouts = nextDialog();
		ComboBox type = find(layouts, ComboBox.class);
		type.setSelectedIndex(type.indexOf(null) + 2); // "Bluesound Control", "Layout Template"
		assertEquals("Layout Template", type.getSelectedItem().toString());

		List<ImageButton> buttons = new ArrayList<ImageButton>();
		EditorUi.collect(((PredefinedLayoutsDialog) layouts).listHolder, ImageButton.class, buttons);
		buttons.get(0).performClick(); // beside "Layout Template"
		EditorUi.settle();
		DialogView picker = nextDialog();
		ListView list = find(picker, ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			LayoutTemplateSetup.Template row = (LayoutTemplateSetup.Template) list.getItemAtPosition(i);
			if (row.getName().equals(template) && row.getOrientation() == orientation) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		EditorUi.settle();
		confirm(picker);

		buttons.get(1).performClick(); // beside "Device"
		EditorUi.settle();
		DialogView devices = nextDialog();
		EditorUi.pick(devices, "tv");
		confirm(devices);

		confirm(layouts);
		return layouts;
	}

	@Test
	public void templateControlsAreMatchedToTheDeviceCommands() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);

		DialogView layouts = chooseTemplate(editor, "Simple TV", LayoutTemplateSetup.orientationLandscape);
		DialogView matching = nextDialog();
		String rows = AppHost.texts(matching);
		assertTrue(rows, rows.contains("powertoggle") && rows.contains("POWER TOGGLE"));
		confirm(matching);
		assertTrue(!EditorUi.isOpen(layouts));

		// the page now holds the two template buttons the device has commands for, scaled to the page
		assertEquals(2, editor.pageModel.getControls().length);
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		assertTrue(xml, xml.contains("<command>POWER TOGGLE</command>") && xml.contains("<device>tv</device>"));
		assertTrue(xml, xml.contains("<command>VOLUME UP</command>") && !xml.contains("number1") && !xml.contains("Welcome"));
		assertTrue(xml, xml.contains("<x>360</x>") && !xml.contains("trigger=")); // 540 of 1920 on a page 1280 wide; a tap runs it
	}

	/** The shipped amplifier and CD player templates, landscape and portrait, each replace the page's controls. */
	@Test
	public void amplifierAndCdPlayerTemplatesOfBothOrientationsFillThePage() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
		String[] templates = { "Blue Amplifier", "Simple CD Player", "Simple CD Player" };
		int[] orientations = { LayoutTemplateSetup.orientationLandscape, LayoutTemplateSetup.orientationLandscape,
				LayoutTemplateSetup.orientationPortrait };
		String[] controls = { "[Power, Vol +]", "[Power]", "[Power]" };
		for (int i = 0; i < templates.length; i++) {
			chooseTemplate(editor, templates[i], orientations[i]);
			confirm(nextDialog());
			List<String> texts = new ArrayList<String>();
			for (BaseControl control : editor.pageModel.getControls()) {
				texts.add(((TextButtonWidget) control.getWidget()).getText());
			}
			assertEquals(templates[i], controls[i], texts.toString());
		}
	}

	/** A Bluesound Control page for the system "music" of two stand-in players shows the system's controls. */
	@Test
	public void aBluesoundControlPageShowsTheControlsOfItsSystem() throws Exception {
		AppHost.launch();
		BluesoundPlayer living = new BluesoundPlayer("Living Room", "90:56:82:00:00:01");
		BluesoundPlayer kitchen = new BluesoundPlayer("Kitchen", "90:56:82:00:00:02");
		try {
			BluesoundSystemTest.configure(living, kitchen);
			ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
			click(editor.findViewById(R.id.setuplayout), "Predefined Layouts");
			DialogView layouts = nextDialog();
			ComboBox type = find(layouts, ComboBox.class);
			type.setSelectedIndex(type.indexOf(null) + 1);
			assertEquals("Bluesound Control", type.getSelectedItem().toString());
			SetupUi.type(layouts, "Bluesound System", "music");
			confirm(layouts);
			click(editor.findViewById(R.id.setuplayout), "Save");

			Activity page = AppHost.start(TabControlpageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					TabControlpageActivity.class).putExtra("ControlFile", "Main.xml"));
			View shown = page.getWindow().getDecorView();
			String texts = AppHost.texts(shown);
			assertTrue(texts, texts.contains("Back") && texts.contains("Play/Pause") && texts.contains("Skip"));
			assertEquals(2, find(shown, ListView.class).getAdapter().getCount()); // the players
		} finally {
			ControlRegistry.getInstance().reset();
			living.stop();
			kitchen.stop();
		}
	}
}
