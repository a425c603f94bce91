/*
 * Fires a name event and an image event for each preset of the target device, so listeners can
 * show the device's presets.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Presets.Preset;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.BluesoundGateway;

public class PublishPresets extends Action {	
	
	public PublishPresets(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		BluesoundGateway targetDevice = getTargetDevice();
		if(targetDevice==null)return;

		// Each preset gives events keyed preset_name#id and preset_image#id under the device's
		// gateway id.
		for(Preset cur : targetDevice.getPresets()){			
			EventDispatcher.fire(new Event(targetDevice.getGatewayId(), "preset_name#"+cur.getId(), cur.getName()));
			EventDispatcher.fire(new Event(targetDevice.getGatewayId(), "preset_image#"+cur.getId(), cur.getImage() ));
		}
	}
	
	

}
