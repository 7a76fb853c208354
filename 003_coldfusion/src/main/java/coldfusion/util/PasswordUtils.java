package coldfusion.util;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Observable;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The seed that stored passwords are encrypted with (AES, keyed from the seed), kept in
 * {@code <root>/lib/seed.properties} and made at random the first time. Observers are told the
 * new seed when it changes, so that they re-encrypt what they keep.
 */
public class PasswordUtils extends Observable {
   private static PasswordUtils instance;
   private static final SecureRandom RANDOM = new SecureRandom();

   private final File seedFile = CFService.getFile("seed.properties");
   private String seed;

   private PasswordUtils() {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(seedFile)) {
         p.load(in);
      } catch (IOException e) {
         // no seed yet: one is made below
      }
      seed = p.getProperty("seed");
      if (seed == null || seed.isEmpty()) {
         byte[] b = new byte[16];
         RANDOM.nextBytes(b);
         save(HexFormat.of().formatHex(b));
      }
   }

   public static synchronized PasswordUtils getInstance() {
      if (instance == null) {
         instance = new PasswordUtils();
      }
      return instance;
   }

   public String getSeedValue() {
      return seed;
   }

   /** Keeps the new seed and tells the observers, with the seed as argument. */
   public synchronized void setSeedValue(String newSeed) {
      if (newSeed == null || newSeed.isEmpty() || newSeed.equals(seed)) {
         return;
      }
      save(newSeed);
      setChanged();
      notifyObservers(newSeed);
   }

   private void save(String newSeed) {
      seed = newSeed;
      Properties p = new Properties();
      p.setProperty("seed", newSeed);
      seedFile.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(seedFile)) {
         p.store(out, null);
      } catch (IOException e) {
         coldfusion.log.CFLogs.SERVER_LOG.error("The password seed could not be saved", e);
      }
   }

   /** Base64 of a random IV followed by the AES-GCM ciphertext of the password. */
   public static String encryptPassword(String password, String seed) throws GeneralSecurityException {
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher c = cipher(Cipher.ENCRYPT_MODE, seed, iv);
      byte[] ct = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
   }

   /** The password encryptPassword encrypted with the same seed; fails for any other seed. */
   public static String decryptPassword(String encrypted, String seed) throws GeneralSecurityException {
      byte[] all = Base64.getDecoder().decode(encrypted);
      Cipher c = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(all, 12));
      return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
   }

   private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
      byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
      return c;
   }
}
