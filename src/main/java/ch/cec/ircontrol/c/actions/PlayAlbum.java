/*
 * Queues the album named by the album and artist parameters on the target device and stores the
 * device's result value.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AddAlbum;

public class PlayAlbum extends Action{
	public PlayAlbum(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}
	String result;
	@Override
	public void execute() {
		AddAlbum cmd2 = new AddAlbum(
				getParams().getParameterValue("album"),
        		getParams().getParameterValue("artist")
        		);

		// The play flag is forwarded only when it is set, so the command otherwise carries just
		// album and artist.
		if(getParams().getParameterValue("play") != null){
			cmd2.putParam("play", getParams().getParameterValue("play"));
		}
		getTargetDevice().accept(cmd2);
		result = cmd2.getValue("result");
	}
}
