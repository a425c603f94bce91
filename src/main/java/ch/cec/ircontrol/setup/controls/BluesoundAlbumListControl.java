/*
 * Setup control that hosts an AlbumList widget. onOpen creates a new AlbumList and makes it the
 * control's widget. bind adopts an existing widget only when it is an AlbumList and attaches it to
 * this control. init adds no extra styling or children.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.AlbumList;
import ch.cec.ircontrol.widget.DisplayScaler;

public class BluesoundAlbumListControl extends BaseControl
{
    public BluesoundAlbumListControl(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        super(context, displayscaler, progresstask);
    }

    public BaseControl createCopy(Context context, DisplayScaler displayscaler, ProgressTask progresstask)
    {
        return new BluesoundAlbumListControl(context, displayscaler, progresstask);
    }

    public void init(DisplayScaler displayscaler, ProgressTask progresstask)
    {

    }


    @Override
    public void bind(DisplayScaler scaler, ProgressTask progressTask, AbstractWidget widget) {
        super.bind(scaler, progressTask, widget);
        // Any other widget type receives only the base binding and is not attached here.
        if (widget instanceof AlbumList) {
            setWidget(widget);
            getWidget().attach(scaler, progressTask, this);
        }
    }

    @Override
    public AbstractWidget onOpen()
    {
        AlbumList albumlist = new AlbumList();
        setWidget(albumlist);
        return albumlist;
    }

    public String getControlTypeText()
    {
        return "Bluesound Album List";
    }

    /**
     * The cast throws ClassCastException if the current widget is not an AlbumList.
     */
    public AlbumList getModel()
    {
        return (AlbumList)getWidget();
    }
}
