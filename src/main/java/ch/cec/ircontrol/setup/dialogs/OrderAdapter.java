/*
 * List adapter for directory entries that renders each entry as one row with its id and name. It
 * numbers entries as they arrive: every add goes through addItem, which sets the id to the current
 * count plus one before appending.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;
import static ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;

class OrderAdapter extends SelectableArrayAdapter<DirectoryEntry>{
	final CommandSetupDialog page;
	OrderAdapter(CommandSetupDialog page,Context context, int id) {
		super(context, id);
		this.page=page;
	}
		@Override public View createView(int i, ViewGroup parent) {
			DirectoryEntry channel = (DirectoryEntry)this.getItem(i);
			RelativeLayout row = new RelativeLayout(parent.getContext());
			// Rows get AbsListView layout params because a list view is their parent; each row is
			// 40 scaled pixels high.
			AbsListView.LayoutParams r=new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					scaleValue(40));
			row.setLayoutParams(r);
			{
				TextView text = new TextView(parent.getContext());
				text.setText(Integer.toString(channel.getId()));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
				text.setTextColor(Color.BLACK);
				LayoutParams p=new LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				// The id sits at a 6 scaled left margin and the name at 50, so the two appear side
				// by side on one line.
				p.setMargins(scaleValue(6), scaleValue(3), 0, 0);
				text.setLayoutParams(p);
				row.addView(text);
			}
			{
				TextView text = new TextView(parent.getContext());
				text.setText(channel.getName());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
				text.setTextColor(Color.BLACK);
				LayoutParams p=new LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				p.setMargins(scaleValue(50), scaleValue(3), 0, 0);
				text.setLayoutParams(p);
				row.addView(text);
			}
			return row; 
		}
		public void addItem(DirectoryEntry item) {
			// Example: with three rows present, a new entry gets id 4, replacing any id it had
			// before.
			item.setId(getCount()+1);
			super.add(item);
		}
		/**
		 * Overriding add sends every add call, including calls from other classes, through the
		 * numbering in addItem.
		 */
		@Override public void add(DirectoryEntry item) {
			addItem(item);
		}

}
