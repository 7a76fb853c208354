// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.util.unit;

public class InchUnit extends Unit {
    private final double inches;

    public InchUnit(double inches) {
        this.inches = inches;
    }

    public double points() {
        return inches * 72;
    }
}
