/*
 * Dialog in the screen editor where the user picks a page type and applies it to the page being
 * edited. fillContent builds a "Page Type" selector and a list area, and hands selection, change
 * and OK handling to listener classes that receive this dialog. On confirm, a BluesoundPage
 * replaces every editor control with one proxy control. A LayoutTemplateSetup instead opens a
 * "Command matching" dialog that lists the template's control nodes with their IR action commands
 * and matched device commands, where commands can be looked up or learned and nodes ticked for
 * binding. When that dialog restores its soft input mode, refreshLayout copies the template's
 * background, page widgets and header widgets into the editor's editorLayout, pageModel and header
 * page.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.LearnDialog;
import ch.cec.ircontrol.setup.page.BluesoundPage;
import ch.cec.ircontrol.setup.page.LayoutTemplateSetup;
import ch.cec.ircontrol.setup.page.PageObject;
import ch.cec.ircontrol.setup.page.PageProxy;
import ch.cec.ircontrol.setup.page.PageProxyControl;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.HashMap;

class PredefinedLayoutsDialog extends DialogView
{
    /**
     * Created in fillContent; once FormBuilder's container is switched to it, the rows that the
     * selection listener adds are placed here.
     */
    RelativeLayout listHolder;
    /**
     * Not assigned in this class; onConfirm and refreshLayout read it, and refreshLayout casts it
     * to LayoutTemplateSetup, so it must be that type whenever refreshLayout runs.
     */
    PageObject page;
    /**
     * Editor whose editorLayout, pageModel and pageController are rewritten when a page is
     * applied.
     */
    final ScreenEditorActivity screen;
    
    /**
     * Keeps the editor for later use and passes the activity and the four ints to DialogView
     * unchanged.
     */
    PredefinedLayoutsDialog(final ScreenEditorActivity screenEditorActivity, final Activity activity, final int n, final int n2, final int n3, final int n4) {
        super(activity, n, n2, n3, n4);
        this.screen = screenEditorActivity;
    }
    
    // Replaces the editor content with the widgets of the chosen layout template.
    final void refreshLayout() {
        // Closing comes first, so the dialog is dismissed even when the template has no page
        // widgets and the guard below skips everything else.
        this.close();
        final LayoutTemplateSetup layoutTemplateSetup = (LayoutTemplateSetup)this.page;
        // An empty template leaves background, controls and header exactly as they were.
        if (layoutTemplateSetup.getWidgets(PageType.PAGE).length > 0) {
            final BackgroundWidget compositeLayout = layoutTemplateSetup.getCompositeLayout();
            compositeLayout.applyToLayout(screen.editorLayout);
            // When the template background has no color, a fixed color is set explicitly on the
            // editor layout.
            if (StringUtils.isEmpty(compositeLayout.getBgColor())) {
                screen.editorLayout.setBackgroundColor(-1);
            }
            // The template's background becomes the model's background before the loop below
            // removes and releases the old controls.
            screen.pageModel.setBackground(compositeLayout);
            // Views are detached from the editor layout first; each model control is then removed
            // and its widget disposed.
            screen.editorLayout.removeAllViews();
            final BaseControl[] views = screen.pageModel.getControls();
            for (int length = views.length, i = 0; i < length; ++i) {
                final BaseControl baseControl = views[i];
                screen.pageModel.removeControl(baseControl);
                baseControl.getWidget().dispose();
            }
            // The template's page widgets go into the model, and initControls is then called on
            // the editor to set up controls for them.
            screen.pageModel.addWidgets(layoutTemplateSetup.getWidgets(PageType.PAGE));
            screen.initControls();
            // The header page is optional; when the controller has none, only the page area is
            // replaced and pageModel.refresh is not called.
            final WidgetPage headerPage = screen.pageController.getPage(PageType.HEADER);
            if (headerPage != null) {
                // The header gets the template's header layout, loses its current controls, is
                // cleared and refilled with the template's header widgets, and the page model is
                // refreshed afterwards.
                headerPage.assignWidgetGroup(layoutTemplateSetup.getHeaderLayout());
                for (final BaseControl baseControl2 : headerPage.getControls()) {
                    headerPage.removeControl(baseControl2);
                }
                headerPage.clear();
                headerPage.addWidgets(layoutTemplateSetup.getWidgets(PageType.HEADER));
                screen.pageModel.refresh();
            }
        }
    }
    
    @Override
    public String getHelpUrl(final String s) {
        // The German manual is returned only for "de"; any other value, including null, gets the
        // English manual.
        if ("de".equals(s)) {
            return "http://manual-site.example/handbuch/layouts/layout-vorlagen/";
        }
        return "http://manual-site.example/manual/layouts/layout-templates/";
    }
    
    @Override
    public void onConfirm() {
        super.onConfirm();
        // onConfirm() runs before the type checks, so both branches below work with the page as
        // applied.
        this.page.onConfirm();
        // One PageProxyControl, sized to the controller's base page width and height and marked as
        // being created, stands for the whole page.
        if (this.page instanceof BluesoundPage) {
            final PageProxyControl pageProxyControl = new PageProxyControl(screen.gridLayout.getContext(), screen.getSettings().getBaseSize(), screen.getSettings().getLoader());
            // The proxy returned by onOpen receives the page under the name "BluesoundPage".
            final PageProxy pageProxy = (PageProxy)pageProxyControl.onOpen();
            pageProxyControl.setEditState(SetupMode.create);
            pageProxy.setPage(this.page, "BluesoundPage");
            pageProxyControl.init(screen.getSettings().getBaseSize(), screen.getSettings().getLoader());
            pageProxyControl.setLayoutParams(new RelativeLayout.LayoutParams(screen.pageController.getBasePageWidth(), screen.pageController.getBasePageHeight()));
            // The click listener wraps this dialog, so clicks on the proxy reach code that can see
            // the page.
            pageProxyControl.setOnClickListener(new ProxyControlClickListener(this));
            // The proxy becomes the only view in the editor and the only control in the model;
            // every previous control is removed and its widget disposed.
            screen.editorLayout.removeAllViews();
            screen.editorLayout.addView((View)pageProxyControl);
            for (final BaseControl baseControl : screen.pageModel.getControls()) {
                screen.pageModel.removeControl(baseControl);
                baseControl.getWidget().dispose();
            }
            screen.pageModel.addControl(pageProxyControl);
            this.close();
        }
        // This branch does not close this dialog itself; refreshLayout does once the matching
        // dialog restores its soft input mode.
        if (this.page instanceof LayoutTemplateSetup) {
            // Maps each populated control node to the bind checkbox in its row; rows fill it and
            // the learn callback reads it to tick a node after learning.
            final HashMap<LayoutTemplateSetup.ControlNode, CheckableButton> map = new HashMap<LayoutTemplateSetup.ControlNode, CheckableButton>();
            final LayoutTemplateSetup layoutTemplateSetup = (LayoutTemplateSetup)this.page;
            final DialogView matchingDialog = new DialogView(this.screen, DisplayScaler.scaleValue(330), DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(700), DisplayScaler.scaleValue(650)) {
                @Override
                public String getHelpUrl(final String s) {
                    if ("de".equals(s)) {
                        return "http://manual-site.example/handbuch/layouts/layout-vorlagen/";
                    }
                    return "http://manual-site.example/manual/layouts/layout-templates/";
                }
                
                @Override
                public void onConfirm() {
                    super.onConfirm();
                    // Confirming the matching dialog builds the page XML from the editor settings
                    // and reports the selected template's name through CccReporter.
                    PredefinedLayoutsDialog.this.page.getPageXml(PredefinedLayoutsDialog.this.screen.getSettings());
                    CccReporter.reportEvent(layoutTemplateSetup.getSelectedTemplate().getName());
                }
                
                @Override
                public void fillContent(final RelativeLayout relativeLayout, final Object o) {
                    final TextView textView = new TextView(relativeLayout.getContext());
                    textView.setText((CharSequence)"Select the controls to transfer to your layout page");
                    textView.setTextSize(DisplayScaler.toScaledFloat(13));
                    textView.setTextColor(-16777216);
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), 0, 0);
                    textView.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
                    relativeLayout.addView((View)textView);
                    // The subclass is created so that SelectionPanel can be instantiated with the
                    // "Controls" caption.
                    final SelectionPanel selectionPanel = new MatchingControlsPanel(this, "Controls");
                    // Builds one list row per ControlNode: name and tag on the left, then one line
                    // per IR action with action command, device command, lookup button and, when
                    // possible, a learn button.
                    final SelectableArrayAdapter<LayoutTemplateSetup.ControlNode> selectableArrayAdapter = (SelectableArrayAdapter<LayoutTemplateSetup.ControlNode>)new SelectableArrayAdapter<LayoutTemplateSetup.ControlNode>(relativeLayout.getContext(), R.layout.listitem) {
                        @Override
                        public View createView(final int n, final ViewGroup viewGroup) {
                            final LayoutTemplateSetup.ControlNode item = (LayoutTemplateSetup.ControlNode)this.getItem(n);
                            final RelativeLayout relativeLayout = new RelativeLayout(viewGroup.getContext());
                            final TextView textView = new TextView(relativeLayout.getContext());
                            textView.setText((CharSequence)item.getWidget().getName());
                            textView.setTextSize(0, DisplayScaler.toScaledFloat(18));
                            textView.setTextColor(-16777216);
                            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                            layoutParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                            textView.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
                            relativeLayout.addView((View)textView);
                            final TextView textView2 = new TextView(relativeLayout.getContext());
                            textView2.setText((CharSequence)item.getWidget().getTag());
                            textView2.setTextSize(0, DisplayScaler.toScaledFloat(14));
                            textView2.setTextColor(-16777216);
                            final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                            layoutParams2.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(25), 0, 0);
                            textView2.setLayoutParams((ViewGroup.LayoutParams)layoutParams2);
                            relativeLayout.addView((View)textView2);
                            // n2 is the top offset of the current action line: 3 scaled units,
                            // then 50 more per IR action. n3 counts only IR actions, so for
                            // actions [IR, other, IR] the lines use commands[0] at offset 3 and
                            // commands[1] at offset 53.
                            int n2 = DisplayScaler.scaleValue(3);
                            final Action[] actions = item.getWidget().getActions();
                            final Command[] commands = item.getCommands();
                            int n3 = 0;
                            for (final Action action : actions) {
                                if (action instanceof IrAction) {
                                    final TextView textView3 = new TextView(relativeLayout.getContext());
                                    final IrAction irAction = (IrAction)action;
                                    textView3.setText((CharSequence)irAction.getCommand());
                                    textView3.setTextSize(0, DisplayScaler.toScaledFloat(16));
                                    textView3.setTextColor(-16777216);
                                    final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, -2);
                                    layoutParams3.setMargins(DisplayScaler.scaleValue(200), n2, 0, 0);
                                    textView3.setLayoutParams((ViewGroup.LayoutParams)layoutParams3);
                                    relativeLayout.addView((View)textView3);
                                    final TextView textView4 = new TextView(relativeLayout.getContext());
                                    // A null entry leaves the device command cell empty until a
                                    // command is looked up or learned.
                                    if (commands[n3] != null) {
                                        textView4.setText((CharSequence)commands[n3].getCommandId());
                                    }
                                    textView4.setTextSize(0, DisplayScaler.toScaledFloat(16));
                                    textView4.setTextColor(-16777216);
                                    final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(-2, -2);
                                    layoutParams4.setMargins(DisplayScaler.scaleValue(350), n2, 0, 0);
                                    textView4.setLayoutParams((ViewGroup.LayoutParams)layoutParams4);
                                    relativeLayout.addView((View)textView4);
                                    final ShiftImageButton shiftImageButton = new ShiftImageButton(relativeLayout.getContext());
                                    shiftImageButton.setImageResource(R.drawable.lupe);
                                    final RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(35));
                                    layoutParams5.setMargins(DisplayScaler.scaleValue(500), n2, 0, 0);
                                    shiftImageButton.setLayoutParams((ViewGroup.LayoutParams)layoutParams5);
                                    relativeLayout.addView((View)shiftImageButton);
                                    // Copies for the callbacks: the command as it is now, and the
                                    // index, since n3 keeps changing after this row is built.
                                    final Command command = commands[n3];
                                    final int commandIndex = n3;
                                    // The lookup button's listener gets the template, the
                                    // node-to-checkbox map, the command cell, the current command,
                                    // the IR action and the node.
                                    shiftImageButton.setOnClickListener(new CommandLookupClickListener(layoutTemplateSetup, map, textView4, commands[n3], irAction, item));
                                    // The learn button is added only for devices whose canLearn
                                    // returns true.
                                    if (layoutTemplateSetup.getDevice().canLearn()) {
                                        final ShiftImageButton shiftImageButton2 = new ShiftImageButton(relativeLayout.getContext());
                                        shiftImageButton2.setImageResource(R.drawable.add);
                                        final RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(35));
                                        layoutParams6.setMargins(DisplayScaler.scaleValue(560), n2, 0, 0);
                                        shiftImageButton2.setLayoutParams((ViewGroup.LayoutParams)layoutParams6);
                                        relativeLayout.addView((View)shiftImageButton2);
                                        shiftImageButton2.setOnClickListener((View.OnClickListener)new DebouncedClickListener() {
                                            @Override
                                            public void onSingleClick(final View view) {
                                                final Device2 device2 = layoutTemplateSetup.getDevice();
                                                final Gateway gateway = SetupDataManager.getInstance().findGateway(device2.getGatewayName());
                                                // A fresh device command gets the IR action's
                                                // command name as its id before learning starts.
                                                final Command learnedCommand = device2.createCommand();
                                                learnedCommand.setCommandId(irAction.getCommand());
                                                final LearnDialog learnDialog = new LearnDialog() {
                                                    @Override
                                                    public void onClose() {
                                                        // After the learn dialog closes, the command is
                                                        // added to the device, the device is saved and flag
                                                        // 2 is set on SetupDataManager.
                                                        super.onClose();
                                                        device2.addCommand(learnedCommand);
                                                        device2.save();
                                                        SetupDataManager.getInstance().addFlags(2);
                                                        textView4.setText((CharSequence)learnedCommand.getCommandId());
                                                        // An existing command takes over the learned id; an
                                                        // empty slot gets the learned command itself, so
                                                        // later lookups on this row see it.
                                                        if (command != null) {
                                                            command.setCommandId(learnedCommand.getCommandId());
                                                        }
                                                        else {
                                                            commands[commandIndex] = learnedCommand;
                                                        }
                                                        // Marks the node bound and ticks its checkbox, which
                                                        // exists only for populated nodes.
                                                        item.setBound(true);
                                                        final CheckableButton checkableButton = map.get(item);
                                                        if (checkableButton != null) {
                                                            checkableButton.setChecked(true);
                                                        }
                                                    }
                                                };
                                                learnDialog.requestLearn();
                                                learnDialog.show(getActivity(), gateway, device2, learnedCommand);
                                            }
                                        });
                                    }
                                    n2 += DisplayScaler.scaleValue(50);
                                    ++n3;
                                }
                            }
                            // Only populated nodes get a bind checkbox; it starts from isBound and
                            // each click writes its checked state back to the node.
                            if (item.isPopulated()) {
                                final CheckableButton checkableButton = new CheckableButton(relativeLayout.getContext());
                                checkableButton.setChecked(item.isBound());
                                checkableButton.setOnClickListener((View.OnClickListener)new DebouncedClickListener() {
                                    @Override
                                    public void onSingleClick(final View view) {
                                        item.setBound(((CheckableButton)view).isChecked());
                                    }
                                });
                                final RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(35));
                                layoutParams7.setMargins(DisplayScaler.scaleValue(620), DisplayScaler.scaleValue(3), 0, 0);
                                checkableButton.setLayoutParams((ViewGroup.LayoutParams)layoutParams7);
                                relativeLayout.addView((View)checkableButton);
                                map.put(item, checkableButton);
                            }
                            // Row height is 50 scaled units per action, counting every action, not
                            // just IR ones; three actions give 50 + 2 * 50 = 150.
                            int n4 = DisplayScaler.scaleValue(50);
                            if (actions.length > 1) {
                                n4 += (actions.length - 1) * DisplayScaler.scaleValue(50);
                            }
                            // Width -1 is MATCH_PARENT, so the row spans the list.
                            relativeLayout.setLayoutParams((ViewGroup.LayoutParams)new AbsListView.LayoutParams(-1, n4));
                            return (View)relativeLayout;
                        }
                    };
                    // The list panel sits below the instruction text, and its buttons are hidden.
                    selectionPanel.buildWithMargins(relativeLayout, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(670), DisplayScaler.scaleValue(500), true);
                    selectionPanel.hideButtons();
                    selectionPanel.setAdapter(selectableArrayAdapter);
                    // Column captions go into the panel container at the same 200 and 350 offsets
                    // as the row cells they head.
                    final RelativeLayout container = selectionPanel.getContainer();
                    final TextView textView5 = new TextView(container.getContext());
                    textView5.setText((CharSequence)"Action (Control)");
                    textView5.setTextSize(0, DisplayScaler.toScaledFloat(15));
                    textView5.setTextColor(-1);
                    final RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams8.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(12), 0, 0);
                    textView5.setLayoutParams((ViewGroup.LayoutParams)layoutParams8);
                    container.addView((View)textView5);
                    final TextView textView6 = new TextView(container.getContext());
                    textView6.setText((CharSequence)"Command (Device)");
                    textView6.setTextSize(0, DisplayScaler.toScaledFloat(15));
                    textView6.setTextColor(-1);
                    final RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams9.setMargins(DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(12), 0, 0);
                    textView6.setLayoutParams((ViewGroup.LayoutParams)layoutParams9);
                    container.addView((View)textView6);
                    // Nodes are added through a posted Runnable, so the adapter is filled only
                    // after fillContent has returned.
                    relativeLayout.post((Runnable)new Runnable() {
                        @Override
                        public void run() {
                            selectableArrayAdapter.addAll(layoutTemplateSetup.getAllNodes());
                        }
                    });
                }
                
                @Override
                protected void restoreSoftInputMode() {
                    super.restoreSoftInputMode();
                    PredefinedLayoutsDialog.this.refreshLayout();
                }
            };
            matchingDialog.setTitle("Command matching");
            // OK is enabled explicitly, so the matching can be confirmed without any change.
            matchingDialog.getOkButton().setEnabled(true);
            matchingDialog.showDialog();
        }
    }
    
    @Override
    public void fillContent(final RelativeLayout relativeLayout, final Object o) {
        // Three columns of 150, 300 and 100 scaled units: label, selector and a spare column.
        final FormBuilder formBuilder = new FormBuilder(relativeLayout, 3);
        formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(100) });
        formBuilder.setTopOffset(DisplayScaler.scaleValue(20));
        formBuilder.addLabel("Page Type");
        final ComboBox slider = formBuilder.addSlider();
        Object[] input;
        // On a View-type page only the layout template type is offered; any other type gets every
        // page type from PageObject.
        if (PageType2.View.name().equals(screen.pageController.getType())) {
            input = new PageObject.PageType[] { new PageObject.PageType(LayoutTemplateSetup.class, "Layout Template") };
        }
        else {
            input = PageObject.getPageTypes();
        }
        slider.setInput(input);
        formBuilder.newRow();
        this.listHolder = new RelativeLayout(formBuilder.getContainer().getContext());
        // The list area is 350 scaled units high and wraps its width, placed below the form's
        // current top offset.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, DisplayScaler.scaleValue(350));
        layoutParams.setMargins(0, formBuilder.getTopOffset(), 0, 0);
        this.listHolder.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        formBuilder.getContainer().addView((View)this.listHolder);
        // From here on FormBuilder writes into listHolder, so the selection and change listeners
        // add their rows there instead of under the selector.
        formBuilder.setContainer(this.listHolder);
        slider.addSelectionListener(new PageTypeSelectionListener(this, formBuilder));
        formBuilder.setOnChangeListener(new LayoutFormChangeListener(this));
        // The OK button's click is routed to LayoutConfirmClickListener, which receives this
        // dialog.
        this.getOkButton().setOnClickListener(new LayoutConfirmClickListener(this));
    }
}
