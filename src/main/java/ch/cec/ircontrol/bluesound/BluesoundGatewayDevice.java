/*
 * A Command that wraps a BluesoundAction for a remote. copy and clone create a new command that
 * holds the same action object, and refresh calls reset on that action; this command has no model
 * and no edit item.
 */
package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

public class BluesoundGatewayDevice  extends Command
{

    private BluesoundAction device;    

    public BluesoundGatewayDevice(Device2 remote, BluesoundAction device)
    {
        super(remote);
        this.device=device;                
    }           
    
    @Override
    public Action createModel()
    {
        return null;
    }


    public BluesoundAction getDevice()
    {        
        return device;
    }  
    
    
    @Override
    public Command copy()
    {
        // The copy shares this command's BluesoundAction, and copyTo carries over the base Command
        // state.
        BluesoundGatewayDevice command=new BluesoundGatewayDevice(this.getRemote(), device);               
        copyTo(command);
        return command;
    }
    
    
    @Override
    public Object clone()
    {
        return copy();
    }

    public void refresh() {
       device.reset();
    }    
    
    @Override
    public EditableItem getEditItem() {
        return null;
    }

}
