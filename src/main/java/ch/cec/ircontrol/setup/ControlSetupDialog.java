/*
 * Tabbed editor for one control of a layout, with Control, Layout, Actions and Events pages
 * switched by toggle buttons along the top. fillContent builds all four pages at once: it binds
 * the control's two forms, populates them, and loads the control's actions and event handlers into
 * list adapters. selectTab then keeps only the chosen page attached. The owning ControlSetupPage
 * holds the tab buttons, header widgets and action list, and is called through onSave, onDelete,
 * onReady and release as the dialog confirms, deletes, opens and closes. The small listener
 * classes in this package call back into the fields here, so they share control, page, eventPanel
 * and eventAdapter with this dialog.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.controls.BackgroundSettingsControl;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.ChannelListControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.CopyControlView;
import ch.cec.ircontrol.setup.controls.DeviceListControl;
import ch.cec.ircontrol.setup.controls.DimmerControl;
import ch.cec.ircontrol.setup.controls.ImageButtonSetup;
import ch.cec.ircontrol.setup.controls.ImageViewSetup;
import ch.cec.ircontrol.setup.controls.NavigatorPadSetup;
import ch.cec.ircontrol.setup.controls.PowerSwitchSetup;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.controls.TabControl;
import ch.cec.ircontrol.setup.controls.TextButtonControl;
import ch.cec.ircontrol.setup.controls.ToggleControlView;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.ZapControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

class ControlSetupDialog extends DialogView {
	
	/**
	 * The control being edited. It is null until fillContent assigns it from initialControl, so
	 * code that runs earlier must use initialControl.
	 */
	BaseControl control;
	final BaseControl initialControl;
	ShiftImageButton storeButton;
	/**
	 * The Control page's form builder. fillContent refreshes this builder; the Layout page uses
	 * its own local one.
	 */
	private FormBuilder formBuilder;
	private RelativeLayout eventsLayout;
	private RelativeLayout actionsLayout;
	private RelativeLayout layoutLayout;	
	private RelativeLayout controlLayout;
	private RelativeLayout contentHost;
	/**
	 * Content pages in tab order: control, layout, actions, events. Index i must match
	 * page.tabButtons[i], because selectTab pairs them by index.
	 */
	private RelativeLayout [] pageLayouts;	
	/**
	 * DialogView calls onContentReady (and getHelpUrl) inside its constructor, before page and
	 * control are set here: the header is kept and filled once they are.
	 */
	private RelativeLayout readyHost;
	SelectionPanel eventPanel;
	/**
	 * Holds the control's event handlers. The add, edit and delete classes update it together with
	 * the control.
	 */
	SelectableArrayAdapter<EventHandler> eventAdapter;
	/**
	 * The activity the add-action dialog opens on. The delete prompts use getActivity() instead.
	 */
	final Activity hostActivity;
	final
	ControlSetupPage page;
	ControlSetupDialog(ControlSetupPage page,
					   Activity host, 
					   int x, 
					   int y,
					   int width, 
					   int height, 
					   BaseControl control,
					   Activity hostActivity) {
		super(host, x, y, width, height);
		this.page=page;
		this.initialControl=control;
		this.hostActivity=hostActivity;
		// This second call finds page set, so the header host kept from the first call is now
		// filled.
		onContentReady(readyHost);
	}

	private void buildControlPage(RelativeLayout host) {
		// Three columns 155, 350 and 65 wide (scaled), starting 20 in and 6 down, with label width
		// 0.
		formBuilder = new FormBuilder(host,3);
		formBuilder.setStartOffset(DisplayScaler.scaleValue(20));
		formBuilder.setTopOffset(DisplayScaler.scaleValue(6));
		formBuilder.setColumnWidths(new int [] {DisplayScaler.scaleValue(155),
												DisplayScaler.scaleValue(350),
												DisplayScaler.scaleValue(65)
												});
		formBuilder.setLabelWidth(0);
		// The control adds its own fields to this form, so the fields shown depend on the control.
		control.bind(formBuilder);
		// Storing the control as a template is offered only for controls that report canDrag.
		if (control.canDrag()) {
			storeButton = new ShiftImageButton(host.getContext());
			storeButton.setImageResource(R.drawable.store);
			storeButton.setBackgroundResource(R.drawable.setupbutton);
			storeButton.setPadding(DisplayScaler.scaleValue(10),
								   DisplayScaler.scaleValue(10),
								   DisplayScaler.scaleValue(10),
								   DisplayScaler.scaleValue(10));
			// A 70 by 70 button anchored to the bottom left, 13 in from the left edge and 13 up
			// from the bottom.
			RelativeLayout.LayoutParams storeLayout = 
			new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(70), 
											DisplayScaler.scaleValue(70));
			storeLayout.setMargins(DisplayScaler.scaleValue(13),
								   DisplayScaler.scaleValue(0),
								   DisplayScaler.scaleValue(0),
								   DisplayScaler.scaleValue(13));
			storeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			storeButton.setLayoutParams(storeLayout);
			host.addView(storeButton);
			storeButton.setOnClickListener(new AddTemplateClickListener(this));
			TextView storeText = new TextView(host.getContext());
			storeText.setText("Add as Control Template");
			storeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
			storeText.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams textLayout = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
											RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A left margin of 100 puts the caption just right of the button, which ends at 13 +
			// 70 = 83.
			textLayout.setMargins(DisplayScaler.scaleValue(100),
								   DisplayScaler.scaleValue(0),
								   DisplayScaler.scaleValue(0),
								   DisplayScaler.scaleValue(30));
			textLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			storeText.setLayoutParams(textLayout);
			host.addView(storeText);
		}
		// Only this form drives the OK button. Changes on the Layout page do not reach
		// OkEnabledListener.
		formBuilder.setOnChangeListener(new OkEnabledListener(this));
	}
	private void buildLayoutPage(RelativeLayout host) {
		// Four columns: a 200-wide label column and three value columns 135 wide each, with label
		// width 1.
		FormBuilder formBuilder = new FormBuilder(host,4);
		formBuilder.setStartOffset(DisplayScaler.scaleValue(20));
		formBuilder.setTopOffset(DisplayScaler.scaleValue(6));
		formBuilder.setColumnWidths(new int [] {DisplayScaler.scaleValue(200),
												DisplayScaler.scaleValue(135),
												DisplayScaler.scaleValue(135),
												DisplayScaler.scaleValue(135)
												});
		formBuilder.setLabelWidth(1);
		// Binding the same control a second time lets it add its layout fields to this separate
		// form.
		control.bind(formBuilder);
	}
	private void buildEventsPage(RelativeLayout host) {
		// The panel is built on the eventsLayout field. When this method is called from
		// fillContent, that field is the same object as host.
		eventPanel = new EventHandlerPanel(this,"Event Handler");
		eventAdapter = new EventHandlerListAdapter(this,getActivity(),R.layout.listitem);
		// The panel is 565 wide (scaled) and fills the page's height.
		eventPanel.build(eventsLayout, DisplayScaler.scaleValue(565),RelativeLayout.LayoutParams.MATCH_PARENT);
		eventPanel.setItemAdapter(eventAdapter);
		control.getWidget();
		eventAdapter.clear();
		// The list starts out holding exactly the control's current event handlers.
		eventAdapter.addAll(control.getEventHandlers());
		eventPanel.getAddButton().setOnClickListener(new AddEventHandlerClickListener(this));
		eventPanel.getEditButton().setOnClickListener(new EditEventHandlerClickListener(this));
		eventPanel.getDeleteButton().setOnClickListener(new DeleteEventHandlerClickListener(this));
	}
	private void buildActionsPage(RelativeLayout host) {
		// The action panel and adapter are stored on the page, so ControlSetupPage.editAction and
		// the delete listeners can reach them.
		page.actionPanel = new ActionListPanel(this,"Actions");
		page.actionAdapter = new ActionListAdapter(this,getActivity(),R.layout.listitem);
		page.actionPanel.attachTo(actionsLayout, DisplayScaler.scaleValue(565),RelativeLayout.LayoutParams.MATCH_PARENT);
		page.actionPanel.setAdapter(page.actionAdapter);
		// The model is cast to AbstractWidget and passed to the add and edit listeners. They use
		// it for trigger choices and for the edit dialog.
		AbstractWidget widget = (AbstractWidget)control.getModel();
		Action [] actions = control.getActions();
		// One editor per action, in the control's order, so row i shows action i.
		ActionEditor [] editors = new ActionEditor [actions.length];
		for (int i=0;i<actions.length;i++) {
			editors[i]=actions[i].createEditor();
		}
		page.actionAdapter.clear();
		page.actionAdapter.addAll(editors);
		// Hidden because each add, edit and delete on this page already writes to the control
		// directly.
		page.actionPanel.getSaveButton().setVisibility(View.INVISIBLE);
		page.actionPanel.getAddButton().setOnClickListener(new AddActionClickListener(this,widget));
		page.actionPanel.getEditButton().setOnClickListener(new EditActionClickListener(this,widget));
		page.actionPanel.getDeleteButton().setOnClickListener(new DeleteActionClickListener(this));
	}
	/**
	 * The page is chosen first by the checked tab (Layout, Actions, then Events), and only on the
	 * Control tab by the control's class, where the first instanceof that matches wins. The page
	 * null checks cover calls that arrive before page and its tabs exist. In that state control is
	 * null too, so such a call ends at the general controls page.
	 */
	@Override
	public String getHelpUrl(String lang) {
		// Only the exact string "de" selects the German pages. Every other value, null included,
		// falls to the English branch.
		if ("de".equals(lang)) {
			if (page!=null && page.layoutTab!=null && page.layoutTab.isChecked()) {
				// On the Layout tab, a BackgroundSettingsControl gets the fragment configuration
				// page and every other control gets the general control-layout page.
				if (control instanceof BackgroundSettingsControl) {		
					return "http://docs.example/handbuch/layouts/fragments/fragment-konfiguration/";
				} 
				return "http://docs.example/handbuch/layouts/control-layout/";
			} else  if (page!=null && page.actionsTab!=null && page.actionsTab.isChecked()) {
				return "http://docs.example/handbuch/layouts/actions/";
			} else  if (page!=null && page.eventsTab!=null && page.eventsTab.isChecked()) {
				return "http://docs.example/handbuch/layouts/events/";
			} else if (control instanceof ImageViewSetup) {		
				return "http://docs.example/handbuch/layouts/controls/bild/";
			} else if (control instanceof ImageButtonSetup) {		
				return "http://docs.example/handbuch/layouts/controls/bildschaltflaeche/";
			} else if (control instanceof CompositeControl) {		
				return "http://docs.example/handbuch/layouts/controls/composite/";	
			} else if (control instanceof DeviceListControl) {		
				return "http://docs.example/handbuch/layouts/controls/device-liste/";	
			} else if (control instanceof CopyControlView) {		
				return "http://docs.example/handbuch/layouts/controls/lautstaerkeregler/";
			} else if (control instanceof ProgressBarControl) {		
				return "http://docs.example/handbuch/layouts/controls/fortschrittsanzeige/";
			} else if (control instanceof ChannelListControl) {		
				return "http://docs.example/handbuch/layouts/controls/kanalliste/";
			} else if (control instanceof DimmerControl) {		
				return "http://docs.example/handbuch/layouts/controls/schieberegler/";
			} else if (control instanceof PowerSwitchSetup) {		
				return "http://docs.example/handbuch/layouts/controls/strom-schalter/";
			} else if (control instanceof TabControl) {		
				return "http://docs.example/handbuch/layouts/controls/tab-control/";		
			} else if (control instanceof ToggleControlView) {		
				return "http://docs.example/handbuch/layouts/controls/text/";
			} else if (control instanceof ImageViewSetup) {		
				return "http://docs.example/handbuch/layouts/controls/bild/";			
			} else if (control instanceof TextButtonControl) {		
				return "http://docs.example/handbuch/layouts/controls/textschaltflaeche/";
			} else if (control instanceof VideoControl) {		
				return "http://docs.example/handbuch/layouts/controls/video/";	
			} else if (control instanceof ViewLinkControl) {		
				return "http://docs.example/handbuch/layouts/controls/view-link/";				
			} else if (control instanceof ZapControl) {		
				return "http://docs.example/handbuch/layouts/controls/zap-element/";	
			} else if (control instanceof NavigatorPadSetup) {		
				return "http://docs.example/handbuch/layouts/controls/navigationsflaeche/";
			} else if (control instanceof WebViewControl) {		
				return "http://docs.example/handbuch/layouts/controls/webview/";	
			} else if (control instanceof BackgroundSettingsControl) {		
				return "http://docs.example/handbuch/layouts/fragments/fragment-konfiguration/";
			} else {
				return "http://docs.example/handbuch/layouts/controls/";
			}
		} else {
			if (page!=null && page.layoutTab!=null && page.layoutTab.isChecked()) {
				if (control instanceof BackgroundSettingsControl) {		
					return "http://docs.example/manual/layouts/fragments/fragment-configuration/";
				} 
				return "http://docs.example/manual/layouts/control-layout/";
			} else  if (page!=null && page.actionsTab!=null && page.actionsTab.isChecked()) {
				return "http://docs.example/manual/layouts/actions/";
			} else  if (page!=null && page.eventsTab!=null && page.eventsTab.isChecked()) {
				return "http://docs.example/manual/layouts/events/";
			} 
			else if (control instanceof ImageViewSetup) {		
				return "http://docs.example/manual/layouts/controls/image/";
			} else if (control instanceof ImageButtonSetup) {		
				return "http://docs.example/manual/layouts/controls/image-button/";
			} else if (control instanceof CompositeControl) {		
				return "http://docs.example/manual/layouts/controls/composite/";	
			} else if (control instanceof DeviceListControl) {		
				return "http://docs.example/manual/layouts/controls/device-list/";	
			} else if (control instanceof CopyControlView) {		
				return "http://docs.example/manual/layouts/controls/volume-control/";
			} else if (control instanceof ProgressBarControl) {		
				return "http://docs.example/manual/layouts/controls/progressbar/";
			} else if (control instanceof ChannelListControl) {		
				return "http://docs.example/manual/layouts/controls/channel-list/";
			} else if (control instanceof DimmerControl) {		
				return "http://docs.example/manual/layouts/dimmer/";
			} else if (control instanceof PowerSwitchSetup) {		
				return "http://docs.example/manual/layouts/controls/power-switch/";
			} else if (control instanceof TabControl) {		
				return "http://docs.example/manual/layouts/controls/channel-list/";
			} else if (control instanceof ToggleControlView) {		
				return "http://docs.example/manual/layouts/controls/text/";
			} else if (control instanceof ImageViewSetup) {		
				return "http://docs.example/manual/layouts/controls/image/";
			} else if (control instanceof TextButtonControl) {		
				return "http://docs.example/manual/layouts/controls/text-button/";
			} else if (control instanceof VideoControl) {		
				return "http://docs.example/manual/layouts/controls/video/";
			} else if (control instanceof ViewLinkControl) {		
				return "http://docs.example/manual/layouts/controls/view-link/";				
			} else if (control instanceof ZapControl) {		
				return "http://docs.example/manual/layouts/controls/zap-control/";	
			} else if (control instanceof NavigatorPadSetup) {		
				return "http://docs.example/manual/layouts/controls/navigation-pad/";
			} else if (control instanceof WebViewControl) {		
				return "http://docs.example/manual/layouts/controls/webview/";	
			} else if (control instanceof BackgroundSettingsControl) {		
				return "http://docs.example/manual/layouts/fragments/fragment-configuration/";
			} else {
				return "http://docs.example/manual/layouts/controls/";
			}
		}
	}
	@Override
	public void onConfirm() {
		// The base confirm runs before the control commits. If control.onConfirm throws, the error
		// is logged and page.onSave still receives the control.
		super.onConfirm();
		try {
			control.onConfirm();
		} catch (Exception e) {
			Log.logErrorWithCause("Error in control commit", LogCategory.UI, e);
		}
		page.onSave(control);
	}

	@Override
	public void onContentReady(RelativeLayout host) {
		// Returning early also skips super.onContentReady, so the base header setup runs only
		// once, on the second call.
		if (page == null) {
			readyHost = host;
			return;
		}
		super.onContentReady(host);
		// The header widgets are aligned to the right edge and placed by their right margins
		// (scaled): DELETE at 240, the fix-position label at 370, and its check box at 460.
		page.deleteButton = new ShiftButton(host.getContext());
		page.deleteButton.setPadding(0, 0, 0, 0);
		page.deleteButton.setBackgroundResource(R.drawable.roundborder);
		Drawable background = page.deleteButton.getBackground();
    	// The red fill is applied only when the background loads as a GradientDrawable. Otherwise
    	// the button keeps the resource's own look.
    	if (background instanceof GradientDrawable) {
    		((GradientDrawable)background).setColor(0xffff0000);
    	}
		page.deleteButton.setShiftedText("DELETE",18);
		page.deleteButton.setTextColor(0xffffff00);
		RelativeLayout.LayoutParams deleteParams = 
		new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(90),
										DisplayScaler.scaleValue(40));
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		deleteParams.setMargins(0,
							    DisplayScaler.scaleValue(3),
							    DisplayScaler.scaleValue(240),
							    0);
		page.deleteButton.setLayoutParams(deleteParams);		
		host.addView(page.deleteButton);
		page.deleteButton.setOnClickListener(new DeleteControlClickListener(this));		
		page.fixPositionCheck = new CheckableButton(host.getContext());
		RelativeLayout.LayoutParams fixPosParams = 
		new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40),
										DisplayScaler.scaleValue(40));
		fixPosParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		fixPosParams.setMargins(0,
							    DisplayScaler.scaleValue(3),
							    DisplayScaler.scaleValue(460),
							    0);
		page.fixPositionCheck.setLayoutParams(fixPosParams);
		host.addView(page.fixPositionCheck);
		// initialControl is read here because control is assigned only in fillContent.
		page.fixPositionCheck.setChecked(initialControl.isFixPos());
		page.fixPositionCheck.setOnClickListener(new FixPositionClickListener(this));
		page.fixPositionLabel = new TextView(host.getContext());
		RelativeLayout.LayoutParams fixPosLabelParams = 
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
		fixPosLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		fixPosLabelParams.setMargins(0,
							   		 DisplayScaler.scaleValue(10),
							   		 DisplayScaler.scaleValue(370),
							   		 0);
		page.fixPositionLabel.setLayoutParams(fixPosLabelParams);
		page.fixPositionLabel.setText("Fix Position");
		// Clearing the transformation method shows the label text exactly as written.
		page.fixPositionLabel.setTransformationMethod(null);
		page.fixPositionLabel.setTextColor(0xffffffff);
		page.fixPositionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							   			  DisplayScaler.toScaledFloat(18));
		host.addView(page.fixPositionLabel);
	}

	@Override
	public void fillContent(RelativeLayout host, Object arg) {
		// control is assigned here and stays this one object; every page and listener works on it.
		control = initialControl;
		// A control without a widget is opened first, because the actions tab check below calls
		// getWidget().getAttributeNames().
		if (control.getWidget()==null) {
			control.onOpen();
		}
		contentHost = host;
		// Tabs are 133 wide (scaled) and placed by left margin: layout at 133, actions at 266,
		// events at 399, and a disabled filler from 532 to the right edge.
		int tabWidth = DisplayScaler.scaleValue(133);
		int stripeWidth = DisplayScaler.scaleValue(3);		
		page.controlTab= new ToggleButton(host.getContext());
		page.controlTab.setText("Control");
		page.controlTab.setTextOn("Control");
		page.controlTab.setTextOff("Control");
		page.controlTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		page.controlTab.setTransformationMethod(null);
		page.controlTab.setBackgroundResource(R.drawable.tabbutton);
		page.controlTab.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams controllayout = 
		new RelativeLayout.LayoutParams(tabWidth+stripeWidth,DisplayScaler.scaleValue(60));
		// The control tab is widened by the 3-unit stripe and shifted left by the same amount. It
		// spans -3 to 133 and meets the layout tab with no gap.
		controllayout.setMargins(stripeWidth*-1,0,0,0);
		page.controlTab.setLayoutParams(controllayout);
		host.addView(page.controlTab);
		page.layoutTab= new ToggleButton(host.getContext());
		page.layoutTab.setText("Layout");
		page.layoutTab.setTextOn("Layout");
		page.layoutTab.setTextOff("Layout");
		page.layoutTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		page.layoutTab.setTransformationMethod(null);
		page.layoutTab.setBackgroundResource(R.drawable.tabbutton);
		page.layoutTab.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams layoutlayout = 
		new RelativeLayout.LayoutParams(tabWidth,DisplayScaler.scaleValue(60));
		layoutlayout.setMargins(tabWidth,0,0,0);
		page.layoutTab.setLayoutParams(layoutlayout);
		host.addView(page.layoutTab);
		page.layoutTab.setEnabled(true);
		page.actionsTab= new ToggleButton(host.getContext());
		
		page.actionsTab.setText("Actions");
		page.actionsTab.setTextOn("Actions");
		page.actionsTab.setTextOff("Actions");
		page.actionsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		page.actionsTab.setTransformationMethod(null);
		page.actionsTab.setBackgroundResource(R.drawable.tabbutton);
		// The actions tab starts disabled with white text. It turns black only when it is enabled
		// below, and disableActionsTab restores the white look.
		page.actionsTab.setTextColor(0xffffffff);
		page.actionsTab.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams actionslayout = 
		new RelativeLayout.LayoutParams(tabWidth,DisplayScaler.scaleValue(60));
		actionslayout.setMargins(tabWidth*2,0,0,0);
		page.actionsTab.setLayoutParams(actionslayout);
		page.actionsTab.setEnabled(false);
		host.addView(page.actionsTab);
		// the actions tab is only usable when the widget offers attributes
		if (control.getWidget().getAttributeNames().length>0) {
			page.actionsTab.setEnabled(true);			
			page.actionsTab.setTextColor(0xff000000);
		}
		page.eventsTab= new ToggleButton(host.getContext());
		page.eventsTab.setText("Events");
		page.eventsTab.setTextOn("Events");
		page.eventsTab.setTextOff("Events");
		page.eventsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		page.eventsTab.setTransformationMethod(null);
		page.eventsTab.setBackgroundResource(R.drawable.tabbutton);
		page.eventsTab.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams eventlayout = 
		new RelativeLayout.LayoutParams(tabWidth,DisplayScaler.scaleValue(60));
		eventlayout.setMargins(tabWidth*3,0,0,0);
		page.eventsTab.setLayoutParams(eventlayout);
		host.addView(page.eventsTab);
		// A disabled ToggleButton with the tab background makes the tab strip look continuous. It
		// is not in tabButtons and gets no listener.
		ToggleButton rest= new ToggleButton(host.getContext());
		rest.setText("");
		rest.setTextOn("");
		rest.setTextOff("");
		rest.setBackgroundResource(R.drawable.tabbutton);
		RelativeLayout.LayoutParams restlayout = 
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,DisplayScaler.scaleValue(60));
		restlayout.setMargins(tabWidth*4,0,0,0);
		rest.setLayoutParams(restlayout);
		host.addView(rest);
		rest.setEnabled(false);
		// This order must match pageLayouts below, because selectTab pairs the two arrays by
		// index.
		page.tabButtons=new ToggleButton [] {
			page.controlTab,
			page.layoutTab,
			page.actionsTab,
			page.eventsTab};
		for (ToggleButton tab:page.tabButtons) {
			tab.setOnClickListener(new ToggleTabListener(this));
		}
		// OK starts disabled and is switched by OkEnabledListener as the Control form reports its
		// validity.
		getOkButton().setEnabled(false);
		controlLayout = new RelativeLayout(host.getContext());
		controlLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Each page starts 70 units down, below the 60-high tab row.
		controlParams.topMargin=DisplayScaler.scaleValue(70);
		controlLayout.setLayoutParams(controlParams);
		buildControlPage(controlLayout);
		layoutLayout = new RelativeLayout(host.getContext());
		layoutLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin=DisplayScaler.scaleValue(70);
		layoutLayout.setLayoutParams(layoutParams);
		buildLayoutPage(layoutLayout);
		// The store is handed to the control after both forms are bound and before the fields are
		// filled from the model, so the filling works against that store.
		control.setDeviceStore(page.getDeviceStore());
		// Filling happens after both forms are bound, so fields on both the Control and the Layout
		// page get the model's values.
		control.populate();
		actionsLayout = new RelativeLayout(host.getContext());
		actionsLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams actionsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		actionsParams.topMargin=DisplayScaler.scaleValue(70);
		actionsLayout.setLayoutParams(actionsParams);
		buildActionsPage(actionsLayout);
		eventsLayout = new RelativeLayout(host.getContext());
		eventsLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams eventsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		eventsParams.topMargin=DisplayScaler.scaleValue(70);
		eventsLayout.setLayoutParams(eventsParams);
		buildEventsPage(eventsLayout);		
		// Same order as page.tabButtons.
		pageLayouts = new RelativeLayout [] {
				controlLayout,layoutLayout,actionsLayout,eventsLayout
		};
		// The control tab is checked before selectTab runs. No other tab is checked, so no page is
		// removed and only the control page is added.
		page.controlTab.setChecked(true);
		selectTab(page.controlTab);
		// Refreshes the Control page form once all four pages exist.
		formBuilder.refresh();
		setTitle(control.getControlTypeText());
		// onOpen runs last, so page.onReady sees every tab, page and header widget in place.
		onOpen();
	}
	
	// shows the page of the given tab and unchecks and removes the other pages
	void selectTab(ToggleButton tab) {
		// Worked case: clicking Layout while Control is active arrives here with Layout checked.
		// Index 0 is still checked, so it is unchecked and controlLayout is removed; then
		// layoutLayout at index 1 is added and brought to the front.
		for (int i=0;i<page.tabButtons.length;i++) {
			ToggleButton button = page.tabButtons[i];
			if (!button.equals(tab)) {
				if (button.isChecked()) {
					button.setChecked(false);
					contentHost.removeView(pageLayouts[i]);
				}
			} else {
				// ToggleTabListener calls this only for a tab that was just checked. That tab's
				// page is detached at this point, either because it was never added or because an
				// earlier selectTab removed it.
				contentHost.addView(pageLayouts[i]);
				pageLayouts[i].bringToFront();
			}
		}
		refreshDrawableState();
	}
	public void showAddAction(AbstractWidget widget) {
		// Opened on hostActivity at 200,75 with size 500 by 600 (scaled). The title is set after
		// showDialog.
		DialogView dialog = new AddActionDialog(this,
								 				hostActivity,
								 				DisplayScaler.scaleValue(200),
								 				DisplayScaler.scaleValue(75), 
								 				DisplayScaler.scaleValue(500),
								 				DisplayScaler.scaleValue(600),
								 				widget);
		dialog.showDialog();
		dialog.setTitle("Add Action");
	}
	void showDeleteActionDialog(Action action) {
		// Both delete prompts use the same 400 by 265 box at 600,145 (scaled), on getActivity().
		YesNoDialog yesNo = new DeleteActionDialog(this,
								 				  getActivity(),
												  DisplayScaler.scaleValue(600),
								 				  DisplayScaler.scaleValue(145), 
								 				  DisplayScaler.scaleValue(400),
								 				  DisplayScaler.scaleValue(265),
								 				  action);
		yesNo.showDialog();
		yesNo.setTitle("Delete Action");
	}
	void showDeleteEventHandlerDialog(EventHandler handler) {
		YesNoDialog yesNo = new DeleteEventHandlerDialog(this,
								 				 		getActivity(),
								 				 		DisplayScaler.scaleValue(600),
														DisplayScaler.scaleValue(145), 
														DisplayScaler.scaleValue(400),
														DisplayScaler.scaleValue(265),
														handler);
		yesNo.showDialog();
		yesNo.setTitle("Delete Event Handler");
	}
	void showEventHandlerDialog(EventHandler handler) {
		// handler is passed as both editor and original. A null handler opens a blank dialog that
		// adds a new handler on close; a non-null one is edited in place and the list is redrawn.
		EditEventHandlerDialog dialog = 
		new EditEventHandlerDialog(this,
								   control.getWidget(),
								   handler,
								   handler
				                  );
		dialog.show();
	}
	@Override
	public void onDelete() {
		super.onDelete();
		// Only composite controls restore the soft input mode on delete.
		if (control instanceof CompositeControl) {
			control.restoreSoftInputMode();
		}
		// The page is told that the control changed after the base delete handling has run.
		page.onControlChanged(control);
	}
	@Override
	public void close() {
		super.close();
		// page.release runs after the base close and drops the page's activity, action list and
		// device store.
		page.release();
	}
	@Override
	public void onOpen() {
		super.onOpen();
		// Tells the page that the dialog is fully built, since onOpen runs at the end of
		// fillContent.
		page.onReady();
	}	
	
}
