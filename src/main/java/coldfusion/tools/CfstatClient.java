package coldfusion.tools;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CfstatClient implements CfstatConstants {

    private Socket				socket;
    private InputStream			socketIn;
    private OutputStream		socketOut;
    private ObjectOutputStream 	out;
    private ObjectInputStream 	in;
    private Hashtable			metricData;

    /**
     * A port of 0 makes init() read the port from neo-metric.xml.
     */
    public CfstatClient(int port) {
        init(IPAddressUtils.getLocalHostIP(), port);
    }

    /**
     * Used to initialize state (ie. create the socket) for the CfstatEngine.
     * <p>
     * @param host the host machine for the ColdFusion Application server.
     * @param port the port the ColdFusion Application server listens on.
     */
    private void init(String host, int port) {
        // The connection is checked by ping() before the constructor returns, so a created client
        // has a live, answering server.
        try {
        	// read cfstatport from CFUSION_HOME/lib/neo-metric.xml
	        if(port == 0) {
        		socket = new Socket(host, readPortFromXmlFile());
	        }
	        else {
	        	socket = new Socket(host, port);
	        }
            socketIn  = socket.getInputStream();
            socketOut = socket.getOutputStream();
        } catch(ConnectException ex) {
            throw new CFServerNotFoundException();
        } catch(Exception ex) {
            throw new CfstatException(ex);
        }
        ping();
    }

    private int readPortFromXmlFile() throws ParserConfigurationException {
		// The path is built from the CFUSION_HOME system property; if it is unset, the path starts
		// with "null" and parsing fails into CfstatException.
		String neoMetricXmlPath = System.getProperty("CFUSION_HOME") + File.separator + "lib" + File.separator + "neo-metric.xml";
		try {
			DocumentBuilderFactory factory;
			factory = XmlUtils.createSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(neoMetricXmlPath);
			Element firstElement;
			NodeList varNodeList = doc.getElementsByTagName("var"), stringNodeList;
			Node firstNode;
			String attributeName;

			for( int s=0; s < varNodeList.getLength() ; s++){
				firstNode = varNodeList.item(s);
			    firstElement = (Element)firstNode;
			    attributeName = firstElement.getAttribute("name"); 
			    // The first var whose name matches cfstatport, ignoring case, wins; its first
			    // nested string element holds the port as text.
			    if(attributeName.equalsIgnoreCase("cfstatport")) {
			    	stringNodeList = firstElement.getElementsByTagName("string");
			    	firstElement = ((Element)stringNodeList.item(0));
			    	return Integer.parseInt(firstElement.getTextContent());
			    }
			}
			// default port when the file has no cfstatport entry
			return 7989;
		}
        catch (SAXException | IOException | NumberFormatException ex) {
            throw new CfstatException(ex);
        } 
	}

    /**
	 * Used to ping the socket in order to verify it is alive.
	 * <p>
	 */
    private void ping() {
        try {
            // Both object streams are created once here and reused by getMetricData(), so ping()
            // must run before any data request.
            out = new ObjectOutputStream(socketOut);
            out.writeInt(PING_REQUEST);
            // The output stream is flushed before the ObjectInputStream is built, because that
            // constructor blocks until the peer's stream header arrives; reversing the order can
            // leave both sides waiting.
            out.flush();
            in = new ObjectInputStream(socketIn);
            int status = in.readInt();
            // A status of -1 means the server sends an error text next, read with readUTF.
            if(status == -1) throw new CfstatException(new Exception(in.readUTF()));
            // A successful ping is answered with a second int, which must be consumed so the next
            // reply starts in step.
            in.readInt(); // keep stream clean
        } catch(Exception ioe) {
            // The caller gets no client to destroy, so the connection is closed here.
            destroy();
            if(ioe.getMessage() != null)
                throw new CfstatException(ioe);
            else
                throw new CfstatException(RB.getString(this,"CfstatClient.NoCfstatServer"), ioe);
        }
    }

    /**
     * The getMetricData call is used to obtain metric data from the
     * ColdFusion Application Server.  This call is blocking and
     * will force the client to wait until the data becomes available.
     * <p>
     * @return A Hashtable object containing state data from the server.
     */
    public Hashtable getMetricData() {
        try {
            // Request code 2 is answered by a status int, then either an error text (status -1) or
            // a serialized Hashtable.
            out.writeInt(METRIC_DATA_REQUEST);
            out.flush();
            int status = in.readInt();
            if(status == -1) throw new CfstatException(in.readUTF());
            metricData = (Hashtable)in.readObject();
        } catch(Exception ex) {
            if(ex instanceof CfstatException)
                throw (CfstatException)ex;
            else
                throw new CfstatException(ex);
        }
        return metricData;
    }

    /**
     * Used to disconnect from the ColdFusion Application Server and clean
     * up valuable system resources.
     * <p>
     */
    public void destroy() {
        // The object streams are closed before the raw socket streams and the socket; any close
        // failure is ignored so shutdown never throws.
        try {
            if(out != null) out.close();
            if(in != null) in.close();
            if(socketIn != null) socketIn.close();
            if(socketOut != null) socketOut.close();
            if(socket != null) socket.close();
        } catch(Exception e) { }
    }

    public class CfstatException extends ApplicationException {
        public String errorDetail = null;
        public CfstatException(Throwable rootCause) {
            // The detail is taken from the cause's message, which getMessage() returns instead of
            // the inherited message.
            super(rootCause);errorDetail = rootCause.getMessage();
        }
        public CfstatException(String message, Throwable rootCause) {
            super(rootCause);errorDetail = message;
        }
        public CfstatException(String message) {
            errorDetail = message;
        }
        public String getMessage() {
            return(errorDetail);
        }
    }

    public class CFServerNotFoundException extends ApplicationException {}

}
