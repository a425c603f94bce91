/*
 * Lists the control kinds that can be added to a layout, each with a short type id, a display name
 * and a control class. toString returns the display name, so pickers and sorting show that text.
 * create builds a new instance of the matching setup control for a constant.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.log.ProgressTask;

public enum ControlType {
    ImageView("IMAGE", "Image View", ImageViewSetup.class),
    TextView("TEXT", "Text Label", ToggleControlView.class),
    TextButton("BUTTON", "Text Button", TextButtonControl.class),
    ImageButton("IMGBUTTON", "Image Button", ImageButtonSetup.class),
    TVList("TVLIST", "TV List", ChannelListControl.class),
    ZAPControl("ZAPCONTROL", "TV Zap Control", ZapControl.class),
    WheelControl("WHEEL", "Volume Wheel", CopyControlView.class),
    MyStromControl("MYSTROM", "MyStrom Power Switch", PowerSwitchSetup.class),
    Composite("COMPOSITE", "Composite", CompositeControl.class),
    DeviceListControl("DEVICELIST", "Device List", DeviceListControl.class),
    ViewLinkControl("VIEWLINK", "View Link", ViewLinkControl.class),
    TabControl("TAB", "Tab Control", TabControl.class),
    NavigatorPadControl("NAVIGATORPAD", "Navigator Pad", NavigatorPadSetup.class);

    private String displayName;
    private String typeId;
    private Class<? extends BaseControl> controlClass;

    /**
     * The order of the arguments differs from the order of the fields: the id comes first and the
     * display name second.
     */
    ControlType(String typeId, String displayName, Class<? extends BaseControl> controlClass){
        this.displayName = displayName;
        this.typeId = typeId;
        this.controlClass = controlClass;
    }

    /**
     * CompositeControl sorts and shows the types by this value, so changing a display name changes
     * the order of the choices.
     */
    public String toString(){
        return displayName;
    }

    /**
     * The switch has a case for each of the 13 constants. An exception from a constructor is
     * logged with the type id and turns into a null result, so callers must check for null.
     */
    public BaseControl create(Context context, DisplayScaler gc, ProgressTask buildCtx){
        try {
            BaseControl control = null;
            switch (this) {
                case ImageView:
                    control = new ImageViewSetup(context, gc, buildCtx);
                    break;
                case TextView:
                    control = new ToggleControlView(context, gc, buildCtx);
                    break;
                case TextButton:
                    control = new TextButtonControl(context, gc, buildCtx);
                    break;
                case ImageButton:
                    control = new ImageButtonSetup(context, gc, buildCtx);
                    break;
                case TVList:
                    control = new ChannelListControl(context, gc, buildCtx);
                    break;
                case ZAPControl:
                    control = new ZapControl(context, gc, buildCtx);
                    break;
                case WheelControl:
                    control = new CopyControlView(context, gc, buildCtx);
                    break;
                case MyStromControl:
                    control = new PowerSwitchSetup(context, gc, buildCtx);
                    break;
                case Composite:
                    control = new CompositeControl(context, gc, buildCtx);
                    break;
                case DeviceListControl:
                    control = new DeviceListControl(context, gc, buildCtx);
                    break;
                case ViewLinkControl:
                    control = new ViewLinkControl(context, gc, buildCtx);
                    break;
                case TabControl:
                    control = new TabControl(context, gc, buildCtx);
                    break;
                case NavigatorPadControl:
                    control = new NavigatorPadSetup(context, gc, buildCtx);
                    break;
            }
            return control;
        }
        catch (Exception ex){
            Log.logErrorWithCause("Error while creating Control " + this.getTypeId(), LogCategory.WIDGET, ex);
            return null;
        }
    }

    /**
     * Returns the short uppercase id, such as "COMPOSITE", that is used in the error log entry of
     * create.
     */
    public String getTypeId() {
        return typeId;
    }
}
