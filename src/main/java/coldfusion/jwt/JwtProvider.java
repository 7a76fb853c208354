/*
 * Contract behind the JWT functions: the create methods turn a payload into a token string, and
 * the verify methods take a token and return a Struct.
 */
package coldfusion.jwt;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * The JWT functions: CreateSignedJWT, VerifySignedJWT, CreateEncryptedJWT, VerifyEncryptedJWT.
 */
public interface JwtProvider {
   String createSignedJWT(Object payload, Object signOptions, Map config);

   Struct verifySignedJwt(String token, Object signOptions, Map config);

   String createEncryptedJwt(Object payload, Object encryptOptions, Map config);

   Struct verifyEncryptedJwt(String token, Object decryptOptions, Map config);
}
