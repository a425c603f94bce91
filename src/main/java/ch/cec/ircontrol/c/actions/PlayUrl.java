/*
 * Sends a Play command whose url comes from the url parameter, or from input when url is absent,
 * after passing it through the target device's station lookup.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;

public class PlayUrl extends Action{
	public PlayUrl(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	String result;
	@Override
	public void execute() {
		ValueResponse cmd2 = new ValueResponse("Play");
		
        // url takes priority over input; if neither is set, Play is sent without a url.
        if(getParams().getParameterValue("url") != null){
        	cmd2.putParam("url", getTargetDevice().resolveStation(getParams().getParameterValue("url")));
        }
        else if(getParams().getParameterValue("input") != null){
        	cmd2.putParam("url", getTargetDevice().resolveStation(getParams().getParameterValue("input")));
        }				
		// getTargetDevice is evaluated again here, so it must give the same gateway as for the
		// lookup above.
		getTargetDevice().accept(cmd2);
		result = cmd2.getValue("result");
	}

	
	

}
