/*
 * Exercises StandardJwtProvider with HMAC secrets, RSA key pairs, JWKS text and passphrases. It
 * checks signing and encryption round trips, time-based validation and the exceptions raised for
 * missing options or keys of the wrong type. Verifying returns a struct that holds the claims, or
 * the text under plaintext for a string payload, together with valid and validation_failed_reason.
 */
package coldfusion.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.Struct;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.junit.jupiter.api.Test;

class StandardJwtProviderTest {
   /**
    * The Base64 form of 32 ASCII bytes, that is 256 bits, used as the HS256 key.
    */
   private static final String SECRET = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes());
   private final StandardJwtProvider jwt = new StandardJwtProvider();

   /**
    * Builds a struct from alternating key and value arguments; an odd count would fail when it
    * reads the missing value.
    */
   private static Struct claims(Object... kv) {
      Struct s = new Struct();
      for (int i = 0; i < kv.length; i += 2) {
         s.put(kv[i], kv[i + 1]);
      }
      return s;
   }

   @Test
   void hmacSignedTokenRoundTrip() {
      Struct payload = claims("sub", "ann", "exp", System.currentTimeMillis() / 1000 + 600);
      // generateJti and generateIssuedAt add jti and iat, and the assert on payload shows the jti
      // is also written into the struct passed in.
      String token = jwt.createSignedJWT(payload, SECRET, claims("algorithm", "HS256", "generateJti", true, "generateIssuedAt", true));
      Struct verified = jwt.verifySignedJwt(token, SECRET, Map.of("algorithm", "HS256"));
      assertEquals("ann", verified.get("sub"));
      assertEquals(true, verified.get("valid"));
      assertEquals(22, payload.get("jti").toString().length());
      // iat is in seconds, so it must lie within 60 of the current time in milliseconds divided by
      // 1000.
      assertEquals(System.currentTimeMillis() / 1000.0, ((Number) verified.get("iat")).doubleValue(), 60, "iat in seconds");
      // A string payload comes back under plaintext, and this verification passes with no
      // algorithm option at all.
      assertEquals("hello", jwt.verifySignedJwt(jwt.createSignedJWT("hello", SECRET, Map.of("algorithm", "HS256")), SECRET, Map.of()).get("plaintext"));
      // One extra character breaks the token, which throws rather than returning valid as false.
      assertThrows(StandardJwtProvider.JWTException.class, () -> jwt.verifySignedJwt(token + "x", SECRET, Map.of()));
      // A key of only 8 bytes is refused for HS256.
      assertThrows(StandardJwtProvider.JWTException.class,
         () -> jwt.createSignedJWT("x", Base64.getEncoder().encodeToString(new byte[8]), Map.of("algorithm", "HS256")));
   }

   @Test
   void rsaKeysSignAndEncrypt() throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair pair = g.generateKeyPair();
      // Signs with the key pair; verifying works with the public key object and with a JWKS JSON
      // string holding that key.
      String token = jwt.createSignedJWT(claims("sub", "bob"), pair, Map.of("algorithm", "RS256"));
      assertEquals("bob", jwt.verifySignedJwt(token, pair.getPublic(), Map.of()).get("sub"));
      String jwks = new JsonWebKeySet(new RsaJsonWebKey((RSAPublicKey) pair.getPublic())).toJson();
      assertEquals("bob", jwt.verifySignedJwt(token, jwks, Map.of()).get("sub"));
      Map<String, Object> enc = Map.of("algorithm", "RSA-OAEP-256", "encryption", "A256GCM");
      // Encrypts to the public key and decrypts with the pair, using the same algorithm and
      // encryption options on both sides.
      String jwe = jwt.createEncryptedJwt(claims("sub", "eve"), pair.getPublic(), enc);
      assertEquals("eve", jwt.verifyEncryptedJwt(jwe, pair, enc).get("sub"));
   }

   @Test
   void pbes2Passphrase() {
      Map<String, Object> enc = Map.of("algorithm", "PBES2-HS256+A128KW", "encryption", "A128CBC-HS256");
      String jwe = jwt.createEncryptedJwt("plain text", "correct horse", enc);
      assertEquals("plain text", jwt.verifyEncryptedJwt(jwe, "correct horse", enc).get("plaintext"));
      // The passphrase alone yields the key, so a different passphrase fails with JWTException.
      assertThrows(StandardJwtProvider.JWTException.class, () -> jwt.verifyEncryptedJwt(jwe, "wrong horse", enc));
   }

   @Test
   void expiredAndNotYetValidTokens() {
      long now = System.currentTimeMillis() / 1000;
      // The token expired 120 seconds ago; verification still returns a struct with valid false
      // and the reason instead of throwing.
      String expired = jwt.createSignedJWT(claims("exp", now - 120), SECRET, Map.of("algorithm", "HS256"));
      Struct result = jwt.verifySignedJwt(expired, SECRET, Map.of());
      assertEquals(false, result.get("valid"));
      assertEquals("The token has expired.", result.get("validation_failed_reason"));
      // A clock skew of 300 seconds covers the 120-second lapse, whether given as an int or as a
      // double.
      assertEquals(true, jwt.verifySignedJwt(expired, SECRET, Map.of("clockSkew", 300)).get("valid"));
      assertEquals(true, jwt.verifySignedJwt(expired, SECRET, Map.of("clockSkew", 300.0)).get("valid"));
      // An nbf ten minutes ahead fails without skew and has a reason of its own.
      String early = jwt.createSignedJWT(claims("nbf", now + 600), SECRET, Map.of("algorithm", "HS256"));
      assertEquals("The token is not valid yet.", jwt.verifySignedJwt(early, SECRET, Map.of()).get("validation_failed_reason"));
   }

   @Test
   void missingAlgorithmAndWrongKeyTypes() {
      StandardJwtProvider.JwtMissingFieldException missing = assertThrows(StandardJwtProvider.JwtMissingFieldException.class,
         () -> jwt.createSignedJWT("x", new SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA256"), Map.of()));
      // The exception names the missing option in its field.
      assertEquals("algorithm", missing.field);
      // PBES2 without an encryption option is also reported as a missing field.
      assertThrows(StandardJwtProvider.JwtMissingFieldException.class,
         () -> jwt.createEncryptedJwt("x", "pass", Map.of("algorithm", "PBES2-HS256+A128KW")));
      // A string secret with RS256, a number as key and a passphrase with RSA-OAEP each give
      // IncorrectDatatypeException.
      assertThrows(StandardJwtProvider.IncorrectDatatypeException.class, () -> jwt.createSignedJWT("x", SECRET, Map.of("algorithm", "RS256")));
      assertThrows(StandardJwtProvider.IncorrectDatatypeException.class, () -> jwt.createSignedJWT("x", 42, Map.of("algorithm", "HS256")));
      assertThrows(StandardJwtProvider.IncorrectDatatypeException.class,
         () -> jwt.createEncryptedJwt("x", "pass", Map.of("algorithm", "RSA-OAEP", "encryption", "A128GCM")));
   }
}
