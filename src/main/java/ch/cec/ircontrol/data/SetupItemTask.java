package ch.cec.ircontrol.data;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryEditor;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * Shows one setup part as a list row, backed either by a PageFileRef or by a bare name. Name and
 * default name come from the setting when present, otherwise from the stored fields. The default
 * name identifies the item for equality, renames and the import mode. Editing opens a
 * PictureCategoryEditor only when a setting exists, and there are never children or data items.
 */
public class SetupItemTask extends ListItem {

	private PageFileRef setting;
	/**
	 * This is captured at construction and restored by isMatch when a rename makes the title equal
	 * the new value.
	 */
	private String originalName;
	private String name;
	
	public SetupItemTask( ListItem parent, PageFileRef setting ) {
		super( parent );
		this.setting = setting;
		originalName = setting.getName();
	}

	public SetupItemTask( ListItem parent, String name ) {
		super( parent );
		this.name = name;
		originalName = name;
	}

	@Override
	public RelativeLayout createView( ViewGroup parent ) {
		RelativeLayout layout = new RelativeLayout( parent.getContext() );
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue( 50 ) );
		layout.setLayoutParams( layoutParams );
		TextView txtName = new TextView( parent.getContext() );
		txtName.setText( setting != null? setting.getName(): getName() );
		txtName.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtName.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins( DisplayScaler.scaleValue( 6 ),  DisplayScaler.scaleValue( 10 ), DisplayScaler.scaleValue( 13 ), 0 );
		txtName.setLayoutParams( layoutParams2 );

		layout.addView( txtName );

		TextView txtType = new TextView( parent.getContext() );
		// For a setting, the second column shows the internal id of an internal ref and the path
		// otherwise; a name-only item shows getDefaultName.
		txtType.setText( setting != null? setting.isInternal()? setting.getInternalId(): setting.getPath(): getDefaultName() );
		txtType.setTextSize( TypedValue.COMPLEX_UNIT_PX , DisplayScaler.toScaledFloat( 18 ));
		txtType.setTextColor( Color.BLACK );

		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams( DisplayScaler.scaleValue( 380 ), ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.setMargins( DisplayScaler.scaleValue( 200 ),  DisplayScaler.scaleValue( 10 ), DisplayScaler.scaleValue( 13 ), 0 );
		txtType.setLayoutParams( layoutParams3 );
		txtType.setEllipsize( TextUtils.TruncateAt.START );
		// The column is 380 scaled units wide and one line high, and the start is ellipsized, so a
		// long path keeps its visible end.
		txtType.setMaxLines( 1 );

		layout.addView( txtType );
		
		addCheckBox( layout );

		return layout;
	}

	@Override
	public String getName() {
		return setting != null? setting.getName(): name;
	}

	@Override
	public void onDialogClosed( final DialogActivity.ResultListener listener ) {

		Activity activity = IRControlApplication.getCurrentActivity();

		// For a name-only item nothing opens and the listener is never called.
		if( setting != null ) {
			PictureCategoryEditor pictureCategoryEditor = new PictureCategoryEditor( setting ) {
			    @Override
			    public void onClose() {
				    super.onClose();
				    listener.onResult( SetupItemTask.this.setting );
			    }
			};
			pictureCategoryEditor.showEditDialog( activity );
		}
	}

	@Override
	public boolean isMatch( ListItem control, String oldValue, String newValue ) {
		// A match sets the inherited displayName and, when present, the setting's path. The result
		// is true even without a setting.
		if( control instanceof SetupItemTask && getDefaultName().equals( oldValue ) ) {
		  	displayName = newValue;
			if( setting != null ) {
			  	setting.setPath( newValue );
		  	}
			// When the title from getTitle equals the new value, the name is reset to originalName
			// on both this item and its setting.
			if( getTitle().equals( newValue ) ) {
			  	name = originalName;
				if( setting != null ) {
					setting.setName( originalName );
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getDefaultName() {
		// The order is: internal id or path from the setting, then a displayName set by a rename,
		// then the bare name.
		if( setting != null ) {
			return setting.isInternal()? setting.getInternalId(): setting.getPath();
		} else if( displayName != null ){
			return displayName;
		}
		return name;
	}

	public void setName( String name ) {
		// The field and the setting's name are kept in step.
		this.name = name;
		if( setting != null ) {
			setting.setName( name );
		}
	}


	@Override
	public DataItem[] getDataItems() {
		return new DataItem[0];
	}

	@Override
	public ListItem[] getSubItems() {
		return new ListItem[0];
	}
	
	@Override
	public boolean isGroup() {
		return false;
	}
	
	@Override
	public String getType() {
		return null;
	}
	
	@Override
	protected int getSortOrder() {
		return 6;
	}

	public PageFileRef getSetting() {
		return setting;
	}
	
	@Override
	protected ImportMode defaultImportMode() {
		PageFileRef[] myItems = SetupDataManager.getInstance().getSetupParts();
		boolean exists = false;
		for( PageFileRef myItem : myItems ) {
			// The first existing part whose path equals this item's path, or its default name,
			// gives OVERWRITE; no match gives IMPORT.
			if( myItem.getPath().equals( setting != null? setting.getPath(): getDefaultName() ) ) {
				exists = true;
				break;
			}
		}
		return exists? ImportMode.OVERWRITE : ImportMode.IMPORT;
	}

	@Override
	public boolean equals( Object value ) {
		if( value instanceof SetupItemTask ) {
			SetupItemTask that = (SetupItemTask) value;
			// Name-only items with equal default names count as equal, just as setting-backed
			// items with the same path or internal id do.
			return that.getDefaultName().equals( getDefaultName() );
		}
		else {
			return super.equals( value );
		}
	}
}
