package com.elrarix.flashcards.data2;

/**
 * One post of a group discussion. date is as the server sends it; ownPost is true for the user's
 * own posts.
 */
public class DiscussionPost {
	public int id;
	public String author;
	public double date;
	public String text;
	public boolean ownPost;

	public DiscussionPost(int id, String author, double date, String text, boolean ownPost) {
		this.id = id;
		this.author = author;
		this.date = date;
		this.text = text;
		this.ownPost = ownPost;
	}
}
