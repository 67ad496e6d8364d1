package search;

import cardlist.CardListArgs;

/**
 * The name StudyActivity gives the card list arguments (a text search, filter mode 13).
 */
public class SearchCriteria extends CardListArgs {
	public SearchCriteria(int filterMode, int rangeMin, int rangeMax, int matchIndex, String hint, int matchValue, String searchText, boolean wholeWord) {
		super(filterMode, rangeMin, rangeMax, matchIndex, hint, matchValue, searchText, wholeWord);
	}
}
