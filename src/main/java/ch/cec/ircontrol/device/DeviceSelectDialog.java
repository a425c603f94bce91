/*
 * Shows a dialog that lists the entries of a SonyIrGateway and returns the one the user picks.
 * Each row shows the manufacturer and name on top and the id beneath. The constructor builds the
 * adapter, which stays empty until setInput fills it. fillContent creates the selection panel and
 * attaches that same adapter to it. The OK button is enabled only while an entry is selected, so a
 * confirm handler that reads getDevice sees a selected entry.
 */
package ch.cec.ircontrol.device;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

public class DeviceSelectDialog extends DialogView {

    private SelectionPanel selectionPanel;
    /**
     * Holds the rows shown in the list; it is created once per dialog and filled only through
     * setInput.
     */
    private SelectableArrayAdapter<SonyIrGateway.DeviceInfo> adapter;
    private Activity activity;

    public DeviceSelectDialog(Activity parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height);
        this.activity = parent;

        // Each row is built in createView as a container 46 scaled units high holding two
        // single-line black text views that are cut off with an ellipsis at the end and placed by
        // top margin.
        adapter = new SelectableArrayAdapter<SonyIrGateway.DeviceInfo>(parent, R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup group) {
                RelativeLayout listItem = new RelativeLayout(group.getContext());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(46));
                listItem.setLayoutParams(layoutParams);

                SonyIrGateway.DeviceInfo info = getItem(position);

                TextView labelText = new TextView(listItem.getContext());
                labelText.setText(info.getManufacturer() + " " + info.getName());
                // The size is given in raw pixels after scaling, so the text follows DisplayScaler
                // and not the system font-size setting.
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));

                labelText.setTextColor(0xFF000000);
                RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsText.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
                labelText.setLayoutParams(paramsText);
                labelText.setLines(1);
                labelText.setEllipsize(TextUtils.TruncateAt.END);
                listItem.addView(labelText);

                TextView text = new TextView(listItem.getContext());
                text.setText(info.getId());
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(14));
                text.setTextColor(0xFF000000);
                RelativeLayout.LayoutParams paramsText2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A top margin of 26 units puts the id below the label, which starts at 3 units; a
                // RelativeLayout would otherwise place both views at the top edge.
                paramsText2.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(6), 0);
                text.setLayoutParams(paramsText2);
                text.setLines(1);
                text.setEllipsize(TextUtils.TruncateAt.END);
                listItem.addView(text);

                return listItem;
            }
        };

    }

    @Override
    public void fillContent(RelativeLayout parentLayout, Object model) {
        setTitle("Select Device");
        selectionPanel = new SelectionPanel("") {
            @Override
            public void onItemSelected(Object selectedItem) {
                // The base handling runs first, then OK is enabled only for a non-null selection,
                // so clearing the selection disables confirming again.
                super.onItemSelected(selectedItem);
                getOkButton().setEnabled(selectedItem != null);
            }
        };

        selectionPanel.buildWithDefaultMargins(parentLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
        selectionPanel.setItemAdapter(adapter);
    }

    public SonyIrGateway.DeviceInfo getDevice() {
        // Needs fillContent to have run first, because the panel is created there; the selected
        // object is cast to the entry type.
        return (SonyIrGateway.DeviceInfo) selectionPanel.getSelectedItem();
    }

    public void setInput(SonyIrGateway sony) {
        // Adds the collection returned by the gateway's isActive() to the adapter, which the panel
        // shows once fillContent has linked the two.
        adapter.addAll(sony.isActive());
    }

}
