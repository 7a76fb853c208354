// Stand-in for the engine's mail delivery (cfmail and the spool's sending loop): sends a message
// through the first server of a list that takes it, with a transport from the pool when one is idle
// there, and hands the transport back to the pool afterwards.
package coldfusion.mail.mod;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public final class MailSender {
   private MailSender() {
   }

   public static void send(MimeMessage msg, HostImpl[] hosts, ConnectionPool pool) throws Exception {
      MessagingException failure = new MessagingException("No mail server in the list");
      for (HostImpl host : hosts) {
         Transport t = pool.checkout(host.toString());
         try {
            if (t == null || !t.isConnected()) {
               t = host.getSession().getTransport(host.getProtocol());
               t.connect(host.getHost(), host.getPort(), host.getUsername(), host.getPassword());
            }
            msg.saveChanges();
            t.sendMessage(msg, msg.getAllRecipients());
            pool.checkin(host.toString(), t);
            return;
         } catch (MessagingException e) {
            failure = e;
         }
      }
      throw failure;
   }
}
