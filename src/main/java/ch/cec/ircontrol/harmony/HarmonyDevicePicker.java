package ch.cec.ircontrol.harmony;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;

/**
 * This dialog can be used to pick a harmony device which is configured for the harmony hub.
 * Entries in the list can be selected and confirmed.
 */
public abstract class HarmonyDevicePicker extends DialogView
{
	private SelectableArrayAdapter<JsonObjectNode> itemAdapter;
	private SelectionPanel picker;

	/**
	 * Constructor
	 * @param parent
	 * 		Parent activity of the dialog.
	 * @param width
	 * 		Passed on to the dialog.
	 * @param maxItemCount
	 * 		Passed on to the dialog.
	 * @param itemHeight
	 * 		Passed on to the dialog.
	 * @param offset
	 * 		Passed on to the dialog.
	 */
	public HarmonyDevicePicker(Activity parent, int width, int maxItemCount, int itemHeight, int offset)
	{
		super(parent, width, maxItemCount, itemHeight, offset);

		itemAdapter = new SelectableArrayAdapter<JsonObjectNode>(parent, R.layout.listitem)
		{
			@Override
			public View createView(int position, ViewGroup parent)
			{
				RelativeLayout panel = new RelativeLayout(parent.getContext());
				// Each row is 55 scaled units high. The title sits at top margin 3 and the id at
				// 30, so the two single lines do not overlap.
				AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(55));
				panel.setLayoutParams(lparams);

				JsonObjectNode tag = getItem(position);

				TextView title = new TextView(panel.getContext());
				// A missing attribute can show up in the title as "null".
				title.setText(tag.getAttribute("manufacturer") + " " + tag.getAttribute("model"));
				title.setTextSize(0, DisplayScaler.toScaledFloat(18));
				title.setTextColor(Color.BLACK);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
				title.setLayoutParams(params);
				title.setLines(1);
				title.setEllipsize(TextUtils.TruncateAt.END);
				panel.addView(title);

				TextView description = new TextView(panel.getContext());
				description.setText(tag.getAttribute("id"));
				description.setTextSize(0, DisplayScaler.toScaledFloat(14));
				description.setTextColor(Color.BLACK);

				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(6), 0);
				description.setLayoutParams(params);
				description.setLines(1);
				description.setEllipsize(TextUtils.TruncateAt.END);
				panel.addView(description);

				return panel;
			}
		};
	}

	@Override
	public void fillContent(RelativeLayout content, Object data)
	{
		picker = new SelectionPanel("")
		{
			@Override
			public void onItemSelected(Object result)
			{
				super.onItemSelected(result);
				// OK is enabled only while an item is selected, so getSeectedDevice() is non-null
				// after confirming.
				HarmonyDevicePicker.this.getOkButton().setEnabled(result != null);
			}
		};

		picker.buildWithDefaultMargins(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		picker.setItemAdapter(itemAdapter);
	}

	/**
	 * Returns the config node which represents the device you selected.
	 * @return
	 * 		Config node which has been selected.
	 */
	public JsonObjectNode getSeectedDevice()
	{
		// Valid only after fillContent() has built the picker; before that picker is null.
		return (JsonObjectNode)picker.getSelectedItem();
	}

	/**
	 * Adds the devices you like to see in the result list.
	 * @param input
	 * 		Array of device nodes
	 * 		you like to see in the result list.
	 */
	public void setInput(JsonObjectNode[] input)
	{
		// Adds to the items already shown; calling it twice lists devices twice.
		itemAdapter.addAll(Arrays.asList(input));
	}
}
