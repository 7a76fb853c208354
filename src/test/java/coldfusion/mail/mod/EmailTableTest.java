/*
 * Sends four messages through a local test mail server, each with one attachment, then reads the
 * mailbox back over POP3 and over IMAP into a query table. It checks the column values, which
 * attachment files are written and the column types. A second test shows that a message whose own
 * body is an image reports its name as the attachment.
 */
package coldfusion.mail.mod;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.sql.QueryTable;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EmailTableTest {
   @TempDir
   static Path dir;

   /**
    * Column order of the query; the asserts index each row by position in this array, so 8 is
    * attachments and 9 the saved file paths.
    */
   private static final String[] FIELDS = {"messagenumber", "subject", "from", "rxddate", "sentdate", "seen", "uid",
         "body", "attachments", "attachmentfiles"};

   @ParameterizedTest
   @ValueSource(strings = {"pop3", "imap"})
   void aMailboxIsReadIntoAQueryWithItsAttachmentsSaved(String protocol) throws Exception {
      MailTestServer server = new MailTestServer();
      try {
         Path in = Files.writeString(dir.resolve("in.txt"), "attached text");
         // parseServer reads user, password, host and port from the text and returns an array, of
         // which the first entry is used.
         HostImpl smtp = HostImpl.parseServer("bob:secret@127.0.0.1:" + server.smtp())[0];
         ConnectionPool pool = new ConnectionPool();
         HostImpl[] list = {smtp};
         MailSender.send(MailTestServer.message(smtp, "accepted", "notes.txt", in.toString()), list, pool);
         MailSender.send(MailTestServer.message(smtp, "blocked", "run.bat", in.toString()), list, pool);
         // This name points two folders above the save folder.
         MailSender.send(MailTestServer.message(smtp, "escape", "../../evil.txt", in.toString()), list, pool);
         MailSender.send(MailTestServer.message(smtp, "not accepted", "notes.mytxt", in.toString()), list, pool);

         int port = protocol.equals("pop3") ? server.mail.getPop3().getPort() : server.mail.getImap().getPort();
         HostImpl store = HostImpl.parseServer("bob:secret@127.0.0.1:" + port)[0];
         store.setProtocol(protocol);
         Path saveTo = Files.createDirectories(dir.resolve(protocol).resolve("files"));
         // The save folder and the extension list decide which attachments are written to disk.
         QueryTable q = MailboxReader.read(store, FIELDS, saveTo.toString(), true, ".txt,.bat");

         assertEquals(4, q.getRowCount());
         Object[] accepted = q.getRow(0);
         // Message numbers start at 1, and rows keep the order the messages were sent in.
         assertEquals(1, accepted[0]);
         assertEquals("accepted", accepted[1]);
         assertEquals("alice@localhost", accepted[2]);
         // POP3 has no received date: the column is null; IMAP gives one
         assertEquals(protocol.equals("pop3"), accepted[3] == null);
         // Sent dates come back as ODBC-style timestamp text.
         assertTrue(((String) accepted[4]).startsWith("{ts '"));
         assertFalse(((String) accepted[6]).isEmpty());
         assertEquals("Body of accepted", accepted[7]);
         assertEquals("notes.txt", accepted[8]);
         assertEquals(saveTo.toRealPath().resolve("notes.txt").toString(), accepted[9]);
         assertEquals("attached text", Files.readString(saveTo.resolve("notes.txt")));

         // Though .bat is in the list passed in, run.bat is not written and its path column is
         // empty; its name still appears.
         assertEquals("run.bat", q.getRow(1)[8]);
         assertEquals("", q.getRow(1)[9]);
         assertFalse(Files.exists(saveTo.resolve("run.bat")));

         // The folder parts of ../../evil.txt are dropped, so the file lands in the save folder
         // and in neither folder above it.
         assertEquals(saveTo.toRealPath().resolve("evil.txt").toString(), q.getRow(2)[9]);
         assertFalse(Files.exists(dir.resolve("evil.txt")) || Files.exists(dir.resolve(protocol).resolve("evil.txt")));

         // .mytxt is not in the list, so nothing is written for it.
         assertEquals("", q.getRow(3)[9]);
         assertFalse(Files.exists(saveTo.resolve("notes.mytxt")));

         ResultSetMetaData meta = q.getMetaData();
         // Metadata columns count from 1: messagenumber is BIGINT, subject VARCHAR and rxddate
         // DATE.
         assertEquals("BIGINT", meta.getColumnTypeName(1));
         assertEquals("DATE", meta.getColumnTypeName(4));
         assertEquals("VARCHAR", meta.getColumnTypeName(2));
      } finally {
         // Stops the mail server even when an assert fails, so the next protocol run can start its
         // own.
         server.mail.stop();
      }
   }

   @Test
   void aMessageThatIsAnImageListsItselfAsItsAttachment() throws Exception {
      // The whole message is a single base64 PNG part that carries a name, with no multipart
      // wrapper.
      MimeMessage msg = new MimeMessage(null, new ByteArrayInputStream(("Subject: logo\r\nContent-Type: image/png; name=logo.png\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\niVBORw0KGgo=\r\n").getBytes(StandardCharsets.US_ASCII)));
      EmailTable table = new EmailTable();
      // Only the attachments column is asked for, and the other arguments are left null or false.
      table.populate(null, new String[] {"attachments"}, new Message[] {msg}, null, false, null);
      assertEquals("logo.png", table.getRow(0)[0]);
   }
}
