/*
 * Enumerates the two Hue group kinds, each shown by its readable label.
 */
package ch.cec.ircontrol.hue;

public enum GroupType {
	
	LightGroup("Light Group"),
	Room("Room");

	private String label;
	
	GroupType(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
}
