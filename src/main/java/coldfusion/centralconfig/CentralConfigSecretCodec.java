/*
 * Encrypts a secret for storage with the password-encryption seed from PasswordUtils and tags the
 * result with a prefix, and reverses this on read. Values without the prefix pass through decrypt
 * unchanged, so secrets stored as plain text still load.
 */
package coldfusion.centralconfig;

import coldfusion.log.CFLogs;
import coldfusion.util.PasswordUtils;

public final class CentralConfigSecretCodec {

   /**
    * decrypt only strips and decrypts values that start with this marker.
    */
   private static final String ENCRYPTED_SECRET_PREFIX = "ENC:";

   private CentralConfigSecretCodec() {
   }

   public static String encrypt(final String secret) {
      if ((secret == null) || secret.isEmpty()) {
         return secret;
      }

      try {
         final String seed = PasswordUtils.getInstance().getSeedValue();
         // Without a seed the secret is returned as plain text, with no tag.
         if ((seed == null) || seed.isEmpty()) {
            return secret;
         }

         return ENCRYPTED_SECRET_PREFIX + PasswordUtils.encryptPassword(secret, seed);
      } catch (final Exception e) {
         CFLogs.SERVER_LOG.error(e);
         return secret;
      }
   }

   public static String decrypt(final String stored) {
      if ((stored == null) || stored.isEmpty()) {
         return stored;
      }

      if (!stored.startsWith(ENCRYPTED_SECRET_PREFIX)) {
         return stored;
      }

      try {
         final String seed = PasswordUtils.getInstance().getSeedValue();
         // Unlike encrypt, a missing seed or a failure here yields null, not the stored text.
         if ((seed == null) || seed.isEmpty()) {
            CFLogs.SERVER_LOG.error("Cannot decrypt CCS secret key: password-encryption seed is not available yet.");
            return null;
         }

         return PasswordUtils.decryptPassword(stored.substring(ENCRYPTED_SECRET_PREFIX.length()), seed);
      } catch (final Exception e) {
         CFLogs.SERVER_LOG.error(e);
         return null;
      }
   }
}
