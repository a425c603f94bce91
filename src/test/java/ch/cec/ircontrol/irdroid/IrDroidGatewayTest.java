/*
 * Sends and learns IR codes through the IrDroid USB transceiver gateway, with Robolectric's USB
 * manager offering a built UsbDevice and the IrDroidUsbConnection shadow passing its bulk
 * transfers to an IrDroid firmware object. Setup builds the device with one CDC data interface and
 * two bulk endpoints, loads the protocol definitions and reads one NEC device; each test then
 * plugs the device in with or without permission before initializing the gateway. Transmitted and
 * learned byte sequences are decoded with the NEC section to check device and function values.
 */
package ch.cec.ircontrol.irdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.protocol.IrDroidSequence;
import ch.cec.ircontrol.setup.SetupDataManager;
import standin.IrDroid;

/**
 * The IrDroid USB transceiver gateway and its device as the app reads them from its configuration: the
 * transceiver is attached through Robolectric's USB manager, its bulk transfers reach the IrDroid firmware
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrDroidUsbConnection.class)
public class IrDroidGatewayTest {

	/**
	 * Records what the gateway transmits and can play back a received signal; handed to the shadow
	 * in setUp.
	 */
	private final IrDroid firmware = new IrDroid();
	private UsbDevice transceiver;
	private IrDroidGateway gateway;

	private static final String CONFIG = "<Items><Gateway type=\"IRDroidUSB\" id=\"usb\"/><Device type=\"IRDroid\" id=\"tv\" gateway=\"usb\" protocol=\"NEC\">"
			+ "<commands><command><id>power</id><device>4</device><subdevice>251</subdevice><function>8</function></command></commands></Device></Items>";

	@Before
	public void setUp() throws Exception {
		// A static field of the shadow, so every connection the gateway opens talks to this test's
		// firmware.
		IrDroidUsbConnection.firmware = firmware;
		// Endpoint address 0x81 is the bulk IN endpoint and 0x01 the bulk OUT endpoint, each with
		// 64-byte packets.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { data });
		// The vendor and product ids are the gateway's own constants, so the gateway recognises
		// this device as its transceiver.
		transceiver = new UsbDevice.Builder("/dev/bus/usb/001/002", IrDroidGateway.VENDOR_ID, IrDroidGateway.PRODUCT_ID, UsbConstants.USB_CLASS_COMM, 0, 0,
				"Microchip", "IrDroid", "2.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});

		IRControlApplication app = IRControlApplication.getInstance();
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		new PageController("int/data/IRProtocols.xml").build(null, null);
		new PageController((String) null).buildFromString(null, null, CONFIG);
		gateway = ControlRegistry.getInstance().findGatewayOfType("usb", IrDroidGateway.class);
	}

	@After
	public void tearDown() {
		ControlRegistry.getInstance().reset();
	}

	private void plugIn(boolean permitted) {
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The second argument decides whether the app holds USB permission for the device.
		shadowOf(usb).addOrUpdateUsbDevice(transceiver, permitted);
	}

	@Test
	public void commandIsTransmittedByTheTransceiver() {
		plugIn(true);
		gateway.initialize();
		assertTrue(gateway.isNetworkAvailable());
		// Initializing with permission must both open the device and set the transceiver sampling.
		assertTrue(firmware.isSampling());
		assertEquals("Microchip IrDroid", gateway.getNetworkName());
		IrDroidDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", IrDroidDevice.class);

		// The transfer is done on the calling thread, so the firmware has the bytes when the next
		// line checks.
		gateway.execute(tv, tv.getCommand("power"));

		assertEquals(1, firmware.getTransmitted().size());
		byte[] sent = firmware.getTransmitted().get(0);
		// The last two bytes of the transmitted frame are left out before decoding; the rest must
		// decode as NEC device 4, function 8.
		IrDroidSequence code = new IrDroidSequence("tv", "power", java.util.Arrays.copyOf(sent, sent.length - 2));
		assertTrue(code.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(4, code.getDMask());
		assertEquals(8, code.getFMask());
	}

	@Test
	public void transceiverWithoutUsbPermissionStaysClosed() {
		plugIn(false);
		gateway.initialize();
		// Without permission the gateway reports no network and never sets the transceiver
		// sampling.
		assertFalse(gateway.isNetworkAvailable());
		assertFalse(firmware.isSampling());
	}

	@Test
	public void gatewayThatWasNeverStartedStopsWithTheOthers() {
		// the registry's reset, as the app's shutdown and the data import run it, with the phone offline
		ControlRegistry.getInstance().reset();
		assertEquals(0, ControlRegistry.getInstance().getGateways().length);
	}

	@Test
	public void learnEditorTakesTheSignalTheTransceiverReceives() throws Exception {
		plugIn(true);
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Gives the default notification sound a 200 ms length so Robolectric's MediaPlayer can
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(200, 0));
		SetupDataManager.getInstance().resetInstance();
		// The setup data manager is reset and given this gateway so the learn editor works with
		// it.
		SetupDataManager.getInstance().addGateway(gateway);
		gateway.initialize();
		IrDroidDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", IrDroidDevice.class);
		IrdroidCommand signal = (IrdroidCommand) tv.createCommand();
		final IrDroidLearnEditor editor = (IrDroidLearnEditor) signal.getEditItem();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout form = new RelativeLayout(screen);
		screen.setContentView(form);
		// The form is built before the model is loaded into it.
		editor.buildForm(new FormBuilder(form));
		editor.loadModel();
		// A NEC code whose function, 21, the learned command must decode back to.
		byte[] remote = IrDroidCodec.parseIrSequence(ControlRegistry.getInstance().getSection("NEC").encode(7, 0, 21, null, 0));

		// performLearn blocks until a signal arrives, so it runs on its own thread while this one
		// feeds the signal.
		Thread learn = new Thread(new Runnable() {
			@Override
			public void run() {
				editor.performLearn();
			}
		});
		learn.start();
		// the remote's key pressed until the transceiver took it
		for (int i = 0; i < 25 && learn.isAlive(); i++) {
			Thread.sleep(200);
			// Sent every 200 ms for at most about 5 seconds, because the learn thread may not be
			// listening at the first send.
			firmware.irSignal(java.util.Arrays.copyOf(remote, remote.length - 2));
		}
		learn.join(5000);
		// Runs what the learn thread posted to the main looper before the changes are applied to
		// the command.
		shadowOf(Looper.getMainLooper()).idle();
		editor.applyChanges();

		IrDroidSequence learned = new IrDroidSequence("tv", "power", signal.getIrSequence());
		assertTrue(learned.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(21, learned.getFMask());
	}
}
