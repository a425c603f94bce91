/*
 * Describes one widget attribute as a name plus a value kind. Widgets return arrays of these from
 * getAttributeSpecs, and toString gives the name.
 */
package ch.cec.ircontrol.widget;

public class WidgetProperty {

    public WidgetProperty(String name, PropertyType type) {
        this.name = name;
        this.type = type;
    }

    public String getName(){
        return name;
    }

    public PropertyType getType(){
        return type;
    }

    public String[] getAliases() {
        // No aliases are defined, so this is always an empty array.
        return new String[0];
    }

    @Override
    public String toString(){
        return name;
    }

    private String name;
    private PropertyType type;

    public static enum PropertyType {
        String, Int, Picture, Color, Boolean, Individual
    }


}
