package ch.cec.ircontrol.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Item;
import ch.cec.ircontrol.log.UpnpEntryItem;
import ch.cec.ircontrol.log.UpnpRootItem;
import ch.cec.ircontrol.net.Broadcast;
import standin.UpnpMediaServer;

/**
 * UPnP media browsing as the media browser does it: the registry's UPnP gateway ("gw.UPnP"), its search address
 * set to a stand-in media server on 127.0.0.1 instead of the SSDP multicast group, takes the server's search reply,
 * reads its description and ContentDirectory SCPD, and the browse tree (root, server, containers, tracks) fetches
 * DIDL-Lite pages with the Browse action.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseTest {

	private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

	private UpnpMediaServer server;
	private UpnpDiscovery upnp;

	@Before
	public void setUp() throws Exception {
		// Emptied first, because the browse tree's root finds the UPnP gateway through the
		// registry; a gateway left from another test would show too.
		ControlRegistry.getInstance().reset();
		server = new UpnpMediaServer();
		upnp = new UpnpDiscovery();
		upnp.setIp("127.0.0.1");
		upnp.setPort(server.getSsdpPort());
		ControlRegistry.getInstance().addGateway(upnp);
	}

	@After
	public void tearDown() {
		// Runs even after a failed discovery. The broadcast on the port is stopped before the
		// server.
		Broadcast.killBroadcast(server.getSsdpPort());
		server.stop();
	}

	private UpnpDevice discover() throws InterruptedException {
		upnp.initialize();
		// Waits up to 50 times 100 ms for the search reply and description. With none, [0] below
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 50 && upnp.getDevicesWithService(CONTENT_DIRECTORY).length == 0; i++) {
			Thread.sleep(100);
		}
		UpnpDevice device = upnp.getDevicesWithService(CONTENT_DIRECTORY)[0];
		// the SCPD is read in the background once the description is in
		for (int i = 0; i < 90 && device.getService(CONTENT_DIRECTORY).getAction("Browse") == null; i++) {
			Thread.sleep(100);
		}
		// Returned even when Browse did not appear within 9 s; the browse calls then fail.
		return device;
	}

	@Test
	public void theMediaServerIsFoundAndItsLibraryBrowsed() throws Exception {
		UpnpDevice device = discover();
		assertEquals("Music Library", device.getInfo("friendlyName"));
		assertEquals(server.getBaseUrl() + "/icon120.png", device.getIconUrl());
		assertEquals(1, upnp.searchDevices("stand-in").length);

		Item root = new UpnpRootItem(null, null);
		Item library = root.getChildren()[0];
		assertEquals("Music Library", library.getTitle());
		library.getType();
		Item[] albums = library.getChildren();
		assertEquals("Kind of Blue", albums[0].getTitle());
		assertEquals(server.getBaseUrl() + "/art/1.png", albums[0].getImageUrl());

		albums[0].getType();
		UpnpEntryItem track = (UpnpEntryItem) albums[0].getChildren()[0];
		assertEquals("So What", track.getTitle());
		assertEquals("Miles Davis", track.getSubtitle());
		assertEquals(server.getBaseUrl() + "/media/1.1.flac", track.getItem().getResource().getUrl());
		assertEquals(2, albums[0].getChildren().length);
	}

	@Test
	public void aLargeContainerIsReadInPagesOfAHundred() throws Exception {
		UpnpDevice device = discover();
		MediaObject[] top = device.browseObject("0");
		// top[1] is the second object under the root "0".
		MediaObject[] tracks = device.browse((Container) top[1]);
		assertEquals(150, tracks.length);
		assertEquals("Track 150", ((UpnpItem) tracks[149]).getTitle());
		// 150 tracks in pages of a hundred take two Browse requests, starting at 0 and at 100; the
		// server records each request.
		assertTrue(server.getBrowsed().toString(), server.getBrowsed().containsAll(Arrays.asList("2@0", "2@100")));
	}
}
