/*
 * Configures a VolumeSlider widget as a dimmer whose target is either a Bluesound system and
 * device or a separate dimmer device. bind(FormBuilder) builds the property form once, with text
 * fields and picker buttons that fill them. Text watchers on the system and dimmer fields call
 * updateInputState, so only one of the two sources stays editable. populate copies ids from the
 * widget into the fields, and onConfirm writes them back together with the chosen design. init,
 * onOpen and onBeforeCopy switch the control between a small grey palette tile and the attached
 * widget itself.
 */
package ch.cec.ircontrol.setup.controls;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastDevice;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.hue.HueDevice2;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.VolumeSlider;

public class DimmerControl extends BaseControl {
	/**
	 * These form fields are created only inside bind(FormBuilder) when the label width is 0, so
	 * that must run before populate, onConfirm or updateInputState touch them.
	 */
	private EditText	bluesoundSystemField;
	private EditText	bluesoundDeviceField;
	private EditText	dimmerDeviceField;
	private ImageButton	dimmerButton;
	private ImageButton 	bluesoundSystemButton;
	private ImageButton	bluesoundDeviceButton;
	private ComboBox	designSelector;
	/**
	 * Exists only on the palette tile built in init; setEnabled checks it for null because the
	 * widget form never creates it.
	 */
	private TextView	label;
	

	public DimmerControl(Context ctx, DisplayScaler sc, ProgressTask pTask) {
		super(ctx, sc, pTask);
	}
	
	/**
	 * Gives the widget a fixed 150 x 100 dp frame with no padding; used both for the palette tile
	 * and for a freshly opened widget.
	 */
	private void canClose() {
		getWidget().setNoPadding( true );
		getWidget().setBounds( 0,  0,  dp( 150 ),  dp( 100 ) );
	}
	
