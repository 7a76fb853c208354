/*
 * Test helper that runs GreenMail locally and builds multipart messages addressed to its user.
 * Tests create one server, send through the port from smtp(), and must stop mail themselves.
 */
package coldfusion.mail.mod;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** GreenMail (SMTP, POP3, IMAP) on 127.0.0.1 at free ports, with the user bob/secret. */
final class MailTestServer {
   /**
    * dynamicPort moves the standard SMTP, POP3 and IMAP test setups onto free ports, so parallel
    * runs do not collide.
    */
   final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));

   MailTestServer() {
      mail.start();
      // The mailbox is bob@localhost, with login "bob" and password "secret".
      mail.setUser("bob@localhost", "bob", "secret");
   }

   int smtp() {
      return mail.getSmtp().getPort();
   }

   /** A message to bob, with the given files attached under the given names. */
   static MimeMessage message(HostImpl host, String subject, String... namesAndFiles) throws Exception {
      // The session comes from the host, so the message carries that host's mail properties.
      MimeMessage msg = new MimeMessage(host.getSession());
      msg.setFrom(new InternetAddress("alice@localhost"));
      msg.setRecipients(Message.RecipientType.TO, "bob@localhost");
      msg.setSubject(subject);
      MimeMultipart parts = new MimeMultipart();
      MimeBodyPart text = new MimeBodyPart();
      text.setText("Body of " + subject);
      parts.addBodyPart(text);
      // The varargs come in pairs: the even index is the attachment name and the odd index is the
      // file path. For example, ("a.txt", "/tmp/x") attaches /tmp/x under the name a.txt.
      for (int i = 0; i < namesAndFiles.length; i += 2) {
         MimeBodyPart file = new MimeBodyPart();
         file.attachFile(new File(namesAndFiles[i + 1]));
         file.setFileName(namesAndFiles[i]);
         parts.addBodyPart(file);
      }
      msg.setContent(parts);
      return msg;
   }
}
