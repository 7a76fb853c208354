package coldfusion.jwt;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import java.security.Key;
import java.security.KeyPair;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.DecryptionJwkSelector;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.VerificationJwkSelector;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.ByteUtil;
import org.jose4j.lang.JoseException;

/**
 *  This class provides implementation for JWS (Json web token signing) as well as JWE(Json web token encryption) processing
 */
public class StandardJwtProvider implements JwtProvider
{
	public static final String EXP = "exp";
	public static final String NBF = "nbf";
	public static final String IAT = "iat";
	public static final String JTI = "jti";
	public static final String ALGORITHM = "algorithm";
	public static final String ENCRYPTION = "encryption";
	public static final String PLAINTEXT = "plaintext";
	public static final String PLAINTEXT_MODE = "plaintext";
	public static final String RETURN_TYPE = "returnType";
	public static final String CLOCK_SKEW = "clockSkew";
	public static final String VALID = "valid";
	public static final String VALIDATION_FAILED_REASON = "validation_failed_reason";
	public static final String GENERATE_IAT = "generateIssuedAt";
	public static final String GENERATE_JTI = "generateJti";
	public static final String KEY = "key";
	public static final String KEY_ALGORITHM = "keyAlg";


	public String createSignedJWT(Object payload, Object signOptions, Map config)
	{
		JsonWebSignature jws = new JsonWebSignature();

		/****************** Process Payload ******************/

		if (payload instanceof Struct)
		{
			// The flags mutate the caller's Struct directly, so the generated iat and id stay in
			// it after the call.
			Struct payLoadData = (Struct) payload;

			// Check for flag to auto-generate the iat field (current time)
			if (config.get(GENERATE_IAT) != null && Cast._boolean(config.get(GENERATE_IAT)))
			{
				generateIat(payLoadData);
			}

			// Check for flag to auto-generate the jti field (unique id)
			if (config.get(GENERATE_JTI) != null && Cast._boolean(config.get(GENERATE_JTI)))
			{
				generateJti(payLoadData);
			}

			// Do the actual serialization
			String json = JSONUtils.serializeJSON(payLoadData);
			jws.setPayload(json);
		}
		else if (payload instanceof String)
		{
			// A payload that is neither a Struct nor a String is left unset, and jose4j fails
			// later when it serializes the token.
			jws.setPayload((String) payload);
		}

		/****************** Process Sign Options ******************/

		Key signingKey = null;

		if (signOptions instanceof Key)
		{
			signingKey = (Key) signOptions;
		}
		else if (signOptions instanceof KeyPair)
		{
			KeyPair keyPair = (KeyPair) signOptions;
			signingKey = keyPair.getPrivate();
		}
		else if (signOptions instanceof Struct)
		{
			KeyPair keyPair = KeystoreUtils.getKeyPair((Map)signOptions);
			signingKey = keyPair.getPrivate();
		}
		else if (signOptions instanceof String)
		{
			// A plain String signOptions is only valid for HMAC (HS256/HS384/HS512) algorithms
			Object algoHint = config.get(StandardJwtProvider.ALGORITHM);
			// The String secret is accepted only when config names an HMAC algorithm; this is
			// checked before the algorithm is validated below, so a missing algorithm surfaces as
			// a datatype error here.
			String jcaAlgo = (algoHint instanceof String) ? hmacJcaAlgorithm((String) algoHint) : null;

			if (jcaAlgo == null)
			{
				throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct (String is only accepted for HMAC algorithms HS256/HS384/HS512)");
			}
			byte[] keyBytes = decodeBase64Key((String) signOptions);
			// The JCA name comes from the same config algorithm set as the header below, so the
			// key type and the header agree.
			signingKey = new SecretKeySpec(keyBytes, jcaAlgo);
		}
		else
		{
			throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct or String");
		}

		/****************** Process ALGORITHM ******************/
		Object algorithm = config.get(ALGORITHM);
		if(algorithm == null)
		{
			throw new JwtMissingFieldException("algorithm");
		}

		if(!(algorithm instanceof String))
		{
			throw new IncorrectDatatypeException("algorithm", "String");
		}

		String algo = (String) algorithm;
		jws.setAlgorithmHeaderValue(algo);

		jws.setKey(signingKey);
    try
		{
    	return jws.getCompactSerialization();
		}
		catch (org.jose4j.lang.JoseException e)
		{
			String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToCreateJwt");
			CFLogs.SECURITY_LOG.error(exc, e);
			throw new JWTException(exc, e);
		}
	}

