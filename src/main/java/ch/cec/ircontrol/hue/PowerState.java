/*
 * Power states with display labels; toString returns the label, so on prints as "On".
 */
package ch.cec.ircontrol.hue;

public enum PowerState {
	not_set(""),
	on("On"),
	off("Off");
	
	PowerState(String label) {
		this.label = label;
	}
	
	String label;

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}	
}
