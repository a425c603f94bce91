/*
 * Interface for creating an XmlLayoutBuilder from a filter string.
 */
package ch.cec.ircontrol.setup;

public interface PageFactory
{
    XmlLayoutBuilder createView(String filter);
}
