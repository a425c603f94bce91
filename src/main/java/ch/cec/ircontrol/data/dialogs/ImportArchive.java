/*
 * Reads an import archive: a zip whose descriptor entry holds a header (transfer type, version,
 * description) and lists of gateway, device, page, page menu and image items. After construction
 * from a ZipFile, getTrigger parses the descriptor and parseItems sorts its item elements into
 * five lists of ImportItem, which the getters hand out as arrays. loadPages separately feeds a
 * fixed set of XML entries into the object from ContentStore.getTrigger(). setTrigger and
 * ImportItem.openEntry open any other entry by name from the same zip, and close releases the zip.
 */
package ch.cec.ircontrol.data.dialogs;

import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.TransferType;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

public class ImportArchive extends PageController {
    /**
     * Name of the zip entry that getTrigger parses; it is looked up by this exact name.
     */
    private static String contentFileName = "IRControl.content.xml";

    private TransferType type;
    private String version;
    private String description;
    /**
     * Null when built with the type/version constructor, so setTrigger, getTrigger, loadPages and
     * getFileName need the zip constructor, while close returns early.
     */
    private ZipFile zipFile;

    /**
     * Each list is filled in document order by parseItems and only appended to, so parsing the
     * descriptor a second time adds the same items again.
     */
    private ArrayList<ImportItem> gateways = new ArrayList<ImportItem>();
    private ArrayList<ImportItem> devices = new ArrayList<ImportItem>();
    private ArrayList<ImportItem> pages = new ArrayList<ImportItem>();
    private ArrayList<ImportItem> pageMenus = new ArrayList<ImportItem>();
    private ArrayList<ImportItem> images = new ArrayList<ImportItem>();
    /**
     * Set only by the zip constructor; loadPages writes the parsed archive content into it.
     */
    private ContentStore dataManager;

    /**
     * Creates an archive with a given header and no zip; the item lists stay empty and dataManager
     * stays null.
     */
    public ImportArchive(TransferType type, String version) {
        super(null);
        this.type = type;
        this.version = version;
    }

    /**
     * Header fields and item lists stay unset until getTrigger is called.
     */
    public ImportArchive(ZipFile zipFile) {
        super(null);
        this.zipFile = zipFile;
        this.dataManager = ContentStore.getTrigger();
    }

    /**
     * Type is reset to UNKNOWN first, so a missing root, Header or Type element leaves it UNKNOWN,
     * while version and description keep their earlier values when their elements are absent.
     */
    private void parseItems() {
        type = TransferType.UNKNOWN;
        Node rootNode = XmlUtils.getChild(getDocument(), "Items");

        if (rootNode != null) {
            // Parse Header
            Node headerNode = XmlUtils.getChild(rootNode, "Header");
            if (headerNode != null) {
                if (XmlUtils.hasChild(headerNode, "Type", String.class)) {
                    try {
                        // valueOf matches constant names exactly, case included; any other text
                        // throws and is mapped to UNKNOWN.
                        type = TransferType.valueOf(XmlUtils.getChildText(headerNode, "Type"));
                    } catch (IllegalArgumentException ex) {
                        type = TransferType.UNKNOWN;
                    }
                    if (type == null) {
                        type = TransferType.UNKNOWN;
                    }
                }
                if (XmlUtils.hasChild(headerNode, "Version", String.class)) {
                    version = XmlUtils.getChildText(headerNode, "Version");
                }

                if (XmlUtils.hasChild(headerNode, "Description", String.class)) {
                    description = XmlUtils.getChildText(headerNode, "Description");
                }
            }

            // Parse Data
            if (XmlUtils.hasChild(rootNode, "Data", String.class)) {
                // Items are read from the path Items/Data/Items; item elements placed directly
                // under the root Items element are not read.
                Node dataNode = XmlUtils.getChild(rootNode, "Data");

                // Parse Items
                if (XmlUtils.hasChild(dataNode, "Items", String.class)) {
                    Node itemsNode = XmlUtils.getChild(dataNode, "Items");

                    // Parse Gateways
                    for (Node gatewayNode : XmlUtils.getChildren(itemsNode, "Gateway")) {
                        // Each matching element becomes one ImportItem; elements under Items with
                        // other names are ignored.
                        ImportItem item = new ImportItem(gatewayNode);
                        gateways.add(item);
                    }
                    // Parse Devices
                    for (Node deviceNode : XmlUtils.getChildren(itemsNode, "Device")) {
                        ImportItem item = new ImportItem(deviceNode);
                        devices.add(item);
                    }
                    // Parse Pages
                    for (Node pageNode : XmlUtils.getChildren(itemsNode, "Page")) {
                        ImportItem item = new ImportItem(pageNode);
                        pages.add(item);
                    }
                    // Parse Page Menus
                    for (Node pageNode : XmlUtils.getChildren(itemsNode, "PageMenu")) {
                        ImportItem item = new ImportItem(pageNode);
                        pageMenus.add(item);
                    }
                    // Parse Images
                    for (Node imageNode : XmlUtils.getChildren(itemsNode, "Image")) {
                        ImportItem item = new ImportItem(imageNode);
                        images.add(item);
                    }
                }
            }
        }
    }

