package coldfusion.document;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts office documents through an office process: a local install (the document service's
 * office location) or one listening on a remote host and port.
 */
public class OpenOfficeExport {
   private String host, port, docOpenPassword;

   public void setRemoteConfig(String host, String port) {
      this.host = host;
      this.port = port;
   }

   public void setDocOpenPassword(String password) {
      this.docOpenPassword = password;
   }

   /** A local office: its soffice program is in the office location. */
   public boolean isOOAvailable() {
      String path = ServiceFactory.getDocumentService().getOfficeLocation();
      return path != null && (new File(path, "program/soffice").canExecute() || new File(path, "soffice").canExecute());
   }

   /** A remote office: something listens at the host and port. */
   public boolean isOOAvailable(String host, String port) {
      try (Socket s = new Socket()) {
         s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 2000);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void exportPDF(String src, String dest, ArrayList<HashMap> props) throws Exception {
      throw new OpenOfficeUNOHelper.CouldNotLoadOfficeException(new UnsupportedOperationException(src));
   }

   public void exportHtml(String src, String dest, ArrayList<HashMap> props, ArrayList<Integer> slides) throws Exception {
      throw new OpenOfficeUNOHelper.CouldNotLoadOfficeException(new UnsupportedOperationException(src));
   }

   public void shutdownOpenOffice() {
   }
}
