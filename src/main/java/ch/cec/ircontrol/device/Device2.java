/*
 * Base for devices kept by the app: it holds an id, a gateway name, an enabled flag, a map of
 * commands keyed by command id and an optional channel directory. Subclasses supply the type, the
 * editor, the command factories and executeCommand. A device is read back through the Node
 * constructor, which builds commands with the subclass's createCommand(Node), and is written out
 * by toXml, which nests header, commands and directory. Command lookups hand out copies. The
 * directory is created on first use by the entry getters and getOrCreateDirectory, and buildMacro
 * reads it.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditItemHolder;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Node;

public abstract class Device2 implements DeviceDescriptor, PropertyProvider, EditItemHolder {
    /**
     * Set only by clearCommands, removeCommand and explicit save. addCommand and setter changes
     * leave it unchanged.
     */
    private boolean dirty = false;

    public boolean isDirty() {
        return dirty;
    }

    public void markStored() {
        this.dirty = false;
    }

    public boolean isSupported() {
        return true;
    }

    private String id;
    private String gateway;
    private boolean enabled = true;
    private DeviceDirectory directory;
    protected SetupMode setupController;
    private HashMap<String, Command> commands = new HashMap<String, Command>();


    @Override
    public DynamicProperty[] getProperties2() {
        // Offers exactly one dynamic property, path initialized, sourced from this device and
        // keyed by getGatewayId, which returns the device id; getPropertyValue answers it.
        DynamicProperty[] properties = new DynamicProperty[1];
        DynamicProperty dp = new DynamicProperty(DynamicProperty.SourceType.Device, getGatewayId(), "initialized");
        properties[0] = dp;
        return properties;
    }

    public Object getPropertyValue(DynamicProperty property) {
        // The value is the text "true" or "false", not a Boolean, and with the base isConnected it
        // reads "true"; any other path gets the empty string.
        if ("initialized".equals(property.getPath())) {
            if (isInitialized()) {
                return "true";
            } else {
                return "false";
            }
        }
        return "";
    }


    public boolean isEditable() {
        return false;
    }

    public boolean hasDynamicProperties() {
        // With the base getProperties2 the array has one entry, so this is true unless a subclass
        // returns an empty array.
        return getProperties2().length > 0;
    }

    /**
     * Bit set of what the device can do beyond commands; subclasses that offer more set bits.
     */
    public int getCapabilities() {
        return 0;
    }

    public boolean canLearn() {
        return false;
    }

    /**
     * Text shown after the id in device lists, or null.
     */
    public String getSubtitle() {
        return null;
    }

    /**
     * Reloads state that can change outside the app; nothing here.
     */
    public void refresh() {
    }

    /**
     * Reads anew what the device can do (getCapabilities), before device lists filter by it;
     * nothing here.
     */
    public void refreshCapabilities() {
    }


    /**
     * Rebuilds the map from each stored command's current getCommandId, so a command whose id
     * changed while stored is found under its new key. If two commands now share an id only one
     * survives, and which one depends on HashMap order.
     */
    public void rehashCommands() {
        Command[] commands = this.commands.values().toArray(new Command[this.commands.size()]);
        HashMap<String, Command> newCommands = new HashMap<String, Command>();
        for (Command command : commands) {
            newCommands.put(command.getCommandId(), command);
        }
        this.commands.clear();
        this.commands = newCommands;
    }

    public abstract String getType();

    @Override
    public String getGatewayId() {
        // Returns the device id, not the gateway field; equals and getProperties2 use this value.
        return id;
    }

    public String getId() {
        return id;
    }

    public abstract String getTypeName();

    @Override
    public PropertyDescriptor[] getProperties() {
        return new PropertyDescriptor[0];
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

    public DeviceDirectory.DirectoryEntry getDirectoryEntry(Integer entryId) {
        // Creates an empty directory on first use so the lookup never meets a null directory;
        // getDirectoryEntryByIndex and getDirectoryEntryAt do the same.
        if (directory == null) {
            directory = new DeviceDirectory();
        }
        return directory.getEntryById(entryId);
    }

    /**
     * Spells a channel as a macro named id.channel: one directory action per digit part, separated
     * by the directory's double action and wrapped in the prefix and suffix actions for two or
     * more digits (10) or one digit (1). The directory is used without lazy creation, so it must
     * already exist, and channel must not be null.
     */
    public Macro buildMacro(Integer channel) {
        Macro mac = new Macro(id + "." + channel);
        // Worked example for 247: c1 = 7, c10 = (240 % 100) / 10 = 4 and c100 = 247 - 40 - 7 =
        // 200, so c100 holds the full hundreds value and getAction is asked for 200.
        int c1 = channel % 10;
        int c10 = ((channel - c1) % 100) / 10;
        int c100 = channel - (10 * c10) - c1;
        if (c100 > 0) {
            // A missing prefix is still passed to addAction as null; only the double action after
            // it is skipped.
            mac.addAction(directory.getPrefix10Action());
            if (directory.getPrefix10Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }
            mac.addAction(directory.getAction(c100));
            mac.addAction(directory.getDoubleAction());
            mac.addAction(directory.getAction(c10));
            mac.addAction(directory.getDoubleAction());
            mac.addAction(directory.getAction(c1));
            if (directory.getSufix10Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }
            mac.addAction(directory.getSufix10Action());

        } else if (c10 > 0) {
            // Two-digit channels such as 42 (c10 = 4, c1 = 2) take this branch, with the same
            // prefix and suffix as three-digit ones.
            mac.addAction(directory.getPrefix10Action());

            if (directory.getPrefix10Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }

            mac.addAction(directory.getAction(c10));
            mac.addAction(directory.getDoubleAction());
            mac.addAction(directory.getAction(c1));
            if (directory.getSufix10Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }
            mac.addAction(directory.getSufix10Action());

        } else {
            // Channels below 10, including 0, use the single-digit prefix and suffix; for 5 the
            // macro is prefix1, double, action 5, double, sufix1, where each double appears only
            // if its neighbouring prefix or suffix exists.
            mac.addAction(directory.getPrefix1Action());

            if (directory.getPrefix1Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }

            mac.addAction(directory.getAction(c1));

            if (directory.getSufix1Action() != null) {
                mac.addAction(directory.getDoubleAction());
            }
            mac.addAction(directory.getSufix1Action());
        }

        return mac;
    }

    public String headerToXml(String prefix) {
        // Values are concatenated without escaping and lines end in \n\r; a null gateway is
        // written as the text null.
        String result = prefix + "<id>" + id + "</id>\n\r";
        result += prefix + "<gateway>" + gateway + "</gateway>\n\r";
        return result;
    }

    public String commandsToXml(String prefix) {
        String result = prefix + "<commands>\n\r";
        // Commands are written in HashMap order, so their order in the XML is not fixed; each is
        // indented one tab deeper.
        Iterator<Command> i = commands.values().iterator();
        while (i.hasNext()) {
            Command cmd = i.next();
            result += cmd.toXml(prefix + "\t");
        }
        result += prefix + "</commands>\n\r";
        return result;
    }

    public String directoryToXml(String prefix) {
        String result = prefix + "<directory>\n\r";
        result += directory.toXml(prefix + "\t");
        result += prefix + "</directory>\n\r";
        return result;
    }

    public String toXml(String prefix) {
        String result = prefix + "<Device type=\"" + getType() + "\">\n\r";
        result += headerToXml(prefix + "\t");
        result += commandsToXml(prefix + "\t");
        // the directory element is only written when a directory exists
        if (directory != null) {
            result += directoryToXml(prefix + "\t");
        }
        result += prefix + "</Device>\n\r";
        return result;
    }

    public void addCommand(Command command) {
        this.commands.put(command.getCommandId(), command);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGatewayId(String gateway) {
        this.gateway = gateway;
    }

    public DeviceDirectory.DirectoryEntry getDirectoryEntryByIndex(int channel) {
        if (directory == null) {
            directory = new DeviceDirectory();
        }
        return directory.getEntryAt(channel);
    }

    public abstract DeviceEditor createEditor();

    public abstract Command createCommand();

    public Command newCommand() {
        return createCommand();
    }

    public Command getCommand(String commandId) {
        // Hands back a copy, so changes made by the caller do not reach the stored command; an
        // unknown id gives null.
        Command cmd = commands.get(commandId);
        if (cmd != null) {
            return cmd.copy();
        }
        return null;
    }

    public Command findCommand(String commandId) {
        return getCommand(commandId);
    }

    public abstract Command createCommand(Node n);

    public boolean isEnabled() {
        return enabled;
    }

    public String getGatewayName() {
        return gateway;
    }

    public String getGatewayKey() {
        return gateway;
    }

    public Device2() {

    }

    public DeviceDirectory.DirectoryEntry getDirectoryEntryAt(int row) {
        if (directory == null) {
            directory = new DeviceDirectory();
        }
        return directory.getSortedEntry(row);
    }

    public int getDirectoryCount() {
        // Unlike the entry getters this does not create the directory, so one must exist from XML
        // or from an earlier accessor call.
        return directory.entryCount();
    }

    /**
     * Reads the id and optional gateway attributes, then each command element under commands, then
     * the optional directory element. createCommand(Node) is called from here, before the
     * subclass's field initializers and constructor body run, so it cannot rely on subclass
     * fields. Null commands are skipped, and a repeated id keeps the later command.
     */
    public Device2(Node node) {
        try {
            this.id = XmlUtils.getAttribute(node, "id");
            if (XmlUtils.hasAttribute(node, "gateway", String.class)) {
                this.gateway = XmlUtils.getAttribute(node, "gateway");
            }
            Node commandsNode = XmlUtils.getChildElement(node, "commands");
            if (commandsNode != null) {
                for (Node commandNode : XmlUtils.getChildNodes(commandsNode, null)) {
                    if (commandNode.getNodeName().equals("command")) {
                        Command somecommand = createCommand(commandNode);
                        if (somecommand != null) {
                            commands.put(somecommand.getCommandId(), somecommand);
                        }

                    }
                }
            }
            Node directoryNode = XmlUtils.getChildElement(node, "directory");
            if (directoryNode != null) {
                directory = new DeviceDirectory(directoryNode);
            }
        } catch (Exception t) {
            // Any failure leaves the device disabled, which isValid reports; whatever was read
            // before the failure is kept.
            setEnabled(false);
        }
    }

    public boolean isPersistent() {
        return true;
    }

    public void initialize() {
    }

    public boolean isInitialized() {
        // Both isInitialized and isAvailable follow isConnected, which is true here, so overriding
        // isConnected changes both.
        return isConnected();
    }

    public boolean isAvailable() {
        return isConnected();
    }

    /**
     * Binds the device to its gateway; devices that need no connection do nothing here.
     */
    public void connect() {
    }

    public boolean isConnected() {
        return true;
    }

    public abstract void executeCommand(Action action, Object[] options);

    public boolean supportsCommands() {
        return true;
    }

    public boolean isRemovable() {
        return true;
    }

    public SetupMode getSetupMode() {
        return setupController;
    }

    public DeviceDirectory getOrCreateDirectory() {
        if (directory == null) {
            directory = new DeviceDirectory();
        }
        return directory;
    }

    public String toString() {
        return id;
    }

    public String getName() {
        return id;
    }

    /**
     * False when reading the device from XML failed.
     */
    public boolean isValid() {
        return isEnabled();
    }


    public boolean isVisible() {
        return true;
    }


    public DeviceDirectory getDirectory() {
        return getOrCreateDirectory();
    }

    public Command[] getCommands() {
        // The array is new, but unlike getCommand it holds the stored Command objects themselves.
        return commands.values().toArray(new Command[commands.size()]);
    }

    public void clearCommands() {
        commands.clear();
        save();
    }

    public String getNullName() {
        return null;
    }


    /**
     * Marks the device to be written with the next save of the devices.
     */
    public void save() {
        dirty = true;
    }

    public void setSetupMode(SetupMode setupController) {
        this.setupController = setupController;
    }

    public void removeCommand(Command b) {
        // Removal goes by id, so any command carrying the same id removes the stored one.
        commands.remove(b.getCommandId());
        save();
    }

    public boolean equals(Object other) {
        // Two devices are equal when their type names and getGatewayId values (the ids) match; for
        // any other kind of object the identity check returns false.
        if (other instanceof Device2) {
            Device2 otherDevice = (Device2) other;
            if (!getTypeName().equals(otherDevice.getTypeName())) {
                return false;
            }
            if (!getGatewayId().equals(otherDevice.getGatewayId())) {
                return false;
            }
            return true;
        }
        return super.equals(other);
    }



    public boolean isSaveable() {
        return true;
    }

    public boolean isRefreshRequired() {
        return false;
    }

    public int getPriority() {
        return 0;
    }

    public void release() {
    }
}
