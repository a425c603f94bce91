/*
 * Setup control that places a track list widget on a layout. onOpen creates a fresh
 * TrackListWidget and makes it the control's widget. bind adopts an existing widget only when it
 * is a TrackListWidget and attaches it to this control. getModel hands that same widget back,
 * typed as a track list.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.TrackListWidget;

public class BluesoundTrackListControl extends BaseControl {
    public BluesoundTrackListControl(Context context, DisplayScaler scaler, ProgressTask progressTask) {
        super(context, scaler, progressTask);
    }

    @Override
    public BaseControl createCopy(Context context, DisplayScaler scaler, ProgressTask progressTask) {
        return new BluesoundTrackListControl(context, scaler, progressTask);
    }

    @Override
    public TrackListWidget getModel() {
        // Relies on onOpen or bind having set a TrackListWidget; any other widget type would fail
        // this cast.
        return (TrackListWidget) getWidget();
    }

    @Override
    public void init(DisplayScaler scaler, ProgressTask progressTask) {

    }

    @Override
    public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
        super.bind(scaler, progressTask, widget);
        // Other widget types only go through the base bind, so this control never attaches itself
        // to them.
        if (widget instanceof TrackListWidget) {
            setWidget(widget);
            getWidget().attach(scaler, progressTask, this);
        }
    }

    @Override
    public AbstractWidget onOpen() {
        TrackListWidget widget = new TrackListWidget();
        setWidget(widget);
        return widget;
    }

    @Override
    public String getControlTypeText() {
        return "Bluesound Track List";
    }
}
