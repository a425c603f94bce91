/*
 * Drives the page editor under Robolectric on a 1280x800 landscape screen. Each test opens
 * Main.xml through EditorUi, drags controls from the title palette or the Enhanced Controls dialog
 * onto editorLayout with touch and drop, and runs the main looper so the drop is handled. It then
 * presses Save and checks the page XML that was written. pageModel.getControls() grows by one per
 * drop, and the tests count on that. The tags helper reduces saved XML to the element names
 * directly under the root, so the order of saved controls can be compared.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.collect;
import static ch.cec.ircontrol.setup.EditorUi.confirm;
import static ch.cec.ircontrol.setup.EditorUi.drop;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static ch.cec.ircontrol.setup.EditorUi.openEditor;
import static ch.cec.ircontrol.setup.EditorUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.TextButtonControl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenEditorActivityTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	@Test
	public void placesTextButtonFromPaletteAndSavesIt() throws Exception {
		ScreenEditorActivity editor = openEditor("Main.xml", PageType.PAGE);
		TextButtonControl palette = find(editor.findViewById(R.id.titlelayout), TextButtonControl.class);
		assertNotNull(palette);
		// The page already holds controls; a new control lands at index before, and the saved file
		// must still contain the existing Help text.
		int before = editor.pageModel.getControls().length;

		touch(palette);
		drop(editor.editorLayout, palette, 400, 500);
		EditorUi.settle();

		assertEquals(before + 1, editor.pageModel.getControls().length);
		BaseControl placed = editor.pageModel.getControls()[before];
		// The placed control is the palette instance itself, now a child of editorLayout, not a
		// copy of it.
		assertTrue(placed == palette && placed.getParent() == editor.editorLayout);

		// its settings: the text of the button
		placed.performClick();
		DialogView dialog = nextDialog();
		find(dialog, EditText.class).setText("Power");
		confirm(dialog);
		assertFalse(EditorUi.isOpen(dialog));

		// Save writes the page file
		click(editor.findViewById(R.id.setuplayout), "Save");
		// Save finishes the editor, so the file is read only after the activity is closing.
		assertTrue(editor.isFinishing());
		String xml = EditorUi.read("Main.xml");
		assertTrue(xml, xml.contains("<text>Power</text>"));
		assertTrue(xml, xml.contains("<text>Help</text>"));
	}

	/** Each control of the Enhanced Controls palette can be dragged onto the page and is saved with it. */
	@Test
	public void placesEveryEnhancedControl() throws Exception {
		ScreenEditorActivity editor = openEditor("Main.xml", PageType.PAGE);
		RelativeLayout setup = editor.findViewById(R.id.setuplayout);
		int before = editor.pageModel.getControls().length;
		// count starts at -1 so the loop condition holds until the first pass has learned how many
		// templates the palette offers; from then on i walks each template once.
		int count = -1;
		for (int i = 0; count < 0 || i < count; i++) {
			if (i == 0) {
				AppHost.findText(setup, "Enhanced Controls").performClick();
			} else {
				// Each later pass reopens the palette, because a drag closes it, as the assertion
				// below checks.
				editor.showEnhancedControls(); // what the button does; a button takes one click in 400 ms
			}
			shadowOf(Looper.getMainLooper()).idle();
			List<BaseControl> templates = new ArrayList<BaseControl>();
			// The templates are collected afresh on every pass because each opening builds a new
			// dialog.
			collect(editor.templatesDialog, BaseControl.class, templates);
			count = templates.size();
			BaseControl template = templates.get(i);
			touch(template);
			assertTrue("the palette closes on a drag", editor.templatesDialog == null);
			// Drops are spread 60 px apart along x; for example, i = 3 drops at (380, 300).
			drop(editor.editorLayout, template, 200 + 60 * i, 300);
			shadowOf(Looper.getMainLooper()).idle();
			// The message names the control's class, so a failing drop shows which control it was.
			assertEquals(template.getClass().getName(), before + i + 1, editor.pageModel.getControls().length);
		}
		assertEquals(12, count);
		click(setup, "Save");
		assertTrue(editor.isFinishing());
		// The list is compared from the first Text element on, which skips the controls the page
		// held before.
		List<String> tags = tags(EditorUi.read("Main.xml"));
		assertEquals(Arrays.asList("Text", "TextButton", "TVList", "ZapControl", "Composite", "DeviceList", "ProgressBar",
				"Slider", "VideoView", "ViewLink", "TabControl", "NavigatorPad", "PageMenu", "WebView"), tags.subList(tags.indexOf("Text"), tags.size()));

		// read back as the next start reads it: one control per widget
		SetupDataManager.getInstance().resetInstance();
		// resetInstance drops the cached setup, so the page is rebuilt from the file just written,
		// not from the editor's memory.
		PageDefinition stored = SetupDataManager.getInstance().findSetup("Main.xml");
		WidgetPage page = stored.getPage(PageType.PAGE);
		page.buildControls(stored.getPageView().getBaseSize(), stored.getPageView().getLoader(), new RelativeLayout(editor));
		assertEquals(14, page.getControls().length);
	}

	/**
	 * Parses the XML as UTF-8 and keeps only Element children of the root, skipping whitespace
	 * text nodes, in document order; "<Page><Text/> <Slider/></Page>" gives [Text, Slider].
	 */
	static List<String> tags(String xml) throws Exception {
		List<String> tags = new ArrayList<String>();
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i) instanceof Element) {
				tags.add(items.item(i).getNodeName());
			}
		}
		return tags;
	}

	/** A composite's content is edited in a second editor (Mode "Composite"); its Save hands the controls back. */
	@Test
	public void compositeContentIsEditedInItsOwnEditor() throws Exception {
		ScreenEditorActivity editor = openEditor("Main.xml", PageType.PAGE);
		editor.showEnhancedControls();
		shadowOf(Looper.getMainLooper()).idle();
		BaseControl composite = null;
		List<BaseControl> templates = new ArrayList<BaseControl>();
		collect(editor.templatesDialog, BaseControl.class, templates);
		for (BaseControl template : templates) {
			// If several composites were offered, the last match wins; if none is offered,
			// composite stays null and touch fails.
			if (template instanceof CompositeControl) {
				composite = template;
			}
		}
		touch(composite);
		drop(editor.editorLayout, composite, 300, 300);
		shadowOf(Looper.getMainLooper()).idle();

		composite.performClick();
		DialogView setup = nextDialog();
		AppHost.findText(setup, "Edit").performClick();
		// Edit asks for a second editor through an intent; Robolectric only records it, so the
		// test reads the intent and starts the inner editor itself.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Composite", intent.getStringExtra("Mode"));
		ScreenEditorActivity inner = AppHost.start(ScreenEditorActivity.class, intent);
		assertEquals(PageType.COMPOSITE, inner.pageModel.getType());
		TextButtonControl palette = find(inner.findViewById(R.id.titlelayout), TextButtonControl.class);
		touch(palette);
		drop(inner.editorLayout, palette, 40, 40);
		shadowOf(Looper.getMainLooper()).idle();
		click(inner.findViewById(R.id.setuplayout), "Save");
		assertTrue(inner.isFinishing());

		// The composite's setup dialog is confirmed only after the inner editor has saved, so the
		// outer Save writes the controls it handed back.
		confirm(setup);
		click(editor.findViewById(R.id.setuplayout), "Save");
		String xml = EditorUi.read("Main.xml");
		// The slice runs from the first opening to the first closing Composite tag, so the
		// TextButton must be nested inside the composite.
		String part = xml.substring(xml.indexOf("<Composite>"), xml.indexOf("</Composite>"));
		assertTrue(xml, part.contains("<TextButton>") && part.contains("<text>Text Button</text>"));
	}
}
