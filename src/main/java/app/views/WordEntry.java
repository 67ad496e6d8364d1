package app.views;

import java.util.ArrayList;

import app.settings.AppFacade;

/**
 * One entry of the built-in word-entry list (deck type 2): a word with its meanings, notes, levels
 * and child entries, plus the search scores VocabHelper fills while filtering. Card slot n is
 * element n-1 of the list load fills, in the order of the asset Vocab/WordEntries.txt (one entry a
 * line, tab-separated: word, pinyin (senses joined by "|"), english, alternative meaning, related,
 * note, category, child entry numbers joined by ",", sense index, levels A-D, scores A-C, sort keys
 * traditional and simplified).
 */
public class WordEntry {
	public String word;
	public String english;
	public String altMeaning;
	public String related;
	public String note;
	/** "P" for both scripts, "T" traditional only, "S" simplified only. */
	public String category;
	public ArrayList<Short> childIds;
	public int matchCount;
	public int score;
	public int levelA;
	public int levelB;
	public int levelC;
	public int levelD;
	public short scoreA;
	public short scoreB;
	public short scoreC;
	private String pinyin;
	private int index;
	private short sortKeyTrad;
	private short sortKeySimp;

	public static void load(ArrayList list) {
		String text = AppFacade.getInstance().utils.readTextFile("Vocab/WordEntries.txt", true);
		if (text == null)
			return;
		for (String line : text.split("\r?\n")) {
			String[] f = (line + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t").split("\t", -1);
			if (line.length() == 0)
				continue;
			WordEntry entry = new WordEntry();
			entry.word = f[0];
			entry.pinyin = f[1];
			entry.english = f[2].length() == 0 ? null : f[2];
			entry.altMeaning = f[3].length() == 0 ? null : f[3];
			entry.related = f[4];
			entry.note = f[5].length() == 0 ? null : f[5];
			entry.category = f[6];
			if (f[7].length() != 0) {
				entry.childIds = new ArrayList<Short>();
				for (String id : f[7].split(","))
					entry.childIds.add((short) WordCard.parse(id));
			}
			entry.index = WordCard.parse(f[8]);
			entry.levelA = WordCard.parse(f[9]);
			entry.levelB = WordCard.parse(f[10]);
			entry.levelC = WordCard.parse(f[11]);
			entry.levelD = WordCard.parse(f[12]);
			entry.scoreA = (short) WordCard.parse(f[13]);
			entry.scoreB = (short) WordCard.parse(f[14]);
			entry.scoreC = (short) WordCard.parse(f[15]);
			entry.sortKeyTrad = (short) WordCard.parse(f[16]);
			entry.sortKeySimp = (short) WordCard.parse(f[17]);
			list.add(entry);
		}
	}

	/** The sense number shown as a circled digit; 0 for a word with one sense. */
	public int getIndex() {
		return index;
	}

	public short getSortKeyTrad() {
		return sortKeyTrad;
	}

	public short getSortKeySimp() {
		return sortKeySimp;
	}

	/** The pinyin of every sense on one line. */
	public String getPinyinLine() {
		return pinyin.replace("|", " ");
	}

	/** The pinyin of each sense; null when the entry has none. */
	public String[] getPinyinParts() {
		return pinyin.length() == 0 ? null : pinyin.split("\\|");
	}
}
