/*
 * Builds and runs a tabbed device setup dialog with three pages: device attributes (a type slider,
 * a gateway slider and the type-specific editor form), the device's command list, and a page with
 * command slots and the channel directory. Every method reads and writes state held in the shared
 * CommandSetup: profile (the editor), remote (the device), the two sliders, the tab buttons and
 * the page layouts. fillContent must run first, because it creates the tabs and layouts that
 * selectTab and the tab enable helpers use. Picking a device type leads to populateDevice, which
 * makes a fresh device and editor, refills the gateway choices and enables tabs as the device
 * allows. List pages are rebuilt from scratch each time their tab is chosen, and gateway loading
 * runs as ThreadPool tasks that are given this dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.apple.AppleTvDevice;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceTypes;
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.device.IntertechnoPowerDevice;
import ch.cec.ircontrol.device.IntertechnoPowerDeviceEditor;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.device.TcpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.devices.MyStromBulbDevice;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.devices.PowerSwitchDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdb.ControlTower;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.GcItachRelayDevice;
import ch.cec.ircontrol.itach.GcItachSensorDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.ItachSerialGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Package-private dialog that is built around one CommandSetup. Its list pages, listeners and
 * background tasks are given this instance so they can reach the shared setup state and the
 * adapters and buttons kept in its fields.
 */
class CommandSetupDialog extends  DialogView
{

    /**
     * Holds the same reference as setup below, since the constructor assigns both from one
     * argument, so either name reaches the same shared state.
     */
    final CommandSetup commandSetup;
    final CommandSetup setup;
    /**
     * Hosts the delete confirmation dialog and the learn dialog, and is the context for the
     * command list adapter. It is passed in separately from the context handed to DialogView.
     */
    final Activity activity;

    CommandSetupDialog(CommandSetup commandSetup, Activity context, int param, int param1, int param2, int param3
    ,  Activity activity)
    {
        // These fields are assigned only after this call returns. Any overridden method that the
        // superclass constructor calls therefore sees them as null.
        super(context,param, param1, param2, param3);
        this.commandSetup = commandSetup;
        this.setup = commandSetup;
        this.activity = activity;
    }

    /**
     * Shows the dialog; the remote is the one CommandSetup.initialize has set, or null for a new
     * device.
     */
    void open(Device2 remote) {
        // The remote is passed on unchanged. fillContent below ignores its object parameter and
        // builds the pages from commandSetup.remote instead.
        showAsDialog(remote);
    }

    // device attribute page
    RelativeLayout contentLayout;
    /**
     * Child of the device page that holds the editor form for one device type. createDevice
     * replaces it on each call, so only one editor form is ever attached.
     */
    private RelativeLayout deviceLayout;


    // control buttons
    private ShiftButton lircButton;

