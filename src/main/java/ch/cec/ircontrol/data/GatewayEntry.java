/*
 * Wraps a gateway as a list row and as a node in a dependency tree. create looks a name up in the
 * trigger store and then in SetupDataManager; when neither has it, the entry keeps only the name,
 * and refreshState marks it not ready. getDataItems and getSubItems both branch on the concrete
 * gateway type: a system lists the gateways of its device ids, a gateway with a source lists that
 * system, and a button device lists its press, double and long macros. defaultImportMode chooses
 * overwrite or import depending on whether SetupDataManager already resolves the gateway id.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.devices.MyStromButtonDevice;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class GatewayEntry extends ListItem {

	private Gateway gateway;
	/**
	 * Set only by the three-argument constructor; it serves as the fallback name and identity when
	 * no gateway object is held.
	 */
	private String gatewayName;

	public GatewayEntry(ListItem parent, Gateway gateway) {
		super(parent);
		this.gateway = gateway;
	}
	
	public GatewayEntry(ListItem parent, Gateway gateway, String name) {
		super(parent);
		this.gateway = gateway;
		setParent(parent);
		gatewayName = name;
	}
	
	/**
	 * The returned entry may wrap a null gateway. For example, create(parent, "gw1") with "gw1" in
	 * neither store yields an entry whose view shows "Unknown Gateway" and "gw1".
	 */
	public static ListItem create(ListItem parent, String name) {			
		Gateway g2 = ContentStore.getTrigger().findGateway(name);
		if (g2 == null) {
			g2 = SetupDataManager.getInstance().findGateway(name);
		}
		return new GatewayEntry(parent, g2, name);
	}

	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(gateway != null ? gateway.getTypeName() : "Unknown Gateway");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The type label uses a top margin of 5 scaled units, while the id column below uses 10.
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(5), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);
		
		tv = new TextView(parent.getContext());
		// The id column prefers the live gateway id over the stored name, the same choice getName
		// makes.
		tv.setText(gateway != null ? gateway.getGatewayId() : gatewayName);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);
		
		addCheckBox(layout);
		
		return layout;
	}

	@Override
	public String getName() {
		// Without a gateway the name passed in is returned.
		return gateway != null ? gateway.getGatewayId() : gatewayName;
	}
	
	@Override
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		IRControlApplication.getCurrentActivity();
		
		if (getParent() != null) {
			getParent().onDialogClosed(listener);
			return;
		}
	}
	
	@Override
	public boolean isMatch(ListItem target, String sourceId, String newId) {
		if (target instanceof GatewayEntry) {
			// Renaming changes the wrapped gateway's id in place. An entry with no gateway never
			// matches.
			if (gateway != null && gateway.getGatewayId().equals(sourceId)) {
				gateway.setId(newId);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int compareByTypeAndName(ListItem another) {
		// Between two gateway entries with different type strings, the order is by type, compared
		// case-insensitively with the other entry's type as receiver, which reverses the usual
		// direction. Equal types fall back to the base comparison.
		if (another instanceof GatewayEntry && !another.getType().equals(getType())) {
			return another.getType().compareToIgnoreCase(getType());
		} else {
			return super.compareByTypeAndName(another);
		}
	}

	@Override
	protected int getSortOrder() {
		return 2;
	}

	@Override
	public String getDefaultName() {
		return gateway.getGatewayId();
	}

	@Override
	public DataItem[] getDataItems() {
		ArrayList<DataItem> items = new ArrayList<DataItem>();
		if (gateway instanceof BluesoundSystem) {
			BluesoundSystem system = (BluesoundSystem)gateway;
			DataItem dataItem;
			// Null ids are skipped, and contains (which relies on DataItem equality) keeps each id
			// to one data item.
			for (String target : system.getDeviceIds()) {
				if (target != null) {
					dataItem = new DataItem(DataItem.ItemType.GATEWAY, target);
					if (!items.contains(dataItem)) {
						items.add(dataItem);
					}
				}
			}
		} else if (gateway instanceof MyStromButtonDevice) {
			MyStromButtonDevice button = (MyStromButtonDevice)gateway;
			DataItem dataItem;
			// A macro counts only when it is non-null and non-empty. The same macro name used for
			// two press kinds is added once.
			if (button.getPressMacro() != null && button.getPressMacro().length() > 0) {
				dataItem = new DataItem(DataItem.ItemType.MACRO, button.getPressMacro());
				if (!items.contains(dataItem)) {
					items.add(dataItem);
				}
			}
			if (button.getDoubleMacro() != null && button.getDoubleMacro().length() > 0) {
				dataItem = new DataItem(DataItem.ItemType.MACRO, button.getDoubleMacro());
				if (!items.contains(dataItem)) {
					items.add(dataItem);
				}
			} 
			if (button.getLongMacro() != null && button.getLongMacro().length() > 0) {
				dataItem = new DataItem(DataItem.ItemType.MACRO, button.getLongMacro());
				if (!items.contains(dataItem)) {
					items.add(dataItem);
				}
			} 
		}
		
		return items.toArray(new DataItem[items.size()]);
	}

	@Override
	public int compareTo(Object another) {
		// Ordering is delegated to compareByTypeAndName, and the argument is cast to ListItem
		// without a check.
		return compareByTypeAndName((ListItem)another);
	}

	@Override
	public ListItem[] getSubItems() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// These branches mirror getDataItems but produce list entries; any other gateway type has
		// no children.
		if (gateway instanceof BluesoundSystem) {
			BluesoundSystem system = (BluesoundSystem)gateway;
			ListItem item;
			for (String target : system.getDeviceIds()) {
				if (target != null) {
					// Each child is built through create, so it wraps whichever gateway the id
					// resolves to, or only the id.
					item = create(this, target);
					items.add(item);
				}
			}
		} else if (gateway instanceof BluesoundGateway) {
			BluesoundSystem system = ((BluesoundGateway) gateway).getSource();
			if (system != null) {
				ListItem item = create(this, system.getGatewayId());
				items.add(item);
			}
		} else if (gateway instanceof MyStromButtonDevice) {
			MyStromButtonDevice button = (MyStromButtonDevice)gateway;
			// Unlike getDataItems, duplicates are not removed here, so one macro bound to two
			// press kinds gives two children.
			if (!StringUtils.isEmpty(button.getPressMacro())) {
				items.add(MacroEntry.create(this, button.getPressMacro()));
			}
			if (!StringUtils.isEmpty(button.getDoubleMacro())) {
				items.add(MacroEntry.create(this, button.getDoubleMacro()));
			} 
			if (!StringUtils.isEmpty(button.getLongMacro())) {
				ListItem item = MacroEntry.create(this, button.getLongMacro());
				items.add(item);
			} 
		}
		return items.toArray(new ListItem[items.size()]);
	}
	
	@Override
	public boolean isGroup() {
		// Only an entry nested under a parent is a group.
		return getParent() != null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof GatewayEntry) {
			GatewayEntry other = (GatewayEntry)o;
			if (gateway == null) {
				// Without a gateway, two entries are equal only if both lack a gateway and they
				// are either the same object or share a non-null name. With a gateway, equality is
				// delegated to the gateway objects.
				return other.gateway == null && (this == o || (gatewayName != null && gatewayName.equals(other.gatewayName)));
			}
			return gateway.equals(other.gateway);
		}
		return super.equals(o);
	}
	
	@Override
	public String getType() {
		return "Gateway";
	}

	public Gateway getGateway() {
		return gateway;
	}


	@Override
	public void detach() {
		// Clearing the reference first means that afterwards getName falls back to gatewayName and
		// refreshState marks the entry not ready.
		gateway = null;
		super.detach();
	}


	@Override
	public void refreshState() {
		super.refreshState();
		// Checked after the base refresh, so a missing gateway ends not ready whatever the base
		// decided.
		if (gateway == null) {
			setReady(false);
		}
	}

	@Override
	protected ImportMode defaultImportMode() {
		// If SetupDataManager already resolves this gateway id, the import replaces the existing
		// gateway; otherwise it is added as new.
		DataItem di = new DataItem(DataItem.ItemType.GATEWAY, gateway.getGatewayId());
		if (di.isResolved(SetupDataManager.getInstance())) {
			return ImportMode.OVERWRITE;
		}
		return ImportMode.IMPORT;		
	}

}