	public Struct verifySignedJwt(String token, Object signOptions, Map config)
	{
		// Process some of the configuration to determine how to validate the incoming JWT token
		boolean plainTextMode = false;
		// The clock skew is a number of seconds, given as any number or numeric string.
		int clockSkew = config.containsKey(CLOCK_SKEW) ? Cast._int(config.get(CLOCK_SKEW)) : 0;
		if(config.containsKey(RETURN_TYPE))
		{
			// A non-String returnType throws a ClassCastException here; matching "plaintext"
			// ignores case.
			String mode = (String) config.get(RETURN_TYPE);
			if (mode.equalsIgnoreCase(PLAINTEXT_MODE))
			{
				plainTextMode = true;
			}
		}

		Struct result = new Struct();

		// Process sign-options
		Key verificationKey = null;
		boolean stringSignOptions = false;
		if (signOptions instanceof Key)
		{
			verificationKey = (Key)signOptions;
		}
		else if (signOptions instanceof KeyPair)
		{
			verificationKey = ((KeyPair)signOptions).getPublic();
		}
		else if (signOptions instanceof Struct)
		{
			KeyPair keyPair = KeystoreUtils.getKeyPair((Map)signOptions);
			verificationKey = keyPair.getPublic();
		}
		else if (signOptions instanceof String)
		{
			// String may be either a JSON Web Key Set (JWKS) for asymmetric signing keys,
			// or a raw Base64-encoded secret key for HMAC algorithms (HS256/HS384/HS512).
			// The kind of key is determined from config hints or from the String itself,
			// so the de-serialization is deferred until after setCompactSerialization() is called below.
			stringSignOptions = true;
		}
		else
		{
			throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct or String");
		}

		// Attempt to verify the JWT
		JsonWebSignature jws = new JsonWebSignature();
		try
		{
			jws.setCompactSerialization(token);

			// Now that the JWS header has been parsed, resolve the verification key if signOptions was a String
			if (stringSignOptions)
			{
				// Determine the kind of key: config takes priority, then the content of the String
				// (a JWKS is a JSON object, a Base64-encoded secret never contains '{')
				Object algoObj = config.get(ALGORITHM);
				// A String algorithm in config decides the key kind even if the String looks like
				// JSON; with no config algorithm, anything not starting with '{' after trimming is
				// taken as a Base64 secret, so a JWKS with leading whitespace still parses as a
				// key set.
				boolean secretKey = (algoObj instanceof String)
						? hmacJcaAlgorithm((String) algoObj) != null
						: !((String) signOptions).trim().startsWith("{");

				if (secretKey)
				{
					// HMAC algorithm -- treat the String as a Base64-encoded secret key
					jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
							AlgorithmIdentifiers.HMAC_SHA256, AlgorithmIdentifiers.HMAC_SHA384, AlgorithmIdentifiers.HMAC_SHA512));
					// Without a config algorithm the token's own header names the HMAC variant;
					// the constraints above keep that choice to HS256, HS384 or HS512.
					String algo = (algoObj instanceof String) ? (String) algoObj : jws.getAlgorithmHeaderValue();
					String jcaAlgo = hmacJcaAlgorithm(algo);
					if (jcaAlgo == null)
					{
						throw new JoseException("Algorithm " + algo + " is not an HMAC algorithm");
					}
					byte[] keyBytes = decodeBase64Key((String) signOptions);
					verificationKey = new SecretKeySpec(keyBytes, jcaAlgo);
				}
				else
				{
					// Asymmetric algorithm -- treat the String as a JWKS JSON string
					JsonWebKeySet jsonWebKeySet = new JsonWebKeySet((String) signOptions);
					VerificationJwkSelector jwkSelector = new VerificationJwkSelector();
					// No key in the set matching the token header fails the verification.
					JsonWebKey jwk = jwkSelector.select(jws, jsonWebKeySet.getJsonWebKeys());
					if (jwk == null)
						throw new JoseException("No key in the key set matches the token header");
					verificationKey = jwk.getKey();
				}
			}