    /**
     * Rebuilds the editor sub-form and returns a new editor for the selected type. In edit mode it
     * rebinds the existing profile and returns null instead. It also returns null when creating
     * the device throws, for example when the type has no accessible no-argument constructor, and
     * callers must accept that.
     */
    private DeviceEditor createDevice(final RelativeLayout deviceRoot, FormBuilder formBuilder, DeviceTypes.DeviceType selected) {
        // Detaching the previous form first stops a second device type choice from stacking two
        // editor forms on the page.
        if (deviceLayout != null) {
            deviceRoot.removeView(deviceLayout);
            deviceLayout.setVisibility(View.GONE);
            deviceLayout = null;
        }
        this.deviceLayout = new RelativeLayout(deviceRoot.getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = DisplayScaler.scaleValue(105);
        deviceLayout.setLayoutParams(layoutParams);
        deviceRoot.addView(deviceLayout);
        FormBuilder deviceFormBuilder = new FormBuilder(deviceLayout, 3);
        // The editor form gets its own change listener, separate from the ValidationListener that
        // buildDevicePage puts on the outer form.
        deviceFormBuilder.setOnChangeListener(new HueValidationListener(this));

        // Label, field and extra column at 165, 300 and 66 scaled pixels, the same widths as the
        // outer form, so the columns of both forms line up.
        deviceFormBuilder.setColumnWidths(new int[]{DisplayScaler.scaleValue(165), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(66)});
        // In edit mode the existing editor is bound to the new form and filled from its device.
        // buildDevicePage relies on this branch returning before selected is used, because it
        // passes null as the type.
        if (commandSetup.profile != null && commandSetup.profile.getEditState().equals(SetupMode.edit)) {
            commandSetup.profile.bind(deviceFormBuilder);
            commandSetup.profile.populate();
            deviceFormBuilder.setValidatable(commandSetup.profile);
            deviceRoot.refreshDrawableState();
            return null;
        }
        try {
            Class<?> deviceClass = selected.getType();
            // Reflective creation needs a public no-argument constructor on the type class. Any
            // failure here falls into the catch below.
            Device2 device = (Device2) deviceClass.newInstance();
            // The new device is marked as being created before initialize and createEditor run on
            // it.
            device.setSetupMode(SetupMode.create);
            device.initialize();
            final DeviceEditor deviceEditor = device.createEditor();
            deviceEditor.bind(deviceFormBuilder);
            deviceFormBuilder.setValidatable(deviceEditor);
            deviceRoot.refreshDrawableState();
            return deviceEditor;
        } catch (Exception e) {
            // After a failure the method returns null, so populateDevice leaves profile null and
            // does not change the tab states.
            Log.logErrorWithCause("Error while createing Device instance ", LogCategory.CORE, e);
        }
        return null;
    }

    /**
     * Handles a device type choice. selected must be a DeviceTypes.DeviceType, or the cast throws.
     * It lists the gateways able to serve that type with none preselected, disables OK, and then
     * replaces profile with a new create-mode editor.
     */
    void populateDevice(final RelativeLayout deviceRoot, Object selected, FormBuilder formBuilder) {
        DeviceTypes.DeviceType selectedType = (DeviceTypes.DeviceType) selected;

        // Only gateways that the settings report for this device class are offered. An empty array
        // leaves the slider enabled but with nothing to pick.
        Gateway[] gateways = commandSetup.getSettings().getGatewaysByDevice(
                selectedType.getType());
        commandSetup.gatewaySpinner.setEnabled(true);
        commandSetup.gatewaySpinner.setInput((Object[])gateways);
        // No gateway is preselected, so OK is disabled here and any re-enabling is left to the
        // form listeners.
        commandSetup.gatewaySpinner.setSelectedItem(null);
        getOkButton().setEnabled(false);
        formBuilder.setTopOffset(DisplayScaler.scaleValue(13));
        formBuilder.newRow();
        // profile is overwritten even when createDevice returns null, so a failed creation
        // discards the previous editor.
        commandSetup.profile = createDevice(deviceRoot, formBuilder,selectedType);
        if (commandSetup.profile != null) {
            commandSetup.profile.setEditState(SetupMode.create);
            formBuilder.setValidatable(commandSetup.profile);
            // remote now points at the unsaved device from the new editor, and the other pages and
            // getHelpUrl read it from here.
            commandSetup.remote = commandSetup.profile.getDevice();
            // A device that is not editable keeps its gateway choice locked.
            if (! commandSetup.remote.isEditable()) {
                commandSetup.gatewaySpinner.setEnabled(false);
            }
            // Both tabs follow supportsCommands, so a device without commands can only be edited
            // on the device page.
            setCommandsTabEnabled(commandSetup.remote.supportsCommands());
            setDirectoryTabEnabled(commandSetup.remote.supportsCommands());
        }

    }

    /**
     * Walks toggles and layouts in parallel, so both arrays must keep the order set in
     * fillContent: device, commands, directory. Inactive tabs are unchecked and hidden, and the
     * two list pages are also emptied. The active page is shown, and a list page is rebuilt from
     * scratch. For example, choosing the commands tab hides the device page without clearing it,
     * hides and empties secondLayout, and rebuilds firstLayout through buildDeviceList.
     */
    void selectTab(ToggleButton activeCard) {
        for (int i = 0; i < commandSetup.toggles.length; i++) {
            ToggleButton button = commandSetup.toggles[i];
            // The active button is never set checked here. Callers must check it themselves, as
            // fillContent does before its first call.
            if (!button.equals(activeCard)) {
                button.setChecked(false);
                commandSetup.layouts[i].setVisibility(View.INVISIBLE);
                if (commandSetup.layouts[i].equals(commandSetup.firstLayout)) {
                    // Emptying a hidden list page means the rebuild on its next selection starts
                    // from an empty layout instead of adding a second copy of the views.
                    commandSetup.firstLayout.removeAllViews();
                } else if (commandSetup.layouts[i].equals(commandSetup.secondLayout)) {
                    commandSetup.secondLayout.removeAllViews();
                }
            } else {
                commandSetup.layouts[i].setVisibility(View.VISIBLE);
                if (!commandSetup.layouts[i].equals(contentLayout)) {
                    // build list
                    if (commandSetup.layouts[i].equals(commandSetup.firstLayout)) {
                        buildDeviceList(commandSetup.firstLayout);
                    } else if (commandSetup.layouts[i].equals(commandSetup.secondLayout)) {
                        buildCommandList(commandSetup.secondLayout);
                        buildChannelPanel(commandSetup.secondLayout);
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation in a modal dialog. The deletion itself is left to DeleteCommandDialog,
     * which receives this dialog and the command.
     */
    void deleteCommand(final Command command) {
        // show modal dialog
        YesNoDialog modalDialog = new DeleteCommandDialog(this, activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(275), command);
        modalDialog.showDialog();
        modalDialog.setTitle("Delete Command");

    }

    void openCommandDialog(Command command, boolean newCommand) {
        // profile must be non-null here. The learn dialog works on a device built from the
        // editor's current state with copyPropertyNames applied, and is not given remote itself.
        LearnDialog learnDialog = new CommandLearnDialog(this, command, newCommand);
        Device2 device = commandSetup.profile.createDevice();
        commandSetup.profile.copyPropertyNames(device);
        learnDialog.show(activity, commandSetup.profile.getCallback(), device, command);
    }

    /**
     * Shows progress and disables the load button, then starts a background task chosen by the
     * gateway's class. Of the three task types, the first also gets the built device and the
     * device id, the second gets only the device id, and the third gets neither. Nothing is
     * started when the device is null, when it has no gateway name, or when the gateway is of any
     * other class.
     */
    void loadCommands(Gateway gateway, String deviceId) {
        getProgress().setVisibility(View.VISIBLE);
        loadButton.setEnabled(false);
        Device2 device = commandSetup.profile.createDevice();
        if (device != null) {
            if (StringUtils.isEmpty(device.getGatewayName())) {
                //don't keep loading
                return;
            }
            if (gateway instanceof HarmonyGateway) {
                ThreadPool.execute(new HarmonyCommandsTask(this, gateway, deviceId, device), "Load Data from Harmony Hub");
            } else if (gateway instanceof SonyIrGateway) {
                ThreadPool.execute(new SonyCommandsTask(this, gateway, deviceId), "Load Data from Sony IR Subsystem");
            } else if (gateway instanceof OpenHabGateway) {
                ThreadPool.execute(new OpenHabItemsTask(this, gateway), "Load OpenHAB Items");
            };
        }
    }

    /**
     * Enabled tabs get black text and disabled tabs white text. setDirectoryTabEnabled follows the
     * same pattern.
     */
    private void setCommandsTabEnabled(boolean onOff) {
       if (onOff) {
           commandSetup.commandsTab.setTextColor(Color.BLACK);
           commandSetup.commandsTab.setEnabled(true);
       } else {
           commandSetup.commandsTab.setTextColor(Color.WHITE);
           commandSetup.commandsTab.setEnabled(false);

       }
    }

    /**
     * Turns IR codes into commands of the current device's command type. The codes are converted
     * here, then handed over together through ThreadPool.executeOnUiThread.
     */
    void addCommands(final IrCode[] irCodes) {
        // Builds one command per IR code in the same order, so an empty input yields an empty
        // array. remote must be set, because it supplies each new command of its own type.
        final Command [] commands = new Command[irCodes.length];
        for (int i = 0; i < irCodes.length; i++) {
            IrCode irCode = irCodes[i];
            Command command = commandSetup.remote.newCommand();
            // The code's function becomes the command id. Signal data is copied only when the
            // command type is a SignalBase, and other command types keep only the id.
            command.setCommandId(irCode.getFunction());
            if (command instanceof SignalBase) {
                ((SignalBase) command).loadFrom(irCode);
            }
            commands[i] = command;

        }
        // The conversion runs on the calling thread, and only the adding of the finished array is
        // posted to the UI thread.
        ThreadPool.executeOnUiThread(new AddCommandsTask(this, commands));
    }

    /**
     * Builds the fixed Device Type and Gateway rows of the device page. In create mode the gateway
     * slider stays disabled until a type is picked. In edit mode the type is preselected and
     * locked, the device's gateways are listed with its current one selected, the editor form is
     * bound, the tabs follow supportsCommands, and OK is enabled straight away.
     */
    private void buildDevicePage(final RelativeLayout deviceRoot) {

        FormBuilder formBuilder = new FormBuilder(deviceRoot, 3);
        formBuilder.setColumnWidths(new int[]{DisplayScaler.scaleValue(165), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(66)});
        getOkButton().setEnabled(false);
        formBuilder.setOnChangeListener(new ValidationListener(this));
        formBuilder.addLabel("Device Type");
        final SetupMode destinationMode = commandSetup.remote == null ? SetupMode.create: SetupMode.edit;
        // The slider is stored in the shared setup, because buildDeviceList later reads its
        // selected type to decide which load buttons to hide.
        commandSetup.deviceTypeSpinner = formBuilder.addSlider();
        commandSetup.deviceTypeSpinner.setInput(SetupDataManager.getInstance().getDeviceTypes());
        formBuilder.newRow();
        commandSetup.deviceTypeSpinner.addSelectionListener(new EditorSelectionListener(this, deviceRoot, formBuilder));
        formBuilder.setFieldBackground(commandSetup.deviceTypeSpinner,true);
        formBuilder.addLabel("Gateway");

        commandSetup.gatewaySpinner = formBuilder.addSlider();
        // The gateway slider is disabled until populateDevice enables it for a chosen type, or
        // until the edit branch below decides.
        commandSetup.gatewaySpinner.addSelectionListener(new GatewaySelectionListener(this));
        commandSetup.gatewaySpinner.setEnabled(false);
        formBuilder.setFieldBackground(commandSetup.gatewaySpinner,true);
        formBuilder.newRow();
        // Edit mode needs both an editor in edit state and a non-null remote, since the branch
        // reads remote's class and gateway name.
        if (commandSetup.profile != null && commandSetup.profile.getEditState() == SetupMode.edit) {
            commandSetup.deviceTypeSpinner.setSelectedItem(DeviceTypes.getDeviceType(commandSetup.remote.getClass()));
            commandSetup.deviceTypeSpinner.setEnabled(false);
            Gateway [] gatewaysByDevice2 = commandSetup.getSettings().getGatewaysByDevice(commandSetup.remote.getClass());
            commandSetup.gatewaySpinner.setInput((Object[])gatewaysByDevice2);
            // The current gateway is looked up by the device's gateway id and preselected.
            Gateway gateway2 = commandSetup.getSettings().findGatewayOfType(commandSetup.remote.getGatewayName(), Gateway.class);
            commandSetup.gatewaySpinner.setSelectedItem(gateway2);
            // The gateway can be changed only when the existing device is both persistent and
            // editable.
            if (commandSetup.remote.isPersistent() &&
                    commandSetup.remote.isEditable()) {
                commandSetup.gatewaySpinner.setEnabled(true);
            } else {
                commandSetup.gatewaySpinner.setEnabled(false);
            }
            // The editor form is bound through the edit branch of createDevice, so its null result
            // is ignored here.
            createDevice(deviceRoot, formBuilder, null);
            setCommandsTabEnabled(commandSetup.remote.supportsCommands());
            setDirectoryTabEnabled(commandSetup.remote.supportsCommands());
            getOkButton().setEnabled(true);
        }

    }

    // command and channel page
    SelectionPanel panel;
    /**
     * Copy button in the command list header. buildDeviceList creates it disabled each time the
     * page is built.
     */
    IconView copyIcon;

    private void setDirectoryTabEnabled(boolean onOff) {
        if (onOff) {
            commandSetup.directoryTab.setTextColor(Color.BLACK);
            commandSetup.directoryTab.setEnabled(true);
        } else {
            commandSetup.directoryTab.setTextColor(Color.WHITE);
            commandSetup.directoryTab.setEnabled(false);
        }
    }

    /**
     * Command list adapter. It is recreated each time the command page is rebuilt, so references
     * to an older adapter go stale after a tab switch.
     */
    SelectableArrayAdapter<Command> adapter;
    /**
     * Adapter of the channel list. buildChannelPanel fills it once, and sortChannels clears and
     * refills it.
     */
    SelectableArrayAdapter<DeviceDirectory.DirectoryEntry> channelAdapter;

    /**
     * Load button of the command page. It is recreated on each rebuild and disabled by
     * loadCommands while a load runs.
     */
    ShiftButton loadButton;


    /**
     * build command list page
     *
     */
    private void buildDeviceList(RelativeLayout pageLayout) {

        // The shared panel field is replaced on every build, so listeners created for an earlier
        // build point at a panel that is no longer shown.
        panel = new StatefulSelectionPanel(this, "");

        adapter = new CommandListAdapter(this, activity, R.layout.listitem);

        panel.build(pageLayout, DisplayScaler.scaleValue(370), ViewGroup.LayoutParams.MATCH_PARENT);
        panel.setItemAdapter(adapter);
        // Without a profile the add button stays disabled.
        panel.getAddButton().setEnabled(commandSetup.profile != null && commandSetup.profile.getDevice().isValid());

        if (commandSetup.profile != null)

        {
            // This device type takes its command list from a temporary device built by its editor
            // rather than from remote, and the cast assumes profile is that type's editor.
            if (commandSetup.remote instanceof IntertechnoPowerDevice) {
                // load data
                IntertechnoPowerDevice intertechnoPowerDevice = ((IntertechnoPowerDeviceEditor) commandSetup.profile).createTempDevice();
                adapter.addAll(intertechnoPowerDevice.getCommands());
            } else {
                // The sort works on a copy, so the array returned by getCommands keeps its order
                // whatever the comparator does.
                Command[] commands = Arrays.copyOf(commandSetup.remote.getCommands(),
                        commandSetup.remote.getCommands().length);
                Arrays.sort(commands, new CommandIdComparator(this));
                adapter.addAll(Arrays.asList(commands));
            }
        } ;

        panel.getEditButton().setOnClickListener(new EditCommandListener(this));
        panel.getDeleteButton().setOnClickListener(new DeleteCommandListener(this));
        panel.getAddButton().setOnClickListener(new AddCommandListener(this));
        copyIcon = new IconView(panel.getContainer().getContext());
        copyIcon.setBackgroundResource(R.drawable.copydoc);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        // A right margin of 203 scaled pixels puts the copy icon beside the panel's own buttons,
        // aligned to the right edge.
        iconLayoutParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(203), 0);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        copyIcon.setLayoutParams(iconLayoutParams);
        copyIcon.setEnabled(false);
        panel.getContainer().addView(copyIcon);
        panel.insertButton(copyIcon, 3);
        panel.applyMargins();

        // Copies the selected command into the learn dialog as a new command.
        copyIcon.setOnClickListener(new CopyCommandListener(this));


        loadButton = new ShiftButton(pageLayout.getContext());
        loadButton.setBackgroundResource(R.drawable.setupbutton);
        // label the load button according to the selected gateway
        Gateway selectedGateway = (Gateway) commandSetup.gatewaySpinner.getSelectedItem();
        if (selectedGateway instanceof HarmonyGateway) {
            loadButton.setShiftedText("Load from Harmony Hub", 16);
        } else if (selectedGateway instanceof SonyIrGateway) {
            loadButton.setShiftedText("Load from Sony infrared configuration", 16);
        } else if (selectedGateway instanceof OpenHabGateway) {
            loadButton.setShiftedText("Load from openHAB items", 16);
        } else if (selectedGateway instanceof IrDroidGateway || selectedGateway instanceof IRTransGateway
                || selectedGateway instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway || selectedGateway instanceof IRBlasterGateway
                || selectedGateway instanceof ItachGateway) {
            // The five IR gateway classes share one label and differ from the gateways above,
            // which load from their own hubs.
            loadButton.setShiftedText("Control Tower", 16);
        } else {
            loadButton.setVisibility(View.INVISIBLE);
        }



        RelativeLayout.LayoutParams loadButtonSpinnerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayScaler.scaleValue(60));
        // Left 420 and top 13. The file load button below uses the same left edge at top 93, 80
        // scaled pixels lower, so the two stack in one column.
        loadButtonSpinnerLayout.setMargins(DisplayScaler.scaleValue(420), DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(30), 0);
        loadButton.setLayoutParams(loadButtonSpinnerLayout);
        loadButton.setPadding(DisplayScaler.scaleValue(13), 0, DisplayScaler.scaleValue(13), 0);
        pageLayout.addView(loadButton);
        loadButton.setOnClickListener(new LoadCommandsListener(this));


        // These rules run after the label choice and can only hide or disable the button. With
        // this gateway class, a device of type BroadlinkDevice hides it.
        if (commandSetup.gatewaySpinner.getSelectedItem() instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway) {

            if (commandSetup.deviceTypeSpinner.getSelectedItem() != null ) {
                if (((DeviceTypes.DeviceType) commandSetup.deviceTypeSpinner.getSelectedItem()).getType().equals(BroadlinkDevice.class)) {
                    loadButton.setVisibility(View.INVISIBLE);
                }
            }
        }else  {
            if (commandSetup.gatewaySpinner.getSelectedItem() instanceof ItachGateway) {
                if (commandSetup.deviceTypeSpinner.getSelectedItem() != null ) {
                    if (((DeviceTypes.DeviceType) commandSetup.deviceTypeSpinner.getSelectedItem()).getType().equals(GcItachRelayDevice.class)
                            || ((DeviceTypes.DeviceType) commandSetup.deviceTypeSpinner.getSelectedItem()).getType().equals(ItachSerialGateway.class)
                            || ((DeviceTypes.DeviceType) commandSetup.deviceTypeSpinner.getSelectedItem()).getType().equals(GcItachSensorDevice.class)) {
                        loadButton.setVisibility(View.INVISIBLE);
                    }
                }

                // With this gateway the button is disabled whatever the type, and it stays so
                // unless the verify task started below changes it.
                loadButton.setEnabled(false);

                // The cast holds because this branch is reached only after the instanceof check on
                // the same selected item.
                final ItachGateway gateway = (ItachGateway) selectedGateway;
                ThreadPool.execute(new ItachVerifyTask(this, gateway),"Itach Gateway Verifyer");

            }
        }


        // Only these IR gateways offer a LIRC button, and on Broadlink devices it is hidden again.
        if (commandSetup.gatewaySpinner.getSelectedItem() instanceof IrDroidGateway
                || commandSetup.gatewaySpinner.getSelectedItem() instanceof IRTransGateway
                || commandSetup.gatewaySpinner.getSelectedItem() instanceof IRBlasterGateway
                || commandSetup.gatewaySpinner.getSelectedItem() instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway) {

            lircButton = new ShiftButton(pageLayout.getContext());
            lircButton.setBackgroundResource(R.drawable.setupbutton);
            lircButton.setShiftedText("Load LIRC file", 16);
            RelativeLayout.LayoutParams lircSpinnerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayScaler.scaleValue(60));
            lircSpinnerLayout.setMargins(DisplayScaler.scaleValue(420), DisplayScaler.scaleValue(93), DisplayScaler.scaleValue(30), 0);
            lircButton.setLayoutParams(lircSpinnerLayout);
            lircButton.setPadding(DisplayScaler.scaleValue(13), 0, DisplayScaler.scaleValue(13), 0);
            pageLayout.addView(lircButton);
            lircButton.setOnClickListener(new LircButtonListener(this));
            if (commandSetup.deviceTypeSpinner.getSelectedItem() != null ) {
                if (((DeviceTypes.DeviceType) commandSetup.deviceTypeSpinner.getSelectedItem()).getType().equals(BroadlinkDevice.class)) {
                    lircButton.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    // commands page
    private void buildCommandList(RelativeLayout pageLayout) {
        final SelectionPanel panel = new SlotSelectionPanel(this, "Commands");
        panel.build(pageLayout, DisplayScaler.scaleValue(300), ViewGroup.LayoutParams.MATCH_PARENT);
        panel.getAddButton().setVisibility(View.INVISIBLE);
        final SelectableArrayAdapter<CommandSetup.Slot> commandAdapter = new SlotAdapter(this, pageLayout.getContext(), R.layout.listitem);
        panel.getEditButton().setOnClickListener(new OpenSearchListener(this, panel, commandAdapter));

        panel.getDeleteButton().setOnClickListener(new ClearCommandListener(this, panel, commandAdapter));



        panel.setItemAdapter(commandAdapter);
        commandAdapter.addAll(commandSetup.getEntries());
    }

    /**
     * build channel panel
     *
     */
    private void buildChannelPanel(RelativeLayout pageLayout) {

        RelativeLayout channelFlipper = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(58));
        layoutParams.setMargins(DisplayScaler.scaleValue(325), DisplayScaler.scaleValue(3), 0, 0);

        channelFlipper.setLayoutParams(layoutParams);
        // The channel id frame starts grey and the sort order frame transparent, matching the id
        // sort used for the first fill below.
        channelFlipper.setBackgroundColor(Color.GRAY);

        // channelFlipper and sortFlipper hold the two sort buttons; the grey one marks the sort
        // mode in effect.
        pageLayout.addView(channelFlipper);

        ShiftButton channelButton = new ShiftButton(getActivity());
        channelButton.setBackgroundResource(R.drawable.setupbutton);
        channelButton.setShiftedText("Channel ID", 16);
        layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(50));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        channelButton.setLayoutParams(layoutParams);
        channelFlipper.addView(channelButton);

        RelativeLayout sortFlipper = new RelativeLayout(getActivity());
        layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(58));
        layoutParams.setMargins(DisplayScaler.scaleValue(484), DisplayScaler.scaleValue(3), 0, 0);

        sortFlipper.setLayoutParams(layoutParams);
        sortFlipper.setBackgroundColor(Color.TRANSPARENT);
        pageLayout.addView(sortFlipper);

        ShiftButton sortButton = new ShiftButton(getActivity());
        sortButton.setBackgroundResource(R.drawable.setupbutton);
        sortButton.setShiftedText("Sort Order", 16);
        layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(50));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        sortButton.setLayoutParams(layoutParams);
        sortFlipper.addView(sortButton);

        // setup delete button
        ShiftImageButton deleteButton = new ShiftImageButton(getActivity());

        deleteButton.setImageResource(R.drawable.delete);
        layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        layoutParams.setMargins(DisplayScaler.scaleValue(630), DisplayScaler.scaleValue(15), 0,0);
        deleteButton.setLayoutParams(layoutParams);
        pageLayout.addView(deleteButton);

        // Both sort listeners receive both frames, so either one can change which frame is
        // highlighted.
        channelButton.setOnClickListener(new SortByIdListener(this, channelFlipper, sortFlipper));

        sortButton.setOnClickListener(new SortByOrderListener(this, channelFlipper, sortFlipper));

        deleteButton.setOnClickListener(new ResetSortOrderListener(this));


        // build button panel
        // A row order changed by dragging is stored at once.
        final SaveOrderPanel channelPanel = new SaveOrderPanel(this, "Channels") {
            @Override
            public void refreshActions() {
                super.refreshActions();
                onConfirm();
            }
        };


        channelAdapter = new OrderAdapter(this, pageLayout.getContext(), R.layout.listitem);
        channelPanel.attachTo(pageLayout, DisplayScaler.scaleValue(325),DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(350), ViewGroup.LayoutParams.MATCH_PARENT, true);
        channelPanel.setAdapter(channelAdapter);
        // The first fill is always by id, whatever sortMode holds; ids must be non-null for the
        // sort.
        DeviceDirectory.DirectoryEntry[] entries = commandSetup.remote.getDirectory().getEntries();
        // The sort happens in place on the array returned by getEntries before it is handed to the
        // adapter.
        Arrays.sort(entries, new NumberComparator(this));
        channelAdapter.addAll(entries);

        channelPanel.getAddButton().setOnClickListener(new AddChannelListener(this));

        channelPanel.getEditButton().setOnClickListener(new EditChannelListener(this, channelPanel));

        channelPanel.getDeleteButton().setOnClickListener(new DeleteChannelListener(this, channelPanel));

        // setup add entry button
        IconView addIcon = new IconView(channelPanel.getHeader().getContext());
        addIcon.setBackgroundResource(R.drawable.plus_plus);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        iconLayoutParams.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(153), 0);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addIcon.setLayoutParams(iconLayoutParams);
        channelPanel.getHeader().addView(addIcon);

        // Adds one entry for each picture file picked.
        addIcon.setOnClickListener(new AddFileListener(this));

        // The right margin of 203 keeps the sort button clear of the add icon, which sits at a
        // right margin of 153.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) channelPanel.getSortButton().getLayoutParams();
        params.rightMargin = DisplayScaler.scaleValue(203);
        channelPanel.getSortButton().setLayoutParams(params);
    }

    /**
     * Refills the channel list from the directory, sorted by id or by order value according to
     * sortMode; the sort field must be non-null in every entry.
     */
    final void sortChannels() {
        DeviceDirectory.DirectoryEntry[] entries = null;
        if (commandSetup.sortMode.equals(CommandSetup.SortMode.id)) {
            entries = commandSetup.remote.getDirectory().getEntries();
            Arrays.sort(entries, new NumberComparator(this));
        } else {
            entries = commandSetup.remote.getDirectory().getEntries();
            Arrays.sort(entries, new OrderComparator(this));

        }
        // Clearing before adding leaves the adapter holding exactly the freshly sorted entries
        // with no duplicates. sortMode must be non-null, or the equals call above throws.
        channelAdapter.clear();
        channelAdapter.addAll(entries);
    }



    @Override
    public String getHelpUrl(String lang) {
        // DialogView asks for the page in its constructor, before the setup of this dialog is set
        if (commandSetup == null) return "de".equals(lang) ? "http://docs.example/handbuch/devices/" : "http://docs.example/manual/devices/";
        if ("de".equals(lang)) {
            if (commandSetup.directoryTab != null && commandSetup.directoryTab.isChecked()) {
                return "http://docs.example/handbuch/spezialkonfigurationen/senderverzeichnis/";
            }

            // Order matters in both chains. If one listed class extends another, only the check
            // that comes first can ever match for the subclass.
            if (commandSetup.remote instanceof ch.cec.ircontrol.broadlink.Device2) {
                return "http://docs.example/handbuch/devices/broadlink-infrared-device/";
            } else if (commandSetup.remote instanceof BroadlinkDevice) {
                return "http://docs.example/handbuch/devices/broadlink-radio-control-device/";
            } else if (commandSetup.remote instanceof ChromecastDevice) {
                return "http://docs.example/handbuch/devices/chromecast-device/";
            } else if (commandSetup.remote instanceof HarmonyDevice) {
                return "http://docs.example/handbuch/devices/harmony-device/";
            } else if (commandSetup.remote instanceof HttpDevice) {
                return "http://docs.example/handbuch/devices/http-device/";
            } else if (commandSetup.remote instanceof IRBlasterDevice) {
                return "http://docs.example/handbuch/devices/irblaster-device/";
            } else if (commandSetup.remote instanceof IrTransDevice) {
                return "http://docs.example/handbuch/devices/irtrans-device/";
            } else if (commandSetup.remote instanceof IntertechnoPowerDevice) {
                return "http://docs.example/handbuch/devices/intertechno-device/";
            } else if (commandSetup.remote instanceof IrDroidDevice) {
                return "http://docs.example/handbuch/devices/irdroid-device/";
            } else if (commandSetup.remote instanceof MyStromBulbDevice) {
                return "http://docs.example/handbuch/devices/mystrom-bulb-device/";
            } else if (commandSetup.remote instanceof MyStromBulbGroupDevice) {
                return "http://docs.example/handbuch/devices/mystrom-bulb-group/";
            } else if (commandSetup.remote instanceof PowerSwitchDevice) {
                return "http://docs.example/handbuch/devices/mystrom-device/";
            } else if (commandSetup.remote instanceof OpenHabDevice) {
                return "http://docs.example/handbuch/devices/openhab-thing/";
            } else if (commandSetup.remote instanceof HueGroup) {
                return "http://docs.example/handbuch/devices/philips-hue-group/";
            } else if (commandSetup.remote instanceof HueLight) {
                return "http://docs.example/handbuch/devices/philips-hue-light/";
            } else if (commandSetup.remote instanceof SonyIrDevice) {
                return "http://docs.example/handbuch/devices/sony-device/";
            } else if (commandSetup.remote instanceof GcItachDevice) {
                return "http://docs.example/handbuch/devices/global-cache-device/";
            } else if (commandSetup.remote instanceof GcItachRelayDevice) {
                return "http://docs.example/handbuch/devices/global-cache-relais-device/";
            } else if (commandSetup.remote instanceof GcItachSensorDevice) {
                return "http://docs.example/handbuch/devices/global-cache-sensor-device/";
            } else if (commandSetup.remote instanceof ItachSerialGateway) {
                return "http://docs.example/handbuch/devices/global-cache-serielles-device/";
            } else if (commandSetup.remote instanceof UdpDeviceGateway) {
                return "http://docs.example/handbuch/devices/udp-device/";
            } else if (commandSetup.remote instanceof AppleTvDevice) {
                return "http://docs.example/handbuch/devices/apple-tv-device/";
            } else if (commandSetup.remote instanceof TcpDeviceGateway) {
                return "http://docs.example/handbuch/devices/tcp-device/";
            } else {
                return "http://docs.example/handbuch/devices/";
            }
        }
        else {
            if (commandSetup.directoryTab != null && commandSetup.directoryTab.isChecked()) {
                return "http://docs.example/manual/special-configurations/channel-directory/";
            }

            if (commandSetup.remote instanceof ch.cec.ircontrol.broadlink.Device2) {
                return "http://docs.example/manual/devices/broadlink-infrared-device/";
            } else if (commandSetup.remote instanceof BroadlinkDevice) {
                return "http://docs.example/manual/devices/broadlink-radio-control-device/";
            } else if (commandSetup.remote instanceof ChromecastDevice) {
                return "http://docs.example/manual/devices/chromecast-device/";
            } else if (commandSetup.remote instanceof HarmonyDevice) {
                return "http://docs.example/manual/devices/harmony-device/";
            } else if (commandSetup.remote instanceof HttpDevice) {
                return "http://docs.example/manual/devices/http-device/";
            } else if (commandSetup.remote instanceof IRBlasterDevice) {
                return "http://docs.example/manual/devices/irblaster-device/";
            } else if (commandSetup.remote instanceof IrTransDevice) {
                return "http://docs.example/manual/devices/irtrans-device/";
            } else if (commandSetup.remote instanceof IntertechnoPowerDevice) {
                return "http://docs.example/manual/devices/intertechno-device/";
            } else if (commandSetup.remote instanceof IrDroidDevice) {
                return "http://docs.example/manual/devices/irdroid-device/";
            } else if (commandSetup.remote instanceof MyStromBulbDevice) {
                return "http://docs.example/manual/devices/mystrom-bulb-device/";
            } else if (commandSetup.remote instanceof MyStromBulbGroupDevice) {
                return "http://docs.example/manual/devices/mystrom-bulb-group/";
            } else if (commandSetup.remote instanceof PowerSwitchDevice) {
                return "http://docs.example/manual/devices/mystrom-device/";
            } else if (commandSetup.remote instanceof OpenHabDevice) {
                return "http://docs.example/manual/devices/openhab-thing/";
            } else if (commandSetup.remote instanceof HueGroup) {
                return "http://docs.example/manual/devices/philips-hue-group/";
            } else if (commandSetup.remote instanceof HueLight) {
                return "http://docs.example/manual/devices/philips-hue-light/";
            } else if (commandSetup.remote instanceof SonyIrDevice) {
                return "http://docs.example/manual/devices/sony-device/";
            } else if (commandSetup.remote instanceof UdpDeviceGateway) {
                return "http://docs.example/manual/devices/udp-device/";
            } else if (commandSetup.remote instanceof GcItachDevice) {
                return "http://docs.example/manual/devices/global-cache-device/";
            } else if (commandSetup.remote instanceof GcItachRelayDevice) {
                return "http://docs.example/manual/devices/global-cache-relais-device/";
            } else if (commandSetup.remote instanceof GcItachSensorDevice) {
                return "http://docs.example/manual/devices/global-cache-sensor-device/";
            } else if (commandSetup.remote instanceof ItachSerialGateway) {
                return "http://docs.example/manual/devices/global-cache-serial-device/";
            } else if (commandSetup.remote instanceof AppleTvDevice) {
                return "http://docs.example/manual/devices/apple-tv-device/";
            } else if (commandSetup.remote instanceof TcpDeviceGateway) {
                return "http://docs.example/manual/devices/tcp-device/";
            } else {
                return "http://docs.example/manual/devices/";
            }

        }
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Runs after the base confirm. A selected gateway writes its id into the editor's device
        // before profile.onConfirm, so the confirm sees the chosen gateway. With no selection the
        // device keeps its previous id. profile must be non-null.
        Gateway gateway = (Gateway) (commandSetup.gatewaySpinner.getSelectedItem());
        if (gateway != null) {
            commandSetup.profile.getDevice().setGatewayId(gateway.getGatewayId());
        }
        commandSetup.profile.onConfirm();
        commandSetup.onShow();

    }

    @Override
    public void fillContent(RelativeLayout content, Object object) {
        // Tabs are 133 scaled pixels wide at offsets 0, 133 and 266, with a disabled filler from
        // 399 to the right edge. The device tab is widened by 3 and shifted left by 3, so it
        // covers -3 to 133 and meets the commands tab.
        int width = DisplayScaler.scaleValue(133);
        int left = DisplayScaler.scaleValue(3);
        commandSetup.deviceTab = new ToggleButton(content.getContext());
        commandSetup.deviceTab.setText("Device");
        commandSetup.deviceTab.setTextOn("Device");
        commandSetup.deviceTab.setTextOff("Device");
        // Clearing the transformation method shows the tab text as given instead of the button
        // default, which can transform it, for example to upper case.
        commandSetup.deviceTab.setTransformationMethod(null);
        commandSetup.deviceTab.setPadding(0, 0, 0, 0);
        commandSetup.deviceTab.setBackgroundResource(R.drawable.tabbutton);
        commandSetup.deviceTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                DisplayScaler.toScaledFloat(16));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width + left, DisplayScaler.scaleValue(60));
        layoutParams.setMargins(left * -1, 0, 0, 0);
        commandSetup.deviceTab.setLayoutParams(layoutParams);
        content.addView(commandSetup.deviceTab);

        commandSetup.commandsTab = new ToggleButton(content.getContext());
        commandSetup.commandsTab.setText("Commands");
        commandSetup.commandsTab.setTextOn("Commands");
        commandSetup.commandsTab.setTextOff("Commands");
        commandSetup.commandsTab.setTransformationMethod(null);
        commandSetup.commandsTab.setBackgroundResource(R.drawable.tabbutton);
        // The commands and directory tabs start disabled with white text. Only populateDevice or
        // the edit branch of buildDevicePage enables them.
        commandSetup.commandsTab.setTextColor(Color.WHITE);
        commandSetup.commandsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                DisplayScaler.toScaledFloat(16));
        RelativeLayout.LayoutParams cardLayout2 = new RelativeLayout.LayoutParams(width, DisplayScaler.scaleValue(60));
        cardLayout2.setMargins(width, 0, 0, 0);
        commandSetup.commandsTab.setPadding(0, 0, 0, 0);
        commandSetup.commandsTab.setLayoutParams(cardLayout2);
        content.addView(commandSetup.commandsTab);
        commandSetup.commandsTab.setEnabled(false);
        commandSetup.directoryTab = new ToggleButton(content.getContext());
        commandSetup.directoryTab.setText("Directory");
        commandSetup.directoryTab.setTextOn("Directory");
        commandSetup.directoryTab.setTextOff("Directory");
        commandSetup.directoryTab.setTransformationMethod(null);
        commandSetup.directoryTab.setTransformationMethod(null);
        commandSetup.directoryTab.setBackgroundResource(R.drawable.tabbutton);
        commandSetup.directoryTab.setTextColor(Color.WHITE);
        commandSetup.directoryTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                DisplayScaler.toScaledFloat(16));
        RelativeLayout.LayoutParams cardLayout3 = new RelativeLayout.LayoutParams(width, DisplayScaler.scaleValue(60));
        cardLayout3.setMargins(2 * width, 0, 0, 0);
        commandSetup.directoryTab.setPadding(0, 0, 0, 0);
        commandSetup.directoryTab.setLayoutParams(cardLayout3);
        content.addView(commandSetup.directoryTab);
        commandSetup.directoryTab.setEnabled(false);
        // The filler only extends the tab strip. It is left out of toggles, so selectTab and the
        // tab listener never touch it.
        ToggleButton toggleDummy = new ToggleButton(content.getContext());
        toggleDummy.setText("");
        toggleDummy.setTextOn("");
        toggleDummy.setTextOff("");
        toggleDummy.setBackgroundResource(R.drawable.tabbutton);
        RelativeLayout.LayoutParams cardLayout4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
        cardLayout4.setMargins(3 * width, 0, 0, 0);
        toggleDummy.setLayoutParams(cardLayout4);
        content.addView(toggleDummy);
        toggleDummy.setEnabled(false);
        commandSetup.toggles = new ToggleButton[]{
                commandSetup.deviceTab,
                commandSetup.commandsTab, commandSetup.directoryTab,};

        ToggleButton[] buttons = commandSetup.toggles;
        for (ToggleButton toggle2 : buttons) {
            toggle2.setOnClickListener(new CommandTabListener(this));
        }

        // All three pages fill the content below a top margin of 70, just under the 60-high tabs.
        // They overlap, and selectTab shows one of them.
        this.contentLayout = new RelativeLayout(content.getContext());
        this.contentLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams deviceParentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        deviceParentLayoutParams.topMargin = DisplayScaler.scaleValue(70);
        contentLayout.setLayoutParams(deviceParentLayoutParams);
        content.addView(contentLayout);
        // The tabs must already exist here, because the edit branch of buildDevicePage calls the
        // tab enable helpers.
        buildDevicePage(this.contentLayout);

        commandSetup.firstLayout = new RelativeLayout(content.getContext());
        commandSetup.firstLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams deviceParentLayoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        deviceParentLayoutParams2.topMargin = DisplayScaler
                .scaleValue(70);
        commandSetup.firstLayout.setLayoutParams(deviceParentLayoutParams2);
        content.addView(commandSetup.firstLayout);

        commandSetup.secondLayout = new RelativeLayout(content.getContext());
        commandSetup.secondLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams deviceParentLayoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        deviceParentLayoutParams3.topMargin = DisplayScaler.scaleValue(70);
        commandSetup.secondLayout.setLayoutParams(deviceParentLayoutParams3);
        content.addView(commandSetup.secondLayout);

        // Each index pairs with the same index in toggles, which selectTab relies on.
        commandSetup.layouts = new RelativeLayout[]{
                this.contentLayout, commandSetup.firstLayout, commandSetup.secondLayout
        };


        // Checked before selectTab, because selectTab only unchecks the other tabs and never
        // checks the active one.
        commandSetup.deviceTab.setChecked(true);
        this.selectTab(commandSetup.deviceTab);
    }

    @Override
    public void onDelete() {
        // After the base delete, the setup is destroyed and both profile and remote are cleared,
        // so a later buildDevicePage starts in create mode.
        super.onDelete();
        commandSetup.onDestroy();
        commandSetup.profile = null;
        commandSetup.remote = null;
    }

    /**
     * Logs out of Control Tower off the UI thread when a session is active.
     */
    @Override
    public void close() {
        super.close();
        ControlTower controlTower = ControlTower.getInstance();
        // The logout runs on the pool only after the base close and only when a session exists, so
        // closing never waits on it.
        if (controlTower.isLoggedIn()) {
            ThreadPool.execute(new ControlTowerLogoutTask(this, controlTower),"Control Tower Logout");
        }

    }

    @Override
    public void onClose() {
        // profile must be non-null here. It gets onShow before the reference is dropped, and
        // remote is left as it was.
        super.onClose();
        commandSetup.profile.onShow();
        commandSetup.profile = null;
    }

}
