/*
 * Checks how a comma-separated server list is parsed into HostImpl entries, and how mail sent
 * through those hosts reuses transports held in a ConnectionPool. The parse test reads each
 * entry's string form, its password and its JavaMail session properties. The pool test sends two
 * messages to a local GreenMail server and then ages a pooled transport so that cleanup closes it.
 */
package coldfusion.mail.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.mail.Transport;

import org.junit.jupiter.api.Test;

class HostImplTest {
   @Test
   void serverListsAreParsed() throws Exception {
      HostImpl[] hosts = HostImpl.parseServer(" , user@corp:pa:ss@smtp.test:465, relay.test ", 25, "du", "dp", 30,
            Boolean.TRUE, Boolean.FALSE);
      assertEquals(2, hosts.length);
      // The string form is host:port:user, and it also serves as the pool key further down.
      assertEquals("smtp.test:465:user@corp", hosts[0].toString());
      assertEquals("pa:ss", hosts[0].getPassword());
      assertEquals("relay.test:25:du", hosts[1].toString());
      assertEquals("dp", hosts[1].getPassword());
      assertEquals("relay.test:25", hosts[1].getHostString());

      Properties p = hosts[0].getSession().getProperties();
      assertEquals("smtp.test", p.getProperty("mail.smtp.host"));
      assertEquals("465", p.getProperty("mail.smtp.port"));
      // The timeout is given in seconds: 30 is expected as "30000" milliseconds.
      assertEquals("30000", p.getProperty("mail.smtp.connectiontimeout"));
      assertEquals("true", p.getProperty("mail.smtp.auth"));
      assertEquals("true", p.getProperty("mail.smtp.starttls.enable"));

      // With no port and the SSL flag set, the protocol becomes smtps. Its socket factory port is
      // stored as an Integer, which is why get is used here and not getProperty.
      HostImpl ssl = HostImpl.parseServer("imap.test:993", -1, null, null, -1, null, Boolean.TRUE)[0];
      assertEquals("smtps", ssl.getProtocol());
      assertEquals(993, ssl.getSession().getProperties().get("mail.smtps.socketFactory.port"));

      // TLS requested for a mailbox server: STARTTLS under its own protocol
      HostImpl imap = HostImpl.parseServer("imap.test:143", -1, null, null, -1, Boolean.TRUE, null)[0];
      // The protocol is changed after parsing, and the STARTTLS property is expected under the new
      // protocol's prefix.
      imap.setProtocol("imap");
      assertEquals("true", imap.getSession().getProperties().getProperty("mail.imap.starttls.enable"));

      // One bad port fails the whole call, even though the first entry is valid.
      assertThrows(NumberFormatException.class, () -> HostImpl.parseServer("good.test, bad.test:abc"));
   }

   @Test
   void mailIsSentReusingPooledTransports() throws Exception {
      MailTestServer server = new MailTestServer();
      try {
         // Default port 25, no default credentials, and a 5 second timeout. The entry's own
         // bob:secret credentials match the GreenMail user.
         HostImpl[] hosts = HostImpl.parseServer("bob:secret@127.0.0.1:" + server.smtp(), 25, null, null, 5, null, null);
         ConnectionPool pool = new ConnectionPool();
         String key = hosts[0].toString();
         MailSender.send(MailTestServer.message(hosts[0], "one"), hosts, pool);
         // After a send, the transport has been checked back in under the host key and is still
         // connected.
         Transport first = pool.checkout(key);
         assertTrue(first.isConnected());
         pool.checkin(key, first);
         MailSender.send(MailTestServer.message(hosts[0], "two"), hosts, pool);
         // The second send reused the same transport and returned it. The pool then holds just
         // that one, so a further checkout is null.
         assertSame(first, pool.checkout(key));
         assertNull(pool.checkout(key));
         assertEquals(2, server.mail.getReceivedMessages().length);

         // a transport idle for more than a minute is closed and dropped
         pool.checkin(key, first);
         Field f = ConnectionPool.class.getDeclaredField("pool");
         f.setAccessible(true);
         ((ConnectionPool.Server) ((LinkedList<?>) ((Map<?, ?>) f.get(pool)).get(key)).get(0)).last -= 61_000;
         pool.cleanup();
         assertFalse(first.isConnected());
         assertNull(pool.checkout(key));
      } finally {
         // Runs in finally so that the GreenMail ports are released even when an assertion fails.
         server.mail.stop();
      }
   }
}
