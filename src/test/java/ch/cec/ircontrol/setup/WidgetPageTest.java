package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * A page opened in the layout editor: the editor's page builder reads the page, the page shows an editing control
 * for each widget it has one for, and keeps and saves the widgets it has none for (a wait spinner, a scroll view,
 * a media browser), also inside a composite; closing the page disposes them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPageTest {

	@Test
	public void widgetsWithoutAnEditingControlAreKeptAlsoInsideAComposite() {
		PageDefinition definition = new PageDefinition();
		WidgetPage page = definition.getPage(PageType.PAGE);
		DisplayScaler scaler = new DisplayScaler(1280, 800, 100);
		RelativeLayout layer = new RelativeLayout(RuntimeEnvironment.getApplication());
		XmlLayoutBuilder builder = new XmlLayoutBuilder(SetupDataManager.getInstance(), null);
		// The page must be the listener before the build, so it receives every widget the builder
		// makes.
		builder.setListener(page);
		builder.buildFromString(scaler, layer, "<Items><WaitState><x>5</x><y>5</y></WaitState>"
				+ "<ScrollView><x>0</x><y>100</y><width>400</width><height>300</height><Items><Text><text>Inside</text>"
				+ "</Text></Items></ScrollView><Composite><x>500</x><y>0</y><width>300</width><height>200</height><Items>"
				+ "<TextButton><text>Play</text></TextButton><WaitState><x>1</x><y>1</y></WaitState></Items></Composite></Items>");

		// Runs after the builder, once the page has received all widgets.
		page.buildControls(scaler, new ProgressTask(ProgressTask.Mode.MAIN), layer);
		// Of all the widgets read, only one gets an editing control; the others are kept only to
		// be saved.
		assertEquals(1, page.getControls().length);
		String saved = page.describe("");
		// The saved text also holds the widgets kept without a control, including those inside the
		// scroll view and the composite.
		assertTrue(saved, saved.contains("<WaitState>") && saved.contains("<text>Inside</text>") && saved.contains("<text>Play</text>"));
		// Disposes the widgets, as closing the page does.
		page.clear();
	}
}
