package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * A page of a control layout: it holds the controls, widgets and background, and reports its size
 * and visibility.
 */
public interface DimensionType
{
    PageType getPageType();
    void addControl(BaseControl sc);
    /**
     * Adds the control to a given page index rather than to the default page.
     */
    void addControl(BaseControl sc, int page);
    void setBackground(BackgroundWidget widget);
    void attach(DisplayScaler scaler, ProgressTask ptask, RelativeLayout intoLayout);
    void addWidgets(AbstractWidget[] widgetList);
    void removeControl(BaseControl state);
    BaseControl[] getControls();
    BackgroundWidget getBackground();
    String getName();
    void reset();
    void refresh();
    boolean isVisible();
    int getWidth();
    int getHeight();
}
