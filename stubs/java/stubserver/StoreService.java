package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the app server's store check (flashcards.example/api/Store), a licence-type check: it
 * refuses every code. PromoCode (JSON, "Code") and VerifyCode (form, "code") are answered with a refusal
 * "Message" and no action, so nothing is granted.
 */
class StoreService implements ReplacementServer.Service {
	public byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/flashcards.example/api/Store"))
			return null;
		Object json = JSONValue.parse(request.text());
		JSONObject reply = new JSONObject();
		reply.put("Message", "The code " + (json instanceof JSONObject ? ((JSONObject) json).get("Code") : request.param("code")) + " is not valid.");
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
