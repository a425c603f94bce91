/*
 * Dialog form that creates or edits one WebViewWidget handler. showEditor opens a DialogView whose
 * fillContent builds a type selector; choosing "call" or "getData" shows one of two sub-forms.
 * Each sub-form is built once into its own layout inside the shared content layout, and after that
 * is only shown or hidden. The call form keeps a list of action editors, changed through
 * ActionDialogTask and a YesNoDialog, while the getData form takes a function name and a dynamic
 * property. On OK the dialog writes the type, the function and either the actions or the property
 * into the handler, creating one if none was given, and then calls onClosed.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.ComboBox.SelectionListener;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.dialogs.ActionDialogTask;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertiesDialog;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.WebViewWidget.HandlerType;

public class WebViewHandlerForm {
	/**
	 * Null means add mode; onConfirm then creates a handler, so getHandler stays null if the
	 * dialog is cancelled.
	 */
	private WebViewWidget.WebViewHandler	handler;
	
	/**
	 * The list panel and its adapter exist only after the call form has been built once; onConfirm
	 * reads the adapter only for the call type.
	 */
	private ListPanel						actionsList;
	private SelectableArrayAdapter<ActionEditor>	actionAdapter;
	private FormBuilder						builder;
	private Registry						deviceStore;	
	/**
	 * The dialog's own container; both sub-layouts are added to it with a 90 dp top margin so they
	 * sit below the Type row.
	 */
	private RelativeLayout					contentLayout;
	private RelativeLayout					callLayout;
	private RelativeLayout					getDataLayout;
	private ComboBox						typeSpinner;
	/**
	 * Set by the type selector or from an existing handler; while it is null, validation fails and
	 * OK stays disabled.
	 */
	private WebViewWidget.HandlerType		handlerType;
	/**
	 * Refers to callFunctionView or getDataFunctionView, whichever sub-form was shown last.
	 */
	private TextView						functionIdView;
	private TextView						callFunctionView;
	private TextView						getDataFunctionView;
	private TextView						propertyView;
	
	private void showCallForm( FormBuilder fb ) {
		// Hides the other sub-form first; on later calls the existing call layout is only shown
		// again, and the field values typed earlier are kept.
		if( getDataLayout != null )
			getDataLayout.setVisibility( View.INVISIBLE );
		if( callLayout != null ) {
			callLayout.setVisibility( View.VISIBLE );
			functionIdView = callFunctionView;
			return;
		}
		callLayout = new RelativeLayout( fb.getContainer().getContext() );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.setMargins( 0, DisplayScaler.scaleValue( 90 ), 0, 0 );
		callLayout.setLayoutParams( lp );
		contentLayout.addView( callLayout );
		// The builder is redirected into the new layout with its offset reset, so the following
		// rows land inside it. The builder keeps this container afterwards.
		fb.setContainer( callLayout );
		fb.setTopOffset( 0 );
		fb.addLabel( "Function" );
		// Each sub-form creates its own function field and reassigns functionIdView. The form
		// shown most recently is the one that is read and validated.
		functionIdView = fb.addEditText( FieldType.id );
		callFunctionView = functionIdView;
		fb.setFieldBackground( functionIdView, true );
		fb.newRow();
		
		actionsList = new ListPanel( "Actions" ) {
			@Override
			public void refreshActions() {
				super.refreshActions();
				for( int i = 0 ; i < actionAdapter.getCount() ; i++ ) {
					ActionEditor ae = actionAdapter.getItem( i );
				}
			}
			
			@Override
			public void onSelectionChanged( Object selected ) {
				super.onSelectionChanged( selected );
				getDeleteButton().setEnabled( selected != null );
				getEditButton().setEnabled( selected != null );
			}
		};
		actionAdapter = new SelectableArrayAdapter<ActionEditor>( callLayout.getContext(), R.layout.listitem ) {		
			@Override
			public View createView(int position, ViewGroup parent) {
				ActionEditor ae = getItem( position );
				Action a = ae.getAction();
				
				RelativeLayout entry = new RelativeLayout( parent.getContext() );
				entry.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue( 60 ) ) );
				TextView componentName = new TextView( entry.getContext() );
				componentName.setText( a.getDisplayName() );
				componentName.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 18 ) );
				componentName.setTextColor( Color.BLACK );
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( DisplayScaler.scaleValue( 300 ), RelativeLayout.LayoutParams.WRAP_CONTENT );
				lp.setMargins( DisplayScaler.scaleValue( 6 ), DisplayScaler.scaleValue( 3 ), DisplayScaler.scaleValue( 6 ), 0 );
				componentName.setLayoutParams( lp );
				componentName.setLines( 1 );
				componentName.setEllipsize( TextUtils.TruncateAt.END );
				entry.addView( componentName );
				TextView state = new TextView( entry.getContext() );
				state.setText( a.getTrigger() );
				state.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 16 ) );
				state.setTextColor( Color.BLACK );
				lp = new RelativeLayout.LayoutParams( 250, RelativeLayout.LayoutParams.WRAP_CONTENT );
				lp.setMargins( DisplayScaler.scaleValue( 213 ), DisplayScaler.scaleValue( 3 ), DisplayScaler.scaleValue( 6 ), 0 );
				state.setLayoutParams( lp );
				state.setLines( 1 );
				state.setEllipsize( TextUtils.TruncateAt.END );
				entry.addView( state );
				TextView location = new TextView( entry.getContext() );
				location.setText( ae.getLabel( 0 ) );
				location.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 16 ) );
				location.setTextColor( Color.BLACK );
				lp = new RelativeLayout.LayoutParams( DisplayScaler.scaleValue( 200 ), RelativeLayout.LayoutParams.WRAP_CONTENT );
				lp.setMargins( DisplayScaler.scaleValue( 6 ), DisplayScaler.scaleValue( 30 ), DisplayScaler.scaleValue( 6 ), 0 );
				location.setLayoutParams( lp );
				location.setLines( 1 );
				location.setEllipsize( TextUtils.TruncateAt.END );
				entry.addView( location );
				TextView capability = new TextView( entry.getContext() );
				capability.setText( ae.getLabel( 1 ) );
				capability.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 16 ) );
				capability.setTextColor( Color.BLACK );
				lp = new RelativeLayout.LayoutParams( DisplayScaler.scaleValue( 166 ), RelativeLayout.LayoutParams.WRAP_CONTENT );
				lp.setMargins( DisplayScaler.scaleValue( 213 ), DisplayScaler.scaleValue( 30 ), DisplayScaler.scaleValue( 6 ), 0 );
				capability.setLayoutParams( lp );
				capability.setLines( 1 );
				capability.setEllipsize( TextUtils.TruncateAt.END );
				entry.addView( capability );
				return( entry );
			}
		};
		
		actionsList.attachTo( callLayout, DisplayScaler.scaleValue( 13 ), DisplayScaler.scaleValue( 70 ), DisplayScaler.scaleValue( 550 ), ViewGroup.LayoutParams.MATCH_PARENT, true );
		actionsList.setAdapter( actionAdapter );
		actionsList.getAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Activity top = IRControlApplication.getCurrentActivity();
				// The new editor is added to the list only when the dialog saves. The handler
				// itself changes only when the whole form is confirmed.
				ActionDialogTask adt = new ActionDialogTask() {
					@Override
					public void saveChanges() {
						super.saveChanges();
						ActionEditor ae = getEditor();
						actionAdapter.add( ae );
						actionAdapter.notifyDataSetChanged();
					}
				};
				adt.setRegistry( getDeviceStore() );
				adt.showAddDialog( top );
			}
		});
		
		actionsList.getEditButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick( View v ) {
            	Activity top = IRControlApplication.getCurrentActivity();
            	// The selected editor is captured when the button is clicked; on save the
            	// selection is read again, confirmed, and the list redrawn.
            	final ActionEditor ae = (ActionEditor) actionsList.getSelectedItem();				
				ActionDialogTask adt = new ActionDialogTask( null, ae ) {
					@Override
					public void saveChanges() {
						super.saveChanges();
						((ActionEditor) actionsList.getSelectedItem()).onConfirm();
						actionAdapter.notifyDataSetChanged();
					}
				};
				adt.showEditDialog( top );
			}
		});
		
		actionsList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick( View v ) {
            	Activity top = IRControlApplication.getCurrentActivity();
            	final ActionEditor ae = (ActionEditor) actionsList.getSelectedItem();				
				// The prompt uses label 0 of the captured editor, and onYes removes it from the
				// list before the base class closes the dialog.
				YesNoDialog d = new YesNoDialog( top,  DisplayScaler.scaleValue( 600 ), DisplayScaler.scaleValue( 145 ), DisplayScaler.scaleValue( 400 ), DisplayScaler.scaleValue( 265 ) ) {
					@Override
					public void fillContent( RelativeLayout container, Object param ) {
						super.fillContent( container, param );
						TextView warn = new TextView( container.getContext() );
						warn.setText( "Delete Action " + ae.getLabel( 0 ) + "?" );
						warn.setMaxLines( 2 );
						warn.setTextColor( Color.BLACK );
						warn.setTextSize( TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat( 18 ) );
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				        lp.setMargins( DisplayScaler.scaleValue( 13 ), DisplayScaler.scaleValue( 26 ), DisplayScaler.scaleValue( 13 ), 0 );
				        warn.setLayoutParams( lp );
				        warn.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
						container.addView( warn );
					}
					
					@Override
					public void onYes() {
						actionAdapter.remove( ae );
						actionAdapter.notifyDataSetChanged();
						super.onYes();
					}
					
					@Override
					public void close() {
						super.close();
					}
				};
				d.showDialog();
				d.setTitle( "Delete WebView Handler" );
			}
		});
	}
	
	private void showGetDataForm( FormBuilder fb ) {
		// Mirror of showCallForm for the getData type: the call layout is hidden, and this form is
		// built only on its first call.
		if( callLayout != null )
			callLayout.setVisibility( View.INVISIBLE );
		if( getDataLayout != null ) {
			getDataLayout.setVisibility( View.VISIBLE );
			functionIdView = getDataFunctionView;
			return;
		}
		getDataLayout = new RelativeLayout( fb.getContainer().getContext() );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.setMargins( 0, DisplayScaler.scaleValue( 90 ), 0, 0 );
		getDataLayout.setLayoutParams( lp );
		contentLayout.addView( getDataLayout );
		fb.setContainer( getDataLayout );
		fb.setTopOffset( 0 );
		fb.addLabel( "Function" );
		functionIdView = fb.addEditText( FieldType.id );
		getDataFunctionView = functionIdView;
		fb.setFieldBackground( functionIdView, true );
		fb.newRow();

		fb.addLabel( "Dynamic Property" );
		propertyView = fb.addEditText( FieldType.text );
		fb.setFieldBackground( propertyView, true );
		ImageButton lb = fb.addImageButton();
		lb.setOnClickListener(new DebouncedClickListener() {
		    @Override
		    public void onSingleClick(View v) {
		    	// When the picker closes, the selected property's URI is written into the property
		    	// field.
		    	DynamicPropertiesDialog dlg = new DynamicPropertiesDialog() {
		    		@Override
		    		public void onClosed() {
		    			super.onClosed();
		    			DynamicProperty ret = getSelected();
		    			propertyView.setText( ret.toUri() );
		    		}
		    	};
		    	dlg.show();
		    }
		});

	}
	
	/**
	 * Runs after each confirmed edit; the body is empty, so a subclass can override it to pick up
	 * getHandler().
	 */
	public void onClosed() {
		
	}

	public void showEditor( Activity act, final WebViewWidget.WebViewHandler handler ) {
		// The handler is stored before the dialog is built so that fillContent can prefill it in
		// edit mode.
		this.handler = handler;
		DialogView lp = new DialogView( act,  DisplayScaler.scaleValue( 200 ), DisplayScaler.scaleValue( 145 ), DisplayScaler.scaleValue( 580 ), DisplayScaler.scaleValue( 650 ) ) {
			@Override
			public void onConfirm() {
				super.onConfirm();
				if( WebViewHandlerForm.this.handler == null ) {
					WebViewHandlerForm.this.handler = WebViewWidget.newHandler();
				}
				WebViewHandlerForm.this.handler.setType( handlerType );
				WebViewHandlerForm.this.handler.setFunction( functionIdView.getText().toString() );
				// Actions are rebuilt from the list on every OK, so entries removed in the list
				// disappear from the handler; a getData handler ends up with no actions.
				WebViewHandlerForm.this.handler.clearActions();
				if( WebViewWidget.HandlerType.call.equals( handlerType ) ) {
					for( int i = 0 ; i < actionAdapter.getCount() ; i++ ) {
						ActionEditor ae = actionAdapter.getItem( i );
						WebViewHandlerForm.this.handler.addAction( ae.getAction() );
					}
				}
				// For getData the property text is stored as typed, normally the URI chosen from
				// the picker.
				if( WebViewWidget.HandlerType.getData.equals( handlerType ) ) {
					WebViewHandlerForm.this.handler.setFunction( functionIdView.getText().toString() );
					WebViewHandlerForm.this.handler.setDynamicProperty( propertyView.getText().toString() );
				}
				WebViewHandlerForm.this.onClosed();
			}
			
			@Override
			public void fillContent( RelativeLayout container, Object param ) {
				// Three columns: label 160, field 280 and button 50, each scaled through
				// DisplayScaler.
				builder = new FormBuilder( container,  3 );
				builder.setTopOffset( DisplayScaler.scaleValue( 13 ) );
				builder.setColumnWidths( new int[] { DisplayScaler.scaleValue( 160 ),  DisplayScaler.scaleValue( 280 ),  DisplayScaler.scaleValue( 50 ) } );
				
				contentLayout = builder.getContainer();
				
				builder.addLabel( "Type" );
				typeSpinner = builder.addSlider();
				typeSpinner.setInput( HandlerType.values() );
				typeSpinner.addSelectionListener(new SelectionListener() {
					@Override
					public void onSelectionChanged(Object selectedItem, int position ) {
						// Both types move the builder's top offset to 70 dp before building or
						// showing their sub-form.
						if( HandlerType.call.equals( selectedItem ) ) {
							handlerType = HandlerType.call;
							builder.setTopOffset( DisplayScaler.scaleValue( 70 ) );
							showCallForm( builder );
						} else if( HandlerType.getData.equals( selectedItem ) ) {
							handlerType = HandlerType.getData;
							builder.setTopOffset( DisplayScaler.scaleValue( 70 ) );
							showGetDataForm( builder );
						}
					}
				});
				
				builder.newRow();

				// In edit mode the type is locked, the function is prefilled, and the handler's
				// actions become editors in the list, or its dynamic property is filled into the
				// field.
				if( WebViewHandlerForm.this.handler != null ) {
					handlerType = WebViewHandlerForm.this.handler.getType();
					typeSpinner.setSelectedItem( handlerType );
					typeSpinner.setEnabled( false );
					functionIdView.setText( WebViewHandlerForm.this.handler.getFunction() );
					if( HandlerType.call.equals( WebViewHandlerForm.this.handler.getType() ) ) {
						builder.setTopOffset( DisplayScaler.scaleValue( 70 ) );
						showCallForm( builder );
						for( Action action: WebViewHandlerForm.this.handler.getActions() ) {
							ActionEditor ae = action.createEditor();
							actionAdapter.add( ae );
						}
					} else if( HandlerType.getData.equals( WebViewHandlerForm.this.handler.getType() ) ) {
						builder.setTopOffset( DisplayScaler.scaleValue( 70 ) );
						showGetDataForm( builder );
						propertyView.setText( WebViewHandlerForm.this.handler.getDynamicProperty() );
					}
				}
				
				builder.setValidatable(new Validatable() {
					@Override
					public boolean isInputValid() {
						// The call type needs a function name; getData needs a function and a
						// property; with no type chosen the input is invalid.
						if( HandlerType.call.equals( handlerType ) ) {
							return( functionIdView.getText().length() > 0 );
						} else if( HandlerType.getData.equals( handlerType ) ) {
							return( functionIdView.getText().length() > 0 && propertyView.getText().length() > 0 );
						} else {
							return( false );
						}
					}	
				});
				
				builder.setOnChangeListener(new OnChangeListener() {
					@Override
					public void onChange( Validatable v, boolean state ) {
						// The OK button follows every validation change, so it cannot be pressed
						// with invalid input.
						getOkButton().setEnabled( state );
					}
				});
				builder.refresh();
			}
		};
		
		lp.showDialog();
		lp.setTitle( "Add WebView Handler" );
	}

	public void setDeviceStore( Registry devStore ) {
		deviceStore = devStore;
	}

	public WebViewWidget.WebViewHandler getHandler() {
		return( handler );
	}

	public Registry getDeviceStore() {
		// Falls back to the shared SetupDataManager instance when no store was set.
		if( deviceStore == null )
			return( SetupDataManager.getInstance() );
		return( deviceStore );
	}

}
