/*
 * Shows one ScheduledMacro as a list row: the schedule type's label, the macro name, and the
 * schedule with its range, each at a fixed scaled x offset, followed by the inherited checkbox.
 * Its one child is a MacroEntry, looked up by name first in the content store trigger and then in
 * the setup data. Renames go through isMatch, which updates the scheduled macro's name and then
 * asks that child. Editing opens a MacroSchedulerDialog, and closing it reports the macro back to
 * the caller's listener.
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
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.MacroSchedulerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class MacroTask extends ListItem {

	private ScheduledMacro macro;

	public MacroTask( ListItem parent, ScheduledMacro macro ) {
		super( parent );
		this.macro = macro;
	}

	@Override
	public RelativeLayout createView( ViewGroup parent ) {
		RelativeLayout layout = new RelativeLayout( parent.getContext() );
		// The row is 50 scaled units high. The three texts start at scaled x offsets of 6, 200 and
		// 400, all 10 down from the top.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue( 50 ) );
		layout.setLayoutParams( layoutParams );
		TextView txtName = new TextView( layout.getContext() );
		txtName.setText( macro.getType().getLabel() );
		txtName.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtName.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins( DisplayScaler.scaleValue(6),  DisplayScaler.scaleValue( 10 ), 0, 0 );

		layout.addView( txtName, layoutParams2 );

		TextView txtExecution = new TextView( layout.getContext() );
		txtExecution.setText( macro.getMacro() );
		txtExecution.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtExecution.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.setMargins(  DisplayScaler.scaleValue( 200 ),  DisplayScaler.scaleValue( 10 ), 0, 0 );

		layout.addView( txtExecution, layoutParams3 );

		TextView txtSchedule = new TextView( layout.getContext() );
		txtSchedule.setText( macro.describe() + " " + macro.describeRange() );
		txtSchedule.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtSchedule.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams4.setMargins(  DisplayScaler.scaleValue( 400 ),  DisplayScaler.scaleValue( 10 ), 0, 0 );

		layout.addView( txtSchedule, layoutParams4 );
		
		addCheckBox( layout );

		return layout;
	}

	@Override
	public String getName() {
		return macro.getMacro();
	}

	@Override
	public void onDialogClosed( final DialogActivity.ResultListener listener ) {

		Activity activity = IRControlApplication.getCurrentActivity();

		// The anonymous subclass runs the dialog's own close handling first and then hands the
		// possibly edited ScheduledMacro to the listener.
		MacroSchedulerDialog macroSchedulerDialog = new MacroSchedulerDialog( macro ) {
			@Override
			public void onClose() {
				super.onClose();
				listener.onResult( MacroTask.this.macro );
			}
		};
		// The dialog gets a combined registry with the same lookup order as getSubItems: content
		// store trigger first, then the setup data manager.
		macroSchedulerDialog.setMacrotask( new CompositeRepository( ContentStore.getTrigger(), SetupDataManager.getInstance() ) );
		macroSchedulerDialog.show( activity );
	}

	@Override
	public boolean isMatch( ListItem control, String oldValue, String newValue ) {
		boolean result = false;
		// The name is rewritten only for a MacroEntry control whose old name equals the current
		// macro name. For example, oldValue "Light" and newValue "Lamp" on a task naming "Light"
		// set "Lamp" and make the result true.
		if( control instanceof MacroEntry && macro.getMacro().equals( oldValue ) ) {
			macro.setMacro( newValue );
			result = true;
		}
		// Children are built after any rename, so the entry is resolved under the new name.
		ListItem[] subControls = getSubItems();
		for( ListItem subControl : subControls ) {
			if( subControl instanceof MacroEntry ) {
				// The child call comes before the OR, so every MacroEntry is asked even once
				// result is already true.
				result = subControl.isMatch( control, oldValue, newValue ) || result;
			}
		}
		return result;
	}

	@Override
	public String getDefaultName() {
		return macro.getMacro();
	}
	
	@Override
	public DataItem[] getDataItems() {
		// A null or empty macro name gives an empty array; otherwise there is exactly one MACRO
		// item carrying the name.
		if( macro.getMacro() != null && macro.getMacro().length() > 0 ) {
			DataItem dataItem = new DataItem( DataItem.ItemType.MACRO, macro.getMacro() );
			if( dataItem != null ) {
				return new DataItem[] {
					dataItem
				};
			}
		}
		return new DataItem[ 0 ];
	}
	
	@Override
	public ListItem[] getSubItems() {
		String macroName = macro.getMacro();
		// This local shadows the field, so from here on macro is the resolved Macro, not the
		// ScheduledMacro.
		Macro macro = ContentStore.getTrigger().findMacro( macroName );
		if( macro == null ) {
			macro = SetupDataManager.getInstance().findMacro( macroName );
		}
		MacroEntry macroEntry;
		// When neither registry knows the name, the entry is built from the bare name. A new entry
		// is created on every call, so nothing is cached.
		if( macro != null ) {
			macroEntry = new MacroEntry( this, macro );
		} else {
			macroEntry = new MacroEntry( this, macroName );
		}
		macroEntry.setParent( this );
		return new ListItem[] {
			macroEntry
		};
	}

	@Override
	public boolean isGroup() {
		return false;
	}
	
	@Override
	public String getType() {
		return "Macro Task";
	}
	
	@Override
	protected int getSortOrder() {
		return 6;
	}
	
	public ScheduledMacro getMacro() {
		return macro;
	}
}
