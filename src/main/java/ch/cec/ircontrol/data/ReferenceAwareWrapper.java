/*
 * Wraps another ActionEditor and forwards binding, population, validation, edit state and the
 * action to it, while adding an option to apply a changed device ID to all references on the page.
 * If the wrapped editor's action is a DeviceCommand, the device ID at construction time is kept as
 * originalName. A text watcher on the wrapped editor's device field shows the option only while
 * the text differs from that name. onConfirm confirms the wrapped editor and then stores the
 * checkbox state for isRefsChecked, so bind must have run first.
 */
package ch.cec.ircontrol.data;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.HasDeviceField;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupMode;

public class ReferenceAwareWrapper extends ActionEditor implements EditableItem {

    /**
     * Set only when the wrapped action is a DeviceCommand; otherwise it and originalName stay
     * null.
     */
    private DeviceCommand wrappedModel;
    private String originalName;


    private ActionEditor wrappedItem;
    private TextView refsNotice;
    private CheckableButton refsCheck;
    /**
     * A snapshot taken at confirm time, not the live checkbox state.
     */
    private boolean refsChecked = false;



    public ReferenceAwareWrapper(ActionEditor toWrap,Action action) {
        super(action);
        wrappedItem = toWrap;
        if (wrappedItem.getAction() instanceof DeviceCommand) {
            wrappedModel = (DeviceCommand) action;
            originalName = wrappedModel.getDevice();
        }
    }



    @Override
    public void onConfirm() {
        wrappedItem.onConfirm();
        refsChecked = refsCheck.isChecked();
    }

    @Override
    public void bind(FormBuilder builder) {
        wrappedItem.bind(builder);
        // The wrapper's manager is handed to the wrapped editor after it has bound its own fields.
        wrappedItem.setManager(getManager());

        builder.newRow();
        builder.setColumnWidths(new int[]{300,10,100});
        refsNotice = builder.addLabel("Change all references with the same device ID on this page");
        refsNotice.setLines(2);
        builder.nextColumn();
        refsCheck = builder.addCheckBox();

        builder.newRow();
        // The notice and the checkbox stay hidden until the device field differs from the
        // original.
        refsNotice.setVisibility(View.INVISIBLE);
        refsCheck.setVisibility(View.INVISIBLE);





        if (wrappedItem instanceof HasDeviceField) {
            // the option is only offered once the device ID differs from the original one
            ((HasDeviceField) wrappedItem).getDeviceField().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String val = ((HasDeviceField)wrappedItem).getDeviceField().getText().toString();
                    // With originalName "tv1", typing "tv2" shows the option; typing "tv1" again
                    // hides it and unchecks it so no stale choice is confirmed. A null
                    // originalName makes any text count as changed.
                    if(val != null && !val.equals(originalName)) {
                        refsNotice.setVisibility(View.VISIBLE);
                        refsCheck.setVisibility(View.VISIBLE);

                    } else {
                        refsNotice.setVisibility(View.INVISIBLE);
                        refsCheck.setVisibility(View.INVISIBLE);
                        refsCheck.setChecked(false);
                    }
                }
            });
        }
    }

    @Override
    public void populate() {
        wrappedItem.populate();
    }

    @Override
    public boolean isInputValid() {
        return wrappedItem.isInputValid();
    }

    @Override
    public Action getAction() {
        return wrappedItem.getAction();
    }

    @Override
    public ComboBox getTrigger() {
        return wrappedItem.getTrigger();
    }

    public String getOriginalName() {
        return originalName;
    }

    @Override
    public SetupMode getEditState() {
        return wrappedItem.getEditState();
    }

    @Override
    public Object getModel() {
        // The model is the wrapped editor's action.
        return getAction();
    }

    public boolean isRefsChecked() {
        return refsChecked;
    }

    @Override
    public void setEditState(SetupMode mode) {
        wrappedItem.setEditState(mode);

    }
}
