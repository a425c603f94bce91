/*
 * A drop-down selector: a label and an arrow image in a bordered box, with a list popup that a
 * click on the box opens or closes. The popup is added to the box's parent, which must be a
 * RelativeLayout, placed just below the box and brought to the front; it holds a scroll view with
 * one row per item. Picking a row sets the selection, which updates the label and notifies every
 * listener, and then removes the popup.
 */
package ch.cec.ircontrol.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.Iterator;

public class ComboBox extends RelativeLayout {
    private TextView label;
    /**
     * Starts empty so indexOf and openPopup work before setInput is called.
     */
    private Object[] items = new Object[0];
    /**
     * Vertical pitch of popup rows in scaled pixels, set at the end of buildPopup.
     */
    private int itemHeight;
    private Object selectedItem;
    private boolean popupOpen = false;
    private RelativeLayout popup;
    private ArrayList<SelectionListener> selectionListeners = new ArrayList<>();
    private float textSize = 16.0f;
    private int textColor = -16777216;

    public interface SelectionListener {
        void onSelectionChanged(Object item, int index);
    }

    private class ItemView extends RelativeLayout {
        private Object item;

        public ItemView(Context context, Object item) {
            super(context);
            this.item = item;
        }

        public Object getItem() {
            return this.item;
        }
    }

    public ComboBox(Context context) {
        super(context);
        setBackgroundResource(R.drawable.simpleedit);
        buildPopup();
    }

    private void buildPopup() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.pfeil);
        imageView.setBackgroundResource(R.drawable.buttonshade);
        imageView.setAdjustViewBounds(true);
        // Arrow is as wide as its image, as tall as the box and pinned to the right edge.
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(-2, -1);
        arrowParams.setMargins(DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2), DisplayScaler.scaleValue(2));
        arrowParams.addRule(11);
        imageView.setLayoutParams(arrowParams);
        addView(imageView);
        this.label = new TextView(getContext());
        this.label.setMaxLines(1);
        // Unit 0 is raw pixels, so textSize must already be scaled.
        this.label.setTextSize(0, this.textSize);
        this.label.setTextColor(this.textColor);
        this.label.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-1, -2);
        labelParams.addRule(0, imageView.getId());
        labelParams.addRule(15);
        labelParams.setMargins(DisplayScaler.scaleValue(6), 0, DisplayScaler.scaleValue(6), 0);
        this.label.setLayoutParams(labelParams);
        addView(this.label);
        // One handler for both directions: a click opens the popup, the next click on the box
        // closes it.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ComboBox.this.popupOpen) {
                    ComboBox.this.closePopup();
                } else {
                    ComboBox.this.openPopup();
                }
            }
        });
        this.itemHeight = DisplayScaler.scaleValue(40);
    }

    private void closePopup() {
        this.popupOpen = false;
        if (this.popup != null) {
            this.popup.setVisibility(View.GONE);
            ((RelativeLayout) this.popup.getParent()).removeView(this.popup);
            this.popup = null;
        }
    }

    private void openPopup() {
        // The box must already be laid out: its position and measured size place the popup at the
        // box's left edge, directly below it, in parent coordinates.
        int x = (int) getX();
        int y = (int) getY();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        this.popup = new RelativeLayout(getContext());
        // At most five rows are visible; with 8 items and a 40-unit pitch the popup is 200 scaled
        // units high and the scroll view reaches the rest.
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(width, this.itemHeight * Math.min(5, this.items.length));
        popupParams.setMargins(x, y + height, 0, 0);
        this.popup.setLayoutParams(popupParams);
        this.popup.setBackgroundResource(R.drawable.combopopup);
        ((RelativeLayout) getParent()).addView(this.popup);
        this.popup.getParent().bringChildToFront(this.popup);
        ScrollView scroller = new ScrollView(getContext());
        scroller.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        this.popup.addView(scroller);
        RelativeLayout panel = new RelativeLayout(getContext());
        scroller.addView(panel);
        int top = 0;
        // Rows are stacked by top margin, each 33 scaled units tall on a 40-unit pitch, leaving a
        // gap between them.
        for (Object item : this.items) {
            this.popupOpen = true;
            ItemView itemView = new ItemView(panel.getContext(), item);
            RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(-1, DisplayScaler.scaleValue(33));
            itemParams.setMargins(0, top, 0, 0);
            top += this.itemHeight;
            itemView.setLayoutParams(itemParams);
            panel.addView(itemView);
            TextView itemLabel = new TextView(itemView.getContext());
            itemLabel.setText(item.toString());
            itemLabel.setMaxLines(1);
            itemLabel.setTextSize(0, DisplayScaler.toScaledFloat(16));
            itemLabel.setTextColor(this.textColor);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-1, -2);
            labelParams.addRule(15);
            labelParams.setMargins(DisplayScaler.scaleValue(6), 0, DisplayScaler.scaleValue(6), 0);
            itemLabel.setLayoutParams(labelParams);
            itemView.addView(itemLabel);
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The selection is set before closing, so listeners run while the popup is
                    // still attached.
                    ComboBox.this.setSelectedItem(((ItemView) v).getItem());
                    ComboBox.this.closePopup();
                }
            });
        }
    }

    public void setSelectedIndex(int position) {
        // Out-of-range positions are ignored and the selection stays as it was.
        if (position >= 0 && position < this.items.length) {
            setSelectedItem(this.items[position]);
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        this.selectionListeners.add(listener);
    }

    public void setSelectedItem(Object item) {
        this.selectedItem = item;
        // A null item clears the label, and listeners then receive index -1.
        this.label.setText(item == null ? "" : item.toString());
        if (this.selectionListeners != null) {
            Iterator<SelectionListener> it = this.selectionListeners.iterator();
            while (it.hasNext()) {
                // Every listener is called on each call, even if the item is unchanged; with
                // duplicate items the first equal entry's index is reported.
                it.next().onSelectionChanged(item, indexOf(this.selectedItem));
            }
        }
    }

    public int indexOf(Object item) {
        // Linear search by the stored item's equals; -1 when absent from the current input.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    public Object getSelectedItem() {
        return this.selectedItem;
    }

    public int getSelectedNdx() {
        return indexOf(getSelectedItem());
    }

    public void setInput(Object[] input) {
        // The selection is kept, so getSelectedNdx returns -1 if the new array lacks the selected
        // item.
        this.items = input;
    }

    public void setTextColor(int color) {
        // Only stored; openPopup applies it to each row it builds, while the label keeps the color
        // it got at construction.
        this.textColor = color;
    }

    public void setTextSize(float size) {
        this.textSize = size;
        if (this.label != null) {
            this.label.setTextSize(0, size);
        }
    }
}
