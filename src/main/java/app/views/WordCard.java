package app.views;

import java.util.ArrayList;

import app.settings.AppFacade;

/**
 * One word of the built-in vocab word cards (deck type 1): its forms, pinyin, meaning and levels,
 * plus the search scores VocabHelper fills while filtering. Card slot n is element n-1 of the list
 * load fills, in the order of the asset Vocab/WordCards.txt (one word a line, tab-separated:
 * traditional, simplified, pinyin, alternative pinyin, meaning, levels A-D, score A, score B, sort
 * key).
 */
public class WordCard {
	public String traditional;
	public String simplified;
	public String pinyin;
	public String altPinyin;
	public String meaning;
	/** Search words of the meaning, with "|" between its senses; null when there is no meaning. */
	public String[] tokens;
	/** Numbered pinyin syllables, e.g. "ni3", "hao3". */
	public String[] syllables;
	public String[] altSyllables;
	public int score;
	public int rank;
	public int levelA;
	public int levelB;
	public int levelC;
	public int levelD;
	public short scoreA;
	public short scoreB;
	private int sortKey;

	public static void load(ArrayList list) {
		String text = AppFacade.getInstance().utils.readTextFile("Vocab/WordCards.txt", true);
		if (text == null)
			return;
		for (String line : text.split("\r?\n")) {
			String[] f = (line + "\t\t\t\t\t\t\t\t\t\t\t\t").split("\t", -1);
			if (line.length() == 0)
				continue;
			WordCard card = new WordCard();
			card.traditional = f[0].length() == 0 ? null : f[0];
			card.simplified = f[1];
			card.pinyin = f[2];
			card.altPinyin = f[3].length() == 0 ? null : f[3];
			card.meaning = f[4];
			card.tokens = f[4].length() == 0 ? null : f[4].toLowerCase().replace(";", " | ").trim().split("[\\s,]+");
			card.syllables = VocabHelper.segmentPinyin(f[2].toLowerCase()).split(" ");
			card.altSyllables = card.altPinyin == null ? null : VocabHelper.segmentPinyin(f[3].toLowerCase()).split(" ");
			card.levelA = parse(f[5]);
			card.levelB = parse(f[6]);
			card.levelC = parse(f[7]);
			card.levelD = parse(f[8]);
			card.scoreA = (short) parse(f[9]);
			card.scoreB = (short) parse(f[10]);
			card.sortKey = parse(f[11]);
			list.add(card);
		}
	}

	static int parse(String text) {
		return AppFacade.getInstance().utils.parseInt(text);
	}

	/** The frequency rank that orders equal search results. */
	public int getSortKey() {
		return sortKey;
	}

	/** The form the settings show: traditional (where the word has one) or simplified. */
	public String getHanzi() {
		return traditional != null && AppFacade.getInstance().settings.getSettings().isTraditional() ? traditional : simplified;
	}

	public String getPinyin() {
		return pinyin;
	}
}
