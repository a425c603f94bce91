/*
 * Shows a device's commands as a sorted, selectable list in a dialog and lets the user learn a new
 * command and add it to that device. The adapter draws each command as a row with its command id;
 * loadCommands or addCommands sort a batch by id, append it and hide the progress indicator.
 * onContentReady creates the add and search buttons, and the add button stays disabled until
 * setDevice supplies the device that learned commands go to. fillContent puts the adapter into a
 * selection panel and enables OK only while an item is selected.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;
import java.util.Comparator;

public abstract class CommandSelectDialog extends DialogView {

    private ImageButton searchButton;
    private ImageButton addButton;
    private SelectionPanel commandList;

    /**
     * Optional registry for device and gateway lookups; while it is null, getDeviceStore answers
     * with the SetupDataManager singleton.
     */
    private Registry deviceStore;
    /**
     * Built in the constructor, so commands can already be added to it before fillContent attaches
     * it to the selection panel.
     */
    private SelectableArrayAdapter<Command> commandAdapter;
    /**
     * Device that learned commands are added to and saved on; set only through setDevice, and the
     * add button's handler dereferences it.
     */
    private Device2 device;

    public CommandSelectDialog(Activity parentActivity, int width, int height) {
        // The last two sizes go through DisplayScaler.scaleValue, so they follow the display scale
        // rather than being raw pixels.
        super(parentActivity, width, height,
                DisplayScaler.scaleValue(480), DisplayScaler.scaleValue(400));

        commandAdapter = new SelectableArrayAdapter<Command>(parentActivity, R.layout.listitem) {

            @Override
            public View createView(int index, ViewGroup parent) {

                // The local named device holds a Command; the row shows only its command id.
                Command device = getItem(index);

                RelativeLayout content = new RelativeLayout(parent.getContext());
                // Each row spans the list width and has a scaled height of 40.
                AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40));
                content.setLayoutParams(lparams);

                TextView text = new TextView(content.getContext());
                RelativeLayout.LayoutParams clParams =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                text.setText(device.getCommandId());
                // COMPLEX_UNIT_PX keeps Android's font scaling out, so the text size comes only
                // from DisplayScaler.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                text.setTextColor(Color.BLACK);
                text.setLayoutParams(clParams);
                content.addView(text);

                return content;
            }
        };
    }

    /**
     * Looks the device up by id through getDeviceStore; an unknown id returns at once, adding
     * nothing and leaving the progress indicator as it was. The found device stays local, so the
     * field used by the add button is not set here. Commands are appended, so entries already in
     * the adapter are kept.
     */
    public void loadCommands(String deviceId) {

        Device2 device = this.getDeviceStore().findDevice(deviceId);
        if (device == null) {
            return;
        }
        Command[] commands = device.getCommands();
        // Sorts the array from getCommands in place with a case-sensitive String.compareTo on the
        // ids, so "Zoom" comes before "apple" because upper-case letters have lower code points;
        // every command needs a non-null id.
        Arrays.sort(commands, new Comparator() {
            public int compareCommands(Command dev1, Command dev2) {
                return dev1.getCommandId().compareTo(dev2.getCommandId());
            }

            public int compare(Object dev1, Object dev2) {
                return compareCommands((Command) dev1, (Command) dev2);
            }
        });
        this.commandAdapter.addAll(Arrays.asList(commands));
        getProgress().setVisibility(View.INVISIBLE);
    }

    /**
     * Same sort-and-append as loadCommands but for a caller's array, which Arrays.sort reorders in
     * place; an empty array adds nothing but still hides the progress indicator.
     */
    public void addCommands(Command[] commands) {

        Arrays.sort(commands, new Comparator() {
            public int compareCommands(Command dev1, Command dev2) {
                return dev1.getCommandId().compareTo(dev2.getCommandId());
            }

            public int compare(Object dev1, Object dev2) {
                return compareCommands((Command) dev1, (Command) dev2);
            }
        });
        this.commandAdapter.addAll(Arrays.asList(commands));
        getProgress().setVisibility(View.INVISIBLE);
    }

    /**
     * Inserts one command before the first entry whose lower-cased id is greater, so the list
     * stays ordered. Example: list [alpha, Delta] and new "charlie": "charlie" is greater than
     * "alpha", less than "delta", so it goes to index 1. If no entry is greater, including on an
     * empty list or an equal id, it is appended.
     */
    private void addSorted(Command device) {
        int deviceCount = this.commandAdapter.getCount();
        for (int i = 0; i < deviceCount; i++) {
            Command listDevice = this.commandAdapter.getItem(i);
            if (device.getCommandId().toLowerCase().compareTo(listDevice.getCommandId().toLowerCase()) < 0) {
                this.commandAdapter.insert(device, i);
                return;
            }
        }
        this.commandAdapter.add(device);
    }

    @Override
    public void onContentReady(RelativeLayout dialogView) {
        super.onContentReady(dialogView);

        this.addButton = new IconView(dialogView.getContext());
        this.addButton.setBackgroundResource(R.drawable.add);
        this.addButton.setEnabled(false);
        RelativeLayout.LayoutParams amargins = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        amargins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Both 40x40 buttons hang on the right edge; right margins of 130 and 184 put the search
        // button left of the add button.
        amargins.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(130), 0);
        this.addButton.setLayoutParams(amargins);
        dialogView.addView(this.addButton);
        this.addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {

                // The gateway is looked up by the device's gateway name and passed to LearnDialog
                // as found, which may be null.
                Gateway ref = CommandSelectDialog.this.getDeviceStore().findGateway(CommandSelectDialog.this.device.getGatewayName());

                new LearnDialog() {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        final Command command = getModel();
                        // The learned command from getModel is handled in a posted runnable: it is
                        // inserted in order and selected in the list first, then added to the
                        // device, the device is saved, and flag 2 is added on SetupDataManager.
                        CommandSelectDialog.this.post(new Runnable() {
                            @Override
                            public void run() {
                                CommandSelectDialog.this.addSorted(command);
                                CommandSelectDialog.this.commandList.setSelectedItem(command);

                                CommandSelectDialog.this.device.addCommand(command);
                                CommandSelectDialog.this.device.save();
                                SetupDataManager.getInstance().addFlags(2);
                            }
                        });
                    }
                }.show(CommandSelectDialog.this.getActivity(), ref, CommandSelectDialog.this.device, null);
            }
        });

        this.searchButton = new IconView(dialogView.getContext());
        this.searchButton.setBackgroundResource(R.drawable.lupe);
        RelativeLayout.LayoutParams slmargins = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        slmargins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        slmargins.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(184), 0);
        this.searchButton.setLayoutParams(slmargins);
        dialogView.addView(this.searchButton);
        // Starts invisible with no click handler; getSearchButton exposes it so other code can
        // show it and attach one.
        this.searchButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void fillContent(RelativeLayout content, Object model) {

        this.setTitle("Select IR Command");

        this.commandList = new SelectionPanel("") {
            @Override
            public void onItemSelected(Object selection) {
                super.onItemSelected(selection);
                // OK is enabled only while a selection exists, so a null selection disables it
                // again.
                CommandSelectDialog.this.getOkButton().setEnabled(selection != null);
            }
        };

        this.commandList.buildWithDefaultMargins(content, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);

        this.commandList.setAdapter(this.commandAdapter);
    }

    /**
     * Falls back to the SetupDataManager singleton each time deviceStore is unset;
     * setDeviceStore(null) restores that fallback.
     */
    public Registry getDeviceStore() {
        if (this.deviceStore == null) {
            return SetupDataManager.getInstance();
        }
        return this.deviceStore;
    }

    public ImageButton getSearchButton() {
        return this.searchButton;
    }

    /**
     * Needs fillContent to have run, since commandList is created there.
     */
    public Command getSelectedCommand() {
        return (Command) this.commandList.getSelectedItem();
    }

    /**
     * Needs onContentReady to have run first, because addButton is created there.
     */
    public void setDevice(Device2 device) {
        this.device = device;
        this.addButton.setEnabled(true);
    }

    public void setDeviceStore(Registry deviceStore) {
        this.deviceStore = deviceStore;
    }
}
