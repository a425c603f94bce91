/*
 * Builds the POST request to /api/v1/device/ that switches a MyStrom device on or off and sets its
 * color and ramp. getData reads the ColorAction from the command and returns null when there is
 * none. Otherwise it returns a JSON object keyed by getObjectKey(), holding the action, an
 * optional color and the ramp time.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.ModelCommand;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.util.JsonObject;

public class PowerCommandRequest extends PowerRequest
    {
        private ModelCommand command;

        public PowerCommandRequest(RestGateway gateway, ModelCommand command)
            {
                super(gateway);
                this.command=command;
            }


        @Override
        public Object getModel()
            {
                return null;
            }


        @Override
        public String getPath()
            {
                return "/api/v1/device/";

            }

        @Override
        public String getData()
            {
                ColorAction action=command.getModel();
                if (action!=null)
                    {
                        JsonObject root=new JsonObject();
                        JsonObject data=new JsonObject();
                        // States other than on and off leave out the "action" entry.
                        if (PowerState.on.equals(action.getState()))
                            {
                                data.putString("action","on");
                            }
                            else
                            if (PowerState.off.equals(action.getState()))
                            {
                                data.putString("action","off");
                            }
                        String color=action.getColor();
                        if (color!=null)
                            {
                                // "#RRGGBB" gets a leading "00", "#AARRGGBB" is sent as is
                                String colorVal=null;
                                // "#ff8800" becomes "00FF8800" and "#80ff8800" becomes "80FF8800";
                                // any other length sends no color.
                                if (color.length()==7)
                                    {
                                        colorVal="00"+color.substring(1).toUpperCase();
                                    }
                                else
                                    if (color.length()==9)
                                    {
                                        colorVal=color.substring(1).toUpperCase();
                                    }
                                    if (colorVal!=null)
                                        data.putString("color",colorVal);
                                }
                        // The ramp is always included, taken from the action's timeout in
                        // milliseconds.
                        data.putInt("ramp",action.getTimeoutMs());
                        // The fields are nested under the superclass's object key, giving a body
                        // such as {key:{"action":"on","color":"00FF8800","ramp":500}}.
                        root.putObject(getObjectKey(),data);
                        return root.toJson();
                    }
                return null;
            }

        @Override
        public Operation.HttpMethod getMethod()
            {
                return Operation.HttpMethod.POST;
            }

        @Override
        public String formatName(String data)
            {
                return null;
            }
    }
