package com.elrarix.flashcards.data2;

/**
 * The library group whose discussion is shown: its id, how many posts it has, and whether the
 * user administers it (and so may delete any post).
 */
public class DiscussionGroupState {
	public int id;
	public int postCount;
	public boolean isAdmin;
}
