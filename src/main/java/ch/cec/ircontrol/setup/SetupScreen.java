package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * A page of a control layout: it holds the controls, widgets and background, and reports its size
 * and whether it was changed.
 */
public interface SetupScreen
{
    PageType getType();
    /**
     * Appends the control. Use insertControl to place it at a given position.
     */
    void addControl(BaseControl sc);
    /**
     * Adds the control at a given index rather than at the end.
     */
    void insertControl(BaseControl sc, int index);
    void setBackground(BackgroundWidget widget);
    /**
     * Builds the views for the held controls into intoLayout, using scaler for sizes and ptask for
     * progress.
     */
    void buildControls(DisplayScaler scaler, ProgressTask ptask, RelativeLayout intoLayout);
    void addWidgets(AbstractWidget[] widgetList);
    void removeControl(BaseControl state);
    BaseControl[] getControls();
    BackgroundWidget getBackground();
    String getName();
    /**
     * Marks the page as changed; isModified reports that state.
     */
    void setModified();
    void refresh();
    boolean isModified();
    int getWidth();
    int getHeight();
}
