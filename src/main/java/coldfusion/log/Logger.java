/*
 * Wraps the java.util.logging logger coldfusion.<name>. Its info, warn and error methods map to
 * INFO, WARNING and SEVERE, and applog entries map to a level picked from a severity word.
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * One named server log (server.log, security.log, ...), written through java.util.logging.
 */
public class Logger {
   private final java.util.logging.Logger log;

   public Logger(String name) {
      // getLogger returns the same underlying logger for the same name, so two Logger objects with
      // one name write to one log.
      log = java.util.logging.Logger.getLogger("coldfusion." + name);
   }

   public void info(Object message) {
      log.info(String.valueOf(message));
   }

   public void warn(Object message) {
      log.warning(String.valueOf(message));
   }

   public void warn(String message, Throwable t) {
      log.log(Level.WARNING, message, t);
   }

   public void error(Object message) {
      // A Throwable passed as the message is logged with its stack trace, using its toString as
      // the text.
      if (message instanceof Throwable) {
         error(String.valueOf(message), (Throwable) message);
      } else {
         log.severe(String.valueOf(message));
      }
   }

   public void error(String message, Throwable t) {
      log.log(Level.SEVERE, message, t);
   }

   /** An entry of the given severity ("information", "warning", "error") and category. */
   public void applog(String severity, String category, String message) {
      applog(severity, category, message, null);
   }

   public void applog(String severity, String category, String message, Throwable t) {
      // Matching ignores case; any other severity, including null or "information", falls to INFO.
      // For example, "Warning" gives WARNING.
      Level level = "error".equalsIgnoreCase(severity) ? Level.SEVERE : "warning".equalsIgnoreCase(severity) ? Level.WARNING : Level.INFO;
      log.log(level, category + ": " + message, t);
   }

   /** Application-level entry (application.log style), at info level. */
   public void applog(Object message) {
      info(message);
   }
}
