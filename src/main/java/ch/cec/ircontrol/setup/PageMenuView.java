/*
 * Setup control for a PageMenu widget, drawn as a grey box with a "Page Menu" caption. onOpen
 * creates a new widget, gives it a 150 by 100 dp bound and adds the caption. init attaches the
 * view to the current widget and sizes it only for a drag copy, while bind attaches an existing
 * widget and applies its layout. onConfirm refreshes the widget after the base confirm handling.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.PageMenu;

public class PageMenuView extends BaseControl {

    private TextView pageMenuLabel;

    public PageMenuView(Context context, DisplayScaler scaler, ProgressTask listener) {
        super(context, scaler, listener);
    }

    /**
     * Used by onOpen to remove padding and set the default bounds before adding the caption.
     */
    private void canClose() {
        getWidget().setNoPadding(true);

        getWidget().setBounds(0, 0, dp(150), dp(100));

        buildLabel();
    }

    /**
     * Each call adds a new caption view, with text size scaled from 18 and 10dp margins at the top
     * and left.
     */
    private void buildLabel() {
        pageMenuLabel = new TextView(getContext());
        pageMenuLabel.setText("Page Menu");
        pageMenuLabel.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLayout.setMargins(dp(10), dp(10), 0, 0);
        pageMenuLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));

        pageMenuLabel.setLayoutParams(labelLayout);

        addView(pageMenuLabel);
    }

    @Override
    public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask listener) {
        return new PageMenuView(context, scaler, listener);
    }

    @Override
    public Object getModel() {
        return null;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();

        getWidget().refresh();
    }

    @Override
    public void bind(FormBuilder form) {
        super.bind(form);
    }

    /**
     * Bounds are set here only for a drag copy; otherwise the widget keeps its own.
     */
    @Override
    public void init(DisplayScaler scaler, ProgressTask listener) {
        getWidget().setNoPadding(true);

        if (isCopyOnDrag()) {
            getWidget().setBounds(0, 0, dp(150), dp(100));
        }

        getWidget().attachView(scaler, listener, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));

        buildLabel();
    }

    /**
     * The widget is attached and the caption added before applyLayout positions the control from
     * the widget.
     */
    @Override
    public void bind(DisplayScaler scaler, ProgressTask listener, AbstractWidget widget) {
        super.bind(scaler, listener, widget);

        this.setWidget(widget);
        getWidget().attachView(scaler, listener, this);

        buildLabel();

        applyLayout(widget);

        setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    @Override
    public void populate() {
        super.populate();
    }

    @Override
    public String getControlTypeText() {
        return "Page Menu";
    }

    @Override
    public AbstractWidget onOpen() {
        PageMenu widget = new PageMenu();
        this.setWidget(widget);

        canClose();

        return widget;
    }

    @Override
    public PageMenu getWidget() {
        return (PageMenu) super.getWidget();
    }

    @Override
    public int getEnableState() {
        // The flags are OR-ed into one mask of the layout properties this control lets the form
        // edit.
        return xFlag | yFlag | rightFlag | bottomFlag | widthFlag | heightFlag | hAlignFlag | vAlignFlag | visibleFlag;
    }
}
