package data;

/**
 * One meaning found by a dictionary look-up: its definition, part of speech and example sentence
 * (either may be null or empty), and whether the user picked it on the "Definitions" screen.
 */
public class DictionaryEntry {
	public String definition;
	public String partOfSpeech;
	public String example;
	public boolean selected;

	public DictionaryEntry(String definition, String partOfSpeech, String example) {
		this.definition = definition;
		this.partOfSpeech = partOfSpeech;
		this.example = example;
	}
}
