package ch.cec.ircontrol.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import ch.cec.ircontrol.apple.AirPlayService;
import ch.cec.ircontrol.apple.AppleTvGateway;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterBroadcastService;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.irdroid.IrdroidDetector;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.log.Receiver;
import standin.IrEmitter;

/**
 * Each discovery service of the gateway wizard turns the answers of its devices into gateways. Nothing is
 * broadcast here: the services that look for local hardware run as the wizard starts them, the Harmony hub
 * calls back over loopback as hubs answer the wizard's broadcast, and the answers of mDNS and raw UDP replies
 * are handed to the services' reply handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryServicesTest {

	private final List<DiscoveredDevice> found = new ArrayList<DiscoveredDevice>();
	private final List<DiscoveryService> started = new ArrayList<DiscoveryService>();

	private final Receiver wizard = new Receiver() {
		@Override
		public void receive(Object result) {
			synchronized (found) {
				found.add((DiscoveredDevice) result);
			}
		}
	};

	@After
	public void tearDown() {
		for (DiscoveryService service : started) {
			service.shutDown();
		}
	}

	private void run(DiscoveryService service) {
		service.setListener(wizard);
		started.add(service);
		service.startDiscovery();
	}

	private DiscoveredDevice awaitFound(Class<? extends Gateway> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (found) {
				for (DiscoveredDevice d : found) {
					if (d.getDeviceClass() == type) {
						return d;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	/** The phone's own transmitters: the Sony IR system, the IR blaster and an IrDroid on the USB port. */
	@Test
	public void localTransmittersAreFound() throws Exception {
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, new IrEmitter());
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
		UsbDevice irdroid = new UsbDevice.Builder("/dev/bus/usb/001/002", IrDroidGateway.VENDOR_ID, IrDroidGateway.PRODUCT_ID,
				UsbConstants.USB_CLASS_COMM, 0, 0, "Microchip", "IrDroid", "2.0", new UsbConfiguration[] { configuration }, "1",
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(irdroid, true);

		SonyDiscovery sony = new SonyDiscovery();
		IRBlasterBroadcastService blaster = new IRBlasterBroadcastService();
		IrdroidDetector usb = new IrdroidDetector();
		run(sony);
		run(blaster);
		run(usb);

		assertTrue(sony.createDevice(awaitFound(SonyIrGateway.class)) instanceof SonyIrGateway);
		assertTrue(blaster.createDevice(awaitFound(IRBlasterGateway.class)) instanceof IRBlasterGateway);
		assertTrue(usb.createDevice(awaitFound(IrDroidGateway.class)) instanceof IrDroidGateway);
	}

	/** A hub answers the Harmony broadcast by connecting back to port 6444 and sending its properties. */
	@Test
	public void harmonyHubCallingBackBecomesAGateway() throws Exception {
		HarmonyDiscovery harmony = new HarmonyDiscovery();
		harmony.setListener(wizard);
		started.add(harmony);
		harmony.running4 = true;
		harmony.getTag(); // the listener the broadcast is answered on; the broadcast itself is not sent
		Socket hub = null;
		for (int i = 0; i < 50 && hub == null; i++) {
			try {
				hub = new Socket("127.0.0.1", 6444);
			} catch (java.net.ConnectException e) {
				Thread.sleep(50);
			}
		}
		assertNotNull("the call-back port listens", hub);
		OutputStream out = hub.getOutputStream();
		out.write("uuid:1234;ip:127.0.0.1;port:5222;friendlyName:Living Room;protocolVersion:{XMPP=\"1.0\"}".getBytes(StandardCharsets.UTF_8));
		out.flush();
		hub.close();

		DiscoveredDevice answer = awaitFound(HarmonyGateway.class);
		assertEquals("127.0.0.1", answer.getDeviceId());
		HarmonyGateway gateway = (HarmonyGateway) harmony.createDevice(answer);
		assertEquals("127.0.0.1", gateway.getConfiguredIp());
		assertEquals(5222, gateway.getPort());
	}

	private static byte[] labels(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append((char) part.length()).append(part);
		}
		return (sb.toString() + "\u00c0\u000c").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An mDNS answer as MulticastDns reads it: the PTR of the service instance, its SRV and its TXT. */
	private static DnsService mdnsAnswer(String type, String instance, int port, String... txt) {
		DnsService answer = new DnsService();
		answer.setDomain(type);
		answer.parsePtr(labels(instance));
		byte[] target = labels("device");
		byte[] srv = new byte[6 + target.length];
		srv[4] = (byte) (port >> 8);
		srv[5] = (byte) port;
		System.arraycopy(target, 0, srv, 6, target.length);
		answer.parseSrv(srv);
		StringBuilder t = new StringBuilder();
		for (String entry : txt) {
			t.append((char) entry.length()).append(entry);
		}
		answer.parseTxt(t.toString().getBytes(StandardCharsets.ISO_8859_1));
		answer.setHost("127.0.0.1");
		answer.setIp("localhost");
		return answer;
	}

	@Test
	public void mdnsAnswersBecomeGateways() throws Exception {
		MyStromDiscovery mystrom = new MyStromDiscovery();
		OpenHabDiscovery openhab = new OpenHabDiscovery();
		ChromecastDiscovery chromecast = new ChromecastDiscovery();
		AirPlayService airplay = new AirPlayService();
		for (DiscoveryService s : new DiscoveryService[] { mystrom, openhab, chromecast, airplay }) {
			s.setListener(wizard);
		}
		mystrom.onResponse(mdnsAnswer("_hap._tcp.local", "myStrom-Switch-1A2B", 80, "fn=Kitchen"));
		openhab.onResponse(mdnsAnswer("_openhab-server-ssl._tcp.local", "openHAB", 8443, "uri=/rest"));
		chromecast.onResponse(mdnsAnswer("_googlecast._tcp.local", "Chromecast-77", 8009, "fn=TV Room"));
		airplay.onResponse(mdnsAnswer("_airplay._tcp.local", "Apple TV", 7000));

		MyStromGateway switchGateway = (MyStromGateway) mystrom.createDevice(awaitFound(MyStromGateway.class));
		assertEquals("127.0.0.1", switchGateway.getConfiguredIp());
		assertEquals(80, switchGateway.getPort());
		assertEquals("myStrom Wifi Switch", awaitFound(MyStromGateway.class).getServiceType());
		OpenHabGateway openhabGateway = (OpenHabGateway) openhab.createDevice(awaitFound(OpenHabGateway.class));
		assertEquals("127.0.0.1", openhabGateway.getConfiguredIp());
		ChromecastGateway cast = (ChromecastGateway) chromecast.createDevice(awaitFound(ChromecastGateway.class));
		assertEquals(8009, cast.getPort());
		assertEquals("127.0.0.1", ((NetworkGateway) airplay.createDevice(awaitFound(AppleTvGateway.class))).getConfiguredIp());
	}

	/** The 78 byte status an IRTrans sends back names its model; the gateway made from it shows the model. */
	@Test
	public void irTransStatusReplyNamesTheGateway() {
		byte[] status = new byte[78];
		System.arraycopy("WIFI-IRT".getBytes(StandardCharsets.US_ASCII), 0, status, 2, 8);
		IrTransDiscovery irtrans = new IrTransDiscovery();
		DiscoveredDevice reply = new DiscoveredDevice("127.0.0.1", "", status);
		reply.setHost("00:50:c2:00:00:01");
		IRTransGateway gateway = (IRTransGateway) irtrans.createDevice(reply);
		assertEquals("127.0.0.1", gateway.getConfiguredIp());
		assertEquals(IRTransGateway.getDefaultPort(), gateway.getPort());
		assertEquals("IRTrans WiFi WIFI-IRT", gateway.getNetworkName());
	}
}
