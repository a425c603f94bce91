/*
 * Serves as an ArrayAdapter base whose subclasses build each row in createView. getView then gives
 * the row at the SelectionPanel's selected position the listselected background and clears the
 * background of every other row, or of all rows when no selector is set.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.SelectionPanel;

public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

    private SelectionPanel selector;

    public SelectableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public abstract View createView(int position, ViewGroup parent);

    public void setSelector(SelectionPanel selector) {
        this.selector = selector;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is asked for on every call, and convertView is not passed on. Clearing
        // the background keeps a row that was selected before from keeping its highlight, and a
        // null row is returned unchanged.
        View v = createView(position, parent);
        if (v != null) {
            if (selector != null && position == selector.getSelectedPosition()) {
                v.setBackgroundResource(R.drawable.listselected);
            }
            else v.setBackground(null);
        }
        return v;
    }
}
