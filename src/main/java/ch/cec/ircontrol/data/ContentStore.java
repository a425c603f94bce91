/*
 * Holds the contents of an import archive while the user decides what to take over, and writes
 * backups and exports as zip files. importZip opens the archive and parses its XML entries with
 * the inherited PageController parser, using this class as Registry, so parsed pages, gateways,
 * devices, macros, macro tasks and picture categories land in the maps here. Each object is also
 * wrapped in a ListItem in items. The user's choices then move objects between the live and
 * disabled maps through activate and deactivate, and resolveName maps lookups onto renamed items.
 * applyConfiguration finally hands the live objects to SetupDataManager and copies the chosen
 * files out of the still open archive, so clear has to come after it.
 */
package ch.cec.ircontrol.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.dialogs.ImportArchive;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.TransferType;
import ch.cec.ircontrol.setup.controls.ControlRegistry;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Node;

/*
 * This class serves as a source for data loaded from an Import-Zip-File
 */
public class ContentStore extends PageController implements Registry {

	/*
	 * List of directories kept when the store is cleared
	 */
	public static final String[] PROTECTED_DIRS = new String[] { "cache",
			"instant-run", "int", "log" };

	/*
	 * List of supported import archive extensions
	 */
	public final static String[] ARCHIVE_EXTENSIONS = new String[] { ".zip",
			".ipac" };

	/*
	 * List of directories created in the storage before a backup is restored
	 */
	public static final String[] RESTORE_DIRS = new String[] { "device",
			"int/pic/channels", "pic/channels", "log" };

	/*
	 * List of directories not added to a backup
	 */
	private static String[] SKIPPED_DIRS = new String[] { "cache",
			"instant-run", "int" };

	/**
	 * Name of the header entry: written last into every backup and export, used by openArchive to
	 * recognise archives that carry a header, and never written to disk by extractZip.
	 */
	private static String CONTENT_FILE_NAME = "IRControl.content.xml";

	/**
	 * Single shared store, created lazily by getTrigger; extractZip also reaches deleteRecursively
	 * through it.
	 */
	private static ContentStore instance = null;

	/**
	 * File name of the page that exportZip writes out under the fixed name Main.xml; set through
	 * setTrigger.
	 */
	private String mainPage;
	/**
	 * Open import archive that openEntry and loadBitmap read from; it stays open after importZip
	 * so applyConfiguration can copy files out of it, and clear closes it.
	 */
	private ZipFile archive;
	/**
	 * Only written by setModified and read by isModified; nothing else in this class changes it.
	 */
	private boolean modified = false;

	// Objects defined in the loaded archive
	private HashMap<String, PageDefinition> pages = new HashMap<String, PageDefinition>();
	/**
	 * Keyed by device id as put by addDevice, while deactivate and activate look up by the item's
	 * default name, so a device only moves when both agree.
	 */
	private HashMap<String, Device2> devices = new HashMap<String, Device2>();
	/**
	 * Keyed by gateway id; addGateway stops the worker of a gateway it replaces under the same id.
	 */
	private HashMap<String, Gateway> gateways = new HashMap<String, Gateway>();
	/**
	 * Keyed by macro id, filled through onEvent.
	 */
	private HashMap<String, Macro> macros = new HashMap<String, Macro>();
	/**
	 * activate and deactivate do not move macro tasks; applyConfiguration picks them by the import
	 * mode of their MacroTask items instead.
	 */
	private ArrayList<ScheduledMacro> macroTasks = new ArrayList<ScheduledMacro>();
	/**
	 * Entry names of pictures and other files seen by importZip, stored with key and value both
	 * equal to the entry name.
	 */
	private HashMap<String, String> registeredFiles = new HashMap<String, String>();
	/**
	 * Picture categories keyed by their path, filled through addSetupPart.
	 */
	private HashMap<String, PageFileRef> pictureCategories = new HashMap<String, PageFileRef>();
	private ArrayList<AbstractWidget> controlTemplates = new ArrayList<AbstractWidget>();

	// Objects removed from the import, kept until they are activated again
	private HashMap<String, PageDefinition> disabledPages = new HashMap<String, PageDefinition>();
	/**
	 * Each disabled map holds the objects deactivate took out of its live counterpart, under the
	 * same key, so activate can put them back unchanged.
	 */
	private HashMap<String, Device2> disabledDevices = new HashMap<String, Device2>();
	private HashMap<String, Gateway> disabledGateways = new HashMap<String, Gateway>();
	private HashMap<String, Macro> disabledMacros = new HashMap<String, Macro>();
	private ArrayList<ScheduledMacro> disabledMacroTasks = new ArrayList<ScheduledMacro>();
	private HashMap<String, String> disabledFiles = new HashMap<String, String>();
	private HashMap<String, PageFileRef> disabledPictureCategories = new HashMap<String, PageFileRef>();

	/**
	 * Import list for the archive; importZip appends pages, gateways, devices, macros, macro
	 * tasks, picture categories, files and control templates in that order, each group sorted, and
	 * resolveName, hasFile, getSetupActions, loadBitmap and applyConfiguration read the user's
	 * import mode from it.
	 */
	private ArrayList<ListItem> items = new ArrayList<>();

	/**
	 * Private, so the only instance is the one getTrigger creates.
	 */
	private ContentStore() {
		super(null);
	}

	/**
	 * Returns the shared store, creating it on the first call; every later call returns the same
	 * object with whatever archive and items were loaded earlier.
	 */
	public static ContentStore getTrigger() {
		if (instance == null) {
			instance = new ContentStore();
		}
		return instance;
	}

	/**
	 * Builds the content descriptor of an archive.
	 */
	private String buildHeader(TransferType type, String description) {
		// Builds the header as plain text with \n\r line breaks; a null description is
		// concatenated as the text null, any other is HTML-encoded so characters such as < and &
		// cannot break the markup, and Version carries the running application version.
		String content = "<?xml version='1.0' encoding='UTF-8'?>\n\r";
		content += "<Items>\n\r";

		content += "\t<Header>\n\r";
		content += "\t\t<Type>" + type.name() + "</Type>\n\r";
		content += "\t\t<Description>"
				+ (description != null ? TextUtils.htmlEncode(description)
						: null) + "</Description>\n\r";
		content += "\t\t<Version>" + IRControlApplication.getVersion()
				+ "</Version>\n\r";
		content += "\t</Header>\n\r";

		content += "</Items>";
		return content;
	}

