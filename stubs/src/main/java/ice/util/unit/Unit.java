// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.util.unit;

/** A length; {@link #points()} gives it in points (1/72 inch). */
public abstract class Unit {
    public abstract double points();
}
