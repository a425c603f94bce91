/*
 * Presents one device as a row in a hierarchical list of setup elements, backed either by a live
 * Device2 or only by a name taken from setup. createView draws a row with the device type and its
 * gateway id, or a placeholder and the stored name when there is no device. getSubItems turns the
 * device's gateway, its bulb ids for bulb groups, its directory entries and its five directory
 * actions into child list items. getDataItems walks the same sources to produce deduplicated
 * dependency records. After detach clears the device, the null-device paths apply.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.devices.MyStromBulbGroupDevice;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.CommandSetup;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class DeviceItem extends ListItem {

    /**
     * The live device; null for items built from a setup name and after detach, which switches
     * several methods to their name-based branches.
     */
    private Device2 device;
    /**
     * Set only by the name constructor and read only when device is null; items built from a
     * Device2 leave it null.
     */
    private String deviceName;

    public DeviceItem(ListItem parent, Device2 dev)
    {
        super(parent);
        device = dev;
    }

    public DeviceItem(ListItem parent, String fromSetup )
    {
        super(parent);
        deviceName = fromSetup;
    }

    @Override
    public RelativeLayout createView(ViewGroup parent) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        // Width -1 is MATCH_PARENT; the row height is 50 units scaled for the display.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(50));
        layout.setLayoutParams(params);

        TextView txt1 = new TextView(parent.getContext());
        txt1.setText(device != null? device.getTypeName() : "Unknown Device");
        txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        txt1.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams pos1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pos1.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
        txt1.setLayoutParams(pos1);

        layout.addView(txt1);


        TextView txt2 = new TextView(parent.getContext());
        txt2.setText(device != null? device.getGatewayId(): deviceName);
        txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX,DisplayScaler.toScaledFloat(18));
        txt2.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams pos2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The second label starts 300 scaled units from the left, so the id sits beside the type
        // name on the same line rather than below it.
        pos2.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
        txt2.setLayoutParams(pos2);

        layout.addView(txt2);


        // Added after both labels, so in the RelativeLayout it is drawn above them.
        addCheckBox(layout);

        return layout;
    }


    @Override
    public String getName() {
        // A live device is named by its gateway id; otherwise the stored setup name is used.
        if (device != null) {
            return device.getGatewayId();
        } else {
            return deviceName;
        }
    }

    @Override
    public void onDialogClosed(final DialogActivity.ResultListener listener) {
        Activity context = IRControlApplication.getCurrentActivity();

        // A nested item hands the request to its parent, so only a root item opens a CommandSetup
        // on its own device.
        if(getParent() != null) {
            getParent().onDialogClosed(listener);
        } else {


            CommandSetup deviceSetup = new CommandSetup() {
                @Override
                public void onShow() {
                    super.onShow();
                    // The listener gets this item's device as soon as the setup is shown, not when
                    // it is closed.
                    if(listener != null)
                        listener.onResult(device);
                }
            };
            // The settings are the same composite of the content store trigger and the setup data
            // manager that ElementEditDialog uses for picture categories.
            deviceSetup.setSettings(new CompositeRepository(ContentStore.getTrigger(), SetupDataManager.getInstance()));
            deviceSetup.initialize(context, device);
        }
    }

    @Override
    public boolean isMatch(ListItem parent, String oldName, String newName) {
        boolean changed = false;
        // Under a DeviceItem parent, a device whose gateway id equals oldName is given newName as
        // its id.
        if(parent instanceof DeviceItem) {
            if(device.getGatewayId().equals(oldName)) {
                device.setId(newName);
                changed =  true;

            }
        }
        // Under a GatewayEntry parent, the device's gateway name is compared with oldName and its
        // gateway id is set to newName.
        if (parent instanceof GatewayEntry) {
            if(device.getGatewayName().equals(oldName)) {
                device.setGatewayId(newName);
                changed =  true;
            }
        }
        ListItem[] items = this.getSubItems();
        // Only directory entries and action items are asked; the first child reporting a match
        // returns true at once and the rest are skipped.
        for(ListItem subItem: items) {

            if(subItem instanceof  DirectoryEntry) {
                if(subItem.isMatch(parent,oldName,newName))
                    return true;
            } else if (subItem instanceof ActionItem ) {
                if(subItem.isMatch(parent,oldName,newName))
                    return true;
            }
        }

        return changed;
    }

    @Override
    public int compareByTypeAndName(ListItem other) {
        // Device items of different types are ordered case-insensitively by type, reversed because
        // the other item's type is compared against this one's.
        if(other instanceof  DeviceItem && !other.getType().equals(getType())) {
            return other.getType().compareToIgnoreCase(getType());
        } else {
            return super.compareByTypeAndName(other);
        }
    }

    @Override
    public String getDefaultName() {
        return device.getGatewayId();
    }

    @Override
    public DataItem[] getDataItems() {
        ArrayList<DataItem> deps = new ArrayList<DataItem>();
        if(device == null) {
            // An item with no device has no dependencies.
            return new DataItem[0];
        }
        String gt = device.getGatewayName();
        if(gt != null) {
            deps.add(new DataItem(DataItem.ItemType.GATEWAY,gt));
        }

        DeviceDirectory dir = device.getDirectory();
        if(dir != null) {
            for (int i = 0; i < dir.entryCount(); i++) {
                DeviceDirectory.DirectoryEntry ent = dir.getSortedEntry(i);
                String bm = ent.getBitmap();
                // Bitmaps starting with "int/" and the value "NONE" are not recorded; for example
                // "int/tv.png" is skipped, while "photos/tv.png" becomes a PICTURE dependency.
                if (!bm.startsWith("int/") && !"NONE".equals(bm)) {

                    deps.add(new DataItem(DataItem.ItemType.PICTURE, bm));
                }
            }

            // Each of the five directory actions contributes its own dependencies through
            // addActionDeps.
            addActionDeps(deps, dir.getPrefix1Action());
            addActionDeps(deps, dir.getPrefix10Action());
            addActionDeps(deps, dir.getDoubleAction());
            addActionDeps(deps, dir.getSufix1Action());
            addActionDeps(deps, dir.getSufix10Action());
        }

        if(device instanceof MyStromBulbGroupDevice) {
            String[] ids = ((MyStromBulbGroupDevice) device).getBulbIds();
            // Each bulb of a group becomes a GATEWAY dependency unless an equal DataItem is
            // already listed; for a gateway named "b1" and bulbs "b1" and "b2", only "b2" is added
            // here.
            for(String bulbId: ids) {
                DataItem item = new DataItem(DataItem.ItemType.GATEWAY, bulbId);
                // skip gateways that are already listed
                if (!deps.contains(item)) {
                    deps.add(item);
                }
            }

        }



        // The directory pass runs a second time; the check compares against a FileItem while
        // the list holds DataItems.
        if(dir != null) {
            for (int i = 0; i < dir.entryCount(); i++) {
                DeviceDirectory.DirectoryEntry ent = dir.getSortedEntry(i);
                String bm = ent.getBitmap();
                if (!bm.startsWith("int/") && !"NONE".equals(bm)) {
                    FileItem pic = new FileItem(this,bm);
                    if (!deps.contains(pic)) {
                        pic.setParent(this);

                        deps.add(new DataItem(DataItem.ItemType.PICTURE, bm));
                    }
                }
            }

            addActionDeps(deps, dir.getPrefix1Action());
            addActionDeps(deps, dir.getPrefix10Action());
            addActionDeps(deps, dir.getDoubleAction());
            addActionDeps(deps, dir.getSufix1Action());
            addActionDeps(deps, dir.getSufix10Action());
        }


        // This pass keeps the first occurrence of each equal DataItem in its original order, so a
        // picture "a.png" recorded by both directory passes is returned once.
        ArrayList<DataItem> unique = new ArrayList<DataItem>();
        for (DataItem d : deps) {
            if (!unique.contains(d)) {
                unique.add(d);
            }
        }
        return unique.toArray(new DataItem[unique.size()]);


    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast to ListItem, so any other type throws ClassCastException.
        return this.compareByTypeAndName((ListItem) another);
    }

    @Override
    public ListItem[] getSubItems() {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if(device == null) {
            return new ListItem[0];
        }

        // Children come in a fixed order: the gateway, any bulb gateways, directory entries in
        // sorted order, then the non-null actions prefix1, prefix10, double, suffix1 and suffix10.
        items.add(GatewayEntry.create(this,device.getGatewayName()));

        if(device instanceof MyStromBulbGroupDevice) {
            String[] ids = ((MyStromBulbGroupDevice) device).getBulbIds();
            for(String bulb: ids) {
                items.add(GatewayEntry.create(this,bulb));
            }
        }

        DeviceDirectory dir = device.getDirectory();

        if(dir != null) {
            for (int i = 0; i < dir.entryCount(); i++) {
                DeviceDirectory.DirectoryEntry ent = dir.getSortedEntry(i);
                items.add(new DirectoryEntry(this,ent));
            }
            if(dir.getPrefix1Action() != null) {
                items.add(new ActionItem(this, dir.getPrefix1Action()));            }
            if(dir.getPrefix10Action() != null){
                items.add(new ActionItem(this,dir.getPrefix10Action()));
            }
            if(dir.getDoubleAction() != null) {
                items.add(new ActionItem(this,dir.getDoubleAction()));
            }
            if(dir.getSufix1Action() != null) {
                items.add(new ActionItem(this,dir.getSufix1Action()));
            }
            if(dir.getSufix10Action() != null) {
                items.add(new ActionItem(this,dir.getSufix10Action()));
            }
        }



        return items.toArray(new ListItem[items.size()]);
    }

    @Override
    public boolean isGroup() {
        // Only an item with a parent is a group; ElementEditDialog edits groups through
        // onDialogClosed instead of a nested dialog.
        return getParent() != null;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof  DeviceItem) {
            // Two device-backed items are equal when their devices are equal; without a device,
            // base equality decides.
            return device != null ? device.equals(((DeviceItem)obj).device) : super.equals(obj);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String getType() {
        return "Device";
    }

    @Override
    protected int getSortOrder() {
        // The sort rank this class reports to ListItem.
        return 3;
    }

    public Device2 getDevice() {
        return device;
    }

    @Override
    public void detach() {
        // The device is cleared before the base detach runs; after that getName returns
        // deviceName, which is null for items built from a Device2.
        device = null;
        super.detach();
    }

    @Override
    public String toString() {
        if(device != null) {
            return device.toString();
        } else {
            return super.toString();
        }
    }

    @Override
    public void refreshState() {
        super.refreshState();
        // Only name-only items are checked: when no DEVICE data item with that name is available,
        // the item is marked not ready, on top of the base refresh.
        if(device == null) {
            DataItem i = new DataItem(DataItem.ItemType.DEVICE, deviceName);
            if(!i.isAvailable()) {
                setReady(false);
            }
        }

    }

    @Override
    protected ImportMode defaultImportMode() {
        // If a device with this name already resolves in the setup data, the default is OVERWRITE;
        // otherwise it is IMPORT.
        boolean available = new DataItem(DataItem.ItemType.DEVICE,getName()).isResolved(SetupDataManager.getInstance());
        if(available) {
            return ImportMode.OVERWRITE;
        } else if (!available) {
            return ImportMode.IMPORT;
        } else {
            return null;
        }
    }
}
