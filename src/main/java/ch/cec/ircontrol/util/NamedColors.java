/*
 * Resolves color names or hex strings to Android color ints. A fixed table of named colors is
 * filled once in the static block and checked first. Anything that is not in the table falls back
 * to Color.parseColor. getColors exposes the same table as an array.
 */
package ch.cec.ircontrol.util;

import android.graphics.Color;

import java.util.ArrayList;

public class NamedColors {

    /**
     * The order of this list is the order getColors returns.
     */
    private static ArrayList<NamedColor> colors = new ArrayList<NamedColor>();

    static {
        colors.add(new NamedColor("black", "#000000"));
        colors.add(new NamedColor("darkgray", "#444444"));
        colors.add(new NamedColor("gray", "#888888"));
        colors.add(new NamedColor("lightgray", "#CCCCCC"));
        colors.add(new NamedColor("white", "#FFFFFF"));
        colors.add(new NamedColor("red", "#FF0000"));
        colors.add(new NamedColor("green", "#00FF00"));
        colors.add(new NamedColor("blue", "#0000FF"));
        colors.add(new NamedColor("yellow", "#FFFF00"));
        colors.add(new NamedColor("cyan", "#00FFFF"));
        colors.add(new NamedColor("magenta", "#FF00FF"));
        colors.add(new NamedColor("maroon", "#800000"));
        colors.add(new NamedColor("navy", "#000080"));
        colors.add(new NamedColor("olive", "#808000"));
        colors.add(new NamedColor("purple", "#800080"));
        colors.add(new NamedColor("silver", "#C0C0C0"));
        colors.add(new NamedColor("teal", "#008080"));
        // Eight hex digits are read as #AARRGGBB, so the alpha of 00 makes this entry fully
        // transparent.
        colors.add(new NamedColor("transparent", "#00000000"));
    }

    /**
     * Parses an android color String. It can be an hexadecimal color value with leading #, e.g. #FF8800 for orange
     * or a name like red.
     *
     * @param colorString in the format #RRGGBB or a color name
     * @return the int value or Integer.MIN_VALUE if it could not be parsed
     */
    public static int parseColor(String colorString) {

        // Names match case-insensitively, so "RED" finds the red entry; a name whose hex fails to
        // parse is skipped and the search continues.
        for (NamedColor color : colors) {
            if (color.getName().equalsIgnoreCase(colorString)) {
                try {
                    return Color.parseColor(color.getHex());
                } catch (Exception e) {
                } // just ignore & continue
            }
        }

        // Not a known name, so the string itself is parsed, e.g. "#FF8800"; any input
        // Color.parseColor rejects ends in Integer.MIN_VALUE.
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    public static NamedColor[] getColors() {
        // A new array is built on each call, so callers cannot reorder the table, but the
        // NamedColor entries are shared.
        return colors.toArray(new NamedColor[colors.size()]);
    }

    public static class NamedColor {

        private String hex;
        private String name;

        public NamedColor(String name, String hex) {
            this.name = name;
            this.hex = hex;
        }

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }

        /**
         * Equality compares hex codes case-insensitively and also accepts a plain String, so a
         * NamedColor with hex #FF0000 equals "#ff0000".
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof NamedColor){
                return hex.equalsIgnoreCase(((NamedColor) o).getHex());
            } else if(o instanceof String){
                return hex.equalsIgnoreCase((String) o);
            } else {
                return false;
            }
        }
    }
}
