package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.EditorUi.drop;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static ch.cec.ircontrol.setup.EditorUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.ControlRegistry;
import ch.cec.ircontrol.widget.TextButtonWidget;

/** Control templates: a control stored as a template (device/ControlTemplates.xml) and placed again from the templates dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TemplatesDialogTest {

	@After
	public void tearDown() {
		// Drops the static editor state, so the next test starts as a fresh process.
		EditorUi.endProcess();
	}

	@Test
	public void buttonStoredAsTemplateIsPlacedAgain() throws Exception {
		ScreenEditorActivity editor = EditorUi.openEditor("Main.xml", PageType.PAGE);
		// The second control of Main.xml; the template checks below expect its text Help and its
		// file Help.xml.
		BaseControl help = editor.pageModel.getControls()[1];
		help.performClick();
		ControlSetupDialog setup = nextDialog();
		setup.storeButton.performClick();
		EditorUi.settle();
		// Storing the template opens a message dialog on top of the setup dialog.
		DialogView message = nextDialog();
		assertTrue(AppHost.texts(message).contains("Control Template created"));
		String xml = EditorUi.read("device/ControlTemplates.xml");
		assertTrue(xml, xml.contains("<text>Help</text>") && xml.contains("<file>Help.xml</file>"));
		// Dialogs close in stack order: the message first, then the setup dialog.
		message.getCancelButton().performClick();
		EditorUi.settle();
		setup.getCancelButton().performClick();
		EditorUi.settle();
		// After placing, the new control is expected at this index.
		int before = editor.pageModel.getControls().length;

		// the templates dialog of the editor's drawer offers it; dragged onto the page it becomes a new button
		AppHost.findText(editor.findViewById(R.id.setuplayout), "Control Templates").performClick();
		// Runs the posted work, so the templates dialog is shown and its list filled.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = find(editor.templatesDialog, ListView.class);
		assertEquals(1, list.getCount());
		BaseControl template = find(list.getChildAt(0), BaseControl.class);
		android.view.ViewGroup display = (android.view.ViewGroup) template.getParent();
		// The touch adds the dragged copy to the template's parent, so it is child 1.
		touch(template);
		// the drag moves a copy of the template with an id of its own; Android tells every view of
		// the window that a drag started, and the dialog gives way to the page
		assertEquals(2, display.getChildCount());
		BaseControl dragged = (BaseControl) display.getChildAt(1);
		EditorUi.dragEvent(template, android.view.DragEvent.ACTION_DRAG_STARTED, dragged);
		EditorUi.settle();
		// Once the drag has started, the templates dialog is gone and the field is null.
		assertTrue(editor.templatesDialog == null);
		drop(editor.editorLayout, dragged, 600, 400);
		EditorUi.settle();
		assertEquals(before + 1, editor.pageModel.getControls().length);
		BaseControl placed = editor.pageModel.getControls()[before];
		assertEquals("Help", ((TextButtonWidget) placed.getWidget()).getText());
		// The page holds the dragged copy itself, not a further copy.
		assertTrue(placed == dragged);
		EditorUi.click(editor.findViewById(R.id.setuplayout), "Save");
		String page = EditorUi.read("Main.xml");
		// Counts occurrences with split, e.g. "a<text>Help</text>b<text>Help</text>c" gives 3
		// parts and 2 occurrences: the original Help and the placed one. Trailing empty parts are
		// dropped, so this relies on the page not ending with the marker.
		assertEquals(page, 2, page.split("<text>Help</text>").length - 1);
	}
}
