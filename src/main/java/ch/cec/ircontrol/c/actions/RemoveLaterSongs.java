/*
 * Trims the play queue of the target device so that only songs up to the current one remain, but
 * only while local music from the listed playlist is playing.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Delete;
import ch.cec.ircontrol.commands.Playlist;
import ch.cec.ircontrol.commands.Status2;
import ch.cec.ircontrol.gateway.BluesoundGateway;

public class RemoveLaterSongs extends Action {
	
	public RemoveLaterSongs(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		
		BluesoundGateway targetDevice = getTargetDevice();
		if(targetDevice==null)return;
		
		// The status is read fresh here, because the song index and playlist id must be current.
		Status2 dynamicStatus = getController().getStatus(targetDevice, true);

		if("LocalMusic".equals(dynamicStatus.getValue("service"))){
			//the playback state is read but not evaluated
			"play".equals(dynamicStatus.getValue("state"));
 			// song is the current queue index; Integer.parseInt throws if it is missing or not a
 			// number.
 			int currentSong = Integer.parseInt(dynamicStatus.getValue("song"));
 			
 			Playlist plst = new Playlist();
 			targetDevice.accept(plst);
 			
			// Songs are deleted from the end down to just after the current one, so lower indexes
			// do not shift. Example: length 10, current song 3 deletes 9, 8, 7, 6, 5, 4.
			if(plst.getAttribute("id").equals(dynamicStatus.getValue("pid"))){
				//only Bother Manipulating Song List if we are playing the currently listed playlist
				for(int i=Integer.parseInt(plst.getAttribute("length"))-1;i>currentSong;i--){
					targetDevice.accept(new Delete(i));
				}
			}
		}
		
	}

}
