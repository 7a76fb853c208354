/*
 * Opens the keystore file, loads it with the store password, and takes the private key and
 * certificate under the alias to build a KeyPair. Any failure other than its own
 * ApplicationException is wrapped in one.
 */
package coldfusion.util;

import coldfusion.runtime.ApplicationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

/**
 * Key pairs from a keystore, given as a struct: {@code keystore} (the file),
 * {@code keystorePassword}, {@code keystoreType} (PKCS12 unless given), {@code keypairAlias}
 * and {@code keypairPassword} (the keystore password unless given).
 */
public final class KeystoreUtils {
   private KeystoreUtils() {
   }

   public static KeyPair getKeyPair(Map settings) {
      String path = (String) settings.get("keystore");
      String alias = (String) settings.get("keypairAlias");
      // Only these two are required; the type and both passwords have defaults below.
      if (path == null || alias == null) {
         throw new ApplicationException("The keystore settings need keystore and keypairAlias.");
      }
      // A missing store password becomes an empty char array.
      char[] storePassword = String.valueOf(settings.getOrDefault("keystorePassword", "")).toCharArray();
      Object keyPassword = settings.get("keypairPassword");
      try (InputStream in = new FileInputStream(path)) {
         KeyStore ks = KeyStore.getInstance((String) settings.getOrDefault("keystoreType", "PKCS12"));
         ks.load(in, storePassword);
         // A secret-key entry under the alias fails this cast, and the failure is wrapped below.
         PrivateKey key = (PrivateKey) ks.getKey(alias, keyPassword == null ? storePassword : keyPassword.toString().toCharArray());
         // Both must exist, because the public key is taken from the certificate.
         if (key == null || ks.getCertificate(alias) == null) {
            throw new ApplicationException("The keystore has no key pair under the alias " + alias + ".");
         }
         return new KeyPair(ks.getCertificate(alias).getPublicKey(), key);
      } catch (ApplicationException e) {
         throw e;
      } catch (Exception e) {
         throw new ApplicationException(e);
      }
   }
}
