/*
 * Builds a multipart message (a text part plus one part for each file) and sends it through every
 * host parsed from the server list. Then it reads a POP3 or IMAP mailbox into a QueryTable, saving
 * the attachments in a new temporary folder, and prints each row and each saved file.
 */
package examples;

import coldfusion.mail.mod.ConnectionPool;
import coldfusion.mail.mod.HostImpl;
import coldfusion.mail.mod.MailSender;
import coldfusion.mail.mod.MailboxReader;
import coldfusion.sql.QueryTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a message through a server list (as cfmail does), then reads the mailbox back into a
 * query (as cfpop or cfimap does), saving the attachments in a new temporary folder.
 * <p>
 * Usage: MailExample "user:pass@host:port, host2" pop3|imap user:pass@host:port from to subject body [file...]
 */
public class MailExample {
   public static void main(String[] args) throws Exception {
      // The first argument may list several hosts, separated by commas; the message's session
      // comes from the first parsed host only.
      HostImpl[] smtp = HostImpl.parseServer(args[0], 25, null, null, 10, null, null);
      MimeMessage msg = new MimeMessage(smtp[0].getSession());
      msg.setFrom(new InternetAddress(args[3]));
      msg.setRecipients(Message.RecipientType.TO, args[4]);
      msg.setSubject(args[5]);
      MimeMultipart parts = new MimeMultipart();
      MimeBodyPart text = new MimeBodyPart();
      text.setText(args[6]);
      parts.addBodyPart(text);
      // Every argument from the eighth on is one attachment, added after the text part in argument
      // order.
      for (int i = 7; i < args.length; i++) {
         MimeBodyPart file = new MimeBodyPart();
         file.attachFile(new File(args[i]));
         parts.addBodyPart(file);
      }
      msg.setContent(parts);
      MailSender.send(msg, smtp, new ConnectionPool());
      System.out.println("Sent through " + String.join(", ", java.util.Arrays.stream(smtp).map(HostImpl::toString).toArray(String[]::new)));

      // Only the first host parsed from the mailbox argument is read, using the protocol named by
      // the second argument.
      HostImpl store = HostImpl.parseServer(args[2])[0];
      store.setProtocol(args[1]);
      // Each run gets a fresh temporary folder, and it is left in place afterwards.
      Path dir = Files.createTempDirectory("mail-attachments");
      String[] fields = {"messagenumber", "from", "to", "subject", "sentdate", "rxddate", "body", "attachments", "attachmentfiles"};
      QueryTable q = MailboxReader.read(store, fields, dir.toString(), true, "*");
      for (int r = 0; r < q.getRowCount(); r++) {
         System.out.println("Row " + (r + 1) + ":");
         for (int c = 1; c <= q.getColumnCount(); c++)
            System.out.println("  " + q.getColumnName(c) + " = " + String.valueOf(q.getRow(r)[c - 1]).replace("\t", " | ").trim());
      }
      // try-with-resources closes the directory stream after listing.
      try (var saved = Files.list(dir)) {
         saved.forEach(f -> System.out.println("Saved " + f));
      }
   }
}