	/**
	 * Maps a name as written in the archive to its name after the user's choices by scanning items
	 * of the given ListItem class in order: the first RENAME item whose key equals the name gives
	 * its title, the first other item whose default name equals it gives the same name back, and
	 * an unmatched name is returned unchanged. Example: a DeviceItem in RENAME mode with key TV
	 * and title TV2 turns TV into TV2, so findDevice looks up TV2. A null name yields the empty
	 * string.
	 */
	private String resolveName(@SuppressWarnings("rawtypes") Class type,
			String importName) {
		// catch null value
		if (importName == null) {
			return "";
		}

		// Search for pre-resolved items and resolve
		for (ListItem item : items) {
			if (type.isInstance(item)) {
				if (ListItem.ImportMode.RENAME.equals(item.getImportMode())
						&& importName.equals(item.getKey())) {
					// Renamed item matches the original key
					return ((ListItem) item).getTitle();
				} else if (ListItem.ImportMode.RENAME.equals(item
						.getImportMode())) {
					// Do not alter Items in the list until item is matched
					if (importName.equals(item.getKey())) {
						// Name via rename is interfered with an other item.
						// Return void name
						return "";
					}

				} else {
					// Match any item with the original name
					if (importName.equals(item.getDefaultName())) {
						return item.getDefaultName();
					}
				}
			}
		}
		// return original if no item is resolved
		return importName;
	}

	/**
	 * 
	 * 
	 * Copies the content of a directory to an open zipfile.
	 * 
	 * 
	 * 
	 * @param zip
	 *            Destination zip
	 * 
	 * @param fPrefix
	 *            Cut of path to zip
	 * 
	 * @param f
	 *            Directory
	 */

	private void addDirectoryToZip(ZipOutputStream zip, String fPrefix, File f) {

		// Subdirectories named in SKIPPED_DIRS are left out at every depth, not only at the top;
		// every other directory is walked recursively and each file becomes an entry named by its
		// path with the fPrefix characters cut off, so prefix /files/ and file /files/pic/a.png
		// give pic/a.png.
		File[] files = f.listFiles();

		for (int i = 0; i < files.length; i++) {

			if (files[i].isDirectory()) {
				boolean isSkipped = false;
				for (String skippedDir : SKIPPED_DIRS) {
					if (skippedDir.equals(files[i].getName())) {
						isSkipped = true;
						break;
					}
				}
				if (isSkipped) {
					continue;
				}
				addDirectoryToZip(zip, fPrefix, files[i]);
			}

			else {
				try {
					// Errors for one file are logged and the loop goes on with the remaining
					// files.
					String entry = files[i].getPath().substring(
							fPrefix.length());
					addFileToZip(zip, files[i].getPath(), entry);
				} catch (Exception e) {
					Log.logErrorWithCause("Error while creating Backup Zip",
							LogCategory.CORE, e);
				}
			}
		}

	}

	@Override
	public <T extends Device2> T findDeviceOfType(String name, Class<T> type) {
		// Looks the name up through findDevice, so renames apply, and returns the device only if
		// it is an instance of the requested class; otherwise, including when nothing is found,
		// the result is null.
		Device2 device = findDevice(name);
		if (type.isInstance(device)) {
			return (T) device;

		}
		return null;
	}

	@Override
	protected AbstractWidget createWidget(AbstractWidget parent,
			RelativeLayout parentLayout, Node node) {
		String nodeName = node.getNodeName();
		// An Include node pulls in another XML entry of the same archive: a throwaway
		// PageController parses it with this store as its Registry, so whatever it builds is
		// registered here rather than returned as a widget. Any other node gets the normal
		// PageController handling.
		if (nodeName.equals("Include")) {
			String nodeFileName = XmlUtils.getAttribute(node, "file");
			PageController delegate = new PageController(null) {

				@Override
				protected Registry getRegistry() {
					return ContentStore.this;
				}

			};
			if (openEntry(nodeFileName) != null) {
				delegate.parseStream(openEntry(nodeFileName));
				// Basebuilder does not need to know the displayscaler
				delegate.build((DisplayScaler) null, (RelativeLayout) null);
			} else {
				// A missing include is logged and skipped; the rest of the parse carries on.
				Log.logError("File " + nodeFileName + " not found in Zip-File "
						+ archive.getName(), LogCategory.CORE);
			}
		} else {
			return super.createWidget(parent, parentLayout, node);
		}

		// The enhanced page is not a Widget it will be returned via the
		// registration to the content store.
		return null;
	}

	public void addItem(ListItem item) {
		items.add(item);

	}

	@Override
	public void addDevice(Device2 device) {
		devices.put(device.getId(), device);

	}

	@Override
	public void addSection(IrProtocol protocol) {
		// Don't store sections here

	}

	@Override
	public void addGateway(Gateway gateway) {
		// stop an already added gateway with the same id before it is
		// replaced
		Gateway oldGw = gateways.get(gateway.getGatewayId());
		if (oldGw != null) {
			oldGw.stopWorker();
		}
		gateways.put(gateway.getGatewayId(), gateway);
	}

	@Override
	public void onEvent(Macro macro) {
		// Registers a parsed macro under its id, replacing any earlier macro with the same id.
		macros.put(macro.getMacroId(), macro);

	}

	@Override
	public void addMacroStep(ScheduledMacro scheduledMacro) {
		// Tasks are kept in a list, so duplicates stay in parse order.
		macroTasks.add(scheduledMacro);

	}

	@Override
	public void addSetup(PageDefinition pageDefinition) {
		// Pages are keyed by file name, so a later page with the same file name replaces the
		// earlier one.
		pages.put(pageDefinition.getFileName(), pageDefinition);

	}

	@Override
	public void addSetupPart(PageFileRef ref) {
		pictureCategories.put(ref.getPath(), ref);

	}

	/**
	 * 
	 * deletes a directory recursively deleting all content in subdirectories
	 * 
	 * @param directory
	 *            the directory to delete
	 */

	public void deleteRecursively(File directory) {
		// listFiles gives null for a plain file or an unreadable directory; this is treated as
		// empty, so the final delete still runs and removes a plain file as well.
		File[] children = directory.listFiles();
		if (children == null) {
			children = new File[0];
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteRecursively(child);
			} else {
				// Failed deletes are silent; only successes are logged.
				if (child.delete()) {
					Log.logDebug("File " + child.getPath() + " deleted",
							LogCategory.CORE);
				}
			}
		}

