package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.TextButtonControl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenEditorActivityTest {

	/** The app's process-wide state (setup data, dialog stack) ends with the test, as with its process. */
	@After
	public void endProcess() {
		DialogActivity.dismissAll();
		SetupDataManager.getInstance().clearAll();
		SetupDataManager.getInstance().resetInstance();
	}

	static ScreenEditorActivity openEditor(String page, PageType fragment) {
		ch.cec.ircontrol.log.LogWriter.setConsoleLog(true);
		AppHost.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditorActivity.class);
		intent.putExtra("page", page);
		intent.putExtra("fragment", fragment);
		ScreenEditorActivity editor = AppHost.start(ScreenEditorActivity.class, intent);
		while (shadowOf(editor).getNextStartedActivity() != null) {
			// what the start asked for (the privacy policy) is not what the editor opens
		}
		return editor;
	}

	/** Starts the DialogActivity the last dialog asked for, as Android would. */
	static DialogActivity nextDialog(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("a dialog was started", intent);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		AppHost.settle();
		return dialog;
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void clickText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			root.performClick();
			return;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				clickText(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	static void drop(View target, Object control, float x, float y) {
		DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
				.setLocalState(control).build();
		// what Android hands the drop target's listener when the finger lets go
		View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
		listener.onDrag(target, drop);
	}

	@Test
	public void placesTextButtonFromPaletteAndSavesIt() throws Exception {
		ScreenEditorActivity editor = openEditor("Main.xml", PageType.PAGE);
		RelativeLayout title = editor.findViewById(R.id.titlelayout);
		TextButtonControl palette = find(title, TextButtonControl.class);
		assertNotNull(palette);
		int before = editor.pageModel.getControls().length;

		long now = SystemClock.uptimeMillis();
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		drop(editor.editorLayout, palette, 400, 500);
		AppHost.settle();

		assertEquals(before + 1, editor.pageModel.getControls().length);
		BaseControl placed = editor.pageModel.getControls()[before];
		assertTrue(placed == palette && placed.getParent() == editor.editorLayout);

		// its settings: the text of the button
		placed.performClick();
		DialogActivity dialog = nextDialog(editor);
		EditText text = find(dialog.getWindow().getDecorView(), EditText.class);
		text.setText("Power");
		AppHost.settle();
		DialogView view = ReflectionHelpers.getField(dialog, "dialogView");
		assertTrue(view.getOkButton().isEnabled());
		view.getOkButton().performClick();
		AppHost.settle();
		assertTrue(dialog.isFinishing());

		// Save writes the page file
		clickText(editor.findViewById(R.id.setuplayout), "Save");
		AppHost.settle();
		assertTrue(editor.isFinishing());
		String xml = new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath() + "Main.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<text>Power</text>"));
		assertTrue(xml, xml.contains("<text>Help</text>"));
	}

	/** Each control of the Enhanced Controls palette can be dragged onto the page and is saved with it. */
	@Test
	public void placesEveryEnhancedControl() throws Exception {
		ScreenEditorActivity editor = openEditor("Main.xml", PageType.PAGE);
		RelativeLayout setup = editor.findViewById(R.id.setuplayout);
		int before = editor.pageModel.getControls().length;
		int count = -1;
		for (int i = 0; count < 0 || i < count; i++) {
			if (i == 0) {
				clickText(setup, "Enhanced Controls");
			} else {
				editor.showEnhancedControls(); // what the button does; a button takes one click in 400 ms
			}
			shadowOf(Looper.getMainLooper()).idle();
			java.util.List<BaseControl> templates = new java.util.ArrayList<>();
			collect(editor.templatesDialog, BaseControl.class, templates);
			count = templates.size();
			BaseControl template = templates.get(i);
			long now = SystemClock.uptimeMillis();
			template.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertTrue("the palette closes on a drag", editor.templatesDialog == null);
			drop(editor.editorLayout, template, 200 + 60 * i, 300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(template.getClass().getName(), before + i + 1, editor.pageModel.getControls().length);
		}
		assertEquals(12, count);
		clickText(setup, "Save");
		AppHost.settle();
		assertTrue(editor.isFinishing());
		String xml = new String(Files.readAllBytes(new File(IRControlApplication.getFilesDirPath() + "Main.xml").toPath()), StandardCharsets.UTF_8);
		java.util.List<String> tags = new java.util.ArrayList<>();
		org.w3c.dom.NodeList items = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i) instanceof org.w3c.dom.Element) {
				tags.add(items.item(i).getNodeName());
			}
		}
		assertEquals(java.util.Arrays.asList("Text", "TextButton", "TVList", "ZapControl", "Composite", "DeviceList", "ProgressBar",
				"Slider", "VideoView", "ViewLink", "TabControl", "NavigatorPad", "PageMenu", "WebView"), tags.subList(tags.indexOf("Text"), tags.size()));

		// read back as the next start reads it: one control per widget
		SetupDataManager.getInstance().resetInstance();
		PageDefinition stored = SetupDataManager.getInstance().findSetup("Main.xml");
		WidgetPage page = stored.getPage(PageType.PAGE);
		page.buildControls(stored.getPageView().getBaseSize(), stored.getPageView().getLoader(), new RelativeLayout(editor));
		assertEquals(14, page.getControls().length);
	}

	static <T extends View> void collect(View root, Class<T> type, java.util.List<T> into) {
		if (type.isInstance(root)) {
			into.add(type.cast(root));
			return;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				collect(((ViewGroup) root).getChildAt(i), type, into);
			}
		}
	}
}
