/*
 * Base dialog for picking one gateway from a list. The constructor sets up an adapter whose rows
 * show each gateway's type name and id side by side. setItems sorts gateways into that adapter,
 * and fillContent places it in a selection panel that enables OK only while an item is selected.
 * getSelectedValue reads the choice back from that panel. The class is abstract, so a subclass is
 * what gets shown.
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
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;
import java.util.Comparator;

public abstract class GatewayListDialog extends DialogView
{
	private SelectableArrayAdapter<Gateway> adapter;
	private SelectionPanel panel;
	private Activity activity;

	public GatewayListDialog(Activity activity, String title, int paneWidth, int paneHeight)
	{
		super(activity, paneWidth, paneHeight, DisplayScaler.scaleValue(535), DisplayScaler.scaleValue(465));
		setTitle(title);
		this.activity = activity;
		adapter = new SelectableArrayAdapter<Gateway>(activity,R.layout.listitem) {
			
			// Builds each row as a layout 40 units high holding two black 18-unit labels. The type
			// name sits at left margin 6 and the gateway id at left margin 250, so the ids line up
			// in one column.
			@Override
			public View createView(int position, ViewGroup parent)
			{
				RelativeLayout rl = null;
				Gateway gw = getItem(position);
				TextView tv;
				rl = new RelativeLayout(parent.getContext());
				rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));
				tv = new TextView(rl.getContext());
				tv.setText(gw.getTypeName());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				tv.setTextColor(Color.BLACK);
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0,0);
					tv.setLayoutParams(lp);
				}
				rl.addView(tv);
				tv = new TextView(rl.getContext());
				tv.setText(gw.getGatewayId());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				tv.setTextColor(Color.BLACK);
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DisplayScaler.scaleValue(250), DisplayScaler.scaleValue(3), 0,0);
					tv.setLayoutParams(lp);
				}
				rl.addView(tv);
				return rl;
			}
		};
	}
	
	
	/**
	 * Creates the panel that getSelectedValue reads, so this must run before that call.
	 */
	@Override
	public void fillContent(RelativeLayout workspace, Object dlgData)
	{
		panel = new SelectionPanel("") {
			@Override
			public void onItemSelected(Object aItem)
			{
				super.onItemSelected(aItem);
				GatewayListDialog.this.getOkButton().setEnabled(aItem!=null);
			}
		};
		panel.buildWithDefaultMargins(workspace, RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, false);
		panel.setItemAdapter(adapter);
	}


	/**
	 * Sorts the given array in place, which changes the caller's array order, then adds it to the
	 * adapter.
	 */
	public void setItems(Gateway[] input)
	{
		Arrays.sort(input, new Comparator() {
			public int compareGateways(Gateway gw1, Gateway gw2)
			{
				String id1, id2;
				{
					// Gateways of the same XML type are ordered by id, and others by type name,
					// both ignoring case. For example, ids "b" and "A" of one type sort as "A",
					// "b", while gateways of different types follow the order of their type names.
					if (gw1.getXmlType().equals(gw2.getXmlType()))
					{
						id1 = gw1.getGatewayId();
						id2 = gw2.getGatewayId();
					}
					else
					{
						id1 = gw1.getTypeName();
						id2 = gw2.getTypeName();
					}
					return id1.compareToIgnoreCase(id2);
				}
			}
			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareGateways((Gateway)lhs, (Gateway)rhs);
			}
		});
		adapter.addAll(input);
	}
	
	/**
	 * The panel exists only after fillContent has run.
	 */
	public Gateway getSelectedValue()
	{
		return (Gateway) panel.getSelectedItem();
	}

}
