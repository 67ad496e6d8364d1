package cardlist;

/**
 * What a card list opened from another screen shows: the filter mode and its range, match and search
 * text (see CardListing), and the hint shown in the search box.
 */
public class CardListArgs {
	public int filterMode;
	public int rangeMin;
	public int rangeMax;
	public int matchIndex;
	public String hint;
	public int matchValue;
	public String searchText;
	public boolean wholeWord;

	public CardListArgs(int filterMode, int rangeMin, int rangeMax, int matchIndex, String hint, int matchValue, String searchText, boolean wholeWord) {
		this.filterMode = filterMode;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.matchIndex = matchIndex;
		this.hint = hint;
		this.matchValue = matchValue;
		this.searchText = searchText;
		this.wholeWord = wholeWord;
	}
}
