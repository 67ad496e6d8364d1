package callback;

/**
 * Receives the outcome of a task, a dialog or a screen: two values whose meaning the caller sets
 * (often an error message and a result).
 */
public interface ResultCallback {
	void onResult(Object result1, Object result2);
}
