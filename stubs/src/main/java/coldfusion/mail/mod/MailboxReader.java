// Stand-in for the engine's mailbox tags (cfpop, cfimap): opens the INBOX of a POP3 or IMAP server
// through its HostImpl session and turns the messages into a query with EmailTable.
package coldfusion.mail.mod;

import coldfusion.sql.QueryTable;

import javax.mail.Folder;
import javax.mail.Store;

public final class MailboxReader {
   private MailboxReader() {
   }

   public static QueryTable read(HostImpl host, String[] fields, String attachmentPath, boolean unique,
         String accept) throws Exception {
      Store store = host.getSession().getStore(host.getProtocol());
      store.connect(host.getHost(), host.getPort(), host.getUsername(), host.getPassword());
      try {
         Folder folder = store.getFolder("INBOX");
         folder.open(Folder.READ_ONLY);
         try {
            EmailTable table = new EmailTable();
            table.populate(folder, fields, folder.getMessages(), attachmentPath, unique, accept);
            return table;
         } finally {
            folder.close(false);
         }
      } finally {
         store.close();
      }
   }
}
