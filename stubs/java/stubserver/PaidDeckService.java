package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stands in for the paid-deck vendor's server (decks.example, and the same handler on flashcards.example):
 * GET HandlePaidSTORE.aspx?app=APP gives the vendor's catalogue for that app, ?prod=ID a product's deck list,
 * and a POST "UpdateCodeUsedCount|APP|ID" counts a download code's use; the app server's /api/Deck
 * DownloadDeck with SourceType "Paid" gives a paid deck's text. The vendor's data is what a test or a run
 * gives as kept files: /decks.example/catalogue/STORE/APP, /decks.example/products/STORE/ID and
 * /decks.example/decks/DECKID.txt; the use counts are kept as /decks.example/codes/APP/ID.
 */
public class PaidDeckService implements ReplacementServer.Service {
	private final ReplacementServer server;

	public PaidDeckService(ReplacementServer server) {
		this.server = server;
	}

	public byte[] serve(ReplacementServer.Request request) throws Exception {
		String reply = null;
		int at = request.path.indexOf("/Flashcards/HandlePaid");
		if (at > 0 && request.path.endsWith(".aspx") && !request.path.endsWith("HandlePaidFeedback.aspx")) {
			String store = request.path.substring(at + "/Flashcards/HandlePaid".length(), request.path.length() - 5);
			if (request.method.equals("POST")) {
				String[] f = request.text().trim().split("\\|", -1);
				if (!f[0].equals("UpdateCodeUsedCount") || f.length != 3)
					throw new ReplacementServer.Status(400, "Error::Unknown request.");
				String count = server.get("/decks.example/codes/" + f[1] + "/" + f[2]);
				server.put("/decks.example/codes/" + f[1] + "/" + f[2], "" + (count == null ? 1 : Integer.parseInt(count) + 1));
				return "Ok".getBytes(StandardCharsets.UTF_8);
			}
			if (request.param("prod") != null)
				reply = or(server.get("/decks.example/products/" + store + "/" + request.param("prod")), "Error::No decks for this product.");
			else
				reply = or(server.get("/decks.example/catalogue/" + store + "/" + request.param("app")), "Error::No decks for this app.");
		} else if (request.method.equals("POST") && request.path.equals("/flashcards.example/api/Deck")) {
			JSONObject in = (JSONObject) new JSONParser().parse(request.text());
			if (!"Paid".equals(in.get("SourceType")))
				return null;
			String text = server.get("/decks.example/decks/" + in.get("PubDeckID") + ".txt");
			if (text == null)
				throw new ReplacementServer.Status(404, "No such deck.");
			JSONObject out = new JSONObject();
			out.put("Action", "DownloadDeck");
			out.put("Text", text);
			reply = out.toJSONString();
		}
		return reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
	}

	private static String or(String text, String otherwise) {
		return text != null ? text : otherwise;
	}
}
