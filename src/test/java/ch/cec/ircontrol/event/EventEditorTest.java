/*
 * Drives the screen editor the way a user would. The test places a text button, opens its setup
 * dialog, and adds an event handler on the Events page. The event wizard picks gateway itach,
 * property connected and value true, and the handler sets the button's "text" attribute to
 * "online". After Save, it checks the written Main.xml, then opens the page, fires the matching
 * event and waits until the text appears. The qualifiers give a 1280×800 landscape screen, so the
 * place coordinates fall inside the editor.
 */
package ch.cec.ircontrol.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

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
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.EditorUi;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupUi;
import ch.cec.ircontrol.setup.controls.TextButtonControl;

/**
 * Event handlers of a control, made in the Events page of its setup dialog: the event picked with the event
 * wizard (scope, sender, property, value), the attribute the handler sets, saved with the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EventEditorTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	/** Taps the row of the list of that number (0 the first) that holds the item this text names. */
	private static void pick(View dialog, int listNumber, String shown) {
		// All list views in the dialog are gathered; listNumber indexes them in the order collect
		// finds them.
		List<ListView> lists = new ArrayList<ListView>();
		EditorUi.collect(dialog, ListView.class, lists);
		ListView list = lists.get(listNumber);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// The first list shows descriptors by key (the sender id, such as "itach"), later
			// lists by description (such as "connected"); other items match by toString (such as
			// "true").
			String name = item instanceof PropertyDescriptor
					? (listNumber == 0 ? ((PropertyDescriptor) item).getKey() : ((PropertyDescriptor) item).getDescription())
					: item.toString();
			if (shown.equals(name)) {
				SetupUi.pickIn(list, item);
				return;
			}
		}
		// Reached when no row matches, so a missing sender, property or value fails the test with
		// its name.
		throw new AssertionError("no row " + shown);
	}

	@Test
	public void handlerPickedWithTheEventWizardIsSavedAndChangesTheControlOnItsEvent() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice(); // an iTach gateway "itach", which reports whether it is connected
		ScreenEditorActivity editor = EditorUi.startEditor("Main.xml", PageType.PAGE);
		TextButtonControl button = EditorUi.place(editor, TextButtonControl.class, 400, 500);
		button.performClick();
		DialogView setup = EditorUi.nextDialog();
		EditorUi.click(setup, "Events");
		SetupUi.clickHandledBy(setup, "AddEventHandlerClickListener");
		DialogView handler = EditorUi.nextDialog();
		// OK stays disabled until a sender is filled in.
		assertFalse(handler.getOkButton().isEnabled()); // no sender yet

		EditorUi.after(handler, "Sender", ImageButton.class).performClick();
		EditorUi.settle();
		DialogView wizard = EditorUi.nextDialog();
		// Choosing the Gateway sender type makes the first list offer gateways, from which itach
		// is picked.
		EditorUi.find(wizard, ComboBox.class).setSelectedItem(PropertyDescriptor.SenderType.Gateway);
		pick(wizard, 0, "itach");
		pick(wizard, 1, "connected");
		pick(wizard, 2, "true");
		EditorUi.confirm(wizard);
		assertEquals("itach", EditorUi.after(handler, "Sender", EditText.class).getText().toString());
		assertEquals("connected", EditorUi.after(handler, "Property", EditText.class).getText().toString());
		// Once the wizard has filled sender and property, the handler can be confirmed.
		assertTrue(handler.getOkButton().isEnabled());

		EditorUi.after(handler, "text", EditText.class).setText("online");
		// Dialogs close innermost first: handler, then setup, so the handler reaches the control
		// before Save writes Main.xml.
		EditorUi.confirm(handler);
		EditorUi.confirm(setup);
		EditorUi.click(editor.findViewById(R.id.setuplayout), "Save");

		String xml = EditorUi.read("Main.xml");
		// The two <value> elements are the event's value (true) and the attribute's new value
		// (online); each element is checked by substring.
		assertTrue(xml, xml.contains("<sender>itach</sender>") && xml.contains("<property>connected</property>")
				&& xml.contains("<value>true</value>") && xml.contains("<id>text</id>") && xml.contains("<value>online</value>"));

		// the main page shown again; the gateway reports it is connected
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				ch.cec.ircontrol.TabControlpageActivity.class).putExtra("ControlFile", "Main.xml");
		ch.cec.ircontrol.TabControlpageActivity page = AppHost.start(ch.cec.ircontrol.TabControlpageActivity.class, intent);
		// Before the event fires, "online" must not appear, so the later check proves the handler
		// changed the text.
		assertTrue(!AppHost.texts(page.getWindow().getDecorView()).contains("online"));
		EventDispatcher.fire(new Event("itach", "connected", Boolean.TRUE));
		// Polls up to 90 times at 100 ms, settling the app between checks so the handler's work
		// gets to run.
		for (int i = 0; i < 90 && !AppHost.texts(page.getWindow().getDecorView()).contains("online"); i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("online"));
	}
}
