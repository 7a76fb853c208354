/*
 * Walks a DOM document depth-first with an explicit stack instead of recursion, checking each
 * element's attributes and then its text, and returns the first failing value as a Violation or
 * null if there is none. Each stack entry carries the element, its slash-joined path of local
 * names and whether an enclosing documentation or javadoc element exempts its text. Children are
 * pushed last-to-first so they pop in document order. Attributes of an element are checked before
 * its text and before its descendants. The same private string checker handles every attribute and
 * text value.
 */
package coldfusion.security;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Detects WSDL input whose values could break out of generated Java comments
 * or string literals.
 *
 * <p>Attribute values and XML text are rejected if they contain a block comment
 * terminator, double quote, backslash, line terminator or control character.
 * Text inside documentation/javadoc elements is not scanned, as it is handled
 * by a separate Java comment sanitizer; their attributes are still scanned.
 * Optionally, quotes and backslashes are allowed in XSD pattern facet values.</p>
 */
public final class WsdlJavaLexicalGuard {

    private static final String XSD_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";
    private static final String DOCUMENTATION_LOCAL_NAME = "documentation";
    private static final String JAVADOC_LOCAL_NAME = "javadoc";
    private static final String PATTERN_LOCAL_NAME = "pattern";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String COMMENT_TERMINATOR = "*/";

    private WsdlJavaLexicalGuard() {
    }

    /**
     * Only the value attribute of an XSD pattern facet is treated differently between the two
     * constants; every other value is checked the same way under both.
     */
    public enum PatternFacetPolicy {
        REJECT_QUOTE_AND_BACKSLASH,
        ALLOW_QUOTE_AND_BACKSLASH
    }

    public static final class Violation {
        private final String location;
        private final String reason;

        Violation(String location, String reason) {
            this.location = location;
            this.reason = reason;
        }

