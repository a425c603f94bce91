/*
 * Wraps a macro as a list row and as a node whose children are its actions. create looks the name
 * up in the trigger store and then in SetupDataManager, and falls back to a name-only entry that
 * has no actions and ends not ready after refreshState. Data items are gathered from every action
 * through addActionDeps. isMatch renames the macro itself and passes the rename down to each
 * action child. A top-level entry opens a MacroEditor from onDialogClosed, while nested entries
 * forward to their parent.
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
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.MacroEditor;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class MacroEntry extends ListItem {

	private Macro macro;
	/**
	 * Set only for an entry built from a name, which create uses when no macro with that name was
	 * found.
	 */
	private String macroName;
	
	public MacroEntry(ListItem parent, Macro macro) {
		super(parent);
		this.macro = macro;
	}
	
	public MacroEntry(ListItem parent, String name) {
		super(parent);
		this.macroName = name;
	}
	
	public static ListItem create(ListItem parent, String name) {
		Macro m2 = ContentStore.getTrigger().findMacro(name);
		if (m2 == null) {
			m2 = SetupDataManager.getInstance().findMacro(name);
		}
		final MacroEntry result;
		if (m2 != null) {
			result = new MacroEntry(parent, m2);
		} else {
			result = new MacroEntry(parent, name);
		}
		
		result.setParent(parent);
		
		return result;
	}

	@Override
	public RelativeLayout createView(ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(50)));
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(macro != null ? macro.getMacroId() : macroName);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(layoutParams);
		layout.addView(tv);
		
		addCheckBox(layout);
		
		return layout;
	}

	@Override
	public String getName() {
		// Like the view, this falls back to the stored name for an entry built from a name only.
		return macro != null ? macro.getMacroId() : macroName;
	}
	
	@Override
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		if (getParent() != null) {
			getParent().onDialogClosed(listener);
			return;
		}
		
		
		Activity activity = IRControlApplication.getCurrentActivity();
		
		// The editor receives the macro field, which is null for a name-only entry.
		new MacroEditor().show(activity, macro);
	}

	@Override
	public boolean isMatch(ListItem target, String sourceId, String newId) {
		// The result is accumulated instead of returned early, so the macro id and every matching
		// action are all updated in one call. The method returns true if either the macro or any
		// action matched.
		boolean result = false;
		if (target instanceof MacroEntry) {
			if (macro != null && macro.getMacroId().equals(sourceId)) {
				result = true;
				macro.setMacroId(newId);
			}
		}
		
		// Each call wraps the macro's actions in new ActionItems and asks each one to apply the
		// rename; children that are not ActionItems are skipped.
		ListItem[] subItems = getSubItems();
		for (ListItem subItem : subItems) {
			if (subItem instanceof ActionItem) {
				if (subItem.isMatch(target, sourceId, newId)) {
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	protected int getSortOrder() {
		return 5;
	}
	
	@Override
	public String getDefaultName() {
		return macro.getMacroId();
	}

	@Override
	public DataItem[] getDataItems() {
		ArrayList<DataItem> items = new ArrayList<DataItem>();
		if (macro != null) {
			{
				Action[] actions = macro.getActions();
				for (Action action : actions) {
					// The dependencies of every action are collected into one list through the
					// inherited addActionDeps.
					addActionDeps(items, action);
				}
			}
		}
		
		return items.toArray(new DataItem[items.size()]);
	}

	@Override
	public boolean isGroup() {
		return getParent() != null;
	}

	@Override
	public ListItem[] getSubItems() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// an entry for a macro that could not be found has no actions
		if (macro != null) {
			Action[] actions = macro.getActions();
			for (Action action : actions) {
				items.add(new ActionItem(this, action));
			}
		}
		return items.toArray(new ListItem[items.size()]);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof MacroEntry) {
			// Equality is by getName, so an entry that found its macro and a name-only entry with
			// the same id compare equal.
			return getName().equals(((MacroEntry)o).getName());
		}
		return super.equals(o);
	}
	
	@Override
	public String getType() {
		return "Macro";
	}

	public Macro getMacro() {
		return macro;
	}

	@Override
	public void refreshState() {
		super.refreshState();
		// A name-only entry is always not ready after a refresh, whatever the base decided.
		if (macro == null) {
			setReady(false);
		}
	}

	@Override
	protected ImportMode defaultImportMode() {
		// As for gateways, the import overwrites when SetupDataManager already resolves the macro
		// id and imports it as new otherwise.
		DataItem di = new DataItem(DataItem.ItemType.MACRO, macro.getMacroId());
		if (di.isResolved(SetupDataManager.getInstance())) {
			return ImportMode.OVERWRITE;
		}
		return ImportMode.IMPORT;
	}
}
