package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.setup.EditorUi.after;
import static ch.cec.ircontrol.setup.EditorUi.click;
import static ch.cec.ircontrol.setup.EditorUi.find;
import static ch.cec.ircontrol.setup.EditorUi.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.InetAddress;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.EditorUi;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;

/** The data transfer screen: export to a zip, import it again, backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = PublicDirectoryEnvironment.class)
public class DataTransferActivityTest {

	@After
	public void tearDown() {
		EditorUi.endProcess();
	}

	/**
	 * Opens the screen as the drawer does, on a phone without Wi-Fi Direct: its P2P discovery can't run
	 * on this host, and the screen then leaves discovery out.
	 */
	static DataTransferActivity openTransfer() {
		ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		context.removeSystemService(Context.WIFI_P2P_SERVICE);
		ch.cec.ircontrol.log.LogWriter.setConsoleLog(true);
		DataTransferActivity transfer = AppHost.start(DataTransferActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DataTransferActivity.class));
		EditorUi.drainStarted();
		return transfer;
	}

	/** Ticks the row of the export list that shows the item of this name, as a user does. */
	static void tick(DataTransferActivity transfer, String name) {
		SelectableArrayAdapter<ListItem> list = ReflectionHelpers.getField(transfer, "exportList");
		ListView view = find(transfer.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItem(i).getName())) {
				View row = view.getChildAt(i - view.getFirstVisiblePosition()); // the row on the screen
				find(row, CheckableButton.class).performClick();
				if (ContentStore.getTrigger().isModified()) {
					nextDialog(); // "Load dependent objects ..." while the dependencies are ticked
				} else {
					EditorUi.settle();
				}
				assertTrue(list.getItem(i).isChecked());
				return;
			}
		}
		throw new AssertionError("no export row " + name);
	}

	static File downloads(String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		assertTrue(dir.getPath(), dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		return new File(dir, name);
	}

	/** Exports the device "tv" to Download/tv.zip through the export page. */
	static File exportTv(DataTransferActivity transfer) throws Exception {
		View screen = transfer.getWindow().getDecorView();
		downloads("").mkdirs(); // the phone's Download folder
		tick(transfer, "tv");
		after(screen, "Filename", EditText.class).setText("tv");
		click(screen, "Process");
		File zip = downloads("tv.zip");
		assertTrue(zip.getPath(), zip.exists());
		return zip;
	}

	/** Removes the device "tv" as the device setup does. */
	static void removeTv() {
		Device2 tv = SetupDataManager.getInstance().findDevice("tv");
		SetupDataManager.getInstance().removeDevice(tv);
		SetupDataManager.getInstance().saveDevicesAndDelete();
		EditorUi.settle();
		SetupDataManager.getInstance().resetInstance();
		assertNull(SetupDataManager.getInstance().findDevice("tv"));
	}

	static void assertTvIsBack() {
		SetupDataManager.getInstance().resetInstance();
		Device2 back = SetupDataManager.getInstance().findDevice("tv");
		assertNotNull(back);
		assertEquals(2, back.getCommands().length);
	}

	@Test
	public void exportedDeviceIsImportedBack() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		ZipFile archive = new ZipFile(exportTv(transfer));
		assertNotNull(archive.getEntry("device/Devices.xml"));
		assertNotNull(archive.getEntry("device/Tv.device.xml"));
		assertNotNull(archive.getEntry("IRControl.content.xml"));
		archive.close();
		removeTv();

		loadArchive(screen, "tv.zip");
		click(screen, "Process");
		assertTvIsBack();
	}

	/** With "Follow dependencies", ticking a page ticks the device its buttons send to and that device's gateway. */
	@Test
	public void pageExportFollowsItsDependencies() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		EditorUi.write("Help.xml", "<Items><basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"
				+ "<TextButton><x>40</x><y>40</y><width>200</width><height>90</height><text>Power</text><size>22</size>"
				+ "<Action type=\"IR\"><device>tv</device><command>POWER TOGGLE</command></Action></TextButton></Items>");
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		downloads("").mkdirs();
		after(screen, "Follow dependencies", CheckableButton.class).performClick();
		tick(transfer, "Help");
		SelectableArrayAdapter<ListItem> list = ReflectionHelpers.getField(transfer, "exportList");
		StringBuilder checked = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItem(i).isChecked()) {
				checked.append(list.getItem(i).getName()).append(' ');
			}
		}
		assertEquals("Help tv itach ", checked.toString());

		after(screen, "Filename", EditText.class).setText("help");
		click(screen, "Process");
		ZipFile archive = new ZipFile(downloads("help.zip"));
		assertNotNull(archive.getEntry("Help.xml"));
		assertNotNull(archive.getEntry("device/Tv.device.xml"));
		assertNotNull(archive.getEntry("device/Gateways.xml"));
		archive.close();
	}

	/** Another phone sends its export over Wi-Fi Direct to the import page's transfer server (here on 127.0.0.1). */
	@Test
	public void archiveReceivedOverWifiDirectIsImported() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		File zip = exportTv(transfer);
		removeTv();

		click(screen, "Import");
		WifiDirectTransfer server = ReflectionHelpers.getField(transfer, "wifiServer");
		assertTrue(server.getPort() > 0);
		WifiDirectTransfer sender = new WifiDirectTransfer(null);
		assertTrue(sender.sendFile(zip, InetAddress.getLoopbackAddress(), server.getPort()));
		EditorUi.settle();
		String shown = AppHost.texts(screen);
		assertTrue(shown, shown.contains("tv") && after(screen, "Filename", EditText.class).getText().length() == 0);
		click(screen, "Process");
		assertTvIsBack();
	}

	/** A device of the archive whose id the phone already has is imported under another id when renamed. */
	@Test
	public void deviceWithATakenIdIsImportedRenamed() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		exportTv(transfer);

		loadArchive(screen, "tv.zip");
		renameAtImport(screen, "tv", "tv2");
		click(screen, "Process");

		SetupDataManager.getInstance().resetInstance();
		assertNotNull(SetupDataManager.getInstance().findDevice("tv"));
		Device2 renamed = SetupDataManager.getInstance().findDevice("tv2");
		assertNotNull(renamed);
		assertEquals(2, renamed.getCommands().length);
	}

	/** Opens the import page and loads the archive of this name from the phone's Download folder. */
	static void loadArchive(View screen, String file) {
		click(screen, "Import");
		click(screen, "Load");
		DialogView browser = nextDialog();
		EditorUi.pick(browser, file);
		EditorUi.confirm(browser);
		nextDialog(); // the busy dialog while the archive loads
	}

	/** Gives the archive's element of this id another id in the import list, as a user does with its pencil. */
	static void renameAtImport(View screen, String id, String newId) {
		EditorUi.pick(screen, id);
		View edit = null; // the list's pencil
		java.util.List<ch.cec.ircontrol.controls.IconView> icons = new java.util.ArrayList<>();
		EditorUi.collect(screen, ch.cec.ircontrol.controls.IconView.class, icons);
		for (View icon : icons) {
			if (icon.getBackground() != null && Shadows.shadowOf(icon.getBackground()).getCreatedFromResId() == ch.cec.ircontrol.R.drawable.pencil) {
				edit = icon;
			}
		}
		assertTrue(edit.isEnabled());
		edit.performClick();
		EditorUi.settle();
		DialogView element = nextDialog();
		assertTrue(AppHost.texts(element).contains("Element with id \"" + id + "\" already exists"));
		java.util.List<ch.cec.ircontrol.controls.RadioButtonView> options = new java.util.ArrayList<>();
		EditorUi.collect(element, ch.cec.ircontrol.controls.RadioButtonView.class, options);
		options.get(1).performClick(); // Overwrite (the default for a clash), Rename ID, Ignore
		after(element, "Rename ID", EditText.class).setText(newId);
		assertTrue(element.getOkButton().isEnabled());
		element.getOkButton().performClick();
		nextDialog(); // "Update dependencies ...", shown while the rename reaches what refers to the device
		element.getCancelButton().performClick(); // the dialog stays after OK; its X closes it
		EditorUi.settle();
	}

	/** A gateway renamed at import takes its Hue lights' targets along, and not those of a gateway whose id starts alike. */
	@Test
	public void gatewayRenamedAtImportTakesOnlyItsOwnHueLightsAlong() throws Exception {
		AppHost.launch();
		EditorUi.write("device/Gateways.xml", "<Items><Gateway type=\"Hue\" id=\"hue\"><ip>127.0.0.1</ip><port>1</port></Gateway>"
				+ "<Gateway type=\"Hue\" id=\"hue2\"><ip>127.0.0.1</ip><port>1</port></Gateway></Items>");
		SetupDataManager.getInstance().resetInstance();
		new ch.cec.ircontrol.log.PageController("device/Gateways.xml").build(null, null);
		String button = "<TextButton><x>40</x><y>40</y><width>200</width><height>90</height><text>Light</text><size>22</size>"
				+ "<Action type=\"HueLight\"><device>HUE-%s-1</device><command>setstate</command><state>On</state></Action></TextButton>";
		EditorUi.write("Help.xml", "<Items><basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"
				+ String.format(button, "hue") + String.format(button, "hue2") + "</Items>");
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		downloads("").mkdirs();
		for (String item : new String[] { "Help", "hue", "hue2" }) {
			tick(transfer, item);
		}
		after(screen, "Filename", EditText.class).setText("lights");
		click(screen, "Process");

		loadArchive(screen, "lights.zip");
		renameAtImport(screen, "hue", "bridge");
		click(screen, "Process");
		String xml = EditorUi.read("Help.xml");
		assertTrue(xml, xml.contains("<device>HUE-bridge-1</device>") && xml.contains("<device>HUE-hue2-1</device>"));
	}

	/** A full backup restores what was removed after it. */
	@Test
	public void fullBackupIsRestored() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice();
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		downloads("").mkdirs();
		after(screen, "Full backup", CheckableButton.class).performClick();
		after(screen, "Filename", EditText.class).setText("backup");
		click(screen, "Process");
		File zip = downloads("backup.zip");
		ZipFile archive = new ZipFile(zip);
		assertNotNull(archive.getEntry("device/Tv.device.xml"));
		assertNotNull(archive.getEntry("Main.xml"));
		archive.close();
		removeTv();

		loadArchive(screen, "backup.zip");
		assertTrue(AppHost.texts(screen).contains("Full Backup"));
		click(screen, "Process");
		assertTvIsBack();
	}

	/**
	 * An installation package (ipac) as the maker ships it: a header of type DATAINSTALL with the
	 * wizard's steps (use an IR gateway the phone has, a TV device made from the package's template for
	 * it, a page), and the package's setup files.
	 */
	static File installationPackage() throws Exception {
		File file = downloads("tvpack.ipac");
		file.getParentFile().mkdirs();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file));
		entry(zip, "IRControl.content.xml", "<Items><Header><Type>DATAINSTALL</Type><Version>5.0</Version>"
				+ "<Description>TV remote</Description></Header><Data><Items>"
				+ "<Gateway type=\"IR\"><id>irgw</id><scan>ir</scan><title>IR Transmitter</title><text>The transmitter for the TV</text></Gateway>"
				+ "<Device type=\"IR\" skip=\"true\"><id>tvtemplate</id></Device>"
				+ "<Page skip=\"true\"><id>TvRemote.xml</id><device>tvtemplate</device></Page>"
				+ "</Items></Data></Items>");
		entry(zip, "device/Gateways.xml", "<Items><Gateway type=\"GCItach\" id=\"irgw\"><ip>127.0.0.1</ip><port>4998</port>"
				+ "<devicetype>iTachIP2IR</devicetype></Gateway></Items>");
		entry(zip, "device/Devices.xml", "<Items><Device type=\"GCItach\" id=\"tvtemplate\" gateway=\"irgw\"><module>1</module><port>1</port><commands>"
				+ "<command><id>POWER TOGGLE</id><gcirsequence>38000,1,1,343,171,21,64,21,1673</gcirsequence></command>"
				+ "</commands></Device></Items>");
		entry(zip, "Pages.xml", "<Items><Page><name>TV</name><file>TvRemote.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page></Items>");
		entry(zip, "TvRemote.xml", "<Items><basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"
				+ "<TextButton><x>40</x><y>40</y><width>200</width><height>90</height><text>Power</text><size>22</size>"
				+ "<Action type=\"IR\"><device>tvtemplate</device><command>POWER TOGGLE</command></Action></TextButton></Items>");
		zip.close();
		return file;
	}

	static void entry(java.util.zip.ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new java.util.zip.ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/** The import wizard installs a package: the device made for the phone's IR gateway, its page bound to it. */
	@Test
	public void installationPackageIsInstalledThroughTheWizard() throws Exception {
		AppHost.launch();
		EditorUi.tvDevice(); // the phone's iTach "itach"
		DataTransferActivity transfer = openTransfer();
		View screen = transfer.getWindow().getDecorView();
		installationPackage();

		loadArchive(screen, "tvpack.ipac");
		assertTrue(AppHost.texts(screen).contains("Data Installation"));
		click(screen, "Process");
		DialogView wizard = nextDialog();
		String shown = AppHost.texts(wizard);
		assertTrue(shown, shown.contains("IR Transmitter"));
		click(wizard, "Continue"); // the phone's only IR gateway is taken
		shown = AppHost.texts(wizard);
		assertTrue(shown, shown.contains("ipac License"));
		click(wizard, "Finish");

		SetupDataManager.getInstance().resetInstance();
		Device2 made = null;
		for (Device2 device : SetupDataManager.getInstance().getDevices()) {
			if (!"tv".equals(device.getId())) {
				made = device;
			}
		}
		assertNotNull(made);
		assertEquals("itach", made.getGatewayName());
		assertEquals(1, made.getCommands().length);
		ch.cec.ircontrol.setup.PageDefinition page = SetupDataManager.getInstance().findSetup("TvRemote.xml");
		assertNotNull(page);
		String xml = EditorUi.read("TvRemote.xml");
		assertTrue(xml, xml.contains("<device>" + made.getId() + "</device>"));
	}
}
