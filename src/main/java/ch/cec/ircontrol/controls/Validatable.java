package ch.cec.ircontrol.controls;

/**
 * Input that a form asks whether it is complete and valid, for example before the OK button of a
 * dialog is enabled.
 */
public interface Validatable {

    /**
     * @return true if the input is valid, so the form may be closed with OK
     */
    boolean isInputValid();
}
