/*
 * Holds the state of the command setup screen for one remote: the tab toggles and panels, the
 * device editor, the sort mode and the remote being edited. initialize puts the remote into edit
 * mode, creates its editor and opens a CommandSetupDialog with scaled geometry. The dialog classes
 * in this package read and replace that state through the static accessors. Slot wraps one entry
 * of the remote's directory and writes each change straight back through getOrCreateDirectory.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.List;

public class CommandSetup
{
    ToggleButton deviceTab;
    ToggleButton commandsTab;
    ToggleButton directoryTab;
    ToggleButton[] toggles;
    RelativeLayout firstLayout;
    RelativeLayout secondLayout;
    RelativeLayout[] layouts;
    DeviceEditor profile;
    Device2 remote;
    ComboBox deviceTypeSpinner;
    ComboBox gatewaySpinner;
    private Registry settings;
    /**
     * Starts as id; dialog code changes it through setSortMode.
     */
    SortMode sortMode = SortMode.id;
    enum SortMode
    {
        id,
        order
    }

    /**
     * One editable directory entry: the label shown in the list, the key that picks which
     * directory action it maps to, and the action currently assigned.
     */
    public class Slot
    {
        String key;
        private String label;
        private Action command;
        public Slot(String label, String key, Action command)
        {
            this.label = label;
            this.key = key;
            this.command = command;
        }

        public String getKey()
        {
            return key;
        }

        /**
         * Keeps the action locally and also writes it into the directory of the enclosing setup's
         * remote. The key chooses the directory setter, and any key that matches none of the named
         * ones is treated as a digit key.
         */
        public void setCommand(Action command)
        {
            this.command = command;
            if (key.equals("prefix1"))
            {
                remote.getOrCreateDirectory().setPrefix1Action(command);
            }
            else if (key.equals("prefix10"))
            {
                remote.getOrCreateDirectory().setPrefix10Action(command);
            }
            else if (key.equals("sufix1"))
            {
                remote.getOrCreateDirectory().setSufix1Action(command);
            }
            else if (key.equals("sufix10"))
            {
                remote.getOrCreateDirectory().setSufix10Action(command);
            }
            else if (key.equals("double"))
            {
                remote.getOrCreateDirectory().setDoubleAction(command);
            }
            else
            {
                // digit slots use the keys "p0" to "p9"
                int x = Integer.parseInt(key.substring(1));
                // For key "p7", substring(1) gives "7", so the action lands at directory index 7;
                // a key of any other form makes parseInt throw NumberFormatException.
                remote.getOrCreateDirectory().setActionAt(x, command);
            }
        }

        public String getLabel()
        {
            return label;
        }

        public Action getCommand()
        {
            return command;
        }

    }


    /**
     * Builds fifteen slots in a fixed order: prefix 1, prefix 10, suffix 1, suffix 10, space, then
     * the digits 0 to 9 keyed "p0" to "p9". It returns an empty array when no remote is set or the
     * remote yields no directory.
     */
    final Slot[] getEntries()
    {
        List<Slot> ret = new ArrayList<Slot>();
        if (remote != null && remote.getOrCreateDirectory() != null)
        {
            ret.add(new Slot("Prefix 1", "prefix1", remote.getOrCreateDirectory().getPrefix1Action()));
            ret.add(new Slot("Prefix 10", "prefix10", remote.getOrCreateDirectory().getPrefix10Action()));
            ret.add(new Slot("Suffix 1", "sufix1", remote.getOrCreateDirectory().getSufix1Action()));
            ret.add(new Slot("Suffix 10", "sufix10", remote.getOrCreateDirectory().getSufix10Action()));
            // The slot labelled space maps to the "double" directory action.
            ret.add(new Slot("space", "double", remote.getOrCreateDirectory().getDoubleAction()));
            for (int x = 0; x < 10; x++)
            {
                ret.add(new Slot(Integer.toString(x), "p" + x, remote.getOrCreateDirectory().getAction(x)));
            }
        }
        return ret.toArray(new Slot[ret.size()]);
    }

    public void onDestroy()
    {

    }

    public void onShow()
    {

    }

    public void onHide()
    {

    }


    /**
     * With a null remote the fields keep their earlier values, so the dialog opens with whatever
     * remote was set before, which may itself be null.
     */
    public void initialize(Activity owner, Device2 remote)
    {
        if (remote != null)
        {
            remote.setSetupMode(SetupMode.edit);
            this.remote = remote;
            this.profile = remote.createEditor();
        }
        // All four geometry values go through DisplayScaler so the dialog follows the screen
        // scale.
        CommandSetupDialog dialog = new CommandSetupDialog(this, owner, DisplayScaler.scaleValue(435), DisplayScaler.scaleValue(120),
                DisplayScaler.scaleValue(700), DisplayScaler.scaleValue(620), owner);
        dialog.open(this.remote);
    }

    public void setSettings(Registry settings)
    {
        this.settings = settings;
    }

    /**
     * Falls back to the SetupDataManager instance when no registry was set, so setSettings is
     * optional.
     */
    public Registry getSettings()
    {
        if (this.settings == null)
        {
            return SetupDataManager.getInstance();
        }
        return this.settings;

    }

    public Device2 getRemote()
    {
        return remote;
    }

    // Access to the private state for the dialog classes of this package

    static RelativeLayout setFirstPanel(CommandSetup setup, RelativeLayout panel)
    {
        // Each setter returns its argument, so dialog code can store a view and use it in one
        // expression.
        setup.firstLayout = panel;
        return panel;
    }

    static ToggleButton firstToggleOf(CommandSetup setup)
    {
        return setup.deviceTab;
    }

    static ToggleButton setFirstToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.deviceTab = toggle;
        return toggle;
    }

    static Device2 setRemote(CommandSetup setup, Device2 remote)
    {
        setup.remote = remote;
        return remote;
    }

    static DeviceEditor setDevice(CommandSetup setup, DeviceEditor device)
    {
        setup.profile = device;
        return device;
    }

    static SortMode setSortMode(CommandSetup setup, SortMode mode)
    {
        setup.sortMode = mode;
        return mode;
    }

    static RelativeLayout[] setPanels(CommandSetup setup, RelativeLayout[] panels)
    {
        setup.layouts = panels;
        return panels;
    }

    static ToggleButton[] setToggles(CommandSetup setup, ToggleButton[] toggles)
    {
        setup.toggles = toggles;
        return toggles;
    }

    static RelativeLayout setSecondPanel(CommandSetup setup, RelativeLayout panel)
    {
        setup.secondLayout = panel;
        return panel;
    }

    static ToggleButton secondToggleOf(CommandSetup setup)
    {
        return setup.commandsTab;
    }

    static ToggleButton setSecondToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.commandsTab = toggle;
        return toggle;
    }

    static ToggleButton thirdToggleOf(CommandSetup setup)
    {
        return setup.directoryTab;
    }

    static ToggleButton setThirdToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.directoryTab = toggle;
        return toggle;
    }

    static ToggleButton[] togglesOf(CommandSetup setup)
    {
        return setup.toggles;
    }

    static RelativeLayout firstPanelOf(CommandSetup setup)
    {
        return setup.firstLayout;
    }

    static RelativeLayout secondPanelOf(CommandSetup setup)
    {
        return setup.secondLayout;
    }

    static DeviceEditor deviceOf(CommandSetup setup)
    {
        return setup.profile;
    }

    static RelativeLayout[] panelsOf(CommandSetup setup)
    {
        return setup.layouts;
    }

    static SortMode sortModeOf(CommandSetup setup)
    {
        return setup.sortMode;
    }

    static Device2 remoteOf(CommandSetup setup)
    {
        return setup.remote;
    }

    /**
     * Reads the same field as remoteOf.
     */
    static Device2 getEditedDevice(CommandSetup setup)
    {
        return setup.remote;
    }

    /**
     * Reads the same field as deviceOf.
     */
    static DeviceEditor getEditor(CommandSetup setup)
    {
        return setup.profile;
    }

    /**
     * Reads the same field as sortModeOf.
     */
    static SortMode getSortMode(CommandSetup setup)
    {
        return setup.sortMode;
    }

    static ComboBox getSelectionPanel(CommandSetup setup)
    {
        return setup.deviceTypeSpinner;
    }
}
