/*
 * Builds the setup dialogs for adding or editing a layout action and picks a help page for each
 * action type. Edit mode works on an editor passed in with a widget: the dialog binds the editor
 * to a form, fills the trigger choices, populates the values and enables OK from the form's
 * validation. Add mode starts with only a type selector; each selection creates a new action of
 * that type, its editor and a fresh sub-layout, and replaces the action and editor fields. Both
 * dialogs confirm by calling editor.onConfirm, then saveChanges, then the base confirm.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.ContextMenuAction;
import ch.cec.ircontrol.action.HttpAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ActionDialogTask  {

    /**
     * Shared by both dialogs and replaced on each type selection in the add dialog; getEditor
     * returns the latest one.
     */
    private ActionEditor editor;
    /**
     * Null in add mode and whenever no widget was given; in edit mode, null means the trigger is
     * fixed to the action's own trigger.
     */
    private AbstractWidget widget;
    /**
     * Drives getHelpUrl; it is refreshed from the editor each time the edit form is filled.
     */
    private Action action;
    private Registry registry;

    /**
     * Leaves editor and widget null; showAddDialog sets the editor on selection, but
     * showEditDialog needs the editor from the other constructor.
     */
    public ActionDialogTask() {
    }

    public ActionDialogTask(AbstractWidget widget, ActionEditor editor) {
        this.widget = widget;
        this.editor = editor;
        // The action is taken from the editor at construction and read again in fillContent.
        this.action = editor.getAction();
    }

    /**
     * Chooses the German manual for lang "de" and the English one for any other value, including
     * null. Within each, the first matching instanceof branch wins, so subclass relations between
     * action types decide the page, and an unmatched or null action gets the actions index page.
     */
    public String getHelpUrl(String lang) {
        if ("de".equals(lang)) {
            if (action instanceof BluesoundAction) {
                return "http://docs.example/handbuch/layouts/actions/bluesound-action/";

            } else if (action instanceof ChromecastAction) {
                return "http://docs.example/handbuch/layouts/actions/chromecast-action/";
            } else if (action instanceof CommandAction) {
                return "http://docs.example/handbuch/layouts/actions/command-action/";
            } else if (action instanceof ColorAction) {
                return "http://docs.example/handbuch/layouts/actions/farb-action/";
            } else if (action instanceof RadioControlAction) {
                return "http://docs.example/handbuch/layouts/actions/funksignal-action/";
            } else if (action instanceof ContextMenuAction) {
                return "http://docs.example/handbuch/layouts/actions/kontextmenu-action/";
            } else if (action instanceof MacroAction) {
                return "http://docs.example/handbuch/layouts/actions/macro-action/";
            } else if (action instanceof MyStromAction) {
                return "http://docs.example/handbuch/layouts/actions/mystrom-action/";
            } else if (action instanceof ValueAction) {
                return "http://docs.example/handbuch/layouts/actions/openhab-action/";
            } else if (action instanceof PageAction) {
                return "http://docs.example/handbuch/layouts/actions/page-action/";
            } else if (action instanceof HueActionCommand) {
                return "http://docs.example/handbuch/layouts/actions/philips-hue-action/";
            } else if (action instanceof IrAction) {
                return "http://docs.example/handbuch/layouts/actions/infrarot-action/";
            } else if (action instanceof HttpAction) {
                return "http://docs.example/handbuch/layouts/actions/http-action/";
            } else {
                return  "http://docs.example/handbuch/layouts/actions/";
            }

        } else {
            if (action instanceof BluesoundAction) {
                return "http://docs.example/manual/layouts/actions/bluesound-action/";

            } else if (action instanceof ChromecastAction) {
                return "http://docs.example/manual/layouts/actions/chromecast-action/";
            } else if (action instanceof CommandAction) {
                return "http://docs.example/manual/layouts/actions/command-action/";
            } else if (action instanceof ColorAction) {
                return "http://docs.example/manual/layouts/actions/color-action/";
            } else if (action instanceof RadioControlAction) {
                return "http://docs.example/manual/layouts/actions/color-action/";
            } else if (action instanceof ContextMenuAction) {
                return "http://docs.example/manual/layouts/actions/context-menu-action/";
            } else if (action instanceof MacroAction) {
                return "http://docs.example/manual/layouts/actions/macro-action/";
            } else if (action instanceof MyStromAction) {
                return "http://docs.example/manual/layouts/actions/mystrom-action/";
            } else if (action instanceof ValueAction) {
                return "http://docs.example/manual/layouts/actions/openhab-action/";
            } else if (action instanceof PageAction) {
                return "http://docs.example/manual/layouts/actions/page-action/";
            } else if (action instanceof HueActionCommand) {
                return "http://docs.example/manual/layouts/actions/philips-hue-action/";
            } else if (action instanceof IrAction) {
                return "http://docs.example/manual/layouts/actions/infrared-action/";
            } else if (action instanceof HttpAction) {
                return "http://docs.example/manual/layouts/actions/http-action/";
            } else {
                return  "http://docs.example/manual/layouts/actions/";
            }
        }
    }

    public void saveChanges() {

    }


    public void showEditDialog(Activity activity) {
        // The editor's manager is set before the dialog is built, so it is already in place when
        // the editor binds and populates.
        editor.setManager(getRegistry());
        // Position and size are given in unscaled units and converted through DisplayScaler.
        DialogView view = new DialogView(activity, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(95),
                DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(600)) {

            @Override
            public String getHelpUrl(String lang) {
                return ActionDialogTask.this.getHelpUrl(lang);

            }

            @Override
            public void onConfirm() {
                editor.onConfirm();
                saveChanges();
                super.onConfirm();
            }

            @Override
            public void fillContent(RelativeLayout rl, Object dialogContent) {
                // Re-reads the action so that the displayed type and trigger match the editor's
                // current action.
                action = editor.getAction();
                FormBuilder fb = new FormBuilder(rl, 3);
                fb.setColumnWidths(new int[]{DisplayScaler.scaleValue(135),
                        DisplayScaler.scaleValue(265),
                        DisplayScaler.scaleValue(6)});
                fb.setLabelWidth(DisplayScaler.scaleValue(13));

                fb.addLabel("Action Type");
                EditText inputType = fb.addTextInput("");
                inputType.setText(action.getDisplayName());
                // The type is shown but cannot be changed in this dialog.
                inputType.setEnabled(false);

                fb.newRow();

                // getTrigger is read only after bind, and populate runs only after the trigger
                // choices are set.
                ActionDialogTask.this.editor.bind(fb);
                ComboBox trigger = ActionDialogTask.this.editor.getTrigger();

                // Without a widget, the trigger is fixed to the action's own trigger and disabled;
                // with one, any of the widget's attribute names can be chosen and the widget's
                // label is the initial trigger.
                if (widget == null) {
                    trigger.setInput(new String[]{action.getTrigger()});
                    editor.setInitialTrigger(action.getTrigger());
                    trigger.setEnabled(false);
                } else {
                    trigger.setInput(widget.getAttributeNames());
                    editor.setInitialTrigger(widget.getLabel());
                }

                ActionDialogTask.this.editor.populate();

                // The OK button's enabled state follows each validation result the form reports.
                fb.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(Validatable caller, boolean validationResult) {
                        getOkButton().setEnabled(validationResult);
                    }
                });
                // Validation is attached after populate, and refresh runs it once, so OK reflects
                // the populated values from the start.
                fb.setValidatable(editor);
                fb.refresh();

            }
        };

        view.showDialog();

        view.setTitle("Edit Action");

    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        // Falls back to the SetupDataManager singleton when no registry was set; the fallback is
        // not stored in the field.
        if (registry == null) {
            return SetupDataManager.getInstance();
        }
        return registry;
    }

    /**
     * The content starts with just the type selector; the action and editor are created only when
     * a type is selected.
     */
    public void showAddDialog(Activity activity) {


        DialogView view = new DialogView(activity, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(80),
                DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(600)) {

            // Holds the sub-layout of the current type's editor so that a later selection can
            // remove it.
            private RelativeLayout actionList;

            @Override
            public String getHelpUrl(String lang) {
                return ActionDialogTask.this.getHelpUrl(lang);

            }

            @Override
            public void onConfirm() {
                editor.onConfirm();
                saveChanges();
                super.onConfirm();
            }

            @Override
            public void fillContent(RelativeLayout rl, Object dialogContent) {
                FormBuilder fb = new FormBuilder(rl, 3);
                fb.setColumnWidths(new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266),
                        DisplayScaler.scaleValue(6)});
                fb.setLabelWidth(DisplayScaler.scaleValue(13));
                fb.addLabel("Action Type");

                ComboBox actionGroup = fb.addSlider();
                fb.setFieldBackground(actionGroup, true);
                fb.newRow();
                // Choices come from ActionType.getAvailableTypes, and each selected value is cast
                // back to ActionType.
                actionGroup.setInput(ActionType.getAvailableTypes());
                actionGroup.addSelectionListener(new ComboBox.SelectionListener() {
                    @Override
                    public void onSelectionChanged(Object selectedValue, int selectedIndex) {
                        ActionType actionType = (ActionType) selectedValue;

                        try {
                            // Instantiates the type's class through its no-argument constructor;
                            // any exception here or in the steps below is logged, and the dialog
                            // stays as far as it got.
                            action = (Action) actionType.getActionClass().newInstance();
                            // keep basic dialog, add additional settings
                            if (actionList != null) {
                                // The previous editor's layout is hidden and removed, so only one
                                // type's fields are shown at a time.
                                actionList.setVisibility(View.GONE);
                                rl.removeView(actionList);
                            }
                            actionList = new RelativeLayout(rl.getContext());
                            rl.addView(actionList);

                            editor = action.createEditor();
                            // Puts the editor in create mode, since this dialog makes a new
                            // action.
                            editor.setEditState(SetupMode.create);
                            // A separate FormBuilder on the sub-layout, with a wider label width
                            // (60) than the outer form (13).
                            FormBuilder fb = new FormBuilder(actionList, 3);
                            fb.setColumnWidths(new int[]{DisplayScaler.scaleValue(133),
                                    DisplayScaler.scaleValue(266),
                                    DisplayScaler.scaleValue(6)
                            });
                            fb.setLabelWidth(DisplayScaler.scaleValue(60));
                            editor.bind(fb);

                            ComboBox trigger = editor.getTrigger();
                            fb.setFieldBackground(trigger, false);
                            // Unlike edit mode, no trigger choices are set here; the combo is left
                            // disabled.
                            trigger.setEnabled(false);

                            editor.populate();

                            fb.setOnChangeListener(new FormBuilder.OnChangeListener() {
                                @Override
                                public void onChange(Validatable caller, boolean validationResult) {
                                    getOkButton().setEnabled(validationResult);
                                }
                            });
                            // Validation is wired to the new editor, so each selection ties OK
                            // enablement to the current type's fields.
                            fb.setValidatable(editor);
                            fb.refresh();
                        } catch (Exception e) {
                            Log.logErrorWithCause("Error while creating Action", LogCategory.ACTION, e);
                        }

                    }
                });


            }

            @Override
            public void close() {
                super.close();

            }
        };

        view.showDialog();

        view.setTitle("Add Action");


    }

    /**
     * Returns the editor of the last selected type in add mode, or the one given at construction.
     */
    public ActionEditor getEditor() {
        return editor;
    }
}
