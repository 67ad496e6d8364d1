package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the app's key seed into the key bytes that AudioCodec encrypts decks and media with.
 */
public class KeyUtil {

	/**
	 * The key is the SHA-256 of the seed's UTF-8 bytes: 32 bytes, the same for the same seed.
	 */
	public static byte[] deriveKey(String seed) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