    /**
     * Opens the named zip entry and returns a stream the caller must close. Any exception,
     * including the one caused by a name with no entry, is logged and turned into a null return,
     * so callers must check for null.
     */
    public InputStream setTrigger(String identifier) {
        try {
            ZipEntry entry = zipFile.getEntry(identifier);
            InputStream stream = zipFile.getInputStream(entry);
            return stream;
        } catch (Exception ex) {
            Log.logErrorWithCause("Error while reading Zip. Filename: " + identifier, LogCategory.CORE, ex);
        }

        return null;
    }

    /**
     * Parses the descriptor through the inherited parseStream, then parseItems reads the resulting
     * document through getDocument, so the two calls must stay in this order. I/O errors reach the
     * caller instead of being logged.
     */
    public void getTrigger() throws IOException {
        ZipEntry entry = zipFile.getEntry(ImportArchive.contentFileName);
        InputStream stream = zipFile.getInputStream(entry);
        parseStream(stream);
        parseItems();
    }

    public void loadPages() {
        try {
            ZipEntry entry = null;
            InputStream stream;

            entry = zipFile.getEntry("Pages.xml");
            // The zip is handed to the content store before any entry is parsed, even when
            // Pages.xml is absent.
            dataManager.setArchive(zipFile);

            // Every fixed entry is optional: an absent one is skipped, and each present one is
            // parsed and built in this order: pages, gateways, devices, picture categories,
            // macros.
            if (entry != null) {
                stream = zipFile.getInputStream(entry);
                dataManager.parseStream(stream);
                dataManager.build(new DisplayScaler(0, 0, 0), null);
            }

            entry = zipFile.getEntry("device/Gateways.xml");

            if (entry != null) {
                stream = zipFile.getInputStream(entry);
                dataManager.parseStream(stream);
                dataManager.build(new DisplayScaler(0, 0, 0), null);
            }

            entry = zipFile.getEntry("device/Devices.xml");

            if (entry != null) {
                stream = zipFile.getInputStream(entry);
                dataManager.parseStream(stream);
                dataManager.build(new DisplayScaler(0, 0, 0), null);
            }

            entry = zipFile.getEntry("PictureCategory.xml");

            if (entry != null) {
                stream = zipFile.getInputStream(entry);
                dataManager.parseStream(stream);
                dataManager.build(new DisplayScaler(0, 0, 0), null);
            }

            entry = zipFile.getEntry("Macros.xml");

            if (entry != null) {
                stream = zipFile.getInputStream(entry);
                dataManager.parseStream(stream);
                dataManager.build(new DisplayScaler(0, 0, 0), null);
            }
        } catch (Exception e) {
            Log.logErrorWithCause("Error while loading import file", LogCategory.CORE, e);
        }
    }

    public TransferType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns a new array copied from the list, empty rather than null when there were no Gateway
     * elements; the other item getters work the same way.
     */
    public ImportItem[] getGateways() {
        return gateways.toArray(new ImportItem[gateways.size()]);
    }

    public ImportItem[] getDevices() {
        return devices.toArray(new ImportItem[devices.size()]);
    }

    public ImportItem[] getPages() {
        return pages.toArray(new ImportItem[pages.size()]);
    }

    public ImportItem[] getPageMenus() {
        return pageMenus.toArray(new ImportItem[pageMenus.size()]);
    }

    public ImportItem[] getImages() {
        return images.toArray(new ImportItem[images.size()]);
    }

    public String getFileName() {
        // Keeps only the last path component, e.g. /storage/import/setup.zip gives setup.zip.
        String path = zipFile.getName();
        File file = new File(path);
        return file.getName();
    }

    /**
     * Closes the archive file; archives without a zip (backups, unknown files) have nothing to
     * close.
     */
    public void close() {
        if (zipFile == null) {
            return;
        }
        try {
            zipFile.close();
        } catch (IOException ex) {
            Log.logErrorWithCause("Error while closing Zip " + zipFile.getName(), LogCategory.CORE, ex);
        }
    }

    /**
     * Non-static inner class, so each item opens entries through setTrigger of the archive that
     * created it.
     */
    public class ImportItem {
        private String nodeName;
        private String type;
        private String mode;
        private boolean skip = false;

        private HashMap<String, String> attributes = new HashMap<String, String>();

        public ImportItem(Node configNode) {
            nodeName = configNode.getNodeName();
            type = XmlUtils.getAttribute(configNode, "type");
            mode = XmlUtils.getAttribute(configNode, "mode");

            // Only the exact lowercase text true marks the item as skipped; an absent attribute or
            // TRUE gives false.
            skip = "true".equals(XmlUtils.getAttribute(configNode, "skip"));

            // Each element child becomes one map entry from its name to its text; text and comment
            // nodes are dropped, and a repeated child name keeps the last value.
            for (Node childNode : XmlUtils.getChildren(configNode, null)) {
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    attributes.put(childNode.getNodeName(), XmlUtils.getText(childNode));
                }
            }
        }

        /**
         * Returns null when the entry cannot be opened, as setTrigger does.
         */
        public InputStream openEntry(String identifier) {
            return setTrigger(identifier);
        }

        public String getType() {
            return type;
        }

        public String getMode() {
            return mode;
        }

        /**
         * Returns null for a child element the item did not have.
         */
        public String getAttribute(String name) {
            return attributes.get(name);
        }

        public boolean isSkipped() {
            return skip;
        }
    }
}
