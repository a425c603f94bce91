/*
 * Presents a dynamic property as a list row of host and URI, and links it to the device or gateway
 * it reads from. The property's source type drives every branch: a Device source gives a DEVICE
 * data item and a DeviceItem child, a Gateway source gives a GATEWAY data item and a GatewayEntry
 * child, and any other type gives neither. isMatch rewrites the stored host when that source is
 * renamed. Dialog handling is forwarded to the parent item.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.device.DynamicProperty.SourceType;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.DisplayScaler;

public class DynamicProperty extends ListItem {
	
	private ch.cec.ircontrol.device.DynamicProperty property;

	public DynamicProperty(ListItem parent, ch.cec.ircontrol.device.DynamicProperty group) {
		super(parent);
		this.property = group;
	}
	
	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(property.getHost());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);

		tv = new TextView(parent.getContext());
		tv.setText(property.toUri());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		// The URI column is a fixed 300 units wide at a 300-unit offset. It is limited to one line
		// and ellipsized at the start, so the tail of a long URI stays visible.
		layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(300), ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		tv.setEllipsize(TextUtils.TruncateAt.START);
		tv.setMaxLines(1);
		
		layout.addView(tv);
		
		addCheckBox(layout);
		
		return layout;
	}	

	@Override
	public String getName() {
		return property.getPath();
	}

	@Override
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		// A top-level property does nothing here; only an item with a parent reacts, by forwarding
		// the listener upward.
		if (getParent() != null) {
			getParent().onDialogClosed(listener);
		}
	}

	@Override
	public boolean isMatch(ListItem target, String sourceId, String newId) {
		// A rename applies only when the target kind agrees with the source type (DeviceItem with
		// Device, GatewayEntry with Gateway) and the stored host equals sourceId. For example,
		// host "tv" of type Device, renamed from "tv" to "tv2" with a DeviceItem target, gets host
		// "tv2" and returns true. A property with a null host never matches.
		if ((target instanceof DeviceItem && SourceType.Device.equals(property.getType()) && property.getHost() != null && property.getHost().equals(sourceId)) ||
				(target instanceof GatewayEntry && SourceType.Gateway.equals(property.getType()) && property.getHost() != null && property.getHost().equals(sourceId))) {
			property.setHost(newId);
			return true;
		}
		return false;
	}

	@Override
	protected int getSortOrder() {
		return 10;
	}

	@Override
	public String getDefaultName() {
		// Joins host and URI with a slash, e.g. host "amp" and URI "vol" give "amp/vol"; equals
		// relies on this string.
		return property.getHost() + "/" + property.toUri();
	}

	@Override
	public DataItem[] getDataItems() {
		if (SourceType.Device.equals(property.getType())) {
			return new DataItem[]{new DataItem(DataItem.ItemType.DEVICE, property.getHost())};
		} else if (SourceType.Gateway.equals(property.getType())) {
			return new DataItem[]{new DataItem(DataItem.ItemType.GATEWAY, property.getHost())};
		} else {
			return new DataItem[0];
		}
	}
	
	@Override
	public boolean isGroup() {
		// Only a property nested under a parent counts as a group.
		return getParent() != null;
	}

	@Override
	public ListItem[] getSubItems() {
		if (SourceType.Device.equals(property.getType())) {
			return new ListItem[]{new DeviceItem(this, property.getHost())};
		} else if (SourceType.Gateway.equals(property.getType())) {
			// The gateway is looked up in the trigger store first and then in SetupDataManager. If
			// both miss, a GatewayEntry is still created with a null gateway and keeps the host as
			// its name.
			Gateway gateway = ContentStore.getTrigger().findGateway(property.getHost());
			if (gateway == null) {
				gateway = SetupDataManager.getInstance().findGateway(property.getHost());
			}
			return new ListItem[]{new GatewayEntry(this, gateway, property.getHost())};
		} else {
			return new ListItem[0];
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Two properties with the same host and URI are equal even if their paths, and therefore
		// their getName values, differ.
		if (o instanceof DynamicProperty && ((DynamicProperty)o).getDefaultName().equals(getDefaultName())) {
			return true;
		}
		return super.equals(o);
	}
	
	@Override
	public String getType() {
		return "Dynamic Property";
	}
}
