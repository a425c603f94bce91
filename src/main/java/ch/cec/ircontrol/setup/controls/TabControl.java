/*
 * Builds the setup form and the designer placeholder for a tab control widget. populate loads the
 * model's tab position, preload flag and tabs into the form, putting each tab's copy into both the
 * tabs list and the list adapter. The list panel's Add, Edit and Delete buttons open dialogs that
 * change only these working entries. onConfirm then writes position, preload and the tab array
 * back to the model and refreshes it. The form fields exist only after bind receives a builder
 * with zero label width, so populate and onConfirm rely on that bind having run first.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.ControlSetupPage;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.setup.dialogs.PageSelectDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.TabControl.Position;
import ch.cec.ircontrol.widget.TabControl.Tab;
import ch.cec.ircontrol.widget.controls.ShiftButton;

/**
 * The config form for a tab control
 */
public class TabControl extends BaseControl {
	
	private TextView titleLabel;
	/**
	 * Created only in bind(FormBuilder) when the label width is zero; populate and onConfirm read
	 * it directly.
	 */
	private ComboBox tabPositionInput;
	private CheckableButton preloadInput;
	/**
	 * Working copy of the model's tabs; it is edited by the dialogs and written back to the model
	 * only in onConfirm.
	 */
	ArrayList<Tab> tabs = new ArrayList<Tab>();
	/**
	 * Mirrors tabs for the list panel; add, delete and refreshActions keep both lists holding the same
	 * Tab objects.
	 */
	SelectableArrayAdapter tabAdapter;	

	public TabControl(Context context, DisplayScaler gc,
			ProgressTask buildCtx) {
		super(context, gc, buildCtx);

	}
	
