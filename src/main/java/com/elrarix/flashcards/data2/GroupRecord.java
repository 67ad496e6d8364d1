package com.elrarix.flashcards.data2;

/**
 * A library group as the group screens list and edit it. modified marks a draft changed in the
 * editor.
 */
public class GroupRecord {
	public int id;
	public String name;
	public String description;
	public String summary;
	public String password;
	public boolean privateGroup;
	public boolean joined;
	public boolean ownedByUser;
	public boolean modified;
}
