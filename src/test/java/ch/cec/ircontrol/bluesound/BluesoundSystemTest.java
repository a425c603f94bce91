package ch.cec.ircontrol.bluesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.commands.AlbumList;
import ch.cec.ircontrol.commands.BluesoundCommand;
import ch.cec.ircontrol.commands.Presets.Preset;
import ch.cec.ircontrol.commands.Songs;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import standin.BluesoundPlayer;

/**
 * A Bluesound system of two players as the app reads it from its gateway XML, driven by Bluesound actions as
 * control page buttons run them (through the system's worker), against two stand-in players on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BluesoundSystemTest {

	/**
	 * A player gateway read from its XML whose network checks pass without Wi-Fi. processCommand and
	 * isNetworkAvailable first ask whether the phone is on Wi-Fi (NetworkScanner.isOnline), which it is under
	 * Robolectric only where a test switches it on (AppHost.onWifi). Here the rest
	 * of processCommand's way is kept: the player is initialized on the first command, and each command is sent to
	 * the player's address.
	 */
	public static class Player extends BluesoundGateway {
		public Player(Node node) {
			super(node);
		}

		@Override
		public boolean isNetworkAvailable() {
			// Marks the player connected and reports the network available without asking
			// NetworkScanner.
			updateConnected(true);
			return true;
		}

		@Override
		public boolean processCommand(BluesoundCommand command) {
			// Initializes the player only on its first command; if it is still unreachable
			// afterwards, the command is dropped and false returned.
			if (!isReachable2()) {
				initialize();
				if (!isReachable2()) {
					return false;
				}
			}
			try {
				// The URL is rebuilt for every command from the resolved address and the port read
				// from XML.
				command.setUrl(new URL("http://" + resolveIp() + ":" + getPort()));
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
			command.get();
			return true;
		}
	}

	/**
	 * Reads the system "music" with the players "living" and "kitchen" from gateway XML and initializes it as the
	 * app does once on the network: the players are queried and the system's worker runs. The Bluesound discovery,
	 * which broadcasts to the whole network when first asked for, is made beforehand without its broadcast.
	 */
	public static BluesoundSystem configure(BluesoundPlayer living, BluesoundPlayer kitchen) throws Exception {
		// Sets the private singleton field "instance" by reflection, only when it is empty, so an
		// instance from an earlier test is kept.
		Field instance = BluesoundDiscovery.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) == null) {
			Constructor<BluesoundDiscovery> discovery = BluesoundDiscovery.class.getDeclaredConstructor();
			discovery.setAccessible(true);
			instance.set(null, discovery.newInstance());
		}
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"BluesoundSystem\">"
				+ "<id>music</id><device>living</device><device>kitchen</device></Gateway></Items>");
		// The players are registered after the system is read from XML and before initialize,
		// which queries them.
		ControlRegistry.getInstance().addGateway(new Player(node("living", living)));
		ControlRegistry.getInstance().addGateway(new Player(node("kitchen", kitchen)));
		BluesoundSystem system = ControlRegistry.getInstance().findGatewayOfType("music", BluesoundSystem.class);
		system.initialize();
		// Actions are handed to the system's worker, so it must be running before any run call.
		system.startWorker();
		return system;
	}

	private static Node node(String id, BluesoundPlayer player) throws Exception {
		return parse("<Gateway type=\"BluesoundDevice\"><id>" + id + "</id><ip>127.0.0.1</ip><port>" + player.getPort()
				+ "</port></Gateway>");
	}

	/** The root element of the XML. */
	public static Node parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** Runs a Bluesound action read from page XML, as a pressed button does. */
	public static void run(String operation, String... parameters) throws Exception {
		StringBuilder xml = new StringBuilder("<Action type=\"Bluesound\"><system>music</system><operation>" + operation
				+ "</operation>");
		// Parameters come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter><name>").append(parameters[i]).append("</name><value>").append(parameters[i + 1])
					.append("</value></parameter>");
		}
		Action action = PageController.createAction(parse(xml.append("</Action>").toString()));
		action.execute();
	}

	/**
	 * Polls up to 200 × 100 ms = 20 s and then returns the latest value even if it never matched,
	 * so the caller's assertEquals shows what actually arrived.
	 */
	public static <T> T await(Callable<T> value, T expected) throws Exception {
		for (int i = 0; i < 200 && !expected.equals(value.call()); i++) {
			Thread.sleep(100);
		}
		return value.call();
	}

	private BluesoundPlayer living;
	private BluesoundPlayer kitchen;
	private BluesoundSystem system;
	private final List<String> syncTypes = new ArrayList<String>();
	private final EventListener listener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if ("SyncType".equals(event.getProperty())) {
				synchronized (syncTypes) {
					syncTypes.add(event.getSender() + "=" + event.getValue());
				}
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		living = new BluesoundPlayer("Living Room", "90:56:82:00:00:01");
		kitchen = new BluesoundPlayer("Kitchen", "90:56:82:00:00:02");
		// Cleared before configure so that ids left over from the previous test do not clash.
		ControlRegistry.getInstance().reset();
		system = configure(living, kitchen);
		EventDispatcher.addListener(listener);
	}

	@After
	public void tearDown() {
		EventDispatcher.removeListener(listener);
		ControlRegistry.getInstance().reset();
		living.stop();
		kitchen.stop();
	}

	@Test
	public void playbackVolumeAndPresetActionsReachTheWorkingPlayer() throws Exception {
		assertEquals("living", system.getWorkingGateway().getGatewayId());
		run("Volume", "level", "35");
		assertEquals(Integer.valueOf(35), await(() -> living.getVolume(), 35));

		run("Play");
		assertEquals("pause", await(() -> living.getState(), "pause"));
		run("Play");
		assertEquals("play", await(() -> living.getState(), "play"));

		run("Preset", "id", "2");
		assertEquals(Integer.valueOf(2), await(() -> living.getPreset(), 2));

		run("Input", "input", "BLUETOOTH");
		assertEquals("Capture:bluez:bluetooth", await(() -> living.getUrl(), "Capture:bluez:bluetooth"));

		run("WorkingDevice", "device", "kitchen");
		run("Stop");
		assertEquals("stop", await(() -> kitchen.getState(), "stop"));
		// Once the working device is switched to the kitchen, Stop no longer reaches the living
		// room, which keeps its "stream" state.
		assertEquals("stream", living.getState());
	}

	@Test
	public void addVolumeForANamedPlayerStartsFromThatPlayersOwnLevel() throws Exception {
		AppHost.onWifi(); // the system volume is read from the working player's status only on Wi-Fi
		living.setVolume(80);
		kitchen.setVolume(20);
		// 20 + 5 = 25 comes from the kitchen's own level; starting from the living room's 80 would
		// give 85.
		run("AddVolume", "device", "kitchen", "volume", "5");
		assertEquals(Integer.valueOf(25), await(() -> kitchen.getVolume(), 25));
	}

	@Test
	public void playersAreGroupedAndUngrouped() throws Exception {
		run("buildGroup", "device", "living");
		run("buildGroup", "device", "kitchen");
		assertEquals(Arrays.asList("127.0.0.1"), await(() -> living.getSlaves(), Arrays.asList("127.0.0.1")));
		assertEquals("kitchen", system.getActiveGateways()[1].getGatewayId());
		// A third buildGroup for a player that is already grouped takes it out of the group again.
		run("buildGroup", "device", "kitchen");
		assertEquals(Arrays.asList(), await(() -> living.getSlaves(), Arrays.asList()));
		// The exact sequence of SyncType events from grouping and ungrouping, in the order they
		// arrived.
		assertEquals("[living=CONNECTED, living=MASTER, kitchen=SLAVE, kitchen=INDEPENDENT]", syncTypes.toString());
	}

	@Test
	public void albumsAreFoundAndQueuedAndTheQueueEdited() throws Exception {
		AlbumList albums = system.buildSearchQuery("beatles");
		assertEquals(1, albums.getAlbums().length);
		AlbumList.Album album = albums.getAlbums()[0];
		assertEquals("Abbey Road", album.getTitle());
		Songs songs = system.querySongs(album);
		assertEquals("Come Together", songs.getSongs()[0].getTitle());
		assertEquals(3, songs.getSongs().length);
		assertTrue(system.getArtwork(album) instanceof Bitmap);

		run("AddAlbum", "album", album.getTitle(), "artist", album.getArt());
		List<String> queued = Arrays.asList("So What", "Blue in Green", "Come Together", "Something", "Here Comes the Sun");
		assertEquals(queued, await(() -> living.getQueue(), queued));

		// Starting from So What, Blue in Green, Come Together, Something, Here Comes the Sun:
		// moving 4 to 0 gives Here Comes the Sun, So What, Blue in Green, Come Together,
		// Something, and deleting index 1 removes So What.
		run("Move", "old", "4", "new", "0");
		run("Delete", "id", "1");
		queued = Arrays.asList("Here Comes the Sun", "Blue in Green", "Come Together", "Something");
		assertEquals(queued, await(() -> living.getQueue(), queued));
	}

	@Test
	public void presetsAreReadWithTheirNamesAndImages() throws Exception {
		BluesoundGateway player = ControlRegistry.getInstance().findGatewayOfType("living", BluesoundGateway.class);
		Preset[] presets = player.getPresets();
		assertEquals(2, presets.length);
		assertEquals("/Artwork?playlist=Jazz", presets[1].getImage());
		// The same preset is array index 1 here and "#2" in the property name.
		assertEquals("Jazz", player.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "living", "preset_name#2")));
		assertTrue(player.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "living", "preset_image#1")) instanceof Bitmap);
		assertTrue(system.loadImage("/Artwork?service=LocalMusic&album=Kind+of+Blue&artist=Miles+Davis") instanceof Bitmap);
	}
}
