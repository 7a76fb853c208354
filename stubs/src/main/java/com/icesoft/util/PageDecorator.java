// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package com.icesoft.util;

/** Page decorations (headers and footers). */
public class PageDecorator {
    public static class HeaderFooterDecoration {
        /** A header or footer taller than the page room for it. */
        public static class InvalidHeaderFooterSizeException extends Exception {
            private final String type;
            private final float size;

            public InvalidHeaderFooterSizeException(String type, float size) {
                super(type + " " + size);
                this.type = type;
                this.size = size;
            }

            public String getType() {
                return type;
            }

            public float getSize() {
                return size;
            }
        }
    }
}
