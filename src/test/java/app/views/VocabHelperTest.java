package app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class VocabHelperTest {
	@Test
	public void numberedPinyinGetsToneMarksAndTheBuiltInListsLoad() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppFacade.getInstance().setUp(RuntimeEnvironment.getApplication(), AppSettings.getInstance(), AppUtils.getInstance());

		// The mark goes on a, o or e first, else on the last vowel; tone 5 (neutral) has none.
		assertEquals("nǐ hǎo", VocabHelper.convertToToneMarks("ni3 hao3"));
		assertEquals("liú", VocabHelper.convertToToneMarks("liu2"));
		assertEquals("duì", VocabHelper.convertToToneMarks("dui4"));
		assertEquals("lǜ", VocabHelper.convertToToneMarks("lü4"));
		assertEquals("ma", VocabHelper.convertToToneMarks("ma5"));
		assertNull(VocabHelper.convertToToneMarks(null));

		// Typed pinyin is split into syllables, tone digits ending one.
		assertEquals("ni3 hao3", VocabHelper.segmentPinyin("ni3hao3"));
		assertEquals("ni hao", VocabHelper.segmentPinyin("nihao"));
		assertEquals("zhong guo", VocabHelper.segmentPinyin("zhongguo"));

		// Tone colors go word by word; a word whose pinyin ends in no tone digit (an erhua "r") is kept uncolored.
		assertEquals("yīdiǎnr", VocabHelper.toneHtmlText("yīdiǎnr", "yi1dian3r", false));

		// The built-in lists load from the assets, one word or entry a line, slot n being line n.
		assertEquals(4, VocabHelper.getCards().size());
		WordCard card = (WordCard) VocabHelper.getCards().get(0);
		assertEquals("ni3hao3", card.getPinyin());
		assertEquals("ni3 hao3", String.join(" ", card.syllables));
		assertEquals(4, VocabHelper.getWordEntries().size());
		WordEntry entry = (WordEntry) VocabHelper.getWordEntries().get(2);
		assertEquals("你好", entry.word);
		assertEquals("[1, 2]", String.valueOf(entry.childIds));
		assertEquals("good|to like", ((WordEntry) VocabHelper.getWordEntries().get(1)).english);
	}
}
