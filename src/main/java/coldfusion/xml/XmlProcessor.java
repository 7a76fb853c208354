/*
 * Parses, validates, searches and transforms XML for the runtime. Each entry point first turns its
 * string argument into inline markup, a URL, a file or a path under the template base directory,
 * then applies parser options. Parsing builds a DOM with features chosen from an option map.
 * Searching wraps that DOM for Saxon XPath and maps the result to runtime values. Transforming
 * runs either Saxon XSLT 2 or JAXP XSLT 1 inside a privileged block. All calls share static flags
 * set once at class load, one default Xerces security manager and one lazily created Saxon
 * processor.
 */
package coldfusion.xml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.jaxp.DocBuilderHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * This Class performs an Utility function(s) for all the 
 * Xml related Activities. 
 * A sequence of tasks to be performed should be done here. */

public class XmlProcessor
{
	/**
	 * System property names, read either in the static initializer or, for the path-character
	 * switch, on every call.
	 */
	public static final String ALLOW_EXTERNAL_ENTITIES = "coldfusion.xml.allowExternalEntities";
	public static final String ENTITY_EXPANSION_LIMIT = "coldfusion.xml.entityExpansionLimit";
	public static final String ALLOW_PATH_CHARACTERS = "coldfusion.xml.allowPathCharacters";
	/**
	 * Feature and property URIs passed to Xerces factories, readers and DocBuilderHelper.
	 */
	public static final String EXTERNAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
	public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
	public static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
	public static final String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
	public static final String SECURITY_MANAGER_FEATURE = "http://apache.org/xml/properties/security-manager";
	/**
	 * Global fallback for getAllowXXE when the option map has no entry. It starts false and can
	 * only be changed by the system property at class load.
	 */
	public static boolean allowExternalEntities = false;
	public static final String EXTERNAL_ENTITIES_KEY = "ALLOWEXTERNALENTITIES"; //this applies to XmlParse() XmlSearch() XmlValidate()
	public static final String ALLOW_DOCTYPE_DECLARATION_KEY = "ALLOWDOCTYPEDECLARATION"; //this applies to XmlParse() XmlSearch() XmlValidate()
	public static final String ENTITY_EXPANSION_LIMIT_KEY = "ENTITYEXPANSIONLIMIT"; //this applies to XmlParse() XmlSearch() XmlValidate()
	/**
	 * Shared security manager used by every parse that does not ask for its own entity expansion
	 * limit. Its limit is set once in the static initializer.
	 */
	static final org.apache.xerces.util.SecurityManager xmlSecurityManager = new org.apache.xerces.util.SecurityManager();
	
	/**
	 * When true, doTransform takes the XSLT 1 path even if the caller asked for XSLT 2.
	 */
	private static boolean overrideUseXSLT2 = false;
	/**
	 * Default attributes for DOM parsing, shared by all calls. parse clones this table before
	 * changing it so that a per-call security manager never reaches other parses.
	 */
	static Hashtable<String, Object> domDefaultAttributes = new Hashtable<String, Object>();
	/**
	 * Schema validation features paired with the same shared security manager.
	 */
	static Hashtable<String, Object> domDefaultValidationAttributes = new Hashtable<String, Object>();
	
