/*
 * Rewrites or reads the url-pattern of the servlet-mapping whose id is coldfusion_mapping_rest in
 * a web.xml. The file is parsed into a DOM, and a local web-app 2.3 DTD beside it stands in for
 * the declared one. updateWebXml normalizes the pattern, changes the node only when the mapping
 * names CFRestServlet, saves the tree through writeXmlFile, and can then push the change to
 * central config. getRESTURLPattern runs the same lookup, returns the pattern without its slashes,
 * and falls back to "rest".
 */
package coldfusion.rest.utils;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.log.CFLogs;
import coldfusion.util.WebEntityResolver;
import coldfusion.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* This class will update the REST path in the web.xml.
**/
public class RESTPathUpdate {

    /**
     * Always broadcasts, so a local edit is also pushed to central config.
     */
    public static void updateWebXml(String webxmlPath, String restUrlPatten) {
        updateWebXml(webxmlPath, restUrlPatten, true);
    }

    public static void updateWebXml(String webxmlPath, String restUrlPatten, boolean broadcast) {
        String restUrlPattenMod = restUrlPatten;
        if(restUrlPatten.charAt(0) != '/') {
            restUrlPattenMod = "/"+restUrlPatten; // follow web.xml convention .e.g., /rest/* instead of rest/*
        }
        if(restUrlPatten.endsWith("/")&& !restUrlPatten.endsWith("/*")) { // e.g. /rest/ to be normalized as /rest/*
            restUrlPattenMod =restUrlPattenMod + "*";
        }
        if(!restUrlPatten.endsWith("/") && !restUrlPatten.endsWith("/*")) { // e.g. rest or rest/api to be normalized as /rest/* or /rest/api/*
            restUrlPattenMod = restUrlPattenMod + "/*";
        }

        // Maps the DTD's public and system identifiers to web-app_2_3.dtd in the directory holding
        // web.xml, since "/.." after the file name resolves to its parent. If resolving fails, the
        // error is printed and parsing goes on with whatever mappings were set.
        Properties entityMappings = new Properties();
        try {
            entityMappings.setProperty("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
            entityMappings.setProperty("web-app_2_3.dtd", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        File fXmlFile = new File(webxmlPath);
        DocumentBuilderFactory dbFactory;
			try {
				// If no factory can be made, the method returns here, so nothing is written and no
				// broadcast is sent.
				dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return ;
			}
        dbFactory.setValidating(false);

        InputStream fis = null;
        BufferedInputStream bis = null;
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The resolver must be set before parse so the DOCTYPE resolves to the local DTD file;
            // validation is off, but the DTD is still read.
            dBuilder.setEntityResolver(new WebEntityResolver(entityMappings));
            fis = new FileInputStream(fXmlFile);
            bis = new BufferedInputStream(fis);
            Document document = dBuilder.parse(bis);

            String[] servletMappingIds = { "coldfusion_mapping_rest" };
            boolean update = false;
            for (int i = 0; i < servletMappingIds.length; i++) {
                // DOM getElementById matches only attributes declared as type ID, so this lookup
                // relies on the DTD being loaded.
                Element servletMappingExt = document.getElementById(servletMappingIds[i]);
                if (servletMappingExt != null) {
                    Node urlNode = null;
                    NodeList nodeList = servletMappingExt.getChildNodes();
                    // Keeps the last url-pattern child and sets update once a servlet-name equals
                    // CFRestServlet, ignoring case. The id alone is not enough.
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node chNode = nodeList.item(j);
                        String nodeName = chNode.getNodeName();
                        if (nodeName.equals("url-pattern")) {
                            urlNode = chNode;
                        }

                        if (nodeName.equals("servlet-name")) {
                            if (chNode.getTextContent().equalsIgnoreCase("CFRestServlet")) {
                                update = true;
                            }
                        }
                    }
                    // Once update is true, urlNode is assumed to have been found in the same
                    // mapping.
                    if (update) {
                        urlNode.setTextContent(restUrlPattenMod);
                    }
                }
            }
            // The file is rewritten only after a match; otherwise web.xml is left as it was.
            if(update) {
                RESTPathUpdate.writeXmlFile(document, webxmlPath);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
        	// Streams are closed here, even after a failed parse, and close errors are ignored.
        	try {
        	if(bis != null)
        		bis.close();
        	if(fis != null)
        		fis.close();
        	}catch (IOException e) {
			}
        }
        // Also runs after parse errors or when nothing matched. It passes the raw argument, not
        // the normalized pattern.
        if(broadcast) {
            try {
                CentralConfigClientUtil.pushActionToCCS("updaterestpath", restUrlPatten);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /**
     * Unlike updateWebXml, this does not check servlet-name; the first url-pattern under the
     * mapping is returned. Any failure, or a missing mapping or pattern, gives "rest".
     */
    public static String getRESTURLPattern(String webxmlPath){
        Properties entityMappings = new Properties();
        try {
            entityMappings.setProperty("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
            entityMappings.setProperty("web-app_2_3.dtd", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        File fXmlFile = new File(webxmlPath);
        DocumentBuilderFactory dbFactory;
		try {
			dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			// Returns the default when no factory can be made, as at the end of the method.
			return "rest";
		}
        dbFactory.setValidating(false);
        InputStream fis = null;
        BufferedInputStream bis = null;
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            dBuilder.setEntityResolver(new WebEntityResolver(entityMappings));
            fis = new FileInputStream(fXmlFile);
            bis = new BufferedInputStream(fis);
            Document document = dBuilder.parse(bis);

            String[] servletMappingIds = { "coldfusion_mapping_rest" };
            boolean update = false;
            for (int i = 0; i < servletMappingIds.length; i++) {
                Element servletMappingExt = document.getElementById(servletMappingIds[i]);
                if (servletMappingExt != null) {
                    Node urlNode = null;
                    NodeList nodeList = servletMappingExt.getChildNodes();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node chNode = nodeList.item(j);
                        String nodeName = chNode.getNodeName();
                        if (nodeName.equals("url-pattern")) {
                            urlNode = chNode;
                			String path =chNode.getTextContent();
                			// Only the leading "/" and the trailing "/*" go, so "/rest/api/*" reads back as "rest/api".
                			path =path.replaceAll("^/+|/?\\*$", "");
                            return path;
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
        	try {
        	if(bis != null)
        		bis.close();
        	if(fis != null)
        		fis.close();
        	}catch (IOException e) {
			}
        }
        // The fallback matches the shape of stripped patterns, with no slashes, e.g. "rest".
        return "rest";
    }

    /**
     * Overwrites filename with the serialized DOM and does not report failures. Errors from the
     * transformer are swallowed, so a caller cannot tell whether the write succeeded.
     */
    public static void writeXmlFile(Document doc, String filename) {
        try {
            //Create a copy of the webxml and then overwrite the existing one.
            try {
                // The backup goes into the same directory as the target and replaces any earlier
                // web.xml.bak. The name is web.xml.bak whatever filename is.
                Files.copy(new File(filename).toPath(), new File(new File(filename).getAbsoluteFile().getParentFile(), "web.xml.bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                //ignore failure in copying the web.xml as that not modify the functionality
            }

            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);
            // An identity transform; INDENT only adds whitespace between elements.
            Transformer xformer = XmlUtils.getSecureTransformerFactory().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The serializer does not keep the DOCTYPE from the tree, so its identifiers are
            // copied into output properties. Without them, the rewritten web.xml would lose the
            // declaration that the parser and getElementById depend on.
            DocumentType doctype = doc.getDoctype();
            if (doctype != null) {
                // The public id is set only when present; the system id is set whenever a doctype
                // exists.
                if (doctype.getPublicId() != null)
                    xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            // Writes straight over the original file; the backup above is the only earlier copy
            // kept.
            xformer.transform(source, result);
        } catch (TransformerConfigurationException e1) {
        } catch (TransformerException e2) {
        }
    }
}
