package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ColorValueTest {
	@Test
	public void readsTheFormsOfTheThemeDefinitions() {
		assertEquals(0xff597099, ColorValue.parse("0.350 0.440 0.600").toInt());
		assertEquals(0x4d000000, ColorValue.parse("0 0 0 0.300").toInt());
		assertEquals(0xffffffff, ColorValue.parse("1 1 1 1").toInt());
		assertEquals(0xff00ff00, ColorValue.parse("#00FF00").toInt());
		assertEquals(0x80ff0000, ColorValue.parse("ff000080").toInt());
	}

	@Test
	public void everyWrittenFormReadsBackAndBadTextGivesNothing() {
		ColorValue color = new ColorValue(0x80123456);
		for (String text : new String[] { color.format(), color.encode(), color.toText(), color.toColorString() })
			assertEquals(text, 0x80123456, ColorValue.parse(text).toInt());
		assertEquals(0xff123456, ColorValue.parse(color.toHex()).toInt());
		for (String bad : new String[] { null, "", "1 1", "2 0 0 1", "0 0 zero 1", "12345", "#gg0000" })
			assertNull(bad, ColorValue.parse(bad));
		assertEquals(0, ColorValue.parse("1 1", true).toInt());
	}

	@Test
	public void blendLaysATranslucentTintOver() {
		ColorValue white = new ColorValue(0xffffffff);
		white.blend(0x40000000);
		assertEquals(0xffbfbfbf, white.toInt());
		ColorValue clear = new ColorValue(0);
		clear.blend(0);
		assertEquals(0, clear.toInt());
	}
}
