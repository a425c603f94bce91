/*
 * Gives other code access to an editor's device name text field.
 */
package ch.cec.ircontrol.action;

import android.widget.EditText;

public interface HasDeviceField {

	public EditText getDeviceField();
}