	static {
		// Read only once, at class load, so changing the property later has no effect.
		String property = System.getProperty("coldfusion.xml.usexslt1");
		
		if (property != null) {
			overrideUseXSLT2 = Cast._boolean(property, false);
		}
		
		property = System.getProperty(ALLOW_EXTERNAL_ENTITIES);
		if(null != property) {
			allowExternalEntities = Cast._boolean(property, true);
		}
		
		// Integer.getInteger falls back to the manager's own limit when the property is missing or
		// not a number. A value of zero or less is ignored and the default stays in place.
		int expansionLimit = Integer.getInteger(ENTITY_EXPANSION_LIMIT, xmlSecurityManager.getEntityExpansionLimit());
		if(expansionLimit > 0) {
			xmlSecurityManager.setEntityExpansionLimit(expansionLimit);
		}
		
		// Stops non-validating parses from loading DTD grammars or external DTDs.
		domDefaultAttributes.put("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
		domDefaultAttributes.put(LOAD_EXTERNAL_DTD_FEATURE, Boolean.FALSE);
		domDefaultAttributes.put(SECURITY_MANAGER_FEATURE, xmlSecurityManager);
		
		domDefaultValidationAttributes.put("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
		domDefaultValidationAttributes.put("http://apache.org/xml/features/validation/schema-full-checking", Boolean.TRUE);
		domDefaultValidationAttributes.put(SECURITY_MANAGER_FEATURE, xmlSecurityManager);
	}
	
	
	public static java.util.Map SchemaValidate(String xmlStr)
	{
		return XmlValidator.doValidation(xmlStr);
	}

	/** This function accepts an XML in string/Document Format and XML Schema to
	  * validate the XML against the schema. */
	public static java.util.Map SchemaValidate(Object obj , String XmlSchema)
	{
		java.util.Map retval = null;

		// Objects that are not strings, such as node lists, are validated through their toString
		// form. A null obj throws NullPointerException here.
		if( obj instanceof String)
		{
			retval =  XmlValidator.doValidation((String)obj, XmlSchema);
		}
		else{
			retval =  XmlValidator.doValidation((obj.toString()), XmlSchema);
		}
		return retval;
	}

	public static java.util.Map SchemaValidate(Object obj , String XmlSchema, java.util.Map xmlParserOptions)
	{
		java.util.Map retval = null;

		if( obj instanceof String)
		{
			retval =  XmlValidator.doValidation((String)obj, XmlSchema, xmlParserOptions);
		}
		else{
			retval =  XmlValidator.doValidation((obj.toString()), XmlSchema, xmlParserOptions);
		}
		return retval;
	}


	/** 
	  * Non DTD/Schema Validation to check for the validity of the XML Object (String, node, nodeList)
	  */
	public static boolean IsXML(Object value)
	{
		return (XmlValidator.isWellFormed(value));
	}

	public static boolean IsXML(Object value, java.util.Map xmlParserOptions)
	{
		return (XmlValidator.isWellFormed(value, xmlParserOptions));
	}

	
	/** This function accepts an XmlNodeList to get an XmlNode type */
	public static String getXmlNodeType(Object obj)
	{
		// Needs an XmlNodeList that has a first node. Anything else, including an empty list,
		// raises the unsupported-argument error for XmlGetNodeType.
		if((!(obj instanceof coldfusion.xml.XmlNodeList)) || (((XmlNodeList)obj).getFirstNode()==null))
		{
			throw new XmlUnsupportedArgumentException("XmlGetNodeType", "XmlDocument");
		}

		Node node =((XmlNodeList)obj).getFirstNode();

		String nodeTypeStr;

		// Maps the DOM node type code to the name of its constant. Codes outside the standard
		// twelve give "unknown".
		switch(node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				nodeTypeStr = "ELEMENT_NODE";
				break;
			case Node.ATTRIBUTE_NODE:
				nodeTypeStr = "ATTRIBUTE_NODE";
				break;

			case Node.TEXT_NODE:
				nodeTypeStr = "TEXT_NODE";
				break;
			case Node.COMMENT_NODE:
				nodeTypeStr = "COMMENT_NODE";
				break;

			case Node.DOCUMENT_NODE:
				nodeTypeStr = "DOCUMENT_NODE";
				break;

			case Node.DOCUMENT_FRAGMENT_NODE:
				nodeTypeStr = "DOCUMENT_FRAGMENT_NODE";
				break;

			case Node.DOCUMENT_TYPE_NODE:
				nodeTypeStr = "DOCUMENT_TYPE_NODE";
				break;


			case Node.ENTITY_NODE:
				nodeTypeStr = "ENTITY_NODE";
				break;

			case Node.ENTITY_REFERENCE_NODE:
				nodeTypeStr = "ENTITY_REFERENCE_NODE";
				break;

			case Node.PROCESSING_INSTRUCTION_NODE:
				nodeTypeStr = "PROCESSING_INSTRUCTION_NODE";
				break;

			case Node.CDATA_SECTION_NODE:
				nodeTypeStr = "CDATA_SECTION_NODE";
				break;

			case Node.NOTATION_NODE:
				nodeTypeStr = "NOTATION_NODE";
				break;

			default:
				nodeTypeStr = "unknown";
				break;
		}
		return nodeTypeStr;

	}

	public static XmlNodeList parse(String xmlStr,  boolean caseSensitive)
	{
		// A null option map means external entities follow the global flag, DOCTYPE declarations
		// are rejected and the shared security manager is used.
		return parse(xmlStr, caseSensitive, (java.util.Map)null);
	}

	/** This functions accepts Xml string, Reference to (XMl file, url) than to turn that
	 *  into a Editable DOM based 
*/
	public static XmlNodeList parse(String xmlStr, boolean caseSensitive,  java.util.Map xmlParserOptions )
	{
		// Inline markup, a URL, a file or a template-relative path all become an InputSource. URL
		// and file sources carry a system ID.
		InputSource input = getXMLInputSource(xmlStr);

		Document doc;
		DocumentBuilder builder = null;

		try {
			Hashtable<String, Object> attributes = domDefaultAttributes;
			Hashtable<String, Object> features = null;
			boolean allowXXE = getAllowXXE(xmlParserOptions);
			boolean allowDoctype = getAllowDoctypeDeclaration(xmlParserOptions);
			
			// With external entities off, both general and parameter entities and external DTD
			// loading are switched off, and DOCTYPE is allowed only if the option says so.
			// Example: options {ALLOWEXTERNALENTITIES:false, ALLOWDOCTYPEDECLARATION:true} give
			// external-general false, external-parameter false, disallow-doctype false and
			// load-external-dtd false.
			if(!allowXXE) {
				features = new Hashtable<String, Object>();
				features.put(EXTERNAL_ENTITIES_FEATURE, false);
				features.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
				features.put(DISALLOW_DOCTYPE_DECL_FEATURE,  !allowDoctype);
				features.put(LOAD_EXTERNAL_DTD_FEATURE, false);
			} else if(!allowDoctype) {
				features = new Hashtable<String, Object>();
				features.put(DISALLOW_DOCTYPE_DECL_FEATURE, true);
			} 
			
			org.apache.xerces.util.SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
			// Reference comparison: a different instance means the options carried a positive
			// expansion limit, so a cloned table takes the per-call manager.
			if(manager != xmlSecurityManager) {
				attributes = (Hashtable<String, Object>) attributes.clone();
				attributes.put(SECURITY_MANAGER_FEATURE, manager);
			}
			
			builder = DocBuilderHelper.getDocumentBuilder(attributes, features, false);
			doc = builder.parse(input);

		} catch (javax.xml.parsers.FactoryConfigurationError e) {
			throw new XmlFactoryConfigurationException("Parser");
		} catch (org.xml.sax.SAXException e) {
			throw new XmlProcessException("Parsing", e.getMessage());
		} catch (java.io.IOException e) {
			throw new XmlProcessException("Parsing", e.getMessage());
		} catch(IllegalArgumentException e) {
			throw e;
		}

		// The case-sensitivity flag travels with the node list and is reused by search for the
		// nodes it returns.
		return new XmlNodeList(doc, caseSensitive);
	}
	
	/**
	 * Applies the same option rules to either a DocumentBuilderFactory or an XMLReader; other
	 * objects are left untouched. When a validator is given, entity features are never set on the
	 * parser. The validator receives the external-entity flag only when it has no schema. The
	 * DOCTYPE feature and the security manager are always applied.
	 */
	static void addParserPropertiesFromOptions(Object xmlParser, XmlValidator validator, java.util.Map xmlParserOptions) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		boolean allowXXESetOnValidator = false;
		boolean allowXXE = getAllowXXE(xmlParserOptions);
		boolean allowDoctype = getAllowDoctypeDeclaration(xmlParserOptions);
		if(null != validator) {
			allowXXESetOnValidator = true;
			if(StringUtils.isBlank(validator.getSchema())) {
				validator.setAllowXXE(allowXXE);
			} 
		} 
		
		org.apache.xerces.util.SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
		if(xmlParser instanceof DocumentBuilderFactory) {
			DocumentBuilderFactory factory = (DocumentBuilderFactory)xmlParser;
			if(!allowXXESetOnValidator) {
				factory.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
				factory.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
			}	
			factory.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, !allowDoctype);
			factory.setAttribute(SECURITY_MANAGER_FEATURE, manager);
		} else if(xmlParser instanceof XMLReader) {
			XMLReader parser = (XMLReader)xmlParser;
			if(!allowXXESetOnValidator) {
				parser.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
				parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
			}
			parser.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, !allowDoctype);
			parser.setProperty(SECURITY_MANAGER_FEATURE, manager);
		}
	}
	
	/**
	 * An entry in the option map wins when present. Otherwise the global flag set from the system
	 * property applies.
	 */
	public static boolean getAllowXXE(java.util.Map xmlParserOptions) {
		if(null != xmlParserOptions) {
			Object value = xmlParserOptions.get(EXTERNAL_ENTITIES_KEY);
			if(null != value) {
				return Cast._boolean(value, allowExternalEntities);
			}
		}
		
		return allowExternalEntities;
	}
	
	/**
	 * DOCTYPE declarations are rejected unless the options explicitly enable them.
	 */
	public static boolean getAllowDoctypeDeclaration(java.util.Map xmlParserOptions) {
		if(null != xmlParserOptions) {
			Object value = xmlParserOptions.get(ALLOW_DOCTYPE_DECLARATION_KEY);
			if(null != value) {
				return Cast._boolean(value, false);
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the shared manager unless the options hold a positive integer limit. Example: "5000"
	 * gives a new manager limited to 5000. "0", "-1" or a value that cannot be converted keeps the
	 * shared one, because the conversion error is swallowed.
	 */
	static org.apache.xerces.util.SecurityManager getXMLSecurityManager(java.util.Map xmlParserOptions) {
		org.apache.xerces.util.SecurityManager manager = xmlSecurityManager;
		
		if(null != xmlParserOptions) {
			Object value = xmlParserOptions.get(ENTITY_EXPANSION_LIMIT_KEY);
			if(null != value) {
				try {
					int limit = Cast._int(value);
					if(limit > 0) {
						manager = new org.apache.xerces.util.SecurityManager();
						manager.setEntityExpansionLimit(limit);
					}
				} catch (Exception err) {
				}
			}
		}
		
		return manager;
	}

	/**
	 * Tries the reference as a URL first. A malformed URL falls through to a file lookup, while an
	 * I/O failure on a well-formed URL becomes XmlIOException. Example: "data.xml" has no
	 * protocol, so it is checked as a file relative to the working directory and then under the
	 * template base directory. Returns null when nothing is found, and the caller owns and closes
	 * any stream returned.
	 */
	public static InputStream getXMLInputStream(String xmlreference)
	{
		InputStream stream = null;
		
		try
		{
			URL url = new URL(xmlreference);
			URLConnection urlConn = url.openConnection();
			stream = urlConn.getInputStream();
		} catch (java.net.MalformedURLException ex)
		{
		} catch(java.io.IOException ex)
		{
			throw new XmlIOException(ex);
		}
		if(stream == null)
		{
			try
			{
				String relPath = null;
				File file = getFile(xmlreference);
				if (file != null)
				{
					stream = new FileInputStream(file);
				}
				else if((relPath = XmlPathUtil.getTemplatePathBaseDir()) != null && relPath.length() > 0)
				{
					relPath = relPath + File.separatorChar + xmlreference;
					file = getFile(relPath);
					if (file != null)
						stream = new FileInputStream(file);
				}
			}
			catch(java.io.FileNotFoundException ex)
			{
			}
		}
		return stream;
	}


	/**
	 * Same lookup as getXMLInputSource, but the source gets no system ID, so relative references
	 * inside the document have no base location.
	 */
	public static InputSource getInputSource( String xmlreference)
	{
		// Text that starts with '<' after leading whitespace, or is longer than 2000 characters,
		// is read as XML content without any URL or file lookup.
		if(startsWithXMLCharacter(xmlreference) || xmlreference.length() > 2000)
			return new InputSource(new java.io.StringReader(xmlreference));
		InputStream stream = getXMLInputStream(xmlreference);
		InputSource input = null;
		if (null != stream)
		{
			input = new InputSource(stream);
		}
		else{
			input = new InputSource(new java.io.StringReader(xmlreference));
		}

		return input;

	}
	
/**
 * Sets a system ID from the URL or file so that the parser can resolve relative entities and DTD
 * references against where the document came from.
 */
public static InputSource getXMLInputSource( String xmlreference)
	{
		if(startsWithXMLCharacter(xmlreference) || xmlreference.length() > 2000)
			return new InputSource(new java.io.StringReader(xmlreference));
		
		InputSource source = null;
		try
		{
			URL url = new URL(xmlreference);
			URLConnection urlConn = url.openConnection();
			InputStream stream  = urlConn.getInputStream();
			source = new InputSource(stream);
			source.setSystemId(url.toString());
			return source;
		} catch(java.net.MalformedURLException ex)
		{
			String relPath = null;
			try
			{
				File file = getFile(xmlreference);
				if (file != null)
				{
					source = new InputSource(new FileInputStream(file));
					source.setSystemId(file.toURL().toString());
				}
				else if((relPath = XmlPathUtil.getTemplatePathBaseDir()) != null && relPath.length() > 0)
				{
					relPath = relPath + File.separatorChar + xmlreference;
					file = getFile(relPath);
					if (file != null)
					{
						source = new InputSource(new FileInputStream(file));
						source.setSystemId(file.toURL().toString());
					}
				}
			}catch(java.io.FileNotFoundException e)
			{
			}catch(MalformedURLException ex1){}
				
				// When no file matches, the reference itself is parsed as XML text, so a missing
				// file name shows up as a parse error.
				if(source != null)
					return source;
				else return new InputSource(new java.io.StringReader(xmlreference));
		} 
		catch(java.io.IOException ex)
		{
			throw new XmlIOException(ex);
		}
	}


	/**
	 * Unlike getInputSource, this rejects references containing path separators unless the system
	 * property is true. Boolean.getBoolean rereads the property on every call.
	 */
	public static StreamSource getStreamSource(String xmlreference)
	{
		if(startsWithXMLCharacter(xmlreference) || xmlreference.length() > 2000)
			return new StreamSource(new java.io.StringReader(xmlreference));
		// allow '/' or '\' characters in input for getting file only when required property is set
		if(!Boolean.getBoolean(ALLOW_PATH_CHARACTERS) && (xmlreference.contains("/") || xmlreference.contains("\\"))) {
			throw new XmlFilePathException();
		}

		InputStream stream = getXMLInputStream(xmlreference);
		if (null != stream)
		{
			return new StreamSource(stream);
		}
		else{
			return new StreamSource(new java.io.StringReader(xmlreference));
		}
	}
	
	/**
	 * When a Java SecurityManager is installed, the file check runs in a privileged block so that
	 * this class's permissions apply rather than the caller's.
	 */
	private static File getFile(final String path) {
		if(System.getSecurityManager() == null) {
			return _getFile(path);
		} else {
			PrivilegedAction<File> action = new PrivilegedAction<File>() {
				public File run() {
					return _getFile(path);
				}
			};
			
			return AccessController.doPrivileged(action);
		}
	}
	
	/**
	 * Returns the file only when it exists and is a regular file. Directories, missing paths and
	 * any error thrown during the check all give null.
	 */
	private static File _getFile(String path) {
		File file;
		try {
			file = new File(path);
			if(file.isFile()) {
				return file;
			} else {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * True when the first character that is not a space, tab, CR, LF or byte-order mark is '<'.
	 * Examples: "  \n<root/>" gives true, "a.xml" gives false, and null, empty or all-whitespace
	 * input gives false.
	 */
	private static boolean startsWithXMLCharacter(String xmlContent) {
		if (xmlContent == null || xmlContent.isEmpty()) {
			return false;
		}
		
		for (int i = 0; i < xmlContent.length(); i++) {
			char c = xmlContent.charAt(i);
			switch (c) {
				case '<':  // Found tag start
					return true;
				case ' ':  // Skip spaces
				case '\t': // Skip tabs
				case '\r': // Skip carriage returns
				case '\n': // Skip new lines
				case '\uFEFF':
				case '\uFFFE':
					continue;
				default:
					return false; // Found non-whitespace before '<' -> invalid start
			}
		}
		
		return false;
	}


	/** This functions accept Xml string, Reference to (XMl file, url) than to turn that
	 *  into a Editable DOM based and applies the XMl Schema on the XML object
	*/
	public static XmlNodeList parse(String xmlStr,  boolean caseSensitive,  String Schema)
	{
		// Parsing against a schema is handled entirely by XmlValidator.
		return XmlValidator.parse(xmlStr, caseSensitive, Schema);
	}

	/** This functions accept Xml string, Reference to (XMl file, url) than to turn that
	 *  into a Editable DOM based and applies the XMl Schema on the XML object
	*/
	public static XmlNodeList parse(String xmlStr,  boolean caseSensitive,  String Schema, java.util.Map xmlParserOptions)
	{
		return XmlValidator.parse(xmlStr, caseSensitive, Schema, xmlParserOptions);
	}

	/**
	 * The parameters map serves both as parser options and as stylesheet parameters.
	 */
	public static String transform(
			String xmlStr,
			String xslStr,
			java.util.Map parameters,
	        boolean useXSLT2)
	{
		boolean allowXXE = getAllowXXE(parameters);
		// With external entities off, the input must pass a well-formedness check under the same
		// options before any transform. Otherwise a localized not-well-formed error is raised.
		if(!allowXXE && !XmlValidator.isWellFormed(xmlStr, parameters)){
			throw new XmlProcessException("Parsing", RB.getString(XmlProcessor.class, "XmlProcessor.NotWellFormed"));
		}
		StringReader xmlReader = new StringReader(xmlStr);
		Source xmlSource = new StreamSource(xmlReader);
		return transform(xmlSource, xslStr, parameters, useXSLT2);
	}

	public static String transform(
			Node xmlNode,
			String xslStr,
			java.util.Map parameters,
	        boolean useXSLT2)
	{
		// Wraps the DOM node directly, so no well-formedness check is made on this path.
		return transform(new DOMSource(xmlNode), xslStr, parameters, useXSLT2);
	}

	/**
	 * A plain name (no markup, no path separators) may name a page variable holding the stylesheet;
	 * only the page's own variables are looked up, not the request's attributes.
	 */
	private static String resolveXslArgument(String xslStr)
	{
		// Null or empty arguments are returned as is.
		if(xslStr == null || xslStr.isEmpty())
			return xslStr;
		String trimmed = xslStr.trim();
		// The '<' test uses the trimmed text, while the 2000-character test uses the untrimmed
		// length.
		if(trimmed.startsWith("<") || xslStr.length() > 2000)
			return xslStr;
		// Anything that looks like a path is left for the file rules further on.
		if(xslStr.contains("/") || xslStr.contains("\\"))
			return xslStr;
		try
		{
			FusionContext ctx = FusionContext.getCurrent();
			if(ctx == null || ctx.pageContext == null)
				return xslStr;
			NeoPageContext pageContext = ctx.pageContext;
			// Only page scope is consulted. A name with no variable falls back to being treated as
			// a file name or inline text.
			Object resolved = pageContext.getAttribute(xslStr, NeoPageContext.PAGE_SCOPE);
			if(resolved instanceof String)
				return (String)resolved;
			if(resolved == null)
				return xslStr;
			// Values that are not strings are converted to strings. Any failure in the lookup
			// returns the original argument.
			return Cast._String(resolved, true);
		}
		catch(Throwable e)
		{
			return xslStr;
		}
	}

	private static String transform(
	        final Source xmlSource,
	        final String xslStr,
	        final java.util.Map parameters,
	        final boolean useXSLT2)
	{
		// The page variable lookup runs before the privileged block, in the caller's context.
		// Loading the stylesheet and input inside doTransform uses this class's permissions.
		final String resolvedXsl = resolveXslArgument(xslStr);
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return doTransform(xmlSource, resolvedXsl, parameters, useXSLT2);
			}
		});
	}

	private static String doTransform(
	        final Source xmlSource,
	        final String xslStr,
	        final java.util.Map params,
	        final boolean useXSLT2)
	{
		// Collects the serialized output for both the XSLT 2 and XSLT 1 paths.
		StringWriter resultWriter = new StringWriter();

		try
		{
			// Saxon XSLT 2 is used only when the caller requests it and the usexslt1 system
			// property has not forced XSLT 1.
			if(useXSLT2 && !overrideUseXSLT2)
			{
				XsltCompiler comp = getProcessor().newXsltCompiler();
				String basePath = null;
				// If the argument names an existing file, its directory becomes the base for
				// relative includes. Inline stylesheets leave basePath null.
				java.io.File xslSource = new java.io.File(xslStr);
				if(xslSource.isFile())
				{
					basePath = xslSource.getAbsoluteFile().getParentFile().getAbsolutePath();
				}
				URIResolver uriResolver = new XMLURIResolver(basePath);
				comp.setURIResolver(uriResolver);
				// Goes through getStreamSource, so the path-separator rule applies to file
				// stylesheets here as well.
				StreamSource xslStream = getStreamSource(xslStr);
				XsltExecutable expr;
				try {
					expr = comp.compile(xslStream);
				} finally {
					// a stylesheet read from a file or URL is closed once compiled
					if(xslStream.getInputStream() != null)
						xslStream.getInputStream().close();
				}
				Serializer serializer  = getProcessor().newSerializer(resultWriter);

				XsltTransformer transformer = expr.load();

				// Builds a Saxon tree from the input source, which then becomes the initial
				// context node.
				XdmNode convertedSource = getProcessor().newDocumentBuilder().build(xmlSource);

				transformer.setInitialContextNode(convertedSource);
				transformer.setDestination(serializer);
				// When XmlUtils supplies a resolver that denies fn:doc, it replaces the
				// compile-time resolver at run time; otherwise the same XMLURIResolver keeps
				// serving.
				URIResolver docResolver = XmlUtils.newDocFunctionDenyResolverOrNull();
				transformer.setURIResolver(docResolver != null ? docResolver : uriResolver); // default and fn:doc resolution
				// Recoverable XSLT errors are ignored and do not stop the transform.
				transformer.getUnderlyingController().setRecoveryPolicy(net.sf.saxon.Configuration.RECOVER_SILENTLY);
				if(params!=null)
				{
					ParamUtil.setXsltParams(transformer, params);
				}

				transformer.transform();
				return resultWriter.toString();
			}
			else
			{
				return doXSLT1Transform(resultWriter, xmlSource, xslStr, params);
			}
		} catch(Exception e)
		{
			// Errors from either path are reported with the innermost non-empty message in the
			// cause chain.
			throw new XmlProcessException("Transforming", deepestMessage(e));
		}
	}

	/**
	 * XSLT 1 transform through the JAXP TransformerFactory that XmlUtils provides.
	 */
	private static String doXSLT1Transform(
			StringWriter resultWriter,
	        Source xmlSource,
	        final String xslStr,
	        java.util.Map params)
	{
		TransformerFactory tFactory;
		try {
			tFactory = XmlUtils.getSecureTransformerFactory();
		} catch (TransformerFactoryConfigurationError | TransformerConfigurationException e) {
			throw new XmlConfigurationException("TransformerFactory", e.getMessage());
		}

		InputStream stream = null;
		try {
			Source xslSource = null;

			// allow '/' or '\' characters in input for getting file only when required property is set
			if(!startsWithXMLCharacter(xslStr) && xslStr.length() <= 2000
					&& !Boolean.getBoolean(ALLOW_PATH_CHARACTERS) && (xslStr.contains("/") || xslStr.contains("\\"))) {
				throw new XmlFilePathException();
			}

			// A null stream means the argument is treated as the stylesheet text itself.
			stream = getXMLInputStream(xslStr);
			XmlTransformResolver includeResolver;

			if (null != stream)
			{
				xslSource = new StreamSource(stream);
				// The include resolver is built from the same stream or reader as the stylesheet,
				// together with the original argument.
				includeResolver = new XmlTransformResolver(stream, xslStr);
			}
			else
			{
				java.io.Reader reader = new StringReader(xslStr);
				xslSource = new StreamSource(reader);
				includeResolver = new XmlTransformResolver(reader, xslStr);
			}

			// Dynamic resolver: phase-aware fn:doc deny (runtime only).
			// Compile-time <xsl:include>/<xsl:import> calls remain on the plain include resolver.
			final PhaseAwareDocDenyResolver resolver = new PhaseAwareDocDenyResolver(includeResolver, XmlUtils.newDocFunctionDenyResolverOrNull());
			tFactory.setURIResolver(resolver); // compile-time include/import resolution
			// Compiling the stylesheet here resolves all includes and imports through the
			// factory's resolver while the runtime flag is still false.
			Transformer transformer = tFactory.newTransformer(xslSource);
			// After newTransformer() succeeds, all xsl:include/xsl:import have resolved.
			resolver.enterRuntime();
			transformer.setURIResolver(resolver); // runtime fn:doc resolution with phase-aware deny
			if (params != null)
			{
				// Each key is converted with toString and its value is passed unchanged as a
				// stylesheet parameter.
				Iterator itr = params.keySet().iterator();
				String key = null;

				while(itr.hasNext())
				{
					key = itr.next().toString();
					transformer.setParameter(key, params.get(key));
				}
			}
			Result result = new StreamResult(resultWriter);
			transformer.transform(xmlSource, result);

		}
		catch(javax.xml.transform.TransformerFactoryConfigurationError e)
		{
			// Factory and configuration problems are reported separately from errors raised while
			// transforming.
			throw new XmlFactoryConfigurationException("Transformer");
		}
		catch(javax.xml.transform.TransformerConfigurationException e)
		{
			throw new XmlConfigurationException("Transformer", e.getMessage());
		}
		catch(javax.xml.transform.TransformerException e)
		{
			throw new XmlProcessException("Transforming", deepestMessage(e));
		}catch(IllegalArgumentException e) {
			throw e;
		}finally {
			// a stylesheet read from a file or URL is closed after the transform
			if(stream != null)
				try { stream.close(); } catch(java.io.IOException e) { }
		}
		return resultWriter.toString();
	}

	/**
	 * Volatile so that the double-checked locking in getProcessor publishes a fully built
	 * processor to every thread.
	 */
	private static volatile Processor processor;

	/**
	 * Creates the shared Saxon processor on first use. Both XSLT 2 and XPath compilers come from
	 * this single instance.
	 */
	private static Processor getProcessor()
	{
		if(processor == null)
		{
			synchronized (XmlProcessor.class)
			{
				if(processor == null)
				{
					processor = XmlUtils.getSecureProcessor();
				}
			}
		}
		return processor;
	}

	/**
	 * Accepts a string, an XmlNodeList or a DOM node. Any other type leaves xNodeList null, and
	 * the null failure inside doSearch is reported as XmlSearchException.
	 */
	public static Object search(Object xmlList, String xPath, java.util.Map params){
		Object result = null;
		XdmValue xpathReturnObj = null;
		XmlNodeList xNodeList = null;

		if(xmlList instanceof String){
			boolean allowXXE = getAllowXXE(params);
			// With external entities off, the string is first checked with the caller's options
			// before Cast._Xml parses it.
			if(!allowXXE){
				XmlValidator.isWellFormed((String)xmlList, params);
			}
			xNodeList = coldfusion.runtime.Cast._Xml(xmlList);
		}
		else if(xmlList instanceof XmlNodeList){
			xNodeList = (XmlNodeList)xmlList;
		}
		else if(xmlList instanceof Node){
			xNodeList = coldfusion.runtime.Cast._Xml(xmlList);
		}

		xpathReturnObj = doSearch(xNodeList, xPath, params);

		// A null result becomes an empty string and an empty sequence becomes an empty array.
		if ( xpathReturnObj == null){
			return "";
		}
		else if ( xpathReturnObj instanceof XdmEmptySequence ){
			result = new Array();
		}
		else if( xpathReturnObj.size() > 1 )
		{
			XdmSequenceIterator itr = xpathReturnObj.iterator();
			Array nodeArray = new Array();
			Node nodeValue = null;
			XmlNodeList nodeList = null;
			while( itr.hasNext() )
			{
				XdmItem item = itr.next();
				if ( item instanceof XdmNode ){
					nodeValue = getNode( (XdmNode)item );
					if ( nodeValue != null ){
						nodeList = new XmlNodeList( getNode( (XdmNode)item ), xNodeList.isCaseSensitive );
						ArrayUtil.ArrayAppend( nodeArray, nodeList );
					}
				}
			}
			result = nodeArray;
		}
		else{
			XdmItem item = xpathReturnObj.itemAt( 0 );

			// A single atomic value maps to a Boolean, a Double parsed from its string form, or a
			// String. Example: count(//a) with three matches gives 3.0. Other atomic types, such
			// as dates, leave the result null.
			if ( item.isAtomicValue() ){
				if( item.getUnderlyingValue() instanceof BooleanValue ){
					result = ((BooleanValue)item.getUnderlyingValue()).getBooleanValue();
				}
				else if( item.getUnderlyingValue() instanceof NumericValue ){
					result = new Double(((NumericValue)item.getUnderlyingValue()).getStringValue());
				}
				else if( item.getUnderlyingValue() instanceof StringValue ){
					result = item.getUnderlyingValue().getStringValue();
				}
			}
			else if ( item instanceof XdmNode ){
				Array nodeArray = new Array();
				XmlNodeList nList = new XmlNodeList( getNode( (XdmNode)item ), xNodeList.isCaseSensitive );
				ArrayUtil.ArrayAppend( nodeArray, nList );
				result = nodeArray;
			}
			else{
				throw new XmlSearchException( xPath );
			}
		}
		return result;
	}

	/** This functions performs a XPath search on the XML Doc instance
	 *  and return the result
	*/
	private static XdmValue doSearch(final XmlNodeList xmlList,
			final String xPath, final java.util.Map params) throws XmlSearchException {
		try
		{
			// The search needs exactly one context node. Lists of any other size fail with
			// XmlSearchException.
			if(xmlList.size() != 1)
			{
				throw new XmlSearchException(xPath);
			}

			XPathCompiler xpath = getProcessor().newXPathCompiler();

			if(params != null)
			{
				// Variables are declared before compiling so that $name references in the
				// expression compile.
				ParamUtil.declareVariables(xpath, params);
			}

			StaticContext staticContext = xpath.getUnderlyingStaticContext();

			final Node rootNode = (Node)xmlList.getNode(0);

			// Namespace prefixes in the expression resolve through the root node's in-scope
			// declarations. Example: a prefix s declared on the root element lets "//s:Body"
			// match. iteratePrefixes reports only the root's own prefix, or "" when it has none.
			if(staticContext instanceof XPathStaticContext)
			{
				((XPathStaticContext)staticContext).setNamespaceResolver(new NamespaceResolver()
				{
					public Iterator<String> iteratePrefixes()
					{
						ArrayList<String> prefixes = new ArrayList<String>();
						String prefix = null;

						prefixes.add((prefix=rootNode.getPrefix())==null?"":prefix);

						return prefixes.iterator();
					}

					public String getURIForPrefix(String prefix, boolean useDefaults)
					{
						try{
							// A null root or a NullPointerException during lookup both mean the
							// prefix is unbound.
							if (rootNode == null){
								return null;
							}
								return rootNode.lookupNamespaceURI(prefix);
						}catch(NullPointerException e)
						{
							return null;
						}

					}
				});
			}

			// Compiling happens after the resolver is installed, because prefixes are resolved at
			// compile time.
			XPathExecutable executableXpath = xpath.compile(xPath);
			DOMSource domSource = new DOMSource(rootNode);

			net.sf.saxon.s9api.DocumentBuilder dBuilder = getProcessor().newDocumentBuilder();
			// Wrapping keeps the original DOM underneath, which is what lets getNode hand back the
			// caller's own nodes.
			XdmNode wrappedNode = dBuilder.wrap(domSource);

			XPathSelector selector = executableXpath.load() ;

			if(params != null)
			{
				ParamUtil.setXpathParams(selector, params);
			}
			selector.setContextItem(wrappedNode);
			// Evaluation locks the owning Document, so concurrent searches over the same DOM run
			// one at a time.
			synchronized(getDocument(rootNode))
			{
				return selector.evaluate();
			}
		}catch(Exception e)
		{
			throw new XmlSearchException(e.getMessage());
		}
	}

	/**
	 * A Document node has no owner document, so it is its own lock.
	 */
	private static Node getDocument(Node node)
	{
		Node doc = node.getOwnerDocument();
		if(doc != null)
			return doc;
		else return node;
	}


	/**
	 * Returns the DOM node behind a wrapped Saxon node. Nodes that Saxon built itself give null.
	 */
	private static Node getNode(XdmNode xdmNode)
	{
		if ( xdmNode.getExternalNode() instanceof Node ){
			return (Node)xdmNode.getExternalNode();
		}
		else{
			return null;
		}
	}

	/**
	 * Resolves stylesheet references in order: first a non-blank base opened as a reference
	 * itself, not href resolved against it; then basePath joined with href; then href alone.
	 * Failing all three, href is returned as literal stylesheet text.
	 */
	static public class XMLURIResolver implements URIResolver
	{
		private String basePath;
		public XMLURIResolver( String basePath )
		{
			this.basePath = basePath;
		}

		public Source resolve(String href, String base) throws TransformerException
		{
			InputStream stream = null;
			if(base != null && ! base.trim().equals(""))
			{
				stream= XmlProcessor.getXMLInputStream(base);
			}
			else if ( basePath != null  )
			{
				stream = XmlProcessor.getXMLInputStream( basePath + File.separator + href );
			}
			if ( stream == null )
			{
				stream = XmlProcessor.getXMLInputStream(href);
				if ( stream == null )
					return new StreamSource( new java.io.StringReader( href ) );
			}
			return new StreamSource(  stream );
		}
	}

	/**
	 * This class is overridden to identify the point where
	 * XmlSearch function throws an Exception
	 */

	static public class XmlSearchException extends coldfusion.runtime.ExpressionException
	{
		/**
		 * Holds the expression, or for errors caught in doSearch, the underlying exception
		 * message.
		 */
		public String xpath;

		public XmlSearchException(String xpath)
		{
			this.xpath = xpath;
		}
	}
	
	/**
	 * Thrown when a stylesheet or source reference contains '/' or '\' and
	 * coldfusion.xml.allowPathCharacters is not true.
	 */
	public static class XmlFilePathException extends coldfusion.runtime.ExpressionException {
	}

	private static String deepestMessage(Throwable t) {
		String message = t.getLocalizedMessage();
		Throwable cur = t;
		while (cur != null && cur.getCause() != cur) {
			String m = cur.getLocalizedMessage();
			if (m != null && !m.isEmpty()) {
				message = m;
			}
			cur = cur.getCause();
		}
		return message;
	}
	
	/**
	 * Phase-aware URIResolver: delegates to an include resolver during compile-time
	 * (for xsl:include/xsl:import), and to a doc-deny resolver during runtime (for fn:doc()),
	 * once {@link #enterRuntime()} has been called.
	 */
	static final class PhaseAwareDocDenyResolver implements URIResolver
	{
		private final URIResolver includeResolver;
		private final URIResolver docDeny; // may be null
		/**
		 * Volatile because the transformer may call resolve on a different thread from the one
		 * that called enterRuntime.
		 */
		private volatile boolean runtime = false;

		PhaseAwareDocDenyResolver(URIResolver includeResolver, URIResolver docDeny)
		{
			this.includeResolver = includeResolver;
			this.docDeny = docDeny;
		}

		void enterRuntime()
		{
			runtime = true;
		}

		public Source resolve(String href, String base) throws TransformerException
		{
			// In the run-time phase with no deny resolver, fn:doc still goes through the include
			// resolver.
			if (runtime && docDeny != null)
			{
				return docDeny.resolve(href, base);
			}
			return includeResolver.resolve(href, base);
		}
	}
}
