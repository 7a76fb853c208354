// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm.print;

import ice.util.unit.Unit;

/** Page size, orientation and margins, in points. Sides: 1 top, 2 left, 3 bottom, 4 right. */
public class StormPageFormat implements Cloneable {
    private double width = 612, height = 792;
    private int orientation = 1;
    private double[] margins = {0, 36, 36, 36, 36};

    /** 0 = Letter, 3 = Legal. */
    public void setPageSize(int size) {
        width = 612;
        height = size == 3 ? 1008 : 792;
    }

    public void setPageSize(Unit w, Unit h) {
        width = w.points();
        height = h.points();
    }

    /** 0 = landscape, 1 = portrait. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setMargin(Unit margin, int side) {
        margins[side] = margin.points();
    }

    public double getMargin(int side) {
        return margins[side];
    }

    public double getPageWidth() {
        return orientation == 0 ? height : width;
    }

    public double getPageHeight() {
        return orientation == 0 ? width : height;
    }

    public Object clone() {
        try {
            StormPageFormat f = (StormPageFormat) super.clone();
            f.margins = margins.clone();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
