package util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

/** The typed-answer check: which runs of the expected answer were missed and which were typed extra. */
public class AnswerDiffTest {
	private static String diff(String expected, String typed, boolean cleanup) {
		AnswerDiff answerDiff = new AnswerDiff();
		LinkedList<AnswerDiff.Diff> diffs = answerDiff.computeDiff(expected, typed);
		if (cleanup)
			answerDiff.cleanupSemantic(diffs);
		StringBuilder out = new StringBuilder();
		for (AnswerDiff.Diff d : diffs)
			out.append(d.operation == AnswerDiff.Operation.EQUAL ? "=" : d.operation == AnswerDiff.Operation.DELETE ? "-" : "+").append(d.text).append(' ');
		return out.toString().trim();
	}

	@Test
	public void marksOnlyTheMissedLettersOfANearMiss() {
		assertEquals("=c -a +u =t", diff("cat", "cut", true));
		assertEquals("=hello", diff("hello", "hello", true));
		assertEquals("=hel -lo", diff("hello", "hel", true));
		assertEquals("=g +r =ato", diff("gato", "grato", true));
	}

	@Test
	public void emptyAnswersAreAllMissedOrAllExtra() {
		assertEquals("-hola", diff("hola", "", true));
		assertEquals("+hola", diff("", "hola", true));
		assertEquals("", diff("", "", true));
	}

	@Test
	public void aMostlyWrongAnswerShowsAsOneWrongStretch() {
		// Without the cleanup the lone shared "b" splits the mistake in two.
		assertEquals("-abc +xby =de", diff("abcde", "xbyde", true));
		// A shared run longer than the edits around it stays marked right.
		assertEquals("=a -b +x =cde -f +y", diff("abcdef", "axcdey", true));
	}
}
