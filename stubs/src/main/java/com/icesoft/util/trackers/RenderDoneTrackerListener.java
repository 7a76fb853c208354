// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package com.icesoft.util.trackers;

public interface RenderDoneTrackerListener {
    /** resolutionType 0 = done, 1 = failed, 2 = stopped. */
    void renderingDone(String viewportId, int resolutionType, String msg);
}
