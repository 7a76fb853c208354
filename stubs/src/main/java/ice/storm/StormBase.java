// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm;

import com.icesoft.util.trackers.RenderDoneTracker;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;

import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.ElementIterator;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The engine: reads a page through its content loader, lays it out in a Swing
 * {@link JEditorPane} placed in the container the viewport callback gives, loads its images
 * through the content loader factory, and then reports "renderDone" to the viewport's listeners.
 * Runs on the calling thread.
 */
public class StormBase {
    /** The class the engine gives an element styled {@code page-break-before: always}. */
    public static final String PAGE_BREAK_CLASS = "cf-page-break-before";
    private static final Pattern PAGE_BREAK = Pattern.compile(
            "<(\\w+)(\\s[^>]*page-break-before\\s*:\\s*always[^>]*)>", Pattern.CASE_INSENSITIVE);
    private HistoryManager historyManager = evt -> { };
    private final Map<String, List<PropertyChangeListener>> listeners = new HashMap<>();
    private final Map<String, Viewport> viewports = new HashMap<>();
    private ContentLoaderFactory factory;
    private ViewportCallback callback;

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public void setHistoryManager(HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l, String viewport) {
        listeners.computeIfAbsent(viewport, k -> new ArrayList<>()).add(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l, String viewport) {
        listeners.values().forEach(list -> list.remove(l));
    }

    public void setContentLoaderFactory(ContentLoaderFactory factory) {
        this.factory = factory;
    }

    public void setViewportCallback(ViewportCallback callback) {
        this.callback = callback;
        callback.init(this);
    }

    public void setComponentToolkitName(String name) {
    }

    public void stopLoading(String viewport) {
    }

    public void suspend() {
    }

    public synchronized void dispose() {
        viewports.clear();
        listeners.clear();
    }

    public synchronized Viewport findViewportByName(String name) {
        return viewports.get(name);
    }

    public void renderContent(ContentLoader loader, String viewportName) {
        String failure = null;
        try {
            String html = read(loader);
            JEditorPane pane = new JEditorPane();
            HTMLEditorKit kit = new HTMLEditorKit() {
                public ViewFactory getViewFactory() {
                    return new HTMLFactory() {
                        public View create(Element e) {
                            View v = super.create(e);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setLoadsSynchronously(true);
                            }
                            return v;
                        }
                    };
                }
            };
            pane.setEditorKit(kit);
            HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
            doc.setBase(loader.getURL());
            doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            doc.putProperty("imageCache", new Hashtable<URL, Image>());
            html = PAGE_BREAK.matcher(html).replaceAll("<$1 class=\"" + PAGE_BREAK_CLASS + "\"$2>");
            kit.read(new java.io.StringReader(html), doc, 0);
            loadImages(doc);
            pane.setDocument(doc);
            pane.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Viewport viewport = new Viewport(viewportName, loader.getURL(), new ThePilot(new DDocument(doc)));
            synchronized (this) {
                viewports.put(viewportName, viewport);
            }
            Container top = callback.createTopLevelContainer(viewport);
            top.add(pane);
        } catch (Exception e) {
            failure = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
        }
        List<PropertyChangeListener> ls;
        synchronized (this) {
            ls = new ArrayList<>(listeners.getOrDefault(viewportName, List.of()));
        }
        PropertyChangeEvent done = new PropertyChangeEvent(this, RenderDoneTracker.RENDER_DONE, null, failure);
        ls.forEach(l -> l.propertyChange(done));
    }

    private static String read(ContentLoader loader) throws Exception {
        String charset = "UTF-8";
        String type = loader.getMediaType();
        if (type == null && loader.getInputStream() != null) {
            type = loader.getURLConnection().getContentType();
        }
        Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
        if (m.find() && java.nio.charset.Charset.isSupported(m.group(1))) {
            charset = m.group(1);
        }
        try (InputStream in = loader.getInputStream()) {
            StringBuilder sb = new StringBuilder();
            InputStreamReader r = new InputStreamReader(in, charset);
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }

    /** Fetches every img through the factory's loaders, so their checks apply; failures are left out. */
    @SuppressWarnings("unchecked")
    private void loadImages(HTMLDocument doc) {
        Hashtable<URL, Image> cache = (Hashtable<URL, Image>) doc.getProperty("imageCache");
        ElementIterator it = new ElementIterator(doc);
        for (Element e; (e = it.next()) != null; ) {
            AttributeSet a = e.getAttributes();
            Object src = a.getAttribute(HTML.Attribute.SRC);
            if (src == null || a.getAttribute(javax.swing.text.StyleConstants.NameAttribute) != HTML.Tag.IMG) {
                continue;
            }
            try {
                URL url = new URL(doc.getBase(), src.toString());
                ContentLoader cl = factory != null ? factory.createContentLoader(url, null) : new ContentLoader(url, null);
                try (InputStream in = cl.getInputStream()) {
                    cache.put(url, Toolkit.getDefaultToolkit().createImage(in.readAllBytes()));
                }
            } catch (Exception ex) {
                // an image that cannot be had is left out
            }
        }
    }
}
