// Stand-in for the SolreVex Studio core: makes a PKCE code verifier and its S256 code challenge.
package com.solrevex.connection.oauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class PKCEGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	private PKCEGenerator() {}

	/** A verifier and its challenge. */
	public record PKCEPair(String codeVerifier, String codeChallenge) {}

	/** A random verifier (43 base64url characters) and its challenge, the base64url SHA-256 of the verifier. */
	public static PKCEPair generate() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		return new PKCEPair(verifier, challenge(verifier));
	}

	public static String challenge(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
