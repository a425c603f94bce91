package ch.cec.ircontrol.controls;

import android.content.Context;
import android.widget.ImageButton;

/**
 * Small icon button of the setup dialogs and panels (OK, cancel, help, edit, delete...). The icon is
 * set as background; a disabled icon is drawn faded, so the user sees that it cannot be used.
 */
public class IconView extends ImageButton {

    public IconView(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled icon is drawn at 30 percent opacity; enabling it restores full opacity.
        setAlpha(enabled ? 1.0f : 0.3f);
    }
}
