/*
 * An image button that keeps its own checked flag and shows it by swapping among three background
 * drawables. The constructor installs a toggling click handler through super, while the public
 * setOnClickListener only stores the caller's listener, which that handler calls last.
 * bindToTextView lets a label toggle the same state, and release drops all listeners.
 */
package ch.cec.ircontrol.controls;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.cec.ircontrol.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CheckableButton extends ImageButton {
    protected View.OnClickListener clickListener;
    /**
     * Changed by clicks, a bound label or setChecked; setChecked redraws but notifies no listener.
     */
    protected boolean checked = false;
    protected ArrayList<CompoundButton.OnCheckedChangeListener> checkedListeners = new ArrayList<>();

    public CheckableButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.checkbox_unchecked);
        // Registered via super because this class's setOnClickListener only stores its argument.
        // On each enabled click the order is toggle, redraw, checked listeners (passed a null
        // CompoundButton), then the stored click listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckableButton.this.isEnabled()) {
                    CheckableButton.this.checked = !CheckableButton.this.checked;
                    CheckableButton.this.updateBackground();
                    // The list is null after release, so clicks still toggle but notify no one.
                    if (CheckableButton.this.checkedListeners != null) {
                        Iterator<CompoundButton.OnCheckedChangeListener> it = CheckableButton.this.checkedListeners.iterator();
                        while (it.hasNext()) {
                            it.next().onCheckedChanged((CompoundButton) null, CheckableButton.this.checked);
                        }
                    }
                    if (CheckableButton.this.clickListener != null) {
                        CheckableButton.this.clickListener.onClick(CheckableButton.this);
                    }
                }
            }
        });
    }

    /**
     * Requires that release has not run, since release sets the list to null.
     */
    public void addOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListeners.add(listener);
    }

    public void bindToTextView(TextView view) {
        // Toggles and notifies like a direct click but never calls the stored click listener; taps
        // within 400 ms of the last one are dropped.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (CheckableButton.this.isEnabled()) {
                    CheckableButton.this.checked = !CheckableButton.this.checked;
                    CheckableButton.this.updateBackground();
                    if (CheckableButton.this.checkedListeners != null) {
                        Iterator<CompoundButton.OnCheckedChangeListener> it = CheckableButton.this.checkedListeners.iterator();
                        while (it.hasNext()) {
                            it.next().onCheckedChanged((CompoundButton) null, CheckableButton.this.checked);
                        }
                    }
                }
            }
        });
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void release() {
        this.checkedListeners.clear();
        this.checkedListeners = null;
        this.clickListener = null;
    }

    protected void updateBackground() {
        // The disabled drawable takes precedence, so a checked but disabled button shows the
        // disabled look.
        setBackgroundResource(!isEnabled() ? R.drawable.checkbox_disabled : isChecked() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateBackground();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Kept here instead of passed to super, so the constructor's toggling handler stays in
        // place.
        this.clickListener = listener;
    }
}
