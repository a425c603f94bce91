package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.ui.ViewHandler;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the command setup dialog for one remote and maps numeric-key slots onto the
 * remote's numeric key configuration.
 */
public class CommandSetup
{
    private ToggleButton firstToggle;
    private ToggleButton secondToggle;
    private ToggleButton thirdToggle;
    private ToggleButton[] toggles;
    private RelativeLayout firstPanel;
    private RelativeLayout secondPanel;
    private RelativeLayout[] panels;
    private DeviceEditor device;
    private Device2 remote;
    private ViewHandler firstHandler;
    private ViewHandler secondHandler;
    private Registry settings;
    private SortMode sortMode = SortMode.id;
    private enum SortMode
    {
        id,
        order
    }

    /**
     * One editable row of the numeric-key list, pairing a display label with the key that decides
     * which numeric-key setter receives its command.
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
         * Writes the command through to the remote immediately, so remote and numeric keys must be
         * non-null whenever a slot exists, which getEntries guarantees.
         */
        public void setCommand(Action command)
        {
            this.command = command;
            // The spelling "sufix" must match the keys built in getEntries, otherwise the key
            // falls through to the digit branch and fails to parse.
            if (key.equals("prefix1"))
            {
                remote.getNumericKeys().setPrefix1(command);
            }
            else if (key.equals("prefix10"))
            {
                remote.getNumericKeys().setPrefix10(command);
            }
            else if (key.equals("sufix1"))
            {
                remote.getNumericKeys().setSuffix1(command);
            }
            else if (key.equals("sufix10"))
            {
                remote.getNumericKeys().setSuffix10(command);
            }
            else if (key.equals("double"))
            {
                remote.getNumericKeys().setSpace(command);
            }
            else
            {
                // digit slots use the keys "p0" to "p9"
                int x = Integer.parseInt(key.substring(1));
                remote.getNumericKeys().setDigit(x, command);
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
     * Returns fifteen slots in fixed order (four affixes, space, digits 0 to 9), or an empty array
     * when there is no remote or it has no numeric keys.
     */
    final Slot[] getEntries()
    {
        List<Slot> ret = new ArrayList<Slot>();
        if (remote != null && remote.getNumericKeys() != null)
        {
            ret.add(new Slot("Prefix 1", "prefix1", remote.getNumericKeys().getPrefix1()));
            ret.add(new Slot("Prefix 10", "prefix10", remote.getNumericKeys().getPrefix10()));
            ret.add(new Slot("Suffix 1", "sufix1", remote.getNumericKeys().getSuffix1()));
            ret.add(new Slot("Suffix 10", "sufix10", remote.getNumericKeys().getSuffix10()));
            ret.add(new Slot("space", "double", remote.getNumericKeys().getSpace()));
            for (int x = 0; x < 10; x++)
            {
                ret.add(new Slot(Integer.toString(x), "p" + x, remote.getNumericKeys().getDigit(x)));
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
     * A null remote leaves remote and device unchanged, so the dialog opens with whatever was set
     * before, possibly null.
     */
    public void initialize(Activity owner, Device2 remote)
    {
        if (remote != null)
        {
            // Switches the remote into edit mode before the dialog reads it.
            remote.setMode(SetupMode.edit);
            this.remote = remote;
            this.device = remote.getEditor();
        }
        CommandSetupDialog dialog = new CommandSetupDialog(this, owner, DisplayScaler.scaleValue(435), DisplayScaler.scaleValue(120),
                DisplayScaler.scaleValue(700), DisplayScaler.scaleValue(620), owner);
        dialog.open(this.remote);
    }

    public void setSettings(Registry settings)
    {
        this.settings = settings;
    }

    /**
     * Falls back to the shared setup data manager when no registry was set explicitly.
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
        setup.firstPanel = panel;
        return panel;
    }

    static ToggleButton firstToggleOf(CommandSetup setup)
    {
        return setup.firstToggle;
    }

    static ToggleButton setFirstToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.firstToggle = toggle;
        return toggle;
    }

    static Device2 setRemote(CommandSetup setup, Device2 remote)
    {
        setup.remote = remote;
        return remote;
    }

    static DeviceEditor setDevice(CommandSetup setup, DeviceEditor device)
    {
        setup.device = device;
        return device;
    }

    static SortMode setSortMode(CommandSetup setup, SortMode mode)
    {
        setup.sortMode = mode;
        return mode;
    }

    static ViewHandler setSecondHandler(CommandSetup setup, ViewHandler handler)
    {
        setup.secondHandler = handler;
        return handler;
    }

    static RelativeLayout[] setPanels(CommandSetup setup, RelativeLayout[] panels)
    {
        setup.panels = panels;
        return panels;
    }

    static ToggleButton[] setToggles(CommandSetup setup, ToggleButton[] toggles)
    {
        setup.toggles = toggles;
        return toggles;
    }

    static RelativeLayout setSecondPanel(CommandSetup setup, RelativeLayout panel)
    {
        setup.secondPanel = panel;
        return panel;
    }

    static ToggleButton secondToggleOf(CommandSetup setup)
    {
        return setup.secondToggle;
    }

    static ToggleButton setSecondToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.secondToggle = toggle;
        return toggle;
    }

    static ViewHandler setFirstHandler(CommandSetup setup, ViewHandler handler)
    {
        setup.firstHandler = handler;
        return handler;
    }

    static ToggleButton thirdToggleOf(CommandSetup setup)
    {
        return setup.thirdToggle;
    }

    static ToggleButton setThirdToggle(CommandSetup setup, ToggleButton toggle)
    {
        setup.thirdToggle = toggle;
        return toggle;
    }

    static ToggleButton[] togglesOf(CommandSetup setup)
    {
        return setup.toggles;
    }

    static RelativeLayout firstPanelOf(CommandSetup setup)
    {
        return setup.firstPanel;
    }

    static RelativeLayout secondPanelOf(CommandSetup setup)
    {
        return setup.secondPanel;
    }

    static ViewHandler firstHandlerOf(CommandSetup setup)
    {
        return setup.firstHandler;
    }

    static DeviceEditor deviceOf(CommandSetup setup)
    {
        return setup.device;
    }

    static RelativeLayout[] panelsOf(CommandSetup setup)
    {
        return setup.panels;
    }

    static SortMode sortModeOf(CommandSetup setup)
    {
        return setup.sortMode;
    }

    static Device2 remoteOf(CommandSetup setup)
    {
        return setup.remote;
    }

    static ViewHandler secondHandlerOf(CommandSetup setup)
    {
        return setup.secondHandler;
    }
}
