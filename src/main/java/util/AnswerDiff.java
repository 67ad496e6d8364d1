package util;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Character diff between an expected and a typed answer: runs of text that only the first has
 * (DELETE), both have (EQUAL) or only the second has (INSERT), in order.
 */
public class AnswerDiff {

	public enum Operation { DELETE, EQUAL, INSERT }

	public static class Diff {
		public Operation operation;
		public String text;

		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}
	}

	/** Longest-common-subsequence diff of the two texts, as runs of one operation each. */
	public LinkedList<Diff> computeDiff(String text1, String text2) {
		int n = text1.length(), m = text2.length();
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--)
			for (int j = m - 1; j >= 0; j--)
				lcs[i][j] = text1.charAt(i) == text2.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		LinkedList<Diff> diffs = new LinkedList<Diff>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && text1.charAt(i) == text2.charAt(j)) {
				append(diffs, Operation.EQUAL, text1.charAt(i));
				i++;
				j++;
			} else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
				append(diffs, Operation.INSERT, text2.charAt(j++));
			} else {
				append(diffs, Operation.DELETE, text1.charAt(i++));
			}
		}
		return diffs;
	}

	private void append(LinkedList<Diff> diffs, Operation operation, char c) {
		if (!diffs.isEmpty() && diffs.getLast().operation == operation) diffs.getLast().text += c;
		else diffs.add(new Diff(operation, String.valueOf(c)));
	}

	/**
	 * Folds an equal run that is no longer than the edits on both sides of it into those edits, so
	 * a mostly wrong answer shows as one wrong stretch rather than scattered letters. Repeats until
	 * nothing changes, then orders each edit stretch as one DELETE followed by one INSERT.
	 */
	public void cleanupSemantic(LinkedList<Diff> diffs) {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int k = 1; k < diffs.size() - 1; k++) {
				Diff equal = diffs.get(k);
				if (equal.operation != Operation.EQUAL) continue;
				int before = editLength(diffs, k - 1, -1), after = editLength(diffs, k + 1, 1);
				if (before > 0 && after > 0 && equal.text.length() <= Math.min(before, after)) {
					diffs.set(k, new Diff(Operation.DELETE, equal.text));
					diffs.add(k + 1, new Diff(Operation.INSERT, equal.text));
					changed = true;
					break;
				}
			}
			merge(diffs);
		}
	}

	private int editLength(LinkedList<Diff> diffs, int k, int step) {
		int length = 0;
		for (; k >= 0 && k < diffs.size() && diffs.get(k).operation != Operation.EQUAL; k += step)
			length += diffs.get(k).text.length();
		return length;
	}

	private void merge(LinkedList<Diff> diffs) {
		LinkedList<Diff> merged = new LinkedList<Diff>();
		StringBuilder deleted = new StringBuilder(), inserted = new StringBuilder();
		for (ListIterator<Diff> it = diffs.listIterator(); it.hasNext();) {
			Diff diff = it.next();
			if (diff.operation == Operation.DELETE) deleted.append(diff.text);
			else if (diff.operation == Operation.INSERT) inserted.append(diff.text);
			else {
				flush(merged, deleted, inserted);
				if (!merged.isEmpty() && merged.getLast().operation == Operation.EQUAL) merged.getLast().text += diff.text;
				else merged.add(new Diff(Operation.EQUAL, diff.text));
			}
		}
		flush(merged, deleted, inserted);
		diffs.clear();
		diffs.addAll(merged);
	}

	private void flush(LinkedList<Diff> merged, StringBuilder deleted, StringBuilder inserted) {
		if (deleted.length() > 0) merged.add(new Diff(Operation.DELETE, deleted.toString()));
		if (inserted.length() > 0) merged.add(new Diff(Operation.INSERT, inserted.toString()));
		deleted.setLength(0);
		inserted.setLength(0);
	}
}
