package stubserver;

import java.nio.charset.StandardCharsets;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the app server's feedback endpoint (POST flashcards.example/api/Feedback): a
 * SendFeedback with a comment is kept as the file /flashcards.example/feedback/N (N counts from 1,
 * for the deck's author to read) and answered with its Action; one without a comment, or another
 * action, gets 400.
 */
public class FeedbackInboxService implements ReplacementServer.Service {
	private final ReplacementServer server;
	private int received;

	public FeedbackInboxService(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public synchronized byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/flashcards.example/api/Feedback"))
			return null;
		Object parsed = JSONValue.parse(request.text());
		JSONObject feedback = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
		if (!"SendFeedback".equals(feedback.get("Action")) || feedback.get("Comment") == null || String.valueOf(feedback.get("Comment")).trim().length() == 0)
			throw new ReplacementServer.Status(400, "A SendFeedback with a comment is expected.");
		server.put("/flashcards.example/feedback/" + (++received), feedback.toJSONString());
		JSONObject reply = new JSONObject();
		reply.put("Action", feedback.get("Action"));
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
