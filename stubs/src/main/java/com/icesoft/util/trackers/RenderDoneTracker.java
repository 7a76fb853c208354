// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package com.icesoft.util.trackers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to a viewport's "renderDone" event (new value null on success, else the error
 * message) and tells its listeners.
 */
public class RenderDoneTracker implements PropertyChangeListener {
    public static final String RENDER_DONE = "renderDone";
    private final String id;
    private final List<RenderDoneTrackerListener> listeners = new CopyOnWriteArrayList<>();

    public RenderDoneTracker(String id) {
        this.id = id;
    }

    public void addTrackerListener(RenderDoneTrackerListener l) {
        listeners.add(l);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (RENDER_DONE.equals(evt.getPropertyName())) {
            Object msg = evt.getNewValue();
            for (RenderDoneTrackerListener l : listeners) {
                l.renderingDone(id, msg == null ? 0 : 1, msg == null ? null : msg.toString());
            }
        }
    }
}
