/*
 * Shows one action as a row in the data list and keeps its references up to date. createView shows
 * the action's display name, a second column naming its target, and, when the item is not ready,
 * an error line picked by action type. onDialogClosed opens the action's editor. On save it
 * notifies the listener and can pass a device rename up to the root page item. isMatch rewrites
 * the device, gateway, page or macro name the action refers to when that object is renamed, and
 * reports whether anything changed.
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
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.ActionDialogTask;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class ActionItem extends ListItem {
	
	private Action action;


	public ActionItem(ListItem source, Action action) {
		super(source);
		this.action = action;
	}

	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		// A row that is not ready is 75 tall instead of 50, which leaves room for the error line
		// placed at top margin 44.
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(isReady() ? 50 : 75)));
		TextView trigger = new TextView(parent.getContext());
		trigger.setText(this.action.getDisplayName());
		trigger.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		trigger.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		trigger.setLayoutParams(layoutParams);

		layout.addView(trigger);
		TextView substitute = new TextView(parent.getContext());
		// The second column sits at left margin 300. Action types not listed here, and
		// CommandAction labels that fromLabel doesn't recognise, leave it empty.
		if (this.action instanceof DeviceCommand)
			substitute.setText(((DeviceCommand)this.action).getDevice() + " (" + ((DeviceCommand)this.action).getCommand() + ")");
		else if (this.action instanceof PageAction)
			substitute.setText(((PageAction)this.action).getFile());
		else if (this.action instanceof MacroAction)
			substitute.setText(((MacroAction)this.action).getMacroId());
		else if (this.action instanceof CommandAction) {
			CommandAction.CommandType type = CommandAction.CommandType.fromLabel(((CommandAction)this.action).getCommand());
			if (type != null) 
				substitute.setText(type.name());
		}
		substitute.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		substitute.setTextColor(Color.BLACK);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		substitute.setLayoutParams(layoutParams);

		layout.addView(substitute);

		if (!isReady()) {
			// The error line starts as the display name, and the type checks below overwrite it.
			// An action that matches none of them keeps the display name.
			TextView error = new TextView(parent.getContext());
			error.setText(this.action.getDisplayName());
			error.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
			error.setTextColor(Color.BLACK);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(44), DisplayScaler.scaleValue(13), 0);
			error.setLayoutParams(layoutParams);
			layout.addView(error);
			if (this.action instanceof DeviceCommand) {
				DataItem[] dataItems = getDataItems();
				// Only exactly two data items count. If item 0 is not of type DEVICE, item 1's
				// availability is used. Any other count gives "Device not found". Example: item 1
				// is the device and is available, so the text is "Command not found".
				boolean deviceAvail = dataItems.length == 2 && (DataItem.ItemType.DEVICE.equals(dataItems[0].getType()) ? dataItems[0].isAvailable() : dataItems[1].isAvailable());
				error.setText(deviceAvail ? "Command not found" : "Device not found");
			}
			if (this.action instanceof PageAction)
				error.setText("Target page not found");
			if (this.action instanceof MacroAction)
				error.setText("Macro not found");
			if (this.action instanceof BluesoundAction)
				error.setText("Bluesound System not found");
			if (this.action instanceof CommandAction) {
				DataItem[] dataItems = getDataItems();
				// Only a single dependency is interpreted. With none, or with several, the error
				// line keeps the display name.
				if (dataItems.length == 1) {
					if (DataItem.ItemType.DEVICE.equals(dataItems[0].getType()))
						error.setText("Device not found");					
					if (DataItem.ItemType.GATEWAY.equals(dataItems[0].getType()))
						error.setText("Gateway not found");										
				}					 
			}
		}
		
		addCheckBox(layout);
		
		return layout;
	}
	
	@Override
	public String getName() {
		return "Action";
	}

	@Override
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		Activity activity = IRControlApplication.getCurrentActivity();
		
		ActionEditor ref = this.action.createEditor();
		// Only DeviceCommand editors are wrapped, so only device renames made in the editor can be
		// passed on to other references.
		if (this.action instanceof DeviceCommand)
			ref = new ReferenceAwareWrapper(ref, this.action);
		
		// A final copy is needed because the anonymous task below reads the editor.
		final ActionEditor finalEditor = ref;
		
		ActionDialogTask task = new ActionDialogTask(null, ref) {
			
			@Override
			public void saveChanges() {
				super.saveChanges();
				// The listener is called after onConfirm, so it receives the action after the
				// editor's confirm step.
				finalEditor.onConfirm();
				if (listener != null)
					listener.onResult(action);
				if (finalEditor instanceof ReferenceAwareWrapper && ((ReferenceAwareWrapper)finalEditor).isRefsChecked()) {
					String oldRef = ((ReferenceAwareWrapper)finalEditor).getOriginalName();
					// walk up to the root item
					ListItem hierarchyItem = ActionItem.this;
					// Follows the getSource chain to the top. The rename is passed on only if the
					// top item is a PageTask, using a fresh DeviceItem as the source so that
					// isMatch takes its device branch. The result is ignored.
					while (hierarchyItem.getSource() != null)
						hierarchyItem = hierarchyItem.getSource();
					if (hierarchyItem instanceof PageTask) { 
						DeviceItem deviceItem = new DeviceItem(null, oldRef);
						hierarchyItem.isMatch(deviceItem, oldRef, ((DeviceCommand)action).getDevice());
					}
				}
			}
		};
		task.setRegistry(new CompositeRepository(ContentStore.getTrigger(), SetupDataManager.getInstance()));
		task.showEditDialog(activity);
	}
	
	@Override
	public boolean isMatch(ListItem source, String oldName, String newName) {
		// Set when any branch changes a reference. Several branches may apply, but the result is
		// just true or false.
		boolean resolved = false;
		if (source instanceof GatewayEntry) {
			if (this.action instanceof BluesoundAction) {
				BluesoundAction bsAction = (BluesoundAction)this.action;
				// The system name is compared first. The "device" parameter is checked only if the
				// system does not match, and it is replaced by removing it and adding it again.
				if (bsAction.getSystem().equals(oldName)) {
					bsAction.setSystem(newName);
					resolved = true;
				}
				else if (oldName.equals(bsAction.getParameterValue("device"))) {
						bsAction.removeParameter("device");
						bsAction.addParameter("device", newName);
						resolved = true;	
				}
			}
			if (this.action instanceof HueActionCommand) {
				HueActionCommand hueAction = (HueActionCommand)this.action;
				// Only targets of the form "HUE-" plus the old name plus "-" are changed, and only
				// that prefix is replaced.
				if (hueAction.getDevice().startsWith("HUE-" + oldName + "-")) {
					// Example: oldName "Bridge", newName "Hall", device "HUE-Bridge-Light1". The
					// first 10 characters are replaced, giving "HUE-Hall-Light1".
					hueAction.setDevice("HUE-" + newName + hueAction.getDevice().substring(("HUE-" + oldName).length()));
					resolved = true;
				}
			}
			if (this.action instanceof CommandAction) {
				CommandAction ca = (CommandAction)this.action;
				if (CommandAction.CommandType.fireDynamicProperty.getLabel().equals(ca.getCommand())) {
					DynamicProperty dp = new DynamicProperty(ca.getArgument()); 
					// Only gateway-sourced dynamic properties whose host equals oldName are
					// changed. The argument and the single parameter are both set to the same new
					// URI.
					if (DynamicProperty.SourceType.Gateway.equals(dp.getType()) && dp.getHost().equals(oldName)) {
						dp.setHost(newName);
						ca.setArgument(dp.toUri());
						ca.setParameters(new String[] {dp.toUri()});
						resolved = true;
					}						
				}
			}
		}		
		if (source instanceof DeviceItem) {
			if (this.action instanceof DeviceCommand) {
				DeviceCommand deviceCommand = (DeviceCommand)this.action;
				// A device is renamed only on an exact, case-sensitive name match.
				if (deviceCommand.getDevice().equals(oldName)) {
					deviceCommand.setDevice(newName);
					resolved = true;
				}	
			}
			if (this.action instanceof BluesoundAction) {
				BluesoundAction bsAction = (BluesoundAction)this.action;
				if (bsAction.getParameterValue("device") != null && bsAction.getParameterValue("device").equals(oldName)) {
					bsAction.removeParameter("device");
					bsAction.addParameter("device", newName);
					resolved = true;						
				}
			}
			if (this.action instanceof CommandAction) {
				CommandAction ca = (CommandAction)this.action;
				if (CommandAction.CommandType.fireDynamicProperty.getLabel().equals(ca.getCommand())) {
					DynamicProperty dp = new DynamicProperty(ca.getArgument()); 
					// Same rewrite as in the gateway branch, but for properties whose source type
					// is Device.
					if (DynamicProperty.SourceType.Device.equals(dp.getType()) && dp.getHost().equals(oldName)) {
						dp.setHost(newName);
						ca.setArgument(dp.toUri());
						ca.setParameters(new String[] {dp.toUri()});
						resolved = true;
					}						
				}
			}
		}
		if (source instanceof PageTask) {
			if (this.action instanceof PageAction) {
				PageAction pageAction = (PageAction)this.action;
				// A page rename affects only PageActions that point to the old file name.
				if (pageAction.getFile().equals(oldName)) {
					pageAction.setFile(newName);
					resolved = true;
				}
			}			
		}
		if (source instanceof MacroEntry) {
			if (this.action instanceof MacroAction) {
				MacroAction macroAction = (MacroAction)this.action;
				// A macro rename affects only MacroActions with the same id.
				if (macroAction.getMacroId().equals(oldName)) {
					macroAction.setMacroId(newName);
					resolved = true;
				}
			}			
		}
		return resolved;
	}
	
	@Override
	public String getDefaultName() {
		// The trigger, not the display name, gives the default name.
		return this.action.getTrigger();
	}
	
	@Override
	public DataItem[] getDataItems() {
		ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
		// The dependencies listed here are the data items that createView checks for availability.
		addActionDeps(dataItems, this.action);
		return dataItems.toArray(new DataItem[dataItems.size()]);
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public ListItem[] getSubItems() {
		// Reports itself as a group but never has child rows.
		return new ListItem[0];
	}

	@Override
	public String getType() {
		return "Action";
	}

	@Override
	protected int getSortOrder() {
		return 10;
	}
	
	
}
