/*
 * Announces this server on a multicast group so a central configuration server can find it.
 * startMulticastService resolves the group address, binds a socket to the shared port, joins the
 * group and schedules a single-thread task that sends a presence datagram 5 seconds later and then
 * every 10 seconds. The port in that datagram comes from getPort (the configured host port, else
 * the first Connector port in runtime/conf/server.xml, else 0), replaced by the current request's
 * server port when a request is in progress. The group, socket, started flag and executor are
 * static and shared by all callers; stopMulticastService stops the schedule, then leaves the group
 * and closes the socket.
 */
package coldfusion.centralconfig.client.discovery;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CFToCCSMulticastSender {
	private static InetAddress multicastGroup;
	private static MulticastSocket mcSocket;
	public static String multiCastGroupIp="229.0.0.4";
	public static int multiCastPort = 46865;
	public static String CF_CCS_UPMESSAGE="CF_CCS_UP";
	/**
	 * Set only once the socket has joined the group; it makes repeat starts return early and is
	 * start's return value.
	 */
	private static boolean multicastStarted=false;
	private static ScheduledExecutorService ses;
	
	public static boolean startMulticastService(){

		// Repeat calls skip everything below, so they open no second socket and schedule no second
		// sender task.
		if(multicastStarted){
			return true;
		}
				
		try {
			multicastGroup = InetAddress.getByName(multiCastGroupIp);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		}
		try {
			mcSocket = new MulticastSocket(multiCastPort);
			mcSocket.joinGroup(multicastGroup);
			multicastStarted=true;
			
			
			// Stays 0 when getPort throws (for example on a non-numeric port attribute) and no
			// request is in progress.
			int port=0;
			try{
				port=getPort();
			}catch(Throwable t){
				t.printStackTrace();
				
			}
			// A live request's port wins over the configured one, e.g. config 8500 but request
			// served on 8501 broadcasts 8501.
			if(FusionContext.getCurrent()!=null && FusionContext.getCurrent().getRequest()!=null){
				port=FusionContext.getCurrent().getRequest().getServerPort();
			}
			// The port is fixed here for the life of the schedule; later port changes never reach
			// the task.
			final int finalPort=port;
			ses = Executors.newScheduledThreadPool(1);

			final Runnable task = () -> broadcastNodeUpMessage(finalPort);
			
			ses.scheduleAtFixedRate(task, 5, 10, TimeUnit.SECONDS);			
		} catch (IOException e) {
			// Reached when socket creation or the join fails, before the flag is set, so start
			// returns false.
			if (mcSocket != null) {
				mcSocket.close();
			}
			CFLogs.SERVER_LOG.error(e);
		}
		return multicastStarted;
	}
	
	public void stopMulticastService(){
		try {
			// The schedule is stopped before the socket closes, so later runs do not send on a
			// closed socket.
			ses.shutdownNow();
			mcSocket.leaveGroup(multicastGroup);
			multicastGroup=null;
			mcSocket.close();	
			multicastStarted=false;
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}
	
	
	/**
	 * The datagram is "CF_CCS_UP" directly followed by "host:port:", e.g. host node1 and port 8500
	 * give "CF_CCS_UPnode1:8500:".
	 */
	public static void broadcastNodeUpMessage(int port) {
	

		// CF_CCS_UP hostname : cf-server-port : (empty) - the secret key is not sent, the central
		// server is given it when the node is added
		String data = "";

		try {
			// If the host lookup fails, data stays empty and the payload becomes
			// "CF_CCS_UP:8500:".
			data = InetAddress.getLocalHost().getHostName().trim();
		} catch (UnknownHostException e1) {
			CFLogs.SERVER_LOG.error(e1);
		}

		data = data + ":" + port + ":";

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			bout.write(CF_CCS_UPMESSAGE.getBytes());
		} catch (IOException e1) {
			CFLogs.SERVER_LOG.error(e1);
		}
		
		DatagramPacket dp = null;
		
		try {
			bout.write(data.getBytes());
			bout.flush();
			dp = new DatagramPacket(bout.toByteArray(), bout.size(), multicastGroup, multiCastPort);
			bout.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Catching every Exception keeps the periodic task alive, since a scheduled task that
			// throws is not run again.
			mcSocket.send(dp);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}finally {
			dp=null;
		}
	}
	
	/**
	 * Lookup order: the non-empty configured host port, then the first Connector element with a
	 * non-empty port attribute, then 0 when server.xml is absent or has none.
	 */
	private static int getPort() throws ParserConfigurationException, SAXException, IOException{
		String port=CentralConfigClientUtil.getHostport();
		
		if(port!=null && port.length()>0)
			return Integer.parseInt(port);
		
		// Built from the coldfusion.home system property; a missing file gives 0 rather than an
		// error.
		String serverXml = System.getProperty("coldfusion.home") + "/runtime/conf/server.xml";
		
		File fXmlFile = new File(serverXml);
		if(!fXmlFile.exists()){
			return 0;
		}
		
		DocumentBuilderFactory dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);
				
		doc.getDocumentElement().normalize();

						
		NodeList connectorLists = doc.getElementsByTagName("Connector");
		for (int item = 0; item < connectorLists.getLength(); item++) {
			Element eElement = (Element) connectorLists.item(item);
			
			port = eElement.getAttribute("port");
			if(port!=null && !port.equals("")){
				// A non-numeric attribute throws NumberFormatException, which start catches,
				// leaving port 0.
				return Integer.parseInt(port);
			}
		
		}		
		return 0;
	}

	public MulticastSocket getMcSocket() {
		return mcSocket;
	}

}
