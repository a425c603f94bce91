/*
 * Page kinds whose toString returns a display label; stored types are compared by name() and
 * sometimes by label.
 */
package ch.cec.ircontrol.setup;

public enum PageType2 {
	Normal("Page"),
	
	Widget("Widget"),
	
	Notification("Notification"),

	Multi("Multi Page"),
	
	View("View");

	String label;
	
	PageType2(String label) {
		this.label = label;
	}
	
	@Override	
	public String toString() {
		return label;
	}
}
