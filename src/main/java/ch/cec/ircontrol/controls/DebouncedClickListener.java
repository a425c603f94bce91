/*
 * Click listener that forwards to onSingleClick only if over 400 ms passed since the last accepted
 * click; errors are logged, not rethrown.
 */
package ch.cec.ircontrol.controls;

import android.view.View;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.Date;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View v) {
        long time = new Date().getTime();
        // Dropped clicks do not restart the window: clicks at t, t+300 and t+401 ms accept the
        // first and last.
        if (this.lastClickTime == 0 || time > this.lastClickTime + 400) {
            this.lastClickTime = time;
            try {
                onSingleClick(v);
            } catch (Throwable e) {
                Log.logErrorWithCause("Error while process button click", LogCategory.OTHER, e);
            }
        }
    }
}
