package coldfusion.util;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored passwords with AES-GCM under a key taken from the installation's seed. The seed
 * is made at random on first use and kept in {@code <root>/lib/seed.properties}; observers
 * ({@link #addObserver}) are told the seed when added and the new seed when it changes.
 */
@SuppressWarnings("deprecation")
public class PasswordUtils extends Observable {
   /**
    * One generator is shared for seeds and IVs.
    */
   private static final SecureRandom RANDOM = new SecureRandom();
   private static PasswordUtils instance;
   private String seed;

   /**
    * Created lazily under the class lock, so only one instance exists.
    */
   public static synchronized PasswordUtils getInstance() {
      if (instance == null) {
         instance = new PasswordUtils();
      }
      return instance;
   }

   /**
    * The seed in {@code seed.properties}, read again at each call, so an edited seed reaches the
    * observers at the next call.
    */
   public synchronized String getSeedValue() {
      try {
         return readSeed();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private String readSeed() throws IOException {
      File file = CFService.getFile("seed.properties");
      Properties p = new Properties();
      if (file.exists()) {
         try (InputStream in = new FileInputStream(file)) {
            p.load(in);
         }
      }
      String value = p.getProperty("seed");
      if (value == null || value.isEmpty()) {
         // 24 random bytes encode to 32 Base64 characters.
         byte[] b = new byte[24];
         RANDOM.nextBytes(b);
         value = Base64.getEncoder().encodeToString(b);
         p.setProperty("seed", value);
         file.getParentFile().mkdirs();
         try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "password encryption seed");
         }
      }
      // The first read never notifies. Later reads notify only when the file's seed differs from
      // the last one seen.
      if (seed != null && !seed.equals(value)) {
         // Without setChanged, notifyObservers sends nothing.
         setChanged();
         notifyObservers(value);
      }
      seed = value;
      return value;
   }

   public static String encryptPassword(String password, String seed) {
      // A fresh 12-byte IV per call means the same password encrypts differently each time.
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      try {
         Cipher c = cipher(Cipher.ENCRYPT_MODE, seed, iv);
         byte[] data = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
         // Layout is IV (12) followed by ciphertext plus a 16-byte tag. A 5-byte password gives 33
         // bytes, which is 44 Base64 characters.
         return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Throws IllegalArgumentException for a value that this seed did not encrypt. */
   public static String decryptPassword(String encrypted, String seed) {
      // Invalid Base64 throws IllegalArgumentException here.
      byte[] all = Base64.getDecoder().decode(encrypted);
      if (all.length < 13) {
         throw new IllegalArgumentException("ciphertext too short");
      }
      try {
         Cipher c = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(all, 12));
         return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("The password cannot be decrypted with this seed", e);
      }
   }

   public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed) throws Exception {
      // A wrong old seed throws IllegalArgumentException before anything is encrypted.
      return encryptPassword(decryptPassword(password, oldSeed), newSeed);
   }

   /** There is one algorithm, so the old algorithm and version name nothing to convert. */
   public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String oldAlgorithm, int majorVersion, int minorVersion) throws Exception {
      return reEncryptWithNewSeed(password, oldSeed, newSeed);
   }

   /** A new observer is told the current seed at once, as it may come after the seed was made. */
   public synchronized void addObserver(java.util.Observer o) {
      // Added before the read, so if the read finds a changed seed, this observer hears it from
      // notifyObservers and again below.
      super.addObserver(o);
      o.update(this, getSeedValue());
   }

   private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
      // The seed's SHA-256 gives a 32-byte key, so this is AES-256.
      byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag: a wrong seed or altered data fails in doFinal.
      c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      return c;
   }
}
