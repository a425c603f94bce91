/*
 * Wraps a device directory entry as a list row that shows a fixed "Directory Entry" label next to
 * the directory name. The item reports itself as a group with no sub-items, and its only data item
 * is a picture built from the directory bitmap. onDialogClosed builds a channel editor for the
 * directory; when a channel is saved, it refreshes this item's state and then reports the
 * directory to the listener.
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
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.ChannelEditor;
import ch.cec.ircontrol.widget.DisplayScaler;

public class DirectoryEntry extends ListItem {
	
	private DeviceDirectory.DirectoryEntry directory;

	public DirectoryEntry(ListItem parent, DeviceDirectory.DirectoryEntry directory) {
		super(parent);
		this.directory = directory;
	}
	
	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		// The row height is a fixed 50 units passed through DisplayScaler, and the margins and
		// text sizes below go through the same scaling.
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		
		TextView tv = new TextView(parent.getContext());
		tv.setText("Directory Entry");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);

		tv = new TextView(parent.getContext());
		tv.setText(directory.getName());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The name column starts at a left margin of 350 scaled units. Both text views fill the
		// parent width, so they are placed only by their left margins, with no layout rules
		// relating them.
		layoutParams.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);
		
		addCheckBox(layout);
		
		return layout;
	}	

	@Override
	public String getName() {
		return directory.getName();
	}

	@Override
	public void onDialogClosed(final DialogActivity.ResultListener listener) {
		Activity activity = IRControlApplication.getCurrentActivity();
		
		new ChannelEditor(activity, directory) {
			@Override
			public void onChannelSaved() {
				super.onChannelSaved();
				refreshState();
				listener.onResult(directory);
			}
		};
	}
	
	@Override
	public boolean isMatch(ListItem target, String sourceId, String newId) {
		// Rename propagation never applies to a directory entry, so it reports no match for any
		// target or id.
		return false;
	}

	@Override
	protected int getSortOrder() {
		return 11;
	}

	@Override
	public String getDefaultName() {
		return directory.getName();
	}

	@Override
	public DataItem[] getDataItems() {
		return new DataItem[] {new DataItem(DataItem.ItemType.PICTURE, directory.getBitmap())};
	}
	
	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public ListItem[] getSubItems() {
		return new ListItem[0];
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DirectoryEntry) {
			// Equality is by directory name only, so two entries that wrap different directory
			// objects with the same name compare equal. Anything that is not a DirectoryEntry
			// falls through to the ListItem comparison.
			return directory.getName().equals(((DirectoryEntry)o).getName());
		}
		return super.equals(o);
	}
	
	@Override
	public String getType() {
		return "Directory Entry";
	}
}
