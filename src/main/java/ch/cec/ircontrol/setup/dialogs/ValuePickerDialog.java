/*
 * Dialog that lists arbitrary objects by their toString text and lets the user pick one. The
 * constructor creates the adapter, so addItems can be called before the dialog content exists.
 * fillContent builds the selection panel around that adapter. getSelectedValue reads the panel,
 * which exists only after fillContent has run.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

public abstract class ValuePickerDialog extends DialogView {

    private Activity activity;
    private SelectionPanel panel;
    private SelectableArrayAdapter<Object> adapter;


    public ValuePickerDialog(Activity activity, String title, int posX, int posY) {
        super(activity, posX, posY, DisplayScaler.scaleValue(535), DisplayScaler.scaleValue(465));
        setTitle(title);
        this.activity = activity;
        // Each row is built fresh on every createView call: a layout 40 units high holding an
        // 18-unit black label, with all sizes scaled by DisplayScaler.
        adapter = new SelectableArrayAdapter<Object>(activity, R.layout.listitem) {

            @Override
            public View createView(int position, ViewGroup parent) {
                String item = getItem(position).toString();
                RelativeLayout rl = new RelativeLayout(parent.getContext());
                // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT, so the row spans the list
                // width and the label wraps its text.
                rl.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(40)));
                TextView label = new TextView(rl.getContext());
                label.setText(item);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                label.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-2, -2);
                rlp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                label.setLayoutParams(rlp);
                rl.addView(label);
                return rl;
            }

        };

    }


    @Override
    public void fillContent(RelativeLayout rl, Object dialogContent) {
        panel = new SelectionPanel("") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                // OK is enabled only while a non-null item is selected.
                getOkButton().setEnabled(item != null);
            }
        };
        panel.buildWithDefaultMargins(rl, -1, -1, false);
        panel.setItemAdapter(adapter);
    }

    public void addItems(Object[] itemNames) {
        adapter.addAll(itemNames);
    }

    public Object getSelectedValue() {
        return panel.getSelectedItem();
    }

}
