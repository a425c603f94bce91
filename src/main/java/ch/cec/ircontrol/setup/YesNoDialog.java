/*
 * Confirmation dialog that hides the inherited OK button and adds Yes and No buttons along the
 * bottom. Subclasses override onYes or onNo and can extend fillContent, calling super first to
 * keep the buttons. Each button runs its hook, then closes the dialog.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;

public class YesNoDialog extends DialogView {


    public YesNoDialog(Activity activity, int width, int height, int offsetX, int offsetY) {
        super(activity, width, height, offsetX, offsetY);
    }

    @Override
    public void fillContent(RelativeLayout contentView, Object args){
        // INVISIBLE hides the OK button but keeps its space in the layout.
        getOkButton().setVisibility(View.INVISIBLE);

        ShiftButton btn = new ShiftButton(contentView.getContext());
        btn.setShiftedText("Yes", 16);
        btn.setBackgroundResource(R.drawable.setupbutton);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(60));
        // Yes sits bottom-left, 60 scaled pixels in. No is aligned bottom-right, 60 in from the
        // right. Both buttons are 90 by 60.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(120), 0, DisplayScaler.scaleValue(40));
        btn.setLayoutParams(params);
        contentView.addView(btn);
        btn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                YesNoDialog.this.onYes();
                YesNoDialog.this.close();
            }
        });
        btn = new ShiftButton(contentView.getContext());
        btn.setShiftedText("No", 16);
        btn.setBackgroundResource(R.drawable.setupbutton);
        params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(60));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(40));
        btn.setLayoutParams(params);
        contentView.addView(btn);
        btn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                YesNoDialog.this.onNo();
                YesNoDialog.this.close();
            }
        });
    }

    /**
     * Empty hooks, so the base dialog just closes on either button.
     */
    public void onYes(){

    }

    public void onNo(){

    }
}
