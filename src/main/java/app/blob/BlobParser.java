package app.blob;

/**
 * Reads and writes values in place in a card's numeric blob (the NumericBlob column that card.Card
 * packs). Every value is little-endian: a field is the 16-bit word at byte 2 * index (fields 0-3
 * are the category ids of the four sides, 44-47 the counts of their extra ids), an id is the
 * 32-bit word at byte 4 * index (extra category ids start at index 24, byte 96), and flags are one
 * byte (byte 77 holds the card flags, bit 3 = extra ids present).
 */
public class BlobParser {
	private static final BlobParser blob = new BlobParser();
	private static final Text text = new Text();

	public static BlobParser blob() {
		return blob;
	}

	public static Text text() {
		return text;
	}

	public int readField(byte[] data, int index) {
		int pos = index * 2;
		return (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
	}

	public void writeField(byte[] data, int index, int value) {
		int pos = index * 2;
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
	}

	public int readId(byte[] data, int index) {
		int pos = index * 4;
		return (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
	}

	public void writeId(byte[] data, int index, int value) {
		int pos = index * 4;
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
		data[pos + 2] = (byte) (value >> 16);
		data[pos + 3] = (byte) (value >> 24);
	}

	public int readFlags(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public void writeByte(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
	}

	public boolean hasFlag(int flags, int bit) {
		return (flags & (1 << bit)) != 0;
	}

	/**
	 * Text helpers for values read from the blob.
	 */
	public static class Text {
		/**
		 * The length characters of text from start, e.g. substring("ABC", 1, 1) gives "B".
		 */
		public String substring(String text, int start, int length) {
			return text.substring(start, start + length);
		}
	}
}
