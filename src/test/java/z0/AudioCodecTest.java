package z0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {
	private static final byte[] KEY = "deck key".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "other key".getBytes(StandardCharsets.UTF_8);

	@Test
	public void bytesRoundTripAndAnotherKeyGivesNothing() {
		byte[] audio = new byte[1000];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * 7);
		byte[] sealed = AudioCodec.encrypt(audio, KEY);
		assertArrayEquals(audio, AudioCodec.decrypt(sealed, KEY));
		assertFalse(java.util.Arrays.equals(sealed, AudioCodec.encrypt(audio, KEY)));
		byte[] wrong = AudioCodec.decrypt(sealed, OTHER);
		if (wrong != null)
			assertFalse(java.util.Arrays.equals(audio, wrong));
		assertArrayEquals(new byte[0], AudioCodec.decrypt(AudioCodec.encrypt(new byte[0], KEY), KEY));
		assertNull(AudioCodec.decrypt(new byte[20], KEY));
		assertNull(AudioCodec.encrypt(audio, null));
	}

	@Test
	public void textRoundTripsThroughBase64() {
		String side = "Ni hao \u4f60\u597d\tline\n2";
		String sealed = AudioCodec.encode(side, KEY, false);
		assertFalse(sealed.contains("\n"));
		assertNotEquals(side, sealed);
		assertEquals(side, AudioCodec.decode(sealed, KEY));
		assertNotEquals(side, AudioCodec.decode(sealed, OTHER));
		assertNull(AudioCodec.decode("not base64 !", KEY));
		assertEquals("", AudioCodec.encode(null, KEY, true));
		assertNull(AudioCodec.encode(null, KEY, false));
		assertEquals("", AudioCodec.decode("", KEY));
	}
}
