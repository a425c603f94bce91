/*
 * Builds and shows a dialog for picking one source of dynamic properties: gateways and devices
 * from a registry, plus the app store gateway and the application itself. The constructor creates
 * the list adapter and the frame and shows the frame at once; populateList must be called
 * afterwards to fill the list, and setService before that if a registry other than the default is
 * wanted. Picking a row stores it and enables OK. On confirm the onClosed hook runs, where
 * subclasses read getSelected.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDescriptor;
import ch.cec.ircontrol.gateway.AppStoreGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceSelectDialog
{
    /**
     * Last row picked in the panel; null until a pick is made.
     */
    private DeviceDescriptor selected;
    /**
     * Registry that gateways and devices are read from; when null, getService falls back to the
     * SetupDataManager singleton.
     */
    private Registry service;
    private SelectableArrayAdapter<DeviceDescriptor> adapter;
    private DialogView frame;
    
    public DeviceSelectDialog() {
        super();
        final Activity activity = IRControlApplication.getCurrentActivity();
        // Each row shows the type name on the left and the gateway id at a fixed scaled offset of
        // 300, so the second column lines up across rows.
        this.adapter = new SelectableArrayAdapter<DeviceDescriptor>(activity, R.layout.listitem) {
            @Override
            public View createView(final int n, final ViewGroup viewGroup) {
                final DeviceDescriptor deviceDescriptor = this.getItem(n);
                final RelativeLayout relativeLayout = new RelativeLayout(viewGroup.getContext());
                // -1 is MATCH_PARENT, so the row spans the list width at a scaled height of 40.
                relativeLayout.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(40)));
                final TextView textView = new TextView(relativeLayout.getContext());
                textView.setText(deviceDescriptor.getTypeName());
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is given in pixels that are
                // already scaled.
                textView.setTextSize(0, DisplayScaler.toScaledFloat(18));
                textView.setTextColor(-16777216);
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                textView.setLayoutParams(layoutParams);
                relativeLayout.addView(textView);
                final TextView textView2 = new TextView(relativeLayout.getContext());
                textView2.setText(deviceDescriptor.getGatewayId());
                textView2.setTextSize(0, DisplayScaler.toScaledFloat(18));
                textView2.setTextColor(-16777216);
                final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams2.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(3), 0, 0);
                textView2.setLayoutParams(layoutParams2);
                relativeLayout.addView(textView2);
                return relativeLayout;
            }
        };
        // The frame is shown from the constructor, so the list first appears empty until
        // populateList adds the entries.
        this.frame = new DialogView(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(500)) {
            @Override
            public void onConfirm() {
                // onClosed runs after the base confirm handling, so a subclass reading getSelected
                // there sees the final pick.
                super.onConfirm();
                DeviceSelectDialog.this.onClosed();
            }
            
            @Override
            public void fillContent(final RelativeLayout relativeLayout, final Object o) {
                final SelectionPanel selectionPanel = new SelectionPanel("Dynamic Properties") {
                    @Override
                    public void onItemSelected(final Object selected) {
                        super.onItemSelected(selected);
                        // OK is enabled by a non-null pick and disabled again when the selection
                        // is cleared.
                        getOkButton().setEnabled(selected != null);
                        DeviceSelectDialog.this.selected = (DeviceDescriptor)selected;
                    }
                };
                selectionPanel.buildWithDefaultMargins(relativeLayout, -1, -1, true);
                selectionPanel.hideButtons();
                selectionPanel.setItemAdapter(DeviceSelectDialog.this.adapter);
            }
        };
        this.frame.showDialog();
    }
    
    public void onClosed() {
    }
    
    public void setService(final Registry service) {
        this.service = service;
    }
    
    /**
     * Keeps only gateways and devices whose hasDynamicProperties is true, adds the two fixed
     * sources, sorts the whole list and appends it to the adapter.
     */
    public void populateList() {
        final ArrayList list = new ArrayList<>();
        for (final Gateway gateway : this.getService().getGateways()) {
            if (gateway.hasDynamicProperties()) {
                list.add(gateway);
            }
        }
        for (final Device2 device2 : this.getService().getDevices()) {
            if (device2.hasDynamicProperties()) {
                list.add(device2);
            }
        }
        // These two entries are listed whatever the registry holds.
        list.add(new AppStoreGateway());
        list.add(IRControlApplication.getInstance());
        // Sorted by type name, entries of the same type by gateway id
        Collections.sort(list, new Comparator() {
            // Type names are tested for equality case-sensitively but compared ignoring case. For
            // example, types "ITACH" and "iTach" are not equal, so their type names are compared,
            // give 0 and the gateway ids are never reached. For equal types with ids "b" and "A",
            // the order is "A", then "b".
            public int compareDevices(final DeviceDescriptor deviceDescriptor, final DeviceDescriptor deviceDescriptor2) {
                String s;
                String s2;
                if (deviceDescriptor.getTypeName().equals(deviceDescriptor2.getTypeName())) {
                    s = deviceDescriptor.getGatewayId();
                    s2 = deviceDescriptor2.getGatewayId();
                }
                else {
                    s = deviceDescriptor.getTypeName();
                    s2 = deviceDescriptor2.getTypeName();
                }
                return s.compareToIgnoreCase(s2);
            }
            
            @Override
            public int compare(final Object o, final Object o2) {
                return this.compareDevices((DeviceDescriptor)o, (DeviceDescriptor)o2);
            }
        });
        this.adapter.addAll(list);
    }
    
    public DeviceDescriptor getSelected() {
        return this.selected;
    }
    
    /**
     * Falls back to the SetupDataManager singleton when no registry was set, so calling setService
     * is optional.
     */
    public Registry getService() {
        if (this.service == null) {
            return SetupDataManager.getInstance();
        }
        return this.service;
    }
}
