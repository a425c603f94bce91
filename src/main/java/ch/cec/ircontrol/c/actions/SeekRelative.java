/*
 * Moves playback on the target device by the secs parameter, measured from the gateway's stored
 * position, and keeps that stored position in step.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.util.StringUtils;

public class SeekRelative extends Action{
	public SeekRelative(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}
	@Override
	public void execute() {
		
		BluesoundGateway target = getTargetDevice();
		
		// The start point is the gateway's cached seconds, not a fresh status read.
		int currentPos = target.getSeconds();
		String relativeSeek = getParams().getParameterValue("secs");
		if(!StringUtils.isNumeric(relativeSeek))return;
		currentPos+=Integer.parseInt(relativeSeek);
		// A negative sum is clamped to 0; there is no upper bound against the track length.
		if(currentPos<0)currentPos=0;
		
		ValueResponse response = new ValueResponse("Play");
		response.putParam("seek", Integer.toString(currentPos));
		target.accept(response);
		// Storing the new position lets repeated seeks build on each other without asking the
		// device.
		target.setSeconds(currentPos);
	}
}
