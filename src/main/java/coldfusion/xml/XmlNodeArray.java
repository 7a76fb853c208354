package coldfusion.xml;

/**
 * An array of nodes of a CFML XML object (such as its children).
 */
public class XmlNodeArray extends coldfusion.runtime.Array {
}
