package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.commands.ValueResponse;

public class PlaybackControl extends Action {

	private String result;
	private String itemId;

	public PlaybackControl(BluesoundSystem imp, BluesoundAction params) {
		super(imp, params);
	}

	@Override
	public void execute() {		
		Status2 status = new Status2();
        String op = getParams().getParameterValue("op");
        String playPause = getParams().getOperation();
        
        if(getParams().getParameterValue("id") != null){
        	this.itemId = getParams().getParameterValue("id");
        }        
        		
		// Without an explicit op the current state decides: playing or streaming pauses, anything
		// else falls back to the action's operation; an item (a tapped track) is always played.
		if(op == null){
			getTargetDevice().send(status, true);
			if(this.itemId == null && ("play".equals(status.getValue("state")) 
					|| "stream".equals(status.getValue("state")))){
				op = "Pause";
			}else{
				op = playPause;
			}
		}
	
		ValueResponse ctrl = new ValueResponse(op);

		if(this.itemId != null){
			ctrl.putParam("id", this.itemId);
		}
		
		getTargetDevice().accept(ctrl);
		this.result = ctrl.getValue("result");
		
		// After an id-specific control the status is fetched again.
		if(this.itemId != null){
			getTargetDevice().accept(status);
		}
	}

	public String getResult() {
		return this.result;
	}
}
