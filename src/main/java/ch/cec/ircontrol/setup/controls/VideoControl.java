/*
 * Setup control that edits a VideoWidget and shows it as a grey box titled "Video Control". onOpen
 * creates a fresh widget with fixed bounds, while bind adopts an existing VideoWidget and runs
 * init. bind(FormBuilder) adds the URL and Enabled fields. populate copies the widget's values
 * into those fields, and onConfirm writes them back and refreshes the widget. populate and
 * onConfirm use fields created by the form pass, so that pass must run first. setEnabled needs the
 * title label that init creates.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.VideoWidget;

public class VideoControl extends BaseControl
{
    private EditText   urlField;
    private CheckableButton enabledBox;
    private TextView titleLabel;

    public VideoControl(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        super(context, displayscaler, progresstask);
    }

    /**
     * A new widget gets scaled bounds of 120 by 120 and no padding.
     */
    private void canClose()
    {
        getWidget().setBounds(0, 0, DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(120));
        getWidget().setNoPadding(true);
    }

    private void addTitleLabel()
    {
        titleLabel = new TextView(getContext());
        titleLabel.setText("Video Control");
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
        layoutparams.setMargins(dp(10), dp(10), 0, 0);
        titleLabel.setLayoutParams(layoutparams);
        addView(titleLabel);
    }

    public BaseControl createCopy(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        // The copy is built by createCopy2, which returns the narrower VideoControl type.
        return createCopy2(context, displayscaler, progresstask);
    }

    public void onConfirm()
    {
        super.onConfirm();
        // An empty field stores null as the URL, not an empty string.
        if (urlField.getText().length()>0) {
            getWidget().setVideoUrl(urlField.getText().toString());
        } else
        {
            getWidget().setVideoUrl(null);
        }
        // The widget's enabled state mirrors the checkbox.
        if(enabledBox.isChecked())
        {
            getWidget().setEnabled(true);
        } else
        {
            getWidget().setEnabled(false);
        }
        getWidget().refresh();
    }

    public void bind(FormBuilder formbuilder)
    {
        // The URL and Enabled rows are added only when the builder reports label width 0. They
        // come before the base rows that super.bind adds.
        if(formbuilder.getLabelWidth() == 0)
        {
            formbuilder.addLabel("URL");
            urlField = formbuilder.addTextInput("");
            formbuilder.setFieldBackground(urlField, true);
            formbuilder.newRow();
            formbuilder.addLabel("Enabled");
            enabledBox = formbuilder.addCheckBox();
            formbuilder.newRow();
        }
        super.bind(formbuilder);

    }

    public void init(DisplayScaler displayscaler, ProgressTask progresstask)
    {
        // The widget is attached to this control before padding, background and title are applied.
        getWidget().attach(displayscaler, progresstask, this);
        getWidget().setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        addTitleLabel();
        // A copy made by dragging gets default bounds of 150 by 100 through dp.
        if (isCopyOnDrag()) {
            getWidget().setBounds(0, 0, dp(150), dp(100));
        }
    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
        super.bind(scaler, progressTask, widget);
        // Only a VideoWidget is adopted and initialised. Other widgets get only the base binding.
        if (widget instanceof VideoWidget) {
            setWidget(widget);
            init(scaler, progressTask);
        }
    }

    public VideoControl createCopy2(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        return new VideoControl(context, displayscaler, progresstask);
    }

    public void populate()
    {
        super.populate();
        // populate needs urlField and enabledBox, which are set only by bind(FormBuilder).
        urlField.setText(getWidget().getVideoUrl());
        enabledBox.setChecked(getWidget().isEnabled());
    }

    @Override
    public AbstractWidget onOpen()
    {
        VideoWidget videowidget = new VideoWidget();
        setWidget(videowidget);
        canClose();
        return videowidget;
    }

    public String getControlTypeText()
    {
        return "Video Control";
    }

    public int getEnableState()
    {
        // ORs the base-class flag bits into the mask this control reports. The mask includes
        // padding and background colour but not rotation.
        return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | paddingFlag | hAlignFlag | vAlignFlag | bgColorFlag| visibleFlag;
    }

    public Object getModel()
    {
        return getWidget();
    }

    /**
     * This narrows the base widget to VideoWidget and throws ClassCastException for any other
     * type.
     */
    public VideoWidget getWidget()
    {
        return (VideoWidget)super.getWidget();
    }

    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        int i;
        // Enabled draws the title in opaque black (0xff000000) and disabled draws it in grey
        // (0xff888888). titleLabel exists only after init has run.
        if(flag)
            i = 0xff000000;
        else
            i = 0xff888888;
        titleLabel.setTextColor(i);
    }

}
