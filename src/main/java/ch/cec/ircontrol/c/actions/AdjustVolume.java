/*
 * Adds the number in the volume parameter to the current volume and writes the result back,
 * clamped to 0..100, on the target gateway or on the controller as a whole.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.util.StringUtils;

public class AdjustVolume extends Action {
	public AdjustVolume(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		BluesoundGateway workingGateway = getTargetDevice();
		if(workingGateway==null)return;
		String volumeChange = getParams().getParameterValue("volume");
		if(StringUtils.isEmpty(volumeChange) || !StringUtils.isNumeric(volumeChange))return;
		// The device parameter picks the scope: when it is absent the controller passes itself as
		// the volume source, otherwise the resolved gateway is read; the same test at the write
		// decides between setVolume and setGatewayVolume.
		int currentVolume = getController().getVolume(getParams().getParameterValue("device")==null ? getController() : workingGateway).intValue();
		currentVolume += Integer.parseInt(volumeChange);
		// Example: current 95 plus a change of 10 gives 105, stored as 100.
		if(currentVolume<0){
			currentVolume = 0;
		}else if(currentVolume>100){
			currentVolume = 100;
		}
		
		if(getParams().getParameterValue("device")==null){
			getController().setVolume(currentVolume);
		}else{
			getController().setGatewayVolume(workingGateway, currentVolume);
		}
		
	}

}
