package coldfusion.mail.mod;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Observable;
import java.util.Observer;

/**
 * The mail spool service. Its settings file (JSON) holds the server list and the defaults for
 * its entries: port, timeout in seconds, username, password (encrypted with the password seed),
 * useTLS, useSSL. When the seed changes, the stored password is encrypted again with the new one.
 */
public class MailSpooler extends ServiceBase implements Observer {
   /** The settings, as in the file. */
   static class Settings {
      /**
       * Keys missing from the file keep these defaults, because Gson builds Settings with its
       * no-arg constructor.
       */
      String server = "127.0.0.1";
      int port = 25;
      int timeout = 60;
      String username;
      String password;
      boolean useTLS;
      boolean useSSL;
   }

   private final File cfgfile;
   private final String root;
   private Settings settings;
   private String seed;

   public MailSpooler(File cfgfile, String root) {
      this.cfgfile = cfgfile;
      this.root = root;
   }

   /** Reads the settings, writing the defaults when there is no file yet. */
   public void load() throws ServiceException {
      // The seed is read before the settings so getHosts decrypts with the seed in force at load
      // time.
      seed = PasswordUtils.getInstance().getSeedValue();
      try {
         if (cfgfile.exists()) {
            settings = new Gson().fromJson(Files.readString(cfgfile.toPath(), StandardCharsets.UTF_8), Settings.class);
         } else {
            settings = new Settings();
            save();
         }
      } catch (IOException | RuntimeException e) {
         throw new ServiceException(e);
      }
      CFLogs.SERVER_LOG.info("Mail spooler started with servers " + settings.server + " (root " + root + ")");
   }

   /** The servers of the settings, with the settings' defaults and the password decrypted. */
   public HostImpl[] getHosts() {
      // A null or empty stored password is passed on as null and never decrypted.
      String password = settings.password == null || settings.password.isEmpty() ? null
            : PasswordUtils.decryptPassword(settings.password, seed);
      return HostImpl.parseServer(settings.server, settings.port, settings.username, password,
            settings.timeout, settings.useTLS, settings.useSSL);
   }

   /** A new password seed: the stored password is encrypted again with it and saved. */
   public void update(Observable observable, Object arg) {
      if (!(observable instanceof PasswordUtils) || !(arg instanceof String) || ((String) arg).isEmpty()) {
         return;
      }
      // The stored password is still encrypted with the old seed, so it must be kept to decrypt
      // it.
      String oldSeed = seed;
      // The seed is replaced even when there is no password, so a later save uses the new one.
      seed = (String) arg;
      if (settings == null || settings.password == null || settings.password.isEmpty()) {
         return;
      }
      try {
         settings.password = PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(settings.password, oldSeed), seed);
         save();
      } catch (IllegalArgumentException | IOException e) {
         CFLogs.SERVER_LOG.error("The mail password could not be encrypted with the new seed", e);
      }
   }

   private void save() throws IOException {
      // Creates missing parent directories so the first save of defaults can succeed.
      cfgfile.getParentFile().mkdirs();
      Files.writeString(cfgfile.toPath(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(settings), StandardCharsets.UTF_8);
   }
}
