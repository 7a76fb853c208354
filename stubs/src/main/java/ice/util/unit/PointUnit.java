// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.util.unit;

public class PointUnit extends Unit {
    private final double points;

    public PointUnit(double points) {
        this.points = points;
    }

    public double points() {
        return points;
    }
}
