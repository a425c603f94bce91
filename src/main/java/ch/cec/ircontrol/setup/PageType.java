/*
 * Lists the kinds of page a setup can hold, each with a display text that toString returns, so a
 * constant prints as that text, for example HEADER as "Header".
 */
package ch.cec.ircontrol.setup;

public enum PageType {
	PAGE("Main Fragment"),
	HEADER("Header"),
	CONTEXT("Context Slider"),
	SUBPAGE1("Subpage 1"),
	SUBPAGE2("Subpage 2"),
	SUBPAGE3("Subpage 3"),
	CONTEXT1("Context Slider 1"),
	CONTEXT2("Context Slider 2"),
	CONTEXT3("Context Slider 3"),
	WIDGET("Widget"),
	NOTIFICATION("Notification"),
	BIGNOTIFICATION("Big Notification"),
	COMPOSITE("Composite"),
	VIEW("View"),
	ELEMENT("Element");
	
	private String text;
	 
    PageType(String text) {
        this.text = text;
    }
 
    public String getText() {
        return this.text;
    }
 
    @Override
    public String toString() {
        return getText();
    }
}
