/*
 * Keeps a Jetty XML configuration file parsed in memory as a DOM, and lets callers read and change
 * the connector port and read the protocol. getInstance builds one shared instance, and its
 * constructor parses the file at once; later calls return that instance whatever file they pass.
 * The port lookup, the port change and the protocol lookup all search the DOM for New elements
 * whose class attribute ends with "connector". updatePort and saveConfigurations write the whole
 * DOM back over the same file, and every parse, lookup and write failure surfaces as the inner
 * JettyXMLException.
 */
package coldfusion.monitor.jetty.xml;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JettyXmlHandler {

	/**
	 * Set by the first getInstance call that parses successfully; if the constructor throws, it
	 * stays null and the next call tries again with that call's file.
	 */
	private static JettyXmlHandler instance; // Singleton
	private Document doc;
	private File jettyFile;
	
	private JettyXmlHandler(File file){
		this.jettyFile = file;
		loadXMLinDOM();
	}

	public static JettyXmlHandler getInstance(File file){
		if (instance == null) {
			instance = new JettyXmlHandler(file);
		}
		return instance;
	}

	public void saveConfigurations(){
		serializeXml();
	}

	public void updatePort(final String port) {
		// The DOM is changed before anything is written, so a missing port node throws here and
		// the file on disk is left untouched.
		setNewPortValue(port);
		serializeXml();
	}

	private void loadXMLinDOM() throws JettyXMLException{
		try {
			DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The check runs after the factory and builder are created, so a missing file is
			// reported as a wrapped FileNotFoundException rather than as a parse error.
			if(jettyFile == null || !jettyFile.exists())
				throw new JettyXMLException(new FileNotFoundException());
			doc = builder.parse(jettyFile);
		}
		catch (ParserConfigurationException e) {
			throw new JettyXMLException(e);
		} catch (SAXException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
			throw new JettyXMLException(e);
		}
	}
	
	/**
	 * Finds the first child of the "Set" element whose attribute "name" has value "port",
	 * inside the first "New" element whose class ends with "connector".
	 */
	private Node getPortValueNode(){

        // The "*" query yields every element in document order. If the first matching New holds no
        // port Set, the scan goes on to later New elements. Set is searched among all descendants,
        // so a port Set nested deeper inside the connector also matches. For <Set
        // name="port">8080</Set> the result is the text node holding 8080.
        NodeList list = doc.getElementsByTagName("*");
        for(int i = 0; i < list.getLength(); i++) {
            Element element = (Element)list.item(i);
            if(element != null && element.getNodeName().equalsIgnoreCase("New"))
            {
                // check class attribute
                String classValue = element.getAttribute("class");
                if(classValue != null && classValue.toLowerCase().endsWith("connector"))
                {
                    NodeList childNodes = element.getElementsByTagName("Set");
                    if (childNodes != null)
                    {
                        int len = childNodes.getLength();
                        for (int j = 0; j < len; j++)
                        {
                            Element childElement = (Element)childNodes.item(j);
                            if (childElement != null && childElement.getAttribute("name").equalsIgnoreCase("port"))
                            {
                                // The first child is normally the text node; an empty Set has none
                                // and yields null, which callers turn into a JettyXMLException.
                                return childElement.getFirstChild();
                            }
                        }
                        
                    }
                }

            }
        }
        //Did not find connector , May be Jetty Config file is corrupt
        return null;
	}
	
	private String getConnectorClassString()
	{
        NodeList list = doc.getElementsByTagName("*");
        for(int i = 0; i < list.getLength(); i++) {
            Element element = (Element)list.item(i);
            if(element != null && element.getNodeName().equalsIgnoreCase("New"))
            {
                // check class attribute
                String classValue = element.getAttribute("class");
                if(classValue != null && classValue.toLowerCase().endsWith("connector"))
                {
                    // Lowercased so getProtocol can test for "ssl" regardless of case.
                    return classValue.toLowerCase();
                }

            }
        }
        //Did not find connector , May be Jetty Config file is corrupt
        return null;
	    
	}
	
	
	public String getPortValue(){
		Node portValueNode = getPortValueNode();
		if(portValueNode != null)
			return portValueNode.getTextContent();
		else
			throw new JettyXMLException(new NullPointerException());
	}
	
	public String getProtocol()
	{
	    String protocol = "http";
	    String connectorClass = getConnectorClassString();
	    // A class such as "SslSocketConnector" lowercases to contain "ssl" and gives https; no
	    // connector, or a class without "ssl", leaves http.
	    if ((connectorClass != null) && (connectorClass.contains("ssl")))
	    {
            protocol = "https";
	    }
	    return protocol;
	}

	private void setNewPortValue(final String newPortValue){
		Node portValueNode = getPortValueNode();
		// Only the in-memory DOM changes here; the file is rewritten by the serializeXml call that
		// follows in updatePort.
		if(portValueNode != null)
			portValueNode.setTextContent(newPortValue);
		else
			throw new JettyXMLException(new NullPointerException());
	}

	private void serializeXml() {
		// Under a security manager the write runs inside doPrivileged, so file permission checks
		// stop at this code's protection domain instead of also covering the callers on the stack.
		if(System.getSecurityManager() == null){
			_serializeXml();
		}
		else{
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_serializeXml();
					return null;
				};
			});
		}
	}
	
	private void _serializeXml() throws JettyXMLException{
		try{
			TransformerFactory tranFactory = XmlUtils.getSecureTransformerFactory();
			Transformer aTransformer = tranFactory.newTransformer();
			Source src = new DOMSource(doc);
			// A file deleted since loading is not recreated; the write fails with a wrapped
			// FileNotFoundException before the transformer runs.
			if(jettyFile == null || !jettyFile.exists())
				throw new JettyXMLException(new FileNotFoundException());
			// The output keeps the input's DOCTYPE system id, when it has a DOCTYPE.
			if(doc.getDoctype() != null)
				aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
			// The file is truncated as soon as this stream opens, so a failure in transform leaves
			// it partly written; the stream is closed either way.
			try (FileOutputStream out = new FileOutputStream(jettyFile)) {
				Result dest = new StreamResult(out);
				aTransformer.transform(src, dest);
			}
		}
		catch (TransformerConfigurationException e) {
			throw new JettyXMLException(e);
		} catch (FileNotFoundException e) {
			throw new JettyXMLException(e);
		} catch (TransformerException e) {
			throw new JettyXMLException(e);
		} catch (IOException e) {
			throw new JettyXMLException(e);
		}
	}

	/**
	 * A non-static inner class, so each instance belongs to an enclosing handler; it wraps the
	 * checked exceptions raised while loading or saving.
	 */
	public class JettyXMLException extends ApplicationException{
		private static final long serialVersionUID = 1L;
		public JettyXMLException(){}
		public JettyXMLException(Throwable e){
			super(e);
		}
	}
}
