package coldfusion.util;

import coldfusion.server.CFService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password seed of the server, kept in {@code <root>/lib/seed.properties} (made at random on
 * first use), and the encryption of stored passwords with it: AES-GCM keyed from the seed's
 * SHA-256, written as Base64 of IV and cipher text. Observers are told the seed when they are
 * added and when it changes.
 */
public class PasswordUtils extends Observable {
   private static PasswordUtils instance;
   private final String seed;

   private PasswordUtils(String seed) {
      this.seed = seed;
   }

   public static synchronized PasswordUtils getInstance() {
      if (instance == null) {
         instance = new PasswordUtils(readSeed());
      }
      return instance;
   }

   private static String readSeed() {
      File file = CFService.getFile("seed.properties");
      try {
         if (!file.exists()) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "seed=" + Base64.getEncoder().encodeToString(b) + "\n");
         }
         return Files.readString(file.toPath()).trim().substring("seed=".length());
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read or make " + file, e);
      }
   }

   public String getSeedValue() {
      return seed;
   }

   public synchronized void addObserver(Observer o) {
      super.addObserver(o);
      o.update(this, seed);
   }

   private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
      byte[] key = MessageDigest.getInstance("SHA-256").digest(String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      return c;
   }

   public static String encryptPassword(String password, String seed) {
      try {
         byte[] iv = new byte[12];
         new SecureRandom().nextBytes(iv);
         byte[] ct = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
         return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
      } catch (Exception e) {
         throw new IllegalStateException("Encryption failed", e);
      }
   }

   public static String decryptPassword(String encrypted, String seed) {
      try {
         byte[] all = Base64.getDecoder().decode(encrypted);
         byte[] iv = java.util.Arrays.copyOf(all, 12);
         return new String(cipher(Cipher.DECRYPT_MODE, seed, iv).doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new IllegalStateException("Decryption failed", e);
      }
   }

   public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed) throws Exception {
      return encryptPassword(decryptPassword(password, oldSeed), newSeed);
   }

   /** There is one algorithm, so the old algorithm and version name nothing to convert. */
   public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String oldAlgorithm, int majorVersion, int minorVersion) throws Exception {
      return reEncryptWithNewSeed(password, oldSeed, newSeed);
   }
}
