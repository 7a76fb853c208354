/*
 * Checks that an object's text form is a well-formed WDDX packet that matches a built-in DTD. The
 * constructor configures a validating SAX parser. validate trims the text to start at the root
 * element, prepends the DTD, and parses the result with this object as the handler. The error
 * callbacks turn parse problems into exceptions, which validate wraps for the caller.
 */
package coldfusion.tagext.validation;

import coldfusion.util.XmlUtils;
import coldfusion.wddx.WddxParseException;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WddxValidator extends HandlerBase {

	/**
	 * Built once in the constructor and reused by each validate call, so calls on one instance
	 * should not overlap.
	 */
	private SAXParser parser;

	public WddxValidator() {
		try {
			SAXParserFactory factory = XmlUtils.getSecureSAXFactory();
			// The DOCTYPE that validate prepends would be rejected if doctype declarations were
			// disallowed, so they are explicitly allowed here.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			factory.setValidating(true);
			factory.setNamespaceAware(false);
			this.parser = factory.newSAXParser();
		} catch (Exception e) {
			// Any factory or parser setup failure is reported as a validation exception at
			// construction time.
			throw new CFTypeValidationException(e);
		}
	}

	/////
	// method to validate a document

	public void validate(Object wddx) throws CFTypeValidationException {
		try {
			String wddxStr = wddx.toString();
			// The first occurrence of the name is used. For "<?xml version='1.0'?><wddxPacket
			// ...>", everything before 'w' is dropped, including the root's "<", which is then
			// restored.
			int packet = wddxStr.indexOf("wddxPacket");
			if (packet < 0) {
				// This is thrown inside the try block, so the catch below rethrows it wrapped in
				// InvalidWddxPacketException.
				throw new MissingWddxRootElementException(wddx);
			}
			else {
				// prepend the DTD and restore the root element's opening bracket
				wddxStr = dtd + "<" + wddxStr.substring(packet);
			}
			// Passing this as the handler routes DTD violations to error and well-formedness
			// failures to fatalError.
			this.parser.parse(new InputSource(new StringReader(wddxStr)), this);
		} catch (Exception ex) {
			throw new InvalidWddxPacketException(ex);
		}
	}

	/////
	// SAX error handler callbacks

	public void warning(SAXParseException spe) throws SAXException {
	}

	/**
	 * Without this override, validity errors would not stop the parse.
	 */
	public void error(SAXParseException spe) throws SAXException {
		throwSAXException(spe);
	}

	public void fatalError(SAXParseException spe) throws SAXException {
		throwSAXException(spe);
	}

	/**
	 * Copies the position details into a WddxParseException so the rethrown error keeps the line
	 * and column of the fault.
	 */
	private void throwSAXException(SAXParseException spe) throws SAXException {
		WddxParseException parseEx = new WddxParseException(
			spe.getSystemId(),
			spe.getPublicId(),
			spe.getLineNumber(),
			spe.getColumnNumber(),
			spe
		);
		throw new SAXException(parseEx);
	}

	/////
	// private constants

	private final static String dtd =
	"<!DOCTYPE wddxPacket ["
	+	"<!ELEMENT wddxPacket (header, data)>"
	+		"<!ATTLIST wddxPacket version CDATA #REQUIRED>"
	+		"<!ELEMENT header (comment?)>"
	+			"<!ELEMENT comment (#PCDATA)>"
	+		"<!ELEMENT data (null | boolean | number | dateTime | string | array | struct | recordset | binary)>"
	+		"<!ELEMENT null EMPTY>"
	+			"<!ATTLIST null type CDATA #IMPLIED>"
	+		"<!ELEMENT boolean EMPTY>"
	+			"<!ATTLIST boolean value (true | false) #REQUIRED"
	+				" type CDATA #IMPLIED"
	+			">"
	+		"<!ELEMENT string (#PCDATA | char)*>"
	+			"<!ATTLIST string type CDATA #IMPLIED>"
	+		"<!ELEMENT char EMPTY>"
	+			"<!ATTLIST char code CDATA #REQUIRED>"
	+		"<!ELEMENT number (#PCDATA)>"
	+			"<!ATTLIST number type CDATA #IMPLIED>"
	+		"<!ELEMENT dateTime (#PCDATA)>"
	+			"<!ATTLIST dateTime type CDATA #IMPLIED>"
	+		"<!ELEMENT array (null | boolean | number | dateTime | string | array | struct | recordset | binary)*>"
	+			"<!ATTLIST array length CDATA #REQUIRED"
	+				" type CDATA #IMPLIED"
	+			">"
	+		"<!ELEMENT struct (var*)>"
	+			"<!ATTLIST struct type CDATA #IMPLIED>"
	+		"<!ELEMENT var (null | boolean | number | dateTime | string | array | struct | recordset | binary)>"
	+			"<!ATTLIST var name CDATA #REQUIRED>"
	+		"<!ELEMENT recordset (field*)>"
	+			"<!ATTLIST recordset"
	+				" rowCount CDATA #REQUIRED"
	+				" fieldNames CDATA #REQUIRED"
	+				" type CDATA #IMPLIED"
	+			">"
	+		"<!ELEMENT field (null | boolean | number | dateTime | string | binary)*>"
	+			"<!ATTLIST field name CDATA #REQUIRED>"
	+		"<!ELEMENT binary (#PCDATA)>"
	+			"<!ATTLIST binary"
	+				" encoding CDATA #FIXED \"base64\""
	+				" length CDATA #IMPLIED"
	+				" type CDATA #IMPLIED"
	+			">"
	+"]>";


	/////
	// the exceptions used by this validator

	public class InvalidWddxPacketException extends CFTypeValidationException {
		public String getErrorMessage() {
			return this.rootCause.getMessage();
		}
		public InvalidWddxPacketException(Throwable rootCause) {
			super(rootCause);
		}
	}

	public static class MissingWddxRootElementException extends CFTypeValidationException {
		/**
		 * Keeps the rejected input for whoever reports the error.
		 */
		public Object value;
		public MissingWddxRootElementException(Object value) {
			this.value = value;
		}
	}

}