        public String getLocation() {
            return location;
        }

        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return location + " (" + reason + ")";
        }
    }

    /**
     * Uses the strict policy, so pattern facets get no exemption.
     */
    public static Violation findViolation(Document document) {
        return findViolation(document, PatternFacetPolicy.REJECT_QUOTE_AND_BACKSLASH);
    }

    public static Violation findViolation(Document document, PatternFacetPolicy patternFacetPolicy) {
        // A null document, or one without a root element, has nothing to scan and yields no
        // violation.
        if (document == null || document.getDocumentElement() == null) {
            return null;
        }

        // A null policy falls back to the strict constant rather than failing.
        PatternFacetPolicy effectivePolicy = (patternFacetPolicy == null)
                ? PatternFacetPolicy.REJECT_QUOTE_AND_BACKSLASH
                : patternFacetPolicy;

        Deque<ElementTraversal> elements = new ArrayDeque<ElementTraversal>();
        elements.push(new ElementTraversal(document.getDocumentElement(),
                localNameOf(document.getDocumentElement()), false));
        while (!elements.isEmpty()) {
            ElementTraversal traversal = elements.pop();
            Element element = traversal.element;
            String path = traversal.path;
            // The exemption is inherited, so once a documentation or javadoc element is entered
            // its whole subtree's text is skipped; attributes are still checked everywhere.
            boolean textHandledByJavaCommentSanitizer = traversal.textHandledByJavaCommentSanitizer
                    || isJavaCommentSanitizedElement(element);

            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                // Quote and backslash are relaxed together, only under the allowing policy and
                // only for the unprefixed value attribute of an XSD-namespace pattern element.
                boolean allowPatternQuoteAndBackslash = (effectivePolicy == PatternFacetPolicy.ALLOW_QUOTE_AND_BACKSLASH)
                        && isXsdPatternValue(element, attribute);
                String reason = findViolation(attribute.getValue(),
                        allowPatternQuoteAndBackslash, allowPatternQuoteAndBackslash);
                if (reason != null) {
                    return new Violation(path + "/@" + attribute.getName(), reason);
                }
            }

            // Direct text is joined across text, CDATA and entity-reference children before
            // checking. A terminator split across nodes is still found, for example "*" in a text
            // node followed by "/" in a CDATA section.
            StringBuilder directText = null;
            // Whitespace-only text, such as indentation between child elements, is not checked at
            // all.
            boolean hasNonWhitespaceDirectText = false;
            boolean hasElementChild = false;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                short type = child.getNodeType();
                if (type == Node.ELEMENT_NODE) {
                    hasElementChild = true;
                    continue;
                }
                if (isTextLikeNode(type) && !textHandledByJavaCommentSanitizer) {
                    String text = child.getTextContent();
                    if (text != null) {
                        if (directText == null) {
                            directText = new StringBuilder();
                        }
                        directText.append(text);
                        if (!text.trim().isEmpty()) {
                            hasNonWhitespaceDirectText = true;
                        }
                    }
                }
            }
            if (!textHandledByJavaCommentSanitizer && directText != null && hasNonWhitespaceDirectText) {
                String text = directText.toString();
                String reason = findViolation(text, false, false);
                if (reason != null) {
                    return new Violation(path + "/text()", reason);
                }
                if (hasElementChild) {
                    String logicalText = textContentExcludingJavaCommentSanitizedSubtrees(element);
                    reason = findViolation(logicalText, false, false);
                    if (reason != null) {
                        return new Violation(path + "/text()", reason);
                    }
                }
            }

            // Iterating from the last child means the first child ends on top of the stack; each
            // child inherits the parent's exemption flag.
            for (Node child = element.getLastChild(); child != null; child = child.getPreviousSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) child;
                    elements.push(new ElementTraversal(childElement,
                            path + "/" + localNameOf(childElement),
                            textHandledByJavaCommentSanitizer));
                }
            }
        }
        return null;
    }

    public static String findViolation(String value) {
        return findViolation(value, false, false);
    }

    private static String findViolation(String value, boolean allowQuote, boolean allowBackslash) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        if (value.contains(COMMENT_TERMINATOR)) {
            return "block comment terminator";
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\"' && !allowQuote) {
                return "double quote";
            }
            if (ch == '\\' && !allowBackslash) {
                return "backslash";
            }
            if (ch == '\r' || ch == '\n') {
                return "line terminator";
            }
            // Tab is the only ISO control character allowed; isISOControl also covers U+007F to
            // U+009F.
            if (ch != '\t' && Character.isISOControl(ch)) {
                return "control character";
            }
        }
        return null;
    }

    /**
     * Entity reference nodes count as text so that their replacement text, obtained through
     * getTextContent, is checked as well.
     */
    private static boolean isTextLikeNode(short nodeType) {
        return nodeType == Node.TEXT_NODE
                || nodeType == Node.CDATA_SECTION_NODE
                || nodeType == Node.ENTITY_REFERENCE_NODE;
    }

    /**
     * Matching is by local name only, so a documentation or javadoc element in any namespace, or
     * none, is exempt.
     */
    private static boolean isJavaCommentSanitizedElement(Node node) {
        String localName = localNameOf(node);
        return DOCUMENTATION_LOCAL_NAME.equals(localName)
                || JAVADOC_LOCAL_NAME.equals(localName);
    }

    /**
     * getName returns the qualified name, so a prefixed value attribute does not match; the null
     * namespace check also excludes namespaced attributes.
     */
    private static boolean isXsdPatternValue(Element element, Attr attribute) {
        return XSD_NAMESPACE_URI.equals(element.getNamespaceURI())
                && PATTERN_LOCAL_NAME.equals(localNameOf(element))
                && VALUE_ATTRIBUTE.equals(attribute.getName())
                && attribute.getNamespaceURI() == null;
    }

    /**
     * Collects descendant text-like content in document order without descending into
     * documentation or javadoc elements. The element itself is not tested because the only caller
     * reaches here after confirming it is not exempt.
     */
    private static String textContentExcludingJavaCommentSanitizedSubtrees(Element element) {
        StringBuilder text = new StringBuilder();
        Deque<Node> nodes = new ArrayDeque<Node>();
        pushChildrenInDocumentOrder(element, nodes);
        while (!nodes.isEmpty()) {
            Node node = nodes.pop();
            short type = node.getNodeType();
            if (type == Node.ELEMENT_NODE) {
                if (!isJavaCommentSanitizedElement(node)) {
                    pushChildrenInDocumentOrder(node, nodes);
                }
            } else if (isTextLikeNode(type)) {
                String nodeText = node.getTextContent();
                if (nodeText != null) {
                    text.append(nodeText);
                }
            }
        }
        return text.toString();
    }

    /**
     * Pushing last to first leaves the first child on top, so pops follow document order.
     */
    private static void pushChildrenInDocumentOrder(Node parent, Deque<Node> nodes) {
        for (Node child = parent.getLastChild(); child != null; child = child.getPreviousSibling()) {
            nodes.push(child);
        }
    }

    /**
     * Falls back to the node name when getLocalName returns null, as in a DOM built without
     * namespace awareness; a prefixed name such as "xsd:documentation" then will not match the
     * local-name constants.
     */
    private static String localNameOf(Node node) {
        String localName = node.getLocalName();
        return (localName != null) ? localName : node.getNodeName();
    }

    /**
     * Stack entry keeping an element together with its path and inherited text exemption, so no
     * recursion is needed.
     */
    private static final class ElementTraversal {
        private final Element element;
        private final String path;
        private final boolean textHandledByJavaCommentSanitizer;

        private ElementTraversal(Element element, String path,
                boolean textHandledByJavaCommentSanitizer) {
            this.element = element;
            this.path = path;
            this.textHandledByJavaCommentSanitizer = textHandledByJavaCommentSanitizer;
        }
    }
}
