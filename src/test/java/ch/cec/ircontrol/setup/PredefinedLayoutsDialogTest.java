package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.confirm;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;

/**
 * Predefined Layouts in the layout editor: a layout template (a page file under int/page) is matched
 * against the commands of an IR device and replaces the page's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PredefinedLayoutsDialogTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	static String button(int x, String text, String command) {
		return "<TextButton><x>" + x + "</x><y>300</y><width>300</width><height>150</height><text>" + text + "</text><size>30</size>"
				+ "<Action type=\"IR\"><device>template</device><command>" + command + "</command></Action></TextButton>";
	}

	/** Opens Predefined Layouts, picks Layout Template, the template of that name and the device "tv", confirms. */
	static DialogView chooseTemplate(ScreenEditorActivity editor, String template) {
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
		EditorUi.pick(picker, template);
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
		EditorUi.write("int/page/TV.xml", "<Items><basePageWidth>1920</basePageWidth><basePageHeight>1128</basePageHeight>"
				+ button(300, "Power", "powertoggle") + button(900, "Vol+", "volumeup") + button(1500, "Netflix", "netflix") + "</Items>");

		DialogView layouts = chooseTemplate(editor, "Simple TV");
		DialogView matching = nextDialog();
		String rows = AppHost.texts(matching);
		assertTrue(rows, rows.contains("powertoggle") && rows.contains("POWER TOGGLE") && rows.contains("VOLUME UP"));
		confirm(matching);
		assertTrue(!EditorUi.isOpen(layouts));

		// the page now holds the two template buttons the device has commands for, scaled to the page
		assertEquals(2, editor.pageModel.getControls().length);
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		assertTrue(xml, xml.contains("<command>POWER TOGGLE</command>") && xml.contains("<device>tv</device>"));
		assertTrue(xml, xml.contains("<command>VOLUME UP</command>") && !xml.contains("Netflix") && !xml.contains("Welcome"));
		assertTrue(xml, xml.contains("<x>200</x>")); // 300 of 1920 on a page 1280 wide
	}

	/** The first commit ships no template files: picking one leaves the page as it was. */
	@Test
	public void aMissingTemplateLeavesThePageAsItWas() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
		int before = editor.pageModel.getControls().length;

		DialogView layouts = chooseTemplate(editor, "Simple CD Player");
		DialogView matching = nextDialog();
		confirm(matching);
		assertTrue(!EditorUi.isOpen(layouts));
		assertEquals(before, editor.pageModel.getControls().length);
	}
}