	/**
	 * Caption of the palette tile, placed 10 dp from the top left, with its text size scaled from
	 * 18 through DisplayScaler.
	 */
	private void addDimmerLabel() {
		label = new TextView( getContext() );
		label.setText( "Dimmer" );
		label.setTextColor( Color.BLACK );
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins( dp( 10 ), dp( 10 ), 0, 0 );
		label.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 18 ) );
		label.setLayoutParams( lp );
		addView( label );		
	}
	
	// a Bluesound system and a dimmer device exclude each other
    private void updateInputState() {
        // The system field is checked first, so it wins: any system id disables the dimmer input
        // even if a dimmer id is also present, for example after populate fills both. The
        // Bluesound picker buttons are not toggled here, only the text fields.
        if( bluesoundSystemField.getText().length() > 0 ) {
        	dimmerDeviceField.setEnabled( false );
            dimmerButton.setEnabled( false );
        } else {
	        if( dimmerDeviceField.getText().length() > 0 ) {
	        	bluesoundSystemField.setEnabled( false );
	        	bluesoundDeviceField.setEnabled( false );
	        } else {
		    	bluesoundSystemField.setEnabled( true );
		    	bluesoundDeviceField.setEnabled( true );
	    		dimmerDeviceField.setEnabled( true );
	    		dimmerButton.setEnabled( true );
	        }
        }
        // Image styles start at 1 while selector indices start at 0, so style 3 selects index 2,
        // "dark".
        designSelector.setSelectedIndex(getWidget().getImageStyle() - 1);
    }
	
	@Override
	public BaseControl createCopy( Context ctx, DisplayScaler ds, ProgressTask pTask ) {
		// Returns a new control built from the given arguments; no field values or widget state
		// are carried over.
		return( newInstance( ctx, ds, pTask ) );
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		getWidget().setSystemId( bluesoundSystemField.getText().length() > 0 ? bluesoundSystemField.getText().toString() : "" );
		getWidget().setDeviceId( bluesoundDeviceField.getText().length() > 0 ? bluesoundDeviceField.getText().toString() : "" );
		getWidget().setDimmerId( dimmerDeviceField.getText().length() > 0 ? dimmerDeviceField.getText().toString() : "" );
		getWidget().refresh();
		int ndx = designSelector.getSelectedNdx();
		getWidget().setImageStyle( ndx + 1 );
	}

	@Override
	public void 	bind( FormBuilder fb ) {
		// The form is built only when the label width is 0; super.bind and refresh at the end run
		// on every call regardless.
		if( 0 == fb.getLabelWidth() ) {
			fb.addLabel( "Bluesound System" );
			bluesoundSystemField = fb.addTextInput( "" );
			bluesoundSystemButton = fb.addImageButton();
			fb.newRow();

			bluesoundSystemButton.setOnClickListener(new DebouncedClickListener() {
			    @Override
			    public void onSingleClick(View v) {
		            // The dialog is shown first and filled afterwards with every BluesoundSystem
		            // gateway known to ControlRegistry. Setting the field text on confirm fires
		            // the text watcher, which reruns updateInputState.
		            Activity top = IRControlApplication.getCurrentActivity();					
		            ValuePickerDialog vpd = new ValuePickerDialog( top, "Select Bluesound System", DisplayScaler.scaleValue( 350 ), DisplayScaler.scaleValue( 250 ) ) {
		            	@Override
		            	public void onConfirm() {
		            		super.onConfirm();
		            		Gateway gw = (Gateway) getSelectedValue();
		            		bluesoundSystemField.setText( gw.getGatewayId() );
		            	}
		            };
		            vpd.showDialog();
		            vpd.addItems(ControlRegistry.getInstance().getGatewaysByClass(BluesoundSystem.class));
			    }
			});		
			
			fb.addLabel( "Bluesound Device" );
			bluesoundDeviceField = fb.addTextInput( "" );
			bluesoundDeviceButton = fb.addImageButton();
			fb.newRow();
			
			bluesoundDeviceButton.setOnClickListener(new DebouncedClickListener() {
			    @Override
			    public void onSingleClick(View v) {
		            Activity top = IRControlApplication.getCurrentActivity();					
		            // The device list depends on the typed system id; if SetupDataManager finds no
		            // BluesoundSystem with that id, for example when the field is empty, the click
		            // does nothing.
		            BluesoundSystem bs = SetupDataManager.getInstance().findGatewayOfType( bluesoundSystemField.getText().toString(), BluesoundSystem.class );
		            if( bs != null ) {
			            ValuePickerDialog vpd = new ValuePickerDialog( top, "Select Bluesound Device", DisplayScaler.scaleValue( 350 ), DisplayScaler.scaleValue( 250 ) ) {
			            	@Override
			            	public void onConfirm() {
			            		super.onConfirm();
			            		Gateway gw = (Gateway) getSelectedValue();
			            		bluesoundDeviceField.setText( gw.getGatewayId() );
			            	}
			            };
			            vpd.showDialog();
			            // One extra slot is reserved for the "WORKINGDEVICE" entry at the end. For
			            // example, two active ids give an array of 3 with that entry at index 2.
			            // An id that findGatewayOfType cannot resolve is left out.
			            ArrayList<BluesoundGateway> found = new ArrayList<>();
			            for( int i = 0 ; i < bs.getDeviceIds().length ; i++ )
			            {
			            	BluesoundGateway gw = SetupDataManager.getInstance().findGatewayOfType( bs.getDeviceIds()[ i ], BluesoundGateway.class );
			            	if ( gw != null )
			            		found.add( gw );
			            }
			            BluesoundGateway bgw = new BluesoundGateway();
			            bgw.setId( "WORKINGDEVICE" );
			            found.add( bgw );
			            BluesoundGateway[] bgs = found.toArray( new BluesoundGateway[0] );
			            vpd.addItems( bgs );
		            }
			    }
			});		
		    // Fires on every edit of the system id, so the enabled state follows each keystroke.
		    bluesoundSystemField.addTextChangedListener(new TextWatcher() 
		    {    
		    	public void afterTextChanged(Editable s) {
		    	}    
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	}
		    	@Override
		    	public void onTextChanged(CharSequence s, int start, int before, int after) {
		    		updateInputState();
		    	}
		    });		
			
		    
		    fb.addLabel( "Dimmer Device" );
		    dimmerDeviceField = fb.addTextInput( "" );
		    dimmerButton = fb.addImageButton();
		    fb.newRow();

		    // Only the system and dimmer fields have watchers; editing the Bluesound device field
		    // does not change the enabled state.
		    dimmerDeviceField.addTextChangedListener(new TextWatcher() 
		    {    
		    	public void afterTextChanged(Editable s) {
		    	}    
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	}
		    	@Override
		    	public void onTextChanged(CharSequence s, int start, int before, int after) {
		    		updateInputState();
		    	}
		    });
		    
		    dimmerButton.setOnClickListener(new DebouncedClickListener() {
		        @Override
		        public void onSingleClick(View v) {
		            // The device list uses this control's device store and offers OpenHab,
		            // Chromecast and Hue devices. The chosen device id is written into the field
		            // before the base confirm runs.
		            Activity top = IRControlApplication.getCurrentActivity();
		            DeviceListDialog dlg = new DeviceListDialog( top,  DisplayScaler.scaleValue( 400 ), DisplayScaler.scaleValue( 135 ) ) {
		            	@Override
		            	public void onConfirm() {
		            		dimmerDeviceField.setText( getSelectedDevice().getGatewayId() );
		            		super.onConfirm();
		            	}
		            };
		            dlg.setDeviceStore( getDeviceStore() );
		            dlg.showDialog();
		            dlg.loadDevices( new Class[] { OpenHabDevice.class, ChromecastDevice.class, HueDevice2.class }, 4 );
		        }
		    });
		    
	    	fb.addLabel( "Design" );
	    	designSelector = fb.addSlider();
	    	// The order of these names is the index order that onConfirm turns into image styles 1
	    	// to 3.
	    	designSelector.setInput( new String[]{ "light",  "green",  "dark" } );
	    	fb.newRow();
		}
	    super.bind( fb );
	    getWidget().refresh();
	}

	@Override
	public void init( DisplayScaler ds, ProgressTask pTask ) {
		if( isCopyOnDrag() ) {
			canClose();
			setBackgroundColor( Color.parseColor( "#c0c0c0" ) );
			addDimmerLabel(); 
		} else {
			getWidget().attach( ds, pTask, this );
		}
	}
	
	@Override
	public void bind( DisplayScaler ds, ProgressTask pTask, AbstractWidget w ) {
		super.bind( ds, pTask, w );
		
		if( w instanceof VolumeSlider ) {
			setWidget( w );
			getWidget().attach( ds, pTask, this );
		}
	}

	public DimmerControl newInstance( Context ctx, DisplayScaler ds, ProgressTask pTask ) {
		return( new DimmerControl( ctx, ds, pTask ) );
	}

	@Override
	public void populate() {
		super.populate();
		VolumeSlider vs = getWidget();
		bluesoundSystemField.setText( vs.getSystemId() );
		bluesoundDeviceField.setText( vs.getDeviceId() );
		dimmerDeviceField.setText( vs.getDimmerRef() );
	}

	@Override
	public AbstractWidget onOpen() {
		VolumeSlider ret = new VolumeSlider();
		setWidget( ret );
		canClose();
		return( ret );
	}

	@Override
	public String getControlTypeText() {
		return( "Dimmer" );
	}

	@Override
	public int getEnableState() {
		return( xFlag | yFlag | rightFlag | bottomFlag | heightFlags | hAlignFlag | vAlignFlag | visibleFlag );
	}

	@Override
	public Object getModel() {
		return( null );
	}

	@Override
	public VolumeSlider getWidget() {
		return ( (VolumeSlider) super.getWidget() );
	}
	
	@Override
	public void onBeforeCopy() {	
		removeAllViews();
		getWidget().setHeight( dp( 350 ) );
		getWidget().setWidth( LayoutParams.MATCH_PARENT );
		getWidget().setBgColor( null );
		getWidget().attach( getGC(), getBuildCtx(), this );
		setBackgroundColor( Color.TRANSPARENT );
		getLayoutParams().height = dp( 350 );
	}
	
	@Override
	public void setEnabled(boolean state ) {
		super.setEnabled( state );
		if( label != null )
			label.setTextColor( state ? Color.BLACK: Color.GRAY );
	}

}