			// For a String key the verification key is only known here, after the header is
			// parsed, because a JWKS lookup needs the token's header to pick a key and the HMAC
			// path may read the algorithm from it; setKey must precede getPayload, which is where
			// the signature is checked.
			jws.setKey(verificationKey);
			String plaintext = jws.getPayload();
			// check plaintext mode first rather than trying to infer from  type of payload; JSON that is
			// no object (a number, an array) is returned as text too
			if (plainTextMode || ! (JSONUtils.isJSON(plaintext)) || ! plaintext.trim().startsWith("{"))
			{
				result.put(PLAINTEXT, plaintext);
				return result;
			}

			// Response is valid JSON
			Struct response = (Struct)JSONUtils.deserializeJSON(plaintext);
			return validateResponse(response, clockSkew);
		}
		catch (org.jose4j.lang.JoseException e)
		{
			String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToVerifyJwt");
			CFLogs.SECURITY_LOG.error(exc, e);
			throw new JWTException(exc, e);
		}
	}


	public String createEncryptedJwt(Object payload, Object encryptOptions, Map config)
	{

		JsonWebEncryption jwe = new JsonWebEncryption();

		/****************** Process Payload ******************/

		if(payload instanceof Struct)
		{
			Struct payLoadData = (Struct) payload;

			// Check for flag to auto-generate the iat field (current time)
			if (config.get(GENERATE_IAT) != null && Cast._boolean(config.get(GENERATE_IAT)))
			{
				generateIat(payLoadData);
			}

			// Check for flag to auto-generate the jti field (unique id)
			if (config.get(GENERATE_JTI) != null && Cast._boolean(config.get(GENERATE_JTI)))
			{
				generateJti(payLoadData);
			}

			// Do the actual serialization
			String json = JSONUtils.serializeJSON(payLoadData);
		  jwe.setPayload(json);
		}
		else if (payload instanceof String)
		{
			jwe.setPayload((String) payload);
		}

		/****************** Process Encrypt Options ******************/

		Key encryptionKey = null;

		if (encryptOptions instanceof Key)
		{
			encryptionKey = (Key) encryptOptions;
		}
		else if (encryptOptions instanceof KeyPair)
		{
			KeyPair keyPair = (KeyPair) encryptOptions;
			encryptionKey = keyPair.getPublic();
		}
		else if (encryptOptions instanceof Struct)
		{
			// A Struct with "key" is a Base64 symmetric key whose JCA algorithm comes from
			// "keyAlg"; without "key" the Struct is passed on as keystore settings and its public
			// key encrypts.
			Struct keyStruct = (Struct) encryptOptions;
			if (keyStruct.containsKey(StandardJwtProvider.KEY))
			{
				byte[] secKeyBytes = Base64Encoder.decode((String) keyStruct.get(StandardJwtProvider.KEY));
				encryptionKey = new SecretKeySpec(secKeyBytes, (String) keyStruct.get(StandardJwtProvider.KEY_ALGORITHM));
			}
			else
			{
				KeyPair keyPair = KeystoreUtils.getKeyPair((Map) encryptOptions);
				encryptionKey = keyPair.getPublic();
			}
		}
		else if (encryptOptions instanceof String)
		{
			// A plain String is valid for symmetric key-wrap algorithms (AES key-wrap and PBES2)
			Object algoHint = config.get(StandardJwtProvider.ALGORITHM);
			// An empty string matches neither the PBES2 nor the AES key-wrap list, so a missing or
			// non-String config algorithm always leads to the datatype error below.
			String algo = (algoHint instanceof String) ? (String) algoHint : "";

			if (isPbes2Algorithm(algo))
			{
				// PBES2: the String is used as a UTF-8 passphrase
				byte[] passwordBytes = ((String) encryptOptions).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				// The passphrase bytes are used as given with no Base64 decoding; salt and
				// iteration count are left to jose4j.
				encryptionKey = new SecretKeySpec(passwordBytes, "PBES2");
			}
			else if (isAesKeyWrapAlgorithm(algo))
			{
				// AES key-wrap algorithms (AxxxKW / AxxxGCMKW): decode the Base64-encoded KEK
				byte[] keyBytes = decodeBase64Key((String) encryptOptions);
				// The decoded length must fit the chosen AxxxKW size, for example 16 bytes for
				// A128KW; jose4j reports a mismatch when it serializes.
				encryptionKey = new SecretKeySpec(keyBytes, "AES");
			}
			else
			{
				// Asymmetric algorithms (RSA, ECDH-ES, etc.) do not accept a raw String key;
				// the caller must supply a proper Key, KeyPair, or Struct
				throw new IncorrectDatatypeException("encryptOptions", "Key or KeyPair or Struct (String is only accepted for AES key-wrap and PBES2 algorithms)");
			}
		}
		else
		{
			throw new IncorrectDatatypeException("encryptOptions", "Key or KeyPair or Struct or String");
		}

		jwe.setKey(encryptionKey);

		/****************** Process ALGORITHM ******************/
		Object algorithm = config.get(StandardJwtProvider.ALGORITHM);
		if(algorithm == null)
		{
			throw new StandardJwtProvider.JwtMissingFieldException("algorithm");
		}

		if(!(algorithm instanceof String))
		{
			throw new StandardJwtProvider.IncorrectDatatypeException("algorithm", "String");
		}

		String algo = (String) algorithm;
		jwe.setAlgorithmHeaderValue(algo);

		/****************** Process ENCRYPTION ******************/
		Object encryptionAlgorithm = config.get(StandardJwtProvider.ENCRYPTION);
		if(encryptionAlgorithm == null)
		{
			throw new StandardJwtProvider.JwtMissingFieldException("encryption");
		}

		if(!(encryptionAlgorithm instanceof String))
		{
			throw new StandardJwtProvider.IncorrectDatatypeException("encryption", "String");
		}

		String encryption = (String) encryptionAlgorithm;
		jwe.setEncryptionMethodHeaderParameter(encryption);

		try
		{
			return jwe.getCompactSerialization();
		}
		catch (org.jose4j.lang.JoseException e)
		{
			String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToEncryptJwt");
			CFLogs.SECURITY_LOG.error(exc, e);
			throw new JWTException(exc, e);
		}
	}


	public Struct verifyEncryptedJwt(String token, Object decryptOptions, Map config)
	{
		// Process some of the configuration to determine how to validate the incoming JWT token
		boolean plainTextMode = false;
		boolean stringDecryptOptions = false;
		int clockSkew = config.containsKey(CLOCK_SKEW) ? Cast._int(config.get(CLOCK_SKEW)) : 0;
		if(config.containsKey(RETURN_TYPE))
		{
			String mode = (String) config.get(RETURN_TYPE);
			if (mode.equalsIgnoreCase(PLAINTEXT_MODE))
			{
				plainTextMode = true;
			}
		}

		Struct result = new Struct();

		// Process decrypt-options
		Key decryptionKey = null;
		if (decryptOptions instanceof Key)
		{
			decryptionKey = (Key) decryptOptions;
		}
		else if (decryptOptions instanceof KeyPair)
		{
			decryptionKey = ((KeyPair) decryptOptions).getPrivate();
		}
		else if (decryptOptions instanceof Struct)
		{
			Struct keyStruct = (Struct) decryptOptions;
			// Mirrors the encrypt side: "key" plus "keyAlg" build a secret key, otherwise the
			// keystore private key decrypts.
			if (keyStruct.containsKey(StandardJwtProvider.KEY))
			{
				byte[] secKeyBytes = Base64Encoder.decode((String) keyStruct.get(StandardJwtProvider.KEY));
				decryptionKey = new SecretKeySpec(secKeyBytes, (String) keyStruct.get(StandardJwtProvider.KEY_ALGORITHM));
			}
			else
			{
				KeyPair keyPair = KeystoreUtils.getKeyPair((Map) decryptOptions);
				decryptionKey = keyPair.getPrivate();
			}
		}
		else if (decryptOptions instanceof String)
		{
			// String may be either a JSON Web Key Set (JWKS) for asymmetric decryption keys,
			// a Base64-encoded KEK for AES key-wrap, or a passphrase for PBES2.
			// The algorithm must be determined after the JWE header has been parsed.
			stringDecryptOptions = true;
		}
		else
		{
			// The error names "encryptOptions" even though this is the decrypt parameter.
			throw new IncorrectDatatypeException("encryptOptions", "Key or KeyPair or Struct or String");
		}

		// Attempt to decrypt the JWT
		JsonWebEncryption jwe = new JsonWebEncryption();
		try
		{
			jwe.setCompactSerialization(token);

			// Now that the JWE header has been parsed, resolve the decryption key if decryptOptions was a String
			if (stringDecryptOptions)
			{
				// Determine the algorithm: config takes priority, then the JWE header
				Object algoObj = config.get(StandardJwtProvider.ALGORITHM);
				// Unlike the signing path, the JWE path has no '{' check: any algorithm that is
				// neither PBES2 nor AES key-wrap sends the String to the JWKS parser, so an
				// unknown algorithm fails as a JSON parse error.
				String jweAlgo = (algoObj instanceof String) ? (String) algoObj : jwe.getAlgorithmHeaderValue();
				String keyStr = (String) decryptOptions;

				if (isPbes2Algorithm(jweAlgo))
				{
					// PBES2: the String is used as a UTF-8 passphrase
					byte[] passwordBytes = keyStr.getBytes(java.nio.charset.StandardCharsets.UTF_8);
					decryptionKey = new SecretKeySpec(passwordBytes, "PBES2");
				}
				else if (isAesKeyWrapAlgorithm(jweAlgo))
				{
					// AES key-wrap (AxxxKW / AxxxGCMKW): decode the Base64-encoded KEK
					byte[] keyBytes = decodeBase64Key(keyStr);
					decryptionKey = new SecretKeySpec(keyBytes, "AES");
				}
				else
				{
					// Asymmetric algorithm -- treat the String as a JWKS JSON string
					JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(keyStr);
					DecryptionJwkSelector jwkSelector = new DecryptionJwkSelector();
					// Same rule as for signatures: no key in the set matching fails the decryption.
					JsonWebKey jwk = jwkSelector.select(jwe, jsonWebKeySet.getJsonWebKeys());
					if (jwk == null)
						throw new JoseException("No key in the key set matches the token header");
					decryptionKey = jwk.getKey();
				}
			}

			jwe.setKey(decryptionKey);
			// Decryption and integrity checking take place in this call, so every key path above
			// must have set the key first.
			String plaintext = jwe.getPlaintextString();

			// check plaintext mode first rather than trying to infer from  type of payload; JSON that is
			// no object (a number, an array) is returned as text too
			if (plainTextMode || ! (JSONUtils.isJSON(plaintext)) || ! plaintext.trim().startsWith("{"))
			{
				result.put(PLAINTEXT, plaintext);
				return result;
			}

			// Response is valid JSON
			Struct response = (Struct)JSONUtils.deserializeJSON(plaintext);
			return validateResponse(response, clockSkew);
		}
		catch (org.jose4j.lang.JoseException e)
		{
			String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToDecryptJwt");
			CFLogs.SECURITY_LOG.error(exc, e);
			throw new JWTException(exc, e);
		}
	}


	/**
	 * Generates the iat value for the JWT payload, which represents the current time in epoch seconds at
	 * the time of this operation.
	 */
	private void generateIat(Struct input)
	{
		Date date = new Date();
		// Stored as epoch seconds, the JWT NumericDate format, and any iat already in the payload
		// is overwritten.
		input.put(StandardJwtProvider.IAT, date.getTime() / 1000);
	}

	/**
	 * Generates the jti value for the JWT payload, which represents a unique ID for this payload, base64url
	 * encoded and literally treated as a String.
	 *
	 * @param input The struct where we will place the jti.
	 */
	private void generateJti(Struct input)
	{
		// 16 random bytes give a 22-character base64url id without padding; it is stored under
		// "jti" and replaces any existing value.
		byte[] randomBytes = ByteUtil.randomBytes(16);
		String jti = Base64Url.encode(randomBytes);
		input.put(StandardJwtProvider.JTI, jti);
	}

	private Struct validateResponse(Struct responseStruct, int clockSkew)
	{
		boolean valid = true;
		String invalidReason = null;
		Calendar calendar = Calendar.getInstance();

		// Both checks always run, so when a token is expired and also not yet valid, the nbf
		// reason overwrites the exp reason; "valid" is false in either case.
		if (responseStruct.containsKey(EXP))
		{
			Date expiryDate = Cast._Date(responseStruct.get(EXP));
			calendar.setTime(expiryDate);
			responseStruct.put(EXP, calendar.getTime());
			// A positive skew extends the expiry: with exp at 12:00:00 and a skew of 30, the token
			// counts as expired only after 12:00:30.
			calendar.add(Calendar.SECOND, clockSkew);
			if (calendar.getTimeInMillis() < (new Date().getTime()))
			{
				valid = false;
				invalidReason = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.Expired");
			}
			// The stored exp includes the skew, so callers see the adjusted time and not the raw
			// claim; the put above is always overwritten by this one.
			responseStruct.put(EXP, new OleDateTime( calendar.getTimeInMillis()));
		}

		if (responseStruct.containsKey(NBF))
		{
			Date notBeforeDate = Cast._Date(responseStruct.get(NBF));
			calendar.setTime(notBeforeDate);
			responseStruct.put(NBF, calendar.getTime());
			// the skew tolerates a not-before time slightly in the future
			calendar.add(Calendar.SECOND, -clockSkew);
			if (calendar.getTimeInMillis() > (new Date().getTime()))
			{
				valid = false;
				invalidReason = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.InvalidNbf");
			}
			responseStruct.put(NBF, new OleDateTime(calendar.getTimeInMillis()));
		}

		responseStruct.put(VALID, valid);
		if (invalidReason != null)
		{
			responseStruct.put(VALIDATION_FAILED_REASON, invalidReason);
		}

		return responseStruct;
	}

	private String hmacJcaAlgorithm(String jwsAlgorithm)
	{
		// Returns the JCA Mac name for HS256, HS384 or HS512, ignoring case, and null for anything
		// else, including null; callers use null to mean "not HMAC".
		if (jwsAlgorithm == null) return null;
		if ("HS256".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA256";
		if ("HS384".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA384";
		if ("HS512".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA512";
		return null;
	}

	private boolean isPbes2Algorithm(String algorithm)
	{
		if (algorithm == null) return false;
		return "PBES2-HS256+A128KW".equalsIgnoreCase(algorithm)
				|| "PBES2-HS384+A192KW".equalsIgnoreCase(algorithm)
				|| "PBES2-HS512+A256KW".equalsIgnoreCase(algorithm);
	}

	private boolean isAesKeyWrapAlgorithm(String algorithm)
	{
		if (algorithm == null) return false;
		return "A128KW".equalsIgnoreCase(algorithm)
				|| "A192KW".equalsIgnoreCase(algorithm)
				|| "A256KW".equalsIgnoreCase(algorithm)
				|| "A128GCMKW".equalsIgnoreCase(algorithm)
				|| "A192GCMKW".equalsIgnoreCase(algorithm)
				|| "A256GCMKW".equalsIgnoreCase(algorithm);
	}

	/**
	 * Wraps any decode failure in JWTException so that a malformed secret gives the same error
	 * type as other JWT failures, though without logging.
	 */
	private byte[] decodeBase64Key(String base64Key)
	{
		try
		{
			return Base64Encoder.decode(base64Key);
		}
		catch (Exception e)
		{
			throw new JWTException("Invalid Base64-encoded key - the key string could not be decoded", e);
		}
	}

	public class JwtMissingFieldException extends ApplicationException
	{
		public String field;
		public JwtMissingFieldException(String field)
		{
			this.field = field;
		}
	}

	public class IncorrectDatatypeException extends ApplicationException
	{
		public Object input;
		public String type;
		public IncorrectDatatypeException(Object input, String type)
		{
			this.input = input;
			this.type  = type;
		}
	}

	public class JWTException extends ApplicationException
	{
		public String message;

		public JWTException(String message, Throwable e)
		{
			// The message is kept in a field and not passed to super, so getMessage comes from the
			// cause and not from this text.
			super(e);
			this.message = message;
		}
	}

}
