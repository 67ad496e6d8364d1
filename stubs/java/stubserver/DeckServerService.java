package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stands in for the app server's private decks (flashcards.example/api/Deck, one JSON object with its
 * "Action"): ExportDeck keeps a deck's text under its deck code, as the file /flashcards.example/Deck/CODE
 * (codes are not case-sensitive), and answers with that code; DownloadDeck of SourceType AppServer gives
 * back the text kept under the code asked for (a deck another person exported is given the same way),
 * 404 when there is none. Other source types (shared and paid decks) are left to their own services.
 */
public class DeckServerService implements ReplacementServer.Service {
	private final ReplacementServer server;

	public DeckServerService(ReplacementServer server) {
		this.server = server;
	}

	public byte[] serve(ReplacementServer.Request request) throws Exception {
		if (!request.method.equals("POST") || !request.path.equals("/flashcards.example/api/Deck"))
			return null;
		JSONObject in = (JSONObject) new JSONParser().parse(request.text());
		JSONObject out = new JSONObject();
		out.put("Action", in.get("Action"));
		if ("ExportDeck".equals(in.get("Action"))) {
			String code = String.valueOf(in.get("DeckCode")).trim();
			if (code.length() == 0 || code.contains("/") || in.get("Text") == null)
				throw new ReplacementServer.Status(400, "A deck code and the deck's text are needed.");
			server.put("/flashcards.example/Deck/" + code.toLowerCase(), (String) in.get("Text"));
			out.put("DeckCode", code);
		} else if ("DownloadDeck".equals(in.get("Action")) && "AppServer".equals(in.get("SourceType"))) {
			String text = server.get("/flashcards.example/Deck/" + String.valueOf(in.get("SourceID")).trim().toLowerCase());
			if (text == null)
				throw new ReplacementServer.Status(404, "No deck has this code.");
			out.put("Text", text);
		} else
			return null;
		return out.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
