/*
 * Preloads images referenced by an HTML document before it is rendered. retrieveImageSrc walks the
 * DOM depth first from the document's first child. It picks up img sources and the data attribute
 * of elements whose type starts with "image". processImageSrc resolves each reference, applies the
 * outbound allow list to http and https, turns the fetched content into an AWT Image, and waits
 * for it on the shared MediaTracker. A final waitForImages waits for all tracked images, each wait
 * bounded by the request timeout.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DImageElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.ThePilot;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class DocumentImageRetriever {

    private MediaTracker mediaTracker = null;
    private int image_id = 0;
    private URL baseUrl = null;
    /**
     * The runtime limit is in seconds, so a limit of 60 gives 60000 ms; it is fixed when the
     * retriever is constructed.
     */
    private long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L;

    public DocumentImageRetriever() {
        // MediaTracker needs a component; any AWT component will do here.
        mediaTracker = new MediaTracker(new DocumentFakeComponent());
    }

    public void retrieveImageSrc(Viewport v) {
        // A null viewport, or a document not handled by the HTML pilot, is left untouched.
        if (v == null || !(v.getPilot() instanceof ThePilot)) {
            return;
        }

        ThePilot pilot = ((ThePilot) v.getPilot());
        // Stored in a field because processImageSrc resolves relative sources against it during
        // the walk.
        baseUrl = v.getBaseURL();
        DDocument doc = (DDocument) pilot.getDocument();  
        fetch((DElement)doc.getFirstChild(), 1);
        waitForImages();
    }

    private void fetch(DElement e, int tab) {
        // Each child element is handled first and then recursed into, so images nested at any
        // depth are reached.
        for (DNode n = (DNode) e.getFirstChild(); n != null; n = (DNode) n.getNextSibling()) {
            if (n instanceof DElement) {
                if (n instanceof DImageElement) {
                    DImageElement element = (DImageElement) n;
                    final String src = element.getSrc();
                    processImageSrc(src);
                } else {
                    // Covers elements such as an object whose type is "image/png" and whose data
                    // names the file.
                    String type = ((DElement) n).getAttribute("type");
                    String data = ((DElement) n).getAttribute("data");
                    if (type != null && data != null) {
                        type = type.trim().toLowerCase();
                        if (type.startsWith("image")) {
                            processImageSrc(data);
                        }
                    }
                }

                fetch((DElement) n, tab + 1);
            }
        }
    }

    private void processImageSrc(String src) {
        URL url = null;
        try {
            File f = new File(src);
            // A source naming an existing local file is loaded from disk as a file URL and skips
            // the allow-list check. Anything else, such as "img/a.png", is resolved against the
            // page's base URL.
            if (!f.isFile()) {
                url = new URL(baseUrl, src);
            } else {
                url = f.toURL();
            }
			String protocol = url.getProtocol();
			if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
			{
				try
				{
					OutboundUrlAllowList.check(url.toString());
				}
				catch (OutboundUrlNotAllowedException e)
				{
					// Log the blocked request without exposing the raw URL itself.
					CFLogs.SERVER_LOG.warn(RB.getString(this, "DocumentImageRetriever.outboundUrlBlockedLog"));
					return;
				}
			}
			Image image = null;
            // getContent picks a content handler by type; the branches below cover an image
            // producer, a raw stream and a byte array.
            Object content = url.getContent();

            if (content instanceof ImageProducer) {
                image = Toolkit.getDefaultToolkit().createImage((ImageProducer) content);
            } else if (content instanceof InputStream) {
                // No image handler for the type: the image is loaded from the URL itself.
                ((InputStream) content).close();
                image = Toolkit.getDefaultToolkit().createImage(url);
            } else {
                // Content of any other type fails this cast, and the catch below skips the image.
                image = Toolkit.getDefaultToolkit().createImage((byte[])content);
            }

            addImageToTracker(image);
        } catch (Exception e) {
            // Images that cannot be loaded (e.g. missing files) are skipped.
        }
    }

    private synchronized void addImageToTracker(Image image) {
        // Pre-increment gives IDs starting at 1; synchronization keeps each ID unique.
        int imgid = ++image_id; // take unique image id for every image
        mediaTracker.addImage(image, imgid);

        try {
            // The caller blocks per image, so images load one after another and a page with n slow
            // images can take up to n times the timeout.
            mediaTracker.waitForID(imgid, requestTimeOut); // and block until that image is loaded, at most the request timeout
        } catch (Exception e) {
            // Images that fail to load are skipped.
        }
    }

    private synchronized void waitForImages() {
        try {
            // An interrupt ends the wait quietly, and rendering goes ahead with whatever has
            // loaded.
            mediaTracker.waitForAll(requestTimeOut);
        } catch (InterruptedException e) {
        }
    }


    /**
     * Component is abstract but declares no abstract methods, so an empty subclass is enough to
     * construct one.
     */
    private static class DocumentFakeComponent extends Component {
    }
}
