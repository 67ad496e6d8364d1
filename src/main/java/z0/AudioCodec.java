package z0;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of encrypted decks, media and audio files, and of texts stored encrypted (card sides
 * and media of encoded decks, the cloud sync token, the paid deck list).
 *
 * Formats, with any key bytes (the AES-256 key is the SHA-256 of them):
 * - bytes: encrypt gives a random 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext.
 * - text: encode gives the Base64 (no line breaks) of encrypt of the text's UTF-8 bytes.
 * decrypt and decode undo them, and give null for input not in that form or made with another
 * key. Without a key nothing is encrypted or decrypted: the result is null.
 */
public class AudioCodec {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] encrypt(byte[] data, byte[] key) {
		if (data == null || key == null)
			return null;
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			byte[] result = new byte[16 + cipherText.length];
			System.arraycopy(iv, 0, result, 0, 16);
			System.arraycopy(cipherText, 0, result, 16, cipherText.length);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		// The IV and at least one cipher block
		if (data == null || key == null || data.length < 32)
			return null;
		try {
			byte[] iv = new byte[16];
			System.arraycopy(data, 0, iv, 0, 16);
			return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null text gives "" when emptyForNull is set, as the tab-separated fields want, else null.
	 */
	public static String encode(String text, byte[] key, boolean emptyForNull) {
		if (text == null)
			return emptyForNull ? "" : null;
		byte[] data = encrypt(text.getBytes(StandardCharsets.UTF_8), key);
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Null and "" come back as they are: they stand for no text.
	 */
	public static String decode(String text, byte[] key) {
		if (text == null || text.length() == 0)
			return text;
		try {
			byte[] data = decrypt(Base64.decode(text, Base64.NO_WRAP), key);
			return data == null ? null : new String(data, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
