/*
 * Shows one fixed text message in a DialogView whose position and size come from the caller's x,
 * y, width and height.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.widget.DisplayScaler;

public class MessageDialog extends DialogView {

    private String message;

    /**
     * The message is stored as given and only read when fillContent builds the view.
     */
    public MessageDialog(Activity activity, String message, int view_x, int view_y, int view_width, int view_height) {
        super(activity, view_x, view_y, view_width, view_height);
        this.message = message;
    }

    @Override
    public void fillContent(RelativeLayout container, Object data) {
        // Adds only the centered black message with a 35-scaled-pixel top margin; it does not call
        // super.fillContent.
        TextView msg = new TextView(container.getContext());
        msg.setText(message);
        msg.setTextColor(Color.BLACK);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        RelativeLayout.LayoutParams msgLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        msgLp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(13), 0);
        msg.setLayoutParams(msgLp);
        msg.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        container.addView(msg);
    }
}
