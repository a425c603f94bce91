package ch.cec.ircontrol.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.log.PageController;

/**
 * Each kind of control page widget as a page file holds it, read by the page builder, written back as the editor
 * saves a page (resolveText) and read again: it must come back as the same widget with the same settings, its
 * action and its event handler.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetXmlTest {

	/**
	 * Element name, the attributes the widget keeps on its element (a style where its view shows one), and the
	 * widget's own settings; each must survive the round trip.
	 */
	private static final String[][] WIDGETS = {
			{ "ImageButton", " style=\"3D\"", "<text>Power</text>", "<bitmap>power.png</bitmap>", "<size>18</size>" },
			{ "Text", " style=\"3D\"", "<text>Playing</text>", "<size>20</size>", "<maxlines>2</maxlines>" },
			{ "TextButton", " style=\"3D\"", "<text>Mute</text>", "<size>18</size>", "<textalign>left</textalign>" },
			{ "ImageView", " style=\"3D\"", "<bitmap>logo.png</bitmap>" },
			{ "VideoView", " style=\"3D\"", "<videourl>http://127.0.0.1:9/video</videourl>" },
			{ "Wheel", " style=\"3D\"", "<system>music</system>", "<device>living</device>", "<valueto>80</valueto>" },
			{ "Slider", "", "<system>music</system>", "<device>living</device>", "<image>2</image>" },
			{ "AlbumList", "", "<system>music</system>", "<columns>3</columns>" },
			{ "TrackList", "", "<system>music</system>" },
			{ "ProgressBar", "", "<system>music</system>", "<barcolor>#ff0000</barcolor>" },
			{ "WasteBin", " style=\"3D\"", "<bitmap>bin.png</bitmap>" },
			{ "BrowserViewer", "", "<system>music</system>", "<service>UPnP</service>" },
			{ "WaitState", " style=\"3D\"" },
			{ "EditText", " style=\"roundborder\"", "<size>18</size>" },
			{ "DeviceList", " style=\"3D\"", "<system>music</system>", "<titlecolor>#ffffff</titlecolor>" },
			{ "NavigatorPad", " style=\"3D\"", "<device>tv</device>" },
			{ "PowerSwitchMyStrom", " style=\"3D\"", "<type>button</type>", "<bitmapon>on.png</bitmapon>" },
			{ "ScrollView", "", "<Items><Text><x>1</x><y>2</y><text>Inside</text></Text></Items>" },
			{ "WebView", "", "<url>http://127.0.0.1:9/</url>" } };

	/**
	 * Returns null unless the page builds exactly one widget, so a missing or extra widget is
	 * reported rather than picked.
	 */
	private static AbstractWidget read(String xml) {
		PageController page = new PageController((String) null);
		page.buildFromString(null, null, "<Items>" + xml + "</Items>");
		AbstractWidget[] widgets = page.getWidgets();
		return widgets.length == 1 ? widgets[0] : null;
	}

	@Test
	public void eachWidgetIsSavedAndReadBackAsItself() {
		List<String> faults = new ArrayList<String>();
		for (String[] widget : WIDGETS) {
			// Every widget shares these settings; the attributes in widget[1] start with a space
			// so they follow the element name directly.
			StringBuilder xml = new StringBuilder("<" + widget[0] + widget[1] + "><id>w1</id><x>10</x><y>20</y>"
					+ "<width>200</width><height>100</height><color>#102030</color>");
			for (int i = 2; i < widget.length; i++) {
				xml.append(widget[i]);
			}
			xml.append("<Action type=\"Macro\"><id>m1</id></Action><OnEvent><sender>tv</sender><property>power"
					+ "</property><value>on</value><attribute><id>visible</id><value>true</value></attribute></OnEvent>");
			AbstractWidget first = read(xml.append("</" + widget[0] + ">").toString());
			String saved = first.resolveText("");
			AbstractWidget again = read(saved);
			if (again == null || again.getClass() != first.getClass()) {
				faults.add(widget[0] + " is read back as " + (again == null ? "nothing" : again.getClass().getSimpleName()));
				continue;
			}
			List<String> settings = new ArrayList<String>();
			// A widget without a style gives "", which every saved text contains, so nothing is
			// checked for it here.
			settings.add(widget[1].trim());
			for (int i = 2; i < widget.length; i++) {
				// the innermost setting of a nested one, such as the text of a widget inside
				settings.add(widget[i].replaceAll(".*(<(\\w+)>[^<]*</\\2>).*", "$1"));
			}
			// The macro id and the event sender show that the action and the handler were kept.
			settings.add("<id>m1</id>");
			settings.add("<sender>tv</sender>");
			for (String setting : settings) {
				if (!saved.contains(setting)) {
					faults.add(widget[0] + " loses " + setting);
				}
			}
			// Saving the widget read back must give the same text again, so repeated saves never
			// drift.
			if (!saved.equals(again.resolveText(""))) {
				faults.add(widget[0] + " is saved otherwise once read back");
			}
		}
		// Faults are gathered for all widgets, so one run lists every one that fails.
		assertEquals("", String.join("\n", faults));
	}

	/** The layout editor's copy of a text input takes its settings and leaves the original's as they were. */
	@Test
	public void copyingAnEditTextKeepsTheOriginalsSettings() {
		AbstractWidget original = read("<EditText><id>w1</id><x>10</x><y>20</y><width>200</width><height>60</height>"
				+ "<size>18</size><enabled>false</enabled><focusable>false</focusable></EditText>");
		String saved = original.resolveText("");
		AbstractWidget copy = original.copy();
		// Copying must leave the original unchanged as well as give the copy the same settings.
		assertEquals("the original once copied", saved, original.resolveText(""));
		assertEquals("the copy", saved, copy.resolveText(""));
	}
}