		// The directory itself is removed last, which only succeeds once it is empty.
		if (directory.delete()) {
			Log.logDebug("Directory " + directory.getPath() + " deleted",
					LogCategory.CORE);
		}
	}

	public void importBackup(File target, File importFile) throws IOException {

		// Ensures the RESTORE_DIRS folders exist under the app files directory even when the
		// backup has no entries for them.
		String destPath = IRControlApplication.getFilesDirPath();
		for (String dirPart : RESTORE_DIRS) {
			File f = new File(destPath, dirPart);
			f.mkdirs();
		}

		// ======= extract the backup ======= //
		InputStream in = new FileInputStream(target);

		// Extracts the zip read from target into the directory importFile, leaving out log/
		// entries and the header entry; extractZip closes the stream.
		extractZip(in, importFile, false);

	}

	public void createBackupZip(File zipFile, String basePath, String description) {
		try {
			// Writes every file under basePath except the skipped folders, then the BACKUP header
			// as the last entry; with basePath /files/ the file /files/pic/a.png is stored as
			// pic/a.png. An IOException is logged, not thrown.
			FileOutputStream baos = new FileOutputStream(zipFile);

			ZipOutputStream zipStream = new ZipOutputStream(baos);

			addDirectoryToZip(zipStream, basePath, new File(basePath));

			writeStringEntry(zipStream, buildHeader(TransferType.BACKUP,
					description), CONTENT_FILE_NAME);

			zipStream.close();

		} catch (IOException e) {
			Log.logErrorWithCause("Error creating zip file: ",
					LogCategory.CORE, e);
		}
	}

	/**
	 * Creates a zip from all selected items
	 * 
	 * @param zipFile
	 *            the zip to create
	 * @param items
	 *            the selected items
	 * @param description
	 *            description written to the header
	 */
	public void exportZip(File zipFile, ListItem[] items, String description) {
		// Walks the selected items once: files go into the zip right away, while descriptor
		// objects are collected and written afterwards as one XML entry per kind, only for kinds
		// with at least one item, followed by the EXPORT header.
		try {

			FileOutputStream baos = new FileOutputStream(zipFile);

			ZipOutputStream zipStream = new ZipOutputStream(baos);

			// Lists for text file content
			ArrayList<PageDefinition> exportPages = new ArrayList<PageDefinition>();
			ArrayList<Device2> exportDevices = new ArrayList<Device2>();
			ArrayList<Gateway> exportGateways = new ArrayList<Gateway>();
			ArrayList<Macro> exportMacros = new ArrayList<Macro>();
			ArrayList<ScheduledMacro> exportTasks = new ArrayList<ScheduledMacro>();
			ArrayList<PageFileRef> exportSetupParts = new ArrayList<PageFileRef>();
			ArrayList<AbstractWidget> exportWidgets = new ArrayList<AbstractWidget>();

			for (ListItem item : items) {
				if (item instanceof PageTask) {
					// Export Page:
					PageDefinition page = ((PageTask) item).getPage();
					// The main page is exported under the fixed name Main.xml through a new
					// PageDefinition that copies only name, type and base page height and width,
					// so the page list entry and the file entry agree on the new name.
					String targetFileName = page.getFileName();

					if (page.getFileName().equals(mainPage)) {
						// export a copy named as main page
						PageDefinition mainCopy = new PageDefinition();
						mainCopy.setFileName("Main.xml");
						mainCopy.setName(page.getName());
						mainCopy.setType(page.getType());
						mainCopy.setBasePageHeight(page.getBasePageHeight());
						mainCopy.setBasePageWidth(page.getBasePageWidth());
						exportPages.add(mainCopy);
						targetFileName = "Main.xml";
					} else {
						exportPages.add(page);
					}

					// export the original page.
					addFileToZip(zipStream, IRControlApplication
							.resolveFilePath(page.getFileName()),
							targetFileName);

					// Export subpages:
					int index = 1;
					// Subpages are numbered from 1: the first three map to SUBPAGE1 to SUBPAGE3
					// and any further one gets a null type. For the main page their entry names
					// are derived from Main.xml through tabFileName; for other pages the stored
					// reference is kept as the entry name.
					for (String ref : ((PageTask) item).getPageNames()) {
						PageType ptype = null;
						if (index == 1) {
							ptype = PageType.SUBPAGE1;
						} else if (index == 2) {
							ptype = PageType.SUBPAGE2;
						} else if (index == 3) {
							ptype = PageType.SUBPAGE3;
						}

						String subPageFileName;
						if (page.getFileName().equals(mainPage)) {
							subPageFileName = page.tabFileName(targetFileName,
									ptype);
						} else {
							subPageFileName = ref;
						}

						addFileToZip(zipStream, IRControlApplication
								.resolveFilePath(ref), subPageFileName);
						index++;
					}

				} else if (item instanceof DeviceItem) {
					// Export device
					Device2 device = ((DeviceItem) item).getDevice();
					exportDevices.add(device);

					// Device files keep their setup file name both as source and as entry name.
					String filename = SetupDataManager.getInstance()
							.getDeviceFileName(device);
					addFileToZip(zipStream, IRControlApplication
							.resolveFilePath(filename), filename);
				} else if (item instanceof GatewayEntry) {
					// Export Gateway
					Gateway gw = ((GatewayEntry) item).getGateway();
					// Gateways, macros, macro tasks, setup parts and widget templates contribute
					// no files; they only appear in the XML entries written below.
					exportGateways.add(gw);
				} else if (item instanceof MacroEntry) {
					// Export Macro
					Macro macro = ((MacroEntry) item).getMacro();
					exportMacros.add(macro);
				} else if (item instanceof MacroTask) {
					// Export MacroStep
					ScheduledMacro task = ((MacroTask) item).getMacro();
					exportTasks.add(task);
				} else if (item instanceof SetupItemTask) {
					// Export SetupItem
					PageFileRef category = ((SetupItemTask) item).getSetting();
					if (category != null) {
						exportSetupParts.add(category);
					}
				} else if (item instanceof FileItem) {
					// Export Picture
					FileItem picItem = (FileItem) item;
					// The entry name is the folder path and file name joined by a slash, the same
					// relative name used to resolve the source file.
					String fileName = picItem.getFolderPath() + "/"
							+ picItem.getName();
					String source = IRControlApplication
							.resolveFilePath(fileName);
					addFileToZip(zipStream, source, fileName);

				} else if (item instanceof WidgetItem) {
					// Export Widget templates
					AbstractWidget widget = ((WidgetItem) item).getWidget();
					exportWidgets.add(widget);

				}
			}

			// These entry names are the ones importZip looks for, so they have to stay in step
			// with it.
			if (exportPages.size() > 0) {
				// Add an XML-File with all exported Pages as an entry
				String pagesXml = SetupDataManager.getInstance().pagesToXml(
						exportPages.toArray(new PageDefinition[exportPages
								.size()]));
				writeStringEntry(zipStream, pagesXml, "Pages.xml");

			}
			if (exportDevices.size() > 0) {
				// Add an XML-File with all exported devices to the storage
				String devicesXml = SetupDataManager.getInstance()
						.devicesToXml(
								exportDevices.toArray(new Device2[exportDevices
										.size()]));
				writeStringEntry(zipStream, devicesXml, "device/Devices.xml");
			}
			if (exportGateways.size() > 0) {
				// Add an XML-File with all exported Gateways to the storage
				String gatewaysXml = SetupDataManager
						.getInstance()
						.gatewaysToXml(
								exportGateways.toArray(new Gateway[exportGateways
										.size()]));
				writeStringEntry(zipStream, gatewaysXml, "device/Gateways.xml");
			}
			if (exportMacros.size() > 0) {
				// Add an XML-File with an all exported Macros to the storage
				String macrosXml = SetupDataManager
						.getInstance()
						.macrosToXml(
								exportMacros.toArray(new Macro[exportMacros
										.size()]));
				writeStringEntry(zipStream, macrosXml, "Macros.xml");
			}
			if (exportTasks.size() > 0) {
				// Add an XML-File with an all exported MacroTasks to the storage
				String tasksXml = SetupDataManager
						.getInstance()
						.macroTasksToXml(
								exportTasks.toArray(new ScheduledMacro[exportTasks
										.size()]));
				writeStringEntry(zipStream, tasksXml, "MacroTasks.xml");
			}
			if (exportSetupParts.size() > 0) {
				// add an XML File wit all exported categories to the storage
				String setupPartXml = SetupDataManager
						.getInstance()
						.pictureCategoriesToXml(
								exportSetupParts
										.toArray(new PageFileRef[exportSetupParts
												.size()]));
				writeStringEntry(zipStream, setupPartXml, "PictureCategory.xml");
			}
			if (exportWidgets.size() > 0) {
				// Add all items to ControlTemplates.xml
				String controlTemplatesXML = SetupDataManager
						.getInstance()
						.widgetsToXml(
								exportWidgets
										.toArray(new AbstractWidget[exportWidgets
												.size()]));
				writeStringEntry(zipStream, controlTemplatesXML,
						"device/ControlTemplates.xml");
			}

			// The header is written last; openArchive only checks that it exists, not where it
			// sits.
			writeStringEntry(zipStream, buildHeader(TransferType.EXPORT,
					description), CONTENT_FILE_NAME);

			zipStream.close();

		} catch (IOException e) {
			Log.logErrorWithCause("Error creating zip file: ",
					LogCategory.CORE, e);
		}

	}

	/**
	 * Extracts an inputStream to target directory. Log files are never
	 * extracted.
	 * 
	 * @param inputStream
	 *            the zip content
	 * @param target
	 *            destination directory
	 * @param buildAppStorage
	 *            Extracts only the internal folder "int/" if true
	 * @throws IOException
	 */
	public void extractZip(InputStream inputStream, File target,
			boolean buildAppStorage) throws IOException {
		int bytesRead;

		// create byte buffer
		byte[] data = new byte[8192];

		// Closing zis in the finally block also closes the caller's stream; entries are copied
		// with an 8 KiB buffer.
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				inputStream));
		try {
			// The canonical form resolves .. and symbolic links, so the containment test below
			// compares real locations.
			String targetRoot = target.getCanonicalPath();

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File entrypath = new File(target, entry.getName());
				// An entry such as ../outside.txt resolves above the root and is logged and
				// skipped instead of written.
				if (!isInsideDirectory(targetRoot, entrypath)) {
					Log.logError("Zip entry " + entry.getName()
							+ " is outside of the target directory",
							LogCategory.CORE);
					continue;
				}
				// With buildAppStorage only int/ entries are written; otherwise everything except
				// log/ entries, so existing log files survive a restore.
				if (buildAppStorage) {
					if (!entry.getName().startsWith("int/")) {
						// Skip all but internal files
						continue;
					}
				} else {
					// Do not overwrite logfiles
					if (entry.getName().startsWith("log/")) {
						continue;
					}
				}
				// Directory entries create themselves and file entries create their parent, so
				// archives without separate directory entries still extract.
				File dir = entry.isDirectory() ? entrypath : entrypath
						.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException(
							"Failed to ensure directory: "
									+ dir.getAbsolutePath());
				if (entry.isDirectory()) {
					// The int/ directory entry wipes the existing internal folder; file entries
					// under int/ that follow it recreate their parents above, while any that came
					// before it are deleted with it.
					if (entry.getName().equals("int/")) {
						instance.deleteRecursively(new File(
								target,
								entry.getName()));
					}
					continue;
				}
				if (CONTENT_FILE_NAME.equals(entry.getName())) {
					// we don't copy the contentFile from archive to
					// filesystem, it does not remain as valid file.
					continue;
				}
				Log.logDebug("Restore file " + entrypath.getPath(),
						LogCategory.CORE);
				FileOutputStream fos = new FileOutputStream(entrypath);
				try {
					while ((bytesRead = zis.read(data)) != -1)
						fos.write(data, 0, bytesRead);
				} finally {
					fos.close();
				}
				// getTime returns -1 when the entry carries no time, and the extracted file then
				// keeps the current time.
				long time = entry.getTime();

				if (time > 0)
					entrypath.setLastModified(time);

			}
		} finally {
			zis.close();
		}

	}

	/**
	 * True when the canonical path equals the root or lies beneath it; the separator is appended
	 * before the prefix test so a sibling such as /data/files2 does not pass for root /data/files.
	 */
	private static boolean isInsideDirectory(String rootPath, File file)
			throws IOException {
		String path = file.getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;
		return path.equals(rootPath) || path.startsWith(prefix);
	}

	/**
	 * Sets the file name that exportZip treats as the main page.
	 */
	public void setTrigger(String mainPage) {
		this.mainPage = mainPage;

	}

	/**
	 * Copies in 1 KiB chunks; a missing target directory is logged and the copy skipped rather
	 * than the directory created, and any I/O error is logged, not thrown.
	 */
	public void copyFile(String source, String destination) {
		try {
			File f = new File(destination);
			if (!f.getParentFile().exists()) {
				Log.logError("FileCopy: Path of target file does not existis ("
						+ destination + ")", LogCategory.CORE);
				return;
			}
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(destination);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while copying file ",
					LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * @param archive
	 *            the archive to set
	 */
	public void setArchive(ZipFile archive) {
		this.archive = archive;
	}

	/**
	 * 
	 * Add a file to a zip
	 * 
	 * 
	 * 
	 * @param zip
	 *            the zip
	 * 
	 * @param source
	 *            the source file
	 * 
	 * @param destination
	 *            the zip entry (relative path with filename)
	 */

	public void addFileToZip(ZipOutputStream zip, String source,
			String destination) {

		// Copies the source into a new entry named destination in 1 KiB chunks; any error, such as
		// a missing source or a second entry with the same name (putNextEntry throws then), is
		// logged and the caller carries on with its next entry.
		try {

			byte[] data = new byte[1024];

			FileInputStream fi = new FileInputStream(source);

			ZipEntry entry = new ZipEntry(destination);

			zip.putNextEntry(entry);

			int count;

			while ((count = fi.read(data)) > 0) {

				zip.write(data, 0, count);

			}

			zip.closeEntry();

			fi.close();

		}

		catch (Exception e) {

			Log.logErrorWithCause("Error while creating Backup Zip",
					LogCategory.CORE, e);

		}

	}

	public void setModified(boolean modified) {
		this.modified = modified;

	}

	@Override
	public Gateway[] getGatewaysByDevice(
			Class<? extends Device2> deviceClass) {
		// Looks up which gateway class serves the device class in
		// SetupDataManager.gatewayDeviceMap and returns every live gateway that is an instance of
		// it, in map iteration order.
		Class<? extends Gateway> gwClass = SetupDataManager.gatewayDeviceMap
				.get(deviceClass);
		ArrayList<Gateway> result = new ArrayList<Gateway>();
		for (Gateway candidate : gateways.values()) {
			if (gwClass.isInstance(candidate)) {
				result.add(candidate);
			}

		}

		return result.toArray(new Gateway[result.size()]);
	}

	/**
	 * Classifies an archive without importing it: with the header entry, ImportArchive reads its
	 * data from the zip; without it, an archive that holds Main.xml counts as BACKUP and any other
	 * as UNKNOWN, both with version 0.00.
	 */
	public ImportArchive openArchive(String fName) throws IOException {

		// Set the Input-Stream to the given Zip-File
		ZipFile zipFile = new ZipFile(fName);

		// Archives with an IRControl.content.xml carry their own header
		if (zipFile.getEntry(CONTENT_FILE_NAME) != null) {
			ImportArchive newArchive = new ImportArchive(zipFile);
			newArchive.getTrigger();
			return newArchive;
		} else {
			// Check if working with full Zip Backup File
			TransferType type = TransferType.UNKNOWN;
			if (zipFile.getEntry("Main.xml") != null) {
				// Full Backup File ?
				type = TransferType.BACKUP;
			}

			return new ImportArchive(type, "0.00");
		}
	}

	@Override
	public <T extends Gateway> T findGatewayOfType(String name, Class<T> type) {
		// Same pattern as findDeviceOfType: null unless the resolved gateway exists and has the
		// requested type.
		T result = null;
		Gateway gateway = findGateway(name);
		if (type.isInstance(gateway)) {
			result = (T) gateway;
		}
		return result;
	}

	/**
	 * Resets the store for the next archive: detaches every item, closes the archive and empties
	 * all live and disabled maps and the item list. Anything that still needs openEntry, such as
	 * applyConfiguration, has to run before this.
	 */
	public void clear() {
		// dispose items
		for (ListItem dispItem : items) {
			dispItem.detach();
		}

		try {
			if (archive != null) {
				archive.close();
			}
		} catch (IOException e) {
			// Ignore this becouse we don't need it, close() same as null
		}
		archive = null;

		pages.clear();
		devices.clear();
		gateways.clear();
		macros.clear();
		macroTasks.clear();
		registeredFiles.clear();
		pictureCategories.clear();

		disabledPages.clear();
		disabledDevices.clear();
		disabledGateways.clear();
		disabledMacros.clear();
		disabledMacroTasks.clear();
		disabledFiles.clear();
		disabledPictureCategories.clear();

		items.clear();
	}

	/**
	 * Moves the object behind an item from its live map to the matching disabled map, keyed by the
	 * item's default name; items of other classes, or names that are not live keys, change
	 * nothing, so a second call for the same item does nothing.
	 */
	public void deactivate(ListItem item) {
		if (item instanceof PageTask) {
			String key = item.getDefaultName();
			PageDefinition pageDef = pages.get(key);
			if (pageDef != null) {
				pages.remove(key);
				disabledPages.put(key, pageDef);
			}
		}

		// Disable a device
		if (item instanceof DeviceItem) {
			String key = item.getDefaultName();
			Device2 device = devices.get(key);
			if (device != null) {
				devices.remove(key);
				disabledDevices.put(key, device);
			}
		}

		// Disable a gateway
		if (item instanceof GatewayEntry) {
			String key = item.getDefaultName();
			Gateway gateway = gateways.get(key);
			if (gateway != null) {
				gateways.remove(key);
				disabledGateways.put(key, gateway);
			}
		}

		// Disable a Macro
		if (item instanceof MacroEntry) {
			String key = item.getDefaultName();
			Macro macro = macros.get(key);
			if (macro != null) {
				macros.remove(key);
				disabledMacros.put(key, macro);
			}
		}

		// Disable a file
		if (item instanceof FileItem) {
			String key = item.getDefaultName();
			String file = registeredFiles.get(key);
			if (file != null) {
				registeredFiles.remove(key);
				disabledFiles.put(key, file);
			}
		}

		if (item instanceof SetupItemTask) {
			String key = item.getDefaultName();
			PageFileRef fileRef = pictureCategories.get(key);
			if (fileRef != null) {
				pictureCategories.remove(key);
				disabledPictureCategories.put(key, fileRef);
			}
		}
	}

	/*
	 * Import a backup or export from one zip file
	 * 
	 * 
	 * 
	 * @param importFile an zip generated by the backup or export commands
	 */

	public void importZip(File importFile) {

		// Each descriptor entry is parsed and built into the maps through the Registry callbacks.
		// The items for that kind are then created already marked and resolved, sorted and
		// appended. Each getter returns everything registered so far, not only what the current
		// entry added.
		try {

			// Set the Input-Stream to the given Zip-File
			ZipFile zipFile = new ZipFile(importFile);
			// The archive stays open after import; openEntry, loadBitmap and applyConfiguration
			// read from it until clear closes it.
			setArchive(zipFile);

			ZipEntry zipEntry = zipFile.getEntry("Pages.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				parseStream(inputStream);
				// build runs without a layout here; only the registration of the parsed objects
				// matters.
				build(new DisplayScaler(0, 0, 0), null);

				// add pageTasks to collection
				ArrayList<PageTask> tasks = new ArrayList<PageTask>();
				for (PageDefinition page : getPageArray()) {
					PageTask task = new PageTask(null, page);
					task.setMarked();
					task.setResolved();
					task.getWidgets(); // resolve items
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			zipEntry = zipFile.getEntry("device/Gateways.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add gateways to import Items
				ArrayList<GatewayEntry> tasks = new ArrayList<GatewayEntry>();
				for (Gateway gw : getGateways2()) {
					GatewayEntry task = new GatewayEntry(null, gw);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			zipEntry = zipFile.getEntry("device/Devices.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);

				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add devices to import Items
				ArrayList<DeviceItem> tasks = new ArrayList<DeviceItem>();
				for (Device2 dv : getDevices()) {
					DeviceItem task = new DeviceItem(null, dv);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			zipEntry = zipFile.getEntry("Macros.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);

				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add macros to import Items
				ArrayList<MacroEntry> tasks = new ArrayList<MacroEntry>();
				for (Macro macro : getMacros()) {
					MacroEntry task = new MacroEntry(null, macro);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			zipEntry = zipFile.getEntry("MacroTasks.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);

				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add MacroTasks to import Items
				ArrayList<MacroTask> tasks = new ArrayList<MacroTask>();
				for (ScheduledMacro macroTask : getMacroTasks()) {
					MacroTask task = new MacroTask(null, macroTask);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			zipEntry = zipFile.getEntry("PictureCategory.xml");
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);

				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add PictureCategories to import Items
				ArrayList<SetupItemTask> tasks = new ArrayList<SetupItemTask>();
				for (PageFileRef category : getSetupParts()) {
					SetupItemTask task = new SetupItemTask(null, category);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

			// Pictures and other files.
			Enumeration<? extends ZipEntry> enumEntries = zipFile.entries();
			// Files are recognised only by the prefix of the entry name, int/pic/, pic/ or
			// /storage; each becomes a FileItem and is registered under its entry name.
			while (enumEntries.hasMoreElements()) {
				ZipEntry entry = enumEntries.nextElement();
				if (entry.getName().startsWith("int/pic/")
						|| entry.getName().startsWith("pic/")
						|| entry.getName().startsWith("/storage")) {
					FileItem task = new FileItem(null, entry.getName());
					task.setMarked();
					task.setResolved();
					items.add(task);

					registerFile(entry.getName());
				}
			}
			
			//ControlTemplates:
			zipEntry = zipFile.getEntry("device/ControlTemplates.xml");
			// Templates are read last, after the file items, so their group ends the item list.
			if (zipEntry != null) {
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				parseStream(inputStream);
				build(new DisplayScaler(0, 0, 0), null);

				// add Template to import Items
				ArrayList<WidgetItem> tasks = new ArrayList<WidgetItem>();
				for (AbstractWidget widget : getWidgets()) {
					WidgetItem task = new WidgetItem(null, widget);
					task.setMarked();
					task.setResolved(); // has no resolveable components
					tasks.add(task);
				}
				Collections.sort(tasks);
				items.addAll(tasks);
			}

		} catch (Exception e) {
			// Any failure stops the import where it happened; items and maps filled up to that
			// point stay in place.
			Log.logErrorWithCause("Error while load Import Zip",
					LogCategory.CORE, e);
		}
	}

	/*
	 * Write a string in an open zip
	 * 
	 * 
	 * 
	 * @param zip the zip
	 * 
	 * @param c text content
	 * 
	 * @param fPath zip entry
	 */

	public void writeStringEntry(ZipOutputStream zip, String c, String fPath) {

		// String.getBytes uses the platform default charset, UTF-8 on Android, which matches the
		// encoding the header declares; errors such as a duplicate entry name are logged, not
		// thrown.
		try {

			BufferedReader in = new BufferedReader(new StringReader(c));

			ZipEntry entry = new ZipEntry(fPath);

			zip.putNextEntry(entry);

			byte[] bytes = c.getBytes();

			zip.write(bytes, 0, bytes.length);

			zip.closeEntry();

		}

		catch (Exception e) {

			Log.logErrorWithCause("Error while creating Backup Zip",
					LogCategory.CORE, e);

		}

	}

	@Override
	public PictureFile[] getSetupActions(PageFileRef category) {
		// Lists as PictureFile every file item not set to IGNORE whose setup entry equals the
		// category, in item order.
		ArrayList<PictureFile> result = new ArrayList<PictureFile>();
		for (ListItem item : items) {
			if (item instanceof FileItem
					&& !ListItem.ImportMode.IGNORE.equals(item.getImportMode())) {
				FileItem picItem = (FileItem) item;
				if (category.equals(picItem.getSetupEntry())) {
					result.add(new PictureFile(item.getName(),picItem.getFolderPath(), picItem.getFullPath()));
				}
				
			}
		}
		return result.toArray(new PictureFile[result.size()]);
	}

	@Override
	public Device2 findDevice(String name) {
		// Names from the archive pass through resolveName first, so references to a renamed device
		// reach it under its new name.
		return devices.get(resolveName(DeviceItem.class, name));
	}

	@Override
	protected Registry getRegistry() {
		// Makes the inherited parser register everything it reads into this store.
		return this;
	}

	/**
	 * Reverse of deactivate: moves the object from the disabled map back into the live map under
	 * the item's default name; if nothing was disabled under that name, nothing changes.
	 */
	public void activate(ListItem item) {
		if (item instanceof PageTask) {
			String key = item.getDefaultName();
			PageDefinition pageDef = disabledPages.get(key);
			if (pageDef != null) {
				disabledPages.remove(key);
				pages.put(key, pageDef);
			}
		}

		// Register a device
		if (item instanceof DeviceItem) {
			String key = item.getDefaultName();
			Device2 device = disabledDevices.get(key);
			if (device != null) {
				disabledDevices.remove(key);
				devices.put(key, device);
			}
		}

		// Register a gateway
		if (item instanceof GatewayEntry) {
			String key = item.getDefaultName();
			Gateway gateway = disabledGateways.get(key);
			if (gateway != null) {
				disabledGateways.remove(key);
				gateways.put(key, gateway);
			}
		}

		// Register a Macro
		if (item instanceof MacroEntry) {
			String key = item.getDefaultName();
			Macro macro = disabledMacros.get(key);
			if (macro != null) {
				disabledMacros.remove(key);
				macros.put(key, macro);
			}
		}

		// Register a file
		if (item instanceof FileItem) {
			String key = item.getDefaultName();
			String file = disabledFiles.get(key);
			if (file != null) {
				disabledFiles.remove(key);
				registeredFiles.put(key, file);
			}
		}

		if (item instanceof SetupItemTask) {
			String key = item.getDefaultName();
			PageFileRef category = disabledPictureCategories.get(key);
			if (category != null) {
				disabledPictureCategories.remove(key);
				pictureCategories.put(key, category);
			}
		}
	}

	@Override
	public Gateway findGateway(String name) {
		return gateways.get(resolveName(GatewayEntry.class, name));
	}

	/**
	 * Cleans the application storage dir without the protected directories
	 */
	public void clearStoreExceptSystem() {

		// Only top-level directories are checked against PROTECTED_DIRS; top-level files are
		// deleted as well, and a nested folder with a protected name is not spared.
		String destPath = IRControlApplication.getFilesDirPath();
		File rootDir = new File(destPath);
		for (File child : rootDir.listFiles()) {
			if (child.isDirectory()) {
				boolean isProtected = false;
				for (String protectedDir : PROTECTED_DIRS) {
					if (child.getName().equals(protectedDir)) {
						isProtected = true;
						Log.logDebug(
								"Directory " + child.getPath()
										+ " skipped while clear Store",
								LogCategory.CORE);
						break;
					}
				}
				if (!isProtected) {
					deleteRecursively(child);
				}
			} else {
				if (child.delete()) {
					Log.logDebug("File " + child.getPath() + " deleted",
							LogCategory.CORE);
				}
			}
		}

	}

	@Override
	public Macro findMacro(String name) {
		// Resolved through MacroEntry items, so a renamed macro is found under its new name.
		return macros.get(resolveName(MacroEntry.class, name));
	}

	/**
	 * Deletes all files from the application internal storage
	 */
	public void clearStore() {

		// Unlike clearStoreExceptSystem, this removes every top-level file and folder, including
		// cache, int and log.
		String destPath = IRControlApplication.getFilesDirPath();
		File rootDir = new File(destPath);
		for (File child : rootDir.listFiles()) {
			if (child.isDirectory()) {
				deleteRecursively(child);
			} else {
				if (child.delete()) {
					Log.logDebug("File " + child.getPath() + " deleted",
							LogCategory.CORE);
				}
			}
		}

	}

	@Override
	public PageDefinition findSetup(String name) {
		// Pages are keyed by file name, so the resolved name has to be a page file name to match.
		return pages.get(resolveName(PageTask.class, name));
	}

	/**
	 * Deletes the int dir from the application file storage and extracts it from
	 * embedded zip.
	 */
	public void updateInternalStorage() {
		// Replaces int/ with the copy shipped as the raw resource baseconfiguration: the old
		// folder is deleted, the RESTORE_DIRS folders are ensured, then only int/ entries are
		// extracted. An IOException during extraction ends the update without the success log.
		Log.logInfo("Update Application internal storage",
				LogCategory.APPLICATION);
		String destPath = IRControlApplication.getFilesDirPath();
		deleteRecursively(new File(destPath + "int/"));

		for (String dirPart : ContentStore.RESTORE_DIRS) {
			File f = new File(destPath, dirPart);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		InputStream in = IRControlApplication.getInstance().getResources()
				.openRawResource(R.raw.baseconfiguration);
		try {
			extractZip(in, IRControlApplication.getInstance().getFilesDir(),
					true);
			Log.logInfo("Baseconfiguration updated", LogCategory.APPLICATION);
		} catch (IOException e) {
		}
	}

	/**
	 * Hands the live objects to SetupDataManager, replacing records of the same name by removing
	 * before adding, and raises one update flag per kind; the flags are processed once, after
	 * picture categories and before any file is copied. Pages are committed, gateways paused after
	 * adding and devices saved. Disabled objects are not in the live maps and so are not applied.
	 */
	public void applyConfiguration() {
		SetupDataManager manager = SetupDataManager.getInstance();

		// Apply pages
		for (PageDefinition pageDef : pages.values()) {
			// override records by name
			manager.removePage(pageDef);
			manager.addSetup(pageDef);
			pageDef.commit();

			// mark setup for update
			manager.addFlags(4);
		}

		// override records by name
		for (Gateway gateway : gateways.values()) {
			// Freshly bind gateways
			manager.removeGateway(gateway);
			manager.addGateway(gateway);
			gateway.pause();

			// mark gateway for update
			manager.addFlags(1);
		}

		// Apply devices
		for (Device2 device : devices.values()) {
			// override records by name

			manager.removeDevice(device);
			manager.addDevice(device);
			device.save();

			// mark device for update
			manager.addFlags(2);
		}

		// Apply macros
		for (Macro macro : macros.values()) {
			// override records by name
			manager.removeMacro(macro);
			manager.onEvent(macro);

			// mark macro for update
			manager.addFlags(8);
		}

		// Apply MacroTasks
		for (ListItem item : items) {
			// Macro tasks are not replaced by name; only items left in IMPORT mode are added.
			if (item instanceof MacroTask) {
				// Add marked MacroTasks only
				if (ListItem.ImportMode.IMPORT.equals(item.getImportMode())) {
					// MacroTask is not overridden
					manager.addMacroStep(((MacroTask) item).getMacro());

					// mark MacroTask for update
					manager.addFlags(16);
				}
			}

		}

		// Apply pictureCategories
		for (PageFileRef setting : pictureCategories.values()) {
			// override setting form filecontent
			manager.removePictureCategory(setting);
			manager.addSetupPart(setting);

			// Internal categories under pic/ or int/pic/ get two folders below the app files
			// directory, so path pic/channels gives files/pic/channels and files/int/pic/channels;
			// any other path is created as given.
			String path = setting.getPath();
			if (setting.isInternal()
					&& (path.startsWith("pic/") || path.startsWith("int/pic/"))) {
				// add basepath for (not int/pic/) folders to restore
				path = IRControlApplication.getFilesDirPath() + "/" + path;
				File dir = new File(path);
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					if (!created) {
						Log.logError("Directory " + setting.getPath()
								+ " could not been created.",
								LogCategory.FILESYSTEM);
					}
				}
				// also create int-Folder
				path = IRControlApplication.getFilesDirPath() + "/int/"
						+ setting.getPath();
				dir = new File(path);
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					if (!created) {
						Log.logError("Directory " + setting.getPath()
								+ " could not been created.",
								LogCategory.FILESYSTEM);
					}
				}
			} else {
				// create other folders externally
				File dir = new File(path);
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					if (!created) {
						Log.logError("Directory " + path
								+ " could not been created.",
								LogCategory.FILESYSTEM);
					}
				}
			}
		}

		// The categories file is only rewritten when the archive brought at least one live
		// category.
		if (pictureCategories.size() > 0) {
			manager.writePictureCategoriesFile();
		}

		// process the collected update flags
		manager.processPendingFlags();

		// apply Items
		for (ListItem item : items) {
			// Files in IMPORT, OVERWRITE or RENAME mode are copied from the archive to their full
			// path; an existing target is deleted first only for OVERWRITE and otherwise left
			// alone, so IMPORT and RENAME never replace a file.
			if (item instanceof FileItem) {
				if (ListItem.ImportMode.IMPORT.equals(item.getImportMode())
						|| ListItem.ImportMode.OVERWRITE.equals(item
								.getImportMode())
						|| ListItem.ImportMode.RENAME
								.equals(item.getImportMode())) {
					// Import this file.
					FileItem targetItem = (FileItem) item;

					try {
						File outFile = new File(targetItem.getFullPath());
						if (outFile.exists()) {
							if (ListItem.ImportMode.OVERWRITE.equals(item
									.getImportMode())) {
								outFile.delete();
							} else {
								continue;
							}
						}

						String setPath;
					if(targetItem.getOriginalSetupEntry().isInternal()){
							setPath =targetItem.getOriginalSetupEntry().getInternalId();
						}else{
							setPath = resolveName(SetupItemTask.class,
							 targetItem.getOriginalSetupEntry().getPath());
						}
						String mappedPath = targetItem.getTitle();

						
						int fileNamePos = mappedPath.lastIndexOf("/");

						if (fileNamePos >= 0) {
							mappedPath = setPath
									+ mappedPath.substring(fileNamePos);
						}

						// The archive entry is read under the item's title.
						InputStream in = openEntry(targetItem.getTitle());

						if (in != null) {

							String targetFileName= targetItem.getFullPath();
							
							//filter
							if(targetItem.getSetupEntry().isInternal() && 
									!targetItem.getTitle().startsWith("int/")){
								//Change target if setupEntry is internal 
								//but the sourceFile is not internal
								//There is no better way to get the filename here:
								targetFileName = IRControlApplication.getFilesDirPath()+ "/" +
									targetItem.getSetupEntry().getInternalId();
								// Only the file name part of the full path is kept, so full path
								// .../pic/logo.png with internal id X gives the files directory,
								// then /X/logo.png.
								int fNamePos = targetItem.getFullPath().lastIndexOf("/");
		
								if(fNamePos>=0){
									targetFileName += targetItem.getFullPath().substring(fNamePos);
								}
							}
								
							FileOutputStream out = new FileOutputStream(
									targetFileName);

							// Transfer bytes from in to out
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}

							in.close();
							out.flush();
							out.close();

							// Files placed outside internal storage are announced to the media
							// scanner, through the current activity, so they appear in media
							// listings.
							PageFileRef setupEntry = targetItem
									.getSetupEntry();
							if (setupEntry != null
									&& !setupEntry.isInternal()) {
								// file is not internal: Allow scanning file
								Intent intent = new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								intent.setData(Uri.fromFile(new File(
										targetItem.getFullPath())));
								IRControlApplication.getCurrentActivity()
										.sendBroadcast(intent);
							}

						} else {
							// A file item without an archive entry is logged and skipped.
							Log.logError("File not found in zip archive: "
									+ targetItem.getDefaultName(),
									LogCategory.CORE);
						}

					} catch (Exception e) {
						// A failure on one file is logged and the loop goes on with the next item.
						Log.logErrorWithCause("Error while copying file ",
								LogCategory.FILESYSTEM, e);
					}
				}
			}
		}

		// apply template changes
		for (ListItem item : items) {
			// Widget templates in IMPORT mode are added to ControlRegistry; other modes are
			// skipped.
			if (item instanceof WidgetItem) {
				if (ListItem.ImportMode.IMPORT.equals(item.getImportMode())) {
					// Import the template
					AbstractWidget widget = ((WidgetItem) item).getWidget();
					ControlRegistry.getInstance()
							.addTemplate(widget);
				}
			}
		}

	}

	public void registerFile(String file) {
		registeredFiles.put(file, file);

	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * True when some FileItem's default name equals the entry name and the user has not set it to
	 * IGNORE.
	 */
	public boolean hasFile(String entryFileName) {
		for (ListItem item : items) {
			if (item instanceof FileItem
					&& item.getDefaultName().equals(entryFileName)
					&& !ListItem.ImportMode.IGNORE
							.equals(item.getImportMode())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Device2[] getDevices() {
		return devices.values().toArray(new Device2[devices.size()]);
	}

	@Override
	public Bitmap loadBitmap(String name) {
		// Serves pictures straight from the archive during import: the files directory prefix is
		// cut off, the matching FileItem is found, and the entry path is rebuilt from its category
		// path and file name after both pass through resolveName. Example: category pic/logos
		// renamed to pic/brands and title pic/logos/tv.png read the entry pic/brands/tv.png. With
		// several matches, the last one that has an entry decides; otherwise the result is null.
		Bitmap result = null;

		// Try to clean fileName
		String archName = name;
		if (name.startsWith(IRControlApplication.getFilesDirPath())) {
			archName = name.substring(IRControlApplication.getFilesDirPath()
					.length());
		}

		try {
			// Find in Items list corresponding entry
			for (ListItem item : items) {
				if (item instanceof FileItem
						&& item.getDefaultName().equals(archName)) {
					// get corresponding mapping for category
					String setPath = resolveName(SetupItemTask.class,
							((FileItem) item).getOriginalSetupEntry()
									.getPath());

					String mappedPath = resolveName(FileItem.class,
							item.getTitle());

					int fileNamePos = mappedPath.lastIndexOf("/");
					if (fileNamePos >= 0) {
						setPath = setPath
								+ mappedPath.substring(fileNamePos);
					}

					ZipEntry zipEntry = archive.getEntry(setPath);
					if (zipEntry != null) {
						result = BitmapFactory.decodeStream(archive
								.getInputStream(zipEntry));
					}
				}
			}

		} catch (Exception e) {
			// Errors, including having no open archive, are logged and give null.
			Log.logError("Error while decoding Zip Bitmap " + name,
					LogCategory.CORE);
		}

		return result;
	}

	public Gateway[] getGateways2() {
		return gateways.values().toArray(new Gateway[gateways.size()]);
	}

	@Override
	public PageFileRef getSetupPart(String categoryName) {
		// Accepts a name with or without the app files directory prefix and returns the first live
		// category whose path or internal id equals it, or null.
		String fileName = categoryName;
		if(categoryName.startsWith(IRControlApplication.getFilesDirPath())){
			fileName = categoryName.substring(IRControlApplication.
					getFilesDirPath().length());
		}
		for (PageFileRef category : pictureCategories.values()) {
			resolveName(SetupItemTask.class, categoryName);
			if (category.getPath().equals(fileName)) {
				return category;
			}else
			if (category.getInternalId()!= null &&
					category.getInternalId().equals(fileName)) {
				return category;
			}
			
		}
		return null;
	}

	@Override
	public Gateway[] getGateways() {
		return getGateways2();
	}

	/**
	 * Returns a new stream for the named entry, or null when no archive is open, the entry is
	 * missing or opening fails; the caller has to close the stream.
	 */
	public InputStream openEntry(String fileName) {
		if (archive != null) {
			ZipEntry entry = archive.getEntry(fileName);
			if (entry != null) {
				try {
					return archive.getInputStream(entry);
				} catch (Exception e) {
					Log.logError("Error while reading Zip Entry "
							+ fileName, LogCategory.FILESYSTEM);
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public Macro[] getMacros() {
		return macros.values().toArray(new Macro[macros.size()]);
	}

	public PageDefinition[] getPageArray() {
		return pages.values().toArray(new PageDefinition[pages.size()]);
	}

	@Override
	public PageDefinition[] getSetups() {
		return pages.values().toArray(new PageDefinition[pages.size()]);
	}

	public ScheduledMacro[] getMacroTasks() {
		return macroTasks.toArray(new ScheduledMacro[macroTasks.size()]);
	}

	@Override
	public PageFileRef[] getSetupParts() {
		return pictureCategories.values().toArray(
				new PageFileRef[pictureCategories.size()]);
	}
}
