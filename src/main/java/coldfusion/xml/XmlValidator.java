/*
 * Collects SAX warnings, errors and fatal errors as formatted strings while XML is parsed, and
 * hands them back as a map with a pass/fail status. Each static entry point creates a fresh
 * validator and wires it in as the content, error and entity handler of a per-thread SAX parser or
 * a DOM builder, then parses. doValidation turns schema validation on and may run a second pass
 * with namespaces enabled. isWellFormed turns validation off and reports only whether parsing
 * threw. parse builds a DOM and throws with the collected messages when the status has gone false.
 */
package coldfusion.xml;

import coldfusion.util.FastHashtable;
import coldfusion.util.XmlUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.DocBuilderHelper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlValidator extends XmlEntityResolver {
	/**
	 * These lists stay null until the first message of their kind arrives, so getValidationResult,
	 * resetErrors and getPrimaryErrorMessage each check for null before use.
	 */
	private List<String> warnings = null;
	private List<String> errors = null;
	private List<String> fatalErrors = null;

	/**
	 * Only error and fatalError set this to false, and only resetErrors sets it back to true;
	 * warnings never change it.
	 */
	private boolean ParseStatus = true; // false indicates there was an error

	private static final String[] EMPTY_ARRAY = new String[0];
	/**
	 * Each thread keeps its own factory and parser here, so a cached parser is only ever reused by
	 * the thread that created it.
	 */
	private static final ThreadLocal<SAXParserFactory> saxTL = new ThreadLocal<SAXParserFactory>();
	private static final ThreadLocal<SAXParser> saxParserTL = new ThreadLocal<SAXParser>();

	public XmlValidator(String XmlSchema) {
		super(XmlSchema);
	}

	public XmlValidator() {
		// default Constructor
	}

	// ERROR handling
	@Override
	public void warning (SAXParseException ex) {
	    if (warnings == null) {
	    	warnings = new ArrayList<String>();
	    }
	    warnings.add("[Warning] " + getLocationString(ex) + ": " + ex.getMessage() + " ");
	}


	@Override
	public void error(SAXParseException ex) {
		ParseStatus = false;
	    if (errors == null) {
	      errors = new ArrayList<String>();
	    }
	    errors.add("[Error] " + getLocationString(ex) + ": " + ex.getMessage() + " ");
	}

	@Override
	public void fatalError(SAXParseException ex)
	throws SAXException {
		// The message is recorded rather than thrown here; any SAXException the parser raises
		// afterwards is caught by the callers.
		ParseStatus = false;
	    if (fatalErrors == null) {
		  fatalErrors = new ArrayList<String>();
	    }
	    fatalErrors.add("[Fatal Error] "+ getLocationString(ex)+ ": "+ ex.getMessage()+ " ");
	}

	private String getLocationString(SAXParseException ex) {
	    StringBuilder str = new StringBuilder();
	    String systemId = ex.getSystemId();
	    if (systemId != null) {
	      int index = systemId.lastIndexOf('/');
	      if (index != -1) {
	        systemId = systemId.substring(index + 1);
	      }

	      str.append(systemId);
	    }

	    str.append(':');
	    str.append(ex.getLineNumber());
	    str.append(':');
	    str.append(ex.getColumnNumber());

	    return str.toString();
	}

	/**
	 * Lists that were never created are reported as an empty array, and the status is stored as a
	 * boxed Boolean, which the three-argument doValidation casts back.
	 */
	public Map getValidationResult() {
		Map result = new FastHashtable();
	    result.put("warnings", (warnings == null)?EMPTY_ARRAY:warnings.toArray());
	    result.put("errors", (errors == null)?EMPTY_ARRAY:errors.toArray());
	    result.put("fatalerrors", (fatalErrors == null)?EMPTY_ARRAY:fatalErrors.toArray());
	    result.put("status",ParseStatus);
	    return result;
	}

	// Clears collected messages and resets the status
    public void resetErrors() {
		// The null checks are needed because each list is created only when its first message
		// arrives.
		if (warnings != null)
	    	warnings.clear();
		if (errors != null)
	      errors.clear();
		if (fatalErrors != null)
	      fatalErrors.clear();
	    ParseStatus = true;
    }

	public boolean getValidationStatus(){
		return ParseStatus;
	}

   public static Map doValidation(String xmlStr){
       // With an empty schema and namespaces on, no external schema location is set, so only the
       // document's own hints apply, and no retry pass runs.
       return doValidation(xmlStr,"",true,null);
   }

   public static Map doValidation(String xmlStr,String xmlSchema){
       return doValidation(xmlStr,xmlSchema,null);
   }

   /**
    * Tries a no-namespace schema pass first and reruns with namespaces on only when that pass
    * reports failure and the schema is blank (the document's own hints) or "namespace location"
    * pairs, so the map returned is always from the last pass run.
    */
   public static Map doValidation(String xmlStr, String xmlSchema,Map xmlParserOptions){
      Map resultMap = doValidation(xmlStr,xmlSchema,false,xmlParserOptions);
      if(resultMap.containsKey("status")){
      	Boolean status = (Boolean)resultMap.get("status");
      	// A schema of "urn:a a.xsd" contains a space after trimming and triggers the retry, while
      	// "a.xsd" does not, so a failed first pass with a single plain location is returned as it
      	// is.
      	if(!status && (xmlSchema.isBlank() || xmlSchema.trim().contains(" ")))
      		resultMap = doValidation(xmlStr,xmlSchema,true,xmlParserOptions);
      } 
      return resultMap;
   }

   static Map doValidation(String xmlStr, String xmlSchema,boolean validateNamespace,Map xmlParserOptions) {
		InputSource input = XmlProcessor.getInputSource(xmlStr);
		// A new validator for each pass keeps the messages from a failed first pass out of the
		// second pass's result.
		XmlValidator validator = new XmlValidator(xmlSchema);
		try {
			XMLReader parser = getSAXParser().getXMLReader();
			parser.setContentHandler(validator);
			parser.setErrorHandler(validator);
			parser.setEntityResolver(validator);
			// Check for the Validation
			parser.setFeature("http://xml.org/sax/features/validation",true);
			if(validateNamespace){
				parser.setFeature("http://xml.org/sax/features/namespaces",true);
			}
			parser.setFeature("http://apache.org/xml/features/validation/schema",true);
			parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking",true);
			// With namespaces off, the whole schema string is passed as the no-namespace location;
			// with them on, it is passed as namespace and location pairs, and only when it is not
			// empty.
			if(!validateNamespace){
				parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",xmlSchema);
			}else if(!xmlSchema.isEmpty()){
				parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",xmlSchema);
			}
			
			// The options are applied after all the features above have been set.
			XmlProcessor.addParserPropertiesFromOptions(parser, validator, xmlParserOptions);
			// Failures reach the caller through the recorded lists and the status, so a
			// SAXException thrown by the parser is dropped and the map is still returned, while
			// I/O and configuration failures become an XmlIOException.
			parser.parse(input);
		} catch (SAXException e) {
			// do nothing
		} catch (IOException | ParserConfigurationException ie) {
			throw new XmlIOException(ie);
		}
		return validator.getValidationResult();
	}

   public static boolean isWellFormed(Object value){
	   if(value == null){
    		return false;
  	   }else if(value instanceof XmlNodeList || value instanceof XmlNodeArray){
    		return true;
  	   }else{
  		  return isWellFormed(value.toString(), null);
  	   }
   }

   public static boolean isWellFormed(Object value, Map xmlParserOptions){
	   if(value == null){
    		return false;
  	   }else if(value instanceof XmlNodeList || value instanceof XmlNodeArray){
    		return true;
  	   }else{
  		  return isWellFormed(value.toString(), xmlParserOptions);
  	   }
   }
   public static boolean isWellFormed(String xmlStr) {
	   return isWellFormed(xmlStr, null);
   }
   
   public static boolean isWellFormed(String xmlStr, Map xmlParserOptions) {
		Reader reader = new StringReader(xmlStr);
		// The result turns false only when parse throws a SAXException; recoverable errors that
		// are merely passed to the error handler leave it true.
		boolean result = true;
		XmlValidator validator = new XmlValidator();
		try {
			XMLReader parser = getSAXParser().getXMLReader();
			parser.setContentHandler(validator);
			parser.setErrorHandler(validator);
			parser.setEntityResolver(validator);
			
			// Disable validations
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://apache.org/xml/features/validation/schema", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			XmlProcessor.addParserPropertiesFromOptions(parser, validator, xmlParserOptions);
			
			parser.parse(new InputSource(reader));
		} catch (SAXException e) {
			result = false;
		} catch (IOException | ParserConfigurationException ie) {
			throw new XmlIOException(ie);
		}
		return result;
	}


   private String getPrimaryErrorMessage()
   {
   		StringBuilder errorMessage = new StringBuilder();
   		// Fatal errors take priority; plain errors are used only when no fatal error was recorded,
   		// and if neither was recorded the result is an empty string.
   		if (fatalErrors != null && fatalErrors.size()> 0)
   		{
   			for (int i = 0;i<fatalErrors.size();i++)
   			{
   				errorMessage.append(fatalErrors.get(i));
   			}
   		}
   		else if(errors != null )
   		{
   			for(int i = 0; i< errors.size();i++)
   			{
   				errorMessage.append(errors.get(i));
			}
   		}
   		return errorMessage.toString();
   }

	/**
	 * Returns a SAX parser that is secure
	 * @return a SAX parser
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
		SAXParser saxParser = saxParserTL.get();
		if (saxParser == null) {
			saxParser = getSAXFactory().newSAXParser();
			saxParserTL.set(saxParser);
		} else {
			// A reused parser is reset so that features and properties set by this thread's
			// previous call do not carry over, and its handler is cleared so the previous
			// validator is no longer referenced.
			saxParser.reset();
			saxParser.getParser().setDocumentHandler(null);
		}
		return saxParser;
	}

	/**
	 * Returns the SAXParserFactory that is secure
	 * @return SAXParserFactory
	 */
	private static SAXParserFactory getSAXFactory() {
		SAXParserFactory saxFactory = saxTL.get();
		if (saxFactory == null) {
			try {
				// The factory is created once per thread, and its checked configuration exceptions
				// are turned into the unchecked XmlFactoryConfigurationException.
				saxFactory = XmlUtils.getSecureSAXFactory();
				saxTL.set(saxFactory);
			} catch(SAXNotRecognizedException | SAXNotSupportedException | ParserConfigurationException e) {
				throw new XmlFactoryConfigurationException("Failed to create secure SAXParserFactory");
			}
		}
		return saxFactory;
	}

   public static final XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema) {
		return parse(xmlStr, caseSensitive, Schema, null);
   }

   public static final XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema, Map xmlParserOptions) {
		InputSource input = XmlProcessor.getInputSource(xmlStr);
		
		XmlValidator validator = new XmlValidator(
				Schema);
		Document doc = null;
		try {
		   DocumentBuilder builder;
		   if(xmlParserOptions == null){
	    	   // With no options, the shared default attributes are used directly, without a copy.
	    	   builder = DocBuilderHelper.getDocumentBuilder(XmlProcessor.domDefaultValidationAttributes, null, true);
		   } else {
				Hashtable<String, Object> attributes = XmlProcessor.domDefaultValidationAttributes;
				boolean allowXXE = XmlProcessor.getAllowXXE(xmlParserOptions);
				boolean allowDoctype = XmlProcessor.getAllowDoctypeDeclaration(xmlParserOptions);
				
				// The validator is updated only when the options disallow XXE, so when they allow
				// it, the validator keeps whatever setting it already had.
				if(!allowXXE){
					validator.setAllowXXE(allowXXE);
				}
				
				org.apache.xerces.util.SecurityManager manager = XmlProcessor.getXMLSecurityManager(xmlParserOptions);
				if (manager != XmlProcessor.xmlSecurityManager) {
					// The shared defaults are cloned before the security manager is replaced, so
					// other callers keep the default manager; this happens only when the options
					// produced a different manager.
					attributes = (Hashtable<String, Object>) XmlProcessor.domDefaultValidationAttributes.clone();
					attributes.put("http://apache.org/xml/properties/security-manager", manager);
				}
				
				Hashtable<String, Object> features = null;
				// When the options disallow a doctype declaration, the builder is given a feature
				// that rejects any doctype.
				if (!allowDoctype) {
					features = new Hashtable<String, Object>();
					features.put("http://apache.org/xml/features/disallow-doctype-decl", true); 
				}
				
				builder = DocBuilderHelper.getDocumentBuilder(attributes, features, true);
		   }
	      
			builder.setErrorHandler(validator);
			builder.setEntityResolver(validator);
			doc = builder.parse(input);
	   } catch (FactoryConfigurationError e) {
		  throw new XmlFactoryConfigurationException("Parser");
	   } catch (SAXException e) {
		   throw new XmlProcessException("Parsing",e.getMessage());
	   } catch (IOException e) { 
		   throw new XmlProcessException("Parsing",e.getMessage());
	   } catch (IllegalArgumentException iae) {
			// IllegalArgumentException is rethrown unchanged instead of being wrapped as an
			// XmlProcessException.
			throw iae;
	   }

	   // The builder can finish parsing even after recoverable errors were sent to the validator,
	   // so this status check turns those errors into an exception that carries the fatal error or
	   // error text.
	   if (validator.getValidationStatus()) {
			return new XmlNodeList(doc, caseSensitive);
	   } else {
		  throw new XmlProcessException("parsing",validator.getPrimaryErrorMessage());
		}
   }

}