	/**
	 * Caption for the designer placeholder at 10dp margins, with text size scaled from 18; init
	 * adds it after the model has created its view.
	 */
	private void createTitleLabel() {
		titleLabel = new TextView(getContext());
		titleLabel.setText("Tab Control");
		titleLabel.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dp(10), dp(10), 0, 0);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		titleLabel.setLayoutParams(layoutParams);
		addView(titleLabel);
	}
	
	/**
	 * Setup form for a tab's button that reports only the width, height and color flags through
	 * getEnableState; showAddDialog binds one to the button widget it edits.
	 */
	private class TabControlBase extends ImageButtonSetup {
		
		public TabControlBase(Context context, DisplayScaler gc, ProgressTask buildCtx) {
			super(context, gc, buildCtx);
		}
		
		@Override
		public int getEnableState() {
			return widthFlag | heightFlag | colorFlag;
		}
	}
	
	/**
	 * Serves both Add and Edit: tab is either a new default tab from the model or the tab selected
	 * in the list. Nothing is written into tab until the dialog's OK, so cancelling leaves it as
	 * it was.
	 */
	private void showAddDialog(final Tab tab) {
		
		Activity activity = IRControlApplication.getCurrentActivity();
		DialogView dialog = new DialogView(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(520), DisplayScaler.scaleValue(350)) {
			
			EditText linkInput;
			private ImageButtonWidget buttonWidget;
			TabControlBase tabButtonControl;
			
			@Override
			public void onConfirm() {
				super.onConfirm();				
				tab.setViewName(linkInput.getText().toString());
				// Moves the state edited in the tab button editor onto the tab's own item.
				tab.getItem().copyFrom(buttonWidget);
				// An edited tab already sits in tabs and is only updated in place; a new tab is
				// appended to both lists at the end, so the two lists keep the same order.
				if(!tabs.contains(tab)) {
					tabs.add(tab);
					tabAdapter.add(tab);				
				}
				// Makes the list rebuild its rows so a changed title or view name is shown.
				tabAdapter.notifyDataSetInvalidated();
			}
			
			
			@Override
			public void fillContent(RelativeLayout body, Object returnDef) {
				// Three columns scaled from 100, 300 and 60: label, link field and the page picker
				// button.
				FormBuilder builder = new FormBuilder(body, 3);
				builder.setColumnWidths(new int[] { DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(60)});
				builder.setTopOffset(DisplayScaler.scaleValue(10));
				builder.newRow();
				builder.addLabel("View Link");
				linkInput = builder.addEditText(FormBuilder.FieldType.id);
				builder.addImageButton().setOnClickListener(new DebouncedClickListener() {
					
					@Override
					public void onSingleClick(View v) {
						Activity activity = IRControlApplication.getCurrentActivity();
						// Page picker limited to View pages; choosing one fills the link with the
						// page's file name.
						PageSelectDialog pageSelectDlg = new PageSelectDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(150)) {
							
							@Override
							public void onConfirm() {
								PageDefinition selectedPage = getSelectedPage();
								linkInput.setText(selectedPage.getFileName());
								// Resizes the enclosing tab control to the chosen page's base
								// width and height right away, not at onConfirm.
								TabControl.this.setWidth(selectedPage.getBasePageWidth());
								TabControl.this.setHeight(selectedPage.getBasePageHeight());
								super.onConfirm();
							}
						};
						pageSelectDlg.showDialog();
						pageSelectDlg.setDeviceStore(TabControl.this.getDeviceStore());
						pageSelectDlg.populateByTypes(new PageType2[] { PageType2.View });
					}
				});
				// Prefills the link with the tab's current view name, which for Edit is the stored
				// link.
				linkInput.setText(tab.getViewName());
				builder.setFieldBackground(linkInput, true);
				builder.newRow();
				// The tab button editor works on the widget returned by copyWidget; its state
				// reaches the tab only through copyFrom in onConfirm.
				buttonWidget = tab.getItem().copyWidget();
				tabButtonControl = new TabControlBase(getContext(), getGC(), getBuildCtx());
				tabButtonControl.bind(getGC(), getBuildCtx(), buttonWidget);
				builder.addLabel("Tab Button");
				// The Edit button is added straight to the container with createLayoutParams(0, 0)
				// and a scaled width of 120, not through a builder add method.
				ShiftButton editButton = new ShiftButton(builder.getContainer().getContext());
				editButton.setBackgroundResource(R.drawable.setupbutton);
				editButton.setShiftedText("Edit", 16);
				editButton.setLayoutParams(builder.createLayoutParams(0, 0));
				editButton.getLayoutParams().width = DisplayScaler.scaleValue(120);
				builder.getContainer().addView(editButton);
				builder.newRow();				
				editButton.setOnClickListener(new DebouncedClickListener() {
					
					@Override
					public void onSingleClick(View v) {						
						// Opens the general control setup page for the tab button with the actions
						// tab disabled and the delete button hidden. onSave and onDelete do
						// nothing, so the result is taken over only by this dialog's OK.
						ControlSetupPage controlSetupDlg = new ControlSetupPage() {
							
							@Override
							public void onReady() {
								super.onReady();
								disableActionsTab();
							}
							
							@Override
							public void onSave(BaseControl control) {
								
							}
							
							@Override
							public void onDelete(BaseControl control) {
								
							}
							
							@Override
							public void onControlChanged(BaseControl control) {
								
								super.onControlChanged(control);
							}
						};
						controlSetupDlg.showDialog(getActivity(), tabButtonControl);
						controlSetupDlg.getDeleteButton().setVisibility(View.INVISIBLE);
						
					}
				});
				// OK is enabled only while the link is non-empty; the listener below passes each
				// validity change on to the OK button.
				builder.addValidatable(new Validatable() {
					@Override
					public boolean isInputValid() {
						return linkInput.getText().length() != 0;
					}
				});
				builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
					@Override
					public void onChange(Validatable field, boolean isValid) {
						getOkButton().setEnabled(isValid);
					}
				});
				builder.refresh();
			}
		};
		dialog.showDialog();
		dialog.setTitle("Add Control");
	}
	
	/**
	 * Gives a new widget no padding and 150 by 100 dp bounds; used by onOpen.
	 */
	private void setupDefaults() {
		getWidget().setNoPadding(true);
		getWidget().setBounds(0, 0, dp(150), dp(100));
	}

	@Override
	public BaseControl createCopy(Context context, DisplayScaler gc,
			ProgressTask buildCtx) {
		// Returns a fresh control with no tabs or settings of this one.
		return new TabControl(context, gc, buildCtx);
	}

	@Override
	public void onConfirm() {
		
		super.onConfirm();
		// The position cast works because the slider is filled with Position.values() in bind.
		ch.cec.ircontrol.widget.TabControl tabControl = getModel();
		tabControl.setPosition((Position)tabPositionInput.getSelectedItem());
		tabControl.setPreload(preloadInput.isChecked());
		// The model receives the working tabs in list order, including adds, edits and deletes
		// from the dialogs.
		tabControl.setTabs(tabs.toArray(new Tab[tabs.size()]));
		tabControl.refresh();
	}

	@Override
	public void bind(final FormBuilder builder) {
		// Zero label width selects the full form with position, preload and the tab list; any
		// other builder gets only the shared fields, leaving the fields and tabAdapter null.
		if(builder.getLabelWidth() == 0) {
			builder.addLabel("Tab position");
			tabPositionInput = builder.addSlider();
			tabPositionInput.setInput(Position.values());
			builder.newRow();
			builder.addLabel("Preload tabs");
			preloadInput = builder.addCheckBox();
			builder.newRow();
			
			// Runs after the two rows above, so position and preload appear first, then the shared
			// fields, then the tab list placed below the builder's top offset.
			super.bind(builder);
			
			tabAdapter = new SelectableArrayAdapter<Tab>(builder.getContainer().getContext(), R.layout.listitem) {
	
				@Override
				public View createView(int position, ViewGroup parent) {
					RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
					relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(46)));
					
					Tab tab = getItem(position);
					
					TextView titleLabel = new TextView(relativeLayout.getContext());
					titleLabel.setText(tab.getTitle());
					titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
					titleLabel.setTextColor(Color.BLACK);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(250), 0);
					titleLabel.setLayoutParams(layoutParams);
					titleLabel.setLines(1);
					titleLabel.setEllipsize(TextUtils.TruncateAt.END);
					relativeLayout.addView(titleLabel);
					
					TextView controlLabel = new TextView(relativeLayout.getContext());
					controlLabel.setText(tab.getViewName());
					controlLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
					controlLabel.setTextColor(Color.BLACK);
					layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(DisplayScaler.scaleValue(253), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
					controlLabel.setLayoutParams(layoutParams);
					controlLabel.setLines(1);
					controlLabel.setEllipsize(TextUtils.TruncateAt.END);
					relativeLayout.addView(controlLabel);
						
					return relativeLayout;
				}
			};
			
			final ListPanel tabPanel = new ListPanel("Tabs") {
				
				@Override
				public void refreshActions() {
					super.refreshActions();
					tabs.clear();
					for(int i=0; i<tabAdapter.getCount(); i++) {
						Tab tab = (Tab)tabAdapter.getItem(i);
						tabs.add(tab);
					}
				}
				
				@Override
				public void onSelectionChanged(Object selected) {
					super.onSelectionChanged(selected);
					// Edit and Delete are enabled only with a selection, so their handlers read a
					// non-null selected tab.
					getEditButton().setEnabled(selected != null);
					getDeleteButton().setEnabled(selected != null);
				}
			};
			// Placed 13 in from the left and 10 below the builder's current top offset, filling
			// the rest; the header then gets a bottom margin of 90.
			tabPanel.attachTo(builder.getContainer(), DisplayScaler.scaleValue(13), builder.getTopOffset() + DisplayScaler.scaleValue(10), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
			((RelativeLayout.LayoutParams)tabPanel.getHeader().getLayoutParams()).bottomMargin = DisplayScaler.scaleValue(90);
			tabPanel.setAdapter(tabAdapter);

			tabPanel.getAddButton().setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View v) {
					ch.cec.ircontrol.widget.TabControl tabControl = getModel();
					// The new default tab joins the lists only if the dialog is confirmed.
					Tab tab = tabControl.createDefaultTab();
					showAddDialog(tab);
				}
			});
			
			tabPanel.getEditButton().setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View v) {
					final Tab tab = (Tab)tabPanel.getSelectedItem();
					showAddDialog(tab);
				}
			});
			
			tabPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSingleClick(View v) {
					
					// The selected tab is captured here so the confirmation text and onYes refer
					// to the same object.
					final Tab tab = (Tab)tabPanel.getSelectedItem();
					YesNoDialog yesNoDlg = new YesNoDialog(getActivity(), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(146), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
						
						@Override
						public void fillContent(RelativeLayout body, Object returnDef) {
							
							super.fillContent(body, returnDef);
							TextView yesNoLabel = new TextView(body.getContext());
							// For a tab with title "Main" and view name "home" the question reads
							// "Delete Main/ home?".
							yesNoLabel.setText("Delete " + tab.getTitle() +"/ "+ tab.getViewName() + "?");
							yesNoLabel.setTextColor(Color.BLACK);
							yesNoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
							RelativeLayout.LayoutParams dataLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							dataLayoutParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
							yesNoLabel.setLayoutParams(dataLayoutParams);
							yesNoLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
							body.addView(yesNoLabel);
						}
						
						@Override
						public void onYes() {
							
							// Removal is from both working lists only; the model keeps the tab
							// until onConfirm.
							tabs.remove(tab);
							tabAdapter.remove(tab);
							super.onYes();
						}
					};
					yesNoDlg.showDialog();
					yesNoDlg.setTitle("Delete Tab");
				}
				
			});		
		}
		else {
			super.bind(builder);
		}
	}

	@Override
	public void init(DisplayScaler gc, ProgressTask buildCtx) {
		// Sets up the designer placeholder; the 150 by 100 dp bounds are applied only for a copy
		// on drag. The model then builds its view, followed by the gray background and the
		// caption.
		getWidget().setNoPadding(true);
		if (isCopyOnDrag()) {
			getWidget().setBounds(0, 0, dp(150), dp(100));
		}
		getModel().createView(gc, buildCtx, this);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		createTitleLabel();
	}

	@Override
	public void bind(DisplayScaler gc, ProgressTask buildCtx,
			AbstractWidget model) {
		// The base bind runs first; the widget is switched and attached only when the model is a
		// tab control.
		super.bind(gc, buildCtx, model);
		if(model instanceof ch.cec.ircontrol.widget.TabControl) {
			setWidget(model);
			getModel().attach(gc, buildCtx, this);
		}
	}

	@Override
	public void populate() {
		
		super.populate();
		ch.cec.ircontrol.widget.TabControl tabControl = getModel();
		// Selecting the position needs tabPositionInput, so bind(FormBuilder) with zero label
		// width must have run.
		tabPositionInput.setSelectedItem(tabControl.getPosition());
		tabs.clear();
		// The checkbox is only set here when the model's preload flag is on.
		if(tabControl.isPreload())
			preloadInput.setChecked(true);
		for(Tab tab : tabControl.getTabs()) {
			// The tabs are copied so that dialog edits stay out of the model until onConfirm.
			tabs.add(tab.copy());			
		}
		// The adapter is cleared as well, so loading twice lists each tab only once.
		tabAdapter.clear();
		tabAdapter.addAll(tabs);
	}

	@Override
	public AbstractWidget onOpen() {
		// A new model gets the defaults from setupDefaults before it is returned to the caller.
		ch.cec.ircontrol.widget.TabControl widget = new ch.cec.ircontrol.widget.TabControl();
		setWidget(widget);
		setupDefaults();
		return widget;
	}

	@Override
	public String getControlTypeText() {		
		return "TabControl";
	}

	@Override
	public int getEnableState() {
		
		// Shared fields offered for a tab control: position, size, alignment, colors and rotation.
		return xFlag | yFlag | rightFlag | bottomFlag | widthFlag | heightFlag | hAlignFlag | vAlignFlag | bgColorFlag | colorFlag
				| rotationFlag;
	}

	@Override
	public ch.cec.ircontrol.widget.TabControl getModel() {
		// The cast holds once onOpen or bind has set a tab control widget.
		return (ch.cec.ircontrol.widget.TabControl)getWidget();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		
		super.setEnabled(enabled);
		// Grays the caption when disabled and turns it black again when enabled.
		TextView titleLabel = enabled ? this.titleLabel : this.titleLabel;
		int color = enabled ? Color.BLACK : Color.GRAY;
		titleLabel.setTextColor(color);
	}
}
