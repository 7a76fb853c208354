package coldfusion.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Neutralizes Java block-comment breakout in WSDL documentation text.
 *
 * <p>The text of every {@code documentation} and {@code javadoc} element (any namespace)
 * is rewritten as follows:
 * <ol>
 *   <li>Backslash characters are replaced with the decimal HTML entity {@code &amp;#92;}.</li>
 *   <li>The Java comment-block terminator {@code *\/} is replaced with
 *       {@code *&amp;#47;}.</li>
 * </ol>
 */
public final class JavaCommentSanitizer {

    private static final String BACKSLASH_REPLACEMENT = "&#92;";
    private static final String COMMENT_TERMINATOR = "*" + "/";
    private static final String COMMENT_TERMINATOR_REPLACEMENT = "*&#47;";

    private JavaCommentSanitizer() {}

    /**
     * Returns how many elements actually changed; elements with null or empty text, or with
     * nothing to replace, are not counted.
     */
    public static int neutralizeJavaSourceInjection(Document wsdlDocument) {
        if (wsdlDocument == null) return 0;
        // Both lists are copied before any edit, so rewriting text cannot disturb iteration; a
        // nested match is still visited after its ancestor has replaced it.
        List<Node> documentationNodes = snapshotElementsByLocalName(wsdlDocument, "documentation");
        documentationNodes.addAll(snapshotElementsByLocalName(wsdlDocument, "javadoc"));
        int neutralizedCount = 0;
        for (Node node : documentationNodes) {
            // Text content joins all descendant text, and setTextContent then replaces any child
            // elements with one text node.
            String original = node.getTextContent();
            if (original == null || original.isEmpty()) continue;
            String sanitized = neutralizeJavaBlockCommentBreakout(original);
            if (!sanitized.equals(original)) {
                node.setTextContent(sanitized);
                neutralizedCount++;
            }
        }
        return neutralizedCount;
    }

    public static String neutralizeJavaBlockCommentBreakout(String text) {
        String noBackslashes = text.replace("\\", BACKSLASH_REPLACEMENT);
        return noBackslashes.replace(COMMENT_TERMINATOR, COMMENT_TERMINATOR_REPLACEMENT);
    }

    private static List<Node> snapshotElementsByLocalName(Document doc, String localName) {
        // The "*" namespace matches the local name in any namespace; the returned list is live.
        NodeList liveNodes = doc.getElementsByTagNameNS("*", localName);
        List<Node> snapshot = new ArrayList<Node>(liveNodes.getLength());
        for (int i = 0; i < liveNodes.getLength(); i++) {
            snapshot.add(liveNodes.item(i));
        }
        return snapshot;
    }
}
