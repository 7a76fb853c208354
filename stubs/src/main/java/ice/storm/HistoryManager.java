// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm;

import java.beans.PropertyChangeListener;

/** The engine's back/forward history; the engine keeps none of its own in this stand-in. */
public interface HistoryManager extends PropertyChangeListener {
}
