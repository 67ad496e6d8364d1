package app.model;

/**
 * What a layout row puts on one card side besides its text blocks: the field whose picture is
 * shown and its size, the field whose sound plays, the main text field and the index of the
 * largest text block.
 */
public class Summary {
	public int picture;
	public float pictureSize;
	public int sound;
	public int mainText;
	public int largestIndex;
}
