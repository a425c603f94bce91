/*
 * Dialog for creating or editing an event handler. show builds the frame. When the frame fills its
 * content, the dialog either wraps the handler passed in or creates a new one for the parent
 * widget, and takes that handler's EventEditor as the panel. The panel is bound to the registry
 * and then to a form. In edit mode its values are populated, and the form then validates through
 * it, enabling OK only while the input is valid. Confirming is handed to the panel before the
 * onClosed hook runs. getEditor returns the handler that was worked on.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.event.EventEditor;
import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

public class EventHandlerDialog
{
    /**
     * Widget that a new handler is created for when no handler was passed.
     */
    private AbstractWidget parent;
    /**
     * Handler passed in for editing; null selects create mode.
     */
    private EventHandler handler;
    /**
     * Editor of the current handler, obtained from getEditItem when the content is built.
     */
    private EventEditor panel;
    private Registry service;
    /**
     * Handler actually worked on: either the passed one or a newly created one.
     */
    private EventHandler editor;
    
    public EventHandlerDialog(final AbstractWidget parent, final EventHandler handler) {
        super();
        this.handler = handler;
        this.parent = parent;
    }
    
    public void onClosed() {
    }
    
    public void setService(final Registry service) {
        this.service = service;
    }
    
    public void show() {
        // A new frame is built on each call to show, so each call rebuilds the form.
        final DialogView dialogView = new DialogView(IRControlApplication.getCurrentActivity(), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(95), DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(600)) {
            @Override
            public String getHelpUrl(final String s) {
                if ("de".equals(s)) {
                    return "http://docs.example/handbuch/layouts/events/";
                }
                return "http://docs.example/manual/layouts/events/";
            }
            
            @Override
            public void onConfirm() {
                // Confirming is handed to the editor panel first, then the onClosed hook runs for
                // subclasses.
                EventHandlerDialog.this.panel.onConfirm();
                EventHandlerDialog.this.onClosed();
            }
            
            @Override
            public void fillContent(final RelativeLayout relativeLayout, final Object o) {
                // A null handler means create mode with a fresh handler for the parent; otherwise
                // the passed handler is edited in place.
                if (EventHandlerDialog.this.handler == null) {
                    EventHandlerDialog.this.editor = new EventHandler(EventHandlerDialog.this.parent);
                    EventHandlerDialog.this.panel = (EventEditor)EventHandlerDialog.this.editor.getEditItem();
                    EventHandlerDialog.this.panel.setEditState(SetupMode.create);
                }
                else {
                    EventHandlerDialog.this.editor = EventHandlerDialog.this.handler;
                    EventHandlerDialog.this.panel = (EventEditor)EventHandlerDialog.this.editor.getEditItem();
                    EventHandlerDialog.this.panel.setEditState(SetupMode.edit);
                }
                // The panel receives the registry from getService before it is bound to the form.
                EventHandlerDialog.this.panel.bind(EventHandlerDialog.this.getService());
                final FormBuilder formBuilder = new FormBuilder(relativeLayout, 3);
                formBuilder.setStartOffset(DisplayScaler.scaleValue(10));
                formBuilder.setTopOffset(DisplayScaler.scaleValue(10));
                formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(40) });
                formBuilder.setColumnWidths(new int[] { DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(40) });
                // OK follows the form's state: onChange passes whether the form currently
                // validates.
                formBuilder.setOnChangeListener(new FormBuilder.OnChangeListener() {
                    @Override
                    public void onChange(final Validatable validatable, final boolean enabled) {
                        getOkButton().setEnabled(enabled);
                    }
                });
                EventHandlerDialog.this.panel.bind(formBuilder);
                // When editing, populate is called on the panel once the form is bound.
                if (EventHandlerDialog.this.panel.getEditState() == SetupMode.edit) {
                    EventHandlerDialog.this.panel.populate();
                }
                // The panel is the form's validator; refresh then evaluates the form once so OK
                // matches the initial fields.
                formBuilder.setValidatable(EventHandlerDialog.this.panel);
                formBuilder.refresh();
            }
        };
        dialogView.showDialog();
        // The title depends only on whether a handler was passed to the constructor.
        dialogView.setTitle((this.handler == null) ? "Create Event Handler" : "Edit Event Handler");
    }
    
    /**
     * Null until the dialog content has been built.
     */
    public EventHandler getEditor() {
        return this.editor;
    }
    
    /**
     * Falls back to the SetupDataManager singleton when no registry was set.
     */
    public Registry getService() {
        if (this.service == null) {
            return SetupDataManager.getInstance();
        }
        return this.service;
    }
}
