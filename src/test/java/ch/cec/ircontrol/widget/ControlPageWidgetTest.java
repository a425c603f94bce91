/*
 * Runs control page widgets end to end under Robolectric on a 1280 by 800 dp landscape screen.
 * startApp launches the app and configures the two players, living and kitchen, of the system
 * music. openPage writes the given widget XML into WidgetTest.xml, registers a page for it and
 * starts the page activity. The tests then press, drag or tap views found by text or by type, or
 * fire events through EventDispatcher, and check the players or the other devices the widgets
 * drive. Players, registry and dispatcher stay shared until tearDown resets and stops them.
 */
package ch.cec.ircontrol.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.bluesound.BluesoundSystemTest;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import standin.BluesoundPlayer;
import standin.MyStrom;
import standin.UpnpMediaServer;

/**
 * Widgets on a control page as the user has them: the app is started, a page file with the widgets is opened the way
 * a page button opens one, and the widgets are pressed, dragged and watched while they work the Bluesound system of
 * stand-in players on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ControlPageWidgetTest {

	/**
	 * The two players of the system music; they are set only by startApp, and openPage uses living
	 * == null to tell that the app isn't started yet.
	 */
	private BluesoundPlayer living;
	private BluesoundPlayer kitchen;

	/**
	 * Every test starts the app through startApp or openPage, so both players exist here; the
	 * registry is reset so the next test's gateways and pages start empty.
	 */
	@After
	public void tearDown() {
		ControlRegistry.getInstance().reset();
		living.stop();
		kitchen.stop();
	}

	/** Starts the app with the Bluesound system "music". */
	private void startApp() throws Exception {
		AppHost.launch();
		living = new BluesoundPlayer("Living Room", "90:56:82:00:00:01");
		kitchen = new BluesoundPlayer("Kitchen", "90:56:82:00:00:02");
		// The page XML below names the system music and the device living, so this must run before
		// any page is opened.
		BluesoundSystemTest.configure(living, kitchen);
	}

	/** Opens a page holding the given widgets as a page button does, in the app started when it is not yet. */
	private Activity openPage(String widgets) throws Exception {
		// Tests that call startApp themselves, such as the media browser test, reach here with the
		// players set and aren't started twice.
		if (living == null) {
			startApp();
		}
		// The base page size of 1280 by 800 matches the screen size of the @Config qualifiers; the
		// widget XML is placed inside Items after the page settings.
		try (FileOutputStream out = new FileOutputStream(IRControlApplication.resolveFilePath("WidgetTest.xml"))) {
			out.write(("<?xml version='1.0' encoding='UTF-8'?><Items><basePageWidth>1280</basePageWidth><basePageHeight>800"
					+ "</basePageHeight><type>Normal</type>" + widgets + "</Items>").getBytes("UTF-8"));
		}
		// Registers a page named Widgets for the file, which is the entry the page menu test later
		// taps to come back to this page.
		new PageController((String) null).buildFromString(null, null, "<Items><Page><name>Widgets</name><file>"
				+ "WidgetTest.xml</file><type>Normal</type><enabled>true</enabled><basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight></Page></Items>");
		// The ControlFile extra names the page file; the tests read it back with
		// getSerializableExtra to tell which page an activity shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabControlpageActivity.class)
				.putExtra("ControlFile", "WidgetTest.xml");
		Activity page = AppHost.start(TabControlpageActivity.class, intent);
		AppHost.settle();
		return page;
	}

	/**
	 * The action names only the system and a level; the button test expects it to reach the living
	 * player.
	 */
	private static String volumeAction(String level) {
		return "<Action type=\"Bluesound\"><system>music</system><operation>Volume</operation><parameter><name>level"
				+ "</name><value>" + level + "</value></parameter></Action>";
	}

	/**
	 * Collects views of the type depth first, each parent before its children and children in
	 * index order, appending to found and returning it. Several tests depend on this order when
	 * they take the last ImageButton or IconView as the one of the widget under test.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/**
	 * A page menu on a page that it lists ("Widgets") and on the tab of a Multi page ("Hub") opens while that page is
	 * built, lists the other pages, and a tap on an entry opens its page.
	 */
	@Test
	public void aPageMenuOnAListedPageListsThePagesAndATapOpensOne() throws Exception {
		// The page menu fills 1280 by 700 of the page; the same menu goes on the Widgets page and
		// on the Hub's tab.
		String menu = "<PageMenu><x>0</x><y>0</y><width>1280</width><height>700</height></PageMenu>";
		String page = "<?xml version='1.0' encoding='UTF-8'?><Items><basePageWidth>1280</basePageWidth><basePageHeight>800"
				+ "</basePageHeight><type>%s</type>%s</Items>";
		AppHost.onWifi(); // the menu lists the pages once the registry is initialized, which it is after a start on Wi-Fi
		startApp();
		// Hub.xml is a Multi page whose one tab is HubTab.xml, and that tab holds the menu, so the
		// menu is shown inside a tab.
		ch.cec.ircontrol.setup.EditorUi.write("Hub.xml", String.format(page, "Multi", "<Tab file=\"HubTab.xml\"/>"));
		ch.cec.ircontrol.setup.EditorUi.write("HubTab.xml", String.format(page, "Normal", menu));
		new PageController((String) null).buildFromString(null, null, "<Items><Page><name>Hub</name><file>Hub.xml</file>"
				+ "<type>Multi</type><enabled>true</enabled><basePageWidth>1280</basePageWidth><basePageHeight>800"
				+ "</basePageHeight></Page></Items>");
		// First the Widgets page's menu opens Hub, then the menu on Hub's tab opens Widgets again;
		// each step is checked by the file its activity was started with.
		Activity hub = AppHost.clickAndFollow(openPage(menu), "Hub");
		assertEquals("Hub.xml", hub.getIntent().getSerializableExtra("ControlFile"));
		Activity widgets = AppHost.clickAndFollow(hub, "Widgets");
		assertEquals("WidgetTest.xml", widgets.getIntent().getSerializableExtra("ControlFile"));
	}

	@Test
	public void aPressedButtonRunsItsActionThroughTheGatewayOfItsDevice() throws Exception {
		Activity page = openPage("<TextButton><x>40</x><y>40</y><width>200</width><height>80</height><text>Louder</text>"
				+ volumeAction("55") + "</TextButton>");
		AppHost.findText(page.getWindow().getDecorView(), "Louder").performClick();
		// The volume is awaited rather than read once, since the click goes out through the
		// system's gateway.
		assertEquals(Integer.valueOf(55), BluesoundSystemTest.await(() -> living.getVolume(), 55));
	}

	@Test
	public void anEventChangesTheAttributesOfTheWidgetsThatListenForIt() throws Exception {
		// The OnEvent matches sender living and property title and sets the text attribute to
		// #value, which the test expects to take the fired event's value, So What.
		Activity page = openPage("<Text><x>40</x><y>200</y><width>400</width><height>60</height><text>Nothing playing</text>"
				+ "<OnEvent><sender>living</sender><property>title</property><attribute><id>text</id><value>#value</value>"
				+ "</attribute></OnEvent></Text>");
		EventDispatcher.fire(new Event("living", "title", "So What"));
		AppHost.settle();
		assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("So What"));
	}

	@Test
	public void theSliderShowsThePlayersVolumeAndSetsIt() throws Exception {
		Activity page = openPage("<Slider><x>600</x><y>100</y><width>134</width><height>282</height><system>music"
				+ "</system><device>living</device></Slider>");
		// The handle is the last ImageButton in tree order.
		List<ImageButton> buttons = views(page.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>());
		ImageButton handle = buttons.get(buttons.size() - 1);
		// The handle's top margin is the slider's position at the player's starting volume.
		int atThirty = ((RelativeLayout.LayoutParams) handle.getLayoutParams()).topMargin;
		living.setVolume(80);
		// A refresh event with no sender makes the slider read the volume again; a higher volume
		// is expected to move the handle up, so its top margin shrinks.
		EventDispatcher.fire(new Event(null, "refresh", null));
		AppHost.settle();
		int atEighty = ((RelativeLayout.LayoutParams) handle.getLayoutParams()).topMargin;
		assertTrue(atThirty + " > " + atEighty, atEighty < atThirty);

		// The drag goes from y 10 through 60 to 400, past the bottom of the 282 high slider, and
		// the test expects this to set the lowest volume, 0.
		long now = android.os.SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10, 400, 0));
		assertEquals(Integer.valueOf(0), BluesoundSystemTest.await(() -> living.getVolume(), 0));
	}

	@Test
	public void theTrackListShowsThePlayersQueueAndPlaysATappedTrack() throws Exception {
		Activity page = openPage("<TrackList><x>40</x><y>40</y><width>500</width><height>600</height><system>music"
				+ "</system></TrackList>");
		// The refreshTrack event makes the list load the player's queue before its rows are
		// searched.
		EventDispatcher.fire(new Event(null, "refreshTrack", null));
		AppHost.settle();
		View track = AppHost.findText(page.getWindow().getDecorView(), "Blue in Green");
		assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("So What"));
		((View) track.getParent()).performClick();
		assertEquals(Integer.valueOf(1), BluesoundSystemTest.await(() -> living.getSong(), 1));
		assertEquals("play", living.getState());
	}

	@Test
	public void theMediaBrowserBrowsesAUpnpServerAndPlaysATrackOnThePlayer() throws Exception {
		startApp();
		UpnpMediaServer server = new UpnpMediaServer();
		try {
			UpnpDiscovery upnp = new UpnpDiscovery();
			upnp.setIp("127.0.0.1");
			upnp.setPort(server.getSsdpPort());
			ControlRegistry.getInstance().addGateway(upnp);
			upnp.initialize();
			// Polls up to 50 times 100 ms, about 5 s, for the first device, then waits another 500
			// ms before the page is opened.
			for (int i = 0; i < 50 && upnp.getDevices().length == 0; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(500);
			Activity page = openPage("<BrowserViewer><x>0</x><y>0</y><width>1200</width><height>700</height><system>"
					+ "music</system><service>UPnP</service></BrowserViewer>");
			View decor = page.getWindow().getDecorView();
			((CompoundButton) AppHost.findText(decor, "Music Library")).setChecked(true);
			AppHost.settle();
			View album = (View) AppHost.findText(decor, "Kind of Blue").getParent();
			// The album's art is its first ImageView; it loads in the background, so the loop
			// waits up to about 5 s for a drawable.
			ImageView art = views(album, ImageView.class, new ArrayList<ImageView>()).get(0);
			for (int i = 0; i < 50 && art.getDrawable() == null; i++) {
				Thread.sleep(100);
				AppHost.settle();
			}
			assertTrue(art.getDrawable() != null);
			// The rows are tapped with touch events, the album first and then the track inside it;
			// the player is expected to get the server's media URL for that track.
			tap(album);
			AppHost.settle();
			tap((View) AppHost.findText(decor, "Blue in Green").getParent());
			String url = server.getBaseUrl() + "/media/1.2.flac";
			assertEquals(url, BluesoundSystemTest.await(() -> living.getUrl(), url));
		} finally {
			// Runs even when an assertion fails: the SSDP broadcast on the server's port is ended
			// and the server stopped.
			Broadcast.killBroadcast(server.getSsdpPort());
			server.stop();
		}
	}

	/**
	 * Sends a down and an up at the point 5,5 of the view, 50 ms apart, with no move between them.
	 */
	private static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void theSwitchShowsTheDevicesPowerAndSwitchesIt() throws Exception {
		startApp();
		MyStrom myStrom = new MyStrom("switch");
		try {
			// The device starts switched on, so the first state the widget reports is on.
			myStrom.setOn(true);
			// the switch's gateway as read from its XML, its worker sending without Wi-Fi (which the phone never has here)
			MyStromGateway gateway = new MyStromGateway(BluesoundSystemTest.parse("<Gateway type=\"MyStrom\"><id>gw.switch"
					+ "</id><ip>127.0.0.1</ip><port>" + myStrom.getPort() + "</port></Gateway>")) {
				@Override
				protected boolean isReady() {
					return resolveIp() != null;
				}
			};
			// The gateway is registered and its worker started before the Device entry below names
			// gw.switch as its gateway.
			ControlRegistry.getInstance().addGateway(gateway);
			gateway.startWorker();
			new PageController((String) null).buildFromString(null, null,
					"<Items><Device type=\"MyStrom\" id=\"gw.switch\" gateway=\"gw.switch\"/></Items>");
			List<String> power = new ArrayList<String>();
			// Keeps the values of events from lamp, the id the switch widget is given in its XML.
			EventListener listener = event -> {
				if ("lamp".equals(event.getSender())) {
					power.add(String.valueOf(event.getValue()));
				}
			};
			EventDispatcher.addListener(listener);
			// The three actions are told apart by their trigger attribute: State asks for the
			// state, On and Off send power.on and power.off.
			Activity page = openPage("<PowerSwitchMyStrom><id>lamp</id><x>40</x><y>40</y><width>100</width><height>100</height>"
					+ myStromAction("State", "state") + myStromAction("On", "power.on") + myStromAction("Off", "power.off")
					+ "</PowerSwitchMyStrom>");
			// the switch asks for the state 200 ms after it is shown
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The switch's button is the last ImageButton; the loop waits up to about 5 s for it
			// to be enabled before checking that exactly one on event has arrived.
			List<ImageButton> buttons = views(page.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>());
			ImageButton button = buttons.get(buttons.size() - 1);
			for (int i = 0; i < 50 && !button.isEnabled(); i++) {
				Thread.sleep(100);
				AppHost.settle();
			}
			assertEquals("[on]", power.toString());
			// A click on a switch that is on is expected to turn the device off and add an off
			// event, giving [on, off].
			button.performClick();
			assertEquals(Boolean.FALSE, BluesoundSystemTest.await(() -> myStrom.isOn(), false));
			EventDispatcher.removeListener(listener);
			assertEquals("[on, off]", power.toString());
		} finally {
			myStrom.stop();
		}
	}

	/**
	 * Every action goes to the device gw.switch; only its trigger and command differ.
	 */
	private static String myStromAction(String trigger, String command) {
		return "<Action type=\"MyStrom\" trigger=\"" + trigger + "\"><device>gw.switch</device><command>" + command
				+ "</command></Action>";
	}

	@Test
	public void theWheelTakesThePlayersVolumeAndSetsTheTurnedLevel() throws Exception {
		Activity page = openPage("<Wheel><x>600</x><y>100</y><width>300</width><height>300</height><system>music</system>"
				+ "<device>living</device></Wheel>");
		ImageView wheel = null;
		// The wheel is taken as a square image wider than 200; if several match, the last one in
		// tree order wins.
		for (ImageView image : views(page.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>())) {
			if (image.getLayoutParams().width > 200 && image.getLayoutParams().width == image.getLayoutParams().height) {
				wheel = image; // the wheel over its base
			}
		}
		ViewGroup.LayoutParams size = wheel.getLayoutParams();
		long now = android.os.SystemClock.uptimeMillis();
		// from the top of the wheel (half way) to its right side: 0 % is at the lower left, 100 % at the lower right
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size.width / 2, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, size.width * 3 / 4, size.height / 8, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, size.width, size.height / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, size.width, size.height / 2, 0));
		// Clockwise from the lower left, the left side is 45 degrees, the top 135 and the right
		// side 225 of the 270 degrees that end at the lower right; 225 / 270 is 83.3 %, so the
		// volume is expected to be 83.
		assertEquals(Integer.valueOf(83), BluesoundSystemTest.await(() -> living.getVolume(), 83));
	}

	@Test
	public void theDeviceListSelectsTheWorkingPlayerAndGroupsThePlayers() throws Exception {
		Activity page = openPage("<BluesoundDeviceList><x>40</x><y>40</y><width>400</width><height>400</height><system>music"
				+ "</system></BluesoundDeviceList>");
		// The system music is looked up as a gateway, so its working and active players can be
		// checked after each tap.
		BluesoundSystem system = ControlRegistry.getInstance().findGatewayOfType("music", BluesoundSystem.class);
		ListView list = views(page.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		List<IconView> icons = views(page.getWindow().getDecorView(), IconView.class, new ArrayList<IconView>());
		IconView group = icons.get(icons.size() - 1);
		// Both players, living and kitchen, are expected in the list.
		assertEquals(2, list.getAdapter().getCount());

		// Selecting row 1 is expected to make kitchen the working player; the group icon is the
		// last IconView.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("kitchen", BluesoundSystemTest.await(() -> system.getWorkingGateway().getGatewayId(), "kitchen"));
		group.performClick();
		assertEquals(1, BluesoundSystemTest.await(() -> system.getActiveGateways().length, 1).intValue());
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.settle();
		group.performClick();
		assertEquals(Arrays.asList("127.0.0.1"), BluesoundSystemTest.await(() -> kitchen.getSlaves(), Arrays.asList("127.0.0.1")));
	}

	@Test
	public void theSliderOfAChromecastShowsTheVolumeItReportsAndSetsTheDraggedLevel() throws Exception {
		startApp();
		new PageController((String) null).buildFromString(null, null,
				"<Items><Gateway type=\"ChromeCast\"><id>tv</id><ip>127.0.0.1</ip><port>8009</port></Gateway></Items>");
		List<String> volumes = new ArrayList<String>();
		EventListener listener = event -> {
			if ("tv".equals(event.getSender()) && "volume".equals(event.getProperty())) {
				volumes.add(String.valueOf(event.getValue()));
			}
		};
		Activity page = openPage("<Slider><x>600</x><y>100</y><width>134</width><height>282</height><dimmer>tv</dimmer>"
				+ "</Slider>");
		List<ImageButton> buttons = views(page.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>());
		ImageButton handle = buttons.get(buttons.size() - 1);
		// The volume events from tv move the handle, and 90 is expected above 20, with the smaller
		// top margin.
		EventDispatcher.fire(new Event("tv", "volume", "20"));
		AppHost.settle();
		int atTwenty = ((RelativeLayout.LayoutParams) handle.getLayoutParams()).topMargin;
		EventDispatcher.fire(new Event("tv", "volume", "90"));
		AppHost.settle();
		assertTrue(((RelativeLayout.LayoutParams) handle.getLayoutParams()).topMargin < atTwenty);

		// The listener is added only now, so volumes holds just the events caused by the drag, and
		// the last of them is expected to be 0.
		EventDispatcher.addListener(listener);
		long now = android.os.SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10, 400, 0));
		EventDispatcher.removeListener(listener);
		assertEquals("0", volumes.get(volumes.size() - 1));
	}

	@Test
	public void theAlbumListShowsThePlayersAlbumsForTheSearchedText() throws Exception {
		// The list shows each album through the Composite template Album, in 2 columns, filling
		// its AlbumTitle and AlbumArtist texts.
		Activity page = openPage("<AlbumList><x>40</x><y>40</y><width>800</width><height>600</height><system>music</system>"
				+ "<columns>2</columns><Composite id=\"Album\"><x>0</x><y>0</y><width>380</width><height>200</height><Items>"
				+ "<Text><id>AlbumTitle</id><x>0</x><y>0</y><width>380</width><height>40</height><text>-</text></Text>"
				+ "<Text><id>AlbumArtist</id><x>0</x><y>50</y><width>380</width><height>40</height><text>-</text></Text>"
				+ "</Items></Composite></AlbumList>");
		// The search text event filters the albums; the loop waits up to about 5 s for Abbey Road
		// to show, and Kind of Blue must not show.
		EventDispatcher.fire(new Event(null, "bluesound.searchtext", "beatles"));
		for (int i = 0; i < 50 && !AppHost.texts(page.getWindow().getDecorView()).contains("Abbey Road"); i++) {
			Thread.sleep(100);
			AppHost.settle();
		}
		String shown = AppHost.texts(page.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Abbey Road") && shown.contains("The Beatles") && !shown.contains("Kind of Blue"));
	}
}
