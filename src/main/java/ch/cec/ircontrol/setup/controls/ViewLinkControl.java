/*
 * Setup control for a ViewLinkWidget, which shows another page of type View inside this one. The
 * form has a text field for the view's file name and a button that opens a PageSelectDialog
 * listing only View pages. Picking a page fills the field and resizes the control to that page's
 * base size. onConfirm writes the field into the model and refreshes it, and populate reads the
 * view name back. Both init and bind(scaler, ...) create the linked view, set a grey background
 * and add the "View Link" label.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.dialogs.PageSelectDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ViewLinkWidget;

public class ViewLinkControl extends BaseControl
{
    private EditText urlField;
    private TextView linkLabel;

    public ViewLinkControl(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        super(context, displayscaler, progresstask);
    }

    /**
     * Adds the caption that setEnabled later recolours. linkLabel points to the most recently
     * added caption.
     */
    private void canClose()
    {
        linkLabel = new TextView(getContext());
        linkLabel.setText("View Link");
        linkLabel.setTextColor(-16777216);
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
        layoutparams.setMargins(dp(10), dp(10), 0, 0);
        linkLabel.setTextSize(0, DisplayScaler.toScaledFloat(18));
        linkLabel.setLayoutParams(layoutparams);
        addView(linkLabel);
    }

    /**
     * New widgets get no padding and default bounds of 150 by 100 through dp.
     */
    private void setupWidget()
    {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, dp(150), dp(100));
    }

    public BaseControl createCopy(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        return new ViewLinkControl(context, displayscaler, progresstask);
    }

    public void onConfirm()
    {
        super.onConfirm();
        // The field text is stored as typed, so an empty field sets an empty view name.
        getModel().setView(urlField.getText().toString());
        getModel().refresh();
    }

    public void bind(FormBuilder formbuilder)
    {
        if(formbuilder.getLabelWidth() == 0)
        {
            formbuilder.addLabel("View");
            urlField = formbuilder.addEditText(FormBuilder.FieldType.text);
            formbuilder.setFieldBackground(urlField, true);
            formbuilder.addImageButton().setOnClickListener(new DebouncedClickListener() {
                public void onSingleClick(View view)
                {
                    // The dialog is opened on the application's current activity, not on this
                    // control's context.
                    final Activity activity = IRControlApplication.getCurrentActivity();
                    final PageSelectDialog pageselectdialog = new PageSelectDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(150)) {

                        public void onConfirm()
                        {
                            PageDefinition pagedefinition = getSelectedPage();
                            urlField.setText(pagedefinition.getFileName());
                            // The control takes the selected page's base width and height, so the
                            // link area matches the linked page's size.
                            ViewLinkControl.this.setWidth(pagedefinition.getBasePageWidth());
                            ViewLinkControl.this.setHeight(pagedefinition.getBasePageHeight());
                            // The field and size are set before the base confirm handling runs.
                            super.onConfirm();
                        }
                    };
                    pageselectdialog.showDialog();
                    // The device store is supplied before populateByTypes, which limits the list
                    // to pages of type View.
                    pageselectdialog.setDeviceStore(ViewLinkControl.this.getDeviceStore());
                    pageselectdialog.populateByTypes(new PageType2[] {
                            PageType2.View
                    });
                }
            });
            formbuilder.newRow();
        }
        super.bind(formbuilder);
    }

    public void init(DisplayScaler displayscaler, ProgressTask progresstask)
    {
        getWidget().setNoPadding(true);
        // Only a copy made by dragging gets the default 150 by 100 bounds.
        if (isCopyOnDrag()) {
            getWidget().setBounds(0, 0, dp(150), dp(100));
        }
        // The linked view is built with this control passed as its container argument.
        getModel().createView(displayscaler, progresstask, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        canClose();
    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
        super.bind(scaler, progressTask, widget);
        // Only a ViewLinkWidget is adopted. Unlike init, this path leaves padding and bounds as
        // they are on the adopted widget.
        if (widget instanceof ViewLinkWidget) {
            setWidget(widget);
            getModel().createView(scaler, progressTask, this);
            setBackgroundColor(Color.parseColor("#c0c0c0"));
            canClose();
        }
    }

    public void populate()
    {
        super.populate();
        // The field shows the model's view name, the value that onConfirm writes back.
        urlField.setText(getModel().getViewName());
    }

    @Override
    public AbstractWidget onOpen()
    {
        ViewLinkWidget viewlinkwidget = new ViewLinkWidget();
        setWidget(viewlinkwidget);
        setupWidget();
        return viewlinkwidget;
    }

    public String getControlTypeText()
    {
        return "View Link";
    }

    public int getEnableState()
    {
        // The mask includes rotation but not padding or background colour, which differs from
        // VideoControl.
        return xFlag | yFlag | rightFlag | bottomFlag | widthFlag | heightFlag | hAlignFlag | vAlignFlag | visibleFlag | rotationFlag;
    }

    public ViewLinkWidget getModel()
    {
        return (ViewLinkWidget)getWidget();
    }

    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        int i;
        // Enabled draws the caption in opaque black (0xff000000) and disabled draws it in grey
        // (0xff888888). linkLabel exists only after init or bind has added it.
        if(flag)
            i = 0xff000000;
        else
            i = 0xff888888;
        linkLabel.setTextColor(i);
    }
}
