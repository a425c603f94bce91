package ch.cec.ircontrol.itach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.protocol.RawSequence;
import ch.cec.ircontrol.command.CallbackCommand;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.setup.SetupDataManager;
import standin.Itach;

/**
 * The iTach gateway and its devices as the app reads them from its configuration, driven against the
 * iTach stand-in on 127.0.0.1. The commands run as the gateway's worker runs them (execute), since the
 * worker sends only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class ItachGatewayTest {

	/**
	 * The Itach of the running test; it stays null until a test creates one, so tearDown closes it
	 * only when it is set.
	 */
	private Itach itach;
	/**
	 * Filled by the recorder with every dispatched Event, but only in tests that add it with
	 * EventDispatcher.addListener.
	 */
	private final List<Event> events = new ArrayList<Event>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			events.add(event);
		}
	};

	/**
	 * Removing the listener and resetting the registry keeps one test's gateway, devices and
	 * events out of the next.
	 */
	@After
	public void tearDown() throws Exception {
		EventDispatcher.removeListener(recorder);
		ControlRegistry.getInstance().reset();
		if (itach != null) {
			itach.close();
		}
	}

	/** Reads the gateway and the devices from configuration XML and initializes the gateway. */
	static ItachGateway configure(Itach itach, String devices) {
		// The gateway id "itach" is what the devices' gateway attribute names, and the port is the
		// one the test's Itach reports, so the devices are appended inside the same Items element.
		String xml = "<Items><Gateway type=\"GCItach\" id=\"itach\"><ip>127.0.0.1</ip><port>" + itach.getPort()
				+ "</port><devicetype>iTachIP2IR</devicetype></Gateway>" + devices + "</Items>";
		// A null file and buildFromString register the gateway and devices in ControlRegistry,
		// where the next line finds the gateway.
		new PageController((String) null).buildFromString(null, null, xml);
		ItachGateway gateway = ControlRegistry.getInstance().findGatewayOfType("itach", ItachGateway.class);
		// Tests send on the returned gateway straight away, so it is initialized here rather than
		// in each test.
		gateway.initialize();
		return gateway;
	}

	@Test
	public void sendsLearnedIrSequence() throws Exception {
		itach = new Itach("IR");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItach\" id=\"tv\" gateway=\"itach\"><module>1</module><port>2</port>"
				+ "<commands><command><id>power</id><gcirsequence>38000,1,1,343,171,21,64,21,1673</gcirsequence></command></commands></Device>");
		assertEquals(ConnectorType.IR, gateway.getLinkType());

		GcItachDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", GcItachDevice.class);
		gateway.execute(tv, tv.findCommand("power"));

		// The last received line is the one this execute sent.
		String sent = itach.getReceived().get(itach.getReceived().size() - 1);
		// Module 1 and port 2 of the device give "1:2", then a numeric id, then the learned
		// sequence unchanged: "sendir,1:2,<id>,38000,1,1,343,...".
		assertTrue(sent, sent.matches("sendir,1:2,\\d+,38000,1,1,343,171,21,64,21,1673"));
	}

	@Test
	public void sendsTheCodeOfTheDeviceProtocol() throws Exception {
		IRControlApplication app = IRControlApplication.getInstance();
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		new PageController("int/data/IRProtocols.xml").build(null, null);
		itach = new Itach("IR");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItach\" id=\"tv\" gateway=\"itach\"><protocol>NEC</protocol><module>1</module><port>3</port>"
				+ "<commands><command><id>mute</id><device>4</device><subdevice>251</subdevice><function>13</function></command>"
				+ "<command><id>power</id><device>4</device><function>8</function></command></commands></Device>");
		GcItachDevice tv = ControlRegistry.getInstance().findDeviceOfType("tv", GcItachDevice.class);

		// mute carries device 4, sub-device 251 and function 13, which the gateway must encode
		// with the NEC protocol rather than send a stored sequence.
		gateway.execute(tv, tv.findCommand("mute"));

		String sent = itach.getReceived().get(itach.getReceived().size() - 1);
		assertTrue(sent, sent.startsWith("sendir,1:3,"));
		// "sendir,1:3," is 11 characters, so searching for a comma from index 11 finds the one
		// after the id, and the substring starts at the frequency of the timing list.
		RawSequence code = new RawSequence("tv", "mute", sent.substring(sent.indexOf(',', 11) + 1));
		// Decoding the sent timings with NEC closes the round trip: the device mask must come back
		// as 4 and the function mask as 13.
		assertTrue(code.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(4, code.getDMask());
		assertEquals(13, code.getFMask());

		gateway.execute(tv, tv.findCommand("power")); // no sub-address
		sent = itach.getReceived().get(itach.getReceived().size() - 1);
		// The prefix "sendir,1:3," has the same length here, so the same offset 11 skips to the
		// timing list.
		code = new RawSequence("tv", "power", sent.substring(sent.indexOf(',', 11) + 1));
		assertTrue(code.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(8, code.getFMask());
	}

	@Test
	public void relaySwitchesAndReportsItsState() throws Exception {
		itach = new Itach("RELAYSENSOR");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItachRelay\" id=\"lamp\" gateway=\"itach\"><module>1</module><port>3</port></Device>");
		// The configuration gives no relay mode, and relay A is reported as SPST_SPST.
		assertEquals(RelayModeOption.SPST_SPST, gateway.getRelayA());
		GcItachRelayDevice lamp = ControlRegistry.getInstance().findDeviceOfType("lamp", GcItachRelayDevice.class);

		gateway.execute(lamp, lamp.findCommand("on"));
		// The Itach keeps the state of module 1, port 3 under "1:3"; on sets it to 1 and off later
		// sets it to 0.
		assertEquals(Integer.valueOf(1), itach.getState("1:3"));
		final List<Object> states = new ArrayList<Object>();
		Receiver receiver = new Receiver() {
			@Override
			public void receive(Object value) {
				states.add(value);
			}
		};
		// A "state" callback asks the relay's state and hands it to the receiver; one before and
		// one after off record the state on each side of it.
		gateway.execute(lamp, new CallbackCommand("state", receiver));
		gateway.execute(lamp, lamp.findCommand("off"));
		gateway.execute(lamp, new CallbackCommand("state", receiver));

		assertEquals(Integer.valueOf(0), itach.getState("1:3"));
		// The receiver gets values that print as on and off, while the Itach holds 1 and 0.
		assertEquals("[on, off]", states.toString());
	}

	@Test
	public void commandQueuedAfterAStopRestartsTheWorker() throws Exception {
		AppHost.onWifi(); // the worker sends only on Wi-Fi
		itach = new Itach("RELAYSENSOR");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItachRelay\" id=\"lamp\" gateway=\"itach\"><module>1</module><port>3</port></Device>");
		GcItachRelayDevice lamp = ControlRegistry.getInstance().findDeviceOfType("lamp", GcItachRelayDevice.class);
		// The worker is stopped first, so the state can only change if enqueueCommand starts it
		// again.
		gateway.stop();

		gateway.enqueueCommand(lamp, lamp.findCommand("on"));
		// The worker runs on its own thread; this polls up to 100 times 50 ms, 5 s in all, for
		// port 1:3 to turn 1.
		for (int i = 0; i < 100 && !Integer.valueOf(1).equals(itach.getState("1:3")); i++) {
			Thread.sleep(50);
		}
		assertEquals(Integer.valueOf(1), itach.getState("1:3"));
	}

	@Test
	public void relayOnAPortTheModuleLacksReportsNoState() throws Exception {
		itach = new Itach("RELAYSENSOR");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItachRelay\" id=\"lamp\" gateway=\"itach\"><module>1</module><port>7</port></Device>");
		GcItachRelayDevice lamp = ControlRegistry.getInstance().findDeviceOfType("lamp", GcItachRelayDevice.class);
		EventDispatcher.addListener(recorder);
		final List<Object> states = new ArrayList<Object>();

		gateway.execute(lamp, new CallbackCommand("state", new Receiver() {
			@Override
			public void receive(Object value) {
				states.add(value);
			}
		}));
		// Neither the state callback nor the plain state command may yield a value or a "state"
		// event for this port.
		gateway.execute(lamp, lamp.findCommand("state"));

		assertTrue(states.toString(), states.isEmpty());
		for (Event event : events) {
			assertTrue(event.getProperty(), !"state".equals(event.getProperty()));
		}
	}

	@Test
	public void sensorStateAndNotificationBecomeEvents() throws Exception {
		itach = new Itach("SENSOR");
		// Port 1:2 starts at 1, so the state query yields the first event with value 1.
		itach.setState("1:2", 1);
		ItachGateway gateway = configure(itach, "<Device type=\"GCItachSensor\" id=\"door\" gateway=\"itach\"><module>1</module><port>2</port>"
				+ "<notifyport>9132</notifyport><interval>10</interval></Device>");
		GcItachSensorDevice door = ControlRegistry.getInstance().findDeviceOfType("door", GcItachSensorDevice.class);
		EventDispatcher.addListener(recorder);

		gateway.execute(door, door.findCommand("state"));
		// a notification datagram as the module multicasts it, handed to the device's listener
		door.onReceive("sensornotify,1:2,0".getBytes(), "127.0.0.1");
		// This notification is for port 1:1, not the device's 1:2, so it makes no event: two
		// events are expected, the query's 1 and the 1:2 notification's 0.
		door.onReceive("sensornotify,1:1,1".getBytes(), "127.0.0.1");

		assertEquals(2, events.size());
		assertEquals("door", events.get(0).getSender());
		assertEquals("1", String.valueOf(events.get(0).getValue()));
		assertEquals("door", events.get(1).getSender());
		assertEquals("0", events.get(1).getValue());
	}

	@Test
	public void serialSequenceGoesOutWithItsSettingsAndTheReplyFiresHandlers() throws Exception {
		itach = new Itach("SERIAL");
		// The reply the Itach gives on its serial port to whatever arrives there.
		itach.setSerialReply("VOL=23\r");
		ItachGateway gateway = configure(itach, "<Device type=\"GCItachSerial\" id=\"amp\" gateway=\"itach\"><module>1</module><port>1</port>"
				+ "<baud>9600</baud><flowcontrol>FLOW_NONE</flowcontrol><parity>PARITY_NO</parity><stopbits>NONE</stopbits>"
				+ "<serialport>" + itach.getSerialPort() + "</serialport><commands><command><id>volume</id><sequence>VOL?\\r</sequence>"
				+ "<responsehandler><id>level</id><expression>VOL=(\\d+)</expression><parameter>volume</parameter><value>#value</value></responsehandler>"
				+ "</command></commands></Device>");
		ItachSerialGateway amp = ControlRegistry.getInstance().findDeviceOfType("amp", ItachSerialGateway.class);
		EventDispatcher.addListener(recorder);

		gateway.execute(amp, amp.findCommand("volume"));

		// The Itach records the serial mode of module 1, port 1 as baud, flow control and parity;
		// stop bits are not in it.
		assertEquals("9600,FLOW_NONE,PARITY_NO", itach.getMode("SERIAL1:1"));
		assertEquals("[VOL?\r]", itach.getSerialReceived().toString());
		// The first event carries the parameter volume with the captured 23; the second is named
		// from the parameter and the handler id, "volume#level".
		assertEquals("volume", events.get(0).getProperty());
		assertEquals("23", events.get(0).getValue());
		assertEquals("volume#level", events.get(1).getProperty());
	}

	@Test
	public void learnEditorTakesTheCodeTheLearnerSends() throws Exception {
		// The learn editor plays this sound when a code comes in, so it is registered before the
		// editor runs.
		notificationSound();
		itach = new Itach("IR");
		File dir = new File(IRControlApplication.getFilesDirPath(), "device");
		dir.mkdirs();
		write(new File(dir, "Gateways.xml"), "<Items><Gateway type=\"GCItach\" id=\"itach\"><ip>127.0.0.1</ip><port>" + itach.getPort()
				+ "</port><devicetype>iTachIP2IR</devicetype></Gateway></Items>");
		write(new File(dir, "Devices.xml"), "<Items><Device type=\"GCItach\" id=\"tv\" gateway=\"itach\"><module>1</module><port>1</port></Device></Items>");
		// Makes SetupDataManager read the two files just written instead of what it held before.
		SetupDataManager.getInstance().resetInstance();
		GcItachDevice tv = SetupDataManager.getInstance().findDeviceOfType("tv", GcItachDevice.class);
		GcIrSignal signal = (GcIrSignal) tv.createCommand();
		final GcIrLearnTask editor = (GcIrLearnTask) signal.getEditItem();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout form = new RelativeLayout(screen);
		screen.setContentView(form);
		// The editor first builds its views into the form, then loads the signal's values into
		// them.
		editor.buildForm(new FormBuilder(form));
		editor.loadModel();

		// performLearn waits for a code from the learner, so it runs on its own thread while the
		// test answers for the Itach.
		Thread learn = new Thread(new Runnable() {
			@Override
			public void run() {
				editor.performLearn();
			}
		});
		learn.start();
		// Waits up to 5 s until the Itach is in learning mode, so the code below is sent only
		// after the editor asked for it.
		for (int i = 0; i < 100 && !itach.isLearning(); i++) {
			Thread.sleep(50);
		}
		itach.learn("sendir,1:1,1,38000,1,1,343,171,21,64,21,1673");
		// At most 10 s for performLearn to finish with the code.
		learn.join(10000);
		// Runs what the learn thread posted to the main thread, such as the status text checked
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// onConfirm stores the learned code in the signal: only the timings, without the
		// "sendir,1:1,1," prefix.
		editor.onConfirm();

		assertEquals("38000,1,1,343,171,21,64,21,1673", signal.getSequence());
		assertEquals("OK", statusText(editor));
		// After a code came in, the last thing the editor sends is stop_IRL.
		assertEquals("stop_IRL", itach.getReceived().get(itach.getReceived().size() - 1));
	}

	/** The phone's notification sound, which the learn editors play when a code came in. */
	static void notificationSound() {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// ShadowMediaPlayer plays a data source only once media info is registered for it; here
		// 200 ms long and ready without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	private static String statusText(GcIrLearnTask editor) throws Exception {
		// statusView is declared in LearnEditor, not in GcIrLearnTask, so the field is looked up
		// on LearnEditor.
		java.lang.reflect.Field status = ch.cec.ircontrol.command.LearnEditor.class.getDeclaredField("statusView");
		status.setAccessible(true);
		return ((android.widget.TextView) status.get(editor)).getText().toString();
	}

	private static void write(File file, String text) throws Exception {
		// try-with-resources closes the stream even when the write fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
