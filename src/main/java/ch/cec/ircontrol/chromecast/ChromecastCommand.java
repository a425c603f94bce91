/*
 * A command of a Chromecast device that carries a string payload and a flag telling whether it
 * takes a volume value. createCopy builds a new command on the same remote and copies the base
 * state and the flag through copyTo; copy and clone return such a copy.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

public class ChromecastCommand extends Command {

	private String command;
	private boolean hasVolume;
	public ChromecastCommand(Device2 device) {
		super(device);		
	}

	@Override
	public Action createModel() {
		return null;
	}
	
	/**
	 * The payload string is not copied; executeCommand sets it on the copy afterwards.
	 */
	public void copyTo(ChromecastCommand theDestination) {
		super.copyTo(theDestination);
		theDestination.hasVolume = this.hasVolume;
	}

	public void setHasVolume(boolean theHasVolume) {
		hasVolume = theHasVolume ;
		
	}
	
	public void setCommand(String theCommand) {
		command = theCommand;
		
	}	
	public boolean hasVolume() {		
		return hasVolume;
	}
	@Override
	public Command copy() {	
		return createCopy();
	}
	@Override
	public Object clone() {		
		return createCopy();
	}
	public String getCommand() {		
		return command;
	}
	public ChromecastCommand createCopy() {
		ChromecastCommand newV = new ChromecastCommand(getRemote());
		copyTo(newV);
		return newV;
	}
	@Override
	public EditableItem getEditItem() {
		return null;
	}

}
