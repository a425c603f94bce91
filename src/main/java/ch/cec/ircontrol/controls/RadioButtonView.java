package ch.cec.ircontrol.controls;

import android.content.Context;

/**
 * Check box used as one option of a group. A click on the option that is on leaves it on; the
 * owner of the group switches the other options off in its click listener.
 */
public class RadioButtonView extends CheckableButton {

    public RadioButtonView(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        // The toggle of the check box turns the option on again, and the listeners still hear
        // of the click.
        if (this.checked && isEnabled()) {
            // Only an option that is on is reset here; one that is off is switched on by the
            // toggle as usual.
            this.checked = false;
        }
        return super.performClick();
    }
}
