package ch.cec.ircontrol.controls;

/**
 * A model object that can be edited in a form: it hands out the editor for itself.
 */
public interface EditItemHolder {

    /**
     * The editor through which this object is changed in a setup form.
     */
    EditableItem getEditItem();
}
