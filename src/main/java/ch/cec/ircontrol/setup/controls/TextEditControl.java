/*
 * Setup control for an editable text widget. onOpen creates a new EditTextWidget and makes it the
 * model. bind adopts a given widget only when it is an EditTextWidget and attaches it to this
 * control. init does nothing, so all setup happens in bind.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.log.ProgressTask;

public class TextEditControl extends BaseControl {

    @Override
    public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask task) {
        return new TextEditControl(context, scaler, task);
    }

    public TextEditControl(Context context, DisplayScaler scaler, ProgressTask task)
    {
        super(context, scaler, task);
    }

    @Override
    public void init(DisplayScaler scaler, ProgressTask task) {
    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask task, AbstractWidget model) {
        super.bind(scaler, task, model);
        // A widget of any other type is ignored, and getWidget keeps whatever was set before, for
        // example by onOpen.
        if (model instanceof EditTextWidget) {
            this.setWidget(model);
            // attach receives this control, so the widget sets itself up against it with the same
            // scaler and task.
            this.getWidget().attach(scaler, task, this);
        }
    }

    @Override
    public AbstractWidget onOpen() {
        EditTextWidget tw = new EditTextWidget();
        this.setWidget(tw);
        return tw;
    }

    @Override
    public String getControlTypeText() {
        return "Text Edit";
    }

    @Override
    public EditTextWidget getModel() {
        // The cast holds as long as only onOpen or the checked bind have set the widget.
        return (EditTextWidget)this.getWidget();
    }
}
